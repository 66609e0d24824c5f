package com.apptimize;

import android.os.IBinder;

/**
 * Returns the binder of the service's messenger, if there is one.
 */
class ServiceBinderProvider extends ConfigVersion<IBinder> {
    final ApptimizeService service;

    ServiceBinderProvider(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public IBinder compute() {
        return (service.messenger != null) ? service.messenger.getBinder() : null;
    }
}
