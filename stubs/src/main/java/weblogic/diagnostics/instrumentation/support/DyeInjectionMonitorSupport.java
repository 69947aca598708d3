// Stand-in for the host server's instrumentation API (weblogic.diagnostics.instrumentation.support).
package weblogic.diagnostics.instrumentation.support;

import weblogic.diagnostics.context.DiagnosticContext;
import weblogic.diagnostics.context.DiagnosticContextFactory;

public final class DyeInjectionMonitorSupport {
	private DyeInjectionMonitorSupport() {
	}

	/**
	 * Puts the bits of {@code dyes} selected by {@code mask} into the current thread's context;
	 * the other bits stay as they are.
	 */
	public static void setDyes(long dyes, long mask, String remoteAddress, String userName) {
		DiagnosticContext ctx = DiagnosticContextFactory.findOrCreateDiagnosticContext(true);
		ctx.setDyeVector((ctx.getDyeVector() & ~mask) | (dyes & mask));
	}
}
