/*
 * Checks that FiFoQueue's clear empties a capacity-2 queue so it accepts items again, and how
 * enqueueing a whole queue behaves when not everything fits.
 */
package com.pelvobex.mid.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FiFoQueueTest {

    @Test
    public void aClearedQueueTakesItemsAgainAndAFullOneSaysWhatItCouldNotTake() {
        FiFoQueue queue = new FiFoQueue(2);
        queue.enqueue("a");
        queue.enqueue("b");
        queue.clear();
        assertEquals(0, queue.getSize());
        assertTrue(queue.enqueue("c"));

        FiFoQueue pending = new FiFoQueue();
        pending.enqueue("d");
        pending.enqueue("e");
        // With "c" already in, only "d" fits, so enqueue returns false; pending is emptied all the
        // same.
        assertFalse(queue.enqueue(pending));
        assertEquals(0, pending.getSize());
        assertEquals("c", queue.getNext());
        assertEquals("d", queue.getNext());
    }
}
