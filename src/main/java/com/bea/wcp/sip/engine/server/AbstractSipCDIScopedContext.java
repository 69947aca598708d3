/*
 * Base CDI context that keeps bean instances per thread, in a stack of SipCDIScopedInstanceStore
 * supplied by the subclass's ThreadLocal. Lookups consult only the store on top of the stack,
 * keyed by bean class. The two-argument get creates and caches an instance when the top store
 * lacks one, while the one-argument get only reads. clearCxt destroys every instance in a store
 * through the context's BeanManager and then empties it.
 */
package com.bea.wcp.sip.engine.server;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Set;
import java.util.Stack;

import javax.enterprise.context.spi.Context;
import javax.enterprise.context.spi.Contextual;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;

abstract class AbstractSipCDIScopedContext implements Context {

    @Override
    public <T> T get(Contextual<T> contextual) {
        // this is called whenever a bean is injected that has a scope of our kind
        // can simply return the injected reference
        Bean<T> bean = (Bean<T>) contextual;

        ThreadLocal<Stack<SipCDIScopedInstanceStore>> threadLocal = getThreadLocal();

        // With no stack or an empty one, nothing is looked up and no bean is created.
        if(threadLocal.get() == null || threadLocal.get().empty())
        {
            return null;
        }

        // Entries are keyed by bean class, so two beans sharing a class share one cached instance.
        SipCDIScopedInstance<T> scopedInstance = threadLocal.get().peek().getScopedInstances().get(bean.getBeanClass());

        if(scopedInstance != null)
            return (T)scopedInstance.getInstance();

        return null;
    }

    @Override
    public <T> T get(Contextual<T> contextual, CreationalContext<T> creationalContext)
    {

        Bean<T> bean = (Bean<T>)contextual;
        ThreadLocal<Stack<SipCDIScopedInstanceStore>> threadLocal = getThreadLocal();
        if(threadLocal.get() == null || threadLocal.get().empty())
        {
            // The peek below needs a non-empty stack, so an override must push a store here. The
            // base setupStore does nothing.
            setupStore();
        }

        SipCDIScopedInstance scopedInstance = threadLocal.get().peek().getScopedInstances().get(bean.getBeanClass());

        if(scopedInstance != null)
            return (T)scopedInstance.getInstance();

        // The new instance is cached in the top store, so later calls on this thread return it
        // while that store stays on top.
        T beanInstance = bean.create( creationalContext );
        scopedInstance = new SipCDIScopedInstance<T>(creationalContext, beanInstance);

        threadLocal.get().peek().getScopedInstances().put( bean.getBeanClass(), scopedInstance );

        return beanInstance;
    }

    protected static void clearCxt(SipCDIScopedInstanceStore store, CanaryContext context) {

        // destroy anything in current store

        HashMap<Class, SipCDIScopedInstance> scopedInstances = store.getScopedInstances();
        if (! scopedInstances.isEmpty()) {
            BeanManager beanManager = context.getBeanManager();
            // Without a bean manager the method returns early, so nothing is destroyed and the map
            // keeps its entries.
            if (beanManager == null) {
                return;
            }
            for (Class clazz : scopedInstances.keySet()) {
                SipCDIScopedInstance scopedInstance = scopedInstances.get(clazz);
                Set beans = beanManager.getBeans(clazz, new Annotation[0]);
                // The bean is resolved by class with no qualifiers.
                Bean bean = beanManager.resolve(beans);

                bean.destroy(scopedInstance.getInstance(), scopedInstance.getCtx());

            }
            // The map is emptied only after every instance has been destroyed.
            scopedInstances.clear();
        }

    }

    abstract ThreadLocal<Stack<SipCDIScopedInstanceStore>> getThreadLocal();

    protected void setupStore(){
    }

}
