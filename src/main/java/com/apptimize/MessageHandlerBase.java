package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/**
 * The cross-process event hub as seen by its users: the messenger other processes send to, and the calls
 * that relay method-call events between the app's processes (see {@link MessengerHub}).
 */
abstract class MessageHandlerBase {

    /** The messenger that receives this hub's messages (created on first use). */
    public abstract Messenger getMessenger();

    /** An event message (what = 3) arrived from a process. */
    public abstract void handleEvent(Message msg);

    /** Sends an event message to the registered processes; a sticky one is replayed to later ones. */
    public abstract void broadcast(Message msg, boolean sticky);

    /** Sends the call of the hooked method {@code eventName} of the tracker {@code uid} to the other processes. */
    public abstract void dispatchEvent(String uid, String eventName, Object... values);

    /** Tells the other processes to reset the event {@code eventName}. */
    public abstract void resetEvent(String eventName, long localTs);
}
