/*
 * Receiver that exposes its coroutine context and can be resumed with a DisposableHandle or with
 * any result object.
 */
package app.select;

import coroutines.DisposableHandle;

import continuations.CoroutineContext;

public interface ResumableSink {

    /**
     * Returns the coroutine context.
     */
    CoroutineContext getContext();

    void resume(DisposableHandle some);

    void resumeWith(Object some);
}
