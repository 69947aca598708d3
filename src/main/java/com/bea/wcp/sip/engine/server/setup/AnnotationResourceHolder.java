package com.bea.wcp.sip.engine.server.setup;

/**
 * One annotated item found while scanning an application (a package, class, method or class path
 * entry), with whether it comes from the module itself (WEB-INF/classes or WEB-INF/lib) rather
 * than from the surrounding application.
 *
 * @param <T> type of the annotated item
 */
public class AnnotationResourceHolder<T> {

    private final T annotatedObj;

    private final boolean internal;

    public AnnotationResourceHolder(T annotatedObj, boolean internal) {
        this.annotatedObj = annotatedObj;
        this.internal = internal;
    }

    public T getAnnotatedObj() {
        return annotatedObj;
    }

    public boolean isInternal() {
        return internal;
    }
}
