package com.apptimize;

import java.lang.reflect.Method;

/**
 * Sets a boolean flag showing that this hook was invoked.
 */
final class EnableFlagHandler extends MethodListener {
    @Override
    public void invoke(Method method, Object proxy, Object[] args) {
        HookManager.passed = true;
    }
}
