/*
 * Builds a StrictMode thread policy whose only setting permits unbuffered I/O; NewApi lint is
 * suppressed.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.os.StrictMode;

class StrictModePolicies {
    @SuppressLint({"NewApi"})
    public static StrictMode.ThreadPolicy permissivePolicy() {
        return new StrictMode.ThreadPolicy.Builder().permitUnbufferedIo().build();
    }
}
