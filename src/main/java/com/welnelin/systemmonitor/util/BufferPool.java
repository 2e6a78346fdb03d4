/*
 * Keeps released buffers for reuse. A caller that gets null must make its own buffer.
 */
package com.welnelin.systemmonitor.util;

import java.util.ArrayDeque;

/**
 * Thread-safe free list of reusable buffers. get returns null when the pool is empty, and a null
 * release is ignored.
 */
public final class BufferPool<T> {

    private final ArrayDeque<T> free = new ArrayDeque<T>();

    public synchronized T get() {
        // Buffers come back last in, first out, because push and poll both work at the head of the
        // deque.
        return free.poll();
    }

    public synchronized void release(T buffer) {
        if (buffer != null)
            free.push(buffer);
    }
}
