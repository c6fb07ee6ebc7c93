/*
 * A bounded LinkedBlockingDeque whose timed helpers wait up to 10 seconds. If that time runs out,
 * they throw a RuntimeException reporting the current size instead of returning null or false. An
 * InterruptedException from the wait is passed on to the caller.
 */
package com.elvaren.android.engine.base.ogles.framebuffer;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class TimedBlockingDeque<E> extends LinkedBlockingDeque<E> {

    public TimedBlockingDeque(int capacity) {
        super(capacity);
    }

    // Waits up to 10 seconds for an element, then throws instead of returning null
    public E removeFirstTimed() throws InterruptedException {
        int sec;
        sec = 10;
        E obj = this.pollFirst(sec, TimeUnit.SECONDS);
        if (obj == null)
            throw new RuntimeException("polling(get) failed sec:" + sec + " size:" + this.size());
        return obj;
    }

    /**
     * Waits while the deque is full at its capacity; if it times out, the element is not added.
     */
    public void addLastTimed(E e) throws InterruptedException {
        int sec;
        sec = 10;
        boolean ok = this.offerLast(e, sec, TimeUnit.SECONDS);
        if (!ok)
            throw new RuntimeException("offer(put) failed sec:" + sec + " size:" + this.size());
        return;
    }
    public void addFirstTimed(E e) throws InterruptedException {
        int sec;
        sec = 10;
        boolean ok = this.offerFirst(e, sec, TimeUnit.SECONDS);
        if (!ok)
            throw new RuntimeException("offer(put) failed sec:" + sec + " size:" + this.size());
        return;
    }
}
