/*
 * An identity converter: toModel and toView return their argument unchanged. Both class accessors
 * report the one type given to the factory.
 */
package com.apptimize;

/**
 * The identity converter for properties whose view value has the model's type.
 */
public class TypeConverter<X> implements Converter<X, X> {
    private final Class<X> type;

    private TypeConverter(Class<X> type) {
        this.type = type;
    }

    public static <X> TypeConverter<X> of(Class<X> type) {
        return new TypeConverter<X>(type);
    }

    /**
     * Same as of; each call creates a new instance.
     */
    public static <X> TypeConverter<X> forClass(Class<X> type) {
        return of(type);
    }

    @Override
    public X toModel(X value) {
        return value;
    }

    @Override
    public X toView(X value) {
        return value;
    }

    @Override
    public Class<X> getModelClass() {
        return type;
    }

    @Override
    public Class<X> getValueClass() {
        return type;
    }
}
