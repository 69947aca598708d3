/*
 * Swaps a thread's JNDI java: context and context class loader together, returning the previous
 * loader so popEnvironment can put both back. Each pushEnvironment call should be matched by one
 * popEnvironment call that passes the loader it returned.
 */
package com.bea.wcp.sip.naming;

import javax.naming.Context;

import weblogic.jndi.factories.java.javaURLContextFactory;

public class ContextUtil {
    public static ClassLoader pushEnvironment(Thread thread, ClassLoader loader, Context ctx) {
        javaURLContextFactory.pushContext(ctx);
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        return old;
    }

    public static void popEnvironment(Thread thread, ClassLoader old) {
        javaURLContextFactory.popContext();
        thread.setContextClassLoader(old);
    }
}
