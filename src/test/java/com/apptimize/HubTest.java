package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's other processes reach the runtime's hub through the bound ApptimizeService. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {

    /** Another process: a messenger that notes the replies of the hub (run on the main looper). */
    private static final class Client {
        final List<Integer> replies = new CopyOnWriteArrayList<>();
        /**
         * Replies are handled on the main looper, so the test polls for them with Setups.until.
         */
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
            }
        });
    }

    private static void send(Messenger service, int what, int pid, Client from) throws Exception {
        // The client id also goes in arg1.
        Message msg = Message.obtain(null, what, pid, 0);
        Bundle data = new Bundle();
        data.putInt("", pid); // the client id goes under the hub's blank key, as MessengerHub.connect puts it
        msg.setData(data);
        // The hub answers through replyTo, which is the only way the client sees replies.
        msg.replyTo = from.messenger;
        service.send(msg);
    }

    private static IBinder bind() {
        // Returns the binder the hub receives on. It is null when there is no runtime.
        return Robolectric.buildService(ApptimizeService.class).create().get().onBind(new Intent());
    }

    /**
     * Other processes register (the message MessengerHub.connect sends) through the bound service; the
     * hub's stop reaches each of them.
     */
    @Test
    public void processRegistersThroughTheBoundService() throws Exception {
        MessengerHub hub = (MessengerHub) Setups.start().getHub();
        Client a = new Client();
        Client b = new Client();
        Messenger service = new Messenger(bind());
        send(service, MessengerHandler.REGISTER, 101, a);
        send(service, MessengerHandler.REGISTER, 102, b);
        // Each client gets exactly one reply to its registration before the hub is stopped.
        Setups.until(() -> a.replies.equals(Arrays.asList(1)) && b.replies.equals(Arrays.asList(1)));
        hub.stop();
        // The stop adds a second reply to each registered client.
        Setups.until(() -> a.replies.equals(Arrays.asList(1, 6)) && b.replies.equals(Arrays.asList(1, 6)));
    }

    @Test
    public void eventRelayFailsOnTheBlankEntriesAndServiceHasNoHubBeforeSetup() throws Exception {
        MessengerHub hub = (MessengerHub) Setups.start().getHub();

        // the running processes are looked up under a blank service name: there is no ActivityManager
        assertThrows(NullPointerException.class, () -> hub.dispatchEvent(Tracker.class.getName(), "onStart"));
        assertThrows(NullPointerException.class, () -> hub.resetEvent(Tracker.class.getName(), 1L));

        // an event message keeps its fields under one blank key: it arrives without a tracker name, and the
        // hub cannot note its subscriber (the value-mismatch check after it is never reached)
        Message event = Message.obtain(null, MessengerHandler.EVENT);
        Bundle data = new Bundle();
        // An empty array under the blank key gives the hub no fields to read.
        data.putSerializable("", new Object[0]);
        event.setData(data);
        assertThrows(NullPointerException.class, () -> hub.handleEvent(event));

        // With no runtime, the bound service has no hub to hand out.
        Apptimize.runtime = null;
        assertNull(bind());
    }
}
