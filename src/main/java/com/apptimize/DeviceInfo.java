package com.apptimize;

import android.os.Build;

import java.util.Locale;

/** Facts about the device, read from the platform. */
public class DeviceInfo {
    private final String model;
    private final String manufacturer;
    private final int sdkVersion;
    private final String osVersion;
    private final String locale;

    DeviceInfo(String model, String manufacturer, int sdkVersion, String osVersion, String locale) {
        this.model = model;
        this.manufacturer = manufacturer;
        this.sdkVersion = sdkVersion;
        this.osVersion = osVersion;
        this.locale = locale;
    }

    public static DeviceInfo current() {
        return new DeviceInfo(Build.MODEL, Build.MANUFACTURER, Build.VERSION.SDK_INT, Build.VERSION.RELEASE,
                Locale.getDefault().toString());
    }

    @Override
    public String toString() {
        return manufacturer + " " + model + " (Android " + osVersion + ", API " + sdkVersion + ", " + locale + ")";
    }
}
