/*
 * Creates four concurrency objects for one SIP application (a context service, a thread factory,
 * an executor and a scheduled executor), binds them into the application's java:comp context, and
 * starts and stops them with the application. The calls run in a fixed order: initialize builds
 * the objects, activate binds them, postActivate caches the calling thread's class loader, JNDI,
 * security and work-area contexts, adminToProduction and productionToAdmin start and stop them,
 * and deactive unbinds them and clears the cache. Each object is built from its own builder, which
 * carries the same app and module identity plus a per-kind name.
 */
package com.bea.wcp.sip.engine.server.concurrent;

import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.concurrent.context.ContextCache;
import com.bea.wcp.sip.engine.server.concurrent.utils.SipApplicationInvocationContextUtils;
import com.bea.wcp.sip.engine.server.concurrent.utils.SipConcurrentManagedObjectBuilder;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.application.ModuleException;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.subject.SubjectManager;
import weblogic.servlet.WebLogicServletContext;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;
import weblogic.work.concurrent.ConcurrencyLogger;
import weblogic.workarea.WorkContextHelper;
import weblogic.workarea.spi.WorkContextMapInterceptor;

import wlss.repackaged.weblogic.work.concurrent.ConcurrentManagedObject;
import wlss.repackaged.weblogic.work.concurrent.context.DelegateAppContextHelper;
import wlss.repackaged.weblogic.work.concurrent.runtime.AppContextHelperImpl;
import wlss.repackaged.weblogic.work.concurrent.spi.DaemonThreadManager;
import wlss.repackaged.weblogic.work.concurrent.spi.DaemonThreadManagerImpl;

/**
 * A container class to hold Managed objects. <p>
 * Managed objects are created at initialization and held onto for the lifetime of the app. We store 
 * these here, bind them into the application's JNDI context, and start and stop them with the app. <p>
 */ 
public class SipConcurrentManagedCollection {

    /**
     * Gates every Debug.say call in this class, so message strings are only built when this
     * category is enabled.
     */
    private static final DebugCategory DEBUG = Debug.getCategory("wlss.concurrent");

    /**
     * Read once at class load and defaults to true when the property is absent; any value other
     * than a case-insensitive "true" gives false. It picks what activate binds and is also passed
     * to every initContexts call.
     */
    private static final Boolean USING_SAS_CONTEXT = 
        Boolean.parseBoolean(System.getProperty("wlss.concurrent.SASContext", "true"));

    /**
     * Shared by all instances; postActivate uses it to copy the current thread's work-area
     * contexts into the cache.
     */
    private static final WorkContextMapInterceptor interceptor = 
        WorkContextHelper.getWorkContextHelper().getInterceptor();

    //sip:ContextService service
    private ContextSipServiceImpl sipCS = null;

    //sip:ManagedThreadFactory
    private ManagedSipThreadFactoryImpl mtf = null;

    //sip:ExecutorService 
    private ManagedSipExecutorServiceImpl excutorService = null;

    //sip:ScheduledExecutorService
    private AbstractManagedSipScheduledExecutorService scheduledEs = null;

    private String appId;

    private String moduleName;

    /**
     * Saved by activate and reused by deactive for unbinding, so deactive depends on activate
     * having looked it up.
     */
    private Context javaCompCtx;

    /**
     * Holds the objects in creation order: context service, thread factory, executor, scheduled
     * executor. adminToProduction and productionToAdmin both walk it in that order.
     */
    private List<ConcurrentManagedObject> managedObjects = 
        new ArrayList<ConcurrentManagedObject>();

    /**
     * Kernel identity obtained once under a privileged action; postActivate passes it as the
     * credential for reading the current subject.
     */
    private static final AuthenticatedSubject kernelId = (AuthenticatedSubject)AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

    /**
     * Only records the id; no managed object exists until initialize runs.
     */
    public SipConcurrentManagedCollection(String appId) {
        this.appId = appId;
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("creating a new ConcurrentManagedObjectCollection for app: " + appId);
        }
    }

    /**
     * Each object is created only while its field is still null, so a repeat call neither rebuilds
     * objects nor adds duplicate list entries. The invocation context is pushed first so that the
     * builders run with this application's context.
     */
    public void initialize(WebLogicServletContext ctx, CanaryContext canaryCtx) {
        //This is running in the init stage of app, so push it onto the current stack.
        SipApplicationInvocationContextUtils.pushContext(appId, moduleName, null);
        //Set delegate to AppContextHelper.
        DelegateAppContextHelper.setDelegate(AppContextHelperImpl.instance);

        //SipContextService
        if (sipCS == null) {
            // A fresh builder per object keeps settings such as the daemon thread manager and the
            // initialized contexts from leaking into the next object.
            SipConcurrentManagedObjectBuilder builder = new SipConcurrentManagedObjectBuilder();
            builderConfig(builder, "SipContextService", canaryCtx);
            sipCS = createContextService(builder);
            managedObjects.add(sipCS);
        }

        //ManagedThreadFactory
        if (mtf == null) {
            SipConcurrentManagedObjectBuilder builder = new SipConcurrentManagedObjectBuilder();
            builderConfig(builder, "ManagedSipManagedThreadFactory", canaryCtx);
            // Only the thread factory gets a daemon thread manager. It takes the name set by
            // builderConfig on the line above, so that call must come first.
            DaemonThreadManager daemonThreadManager = new DaemonThreadManagerImpl(10, builder.getName());
            builder.daemonThreadManager(daemonThreadManager);
            mtf = createManagedThreadFactory(builder);
            managedObjects.add(mtf);
        }

        //Executorservice
        if (excutorService == null) {
            SipConcurrentManagedObjectBuilder builder = new SipConcurrentManagedObjectBuilder();
            builderConfig(builder, "ManagedSipExecutorService", canaryCtx);
            excutorService = createManagedExecutor(builder);
            managedObjects.add(excutorService);
        }

        //ScheduledExecutorservice
        if (scheduledEs == null) {
            SipConcurrentManagedObjectBuilder builder = new SipConcurrentManagedObjectBuilder();
            builderConfig(builder, "ManagedSipScheduledExecutorService", canaryCtx);
            scheduledEs = createManagedScheduledExecutor(builder);
            managedObjects.add(scheduledEs);
        }
    }

    /**
     * Copies the identity shared by all four objects. moduleName comes from the field as it stands
     * when this runs.
     */
    private void builderConfig(SipConcurrentManagedObjectBuilder builder, String name, CanaryContext canaryCtx) {
        builder.name(name);
        builder.appId(appId);
        builder.moduleId(moduleName);
        builder.canaryContext(canaryCtx);
    }

    /**
     * With a null context it returns after an optional debug line, binds nothing and leaves
     * javaCompCtx unchanged. Otherwise the objects from initialize must already exist.
     */
    public void activate(Context appJndiContext) throws ModuleException {
        if (appJndiContext == null) {
            if (DEBUG.isEnabled()) {
                com.bea.wcp.sip.util.Debug.say("No application jndi context");
            }
            return;
        }

        try {
            javaCompCtx = (Context)appJndiContext.lookup("comp");
            //Bind according to the flag
            if (USING_SAS_CONTEXT) {
                javaCompCtx.bind("ManagedSipExecutorService", excutorService);
                javaCompCtx.bind("ManagedSipScheduledExecutorService", scheduledEs);
                javaCompCtx.bind("SipContextService", sipCS);
                javaCompCtx.bind("ManagedSipManagedThreadFactory", mtf);
            } else {
                javaCompCtx.bind("ManagedSipExecutorService",
                                 excutorService.getJSR236Delegator(appId, moduleName, null, null));
                javaCompCtx.bind("ManagedSipScheduledExecutorService",
                                 scheduledEs.getJSR236Delegator(appId, moduleName, null, null));
                javaCompCtx.bind("SipContextService",
                                 sipCS.getJSR236Delegator(appId, moduleName, null, null));
                javaCompCtx.bind("ManagedSipManagedThreadFactory",
                                 mtf.getJSR236Delegator(appId, moduleName, null, null));
            }
        } catch (NamingException e) {
            // Binds done before a failure stay in place; the NamingException is wrapped so the
            // module lifecycle sees it.
            throw new ModuleException((Throwable) e);
        }
    }

    /**
     * Captures contexts from the calling thread under fixed keys, so it must run on a thread that
     * carries this application's class loader, subject and work area.
     */
    public void postActivate(ClassLoader classLoader, Context appJndiContext) {
        ContextCache.putContext(classLoader, "SIP_CONTEXT_CLASSLOADER");
        ContextCache.putContext(appJndiContext, "SIP_CONTEXT_JNDI");
        ContextCache.putContext(SubjectManager.getSubjectManager().getCurrentSubject(kernelId),
                                "SIP_CONTEXT_SECURITY");
        ContextCache.putContext(interceptor.copyThreadContexts(2),
                                "SIP_CONTEXT_WORKAREA");
    }

    /**
     * Starts each object in list order. An exception from one start ends the loop, and the objects
     * after it are not started.
     */
    public void adminToProduction() {
        for (ConcurrentManagedObject lifecycle : managedObjects) {
            if (DEBUG.isEnabled()) {
                com.bea.wcp.sip.util.Debug.say("-- flow -- starting - " + lifecycle.toString() );
            }
            lifecycle.start();
        }
    }

    /**
     * Stops in the same order as start, holding this instance's lock for the whole loop.
     */
    public synchronized void productionToAdmin() {
        for (ConcurrentManagedObject lifecycle : managedObjects) {
            if (DEBUG.isEnabled()) {
                com.bea.wcp.sip.util.Debug.say("-- flow -- closing - " + lifecycle.toString() );
            }
            lifecycle.stop();
        }
    }

    /**
     * A null context skips everything, including cache removal and the list clear.
     */
    public void deactive(Context appJndiContext) throws ModuleException {
        if (appJndiContext == null) {
            if (DEBUG.isEnabled()) {
                com.bea.wcp.sip.util.Debug.say("No application jndi context");
            }
            return;
        }

        try {
            javaCompCtx.unbind("ManagedSipExecutorService");
            javaCompCtx.unbind("ManagedSipScheduledExecutorService");
            javaCompCtx.unbind("SipContextService");
            javaCompCtx.unbind("ManagedSipManagedThreadFactory");
        } catch (NamingException e) {
            throw new ModuleException((Throwable) e);
        }

        // Runs only when all four unbinds succeeded. A NamingException leaves the cache entries
        // and the list as they were.
        ContextCache.removeData(appId, moduleName);

        // After this, adminToProduction and productionToAdmin have nothing to walk.
        managedObjects.clear();
    }

    private ContextSipServiceImpl createContextService(SipConcurrentManagedObjectBuilder builder) {
        ConcurrencyLogger.logCreatingContextService(builder.getModuleId(), builder.getAppId(), 
                                                    builder.getName(), builder.getPartitionName());
        // Each factory method passes its own constant to initContexts together with the global
        // flag.
        builder.initContexts(1, USING_SAS_CONTEXT);
        final ContextSipServiceImpl cs = (ContextSipServiceImpl) builder.buildContextService();

        return cs;
    }

    public ManagedSipThreadFactoryImpl createManagedThreadFactory(SipConcurrentManagedObjectBuilder builder) {
        ConcurrencyLogger.logCreatingMTF(builder.getModuleId(), builder.getAppId(), 
                                         builder.getName(), builder.getPartitionName());
        builder.initContexts(2, USING_SAS_CONTEXT);
        final ManagedSipThreadFactoryImpl mtf = (ManagedSipThreadFactoryImpl) builder.buildManagedThreadFactory();

        return mtf;
    }

    public ManagedSipExecutorServiceImpl createManagedExecutor(SipConcurrentManagedObjectBuilder builder) {
        ConcurrencyLogger.logCreatingMES(builder.getPartitionName(), builder.getAppId(), 
                                         builder.getModuleId(), "wlss.timer", builder.getName());
        builder.initContexts(4, USING_SAS_CONTEXT);
        final ManagedSipExecutorServiceImpl es = (ManagedSipExecutorServiceImpl) builder.buildManagedExecutorService();

        return es;
    }

    /**
     * Unlike the other three factories, this one logs after the object is built.
     */
    public AbstractManagedSipScheduledExecutorService createManagedScheduledExecutor(SipConcurrentManagedObjectBuilder builder) {
        builder.initContexts(8, USING_SAS_CONTEXT);
        final AbstractManagedSipScheduledExecutorService es = (AbstractManagedSipScheduledExecutorService) builder.buildManagedScheduledExecutorService();

        ConcurrencyLogger.logCreatingMSES(builder.getPartitionName(), builder.getAppId(), 
                                          builder.getModuleId(), "wlss.timer", builder.getName());
        return es;
    }
}
