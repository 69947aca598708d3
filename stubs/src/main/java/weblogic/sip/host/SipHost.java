// Stand-in for the host server's start of the SIP server: its identity and SIP channel, the sip-server resource's lifecycle, the RUNNING state.
package weblogic.sip.host;

import com.bea.wcp.sip.management.descriptor.beans.SipServerBean;
import com.bea.wcp.sip.management.descriptor.resource.SipServerResource;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;

import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.EditableDescriptorManager;
import weblogic.management.configuration.ClusterMBean;
import weblogic.management.configuration.CustomResourceMBean;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.NetworkAccessPointMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;
import weblogic.management.runtime.ServerRuntimeMBean;

/**
 * Starts the SIP server as its host did: one server with one "sip" channel (UDP and TCP on the
 * listen address and port), the sip-server resource initialized from the descriptor, prepared,
 * activated and told of later updates of the descriptor, then the server RUNNING. Usage:
 * {@code SipHost <sipserver.xml> [address] [port]}.
 */
public final class SipHost implements RuntimeAccess, ServerMBean, DomainMBean, ServerRuntimeMBean, NetworkAccessPointMBean {

	private final String address;
	private final int port;
	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private final SipServerResource resource = new SipServerResource();
	private volatile String state = "STARTING";

	private SipHost(String address, int port) {
		this.address = address;
		this.port = port;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: SipHost <sipserver.xml> [listen-address] [port]");
			System.exit(2);
		}
		SipHost host = start(args[0], args.length > 1 ? args[1] : "127.0.0.1", args.length > 2 ? Integer.parseInt(args[2]) : 5060);
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		System.out.println("SIP server " + host.getName() + " RUNNING on sip://" + host.address + ":" + host.port);
	}

	/**
	 * Boots the host settings, loads the descriptor and brings the SIP server to RUNNING.
	 */
	public static SipHost start(String configFile, String address, int port) throws Exception {
		setIfAbsent("java.naming.factory.initial", "weblogic.jndi.WLInitialContextFactory");
		setIfAbsent("java.naming.factory.url.pkgs", "weblogic.jndi.factories");
		SipHost host = new SipHost(address, port);
		ManagementService.setRuntimeAccess(host);
		SipServerBean bean;
		try (InputStream in = new FileInputStream(configFile)) {
			bean = (SipServerBean) new EditableDescriptorManager()
				.createDescriptor(XMLInputFactory.newInstance().createXMLStreamReader(in)).getRootBean();
		}
		host.resource.initialize(bean);
		host.resource.prepare();
		host.resource.activate();
		bean.addBeanUpdateListener(host.resource);
		host.setState("RUNNING");
		return host;
	}

	private static void setIfAbsent(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	/**
	 * Takes the server down: SHUTTING_DOWN, the resource deactivated and unprepared, SHUTDOWN.
	 */
	public synchronized void stop() {
		if ("SHUTDOWN".equals(state)) {
			return;
		}
		setState("SHUTTING_DOWN");
		try {
			resource.deactivate();
			resource.unprepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setState("SHUTDOWN");
		ManagementService.setRuntimeAccess(null);
	}

	private void setState(String newState) {
		String old = state;
		state = newState;
		changes.firePropertyChange("State", old, newState);
	}

	// RuntimeAccess

	public ServerMBean getServer() {
		return this;
	}

	public DomainMBean getDomain() {
		return this;
	}

	public ServerRuntimeMBean getServerRuntime() {
		return this;
	}

	// ServerMBean and DomainMBean: one server, no cluster

	public String getName() {
		return "sipserver";
	}

	public ClusterMBean getCluster() {
		return null;
	}

	public NetworkAccessPointMBean[] getNetworkAccessPoints() {
		return new NetworkAccessPointMBean[] { this };
	}

	public ServerMBean[] getServers() {
		return new ServerMBean[] { this };
	}

	public ClusterMBean[] getClusters() {
		return new ClusterMBean[0];
	}

	public CustomResourceMBean lookupCustomResource(String name) {
		return null;
	}

	// ServerRuntimeMBean

	public String getState() {
		return state;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}

	public void shutdown() {
		stop();
	}

	public void forceShutdown() {
		stop();
	}

	// NetworkAccessPointMBean: the "sip" channel

	public String getProtocol() {
		return "sip";
	}

	public String getListenAddress() {
		return address;
	}

	public int getListenPort() {
		return port;
	}

	public boolean isEnabled() {
		return true;
	}

	// ServerMBean and NetworkAccessPointMBean: the server and its channel never change

	public void addBeanUpdateListener(BeanUpdateListener listener) {
	}
}
