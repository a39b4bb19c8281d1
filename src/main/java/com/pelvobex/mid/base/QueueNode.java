/*
 * One singly linked FiFoQueue node holding an item, the next node and the owning queue.
 */
package com.pelvobex.mid.base;

final class QueueNode {
    Object item;
    public QueueNode next;
    final FiFoQueue queue;

    public QueueNode(FiFoQueue q, Object item) {
        this.queue = q;
        this.item = item;
    }
}
