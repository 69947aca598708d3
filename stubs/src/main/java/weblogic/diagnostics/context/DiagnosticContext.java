// Stand-in for the host server's diagnostic context API (weblogic.diagnostics.context).
package weblogic.diagnostics.context;

/**
 * The diagnostic context of one thread: a vector of 64 dye bits.
 */
public interface DiagnosticContext {
	long getDyeVector();

	void setDyeVector(long dyes);

	/** Sets or clears dye bit {@code dye} (0..63). */
	void setDye(byte dye, boolean enable) throws InvalidDyeException;
}
