package app.mutex;

import continuations.Continuation;

/**
 * A Resource Pool interface
 */
public interface ResourcePool {

    int getPermits();
    void release();
    /**
     * Takes a continuation and returns an Object, the suspending acquire shape.
     */
    Object acquire(Continuation transaction);
}
