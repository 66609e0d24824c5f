/*
 * A fixed-capacity buffer that overwrites its oldest item once every slot has been filled.
 * writeIndex is the next slot to write, and full becomes true at the first wrap. toList returns
 * the items oldest first, and drain returns them and then empties the buffer. All methods lock the
 * same instance.
 */
package com.apptimize;

import java.util.ArrayList;

public class RingBuffer<T> {
    private Object[] buffer;
    private boolean full = false;
    private int writeIndex = 0;

    public RingBuffer(int capacity) {
        // Capacity must be positive; with 0 the first add writes past the end of the array.
        this.buffer = new Object[capacity];
    }

    public synchronized void add(T t) {
        this.buffer[this.writeIndex] = t;
        ++this.writeIndex;
        // Example: with capacity 3, three adds bring writeIndex back to 0 and set full.
        if (this.writeIndex == this.buffer.length) {
            this.writeIndex = 0;
            this.full = true;
            return;
        }
    }

    // Returns the stored items, oldest first.
    public synchronized ArrayList<T> toList() {
        int n = ConfigVersion.flag;
        ArrayList items = new ArrayList();
        // In this contiguous case the items sit in slots 0 to writeIndex minus 1, or fill the
        // whole array in order when a wrap has just completed.
        if (!this.full || this.writeIndex == 0) {
            int count = this.full ? this.buffer.length : this.writeIndex;
            for (int i = 0; i != count; ++i) {
                items.add(this.buffer[i]);
                if (n != 0) break;
            }
            if (n == 0) {
                return items;
            }
        }
        // In the wrapped case, reading starts at the oldest slot; with capacity 4 and six adds,
        // writeIndex is 2 and the slots are read in the order 2, 3, 0, then slot 1 last.
        int index = this.writeIndex;
        while (index != this.writeIndex - 1) {
            if (index == this.buffer.length) {
                index = 0;
                if (index == this.writeIndex - 1 && n == 0) {
                    break;
                }
            }
            items.add(this.buffer[index]);
            ++index;
            if (n != 0) break;
        }
        items.add(this.buffer[this.writeIndex - 1]);
        return items;
    }

    private synchronized void reset() {
        // Old references stay in the array until they are overwritten; they are simply no longer
        // returned.
        this.writeIndex = 0;
        this.full = false;
    }

    public synchronized ArrayList<T> drain() {
        // toList and reset run under one lock, since synchronized locks are reentrant, so no add
        // can slip in between them.
        ArrayList<T> items = this.toList();
        this.reset();
        return items;
    }
}
