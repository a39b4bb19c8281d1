package com.pelvobex.mid.base;

/**
 * Synchronized linked FIFO of non-null objects, bounded by capacity (default 100000). Every change
 * wakes threads waiting in pollNext.
 */
public class FiFoQueue {
    private QueueNode head = null;
    private int size = 0;
    private QueueNode tail = null;
    private int capacity = 100000;

    public FiFoQueue() {
    }

    /**
     * A capacity of zero or less keeps the default.
     */
    public FiFoQueue(int capacity) {
        if (capacity > 0)
            this.capacity = capacity;
    }

    public synchronized void clear() {
        head = null;
        tail = null;
        size = 0;
        notifyAll();
    }

    /**
     * Drains q until its getNext returns null. Returns false when this queue was full and could not
     * take all of them.
     */
    public synchronized boolean enqueue(FiFoQueue q) {
        boolean all = true;
        Object o;
        while (true) {
            o = q.getNext();
            if (o == null)
                return all;
            all = enqueue(o) && all;
        }
    }

    /**
     * Null is refused with false. A full queue also returns false but still wakes waiters.
     */
    public synchronized boolean enqueue(Object object) {
        if (object == null) {
            return false;
        } else if (size >= capacity) {
            notifyAll();
            return false;
        } else if (tail != null) {
            tail.next = new QueueNode(this, object);
            tail = tail.next;
        } else if (head == null) {
            head = tail = new QueueNode(this, object);
        } else {
            return false;
        }

        size++;
        notifyAll();
        return true;
    }

    public synchronized Object getNext() {
        QueueNode node = head;
        if (node != null) {
            head = node.next;
            if (head == null)
                tail = null;
            size--;
        }

        if (node == null)
            return null;
        else
            return node.item;
    }

    public int getSize() {
        return size;
    }

    /**
     * Waits only when empty: up to timeoutMs milliseconds, or without limit when timeoutMs is 0 or less. Returns
     * null on timeout, on interrupt, or when another thread took the item first.
     */
    public synchronized Object pollNext(int timeoutMs) {
        try {
            if (head == null) {
                if (timeoutMs <= 0) {
                    wait();
                } else {
                    wait(timeoutMs);
                }
            }
        } catch (Exception e) {

        }
        return getNext();
    }
}
