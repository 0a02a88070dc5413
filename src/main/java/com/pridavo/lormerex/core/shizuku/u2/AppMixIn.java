package com.pridavo.lormerex.core.shizuku.u2;

import android.os.RemoteException;

import com.pridavo.lormerex.core.shizuku.ShizukuBridge;
import com.pridavo.lormerex.core.shizuku.u2.adbutils.ShellExtension;

public class AppMixIn {
    public static String current_activity() throws RemoteException {
        return ShellExtension.app_current().getActivity();
    }
    /**
     * Checks the foreground activity every 500 ms until it equals activity or timeout seconds
     * pass. The 1000L keeps the millisecond value from overflowing int. An interrupt restores the
     * flag and returns false.
     */
    public static boolean wait_activity(String activity, int timeout) throws RemoteException {
        long e_time = System.currentTimeMillis() + (timeout * 1000L);
        while (System.currentTimeMillis() < e_time) {
           if (activity.equals(ShellExtension.app_current().getActivity())) {
                return true;
           }
           try {
               Thread.sleep(500);
           } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               break;
           }
        }
        return false;
    }
    public static void dump_hierarchy() {
       try {
            // The dump always goes to the same fixed file, replacing the previous one.
            ShizukuBridge.getInstance().getService().executeCommandSync("uiautomator dump /storage/emulated/0/fish/hierarchy.xml");
       } catch (RemoteException e) {
           throw new RuntimeException(e);
       }
    }
}
