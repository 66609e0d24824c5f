/*
 * Hands each activity, with the JSON object given at construction, to applyActivityConfig on the
 * store reached through the forwarder.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Applies the stored WYSIWYG data to the given activity.
 */
class WysiwygAction extends ActivityAction {
	final JSONObject wysiwygData;
	final SessionEventForwarder forwarder;
	WysiwygAction(SessionEventForwarder forwarder, JSONObject data) {
		this.forwarder = forwarder;
		this.wysiwygData = data;
	}

	@Override
	public void onActivity(Activity activity) {
		forwarder.store.applyActivityConfig(activity, wysiwygData);
	}
}
