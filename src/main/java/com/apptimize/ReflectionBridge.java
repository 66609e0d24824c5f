/*
 * Forwards named events by reflection to two static methods of another class, one taking a String
 * and a Map, the other a String and a String array. The constructor looks both up and sets
 * available only when both are found. Each send method returns at once when not available;
 * otherwise it invokes the method and logs access and target exceptions instead of throwing them.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class ReflectionBridge implements BridgeApi {

	private Method attributesMethod;
	private Method tagsMethod;
	private boolean available;

	public ReflectionBridge() {
		boolean savedFlag = StateFlags.flag;
		try {
			Class<?> bridgeClass = Class.forName(strings[4]);
			// getDeclaredMethod matches only methods declared on that class with exactly these
			// parameter types; a miss lands in the NoSuchMethodException branch.
			attributesMethod = bridgeClass.getDeclaredMethod(strings[3], String.class, Map.class);
			tagsMethod = bridgeClass.getDeclaredMethod(strings[0], String.class, String[].class);

			ApptimizeLog.infoTagged(tag, strings[5]);
		} catch (ClassNotFoundException e) {
			ApptimizeLog.infoTagged(tag, strings[1]);
		} catch (NoSuchMethodException e) {
			ApptimizeLog.errorTagged(tag, strings[2]);
		} finally {
			// Computed in finally so it is false whenever either lookup failed, since a failed
			// lookup leaves its field null.
			available = attributesMethod != null && tagsMethod != null;
		}
		if (CallCounter.count != 0) {
			StateFlags.flag = !savedFlag;
		}
	}

	@Override
	public boolean isAvailable() {
		return available;
	}

	@Override
	public String getName() {
		return strings[6];
	}

	@Override
	public void sendWithAttributes(String eventName, Map<String, String> attributes) {
		if (!available) {
			return;
		}
		try {
			// The null receiver works only for static methods; exceptions thrown inside the target
			// arrive wrapped as InvocationTargetException.
			attributesMethod.invoke(null, eventName, attributes);
		} catch (IllegalAccessException e) {
			ApptimizeLog.errorTagged(tag, strings[9]);
		} catch (InvocationTargetException e) {
			ApptimizeLog.errorTagged(tag, strings[10]);
		}
	}

	@Override
	public void sendWithTags(String eventName, String[] tags) {
		if (!available) {
			return;
		}
		try {
			tagsMethod.invoke(null, eventName, tags);
		} catch (IllegalAccessException e) {
			ApptimizeLog.errorTagged(tag, strings[8]);
		} catch (InvocationTargetException e) {
			ApptimizeLog.errorTagged(tag, strings[7]);
		}
	}


	private static final String[] strings;
	private static final String tag;

	static {
		// each string is XOR-encoded with a repeating five-value key
		final String[] encoded = {
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
		};
		final int[] key = { 97, 122, 118, 25, 70 };

		final String[] decoded = new String[11];
		for (int i = 0; i < 11; i++) {
			char[] buf = encoded[i].toCharArray();
			for (int pos = 0; pos < buf.length; pos++) {
				buf[pos] = (char) (buf[pos] ^ key[pos % key.length]);
			}
			decoded[i] = new String(buf).intern();
		}

		strings = decoded;
		tag = ReflectionBridge.class.getSimpleName();
	}

}
