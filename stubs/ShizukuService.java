// 替身：Shizuku 服务（设备上另一个应用提供的 IShizukuService），这里不存在。
// 授权由 answer 决定（相当于用户在弹窗中的选择），newProcess 用本机 shell 执行命令。
// deliver() 像 Shizuku 管理器那样经 ContentResolver.call 把 binder 交给应用清单中的 ShizukuProvider。
package stubs;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.ShizukuApiConstants;

public final class ShizukuService extends IShizukuService.Stub {
    // 用户对授权弹窗的回答
    public volatile boolean answer;
    // 收到的授权请求码与执行过的命令
    public final List<Integer> permissionRequests = new CopyOnWriteArrayList<>();
    public final List<String> commands = new CopyOnWriteArrayList<>();
    private volatile boolean granted;
    private volatile IShizukuApplication application;

    public void deliver(Context context) {
        Bundle extras = new Bundle();
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(this));
        context.getContentResolver().call(
                Uri.parse("content://" + context.getPackageName() + ".shizuku"), "sendBinder", null, extras);
    }

    @Override
    public int getVersion() {
        return ShizukuApiConstants.SERVER_VERSION;
    }

    @Override
    public int getUid() {
        // Always the shell uid, whereas the real server reports its own uid, 0 when it runs as
        // root.
        return Process.SHELL_UID;
    }

    @Override
    public int checkPermission(String permission) {
        return 0;
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) throws RemoteException {
        commands.add(String.join(" ", cmd));
        try {
            File out = File.createTempFile("shizuku", ".out");
            out.deleteOnExit();
            final java.lang.Process process = new ProcessBuilder(cmd)
                    .redirectOutput(out)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Unlike the real Shizuku server, which returns at once with live stdin, stdout and
            // stderr pipes, this waits for the command to end, drops stderr and gives back stdout
            // as a file. As a result, no input or error stream exists and the process is never
            // alive.
            final int exit = process.waitFor();
            final ParcelFileDescriptor output = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
            return new IRemoteProcess.Stub() {
                @Override
                public ParcelFileDescriptor getOutputStream() {
                    return null;
                }

                @Override
                public ParcelFileDescriptor getInputStream() {
                    return output;
                }

                @Override
                public ParcelFileDescriptor getErrorStream() {
                    return null;
                }

                @Override
                public int waitFor() {
                    return exit;
                }

                @Override
                public int exitValue() {
                    return exit;
                }

                @Override
                public void destroy() {
                }

                @Override
                public boolean alive() {
                    return false;
                }

                @Override
                public boolean waitForTimeout(long timeout, String unit) {
                    return true;
                }
            };
        } catch (Exception e) {
            throw new RemoteException(e.toString());
        }
    }

    @Override
    public String getSELinuxContext() {
        return null;
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        // Always the default, whereas the real server reads the device property.
        return defaultValue;
    }

    @Override
    public void setSystemProperty(String name, String value) {
    }

    @Override
    public int addUserService(IShizukuServiceConnection conn, Bundle options) {
        return -1;
    }

    @Override
    public int removeUserService(IShizukuServiceConnection conn, Bundle options) {
        return -1;
    }

    @Override
    public void requestPermission(int requestCode) throws RemoteException {
        permissionRequests.add(requestCode);
        // Answers at once from answer, where the real server shows the user a dialog and replies
        // later.
        granted = answer;
        Bundle reply = new Bundle();
        reply.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, granted);
        application.dispatchRequestPermissionResult(requestCode, reply);
    }

    @Override
    public boolean checkSelfPermission() {
        return granted;
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        return false;
    }

    @Override
    public void attachApplication(IShizukuApplication app, Bundle args) throws RemoteException {
        application = app;
        Bundle reply = new Bundle();
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, getUid());
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, getVersion());
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false);
        app.bindApplication(reply);
    }

    @Override
    public void exit() {
    }

    @Override
    public void attachUserService(IBinder binder, Bundle options) {
    }

    @Override
    public void dispatchPackageChanged(android.content.Intent intent) {
    }

    @Override
    public boolean isHidden(int uid) {
        return false;
    }

    @Override
    public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        return 0;
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
    }
}
