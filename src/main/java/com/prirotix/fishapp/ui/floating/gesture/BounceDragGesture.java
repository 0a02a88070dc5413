package com.prirotix.fishapp.ui.floating.gesture;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.pridavo.enhancedfloaty.WindowBridge;

/**
 * Drags a floating window by its view. A touch that does not move is a click. On release the
 * window keeps to the nearer screen side.
 */
public class BounceDragGesture implements View.OnTouchListener {
    private final WindowBridge mWindowBridge;
    private final View mView;
    private final int mTouchSlop;
    private float mKeepToSideHiddenWidthRadio;
    private float mPressedAlpha = 1.0f;
    private float mUnpressedAlpha = 1.0f;
    private float mDownRawX, mDownRawY;
    private int mDownX, mDownY;
    private boolean mDragging;

    public BounceDragGesture(WindowBridge windowBridge, View view) {
        mWindowBridge = windowBridge;
        mView = view;
        mTouchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mDownX = mWindowBridge.getX();
                mDownY = mWindowBridge.getY();
                mDragging = false;
                mView.setAlpha(mPressedAlpha);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownRawX, dy = event.getRawY() - mDownRawY;
                if (!mDragging && Math.hypot(dx, dy) < mTouchSlop) {
                    return true;
                }
                mDragging = true;
                mWindowBridge.updatePosition(mDownX + (int) dx, mDownY + (int) dy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mView.setAlpha(mUnpressedAlpha);
                if (mDragging) {
                    keepToEdge();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mView.performClick();
                }
                return true;
        }
        return false;
    }

    /**
     * Moves the window to the nearer side, leaving the hidden-width ratio of the view off screen.
     */
    public void keepToEdge() {
        int width = mView.getWidth();
        int hidden = (int) (width * mKeepToSideHiddenWidthRadio);
        int screenWidth = mWindowBridge.getScreenWidth();
        int x = mWindowBridge.getX() + width / 2 < screenWidth / 2 ? -hidden : screenWidth - width + hidden;
        mWindowBridge.updatePosition(x, mWindowBridge.getY());
    }

    public void setKeepToSideHiddenWidthRadio(float keepToSideHiddenWidthRadio) {
        mKeepToSideHiddenWidthRadio = keepToSideHiddenWidthRadio;
    }

    public void setPressedAlpha(float pressedAlpha) {
        mPressedAlpha = pressedAlpha;
    }

    public void setUnpressedAlpha(float unpressedAlpha) {
        mUnpressedAlpha = unpressedAlpha;
        mView.setAlpha(unpressedAlpha);
    }
}
