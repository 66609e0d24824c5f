package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the value of the reader's ApptimizeVar from the runtime's latest result, as a value of the variable's own
 * type (a number becomes an int or a double); unset, or of another kind, it keeps its default.
 */
final class ObjectVariableTask extends CallCounter {
    final ObjectVariableReader reader;
    final AtomicReference<Object> result;

    ObjectVariableTask(ObjectVariableReader reader, AtomicReference<Object> result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeVar var = reader.apptimizeVar;
        Object value = Apptimize.runtime.lookupVariable(var.getName(), var.getType());
        String type = var.getType();
        if (value instanceof Number && ApptimizeVar.TYPE_INTEGER.equals(type)) {
            // intValue truncates and wraps: 2.9 gives 2, and a long beyond the int range changes
            // value.
            result.set(((Number) value).intValue());
        } else if (value instanceof Number && ApptimizeVar.TYPE_DOUBLE.equals(type)) {
            // An integral number becomes a double, so 3 gives 3.0.
            result.set(((Number) value).doubleValue());
        } else if (value instanceof String && ApptimizeVar.TYPE_STRING.equals(type)
                || value instanceof Boolean && ApptimizeVar.TYPE_BOOLEAN.equals(type)) {
            // Any other combination, including null, leaves result untouched.
            result.set(value);
        }
    }
}
