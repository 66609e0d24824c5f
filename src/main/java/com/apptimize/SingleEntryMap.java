package com.apptimize;

import java.util.HashMap;

class SingleEntryMap
extends HashMap<String, Object> {
    final Object obj;
    final Holder holder;
    final String name;

    SingleEntryMap(Holder holder, String string, Object object) {
        this.holder = holder;
        this.name = string;
        this.obj = object;
        this.put(this.name, this.obj);
    }
}
