package com.apptimize;

/**
 * A property element of a visual change: the property (binding) name, its value and the name of the
 * value's type.
 */
public class Slot extends Element {
    private final String type;
    private final Object value;
    private final String valueType;

    /**
     * Nothing is checked or copied here: a null name, value or type name is kept as given and only
     * matters to whoever reads it.
     */
    public Slot(String type, Object value, String valueType) {
        this.type = type;
        this.value = value;
        this.valueType = valueType;
    }

    /** The name of the property, e.g. one of {@link SchemeSet}'s drawable properties. */
    public String getType() {
        return type;
    }

    @Override
    public Object getValue() {
        return value;
    }

    /** The name of the value's type; picks the converter when the value is not of the property's own form. */
    public String getValueType() {
        return valueType;
    }
}
