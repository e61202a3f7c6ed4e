/*
 * Thread-safe quota counter; dec clamps a result below zero back to zero, so dec(5) from 3 leaves
 * 0.
 */
package kd.bos.algo.dataset.store.mm.allocator;

import java.util.concurrent.atomic.AtomicInteger;

public class AtomicQuoteValue {
    private AtomicInteger value=new AtomicInteger();
    public int getValue(){
        return value.intValue();
    }

    public void inc(int i) {
        value.addAndGet(i);
    }

    public void dec(int i) {
        int v=value.addAndGet(-i);
        if(v<0) value.set(0);
    }
}
