/*
 * Holds one segment of semaphore waiter slots in an AtomicReferenceArray. Its length matches
 * getSlotCount, since both are taken from TimeFormat.segmentSize.
 */
package app.mutex;

import lockfree.Segment;
import lockfree.Symbol;

import java.util.concurrent.atomic.AtomicReferenceArray;

import continuations.CoroutineContext;

final class SemaphoreSegment extends Segment {

    final private AtomicReferenceArray slots;

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
        slots = new AtomicReferenceArray(TimeFormat.segmentSize());
    }

    @Override
    public int getSlotCount() {
        return TimeFormat.segmentSize();
    }

    // Marks the cancelled slot and notifies the segment.
    @Override
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {

        // The slot is overwritten with the cancelled symbol before onSlotCleaned runs, so the
        // segment is notified only after the slot is marked.
        Symbol ZERO = TimeFormat.cancelledSymbol();
        getSlots().set(index, ZERO);

        onSlotCleaned();
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + id + ", hashCode=" + hashCode() + "]";
    }

    public final AtomicReferenceArray getSlots() {
        return slots;
    }

}
