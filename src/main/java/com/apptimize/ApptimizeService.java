package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The service of the cross-process hub: the app's other processes bind to it and talk to the hub of the
 * running instance ({@link Apptimize#getServiceClient()}) through its messenger.
 */
public class ApptimizeService extends Service {
    static final String TAG = ApptimizeService.class.getSimpleName();

    Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Apptimize.getServiceClient() != null) {
            messenger = new MessengerProvider(this).compute();
        } else {
            ApptimizeLog.warningTagged(TAG, "Created before the library was set up: no hub to bind to");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (messenger == null && Apptimize.getServiceClient() != null) {
            messenger = new MessengerProvider(this).compute();
        }
        return new ServiceBinderProvider(this).compute();
    }
}
