package com.bea.wcp.sip.engine.server;

/**
 * A data tier (replica) service of the server, loaded by class name and started by the
 * sip-server resource on a replica.
 */
public interface DatatierService {

	void start();
}
