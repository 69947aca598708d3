// Stand-in for the host server's diagnostic context API (weblogic.diagnostics.context).
package weblogic.diagnostics.context;

/**
 * Holds each thread's diagnostic context.
 */
public final class DiagnosticContextFactory {
	private static final ThreadLocal<DiagnosticContext> CURRENT = new ThreadLocal<DiagnosticContext>();

	private DiagnosticContextFactory() {
	}

	/** The current thread's context, or null if it has none. */
	public static DiagnosticContext getDiagnosticContext() {
		return CURRENT.get();
	}

	public static DiagnosticContext findOrCreateDiagnosticContext(boolean create) {
		DiagnosticContext ctx = CURRENT.get();
		if (ctx == null && create) {
			ctx = new DyeVectorContext();
			CURRENT.set(ctx);
		}
		return ctx;
	}

	private static final class DyeVectorContext implements DiagnosticContext {
		private long dyes;

		public long getDyeVector() {
			return dyes;
		}

		public void setDyeVector(long dyes) {
			this.dyes = dyes;
		}

		public void setDye(byte dye, boolean enable) throws InvalidDyeException {
			if (dye < 0 || dye > 63) {
				throw new InvalidDyeException("Invalid dye index: " + dye);
			}
			if (enable) {
				dyes |= 1L << dye;
			} else {
				dyes &= ~(1L << dye);
			}
		}
	}
}
