package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Applies the stored WYSIWYG data to the given activity.
 */
class WysiwygAction extends ActivityAction {
	final JSONObject setWysiwygData;
	final SessionEventForwarder forwarder;
	WysiwygAction(SessionEventForwarder sessionEventForwarder, JSONObject data) {
		this.forwarder = sessionEventForwarder;
		this.setWysiwygData = data;
	}

	@Override
	public void onActivity(Activity activity) {
		forwarder.store.applyActivityConfig(activity, setWysiwygData);
	}
}
