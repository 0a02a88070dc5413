package com.prirotix.fishapp.ui.floating;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.prirotix.fishapp.R;
import com.prirotix.fishapp.ui.main.MainActivity;
import com.pridavo.app.GlobalAppContext;
import com.pridavo.lormerex.core.util.Logger;
import com.pridavo.lormerex.util.FloatingPermission;
import com.pridavo.enhancedfloaty.FloatyService;
import com.pridavo.enhancedfloaty.FloatyWindow;

import java.lang.ref.WeakReference;

public class FloatyWindowManger {

    private static WeakReference<CircularMenu> sCircularMenu;
    private static ScriptControl sScriptControl;
    private static ScreenCapture sScreenCapture;
    private static Logger LOGGER = new Logger("FloatyWindowManger");

    /**
     * This overlay type needs Android 8.0 (API 26) or later.
     */
    public static int getWindowType() {
        return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    public static boolean addWindow(Context service, FloatyWindow window) {
        // The service is started before the window is added, because the window is added through
        // it.
        service.startService(new Intent(service, FloatyService.class));
        boolean hasPermission = FloatingPermission.ensurePermissionGranted(service);
        try {
            FloatyService.addWindow(window);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Opens overlay settings only when the permission check passed but adding still
            // failed.
            if (hasPermission) {
                FloatingPermission.manageDrawOverlays(service);
                GlobalAppContext.toast(R.string.text_no_floating_window_permission);
            }
            return false;
        }
    }

    /**
     * 判断圆形菜单是否显示
     *
     * @return true如果正在显示
     */
    public static boolean isCircularMenuShowing() {
        // The menu is held only weakly, so a collected menu counts as not showing.
        return sCircularMenu != null && sCircularMenu.get() != null;// WeakReference不为空，弱引用不为空，说明存在实例
    }

    /**
     * 如果圆形菜单未显示，则显示
     */
    public static void showCircularMenuIfNeeded() {
        if (isCircularMenuShowing())
            return;
        showCircularMenu();
    }

    /**
     * 显示圆形菜单
     *
     * @return 如果一切顺利，则返回true
     */
    public static boolean showCircularMenu() {
        // This always returns true and may replace the reference to a menu that is already
        // showing.
        GlobalAppContext.get().startService(new Intent(GlobalAppContext.get(), FloatyService.class));
        CircularMenu circularMenu = new CircularMenu(GlobalAppContext.get());
        sCircularMenu = new WeakReference<>(circularMenu);
        return true;
    }

    /**
     * 隐藏圆形菜单
     */
    public static void hideCircularMenu() {
        if (sCircularMenu == null)
            return;
        CircularMenu circularMenu = sCircularMenu.get();
        if (circularMenu != null) {
            circularMenu.close();
        }
        // Clearing the reference makes the next isCircularMenuShowing return false, even if the
        // menu was never collected.
        sCircularMenu = null;
    }

    /**
     * 判断脚本控制面板是否显示
     *
     * @return true如果正在显示
     */
    public static boolean isScriptControlShowing() {
        // An instance whose window is null counts as hidden, so showScriptControlIfNeeded will
        // call showScriptControl again.
        return sScriptControl != null && sScriptControl.getMWindow() != null;
    }

    /**
     * 获取脚本控制面板实例
     *
     * @return 脚本控制面板，或者null如果不存在
     */
    public static ScriptControl getScriptControl() {
        return sScriptControl;
    }

    /**
     * 如果脚本控制面板未显示，则显示
     */
    public static void showScriptControlIfNeeded() {
        if (isScriptControlShowing())
            return;
        showScriptControl();
    }


    /**
     * 显示脚本控制面板，如果已显示则忽略
     *
     * @return 如果一切顺利，则返回true
     */
    public static boolean showScriptControl() {
        LOGGER.i("showScriptControl");
        // The panel is shown only while MainActivity has a live instance and the overlay
        // permission is granted. Otherwise nothing is created and false is returned.
        if (MainActivity.getCurrentInstance() == null) {
            LOGGER.e("MainActivity未启动");
            return false;
        }
        if (!FloatingPermission.ensurePermissionGranted(GlobalAppContext.get())) {
            return false;
        }
        GlobalAppContext.get().startService(new Intent(GlobalAppContext.get(), FloatyService.class));
        // An existing instance is kept and reused, not recreated.
        if (sScriptControl == null)
            sScriptControl = new ScriptControl(GlobalAppContext.get());
        return true;
    }

    /**
     * 显示截图
     */
    public static boolean showScreenCapture() {
        LOGGER.i("showScreenCapture");
        if (MainActivity.getCurrentInstance() == null) {
            LOGGER.e("MainActivity未启动");
            return false;
        }
        if (!FloatingPermission.ensurePermissionGranted(GlobalAppContext.get())) {
            return false;
        }
        GlobalAppContext.get().startService(new Intent(GlobalAppContext.get(), FloatyService.class));
        // As with the script control, only one capture instance is ever created.
        if (sScreenCapture == null)
            sScreenCapture = new ScreenCapture(GlobalAppContext.get());
        return true;
    }

    /**
     * 隐藏脚本控制面板
     */
    public static void hideScriptControl() {
        LOGGER.i("hideScriptControl");
        if (sScriptControl != null) {
            sScriptControl.close();
            // Clearing the instance lets the next show create a fresh panel.
            sScriptControl = null;
        }
    }

    public static void toggleScriptControl() {
        if (isScriptControlShowing()) {
            hideScriptControl();
        } else {
            showScriptControl();
        }
    }
}
