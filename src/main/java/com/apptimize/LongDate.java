package com.apptimize;

import java.util.Date;

/**
 * A date made from a time in milliseconds (see {@link AppUtils#toDate(Long)}).
 */
class LongDate extends Date {

    /**
     * The Long is unboxed, so a null time throws NullPointerException.
     */
    LongDate(Long time) {
        super(time);
    }
}
