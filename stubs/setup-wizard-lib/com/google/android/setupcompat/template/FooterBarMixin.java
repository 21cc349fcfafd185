/*
 * Stand-in for FooterBarMixin of Google's setup wizard library, which no registry serves: puts
 * the secondary button at the start and the primary button at the end of the footer bar.
 */
package com.google.android.setupcompat.template;

import android.widget.LinearLayout;

public class FooterBarMixin {
    private final LinearLayout mBar;

    public FooterBarMixin(LinearLayout bar) {
        mBar = bar;
    }

    public void setPrimaryButton(FooterButton button) {
        mBar.addView(button.createView(mBar.getContext()), buttonParams());
    }

    public void setSecondaryButton(FooterButton button) {
        mBar.addView(button.createView(mBar.getContext()), 0, buttonParams());
    }

    private static LinearLayout.LayoutParams buttonParams() {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    }
}
