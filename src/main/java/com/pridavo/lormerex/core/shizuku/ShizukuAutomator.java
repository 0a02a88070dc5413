/*
 * Gives scripts automation calls that first check the Shizuku bridge is usable, then either run a
 * command through the bound service or delegate to AppMixIn. A single instance lives in a static
 * field: createInstance builds it once and returns that first instance on later calls whatever
 * bridge is passed, while getInstance returns null until createInstance has run. Each public
 * operation except the status query calls ensureShizukuServiceEnabled first, so a missing Shizuku
 * binder or unbound service surfaces as a ScriptException.
 */
package com.pridavo.lormerex.core.shizuku;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;

import com.pridavo.lormerex.core.shizuku.u2.AppMixIn;
import com.pridavo.lormerex.core.util.Logger;
import com.pridavo.lormerex.runtime.exception.ScriptException;

public class ShizukuAutomator {

    public static ShizukuAutomator instance;
    public static final Logger LOGGER = new Logger("ShizukuAutomator");


    private final ShizukuBridge shizukuBridge;

    public ShizukuAutomator(ShizukuBridge shizukuBridge) {
        this.shizukuBridge = shizukuBridge;
        LOGGER.d("ShizukuAutomator init");
    }

    public static ShizukuAutomator createInstance(ShizukuBridge shizukuBridge) {
        if (instance == null) {
            instance = new ShizukuAutomator(shizukuBridge);
        }
        return instance;
    }

    public static ShizukuAutomator getInstance() {
        return instance;
    }

    /**
     * The state flag is checked before the service, so when both are missing the message reports
     * the service state.
     */
    private void ensureShizukuServiceEnabled() {
        String errorMessage = null;
        if (!shizukuBridge.shizukuServiceState) {
            errorMessage = "Shizuku服务状态异常";
        } else if (shizukuBridge.getService() == null) {
            errorMessage = "Shizuku未链接";
        }
        if (errorMessage != null) {
            throw new ScriptException(errorMessage);
        }
    }

    /**
     * Uses the same two conditions as ensureShizukuServiceEnabled but reports them as the string
     * "true" or "false" instead of throwing.
     */
    public String is_shizuku_service_enabled() {
        if (shizukuBridge.shizukuServiceState && shizukuBridge.getService() != null) {
            return "true";
        } else {
            return "false";
        }
    }

    public void screenshot() throws RemoteException {
        ensureShizukuServiceEnabled();
        LOGGER.d("[screenshot]--> ");
        // screencap -p writes a PNG to standard output; the bytes are decoded into a Bitmap whose
        // size is only logged, and nothing is returned.
        byte[] bytes = shizukuBridge.getService().executeCommandSync("screencap -p");
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        LOGGER.d("[screencap -p] --> " + bitmap.getWidth() + " " + bitmap.getHeight());
    }

    public void dump_hierarchy() throws RemoteException {
        ensureShizukuServiceEnabled();
        LOGGER.d("[dump_hierarchy]");
        AppMixIn.dump_hierarchy();
    }

    public String current_activity() throws RemoteException {
        ensureShizukuServiceEnabled();
        LOGGER.d("[current_activity]");
        return AppMixIn.current_activity();
    }

    /**
     * For example, 1500 ms becomes 2 seconds, 1000 ms stays 1 second and 0 stays 0.
     */
    public boolean wait_activity(String activity, int waitTimeInMillis) throws RemoteException {
        ensureShizukuServiceEnabled();
        LOGGER.d("[wait_activity] "+ activity + " " + waitTimeInMillis);
        // AppMixIn counts whole seconds, rounded up here.
        return  AppMixIn.wait_activity(activity, (waitTimeInMillis + 999) / 1000);
    }
}
