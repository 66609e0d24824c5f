/*
 * Declares eight callbacks: six each receive a single JSONObject, and onFlush and onComplete take
 * no arguments; nothing here enforces an order between them.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Callbacks that receive JSON objects.
 */
public interface EventCallback2 {

	public void onUserReceived(JSONObject object);

	public void onConfigReceived(JSONObject object);

	public void onEventsReceived(JSONObject object);

	public void onRecordReceived(JSONObject object);

	public void onPayloadReceived(JSONObject object);

	public void onResultReceived(JSONObject object);

	public void onFlush();

	public void onComplete();

}
