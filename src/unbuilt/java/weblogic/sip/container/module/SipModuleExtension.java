/*
 * Ties SIP contexts to the lifecycle of a web application module. preActivate parses the module's
 * SIP annotations once and installs a SIP context for each servlet context through the canary
 * server. postActivate notifies the server's extension manager, activates each context and fires
 * its start event. preDeactivate refuses to proceed when a context belongs to the default
 * application, and postDeactivate destroys, reports and uninstalls. Each phase walks all servlet
 * contexts of the module through visitAllContexts with a CtxVisitor, using a canary server given
 * to the constructor or looked up on first need and then kept.
 */
package weblogic.sip.container.module;

import com.bea.wcp.sip.engine.ServletContextAdapter;
import com.bea.wcp.sip.engine.SipServerExtensionManager;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.setup.SipAnnotationData;
import com.bea.wcp.sip.engine.server.setup.SipAnnotationParsingException;
import com.bea.wcp.sip.engine.server.setup.SipServer;
import com.bea.wcp.sip.util.DeploymentUtil;

import java.util.Collection;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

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

/**
 * Module extension that installs and manages the SIP contexts of a web
 * application module.
 */
public class SipModuleExtension extends ModuleExtension {
    private final static DebugLogger debugLogger = DebugLogger.getDebugLogger("DebugDeployment");
    
    /**
     * May be null after construction; getCanaryServer fills it in from SipServer.theOne() the
     * first time it is needed and reuses it afterwards.
     */
    private CanaryServer canaryServer;

    public SipModuleExtension(ModuleExtensionContext modCtx,
                ApplicationContextInternal appCtx,
                Module extensibleModule,
                CanaryServer canaryServer) {
        super(modCtx, appCtx, extensibleModule);
        this.canaryServer = canaryServer;
    }

    public void postActivate() throws ModuleException {
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("SipModuleExtension: postActivate()");
        }

        // Works on the SIP contexts that preActivate installed for these same servlet contexts,
        // found again through DeploymentUtil.getCanaryContext.
        CtxVisitor activateSipCtxVisitor = new CtxVisitor() {
            public void visit(WebLogicServletContext context) {
                activateSipContext(context);

                if (debugLogger.isDebugEnabled()) {
                    String deployName = DeploymentUtil.getApplicationName(context);    
                    debugLogger.debug("Installed SIP app: [" + deployName +"]");
                }
                
            }
        };
        visitAllContexts(extensibleModule, activateSipCtxVisitor);
    }

    public void postDeactivate() throws ModuleException {
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("SipModuleExtension: postDeactivate()");
        }
        // Contexts that have no SIP context are skipped inside deactivateSipContext, so modules
        // without SIP parts pass through unchanged.
        CtxVisitor deactivateSipCtxVisitor = new CtxVisitor() {
            public void visit(WebLogicServletContext context) {
                deactivateSipContext(context);
                if (debugLogger.isDebugEnabled()) {
                    String deployName = DeploymentUtil.getApplicationName(context);
                    debugLogger.debug("Uninstalled SIP app: [" + deployName +"]");
                }
                
                
            }
        };
        visitAllContexts(extensibleModule,deactivateSipCtxVisitor);
            
    }

    public void start() throws ModuleException {

    }

    public void postPrepare(UpdateListener.Registration reg)
        throws ModuleException {

        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("SipModuleExtension: postPrepare()");
        }
    }

    public void preActivate() throws ModuleException {

        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("SipModuleExtension: preActivate()");
        }

        // parse SIP annotations
        final SipAnnotationData ad = new SipAnnotationData(
            (WebAppModule) extensibleModule, appCtx);
        try {
            ad.parseAnnotations();
        } catch (SipAnnotationParsingException ex) {
            throw new ModuleException("Failed to parse SIP annotations.", ex);
        }

        CtxVisitor setupSipCtxVisitor = new CtxVisitor() {
            public void visit(WebLogicServletContext context) {
                String deployName = DeploymentUtil.getApplicationName(context);    
                // Each context is registered under its deployed application name and uses the
                // module's class loader, so later phases can look it up again with
                // getCanaryContextByDeployedName.
                getCanaryServer().installContext(deployName, context, modCtx.getClassLoader(), ad);

                if (debugLogger.isDebugEnabled()) {
                    debugLogger.debug("Installed SIP app: [" + deployName +"]");
                }
            }
        };
        visitAllContexts(extensibleModule, setupSipCtxVisitor);
    }

    public void preDeactivate() throws ModuleException {
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("SipModuleExtension: preDeactivate()");
        }
        // do not allow default app to be undeployed
        CtxVisitor deactivateVisitor = new CtxVisitor() {
            public void visit(WebLogicServletContext context)
                throws ModuleException {

                    String appName = DeploymentUtil.getApplicationName(context);
                    CanaryContext ctx = getCanaryServer()
                        .getCanaryContextByDeployedName(appName);
                    if (ctx == null) {
                        // no SIP context installed for this application
                        return;
                    }
                    String unDeployedName = getCanaryServer()
                        .getCanaryContextByDeployedName(appName).getApplicationName();
                    String defAppName = getCanaryServer().getDefaultContext()
                        .getApplicationName();

                    // The comparison uses the SIP application name, not the deployed name. For
                    // example, a module deployed as "X" whose SIP context reports the same
                    // application name as the default context is refused.
                    if (unDeployedName.equals(defAppName)) {
                        throw new ModuleException("Cannot un-deploy default application [" + defAppName + "], " +
                            "to un-deploy it, configure default application to empty, " +
                            "and try again." );
                    }
            }
        };

        visitAllContexts(extensibleModule,
            deactivateVisitor);
    }

    public void postRefreshClassLoader() throws ModuleException {

    }

    public void remove() throws ModuleException {

    }


    public void preUnprepare(UpdateListener.Registration reg)
        throws ModuleException {

        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("SipModuleExtension: preUprepare()");
        }
    }


    /**
     * Takes the SIP contexts of the module out of admin mode
     * (adminMode = false).
     */
    public void postAdminToProduction() {
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("SipModuleExtension: postAdminToProduction()");
        }
        
        // The boolean argument alone sets the mode: false here takes contexts out of admin mode,
        // and the same variable name holds true in the two methods below.
        CtxVisitor adminFalse = new SetAdminModelVisitor(false);
        try {
            // SetAdminModelVisitor.visit throws no checked exception, so this catch exists only
            // because visitAllContexts declares ModuleException.
            visitAllContexts(extensibleModule,adminFalse);
        } catch (ModuleException ex) {
            // Should not throw
        }
    }

    /**
     * Puts the SIP contexts of the module into admin mode (adminMode = true).
     */
    public void preForceProductionToAdmin() throws ModuleException {
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("SipModuleExtension: preForceProductionToAdmin()");
        }

        CtxVisitor adminFalse = new SetAdminModelVisitor(true);
        visitAllContexts(extensibleModule, adminFalse);
    }

    
    /**
     * Puts the SIP contexts of the module into admin mode (adminMode = true).
     */
    public void preGracefulProductionToAdmin(AdminModeCompletionBarrier barrier)
        throws ModuleException {

        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("SipModuleExtension: preGracefulProductionToAdmin()");
        }
        
        CtxVisitor adminFalse = new SetAdminModelVisitor(true);
        visitAllContexts(extensibleModule, adminFalse);
    }

    /**
     * The extension manager hears contextInitialized before the SIP context is activated and fires
     * its own servlet context event; ServletContextAdapter wraps the SIP context so the listeners
     * receive it as a ServletContext.
     */
    private void activateSipContext(ServletContext context) {
        CanaryContext sctx = DeploymentUtil.getCanaryContext(context);
        SipServerExtensionManager eMgr = getCanaryServer().getExtensionManager();
        eMgr.contextInitialized(new ServletContextEvent(ServletContextAdapter.wrapImpl(sctx)));

        sctx.activate();
        sctx.fireServletContextEvent(true);        
    }

    /**
     * Runs the steps in reverse of activateSipContext: the context is destroyed first, then the
     * extension manager is told, and then the context is uninstalled by application name.
     */
    private void deactivateSipContext(WebLogicServletContext context) {
        // the CanaryContext may not exist
        CanaryContext sctx = DeploymentUtil.getCanaryContext(context);
        if (sctx != null) {
            sctx.destroy();

            SipServerExtensionManager eMgr = getCanaryServer().getExtensionManager();
            eMgr.contextDestroyed(new ServletContextEvent(ServletContextAdapter.wrapImpl(sctx)));
    
            // After uninstalling, lookups by this deployed name return no SIP context, which the
            // null checks in preDeactivate and SetAdminModelVisitor expect.
            getCanaryServer().uninstallContext(DeploymentUtil.getApplicationName(context));
        }
    }

    /**
     * Callback run once per servlet context of the module; throwing ModuleException stops the walk
     * at that context.
     */
    interface CtxVisitor {
        void visit(WebLogicServletContext ctx) throws ModuleException;
    }

    /**
     * Sets admin mode on the SIP context of each servlet context to the fixed flag given at
     * construction. Servlet contexts without a registered SIP context are left alone.
     */
    private class SetAdminModelVisitor implements CtxVisitor {
        private final boolean admin;

        SetAdminModelVisitor(boolean admin) {
            this.admin = admin;
        }

        public void visit(WebLogicServletContext context) {
            String name = DeploymentUtil.getApplicationName(context);
            CanaryContext cctx = getCanaryServer().getCanaryContextByDeployedName(name);
            // ignore applications without a SIP context
            if(cctx != null) {
                cctx.setAdminMode(admin);
            }
        }
    }

    /**
     * Shared walker for every lifecycle phase; visitors run in the order of getAllContexts and
     * stop at the first exception.
     */
    private void visitAllContexts(Module extensibleModule,
        CtxVisitor ctxVisitor) throws ModuleException {

        // nothing to visit without a SIP server
        if (getCanaryServer() == null) {
            return;
        }
            
        // Checked only when assertions are enabled; otherwise a module of another type fails at
        // the cast below with ClassCastException.
        assert extensibleModule instanceof WebAppModule;
        Collection<? extends WebLogicServletContext> ctxs =
            ((WebAppModule) extensibleModule).getAllContexts();

        for (WebLogicServletContext ctx : ctxs) {
            ctxVisitor.visit(ctx);
        }
    }

    /**
     * The lookup result is stored only when canaryServer is null, so a null result leads to
     * another lookup on the next call, and visitAllContexts treats null as nothing to visit.
     */
    private CanaryServer getCanaryServer() {
        if(canaryServer == null)  {
            canaryServer = SipServer.theOne().getSipService().getSipServer();
        }
        return canaryServer;
    }
}
