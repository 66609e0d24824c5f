/*
 * Drives the library's public calls from one activity start and shows their answers. It sets the
 * log level and a log monitor, reads one variable before setup, calls setup twice, then queries
 * each reader and runs a code-block test. Every answer goes through print, which writes it to
 * standard output and to a buffer that becomes the text of the activity's only view.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeLog;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;

/** An app that sets the library up and shows what its public calls answer. */
public class ExampleActivity extends Activity {
    private final StringBuilder report = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApptimizeLog.setLogLevel(ApptimizeOptions.LogLevel.WARNING);
        ApptimizeLog.setLogMonitor(new Apptimize.LogMonitor() {
            @Override
            public void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable) {
                print("log monitor: " + level + " " + tag + ": " + message);
            }
        }, true);

        // Runs before setup, while the runtime is null, so it answers with the default 2.
        print("before setup, integer variable: " + Apptimize.getIntegerVariable("buttonCount", 2));
        Apptimize.setup(this, "example-app-key", new ApptimizeOptions().setDeviceName("example device"));
        // The second call finds the runtime already made and only logs a warning, so the first
        // call's device name stays; only if the first call was suppressed does this one set up
        // again.
        Apptimize.setup(this, "example-app-key", new ApptimizeOptions());

        ApptimizeVar<Double> price = ApptimizeVar.createDouble("price", 9.99);
        print("integer variable: " + Apptimize.getIntegerVariable("buttonCount", 2));
        print("string variable: " + Apptimize.getStringVariable("title", "Welcome"));
        print("object variable: " + price.value());
        print("test info: " + Apptimize.getTestInfo());
        print("instant updates and winners: " + Apptimize.getInstantUpdateOrWinnerInfo());
        print("metadata state flags: " + Apptimize.getMetadataStateFlags());
        print("client id: " + Apptimize.getClientId());
        print("device id: " + Apptimize.getDeviceId());
        print("SDK version: " + Apptimize.getSdkVersion());
        Apptimize.runTest("checkoutFlow", new ApptimizeTest() {
            @Override
            public void baseline() {
                print("code-block test ran: baseline, on the thread " + Thread.currentThread().getName());
            }
        });

        // Built after the prints above, so the report already holds their lines.
        TextView view = new TextView(this);
        view.setText(report);
        setContentView(view);
    }

    private void print(String line) {
        System.out.println(line);
        report.append(line).append('\n');
    }
}
