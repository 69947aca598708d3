package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.concurrent.future.ManagedSipFutureImpl;
import com.bea.wcp.sip.engine.server.concurrent.future.ManagedSipScheduledFutureImpl;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/*
 * Adapter put facade in front of an implementation of java.util.Future.
 * User must create a instance of this adapter and pass implementation to 
 * its constructor
 *
 * @param V - type of object associated with the future 
 */

public class ManagedSipFutureAdapter<V> implements Future<V> {

    /**
     * Read once, when the class loads, from the system property, with true as the default. It
     * decides which adapter is used for scheduled futures.
     */
    private static boolean USE_MESSAGE_QUEUE = Boolean.parseBoolean(System
            .getProperty(
                    "wlss.concurrent.ManagedScheduledExecutorService.useMessageQueue",
                    "true"));

    /**
     * Every Future method delegates to this impl unchanged.
     */
    private ManagedSipFutureImpl<V> futureImpl;

    public ManagedSipFutureAdapter(ManagedSipFutureImpl<V> impl) {
        futureImpl = impl;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return futureImpl.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return futureImpl.isCancelled();
    }

    @Override
    public boolean isDone() {
        return futureImpl.isDone();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        return futureImpl.get();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
        return futureImpl.get(timeout, unit);
    }

    // wraps managed and managed scheduled futures in the matching adapter,
    // otherwise just returns the future itself
    public static <V> Future<V> wrapImpl(Future<V> future) {
        if (future == null)
            return null;

        if (future instanceof ManagedSipFutureImpl) {
            // A new adapter is made on every call, so wrapping the same future twice gives two
            // distinct objects.
            return new ManagedSipFutureAdapter<V>((ManagedSipFutureImpl) future);
        } else if (future instanceof ManagedSipScheduledFutureImpl) {
            // When true, scheduled futures get the message-queue adapter. Otherwise they get the
            // plain scheduled adapter.
            if (USE_MESSAGE_QUEUE) {
                return new ManagedSipScheduledFutureUsingMQAdapter<V>(
                        (ManagedSipScheduledFutureImpl) future);
            } else {
                return new ManagedSipScheduledFutureAdapter<V>(
                        (ManagedSipScheduledFutureImpl) future);
            }
        } else
            return future;
    }

}
