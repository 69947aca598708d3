package com.bea.wcp.sip.diagnostics.instrumentation;

/**
 * Constants of the SIP server's diagnostic context (its dyes are those of the host's context).
 */
public interface WlssDiagnosticContextConstants {
}
