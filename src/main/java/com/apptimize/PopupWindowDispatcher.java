/*
 * Reacts to an intercepted call on a popup window by reporting it, together with a view taken from
 * it, to the dismiss listeners of the DismissTracker given at construction. Objects that are not
 * PopupWindow instances are logged as a warning and ignored.
 */
package com.apptimize;

import android.view.View;
import android.widget.PopupWindow;

import java.lang.reflect.Method;
import java.util.Iterator;

class PopupWindowDispatcher extends MethodListener {
    final DismissTracker owner;

    private static final String warningFormat;

    static {
        // The warning format is built by XORing each character with a key that cycles over five
        // values by position.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        warningFormat = new String(chars).intern();
    }

    PopupWindowDispatcher(DismissTracker owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object proxy, Object[] args) {
        // When the flag read here is true, the loop stops after the first listener.
        boolean enabled = EventSink.enabled;

        if (!(proxy instanceof PopupWindow)) {
            ApptimizeLog.warning(DismissTracker.TAG, String.format(warningFormat, proxy));
            return;
        }

        // The view is looked up once, and every listener that is notified receives this same
        // reference.
        View parent = ViewGeometry.viewOf(proxy);

        Iterator<DismissListener> iter = this.owner.listeners.iterator();
        while (iter.hasNext()) {
            DismissListener listener = iter.next();
            listener.onPopupShown(new ObjectWrapper(proxy), parent);

            if (enabled) {
                break;
            }
        }
    }
}
