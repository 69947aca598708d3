package com.bea.wcp.sip.engine.server.concurrent.future;

/**
 * This enumeration represents state of a task managed by an executor
 * service.
 *
 */
public enum TaskState {
    /**
     * The task is scheduled but not running
     */
    SCHEDULED,

    /**
     * Request to cancel the task is being processed
     */
    CANCELING,

    /**
     * The task is running
     */
    RUNNING,

    /**
     * Indicates that the task has been canceled
     */
    CANCELED,

    /**
     * Indicates that the task is finished successfully
     */
    SUCCESS,

    /**
     * Indicates that the task is failed
     */
    FAILED
}
