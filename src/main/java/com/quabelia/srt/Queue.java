package com.quabelia.srt;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * FIFO shared by the UI thread, the serial listener and the scheduled tasks. dequeue returns null
 * when the queue is empty.
 */
public class Queue<T> {
    private final ConcurrentLinkedQueue<T> items = new ConcurrentLinkedQueue<>();

    public void enqueue(T item) {
        items.add(item);
    }

    public T dequeue() {
        // Gives null when empty and never blocks. Another thread may take the item between isEmpty
        // and dequeue.
        return items.poll();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
