package com.bea.wcp.sip.engine.server.setup;

import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.management.internal.ExternalLoadBalancerRuntime;
import com.bea.wcp.sip.management.runtime.LoadBalancerConfigChangesNotifier;

import java.security.AccessController;

import weblogic.management.configuration.NetworkAccessPointMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

/**
 * The SIP engine of this server. {@link #start()} builds the {@link SipService} from the
 * sip-server descriptor and starts its container; the container then follows the host server's
 * state (it takes traffic once the server is RUNNING).
 */
public final class SipServer {

	private static final AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject) AccessController
			.doPrivileged(PrivilegedActions.getKernelIdentityAction());

	private static final SipServer THEONE = new SipServer();

	private volatile SipService service;
	private ServerConfig conf;

	private SipServer() {
	}

	public static SipServer theOne() {
		return THEONE;
	}

	public SipService getSipService() {
		return service;
	}

	/**
	 * Builds and starts the container once; later calls do nothing.
	 */
	public synchronized void start() {
		if (service != null) {
			return;
		}
		conf = new ServerConfig();
		service = new SipService(conf);
		CanaryServer server = service.getSipServer();
		server.start();
		ServerRuntimeMBean runtime = getServerRuntime();
		if (runtime != null) {
			runtime.addPropertyChangeListener(server);
		}
	}

	/**
	 * Tells the external load balancer that this server stops, and shuts the container down.
	 */
	public synchronized void stop() {
		if (service == null) {
			return;
		}
		CanaryServer server = service.getSipServer();
		ServerRuntimeMBean runtime = getServerRuntime();
		if (runtime != null) {
			runtime.removePropertyChangeListener(server);
		}
		LoadBalancerConfigChangesNotifier notifier = getNotifier();
		NetworkAccessPointMBean[] naps = conf.getNetworkAccessPoints();
		if (notifier != null && naps.length > 0) {
			notifier.stop(naps[0].getListenAddress(), naps);
		}
		service.stop();
		service = null;
	}

	/**
	 * Tells the external load balancer, if one registered its notifier, that this server now
	 * takes traffic on its SIP channels.
	 */
	public void notifyLoadBalancer() {
		LoadBalancerConfigChangesNotifier notifier = getNotifier();
		NetworkAccessPointMBean[] naps = conf.getNetworkAccessPoints();
		if (notifier != null && naps.length > 0) {
			notifier.start(naps[0].getListenAddress(), naps[0].getListenPort(), naps);
		}
	}

	private LoadBalancerConfigChangesNotifier getNotifier() {
		SipService s = service;
		if (s == null) {
			return null;
		}
		ExternalLoadBalancerRuntime lb = s.getSipServer().getExternalLoadBalancerMBean();
		return lb == null ? null : lb.getLoadBalancerConfigChangesNotifier();
	}

	private static ServerRuntimeMBean getServerRuntime() {
		RuntimeAccess access = ManagementService.getRuntimeAccess(KERNEL_ID);
		return access == null ? null : access.getServerRuntime();
	}
}
