package com.bea.wcp.sip.engine.server;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * The object stream call states are written with; {@link WLSSObjectInputStream} reads them back.
 */
public class WLSSObjectOutputStream extends ObjectOutputStream {

	public WLSSObjectOutputStream(OutputStream out) throws IOException {
		super(out);
	}
}
