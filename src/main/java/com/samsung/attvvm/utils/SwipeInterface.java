/*
 * Callback for a horizontal swipe on a view, with one method per direction.
 */
package com.samsung.attvvm.utils;

import android.view.View;

public interface SwipeInterface {

    void left2right(View view);

    void right2left(View view);
}
