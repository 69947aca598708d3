package com.bea.wcp.sip.util;

import weblogic.work.WorkManager;
import weblogic.work.WorkManagerFactory;

/**
 * Base of the helpers that set up a part's named work managers (subclasses call
 * {@link #initialize(String, int, int, int)} once per name) and find them again.
 */
public abstract class WorkManagerHelper {

    /**
     * Creates the work manager called name, unless it exists. A negative thread count means the
     * default.
     */
    protected void initialize(String name, int fairShare, int minThreads, int maxThreads) {
        WorkManagerFactory.getInstance().findOrCreate(name, fairShare, minThreads, maxThreads);
    }

    protected WorkManager find(String name) {
        return WorkManagerFactory.getInstance().find(name);
    }
}
