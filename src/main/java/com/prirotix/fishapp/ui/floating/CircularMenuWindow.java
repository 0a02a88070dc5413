/*
 * A FloatyWindow holding a vertical layout, with the action button above the menu and the menu
 * hidden at first. FloatyService drives it in order: onCreateView builds the views,
 * onCreateWindowLayoutParams places the window at the saved position, and onCreateWindow attaches
 * a bounce drag gesture to the button through a WindowBridge. close stores the bridge's current x
 * and y in the default preferences before closing, so the next window opens where this one was
 * left.
 */
package com.prirotix.fishapp.ui.floating;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.prirotix.fishapp.ui.floating.gesture.BounceDragGesture;
import com.pridavo.enhancedfloaty.FloatyService;
import com.pridavo.enhancedfloaty.FloatyWindow;
import com.pridavo.enhancedfloaty.WindowBridge;
import com.pridavo.util.ScreenMetrics;

/**
 * The circular menu's window: the menu button with its menu below it, dragged as one. Its
 * position is saved under the keys ScriptControlWindow and ScreenCaptureWindow read.
 */
public class CircularMenuWindow extends FloatyWindow {
    /**
     * The keys are prefixed with the full class name, so they cannot clash with other entries in
     * the shared default preferences.
     */
    private static final String KEY_POSITION_X = CircularMenuWindow.class.getName() + ".position.x";
    private static final String KEY_POSITION_Y = CircularMenuWindow.class.getName() + ".position.y";

    private final Context mContext;
    private final CircularMenuFloaty mFloaty;
    private final SharedPreferences mPreferences;
    /**
     * Kept so that onCreateWindow can hand the same params object to the WindowBridge.
     */
    private WindowManager.LayoutParams mLayoutParams;
    private WindowBridge mWindowBridge;
    private CircularActionMenu mMenu;

    public CircularMenuWindow(Context context, CircularMenuFloaty floaty) {
        mContext = context;
        mFloaty = floaty;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected View onCreateView(FloatyService service) {
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        // The button must be added first, because onCreateWindow looks it up as child 0 to attach
        // the drag gesture.
        root.addView(mFloaty.inflateActionView(service, this));
        // mMenu is only set here, so toggleMenu needs onCreateView to have run first.
        mMenu = mFloaty.inflateMenuItems(service, this);
        mMenu.setVisibility(View.GONE);
        root.addView(mMenu);
        return root;
    }

    @Override
    protected WindowManager.LayoutParams onCreateWindowLayoutParams() {
        mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                FloatyWindowManger.getWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // With LEFT|TOP gravity, x and y are offsets from the top-left corner of the screen.
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mLayoutParams.x = mPreferences.getInt(KEY_POSITION_X, 0);
        // The first time, with nothing saved, the window sits at the left edge halfway down the
        // screen. For example, a screen 2400 px tall gives y = 1200.
        mLayoutParams.y = mPreferences.getInt(KEY_POSITION_Y, ScreenMetrics.getDeviceScreenHeight() / 2);
        return mLayoutParams;
    }

    @Override
    protected void onCreateWindow(FloatyService service, WindowManager manager) {
        // super must run first so that getWindowView returns the view created for this window.
        super.onCreateWindow(service, manager);
        View button = ((LinearLayout) getWindowView()).getChildAt(0);
        mWindowBridge = new WindowBridge.DefaultImpl(mLayoutParams, manager, getWindowView());
        BounceDragGesture gesture = new BounceDragGesture(mWindowBridge, button);
        gesture.setKeepToSideHiddenWidthRadio(0f);
        gesture.setUnpressedAlpha(0.7f);
    }

    public void toggleMenu() {
        mMenu.setVisibility(mMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void close() {
        // The bridge is null when the window was never created. In that case nothing is written
        // and the previously saved position stays.
        if (mWindowBridge != null) {
            mPreferences.edit()
                    .putInt(KEY_POSITION_X, mWindowBridge.getX())
                    .putInt(KEY_POSITION_Y, mWindowBridge.getY())
                    .apply();
        }
        super.close();
    }
}
