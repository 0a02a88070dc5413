/*
 * Shows one floating overlay view supplied by a ScreenCaptureFloaty and adds it straight to the
 * window manager, bypassing the base class's view and layout-params hooks, which both return null.
 * onCreateWindow runs in a fixed order: build params, inflate and add the view, wrap view and
 * params in an OrientationAwareWindowBridge, attach a BounceDragGesture to that bridge, then
 * restore the stored y and call the gesture's keepToEdge. close saves the bridge's position to
 * default shared preferences, removes the view and unregisters the window from FloatyService.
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

public class ScreenCaptureWindow extends FloatyWindow {
    /**
     * Used both by addView and by the bridge; it stays null until onCreateWindow runs.
     */
    protected WindowManager.LayoutParams mCaptureViewWindowLayoutParams;
    /**
     * Kept here so a value set before the window exists is still applied when initGestures builds
     * the gesture.
     */
    protected float mKeepToSideHiddenWidthRadio;
    protected ScreenCaptureFloaty mFloaty;
    protected float mActiveAlpha = 1.0f;
    protected float mInactiveAlpha = 0.4f;

    protected BounceDragGesture mDragGesture;
    private OrientationAwareWindowBridge mCaptureViewWindowBridge;

    private Context mContext;
    private View mCaptureView;
    private ScreenCapture mScreenCapture;

    /**
     * Both keys are built from CircularMenuWindow's class name, the same strings
     * ScriptControlWindow builds, so the two windows read and write one stored position.
     */
    private static final String KEY_POSITION_X = CircularMenuWindow.class.getName() + ".position.x";
    private static final String KEY_POSITION_Y = CircularMenuWindow.class.getName() + ".position.y";

    private SharedPreferences mPreferences;
    /**
     * Set for the length of close so a nested call returns at once instead of removing the window
     * twice.
     */
    private boolean isClosing = false;

    public ScreenCaptureWindow(Context context, ScreenCaptureFloaty floaty) {
        mFloaty = floaty;
        mContext = context;
    }


    /**
     * The order matters: the bridge needs the inflated view, the gesture needs the bridge, and
     * setInitialPosition needs both the bridge and the gesture.
     */
    @Override
    protected void onCreateWindow(FloatyService service, WindowManager manager) {
        mCaptureViewWindowLayoutParams = createWindowLayoutParams();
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
     * FLAG_NOT_FOCUSABLE leaves key input to the windows behind, and FLAG_LAYOUT_NO_LIMITS lets
     * the view extend past the screen edges; LEFT|TOP gravity makes x and y offsets from the
     * top-left corner.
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
        mCaptureViewWindowBridge = new OrientationAwareWindowBridge(mCaptureViewWindowLayoutParams,
                getWindowManager(), mCaptureView, mContext);
    }

    private void initGestures() {
        mDragGesture = new BounceDragGesture(mCaptureViewWindowBridge, mCaptureView);
        mDragGesture.setKeepToSideHiddenWidthRadio(mKeepToSideHiddenWidthRadio);
        mDragGesture.setPressedAlpha(mActiveAlpha);
        mDragGesture.setUnpressedAlpha(mInactiveAlpha);
    }
    private void keepToSide() {
        mDragGesture.keepToEdge();
    }
    /**
     * The stored x is not read here; the bridge keeps its current x and only y is restored,
     * defaulting to half the screen height (for example 1920 gives 960).
     */
    private void setInitialPosition() {
        // calculate position
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int y = mPreferences
                .getInt(KEY_POSITION_Y, ScreenMetrics.getDeviceScreenHeight() / 2);
        // move
        mCaptureViewWindowBridge.updatePosition(mCaptureViewWindowBridge.getX(), y);
        keepToSide();
    }
    @Override
    public void close() {
        if (isClosing) return;
        isClosing = true;
        // Runs before the view is removed so the bridge still reports the final position; it saves
        // nothing if onCreateWindow never reached setInitialPosition.
        savePosition();
        // Any exception from removal or unregistering is printed and swallowed; finally always
        // drops the view and clears the guard so close can run again.
        try {
            if (mCaptureView != null && getWindowManager() != null) {
                getWindowManager().removeView(mCaptureView);
            }

            FloatyService.removeWindow(this);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mCaptureView = null;
            isClosing = false;
        }
    }
    private void savePosition() {
        if (mPreferences == null) {
            return;
        }
        mPreferences.edit()
                .putInt(KEY_POSITION_X, mCaptureViewWindowBridge.getX())
                .putInt(KEY_POSITION_Y, mCaptureViewWindowBridge.getY())
                .apply();
    }
    /**
     * Safe to call before creation; the gesture receives the value once it exists.
     */
    public void setKeepToSideHiddenWidthRadio(float keepToSideHiddenWidthRadio) {
        mKeepToSideHiddenWidthRadio = keepToSideHiddenWidthRadio;
        if (mDragGesture != null)
            mDragGesture.setKeepToSideHiddenWidthRadio(keepToSideHiddenWidthRadio);
    }


    /**
     * Must run before initWindowBridge, which wraps this view.
     */
    private void inflateWindowViews(FloatyService service) {
        mCaptureView = mFloaty.inflateCaptureView(service, this);
        getWindowManager().addView(mCaptureView, mCaptureViewWindowLayoutParams);
    }
}
