/*
 * Declares one operation that calls method on target with args and returns an Object.
 */
package com.apptimize;

import java.lang.reflect.Method;

interface MethodInvoker {

    Object invoke(Method method, Object target, Object args);

}
