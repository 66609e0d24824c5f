package com.apptimize;

// Maps request type ordinals to switch case indices.
class RequestTypeSwitch
{
    static final int[] map = new int[RequestType.values().length];

    static
    {
        map[RequestType.STORE.ordinal()] = 1;
        map[RequestType.PREVIEW.ordinal()] = 2;
        map[RequestType.LOCAL.ordinal()] = 3;
        map[RequestType.UPDATE.ordinal()] = 4;
        map[RequestType.REAPPLY.ordinal()] = 5;
        map[RequestType.NONE.ordinal()] = 6;
    }
}
