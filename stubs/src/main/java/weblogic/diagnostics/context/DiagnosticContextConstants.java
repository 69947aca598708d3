// Stand-in for the host server's diagnostic context API (weblogic.diagnostics.context).
package weblogic.diagnostics.context;

public interface DiagnosticContextConstants {
}
