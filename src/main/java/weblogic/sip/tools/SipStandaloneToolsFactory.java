/*
 * Claims a standalone module only when the WAR factory claims it and SipDetector finds a SIP
 * marker, then creates a SipToolsModule named after the file.
 */
package weblogic.sip.tools;

import java.io.File;
import java.util.List;

import weblogic.application.compiler.Factory;
import weblogic.application.compiler.ToolsModule;
import weblogic.servlet.tools.StandaloneWARModuleFactory;

public class SipStandaloneToolsFactory extends StandaloneWARModuleFactory {
	SipDetector sipDetector;

	public SipStandaloneToolsFactory() {
		sipDetector = new SipDetector();
	}

	@Override
	public Boolean claim(File standaloneModule) {
		Boolean superClaim = super.claim(standaloneModule);
		// A null super claim counts as unclaimed, and the marker check runs only after a positive
		// WAR claim.
		return superClaim != null && superClaim.booleanValue() && sipDetector.isSip(standaloneModule);
	}

	@Override
	public Boolean claim(File standaloneModule, List<Factory<File, Boolean, ToolsModule>> allClaimants) {
		// Other claimants are ignored.
		return claim(standaloneModule);
	}

	@Override
	public ToolsModule create(File standaloneModule) {
		return new SipToolsModule(standaloneModule.getName(), null, null);
	}
}
