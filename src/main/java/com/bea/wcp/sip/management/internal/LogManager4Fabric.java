/*
 * Lazily creates a single instance under the class lock, and each getLogger call returns a new,
 * uncached Logger4Fabric for the given class name.
 */
package com.bea.wcp.sip.management.internal;

import oracle.sdp.fabric.util.AbstractLogManager;
import oracle.sdp.fabric.util.FabricLogger;

public class LogManager4Fabric extends AbstractLogManager {

	private static LogManager4Fabric instance;

	public static LogManager4Fabric getInstance() {
		synchronized (LogManager4Fabric.class) {
			if (instance == null) {
				instance = new LogManager4Fabric();
			}
		}
		return instance;
	}

	@Override
	public FabricLogger getLogger(String className) {
		final Logger4Fabric logger = new Logger4Fabric(className);
		return logger;
	}

}
