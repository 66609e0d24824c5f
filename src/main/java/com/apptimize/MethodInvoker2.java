/*
 * Calls through to a hooked method: it checks the method, receiver and arguments with Assertions
 * under a fixed label, then invokes the original through HookManager with the stored result.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class MethodInvoker2 extends ConfigVersion {
		final Method method;
		final Object thisObj;
		final Object[] args;
		final Object result;
		/**
		 * Label passed to Assertions.verify with each check.
		 */
		private static final String CONTEXT;

		// Decodes the XOR-masked string constant
		static {
			char[] chars = "".toCharArray();
			int pos = 0;
			while (pos < chars.length) {
				int key;
				switch (pos % 5) {
					case 0:
						key = 67;
						break;
					case 1:
						key = 55;
						break;
					case 2:
						key = 15;
						break;
					case 3:
						key = 121;
						break;
					default:
						key = 36;
						break;
				}
				// Each character is XORed with one of five keys, picked by position modulo five.
				chars[pos] = (char) (chars[pos] ^ key);
				pos++;
			}
			CONTEXT = new String(chars).intern();
		}

		MethodInvoker2(Method method, Object thisObj, Object[] args, Object result) {
        this.method = method;
        this.thisObj = thisObj;
        this.args = args;
        this.result = result;
    }

    @Override
    public Object compute() {
        // The checks run before the call, so invokeOriginal only runs once verify has returned.
        Assertions.verify(CONTEXT, method, thisObj, args);
        return HookManager.invokeOriginal(thisObj, method, this.result, args);
    }
}
