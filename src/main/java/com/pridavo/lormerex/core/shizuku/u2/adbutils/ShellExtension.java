package com.pridavo.lormerex.core.shizuku.u2.adbutils;

import android.os.RemoteException;

import com.pridavo.lormerex.core.shizuku.ShizukuBridge;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShellExtension {
    public static class RunningAppInfo {
        public String packageName;
        public String activityName;
        public int pid;

        public RunningAppInfo(String packageName, String activityName) {
            this.packageName = packageName;
            this.activityName = activityName;
            this.pid = 0; // Default value when pid is not provided
        }

        public RunningAppInfo(String packageName, String activityName, int pid) {
            this.packageName = packageName;
            this.activityName = activityName;
            this.pid = pid;
        }

        public String getPackage() {
            return packageName;
        }

        public String getActivity() {
            return activityName;
        }

        public int getPid() {
            return pid;
        }
    }

    public static class AdbError extends RuntimeException {
        public AdbError(String message) {
            super(message);
        }
    }

    /**
     * Tries three dumpsys sources in turn. The first match on the mCurrentFocus line wins and
     * carries pid 0.
     */
    public static RunningAppInfo app_current() throws AdbError, RemoteException {
        // Pattern for `dumpsys window windows`
        Pattern regex = Pattern.compile("mCurrentFocus=Window\\{.*? ([^/\\s]+)/([^}]*)");
        String output = new String(ShizukuBridge.getInstance().getService().executeCommandSync("dumpsys window windows"));
        Matcher match = regex.matcher(output);
        if (match.find()) {
            String packageName = match.group(1);
            String activityName = match.group(2);
            return new RunningAppInfo(packageName, activityName);
        }

        // Pattern for `dumpsys activity activities`
        regex = Pattern.compile("mResumedActivity: ActivityRecord\\{.*?\\s+(?<package>[^\\s]+)/(?<activity>[^\\s]+)\\s.*?\\}");
        // This command only supplies the resumed package name, or null when no line matches. It is
        // used to choose among the entries found below.
        output = new String(ShizukuBridge.getInstance().getService().executeCommandSync("dumpsys activity activities"));
        match = regex.matcher(output);
        String resumedPackage = match.find() ? match.group("package") : null;

        // Pattern for `dumpsys activity top`
        regex = Pattern.compile("ACTIVITY (?<package>[^\\s]+)/(?<activity>[^/\\s]+) \\w+ pid=(?<pid>\\d+)");
        output = new String(ShizukuBridge.getInstance().getService().executeCommandSync("dumpsys activity top"));
        match = regex.matcher(output);

        RunningAppInfo tmpInfo = null;
        // Returns the first entry whose package equals the resumed one. Otherwise the last entry
        // parsed is returned.
        while (match.find()) {
            tmpInfo = new RunningAppInfo(
                    match.group("package"),
                    match.group("activity"),
                    Integer.parseInt(match.group("pid"))
            );
            if (tmpInfo.getPackage().equals(resumedPackage)) {
                return tmpInfo;
            }
        }
        // Reached only when no source matched anything.
        if (tmpInfo == null) {
            throw new AdbError("Couldn't get focused app");
        }
        return tmpInfo;
    }
}
