/*
 * Stand-in for GlifLayout of Google's setup wizard library, which no registry serves: a plain
 * vertical layout with a header text above the children it is given and a footer bar of buttons
 * below them. Only the members the app calls.
 */
package com.google.android.setupdesign;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.setupcompat.template.FooterBarMixin;

public class GlifLayout extends LinearLayout {
    private final TextView mHeader;
    private final LinearLayout mFooterBar;
    private final FooterBarMixin mFooterBarMixin;

    public GlifLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mHeader = new TextView(context);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mFooterBar = new LinearLayout(context);
        mFooterBarMixin = new FooterBarMixin(mFooterBar);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Below the children from the layout file, at the bottom of the screen.
        LayoutParams spacer = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        addView(new LinearLayout(getContext()), spacer);
        addView(mFooterBar,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public TextView getHeaderTextView() {
        return mHeader;
    }

    public void setBackgroundBaseColor(ColorStateList color) {
        setBackgroundColor(color.getDefaultColor());
    }

    @SuppressWarnings("unchecked")
    public <T> T getMixin(Class<T> type) {
        return type == FooterBarMixin.class ? (T) mFooterBarMixin : null;
    }
}
