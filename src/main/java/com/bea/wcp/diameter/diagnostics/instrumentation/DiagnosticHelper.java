package com.bea.wcp.diameter.diagnostics.instrumentation;

import com.bea.wcp.diameter.Message;

import weblogic.diagnostics.context.DiagnosticContext;
import weblogic.diagnostics.context.DiagnosticContextFactory;
import weblogic.diagnostics.context.InvalidDyeException;
import weblogic.diagnostics.instrumentation.DiagnosticMonitor;

/**
 * Dyes the diagnostic context of a Diameter message whose command code is the one the dye
 * injection monitor names (property DIAMETER_MSG_CODE).
 */
public class DiagnosticHelper {

    /** The dye bit of Diameter messages, the one WlssProvider clears before each message. */
    private static final byte DIAMETER_DYE = 39;

    /** -1 when the monitor names no (or no valid) command code. */
    private static volatile int msgCode = -1;

    /**
     * Reads the monitor's properties; a monitor that is off or null leaves no code to dye.
     */
    public static void captureProperties(DiagnosticMonitor monitor) {
        int code = -1;
        if (monitor != null && monitor.isEnabled()) {
            String s = monitor.getAttribute("DIAMETER_MSG_CODE");
            if (s != null) {
                try {
                    code = Integer.parseInt(s.trim());
                } catch (NumberFormatException e) {
                    code = -1;
                }
            }
        }
        msgCode = code;
    }

    public static boolean isDyeInjectionEnabled(DiagnosticMonitor monitor) {
        return monitor != null && monitor.isEnabled();
    }

    public static void dyeDiameterMessage(Message message) throws InvalidDyeException {
        int code = msgCode;
        DiagnosticContext dc = DiagnosticContextFactory.getDiagnosticContext();
        if (dc != null && code >= 0 && message.getCode() == code) {
            dc.setDye(DIAMETER_DYE, true);
        }
    }
}
