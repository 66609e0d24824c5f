package com.apptimize;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import java.util.List;

/**
 * The connection of a process that is not the hub's to {@link ApptimizeService}: once bound, its hub joins
 * the service's hub ({@link MessengerHub#connect}). Bind it with
 * {@code context.bindService(new Intent(context, ApptimizeService.class), connection, Context.BIND_AUTO_CREATE)}.
 */
class HubConnection implements ServiceConnection {
    static final String TAG = HubConnection.class.getSimpleName();

    final MessengerHub hub;
    final Context context;

    HubConnection(MessengerHub hub, Context context) {
        this.hub = hub;
        this.context = context;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Without a binder there is nothing to connect; only a warning is logged.
        if (service == null) {
            ApptimizeLog.warningTagged(TAG, "The service has no hub to join");
            return;
        }
        // The pid is 0 when the service's process isn't among the running processes.
        hub.connect(new Messenger(service), servicePid());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only logged; the hub is left as it is.
        ApptimizeLog.debugNoTrace(TAG, "Disconnected from " + name);
    }

    // The pid of the process the service runs in (the hub prunes the processes that are gone by pid)
    private int servicePid() {
        String processName = AppUtils.getServiceProcessName(context, ApptimizeService.class.getName());
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing manager or a null process list falls through to 0.
        List<ActivityManager.RunningAppProcessInfo> processes = manager != null ? manager.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The first process whose name matches supplies the pid.
                if (process.processName.equals(processName)) {
                    return process.pid;
                }
            }
        }
        return 0;
    }
}
