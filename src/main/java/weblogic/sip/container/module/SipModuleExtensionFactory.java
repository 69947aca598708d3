/*
 * Decides, module by module, whether a web module gets SIP lifecycle handling, and builds a
 * SipModuleExtension for those that do. It passes along the shared canary server, which may be
 * null; in that case the extension looks it up later.
 */
package weblogic.sip.container.module;

import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.util.DeploymentUtil;

import java.lang.annotation.Annotation;

import javax.servlet.sip.annotation.SipApplication;
import javax.servlet.sip.annotation.SipServlet;

import weblogic.application.ApplicationContextInternal;
import weblogic.application.Module;
import weblogic.application.ModuleException;
import weblogic.application.ModuleExtension;
import weblogic.application.ModuleExtensionContext;
import weblogic.application.ModuleExtensionFactory;
import weblogic.descriptor.Descriptor;
import weblogic.servlet.internal.WebAppModule;

public class SipModuleExtensionFactory implements ModuleExtensionFactory {

    private final CanaryServer canaryServer;
    private final DeploymentUtil deploymentUtil;

    public SipModuleExtensionFactory(CanaryServer canaryServer, DeploymentUtil deploymentUtil) {
        this.canaryServer = canaryServer;
        this.deploymentUtil = deploymentUtil;
    }

    public Class<? extends Annotation>[] getAnnotationClasses() {
        return new Class[]{SipApplication.class, SipServlet.class};
    }

    public ModuleExtension create(ModuleExtensionContext moduleCtx,
                                  ApplicationContextInternal appCtx,
                                  Module module,
                                  Descriptor descriptor) throws ModuleException {

        assert module instanceof WebAppModule;

        // Modules that are not SIP modules get null, so no extension is attached and their
        // lifecycle is left alone.
        if(deploymentUtil.isSipModule((WebAppModule)module,moduleCtx))
            return new SipModuleExtension(moduleCtx, appCtx, module, canaryServer);
        else
            return null;
    }
}
