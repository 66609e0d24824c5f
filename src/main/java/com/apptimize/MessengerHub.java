/*
 * Relays events between app processes over Android Messengers, keeping a Messenger per client id
 * and forwarding each broadcast to the other clients. Register, event, activate, deactivate and
 * reset messages are handled by the handle methods here; events from other clients are recorded on
 * the local EventTracker for their uid, and a value mismatch is reported to the dispatcher.
 * Broadcast bundles are stored as sticky or pending so that a client registering later gets them
 * replayed. Every send goes through sendWithRetry, and clients whose id is not a running process
 * id are pruned before broadcasts and resets.
 */
package com.apptimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class MessengerHub extends MessageHandlerBase {

    /**
     * Set to a master hub's Messenger in the constructor, so getSharedMessenger returns null until
     * a master exists, and the latest master replaces any earlier one.
     */
    private static Messenger sharedMessenger = null;
    /**
     * Keys and log texts used by the methods below, passed through decodeAll once at class
     * initialization.
     */
    private static final String[] STRINGS = decodeAll(new String[]{
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    });
    private final Session session;
    final private EventDispatcher dispatcher;
    final private Context context;
    /**
     * This hub's own client id: events carrying it are not recorded again in handleEvent and are
     * left out of non-sticky broadcasts.
     */
    final private int clientId;
    final boolean master;

    private Messenger localMessenger = null;
    private LooperThread handlerThread;
    /**
     * Entries are added on register or connect and removed by pruneClients; concurrent maps let
     * these loops iterate while other threads change them without ConcurrentModificationException.
     */
    private Map<Integer, Messenger> clientMessengers = new ConcurrentHashMap<>();
    private Set<Integer> clientIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>()); // To keep checking if these ids are even still there.

    /**
     * Both keyed by a bundle string followed by its uid, so a newer broadcast of the same pair
     * replaces the older bundle; sticky events are replayed to every registering client, pending
     * ones only to clients other than this hub's own id.
     */
    private Map<String, Bundle> stickyEvents = new ConcurrentHashMap<>();
    private Map<String, Bundle> pendingEvents = new ConcurrentHashMap<>();

    /**
     * Set once by stop and never cleared; clients registering afterwards are told to stop right
     * away.
     */
    private boolean finished = false;

    /**
     * Client ids that have sent an event for each uid; a set with exactly one id marks that client
     * as the sole subscriber, which handleEvent and resetEvent rely on.
     */
    private Map<String, Set<Integer>> subscribers = new ConcurrentHashMap<>();
    /**
     * Client id holding the activation, or 0 when none does; granted by handleActivate and
     * released by handleDeactivate or a failed send.
     */
    private int activeId = 0;

    public MessengerHub(Session session,
                        Context context,
                        EventDispatcher dispatcher,
                        int clientId,
                        boolean master) {
        this.session = session;
        this.context = context;
        this.dispatcher = dispatcher;
        this.clientId = clientId;
        this.master = master;

        // Only a master creates its receiving Messenger up front and publishes it as the shared
        // one; other hubs create theirs on the first getMessenger call.
        if (master) {
            handlerThread = LooperThread.create();
            localMessenger = new Messenger(new MessengerHandler(this, handlerThread.getLooper()));
            sharedMessenger = localMessenger;
        }
    }

    private static final String LOG_TAG = MessengerHub.class.getSimpleName();

    // Each entry is XOR-masked with a repeating five-value key
    private static String[] decodeAll(String[] encoded) {
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 50;
                        break;
                    case 1:
                        mask = 60;
                        break;
                    case 2:
                        mask = 16;
                        break;
                    case 3:
                        mask = 84;
                        break;
                    default:
                        mask = 65;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            encoded[i] = new String(chars).intern();
        }
        return encoded;
    }

    public static Messenger getSharedMessenger() {
        return sharedMessenger;
    }

    @Override
    public Messenger getMessenger() {
        // A master already has a Messenger from the constructor; otherwise the first call starts
        // the looper thread.
        if (null == localMessenger) {
            handlerThread = LooperThread.create();
            localMessenger = new Messenger(new MessengerHandler(this, handlerThread.getLooper()));
        }
        return localMessenger;
    }

    private Set<Integer> getSubscribers(String uid) {
        // Creates an empty concurrent set on first lookup, so callers never get null.
        if (!subscribers.containsKey(uid)) {
            subscribers.put(uid, Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>()));
        }
        return subscribers.get(uid);
    }

    private void sendAll(Messenger messenger, Map<String, Bundle> events, int clientId) {
        for (Map.Entry<String, Bundle> entry : events.entrySet()) {
            // Each stored bundle goes as its own EVENT message to the one messenger, in the
            // unspecified iteration order of the map.
            Message msg = Message.obtain();
            msg.what = MessengerHandler.EVENT;
            msg.setData(entry.getValue());
            sendWithRetry(messenger, msg, clientId);
            if (Session.controlFlag != 0) break;
        }
    }

    private void sendWithRetry(Messenger messenger, Message msg, int clientId) {
        int tries = 0;
        boolean hasErrors = true; // Start true so the loop runs at least once
        // At most three attempts; only a TransactionTooLargeException leads to another one, after
        // a 30 ms pause.
        while (hasErrors && tries < 3) {
            hasErrors = false;
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                boolean retrying = false;
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    hasErrors = true;
                    try {
                        Thread.sleep(30); // Wait before retrying the oversized transaction
                        retrying = true;
                    } catch (InterruptedException ie) {
                        retrying = Session.controlFlag == 0;
                    }
                }
                // Reached for any other RemoteException; a transaction that stays too large for
                // all three tries ends without this log or reset. The client whose send failed
                // loses the activation if it held it.
                if (!retrying) {
                    ApptimizeLog.errorTaggedThrowable(LOG_TAG, STRINGS[18], e);
                    if (this.activeId == clientId) {
                        this.activeId = 0;
                    }
                }
            }
            tries++;
            if (Session.controlFlag != 0) break;
        }
    }

    public void handleRegister(Message msg) {
        Bundle data = msg.getData();
        // The registering client sends its id in the bundle and its reply Messenger in replyTo;
        // both are stored before anything is sent back.
        int clientId = data.getInt(STRINGS[12]);
        clientIds.add(clientId);
        clientMessengers.put(clientId, msg.replyTo);
        Message startMsg = Message.obtain();
        // A what of 1 goes first, then 6 if the hub is already stopped, the same code stop sends
        // to every client.
        startMsg.what = 1;
        sendWithRetry(msg.replyTo, startMsg, clientId);
        if (finished) {
            Message stopMsg = Message.obtain();
            stopMsg.what = 6;
            sendWithRetry(msg.replyTo, stopMsg, clientId);
            // When controlFlag is 0, a stopped hub replays nothing to the new client.
            if (Session.controlFlag == 0) return;
        }
        // Pending events go only to other clients; the hub's own client id gets sticky events
        // alone.
        if (clientId != this.clientId) {
            sendAll(msg.replyTo, pendingEvents, clientId);
        }
        sendAll(msg.replyTo, stickyEvents, clientId);
    }

    @Override
    public void handleEvent(Message msg) {
        Bundle data = msg.getData();
        // uid selects the EventTracker; value is the sender's value, compared below with what
        // local recording returns.
        String uid = data.getString(STRINGS[4]);
        String eventName = data.getString(STRINGS[2]);
        long value = data.getLong(STRINGS[0]);
        Object[] values = (Object[]) data.getSerializable(STRINGS[5]);
        EventTracker delegate = this.session.getEventTracker(uid);
        int clientId = data.getInt(STRINGS[3]);

        // The sender is added as a subscriber before the checks, so the size test below counts it.
        getSubscribers(uid).add(clientId);
        // Events carrying this hub's own id are not recorded again; only the change notification
        // runs for them.
        if (clientId != this.clientId) {
            ApptimizeLog.debugNoTrace(LOG_TAG, STRINGS[6] + eventName + STRINGS[1] + uid);
            long localValue = delegate.record(eventName, values);
            // The sender is the only subscriber and its value differs from the local one
            if (getSubscribers(uid).size() == 1 && value != localValue) {
                // Adding this hub's own id makes the set larger than one, so the mismatch is
                // reported at most once until resetEvent clears it; e.g. sender 7 alone gives {7},
                // sent 3 against local 5 reports and makes {7, own id}, and later events from 7
                // see size 2.
                this.getSubscribers(uid).add(this.clientId);
                ApptimizeLog.warning(LOG_TAG,
                        String.format(
                                STRINGS[7],
                                eventName, uid, Arrays.toString(values), value, localValue));
                this.dispatcher.recordEvent(EventType.VALUE_MISMATCH, new EventCallback(this, uid, eventName, values, value, localValue));
            }
        }
        // Runs for every event, including those carrying this hub's own id.
        delegate.getTarget().notifyChanged();
    }

    @Override
    public void broadcast(Message msg, boolean sticky) {
        // Drops clients whose process has ended before sending to them.
        pruneClients();
        for (Map.Entry<Integer, Messenger> entry : clientMessengers.entrySet()) {
            // Non-sticky events skip this hub's own client id; sticky ones go to every client,
            // including it.
            if (sticky || entry.getKey() != clientId || Session.controlFlag != 0) {
                // Each client gets its own copy of msg.
                Message clientMsg = Message.obtain(msg);
                clientMsg.what = MessengerHandler.EVENT;
                sendWithRetry(entry.getValue(), clientMsg, entry.getKey());
                if (Session.controlFlag != 0) break;
            }
        }

        Bundle data = msg.getData();
        String uid = data.getString(STRINGS[8]);
        // The key is the STRINGS[9] string followed by uid, e.g. a and u1 give au1; an absent
        // string gives nullu1 by Java concatenation.
        String key = data.getString(STRINGS[9]) + "" + uid;

        // Kept so that clients registering later receive them
        if (sticky) {
            stickyEvents.put(key, data);
            // When controlFlag is 0, a sticky event is kept only as sticky, not also as pending.
            if (Session.controlFlag == 0) return;
        }

        pendingEvents.put(key, data);
    }

    @Override
    public void dispatchEvent(String uid, String eventName, Object... values) {
        // The values travel as one serializable array in the bundle, so they are checked before
        // being put there.
        DataUtils.checkSerializable((Object[]) values);
        Bundle data = new Bundle();
        data.putString(STRINGS[14], uid);
        data.putString(STRINGS[17], eventName);
        // The long field is always 0 for events dispatched from here.
        data.putLong(STRINGS[13], 0l);
        data.putInt(STRINGS[16], clientId);
        data.putSerializable(STRINGS[15], values);

        Message message = Message.obtain();
        message.what = MessengerHandler.EVENT;
        message.setData(data);
        // Non-sticky, so it reaches every client except this hub's own id and is kept in
        // pendingEvents for later registrants.
        broadcast(message, false);
    }

    final void handleActivate(Message msg) {
        Message reply = Message.obtain();
        // The requesting client id arrives in arg1 and the answer goes to replyTo.
        int clientId = msg.arg1;
        reply.what = 5;
        // Granted when nobody holds it or the requester already does; e.g. activeId 0 and request
        // 9 give what 4 and activeId 9, and a later request from 3 gets 5 until 9 deactivates.
        if (activeId == clientId || activeId == 0) {
            activeId = clientId;
            reply.what = 4;
        }
        sendWithRetry(msg.replyTo, reply, clientId);
    }

    final void handleDeactivate(Message msg) {
        int clientId = msg.arg1;
        // Only the holder can release it; a deactivate from another id is ignored.
        if (activeId == clientId) {
            activeId = 0;
        }
    }

    final void stop() {
        // Repeated calls send nothing; only clients registered by now get what 6 here, later ones
        // get it in handleRegister.
        if (!finished) {
            finished = true;
            for (Map.Entry<Integer, Messenger> entry : clientMessengers.entrySet()) {
                Message msg = Message.obtain();
                msg.what = 6;
                sendWithRetry(entry.getValue(), msg, entry.getKey());
                if (Session.controlFlag != 0) return;
            }
        }
    }

    private void pruneClients() {
        // The check treats each client id as a process id.
        Set<Integer> runningPids = AppUtils.getRunningPids(context);

        for (Iterator<Integer> iter = clientIds.iterator(); iter.hasNext(); ) {
            Integer cid = iter.next();
            // No longer existing client, so remove it
            if (!runningPids.contains(cid)) {
                iter.remove();
                clientMessengers.remove(cid);
            }
            if (Session.controlFlag != 0) break;
        }
    }

    private boolean isSubscribed(int clientId, String name) {
        return getSubscribers(name).size() == 1 && getSubscribers(name).contains(clientId);
    }

    @Override
    public void resetEvent(String eventName, long localTs) {
        // Reset on all other clients except one that is the only subscriber
        pruneClients();
        Bundle data = new Bundle();
        data.putString(STRINGS[11], eventName);
        data.putLong(STRINGS[10], localTs);
        Message resetMsg = Message.obtain();
        resetMsg.what = MessengerHandler.RESET;
        resetMsg.setData(data);
        for (Map.Entry<Integer, Messenger> entry : clientMessengers.entrySet()) {
            // Example: clients 1 (this hub's own), 4 and 7 with subscribers {4} for eventName mean
            // only 7 is sent the reset.
            boolean isMeAndNoCollision = entry.getKey().equals(clientId) && Session.controlFlag == 0;
            boolean isSubscribed = isSubscribed(entry.getKey(), eventName) && Session.controlFlag == 0;
            if (!isMeAndNoCollision && !isSubscribed) {
                // Each client gets its own copy of resetMsg.
                sendWithRetry(entry.getValue(), Message.obtain(resetMsg), entry.getKey());
                if (Session.controlFlag != 0) break;
            }
        }
        // Clearing lets the next sender become the sole subscriber again, which re-enables the
        // mismatch check in handleEvent.
        getSubscribers(eventName).clear();
    }

    // Joins the hub that a bound ApptimizeService serves (in the process serviceId): the events dispatched
    // here go to it, and it registers this hub to receive the events of the other processes
    public void connect(Messenger service, int serviceId) {
        // The service is stored as a client so broadcasts from this hub reach it; pruneClients
        // drops it if serviceId is not a running process id.
        clientIds.add(serviceId);
        clientMessengers.put(serviceId, service);
        Bundle data = new Bundle();
        data.putInt(STRINGS[12], clientId);
        Message msg = Message.obtain();
        msg.what = MessengerHandler.REGISTER;
        msg.setData(data);
        // replyTo is this hub's receiving Messenger, created on demand, so the service can send
        // events back.
        msg.replyTo = getMessenger();
        sendWithRetry(service, msg, serviceId);
    }

    // A reset from another process: the tracked part reloads its shared state
    final void handleReset(Message msg) {
        // The event name is read under STRINGS[11], the key resetEvent stores it under; a name
        // with no tracker is skipped.
        EventTracker tracker = this.session.getEventTracker(msg.getData().getString(STRINGS[11]));
        if (tracker != null) {
            tracker.getTarget().onStart();
        }
    }

}
