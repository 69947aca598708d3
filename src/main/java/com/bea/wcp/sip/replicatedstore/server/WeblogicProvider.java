/*
 * Supplies the replica store with WebLogic services: async RMI results, wrappers for client
 * endpoints, work-manager scheduling for blocking and persistence tasks, and optional WLDF
 * diagnostic image capture. Every task passed to the execute methods is wrapped so that any
 * Throwable shuts the replica down through ReplicaUtil. The work managers are registered and
 * looked up when each provider instance's helper field is initialized, before the constructor body
 * runs. If the image dump property is set, the constructor starts a daemon timer that captures an
 * image at a fixed interval. The endpoint code reads the ServerConfig local and colocated
 * replication flags, since in those modes the RMI endpoint may be null.
 */
package com.bea.wcp.sip.replicatedstore.server;

import com.bea.wcp.sip.WlssSipApplicationSession;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.management.descriptor.resource.SipServerResource;
import com.bea.wcp.sip.store.rdbms.RDBMSDataSource;
import com.bea.wcp.sip.util.WorkManagerHelper;

import java.security.AccessController;
import java.util.Timer;
import java.util.TimerTask;

import javax.sql.DataSource;

import weblogic.management.ManagementException;
import weblogic.management.provider.ManagementService;
import weblogic.management.runtime.JVMRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.management.runtime.WLDFImageRuntimeMBean;
import weblogic.rmi.extensions.AsyncResult;
import weblogic.rmi.extensions.AsyncResultFactory;
import weblogic.rmi.extensions.RemoteHelper;
import weblogic.rmi.extensions.server.ServerHelper;
import weblogic.rmi.spi.EndPoint;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.utils.Debug;
import weblogic.work.WorkManager;

/**
 * Replica platform provider for Weblogic.
 */
public class WeblogicProvider implements ReplicaPlatformProvider
{
    /**
     * Pool names. The RMI pool is registered by the helper's initialize, but unlike the other
     * three it is not looked up or kept in a field.
     */
    public static final String WORKMANAGER_RMI="wlss.replica.rmi";
    public static final String WORKMANAGER_BLOCKING="wlss.replica.blocking";
    public static final String WORKMANAGER_RDBMS="wlss.replica.rdbms";
    public static final String WORKMANAGER_GEO="wlss.replica.geo";
    
    /**
     * Built once per provider instance, before the constructor body. It registers the pools and
     * caches the three pools that tasks are handed to.
     */
    private final ReplicaWorkManagerHelper workManagerHelper = new ReplicaWorkManagerHelper();

    /**
     * Kernel identity, obtained once inside a privileged block. It is used to reach the server
     * runtime MBeans when dumping images and threads.
     */
    private static final AuthenticatedSubject KERNEL_ID =
        (AuthenticatedSubject)AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

    /**
     * Boolean.getBoolean gives true only when the system property exists and equals "true",
     * ignoring case. Otherwise the timer is never created.
     */
    boolean imageDumpEnabled = Boolean.getBoolean("wlss.replica.imagedump.enabled");
    /**
     * In milliseconds. Integer.getInteger falls back to 600000 when the property is missing or not
     * a valid integer.
     */
    private static final int DUMPING_INTERVAL = 
        Integer.getInteger("wlss.replica.imagedump.interval", 10 * 60 * 1000);    // 10 minutes 
    private Timer timer;

    /**
     * Catches every Throwable, including Errors, so a failing task does not just end on its pool
     * thread but passes its cause to ReplicaUtil.shutdown.
     */
    static class FailFastRunnable implements Runnable
    {
        private Runnable wrapped;
        public FailFastRunnable(Runnable wrapped)
        {
            this.wrapped = wrapped;
        }
        public void run()
        {
            try {
                wrapped.run();
            } catch (Throwable t) {
                // any failure shuts the replica down
                ReplicaUtil.shutdown(t);
            }
        }
    }

    /**
     * The wrapped endpoint may be null only when local or colocated replication allowed it at
     * creation, so each method checks those flags before touching ep.
     */
    static class WeblogicClientEndpoint implements ClientEndpoint
    {
        private final EndPoint ep;

        WeblogicClientEndpoint(EndPoint ep)
        {
            this.ep = ep;
        }

        public boolean isDead()
        {
            // Under local replication the client is never reported dead, even when an endpoint is
            // present.
            if (isLocalReplicationEnabled()) { return false; }
            if (isColocationEnabled() && ep == null) { return false; }
            return ep.isDead();
        }

        public String getName()
        {
            if (isLocalReplicationEnabled()) { return "N/A"; }
            if (isColocationEnabled() && ep == null) { return "N/A (Colocated)"; }
            return ep.getHostID().toString();
        }

        public String getListenAddress()
        {
            // Unlike the two methods above, local replication with a non-null endpoint still reads
            // the real remote address here.
            if ((isLocalReplicationEnabled() || isColocationEnabled()) && ep == null) { return "N/A"; }
            return ep.getRemoteChannel().getInetAddress().getHostAddress();
        }
    }

    /**
     * Reads the static ServerConfig flag on each call, not once.
     */
    private static boolean isLocalReplicationEnabled() {
        return ServerConfig.LOCAL_REPLICATION_ENABLED;
    }

    private static boolean isColocationEnabled() {
        return ServerConfig.COLOCATED_REPLICATION_ENABLED;
    }

    public WeblogicProvider() 
    {
        // The timer is a daemon, so it does not keep the JVM alive.
        if (imageDumpEnabled) {
            timer = new Timer("ImageDumper", true);
            ImageDumperTask dumpTask = new ImageDumperTask();
            // Recurring: the first image is taken after one interval, then one per interval.
            startImageDumperTask(dumpTask, true);
        }
    }

    public AsyncResult createAsyncResult()
    {
        return AsyncResultFactory.getAsyncResult();
    }

    public ClientEndpoint createClientEndpointFromRequestContext()
    {
        // Endpoint of the client making the current RMI call. A null result is accepted only in
        // local or colocated mode.
        EndPoint ep = ServerHelper.getClientEndPointInternal();
        if (ep == null && !isLocalReplicationEnabled() && !isColocationEnabled()) {
            throw new IllegalStateException("Client endpoint not found");
        }
        return new WeblogicClientEndpoint(ep);
    }

    public ClientEndpoint createClientEndpointFromRemoteObject(Object obj)
    {
        return new WeblogicClientEndpoint(RemoteHelper.getEndPoint(obj));
    }

    public void executeBlockingTask(Runnable task)
    {
        workManagerHelper.getWorkManagerBlocking().schedule(new FailFastRunnable(task));
    }

    public void executePersistenceTask(Runnable task, WlssSipApplicationSession.PersistenceType type)
    {
        FailFastRunnable ffTask = new FailFastRunnable(task);
        // DATABASE goes to the RDBMS pool and GEO_REDUNDANCY to the geo pool. With assertions
        // disabled, any other type leaves the task unscheduled.
        switch (type) {
            case DATABASE:
                workManagerHelper.getWorkManagerRDBMS().schedule(ffTask);
                break;
            case GEO_REDUNDANCY:
                workManagerHelper.getWorkManagerGeo().schedule(ffTask);
                break;
            default:
                assert false : "invalid type=" + type;
        }
    }

    /**
     * Schedules the diagnostic image task on the image dumper timer
     * @param recurring true to dump periodically, false to dump only once
     */
    public void startImageDumperTask(TimerTask dumpTask, boolean recurring) {
        // A recurring task waits DUMPING_INTERVAL, then repeats at that period. A one-shot task
        // runs once after the same delay.
        if (recurring) {
            timer.schedule(dumpTask, DUMPING_INTERVAL, DUMPING_INTERVAL);
        } else {
            timer.schedule(dumpTask, DUMPING_INTERVAL);
        }
    }

    public boolean isTimerAffinity() {        
        return SipServerResource.getSipServerBean().getEnableTimerAffinity();
    }

    /**
     * Capture a WLDF Diagnostic image
     */
    public void dumpDiagnosticImage() 
    {
        try {
            ServerRuntimeMBean runtime = ManagementService.getRuntimeAccess(KERNEL_ID).getServerRuntime();
            WLDFImageRuntimeMBean image = 
                runtime.getWLDFRuntime().getWLDFImageRuntime();
            image.captureImage(1);
        } catch (ManagementException me) {
            // The failure is logged rather than rethrown, so the timer thread survives and later
            // dumps still run.
            Debug.say("ImageCapture failed due to: " + me);
        }
    }

    /**
     * Dump threads stack
     */
    public void dumpThreads() {
        JVMRuntimeMBean jvm = ManagementService.getRuntimeAccess(KERNEL_ID).getServerRuntime().getJVMRuntime();
        String dumps = jvm.getThreadStackDump();
        // Brackets mark where the multi-line stack dump starts and ends in the debug output.
        Debug.say("[" + dumps + "]");        
    }

    /**
     * Timer task that dumps the Diagnostic Image
     */
    private class ImageDumperTask extends TimerTask {
        public void run() {
            dumpDiagnosticImage();
        }
    }

    /* WorkManager helper class that sets up and looks up the replica workmanagers */
    private static final class ReplicaWorkManagerHelper extends WorkManagerHelper
    {
        private final WorkManager workManagerRDBMS;
        private final WorkManager workManagerGeo;
        private final WorkManager workManagerBlocking;
        
        ReplicaWorkManagerHelper()
        {
            super();
            // Must come before the find calls, because the lookups expect the pools to be
            // registered already.
            initialize();
            workManagerRDBMS = find(WORKMANAGER_RDBMS);
            workManagerGeo = find(WORKMANAGER_GEO);
            workManagerBlocking = find(WORKMANAGER_BLOCKING);
        }

        /* We have a fixed set of workmanagers, so just set them up */
        void initialize()
        {
            // setup rmi workmanager for replica
            initialize(WORKMANAGER_RMI, 500, -1, -1);

            int rdbmsMin = 50;
            int rdbmsMax;

            // The RDBMS pool is registered only when a data source exists.
            DataSource ds = RDBMSDataSource.getDataSource();
            if (ds != null) {
                int poolSize = RDBMSDataSource.getPoolSize(ds);
                // Keep max threads below the size of the pool
                rdbmsMax = poolSize > 1 ? poolSize - 1 : 1;

                // setup rdbms thread pool
                initialize(WORKMANAGER_RDBMS, rdbmsMin, -1, rdbmsMax);
            }

            // setup geo thread pool
            int geoMin = 50;
            // The geo pool gets a fixed max of 1, whatever the configuration.
            int geoMax = 1;
            initialize(WORKMANAGER_GEO, geoMin, -1, geoMax);
            
            // setup blocking thread pool
            int blockingMin = 1000;
            // The value 2 is passed as both the third and fourth initialize argument for the
            // blocking pool.
            int blockingMax  = 2;
            initialize(WORKMANAGER_BLOCKING, blockingMin, blockingMax, blockingMax);
        }

        /**
         * Returns the instance found at construction. Later changes to the registered pools are
         * not seen here.
         */
        public WorkManager getWorkManagerRDBMS()
        {
            return this.workManagerRDBMS;
        }

        public WorkManager getWorkManagerGeo()
        {
            return this.workManagerGeo;
        }

        public WorkManager getWorkManagerBlocking()
        {
            return this.workManagerBlocking;
        }
    }

}
