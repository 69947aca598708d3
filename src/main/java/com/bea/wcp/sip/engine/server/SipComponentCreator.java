package com.bea.wcp.sip.engine.server;

import java.util.EventListener;

import javax.servlet.sip.SipServlet;

import weblogic.management.DeploymentException;

/**
 * Creates the components of one SIP application (servlets, servlet POJOs and listeners) for its
 * context, and takes them out of service.
 */
public interface SipComponentCreator {

    /**
     * Called once the deployment descriptor is parsed, before the first component is created.
     */
    void initialize() throws DeploymentException;

    SipServlet createServletInstance(String className) throws IllegalAccessException,
            ClassNotFoundException, InstantiationException;

    Object createServletPOJO(String className) throws IllegalAccessException,
            ClassNotFoundException, InstantiationException;

    EventListener createSipListenerInstance(String className) throws IllegalAccessException,
            ClassNotFoundException, InstantiationException;

    /**
     * Called after a component was destroyed; runs its PreDestroy callbacks.
     */
    void notifyPreDestroy(Object component);

    /**
     * Makes a class added at run time (a dynamic servlet, POJO or listener) a component of the
     * application, after its annotations were merged into the descriptor.
     */
    void dynamicContribute(String className);
}
