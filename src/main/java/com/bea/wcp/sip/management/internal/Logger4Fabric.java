/*
 * Adapts the fabric library's logging interface onto a WebLogic NonCatalogLogger created per class
 * name, so fabric components write to the server log. Each write method casts its message to
 * String and forwards it to the matching logger method, with WARN going to warning(). The level
 * checks report error, warn and info as always on, while debug and trace follow the wlss.SipEngine
 * debug category. The write methods do not consult these checks themselves, so filtering a
 * forwarded debug or trace call is left to the underlying logger.
 */
package com.bea.wcp.sip.management.internal;

import oracle.sdp.fabric.util.FabricLogLevel;
import oracle.sdp.fabric.util.FabricLogger;

import weblogic.logging.NonCatalogLogger;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

public class Logger4Fabric implements FabricLogger {

	/**
	 * Debug category for the tracing facility.
	 */
	private static final DebugCategory DEBUG = Debug.getCategory("wlss.SipEngine");

	NonCatalogLogger fLogger = null;

	public Logger4Fabric(String className) {
		fLogger = new NonCatalogLogger(className);
	}

	@Override
	public void debug(Object message) {
		// The message must be a String or null; any other object makes this cast throw
		// ClassCastException, here and in every other write method.
		fLogger.debug((String)message);
	}

	@Override
	public void debug(Object message, Throwable t) {
		fLogger.debug((String)message, t);
	}

	@Override
	public void error(Object message) {
		fLogger.error((String)message);
	}

	@Override
	public void error(Object message, Throwable t) {
		fLogger.error((String)message, t);
	}

	@Override
	public void info(Object message) {
		fLogger.info((String)message);
	}

	@Override
	public void info(Object message, Throwable t) {
		fLogger.info((String)message, t);
	}

	@Override
	public boolean isDebugEnabled() {
		 return DEBUG.isEnabled();
	}

	@Override
	public boolean isErrorEnabled() {
		return true;
	}

	@Override
	public boolean isInfoEnabled() {
		return true;
	}

	@Override
	public boolean isTraceEnabled() {
		return DEBUG.isEnabled();
	}

	@Override
	public boolean isWarnEnabled() {
		return true;
	}

	@Override
	public void trace(Object message) {
		fLogger.trace((String)message);
	}

	@Override
	public void trace(Object message, Throwable t) {
		fLogger.trace((String)message, t);
	}

	@Override
	public void warn(Object message) {
		fLogger.warning((String)message);
	}

	@Override
	public void warn(Object message, Throwable t) {
		fLogger.warning((String)message, t);

	}

	@Override
	public boolean isEnabled(FabricLogLevel logLevel) {
		boolean status = false;

		// A level not listed here falls through to default and is reported as disabled.
		switch(logLevel) {
			case ERROR : status = true;
				break;
			case WARN : status = true;
				break;
			case INFO : status = true;
				break;
			case DEBUG : status = DEBUG.isEnabled();
				break;
			case TRACE : status = DEBUG.isEnabled();
				break;
			default: break;
		}
		return status;
	}

	@Override
	public void log(FabricLogLevel logLevel, Object message) {
		// The cast happens before dispatch, so a non-String message fails even for a level that
		// the switch would ignore.
		String msg = (String)message;
		switch(logLevel) {
		case ERROR : fLogger.error(msg);
			break;
		case WARN : fLogger.warning(msg);
			break;
		case INFO : fLogger.info(msg);
			break;
		case DEBUG : fLogger.debug(msg);
			break;
		case TRACE : fLogger.trace(msg);
			break;
		default: break;
		}
	}

	@Override
	public void log(FabricLogLevel logLevel, Object message, Throwable t) {
		String msg = (String)message;
		switch(logLevel) {
		case ERROR : fLogger.error(msg, t);
			break;
		case WARN : fLogger.warning(msg, t);
			break;
		case INFO : fLogger.info(msg, t);
			break;
		case DEBUG : fLogger.debug(msg, t);
			break;
		case TRACE : fLogger.trace(msg, t);
			break;
		default: break;
		}
	}

}
