/*
 * Handles an intercepted call by resetting the SessionManager given at construction, posting a
 * RESET event on the owner's event bus and logging a fixed message at error level. The method, the
 * proxy and the arguments of the call are not read.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ResetEventHandler extends MethodListener {
    final SessionManager owner;

    private static final String logMessage;

    static {
        // The log message is built by XORing each character with a key that cycles over five
        // values by position.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        logMessage = new String(chars).intern();
    }

    ResetEventHandler(SessionManager owner) {
        this.owner = owner;
    }

    @Override
    public void invoke(Method method, Object proxy, Object[] args) {
        this.owner.reset();
        this.owner.services.eventBus().post(EventType.RESET);
        ApptimizeLog.errorTagged(SessionManager.TAG, logMessage);
    }
}
