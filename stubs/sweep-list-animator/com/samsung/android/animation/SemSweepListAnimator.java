/*
 * Stand-in for Samsung's SemSweepListAnimator, which only Samsung phones carry and no registry
 * serves: a horizontal swipe on a list row moves the row with the finger and reports the sweep to
 * the listener. A sweep past half the row's width ends in its direction (1 left to right, -1
 * right to left), a shorter one ends with 0. It draws no icons or texts of its own.
 */
package com.samsung.android.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class SemSweepListAnimator {

    public interface OnSweepListener {
        SweepConfiguration onSweepStart(int position, float progress, Rect rect);

        void onSweep(int position, float progress, Canvas canvas);

        void onSweepEnd(int position, float progress);
    }

    public static class SweepConfiguration {
        public boolean allowLeftToRight;
        public boolean allowRightToLeft;
        public int backgroundColorRightToLeft;
        public String textLeftToRight;
        public String textRightToLeft;
        public Drawable drawableLeftToRight;
        public Drawable drawableRightToLeft;
        public int drawablePadding;
        public int textSize;
    }

    private final ListView mListView;
    private final int mRowViewId;
    private final int mTouchSlop;
    private OnSweepListener mListener;
    private boolean mEnabled;

    private int mPosition = ListView.INVALID_POSITION;
    private float mDownX;
    private float mDownY;
    private View mRow;
    private SweepConfiguration mConfiguration;

    public SemSweepListAnimator(Context context, ListView listView, int rowViewId) {
        mListView = listView;
        mRowViewId = rowViewId;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onTouchEvent(event);
            }
        });
    }

    public void setOnSweepListener(OnSweepListener listener) {
        mListener = listener;
    }

    public void setSweepAnimationType(int type) {
    }

    public void setSweepAnimatorEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    private boolean onTouchEvent(MotionEvent event) {
        if (!mEnabled || mListener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPosition = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                mDownX = event.getX();
                mDownY = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mDownX;
                if (mRow == null && !startSweep(dx, event.getY() - mDownY)) {
                    return false;
                }
                mRow.setTranslationX(dx);
                mListener.onSweep(mPosition, progress(dx), null);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mRow == null) {
                    return false;
                }
                float end = progress(event.getX() - mDownX);
                mRow.setTranslationX(0);
                mRow = null;
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || Math.abs(end) < 0.5f
                        || (end > 0 && !mConfiguration.allowLeftToRight)
                        || (end < 0 && !mConfiguration.allowRightToLeft)) {
                    end = 0;
                }
                mListener.onSweepEnd(mPosition, Math.signum(end));
                return true;
            default:
                return false;
        }
    }

    /** Starts a sweep once the finger moved sideways more than up or down. */
    private boolean startSweep(float dx, float dy) {
        if (mPosition == ListView.INVALID_POSITION || Math.abs(dx) < mTouchSlop
                || Math.abs(dx) < Math.abs(dy)) {
            return false;
        }
        View child = mListView.getChildAt(mPosition - mListView.getFirstVisiblePosition());
        View row = child == null ? null : child.findViewById(mRowViewId);
        if (row == null) {
            return false;
        }
        Rect rect = new Rect(row.getLeft(), child.getTop(), row.getRight(), child.getBottom());
        mConfiguration = mListener.onSweepStart(mPosition, 0, rect);
        if ((dx > 0 && !mConfiguration.allowLeftToRight)
                || (dx < 0 && !mConfiguration.allowRightToLeft)) {
            return false;
        }
        mRow = row;
        mListView.requestDisallowInterceptTouchEvent(true);
        return true;
    }

    /** How far the row moved, as a share of its width: -1 to 1. */
    private float progress(float dx) {
        float width = Math.max(1, mRow == null ? mListView.getWidth() : mRow.getWidth());
        return Math.max(-1, Math.min(1, dx / width));
    }
}
