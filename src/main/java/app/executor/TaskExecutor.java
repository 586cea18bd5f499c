package app.executor;

import coroutines.Dispatcher;

import java.util.concurrent.Executor;

/**
 * Provides the executors and dispatcher used to run tasks.
 */
public interface TaskExecutor {

    /**
     * Main-thread entry points; background work goes through the serial executor or dispatcher.
     */
    void executeOnMainThread(Runnable runnable);

    Executor getMainExecutor();

    SerialExecutor getSerialExecutor();

    Dispatcher getDispatcher();
}
