package com.apptimize;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Equality helpers for values read from JSON, where one number may come back as an Integer,
 * a Long or a Double.
 */
public class MapUtils {

    /**
     * Compares by value across boxed types: Integer 1 equals Long 1, and 1.0 equals 1. Two nulls
     * are equal; a single null is not.
     */
    public static boolean numbersEqual(Number a, Number b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (isIntegral(a) && isIntegral(b)) {
            // When both values are integral, comparing them as longs loses no precision.
            return a.longValue() == b.longValue();
        }
        try {
            // compareTo ignores scale, so 2.50 equals 2.5. The text of a Double gives its shortest
            // form, so 0.1 stays 0.1.
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        } catch (NumberFormatException e) {
            // "NaN" and "Infinity" cannot be parsed as BigDecimal. Double.compare then treats NaN
            // as equal to NaN.
            return Double.compare(a.doubleValue(), b.doubleValue()) == 0;
        }
    }

    /** Whether both maps hold the same keys with equal values (numbers compared by value). */
    public static boolean areEqual(Map<?, ?> a, Map<?, ?> b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (Map.Entry<?, ?> entry : a.entrySet()) {
            // Distinguishes an absent key from a key mapped to null.
            if (!b.containsKey(entry.getKey())) {
                return false;
            }
            Object other = b.get(entry.getKey());
            Object value = entry.getValue();
            // Nested maps are compared recursively; all other values go to ErrorUtils.valuesEqual.
            if (value instanceof Map && other instanceof Map) {
                if (!areEqual((Map<?, ?>) value, (Map<?, ?>) other)) {
                    return false;
                }
            } else if (!ErrorUtils.valuesEqual(value, other)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }
}
