package com.apptimize;

/**
 * The device the evaluation runs on. The evaluation context takes it but reads nothing from it (no
 * condition reads device facts), so it holds nothing.
 */
public class DeviceInfo {
    private DeviceInfo() {
    }

    public static DeviceInfo current() {
        // A new instance on each call; nothing is cached because nothing is held.
        return new DeviceInfo();
    }
}
