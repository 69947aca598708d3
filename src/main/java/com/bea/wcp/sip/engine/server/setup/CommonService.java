/*
 * Holds one process-wide instance that gathers a cluster membership monitor, the SNMP agent and
 * the server runtime bean, all looked up with the kernel identity when the class loads, and offers
 * static paths for ending the server after a fatal error. startShuttingDown optionally sends a
 * server-stopped SNMP trap and logs the throwable through the logger matching the exit code.
 * Startup failures then halt the JVM at once, while runtime failures schedule a ShutdownRunnable
 * on the system work manager. The caller waits on that runnable for a bounded time before calling
 * System.exit(1), and the runnable itself exits with status 1 after its shutdown attempt.
 */
package com.bea.wcp.sip.engine.server.setup;

import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.i18n.ReplicatedStoreLogger;
import com.bea.wcp.sip.i18n.ResourceLogger;
import com.bea.wcp.sip.management.internal.ClusterMembershipMonitor;
import com.bea.wcp.sip.management.snmp.SNMPAgent;

import java.security.AccessController;

import weblogic.management.provider.ManagementService;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.work.WorkManagerFactory;

/**
 * Singleton holding server-wide services (cluster membership monitor, SNMP agent, server runtime)
 * and the helpers used to bring the server down after a fatal error.
 */
public class CommonService {

    @SuppressWarnings("unchecked")
    public final static AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject) AccessController.doPrivileged(PrivilegedActions
            .getKernelIdentityAction());
    /**
     * Must stay below KERNEL_ID: static fields initialize in textual order and the constructor
     * reads KERNEL_ID, so swapping them would hand a null subject to getRuntimeAccess.
     */
    private static final CommonService THEONE = new CommonService();

    // Thread that monitors the Cluster Membership Changes
    private final ClusterMembershipMonitor membershipWatchDog;


    private SNMPAgent agent;

    private ServerRuntimeMBean serverRuntime = null;

    private CommonService() {

        this.agent = SNMPAgent.getAgent();
        // The monitor is only created here; it does not run until start() is called.
        this.membershipWatchDog = new ClusterMembershipMonitor();

        serverRuntime = ManagementService.getRuntimeAccess(KERNEL_ID).getServerRuntime();
        assert serverRuntime != null;
    }

    public static CommonService theOne() {
        return THEONE;
    }

    public void start() {
        membershipWatchDog.start();
    }

    public SNMPAgent getSNMPAgent() {
        return this.agent;
    }

    /**
     * Replaces the agent that sendServerStoppingSNMPTrap reads; setting null turns that trap into
     * a no-op.
     */
    public synchronized void setSNMPAgent(SNMPAgent agent) {
        this.agent = agent;
    }

    public ServerRuntimeMBean getServerRuntime() {
        return serverRuntime;
    }

    /**
     * Codes 0, 2, 4 and 5 lead to an immediate halt, while 1 and 3 lead to a graceful shutdown.
     */
    public static final int ENGINE_EXIT_AT_STARTUP = 0;
    public static final int ENGINE_EXIT_AT_RUNTIME = 1;
    public static final int REPLICA_EXIT_AT_STARTUP = 2;
    public static final int REPLICA_EXIT_AT_RUNTIME = 3;
    public static final int RESOURCE_EXIT_AT_STARTUP = 4;
    public static final int PROFILE_CONFIG_FAILURE = 5;

    public static void startShuttingDown(int typeOfExit, boolean sendGenericSNMPShutdowntrap, Throwable t) {
        if (sendGenericSNMPShutdowntrap) {
            sendServerStoppingSNMPTrap();
        }

        // A code outside 0 to 5 logs nothing and returns, leaving the server running, though the
        // trap may already have been sent.
        switch (typeOfExit) {
            case ENGINE_EXIT_AT_STARTUP:
                EngineLogger.logFatalErrorAtStartup(t);
                exitServer();
                break;
            case ENGINE_EXIT_AT_RUNTIME:
                EngineLogger.logFatalErrorAtRuntime(t);
                gracefullyShutdownServer();
                break;
            case REPLICA_EXIT_AT_STARTUP:
                ReplicatedStoreLogger.logFatalErrorAtStartup(t);
                exitServer();
                break;
            case REPLICA_EXIT_AT_RUNTIME:
                ReplicatedStoreLogger.logFatalErrorAtRuntime(t);
                gracefullyShutdownServer();
                break;
            case RESOURCE_EXIT_AT_STARTUP:
                ResourceLogger.logFatalErrorAtStartup(t);
                exitServer();
                break;
            case PROFILE_CONFIG_FAILURE:
                ResourceLogger.logFatalProfileErrorAtStartup(t);
                exitServer();
                break;
        }
    }

    private static void exitServer() {
        // halt skips shutdown hooks and finalization, unlike System.exit.
        Runtime.getRuntime().halt(1);
    }

    private static void gracefullyShutdownServer() {

        Runnable r = new ShutdownRunnable(ShutdownRunnable.SHUTDOWN_GRACEFUL);
        // Scheduling moves the shutdown onto another thread so this thread can block in
        // waitForShutdown.
        WorkManagerFactory.getInstance().getSystem().schedule(r);
        waitForShutdown(r);
    }

    private static void forceShutdownServer() {

        Runnable r = new ShutdownRunnable(ShutdownRunnable.SHUTDOWN_FORCE);
        WorkManagerFactory.getInstance().getSystem().schedule(r);
        waitForShutdown(r);
    }

    private static void waitForShutdown(Runnable r) {

        // Wait at most 5 minutes for the server shutdown before forcing exit
        synchronized (r) {
            try {
                // An interrupt ends the wait early, and the exit below still follows.
                r.wait(300000);
            } catch (InterruptedException ie) {}
        }
        // Reached whether or not the scheduled shutdown has finished, so this method never returns
        // normally.
        System.exit(1);
    }

    private static void sendServerStoppingSNMPTrap() {
        SNMPAgent agent = CommonService.theOne().getSNMPAgent();
        if (agent != null) {
            // The trap carries this server's configured name.
            agent.sendServerStopped(ManagementService.getRuntimeAccess(KERNEL_ID).getServer().getName());
        }

    }

    static class ShutdownRunnable implements Runnable {
        private static final int SHUTDOWN_GRACEFUL = 0;
        private static final int SHUTDOWN_FORCE = 1;

        int typeOfShutdown;

        ShutdownRunnable(int typeOfShutdown) {
            this.typeOfShutdown = typeOfShutdown;
        }

        public void run() {
            try {
                if (typeOfShutdown == SHUTDOWN_GRACEFUL) {

                    CommonService.theOne().getServerRuntime().shutdown();

                } else if (typeOfShutdown == SHUTDOWN_FORCE) {
                    CommonService.theOne().getServerRuntime().forceShutdown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after a successful shutdown and after a caught exception alike, so the
                // process ends with status 1 either way.
                System.exit(1);
            }

        }
    }

}
