/*
 * Declares a lock with owner-aware tryLock, suspending lock and unlock. It also provides static
 * helpers that call tryLock or unlock with default-argument handling.
 */
package app.mutex;

import continuations.Continuation;

public interface Mutex {
    boolean tryLock(Object owner);
    Object lock(Object owner, Continuation continuation);
    void unlock(Object owner);

    abstract class MutexDefaults {
        // Static helpers applying default arguments: bit 0 of mask means the owner was omitted.
        public static boolean tryLockDefault(Mutex obj, Object owner, int mask, Object handler) {
            // Any non-null handler is rejected with UnsupportedOperationException before the mask
            // is read.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: tryLock");
            } else {
                // Example: mask 1 or 3 replaces the given owner with null, while mask 0 or 2 keeps
                // it.
                if ((mask & 1) != 0) {
                    owner = null;
                }
                return obj.tryLock(owner);
            }
        }

        public static void unlockDefault(Mutex obj, Object owner, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            } else {
                if ((mask & 1) != 0) {
                    owner = null;
                }
                obj.unlock(owner);
            }
        }
    }
}
