package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.SipService;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Helpers of the serializable facades.
 */
public final class AdapterUtils {

	private AdapterUtils() {
	}

	/**
	 * Writes a context as its deployed name (null for none), so that it is found again in the
	 * server that reads it.
	 */
	public static void writeCanaryContext(CanaryContext context, ObjectOutput out) throws IOException {
		out.writeObject(context == null ? null : context.getDeployedName());
	}

	/**
	 * The deployed context of the name written by {@link #writeCanaryContext}; null when none was
	 * written or it is not deployed here.
	 */
	public static CanaryContext readCanaryContext(ObjectInput in) throws IOException, ClassNotFoundException {
		String name = (String) in.readObject();
		if (name == null) {
			return null;
		}
		return SipService.getService().getSipServer().getCanaryContextByDeployedName(name);
	}
}
