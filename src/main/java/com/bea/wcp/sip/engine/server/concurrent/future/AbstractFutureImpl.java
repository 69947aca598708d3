/*
 * Base for futures that hold a task wrapper and a state notifier. The constructor stores both, and
 * the accessors hand them back or return the wrapper's task name, which also serves as toString.
 * Running, cancelling and reading the result come from Runnable and Future and are left to
 * subclasses.
 */
package com.bea.wcp.sip.engine.server.concurrent.future;

import com.bea.wcp.sip.engine.server.concurrent.TaskStateNotifier;
import com.bea.wcp.sip.engine.server.concurrent.TaskWrapper;

import java.io.Serializable;
import java.util.concurrent.Future;

/**
 * Base implementation of <code>java.util.concurrent.Future</code>, provides the common fields and methods.
 */
public abstract class AbstractFutureImpl<V> implements Runnable, Future<V>, Serializable {

    /**
     * Subclasses read the task's name, session and context through this field.
     */
    protected TaskWrapper<V> task;

    /**
     * The listener to notify the task state
     */
    private TaskStateNotifier<V> stateNotifier;

    public AbstractFutureImpl(TaskWrapper<V> task, TaskStateNotifier<V> notifier) {
        this.task = task;
        this.stateNotifier = notifier;
    }

    @Override
    public String toString() {
        return task.getTaskName();
    }

    public TaskWrapper<V> getTask() {
        return this.task;
    }

    public TaskStateNotifier<V> getStateNotifier() {
        return stateNotifier;
    }

    public String getName() {
        return task.getTaskName();
    }

    public TaskWrapper<V> getTaskWrapper() {
        return task;
    }

}
