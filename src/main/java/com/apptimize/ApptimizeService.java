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

    /** The binder of the running instance's hub; null (no hub to bind to) before the library is set up. */
    @Override
    public IBinder onBind(Intent intent) {
        // Built once, and only after the library is running; until then the messenger stays null
        // and each bind tries again.
        if (messenger == null && Apptimize.getServiceClient() != null) {
            messenger = new MessengerProvider(this).compute();
        }
        return new ServiceBinderProvider(this).compute();
    }
}
