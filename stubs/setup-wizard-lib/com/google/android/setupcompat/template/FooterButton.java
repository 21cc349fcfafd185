/*
 * Stand-in for FooterButton of Google's setup wizard library, which no registry serves: the text,
 * click listener and enabled state of a footer button, shown as a plain Button.
 */
package com.google.android.setupcompat.template;

import android.content.Context;
import android.view.View;
import android.widget.Button;

public class FooterButton {
    /** Kinds of footer buttons; the stand-in draws them all alike. */
    public interface ButtonType {
        int NEXT = 5;
        int SKIP = 7;
    }

    private final CharSequence mText;
    private final View.OnClickListener mListener;
    private boolean mEnabled = true;
    private Button mView;

    private FooterButton(CharSequence text, View.OnClickListener listener) {
        mText = text;
        mListener = listener;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        if (mView != null) {
            mView.setEnabled(enabled);
        }
    }

    Button createView(Context context) {
        mView = new Button(context);
        mView.setText(mText);
        mView.setOnClickListener(mListener);
        mView.setEnabled(mEnabled);
        return mView;
    }

    public static class Builder {
        private CharSequence mText;
        private View.OnClickListener mListener;

        public Builder(Context context) {
        }

        public Builder setText(CharSequence text) {
            mText = text;
            return this;
        }

        public Builder setButtonType(int type) {
            return this;
        }

        public Builder setListener(View.OnClickListener listener) {
            mListener = listener;
            return this;
        }

        public FooterButton build() {
            return new FooterButton(mText, mListener);
        }
    }
}
