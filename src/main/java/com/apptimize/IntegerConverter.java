package com.apptimize;

public class IntegerConverter
implements Converter<Integer, Wrapper> {
    @Override
    public Class<Integer> getValueType() {
        return Integer.class;
    }

    @Override
    public Class<Wrapper> getWrapperType() {
        return Wrapper.class;
    }

    @Override
    public Wrapper wrap(Integer n) {
        return new Wrapper(null, n);
    }

    @Override
    public Integer unwrap(Wrapper wrapper) {
        return wrapper.getValue();
    }
}
