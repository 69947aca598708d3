package com.bea.wcp.sip.engine.server;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.sip.SipServlet;

import weblogic.j2ee.injection.PitchforkContext;
import weblogic.management.DeploymentException;

/**
 * Creates components with the application's class loader and their public no-argument
 * constructor, then runs their PostConstruct callbacks; PreDestroy callbacks run when they are
 * taken out of service. Injection is left to subclasses that have an injection container
 * (SipCDIComponentContributer).
 */
public class SipComponentContributor implements SipComponentCreator {

    private final CanaryContextImpl context;

    public SipComponentContributor(CanaryContextImpl context, PitchforkContext pfc)
            throws DeploymentException {
        this.context = context;
    }

    public void initialize() throws DeploymentException {
        // Nothing to prepare: callbacks are looked up on each class when it is created.
    }

    public SipServlet createServletInstance(String className) throws IllegalAccessException,
            ClassNotFoundException, InstantiationException {
        return (SipServlet) createComponent(className);
    }

    public Object createServletPOJO(String className) throws IllegalAccessException,
            ClassNotFoundException, InstantiationException {
        return createComponent(className);
    }

    public EventListener createSipListenerInstance(String className) throws IllegalAccessException,
            ClassNotFoundException, InstantiationException {
        return (EventListener) createComponent(className);
    }

    public void notifyPreDestroy(Object component) {
        try {
            invokeCallbacks(component, PreDestroy.class);
        } catch (InvocationTargetException e) {
            // The component is already destroyed; a failing callback does not stop the undeploy.
            com.bea.wcp.sip.util.Debug.say("PreDestroy of " + component.getClass().getName()
                    + " failed: " + e.getCause());
        } catch (IllegalAccessException e) {
            com.bea.wcp.sip.util.Debug.say("PreDestroy of " + component.getClass().getName()
                    + " failed: " + e);
        }
    }

    public void dynamicContribute(String className) {
        // Nothing to record: a contributed class is created like a declared one.
    }

    private Object createComponent(String className) throws IllegalAccessException,
            ClassNotFoundException, InstantiationException {
        Class<?> clazz = Class.forName(className, false, context.getClassLoader());
        Object component;
        try {
            component = clazz.getConstructor().newInstance();
            invokeCallbacks(component, PostConstruct.class);
        } catch (NoSuchMethodException e) {
            throw (InstantiationException) new InstantiationException(className
                    + " has no public no-argument constructor").initCause(e);
        } catch (InvocationTargetException e) {
            throw (InstantiationException) new InstantiationException("Failed to create "
                    + className).initCause(e.getCause());
        }
        return component;
    }

    /**
     * Runs the no-argument methods annotated with the callback type, those of superclasses first.
     */
    private static void invokeCallbacks(Object component, Class<? extends Annotation> callback)
            throws IllegalAccessException, InvocationTargetException {
        List<Method> methods = new ArrayList<Method>();
        Set<String> declaredBelow = new HashSet<String>();
        for (Class<?> c = component.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                boolean overridden = false;
                if (m.getParameterTypes().length == 0 && !Modifier.isPrivate(m.getModifiers())
                        && !Modifier.isStatic(m.getModifiers())) {
                    overridden = !declaredBelow.add(m.getName());
                }
                if (!overridden && m.isAnnotationPresent(callback) && m.getParameterTypes().length == 0) {
                    methods.add(0, m);
                }
            }
        }
        for (Method m : methods) {
            m.setAccessible(true);
            m.invoke(component);
        }
    }
}
