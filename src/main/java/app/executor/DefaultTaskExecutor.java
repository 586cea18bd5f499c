/*
 * Builds a TaskExecutor from an Executor supplied by the caller. Background work is wrapped in a
 * SerialExecutorImpl, which also backs the coroutine Dispatcher. Main-thread work is posted to a
 * Handler on the main Looper.
 */
package app.executor;

import coroutines.Dispatcher;
import coroutines.ExecutorDispatchers;

import utils.SerialExecutorImpl;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Default task executor. Main-thread work is posted to a {@link Handler} on the main
 * {@link Looper}.
 */
public class DefaultTaskExecutor implements TaskExecutor {

    private final SerialExecutorImpl serialExecutor;
    private final Dispatcher dispatcher;
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            // Posting always queues the command, even when called from the main thread, so it runs
            // later rather than inline.
            mainHandler.post(command);
        }
    };

    public DefaultTaskExecutor(Executor serial) {
        serialExecutor = new SerialExecutorImpl(serial);
        // The dispatcher is built from this same wrapper rather than from the raw executor passed
        // in.
        dispatcher = ExecutorDispatchers.from(serialExecutor);
    }

    @Override
    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    @Override
    public Executor getMainExecutor() {
        return mainExecutor;
    }

    @Override
    public void executeOnMainThread(Runnable runnable) {
        WidgetStore.execute(this, runnable);
    }

    @Override
    public SerialExecutorImpl getSerialExecutor() {
        return serialExecutor;
    }
}
