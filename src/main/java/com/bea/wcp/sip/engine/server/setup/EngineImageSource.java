/*
 * Writes the engine's part of a diagnostic image as UTF-8 text, stating whether the engine runs,
 * then hands the stream and this object to the call-state manager's dump, which can check
 * isTimeoutImageCreation against the deadline set at the start of each image.
 */
package com.bea.wcp.sip.engine.server.setup;

import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.SipService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import weblogic.diagnostics.image.ImageSource;

/**
 * The engine's part of a diagnostic image: the call-state manager's figures.
 */
public final class EngineImageSource implements ImageSource, WlssImageSource {

	/** Time allowed for writing the image. */
	private static final long TIMEOUT = 60000;

	/**
	 * Stays 0 until the first image, so a check made before then reports a timeout.
	 */
	private long deadline;

	public void createDiagnosticImage(OutputStream out) throws IOException {
		deadline = System.currentTimeMillis() + TIMEOUT;
		PrintStream ps = new PrintStream(out, true, "UTF-8");
		SipService service = SipService.getService();
		if (service == null) {
			// The stream auto-flushes on println, so this early return needs no flush.
			ps.println("SIP engine not running");
			return;
		}
		CanaryServer server = service.getSipServer();
		ps.println("SIP engine " + server.getContainerName() + (server.isRunning() ? " running" : " not running"));
		server.getCallStateManager().dumpImage(ps, this);
		ps.flush();
	}

	/**
	 * True once more than 60 seconds have passed since the image began.
	 */
	public boolean isTimeoutImageCreation() {
		return System.currentTimeMillis() > deadline;
	}
}
