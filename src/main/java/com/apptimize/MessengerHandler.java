package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles the messages sent to a hub's messenger, on the hub's looper thread: 3 = event, 7 = register
 * (a process joins; its client id in the data, its messenger in replyTo), 8 = activate and 9 = deactivate
 * (arg1 = the client id), and 2 = reset from another process (the tracked part reloads its state). The
 * hub's other replies (1 = registered, 4/5 = activation granted/denied, 6 = stopped) need nothing here.
 */
class MessengerHandler extends Handler {
    static final int RESET = 2;
    static final int EVENT = 3;
    static final int REGISTER = 7;
    static final int ACTIVATE = 8;
    static final int DEACTIVATE = 9;

    final MessengerHub hub;

    /**
     * The looper fixes the one thread on which every hub message is handled.
     */
    MessengerHandler(MessengerHub hub, Looper looper) {
        super(looper);
        this.hub = hub;
    }

    @Override
    public void handleMessage(Message msg) {
        // Each message is handed to the hub on the looper thread, so the hub's handlers never run
        // concurrently.
        switch (msg.what) {
            case REGISTER:
                hub.handleRegister(msg);
                break;
            case RESET:
                hub.handleReset(msg);
                break;
            case EVENT:
                hub.handleEvent(msg);
                break;
            case ACTIVATE:
                hub.handleActivate(msg);
                break;
            case DEACTIVATE:
                hub.handleDeactivate(msg);
                break;
            default:
                // Any other code, including the hub's replies 1, 4, 5 and 6, goes to Handler's
                // default, which does nothing.
                super.handleMessage(msg);
                break;
        }
    }
}
