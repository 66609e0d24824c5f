package com.apptimize;

import java.util.ArrayList;

public class RingBuffer<T> {
    private Object[] buffer;
    private boolean full = false;
    private int writeIndex = 0;

    public RingBuffer(int n) {
        this.buffer = new Object[n];
    }

    public synchronized void add(T t) {
        this.buffer[this.writeIndex] = t;
        ++this.writeIndex;
        if (this.writeIndex == this.buffer.length) {
            this.writeIndex = 0;
            this.full = true;
            return;
        }
    }

    // Returns the stored items, oldest first.
    public synchronized ArrayList<T> toList() {
        int n = ConfigVersion.flag;
        ArrayList arrayList = new ArrayList();
        if (!this.full || this.writeIndex == 0) {
            int n2 = this.full ? this.buffer.length : this.writeIndex;
            for (int i = 0; i != n2; ++i) {
                arrayList.add(this.buffer[i]);
                if (n != 0) break;
            }
            if (n == 0) {
                return arrayList;
            }
        }
        int n3 = this.writeIndex;
        while (n3 != this.writeIndex - 1) {
            if (n3 == this.buffer.length) {
                n3 = 0;
                if (n3 == this.writeIndex - 1 && n == 0) {
                    break;
                }
            }
            arrayList.add(this.buffer[n3]);
            ++n3;
            if (n != 0) break;
        }
        arrayList.add(this.buffer[this.writeIndex - 1]);
        return arrayList;
    }

    private synchronized void reset() {
        this.writeIndex = 0;
        this.full = false;
    }

    public synchronized ArrayList<T> drain() {
        ArrayList<T> arrayList = this.toList();
        this.reset();
        return arrayList;
    }
}
