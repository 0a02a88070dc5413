/*
 * Keeps the link to Shizuku and binds FishService as a Shizuku user service, which other code
 * reaches through getService. The constructor registers permission, binder-received and
 * binder-dead listeners, then calls connect. connect binds only when shizukuServiceState is true
 * and permission is held; otherwise it requests permission, and a granted result calls connect
 * again. When the service connects, its binder is stored in a static field. If withU2Boot is set,
 * a Java main class is then launched from the copied fish.jar through app_process asynchronously,
 * with its output only logged. Binder death or disconnection clears the stored service, and
 * destroy unbinds and removes the listeners.
 */
package com.pridavo.lormerex.core.shizuku;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.pridavo.app.GlobalAppContext;
import com.pridavo.lormerex.ICommandCallback;
import com.pridavo.lormerex.IFishService;
import com.pridavo.lormerex.core.util.AssetFileTool;
import com.pridavo.lormerex.core.util.Logger;

import java.io.File;
import java.io.IOException;

import rikka.shizuku.Shizuku;

public class ShizukuBridge {

    private static ShizukuBridge instance;
    public Context context;
    public String fishJarPath;
    // Shizuku服务状态
    public boolean shizukuServiceState = false;
    public Logger logger= new Logger("ShizukuBridge");

    public Boolean withU2Boot = false;

    /**
     * Passed to requestPermission; the result listener does not check it, so any permission result
     * is handled the same way.
     */
    private static final int PERMISSION_CODE = 10001;

    /**
     * Static, so every bridge shares one service reference; it is set in onServiceConnected and
     * cleared on disconnect or binder death.
     */
    static IFishService iFishService;
    private final Shizuku.UserServiceArgs userServiceArgs;

    public String getJarPath() {
        return fishJarPath;
    }

    public void setJarPath(String _fishJarPath) {
        this.fishJarPath = _fishJarPath;
    }

    public IFishService getService() {
        return iFishService;
    }

    public ShizukuBridge(Context _context, Boolean _withU2Boot) {

        logger.d("ShizukuBridge init");
        this.context = _context;

        // The same args object must be passed to unbindUserService in destroy, which is why it is
        // kept in a final field.
        userServiceArgs = new Shizuku.UserServiceArgs(
                new ComponentName(_context.getPackageName(), FishService.class.getName())
        ).daemon(false).processNameSuffix("adb_service")
                .debuggable(false)
                .version(2);

        this.withU2Boot = _withU2Boot;
        // U2 boots from the copied fish.jar, so the copy must exist before the service connects.
        if (withU2Boot) {
            writeFishJarFiles();
        }

        initShizuku();
    }

    /**
     * Only the first call's context and flag take effect; later calls return the existing bridge
     * unchanged.
     */
    public static ShizukuBridge createInstance(Context context, Boolean _withU2Boot) {
        if (instance == null) {
            instance = new ShizukuBridge(context, _withU2Boot);
        }
        return instance;
    }

    public static ShizukuBridge getInstance() {

        return instance;
    }

    // 将 assets 中的 fish.jar 写入存储
    private void writeFishJarFiles() {
        try {
            // An IOException is rethrown unchecked, so a failed copy makes the constructor itself
            // fail.
            File fishJar = AssetFileTool.getFileFromAssets(context, "fish.jar", false);
            this.fishJarPath = fishJar.getAbsolutePath();
            logger.d("fishJarPath: "+fishJarPath);
            setJarPath(fishJarPath);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void destroy() {
        // Unbinding is attempted only while a service is held, but the listeners are removed in
        // every case.
        if (iFishService != null) {
            Shizuku.unbindUserService(userServiceArgs, serviceConnection, true);
        }
        Shizuku.removeRequestPermissionResultListener(onRequestPermissionResultListener);
        Shizuku.removeBinderReceivedListener(onBinderReceivedListener);
        Shizuku.removeBinderDeadListener(onBinderDeadListener);
    }

    private void initShizuku() {
        Shizuku.addRequestPermissionResultListener(onRequestPermissionResultListener);
        // Registered as sticky so that a binder that already arrived before this registration
        // still sets shizukuServiceState.
        Shizuku.addBinderReceivedListenerSticky(onBinderReceivedListener);
        Shizuku.addBinderDeadListener(onBinderDeadListener);
        connect();
    }

    private void connect(){
        // Without a Shizuku binder this returns without binding or requesting; the binder-received
        // listener only sets the flag and does not call connect.
        if(!shizukuServiceState){ logger.d("Shizuku服务状态异常");
            return;
        }
        if(checkPermission()){ logger.d("已拥有权限");
            if(iFishService !=null){
                logger.d("已连接Shizuku服务");
            }else{
                // The bound service arrives asynchronously in
                // serviceConnection.onServiceConnected.
                Shizuku.bindUserService(userServiceArgs,serviceConnection);
            }
        }else{ logger.d("未拥有权限, 申请权限");
            requestShizukuPermission();
        }
    }

    /* 检查shizuku权限 */
    public boolean checkPermission() {
        if (!shizukuServiceState) {
            logger.i("Shizuku服务状态异常");
            return false;
        }
        boolean hasPermission = Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            logger.i("已拥有权限");
        } else {
            logger.i("未拥有权限");
        }
        return hasPermission;
    }

    /* 申请获取shizuku权限 */
    public void requestShizukuPermission() {
        if (!shizukuServiceState) {
            logger.d("Shizuku服务状态异常");
            return;
        }

        // Versions before 11 cannot request the permission at runtime, so the method returns
        // without asking.
        if (Shizuku.isPreV11()) {
            logger.d("当前shizuku版本不支持动态申请权限");
            return;
        }
        if (checkPermission()) {
            logger.d("已拥有Shizuku权限");
            return;
        }

        Shizuku.requestPermission(PERMISSION_CODE);
    }

    /* 申请授权回调 */
    private final Shizuku.OnRequestPermissionResultListener onRequestPermissionResultListener = new Shizuku.OnRequestPermissionResultListener() {

        @Override
        public void onRequestPermissionResult(int requestCode, int grantResult) {
            // A grant binds the service through connect().
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                logger.d("Shizuku授权成功");
                connect();
            } else {
                logger.d("Shizuku授权失败");
            }
        }
    };
    /* 获取服务, 以便调用 */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            GlobalAppContext.toast("Shizuku服务连接成功");
            // The toast above shows even when this check fails; a binder that does not answer a
            // ping is not stored, so getService stays null.
            if (service != null && service.pingBinder()) {
                logger.d("serviceConnection Shizuku服务已启动");
                iFishService = IFishService.Stub.asInterface(service);
                if(withU2Boot){
                    // Starts the jar's main class with the copied fish.jar as class path, "/" as
                    // the working directory argument and "fish" as the process name.
                    String cmd = "app_process -Djava.class.path=" + getJarPath() + " / --nice-name=fish com.wetest.uia2.Main";
                    logger.d("cmd: " + cmd);
                    try {
                        ICommandCallback.Stub callback = new ICommandCallback.Stub() {
                            @Override
                            public void onNewOutput(byte[] output) throws RemoteException {
                                logger.d("Output: " + new String(output));
                            }

                            @Override
                            public void onError(byte[] errorOutput) throws RemoteException {
                                logger.d("Error: " + new String(errorOutput));
                            }

                            @Override
                            public void onCompleted(int exitCode) throws RemoteException {
                                logger.d("Process exited with code " + exitCode);
                            }
                        };
                        // This returns once FishService has queued the command; output, errors and
                        // the exit code are only logged, decoded with the platform default
                        // charset.
                        iFishService.executeCommandAsync(cmd, callback);
                    } catch (RemoteException e) {
                        // The failure is rethrown unchecked on the thread that delivered the
                        // connection callback.
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            GlobalAppContext.toast("Shizuku服务连接断开");
            // Clearing the reference makes ensureShizukuServiceEnabled report the service as not
            // linked until it binds again.
            iFishService = null;
        }
    };
    /* 监听服务状态*/
    private final Shizuku.OnBinderReceivedListener onBinderReceivedListener = () -> {
        shizukuServiceState = true;
        logger.d( "Shizuku服务已启动");
    };
    private final Shizuku.OnBinderDeadListener onBinderDeadListener = () -> {
        // Binder death clears both the state flag and the service, so connect and the automator
        // checks fail until Shizuku returns.
        shizukuServiceState = false;
        iFishService = null;
        logger.d( "Shizuku服务被终止");
    };

}
