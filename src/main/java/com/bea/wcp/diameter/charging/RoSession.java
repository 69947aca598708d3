package com.bea.wcp.diameter.charging;

import com.bea.wcp.diameter.cc.ClientSession;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Ro client session on the credit-control ClientSession. It adds no fields, so its externalized
 * form is exactly the superclass's.
 */
public class RoSession extends ClientSession {

	/**
	 * Required for externalization.
	 */
	public RoSession() {
	}

	/**
	 * Bundled with Ro application.
	 */
	RoSession(RoApplication app) {
		super(app);
	}

	/**
	 * Create a new RoSession with the given id.
	 */
	public RoSession(RoApplication app, String id) {
		super(app, id);
	}

	/**
	 * Create a new RoSession with the given id and parent.
	 */
	public RoSession(RoApplication app, String id, Object parent) {
		super(app, id, parent);
	}

	// ------------- Externalization ------------------------------
	
	/* (non-Javadoc)
	 * @see com.bea.wcp.diameter.cc.ClientSession#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Any field added to this class must be written here and read back in readExternal, in the
		// same order.
		super.writeExternal(out);
	}

	
	/* (non-Javadoc)
	 * @see com.bea.wcp.diameter.cc.ClientSession#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput is) throws IOException, ClassNotFoundException {
		super.readExternal(is);
	}
	
}
