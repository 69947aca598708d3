/*
 * Hooks a SIP servlet web module into the server's deployment lifecycle. preActivate, or
 * postPrepare on a later redeploy, parses the SIP annotations, sets up the concurrent managed
 * objects and installs a canary context for each servlet context. postActivate then activates
 * those contexts. preDeactivate refuses to remove the default application, and postDeactivate
 * tears everything down in reverse. Admin and production mode changes are passed to each installed
 * canary context. Every step walks the module's servlet contexts through visitAllContexts, so all
 * of it does nothing when no canary server can be found.
 */
package weblogic.sip.container.module;

import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.concurrent.SipConcurrentManagedCollection;
import com.bea.wcp.sip.engine.server.setup.SipAnnotationData;
import com.bea.wcp.sip.engine.server.setup.SipAnnotationParsingException;
import com.bea.wcp.sip.engine.server.setup.SipServer;
import com.bea.wcp.sip.util.DeploymentUtil;

import java.util.Collection;

import javax.servlet.ServletContext;

import weblogic.application.AdminModeCompletionBarrier;
import weblogic.application.ApplicationContextInternal;
import weblogic.application.Module;
import weblogic.application.ModuleException;
import weblogic.application.ModuleExtension;
import weblogic.application.ModuleExtensionContext;
import weblogic.application.UpdateListener;
import weblogic.diagnostics.debug.DebugLogger;
import weblogic.servlet.WebLogicServletContext;
import weblogic.servlet.internal.WebAppModule;

import wlss.repackaged.weblogic.work.concurrent.siputils.ConcurrentManagedObjectCollection;
import wlss.repackaged.weblogic.work.concurrent.spi.ContextProviderManager;

public class SipModuleExtension extends ModuleExtension {

    private static final DebugLogger debugLogger = DebugLogger.getDebugLogger("DebugDeployment");

    /**
     * May be null at construction; getCanaryServer fills it in from the SIP service on first use.
     */
    private CanaryServer canaryServer;
    private ConcurrentManagedObjectCollection cmoCollection;
    private SipConcurrentManagedCollection sipConcurrentManagedCollection;

    /**
     * Chooses the install point: preActivate while false, postPrepare once true. Only
     * postDeactivate changes it, setting it to true, and nothing here resets it.
     */
    private boolean sipAppDestroyed = false;

    public SipModuleExtension(ModuleExtensionContext modCtx,
                              ApplicationContextInternal appCtx,
                              Module extensibleModule,
                              CanaryServer canaryServer) {
        super(modCtx, appCtx, extensibleModule);
        this.canaryServer = canaryServer;
        this.sipConcurrentManagedCollection = new SipConcurrentManagedCollection(appCtx.getApplicationId());
        this.cmoCollection = new ConcurrentManagedObjectCollection(appCtx.getApplicationId());
    }

    public void postActivate() throws ModuleException {
        if (debugLogger.isDebugEnabled()) debugLogger.debug("SipModuleExtension: postActivate()");

        CtxVisitor activateSipCtxVisitor = new CtxVisitor() {
            public void visit(WebLogicServletContext ctx) {
                activateSipContext(ctx);
                if (debugLogger.isDebugEnabled()) {
                    String deployName = DeploymentUtil.getApplicationName(ctx);
                    debugLogger.debug("Installed SIP app: [" + deployName + "]");
                }
            }
        };

        visitAllContexts(extensibleModule, activateSipCtxVisitor);
    }

    public void start() throws ModuleException {
    }

    public void postDeactivate() throws ModuleException {
        if (debugLogger.isDebugEnabled()) debugLogger.debug("SipModuleExtension: postDeactivate()");

        // Set before teardown so that the next deployment cycle of this instance installs in
        // postPrepare instead of preActivate.
        sipAppDestroyed = true;

        // Concurrent managed objects are shut down before any canary context is destroyed.
        deActiveConcurrentModule();

        CtxVisitor deactivateSipCtxVisitor = new CtxVisitor() {
            public void visit(WebLogicServletContext ctx) throws ModuleException {
                // Reverses installSipConcurrentObject: first back to admin, then deactivated
                // against the same environment context.
                sipConcurrentManagedCollection.productionToAdmin();
                sipConcurrentManagedCollection.deactive(ctx.getEnvironmentContext());
                deactivateSipContext(ctx);

                if (debugLogger.isDebugEnabled()) {
                    String deployName = DeploymentUtil.getApplicationName(ctx);
                    debugLogger.debug("Uninstalled SIP app: [" + deployName + "]");
                }
            }
        };
        visitAllContexts(extensibleModule, deactivateSipCtxVisitor);
    }

    interface CtxVisitor {
        void visit(WebLogicServletContext ctx) throws ModuleException;
    }

    /**
     * Runs the install here only after a previous postDeactivate. A first deployment installs in
     * preActivate instead.
     */
    public void postPrepare(UpdateListener.Registration reg) throws ModuleException {
        if (debugLogger.isDebugEnabled()) debugLogger.debug("SipModuleExtension: postPrepare()");

        if (sipAppDestroyed) {
            installSipContext();
        }
    }

    public void preActivate() throws ModuleException {
        if (debugLogger.isDebugEnabled()) debugLogger.debug("SipModuleExtension: preActivate()");

        if (!sipAppDestroyed) {
            installSipContext();
        }
    }

    public void preDeactivate() throws ModuleException {
        if (debugLogger.isDebugEnabled()) debugLogger.debug("SipModuleExtension: preDeactivate()");

        // The default application may not be undeployed.
        CtxVisitor deactivateVisitor = new CtxVisitor() {
            public void visit(WebLogicServletContext ctx)
                    throws ModuleException {
                // A context that was never installed gives null and is allowed to undeploy. The
                // check compares application names, not context objects.
                CanaryContext cctx = getCanaryServer().getCanaryContextByDeployedName(DeploymentUtil.getApplicationName(ctx));
                String defAppName = getCanaryServer().getDefaultContext().getApplicationName();
                if (cctx != null && cctx.getApplicationName().equals(defAppName)) {
                    // Throwing here aborts the undeploy before postDeactivate runs, so nothing is
                    // torn down.
                    throw new ModuleException("Cannot un-deploy default application [" + defAppName + "], " +
                        "to un-deploy it, configure default application to empty, and try again.");
                }
            }
        };
        visitAllContexts(extensibleModule, deactivateVisitor);
    }

    public void preRefreshClassLoader() throws ModuleException {
    }

    public void postRefreshClassLoader() throws ModuleException {
    }

    public void remove() throws ModuleException {
    }

    public void preUnprepare(UpdateListener.Registration reg) throws ModuleException {
        if (debugLogger.isDebugEnabled()) debugLogger.debug("SipModuleExtension: preUprepare()");

    }

    public void postAdminToProduction() {
        if (debugLogger.isDebugEnabled()) debugLogger.debug("SipModuleExtension: postAdminToProduction()");

        CtxVisitor adminFalse = new SetAdminModelVisitor(false);
        // postAdminToProduction cannot declare ModuleException, so the checked exception from
        // visitAllContexts is caught. SetAdminModelVisitor itself throws none.
        try {
            visitAllContexts(extensibleModule, adminFalse);
        }
        catch (ModuleException e) {

        }
    }

    public void preForceProductionToAdmin() throws ModuleException {
        if (debugLogger.isDebugEnabled()) debugLogger.debug("SipModuleExtension: preForceProductionToAdmin()");

        // Admin true
        CtxVisitor adminFalse = new SetAdminModelVisitor(true);
        visitAllContexts(extensibleModule, adminFalse);
    }

    public void preGracefulProductionToAdmin(AdminModeCompletionBarrier barrier) throws ModuleException {
        if (debugLogger.isDebugEnabled()) debugLogger.debug("SipModuleExtension: preGracefulProductionToAdmin()");

        // Admin true
        CtxVisitor adminFalse = new SetAdminModelVisitor(true);
        visitAllContexts(extensibleModule, adminFalse);
    }

    private void installSipContext() throws ModuleException {
        final SipAnnotationData annotationData = new SipAnnotationData((WebAppModule)this.extensibleModule, this.appCtx);
        try {
            // Annotations are parsed first, so a parse failure stops the install before any
            // concurrent object or canary context is created.
            annotationData.parseAnnotations();
        }
        catch (SipAnnotationParsingException e) {
            throw new ModuleException("Failed to parse SIP annotations.", e);
        }

        // Concurrent managed objects are set up for all contexts before any canary context is
        // installed.
        activeConcurrentModule();
        CtxVisitor setupSipCtxVisitor = new CtxVisitor() {
            public void visit(WebLogicServletContext ctx) throws ModuleException {
                String deployName = DeploymentUtil.getApplicationName(ctx);
                // Installs the canary context under the deployment name, which later lookups,
                // admin-mode changes and uninstall use as the key.
                CanaryContext canaryCtx = getCanaryServer().installContext(deployName, ctx, modCtx.getClassLoader(), annotationData);

                if (debugLogger.isDebugEnabled())
                    debugLogger.debug("Installed SIP app: [" + deployName + "]");
                installSipConcurrentObject(ctx, canaryCtx);
            }
        };

        visitAllContexts(extensibleModule, setupSipCtxVisitor);
    }

    private void activateSipContext(ServletContext context) {
        //We asume the temp canary context has been installed.
        CanaryContext ctx = DeploymentUtil.getCanaryContext(context);
        // Throws NullPointerException if no canary context was installed for this servlet context.
        ctx.activate();

        sipConcurrentManagedCollection.postActivate(modCtx.getClassLoader(), ctx.getEnvironment());
    }

    private void installSipConcurrentObject(WebLogicServletContext ctx, CanaryContext canaryCtx) throws ModuleException{
        // Calls run in this order: initialize, activate, then adminToProduction, which is the
        // reverse of the teardown in postDeactivate.
        sipConcurrentManagedCollection.initialize(ctx, canaryCtx);
        sipConcurrentManagedCollection.activate(ctx.getEnvironmentContext());
        sipConcurrentManagedCollection.adminToProduction();
    }

    private void deactivateSipContext(WebLogicServletContext context) {
        CanaryContext ctx = DeploymentUtil.getCanaryContext(context);
        // Contexts without an installed canary context are skipped, so teardown works after a
        // partial install.
        if (ctx != null) {
            ctx.destroy();
            // The context is destroyed before it is uninstalled from the server by its deployment
            // name.
            getCanaryServer().uninstallContext(DeploymentUtil.getApplicationName(context));
        }
    }

    private class SetAdminModelVisitor implements CtxVisitor {

        private final boolean admin;

        SetAdminModelVisitor(boolean admin) {
            this.admin = admin;
        }

        /**
         * A context not found by deployment name is skipped without error.
         */
        public void visit(WebLogicServletContext ctx) {
            String name = DeploymentUtil.getApplicationName(ctx);

            CanaryContext cctx = getCanaryServer().getCanaryContextByDeployedName(name);
            if (cctx != null) {
                cctx.setAdminMode(admin);
            }
        }
    }

    private void visitAllContexts(Module extensibleModule, CtxVisitor visitor) throws ModuleException {
        // With no canary server, every visitor is skipped and the lifecycle call does nothing.
        if (getCanaryServer() == null)
            return;

        // The assert runs only with assertions enabled; otherwise a non-web module fails at the
        // cast below with a ClassCastException.
        assert extensibleModule instanceof WebAppModule;

        Collection<? extends WebLogicServletContext> ctxs =
                ((WebAppModule)extensibleModule).getAllContexts();

        for (WebLogicServletContext ctx : ctxs) {
            visitor.visit(ctx);
        }
    }

    private CanaryServer getCanaryServer() {
        if (canaryServer == null) {
            // The lookup result is cached in the field, so later calls reuse it. A null result is
            // not cached and is looked up again next time.
            canaryServer = SipServer.theOne().getSipService().getSipServer();
        }
        return canaryServer;
    }

    private void activeConcurrentModule() throws ModuleException{
        CtxVisitor setupConcurrentCtxVisitor = new CtxVisitor() {
            public void visit(WebLogicServletContext ctx) throws ModuleException {
                // One cmoCollection is shared, so with several servlet contexts each visit runs
                // initialize and activate on the same collection again, using the module class
                // loader.
                cmoCollection.setDefaultClassLoader(modCtx.getClassLoader());
                cmoCollection.initialize(ctx);
                cmoCollection.activate(ctx.getEnvironmentContext(), modCtx.getClassLoader(), ctx.getEnvironmentContext());
                cmoCollection.adminToProduction();

                if (debugLogger.isDebugEnabled())
                    debugLogger.debug("Installed SIP ConcurrentManagedObject.");
            }
        };
        visitAllContexts(extensibleModule, setupConcurrentCtxVisitor);
    }

    private void deActiveConcurrentModule() throws ModuleException{
        CtxVisitor setupConcurrentCtxVisitor = new CtxVisitor() {
            public void visit(WebLogicServletContext ctx) throws ModuleException {
                cmoCollection.productionToAdmin();
                cmoCollection.deactive(ctx.getEnvironmentContext());
                // Called after deactive, which completes the reverse of the activate steps in
                // activeConcurrentModule.
                cmoCollection.terminate();

                if (debugLogger.isDebugEnabled())
                    debugLogger.debug("Installed SIP ConcurrentManagedObject.");

                // Drops the context providers registered under this application's id once its
                // managed objects are terminated.
                ContextProviderManager.removeContextProviders(ctx.getApplicationId(), null);
            }
        };
        visitAllContexts(extensibleModule, setupConcurrentCtxVisitor);
    }
}
