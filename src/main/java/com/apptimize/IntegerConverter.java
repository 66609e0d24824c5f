/*
 * Converts an Integer to a Wrapper built with a null first argument and the integer as its value,
 * and converts back by reading that value.
 */
package com.apptimize;

public class IntegerConverter
implements Converter<Integer, Wrapper> {
    @Override
    public Class<Integer> getModelClass() {
        return Integer.class;
    }

    @Override
    public Class<Wrapper> getValueClass() {
        return Wrapper.class;
    }

    @Override
    public Wrapper toView(Integer value) {
        return new Wrapper(null, value);
    }

    @Override
    public Integer toModel(Wrapper wrapper) {
        return wrapper.getValue();
    }
}
