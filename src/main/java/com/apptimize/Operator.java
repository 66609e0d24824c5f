package com.apptimize;

/**
 * The operators of targeting conditions. The wire name of an operator is its constant name
 * ({@link #toString()}); {@link #fromString} reads it back, giving {@link #UNKNOWN} for any other name.
 */
public enum Operator {
    EQUALS,
    NOT_EQUALS,
    MATCHES,
    NOT_MATCHES,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    IS_TRUE,
    IN,
    NOT_IN,
    INTERSECTS,
    AND,
    OR,
    NOT,
    IS_UNDETERMINED,
    IS_DETERMINED,
    VALUE_MISSING,
    VALUE_PRESENT,
    KEY_PRESENT,
    KEY_MISSING,
    OPERATOR_KNOWN,
    OPERATOR_UNKNOWN,
    /**
     * The fallback of fromString; renaming any constant changes its wire name.
     */
    UNKNOWN;

    /**
     * An exact, case-sensitive match: "equals" or null gives UNKNOWN, and so does the literal
     * "UNKNOWN".
     */
    public static Operator fromString(String name) {
        if (name != null) {
            for (Operator operator : values()) {
                if (operator.name().equals(name)) {
                    return operator;
                }
            }
        }
        return UNKNOWN;
    }
}
