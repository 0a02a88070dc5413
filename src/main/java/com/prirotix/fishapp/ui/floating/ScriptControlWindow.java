/*
 * Shows two floating overlay views from a ScriptControlFloaty, each added to the window manager as
 * its own window with its own layout params and OrientationAwareWindowBridge. The action view is
 * shown and draggable through a BounceDragGesture, and its y is restored from default shared
 * preferences on creation; the record view is added hidden with GONE and has no gesture.
 * setRecordViewPosition copies the action view's coordinates onto the record view, so it must be
 * called after onCreateWindow. close saves the action view's position, removes both views and
 * unregisters the window from FloatyService.
 */
package com.prirotix.fishapp.ui.floating;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.prirotix.fishapp.ui.floating.gesture.BounceDragGesture;
import com.pridavo.enhancedfloaty.FloatyService;
import com.pridavo.enhancedfloaty.FloatyWindow;
import com.pridavo.util.ScreenMetrics;

public class ScriptControlWindow extends FloatyWindow {
    /**
     * Each view gets a params object from its own createWindowLayoutParams call, since each is
     * added as a separate window.
     */
    protected WindowManager.LayoutParams mActionViewWindowLayoutParams;
    protected WindowManager.LayoutParams mRecordViewWindowLayoutParams;
    protected float mKeepToSideHiddenWidthRadio;
    protected ScriptControlFloaty mFloaty;
    protected float mActiveAlpha = 1.0f;
    protected float mInactiveAlpha = 0.4f;

    protected BounceDragGesture mDragGesture;
    private OrientationAwareWindowBridge mActionViewWindowBridge;
    /**
     * Moved only by setRecordViewPosition; the drag gesture never drives it.
     */
    private OrientationAwareWindowBridge mRecordViewWindowBridge;

    private Context mContext;
    private View mActionView;
    private View mRecordView;
    private ScriptControl mScriptControl;

    /**
     * Built from CircularMenuWindow's class name, so they are the same keys ScreenCaptureWindow
     * reads and writes.
     */
    private static final String KEY_POSITION_X = CircularMenuWindow.class.getName() + ".position.x";
    private static final String KEY_POSITION_Y = CircularMenuWindow.class.getName() + ".position.y";

    private SharedPreferences mPreferences;
    private boolean isClosing = false;

    public ScriptControlWindow(Context context, ScriptControlFloaty floaty) {
        mFloaty = floaty;
        mContext = context;
    }


    /**
     * Order matters: params first, then both views are added, then both bridges wrap them, then
     * the gesture uses the action bridge, and finally the position is restored.
     */
    @Override
    protected void onCreateWindow(FloatyService service, WindowManager manager) {
        mActionViewWindowLayoutParams = createWindowLayoutParams();
        mRecordViewWindowLayoutParams = createWindowLayoutParams();
        inflateWindowViews(service);
        initWindowBridge();
        initGestures();
        setInitialPosition();
    }

    @Override
    protected View onCreateView(FloatyService service) {
        // 返回 null，因为我们会使用我们自己定义的布局
        return null;
    }

    /**
     * Not focusable so key input goes to windows behind, allowed past screen limits, and anchored
     * at the top-left so x and y are offsets from that corner.
     */
    private WindowManager.LayoutParams createWindowLayoutParams() {
        int startupFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                FloatyWindowManger.getWindowType(),
                startupFlags,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        return params;
    }

    @Override
    protected WindowManager.LayoutParams onCreateWindowLayoutParams() {
        return null;
    }

    private void initWindowBridge() {
        mActionViewWindowBridge = new OrientationAwareWindowBridge(mActionViewWindowLayoutParams,
                getWindowManager(), mActionView, mContext);

        mRecordViewWindowBridge = new OrientationAwareWindowBridge(mRecordViewWindowLayoutParams,
                getWindowManager(), mRecordView, mContext);
    }

    private void initGestures() {
        // Only the action view is dragged; the record view follows only when setRecordViewPosition
        // is called.
        mDragGesture = new BounceDragGesture(mActionViewWindowBridge, mActionView);
        mDragGesture.setKeepToSideHiddenWidthRadio(mKeepToSideHiddenWidthRadio);
        mDragGesture.setPressedAlpha(mActiveAlpha);
        mDragGesture.setUnpressedAlpha(mInactiveAlpha);
    }
    private void keepToSide() {
        mDragGesture.keepToEdge();
    }
    /**
     * Only the action view is placed here; y defaults to half the screen height when nothing is
     * stored, and x stays at the bridge's current value before keepToEdge runs.
     */
    private void setInitialPosition() {
        // calculate position
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int y = mPreferences
                .getInt(KEY_POSITION_Y, ScreenMetrics.getDeviceScreenHeight() / 2);
        // move
        mActionViewWindowBridge.updatePosition(mActionViewWindowBridge.getX(), y);
        keepToSide();
    }
    /**
     * Places the record view at the action view's current top-left, for example action at (0, 960)
     * moves the record view to (0, 960); both bridges must exist, so call it only after
     * onCreateWindow.
     */
    public void setRecordViewPosition() {
        int y = mActionViewWindowBridge.getY();
        int x = mActionViewWindowBridge.getX();
        mRecordViewWindowBridge.updatePosition(x, y);
    }
    @Override
    public void close() {
        // Guards against a nested close while the first one is still removing views.
        if (isClosing) return;
        isClosing = true;
        // Saves only the action view's position, read from its bridge before any view is removed.
        savePosition();
        try {
            if (mActionView != null && getWindowManager() != null) {
                getWindowManager().removeView(mActionView);
            }
            // Each view is removed on its own check, so a null action view does not stop the
            // record view from being removed.
            if (mRecordView != null && getWindowManager() != null) {
                getWindowManager().removeView(mRecordView);
            }

            FloatyService.removeWindow(this);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mActionView = null;
            isClosing = false;
        }
    }
    /**
     * Nothing is saved if setInitialPosition never ran, because mPreferences is still null.
     */
    private void savePosition() {
        if (mPreferences == null) {
            return;
        }
        mPreferences.edit()
                .putInt(KEY_POSITION_X, mActionViewWindowBridge.getX())
                .putInt(KEY_POSITION_Y, mActionViewWindowBridge.getY())
                .apply();
    }
    /**
     * May be called before creation; the gesture picks up the stored value in initGestures.
     */
    public void setKeepToSideHiddenWidthRadio(float keepToSideHiddenWidthRadio) {
        mKeepToSideHiddenWidthRadio = keepToSideHiddenWidthRadio;
        if (mDragGesture != null)
            mDragGesture.setKeepToSideHiddenWidthRadio(keepToSideHiddenWidthRadio);
    }


    private void inflateWindowViews(FloatyService service) {
        mActionView = mFloaty.inflateActionView(service, this);
        mRecordView = mFloaty.inflateRecordView(service, this);
        // The record view starts hidden and is added before the action view, which is added last.
        mRecordView.setVisibility(View.GONE);
        getWindowManager().addView(mRecordView, mRecordViewWindowLayoutParams);
        getWindowManager().addView(mActionView, mActionViewWindowLayoutParams);
    }
}
