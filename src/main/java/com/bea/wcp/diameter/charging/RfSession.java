package com.bea.wcp.diameter.charging;

import com.bea.wcp.diameter.accounting.ClientSession;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Rf client session on the accounting ClientSession. It adds no fields, so its externalized form
 * is exactly the superclass's.
 */
public class RfSession extends ClientSession {

	/**
	 * Required for externalization.
	 */
	public RfSession() {
	}

	/**
	 * Bundled with Rf application.
	 */
	RfSession(RfApplication app) {
		super(app);
	}

	/**
	 * Create a new RfSession with the given id and parent.
	 */
	public RfSession(RfApplication app, String id, Object parent) {
		super(app, id, parent);
	}

	// ------------- Externalization ------------------------------
	
	/* (non-Javadoc)
	 * @see com.bea.wcp.diameter.accounting.ClientSession#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Any field added to this class must be written here and read back in readExternal, in the
		// same order.
		super.writeExternal(out);
	}

	
	/* (non-Javadoc)
	 * @see com.bea.wcp.diameter.accounting.ClientSession#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput is) throws IOException, ClassNotFoundException {
		super.readExternal(is);
	}
	
}
