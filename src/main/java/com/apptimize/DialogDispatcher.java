/*
 * Reacts to an intercepted call on a dialog by passing the dialog to the dismiss listeners of the
 * DismissTracker given at construction. The invoked object must be a Dialog. It is wrapped in an
 * ObjectWrapper before the listeners see it. Any other object is logged as a warning and dropped
 * without reaching a listener.
 */
package com.apptimize;

import android.app.Dialog;

import java.lang.reflect.Method;
import java.util.Iterator;

class DialogDispatcher extends MethodListener {
    final DismissTracker owner;

    private static final String warningFormat;

    static {
        // The warning format is built once, at class load, by XORing each character with a key
        // chosen by its position modulo five.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        warningFormat = new String(chars).intern();
    }

    DialogDispatcher(DismissTracker owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object proxy, Object[] args) {
        // The flag is read once, before the loop; when it is true, only the first listener in
        // iteration order is notified.
        boolean enabled = EventSink.enabled;

        if (!(proxy instanceof Dialog)) {
            ApptimizeLog.warning(DismissTracker.TAG, String.format(warningFormat, proxy));
            return;
        }

        Iterator<DismissListener> iter = this.owner.listeners.iterator();

        while (iter.hasNext()) {
            DismissListener listener = iter.next();
            // Each listener call gets a fresh wrapper around the same dialog object.
            listener.onDismiss(new ObjectWrapper(proxy));

            if (enabled) {
                break;
            }
        }
    }
}
