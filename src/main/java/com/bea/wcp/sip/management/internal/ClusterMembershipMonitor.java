/*
 * Polls this server's cluster configuration on a daemon thread and logs each server that appeared
 * or disappeared since the previous poll. The constructor only creates the thread, and start must
 * be called once to begin polling, because Thread.start throws if called a second time. The member
 * set is read and replaced only by that thread.
 */
package com.bea.wcp.sip.management.internal;

import java.security.AccessController;
import java.util.Set;
import java.util.TreeSet;

import weblogic.logging.NonCatalogLogger;
import weblogic.management.configuration.ClusterMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

/**
 * Monitors the membership of this server's cluster: a daemon thread reads the cluster's servers
 * once per interval and logs the servers that joined or left since the last reading.
 */
public class ClusterMembershipMonitor implements Runnable {

	private static final NonCatalogLogger log = new NonCatalogLogger("OCCAS");

	private static final AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject) AccessController.doPrivileged(PrivilegedActions
			.getKernelIdentityAction());

	/**
	 * Pause between polls in milliseconds, so a change is logged within about ten seconds.
	 */
	private static final long POLL_INTERVAL = 10000;

	private final Thread thread;

	/**
	 * Starts empty, so the first poll logs every current server as a member.
	 */
	private Set<String> members = new TreeSet<String>();

	public ClusterMembershipMonitor() {
		thread = new Thread(this, "ClusterMembershipMonitor");
		thread.setDaemon(true);
	}

	public void start() {
		thread.start();
	}

	public void run() {
		try {
			while (true) {
				Set<String> current = readMembers();
				for (String name : current) {
					if (!members.contains(name)) {
						log.info("Server " + name + " is a member of the cluster");
					}
				}
				for (String name : members) {
					if (!current.contains(name)) {
						log.info("Server " + name + " left the cluster");
					}
				}
				// Replacing the set makes the next poll compare against exactly this reading.
				members = current;
				Thread.sleep(POLL_INTERVAL);
			}
		} catch (InterruptedException e) {
			// An interrupt ends the loop and lets the thread finish.
			return;
		}
	}

	private static Set<String> readMembers() {
		Set<String> names = new TreeSet<String>();
		// Any missing link (no runtime access, no server, a server outside a cluster) gives an
		// empty set, so run then reports every earlier member as having left.
		RuntimeAccess access = ManagementService.getRuntimeAccess(KERNEL_ID);
		ServerMBean server = access == null ? null : access.getServer();
		ClusterMBean cluster = server == null ? null : server.getCluster();
		if (cluster != null && cluster.getServers() != null) {
			for (ServerMBean member : cluster.getServers()) {
				names.add(member.getName());
			}
		}
		return names;
	}
}
