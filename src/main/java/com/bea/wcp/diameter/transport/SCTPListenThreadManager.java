/*
 * Starts and keeps SCTP listen tasks for the server's diameter-sctp access points and reshapes
 * them as configuration changes. start() groups the access points, then creates, binds and records
 * an SCTPListenTask per group and runs each on a ServerThread in one thread group. The manager
 * listens for bean updates on the server and on each access point it handles; activateUpdate()
 * stops the task holding a removed or changed access point and restarts the rest. The tasks list
 * is the state shared by startup, updates and stop().
 */
package com.bea.wcp.diameter.transport;

import com.bea.wcp.diameter.provider.WlssProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateFailedException;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.management.configuration.NetworkAccessPointMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.server.channels.ServerThread;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

public class SCTPListenThreadManager implements BeanUpdateListener {

	private List<SCTPListenTask> tasks = new ArrayList<SCTPListenTask>();

	private static final DebugCategory DEBUG = Debug
			.getCategory("wlss.Diameter");

	/**
	 * Kernel identity, obtained through a privileged action, used to reach the running server's
	 * configuration bean.
	 */
	private static final AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject) AccessController
			.doPrivileged(PrivilegedActions.getKernelIdentityAction());

	private final ThreadGroup group = new ThreadGroup("SCTPListenThreadManager");

	private final WlssProvider provider;

	public SCTPListenThreadManager(WlssProvider provider) {
		this.provider = provider;
		// Registering on the server bean lets access points added or removed later reach
		// activateUpdate.
		ManagementService.getRuntimeAccess(KERNEL_ID).getServer()
				.addBeanUpdateListener(this);
	}

	public void start() throws IOException {
		ServerMBean server = ManagementService.getRuntimeAccess(KERNEL_ID)
				.getServer();

		NetworkAccessPointMBean[] mbeans = server.getNetworkAccessPoints();

		List<NetworkAccessPointMBean[]> groups = groupSctpNaps(mbeans);

		// start an SCTP listen task for each group of naps.
		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("Will start : " + groups.size()
					+ " SCTP listen threads");
		}
		// If a group fails to start, the tasks already started are stopped before the exception is
		// rethrown; grouping errors such as an unresolvable address are thrown earlier, before
		// anything has started.
		try {
			for (NetworkAccessPointMBean[] group : groups) {
				this.startDiameterChannel(group);
			}
		} catch (IOException e) {
			this.stop();
			throw e;
		}

	}

	/**
	 * The wlss.diameter.sctp.nomh property decides between one task per access point and
	 * port-based multi-homed groups.
	 */
	private static List<NetworkAccessPointMBean[]> groupSctpNaps(
			NetworkAccessPointMBean[] mbeans) throws UnknownHostException {
		if (noMh) {
			return groupSctpNapsNoMh(mbeans);
		} else {
			return groupSctpNapsMh(mbeans);
		}
	}

	private static List<NetworkAccessPointMBean[]> groupSctpNapsMh(
			NetworkAccessPointMBean[] mbeans) throws UnknownHostException {
		List<NetworkAccessPointMBean[]> notMh = new ArrayList<NetworkAccessPointMBean[]>();
		Map<Integer, List<NetworkAccessPointMBean>> byPort = new HashMap<Integer, List<NetworkAccessPointMBean>>();

		for (NetworkAccessPointMBean mbean : mbeans) {
			if (mbean.getProtocol().equalsIgnoreCase("diameter-sctp")) {
				if (!ipAny(mbean.getListenAddress())) {
					// group based on port just like multi-homing
					int port = mbean.getListenPort();
					List<NetworkAccessPointMBean> list = byPort.get(port);
					if (list == null) {
						list = new ArrayList<NetworkAccessPointMBean>();
					}
					list.add(mbean);
					byPort.put(port, list);
				} else {
					// do this if the address is "ANY".
					notMh.add(new NetworkAccessPointMBean[] { mbean });

				}
			}
		}
		// put all list elements into ret.
		List<NetworkAccessPointMBean[]> ret = new ArrayList<NetworkAccessPointMBean[]>();
		ret.addAll(notMh);
		for (List<NetworkAccessPointMBean> list : byPort.values()) {
			NetworkAccessPointMBean[] beans = list
					.toArray(new NetworkAccessPointMBean[0]);
			ret.add(beans);
		}
		return ret;
	}

	private static List<NetworkAccessPointMBean[]> groupSctpNapsNoMh(
			NetworkAccessPointMBean[] mbeans) {
		List<NetworkAccessPointMBean[]> ret = new ArrayList<NetworkAccessPointMBean[]>();
		for (NetworkAccessPointMBean mbean : mbeans) {
			if (mbean.getProtocol().equalsIgnoreCase("diameter-sctp")) {
				ret.add(new NetworkAccessPointMBean[] { mbean });
			}
		}
		return ret;
	}

	/**
	 * Resolves the address, which may be a host name needing a lookup, and reports whether it is
	 * the wildcard address.
	 */
	private static boolean ipAny(String addr) throws UnknownHostException {
		InetAddress add = InetAddress.getByName(addr);
		return add.isAnyLocalAddress();
	}

	/**
	 * Only enabled access points are bound, but listeners go on all given beans, so enabling one
	 * later still reaches activateUpdate. On failure the exception is rethrown before the task is
	 * recorded; the other tasks keep running.
	 */
	private void startDiameterChannel(NetworkAccessPointMBean[] mbeans)
			throws IOException {
		NetworkAccessPointMBean[] enabledMBeans = getEnabledNaps(mbeans);

		// Nothing is started when none of the naps are enabled.
		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("Staring Diameter channel for :"
					+ Arrays.asList(enabledMBeans));
		}
		if (enabledMBeans.length > 0) {
			SCTPListenTask task;
			// construct an SCTP listen task for accepting new connections on
			// these naps
			try {
				task = new SCTPListenTask(enabledMBeans, this.provider
						.getNode(), this);

				// bind to any addresses configured.
				task.bind();
			} catch (IOException e) {
				if (DEBUG.isEnabled()) {
					com.bea.wcp.sip.util.Debug.pd("Error starting SCTP channel", e);
				}
				throw e;
			}
			// The task is recorded before its thread starts, so stop() and activateUpdate() can
			// already find it.
			tasks.add(task);

			Thread t = new ServerThread(group, task, task.getName());
			t.start();
		}

		addBeanUpdateListener(mbeans);
	}

	private void addBeanUpdateListener(NetworkAccessPointMBean[] mbeans)
			throws IOException {
		for (NetworkAccessPointMBean mbean : mbeans) {
			mbean.addBeanUpdateListener(this);
		}
	}

	/**
	 * Updates are never rejected; all the work happens in activateUpdate.
	 */
	public void prepareUpdate(BeanUpdateEvent beanUpdateEvent)
			throws BeanUpdateRejectedException {
	}

	public void activateUpdate(BeanUpdateEvent event)
			throws BeanUpdateFailedException {
		BeanUpdateEvent.PropertyUpdate[] changes = event.getUpdateList();
		for (int i = 0; i < changes.length; i++) {
			if (event.getSourceBean() instanceof ServerMBean) {
				// An added, enabled access point is started in a task of its own, not merged into
				// an existing port group.
				if (changes[i].getAddedObject() instanceof NetworkAccessPointMBean) {
					NetworkAccessPointMBean nap = (NetworkAccessPointMBean) changes[i]
							.getAddedObject();
					try {
						if (nap.isEnabled()) {
							startDiameterChannel(new NetworkAccessPointMBean[] { nap });
						}
					} catch (IOException e) {
						if (DEBUG.isEnabled()) {
							com.bea.wcp.sip.util.Debug
									.say("Exception in startDiameterChannel(): "
											+ e.toString());
						}
					}
				} else if (changes[i].getRemovedObject() instanceof NetworkAccessPointMBean) {
					// stop the channel listening for this network access point
					// by closing it.
					NetworkAccessPointMBean nap = (NetworkAccessPointMBean) changes[i]
							.getRemovedObject();
					// Breaking right after the stop matters: stopDiameterChannel changes tasks,
					// and going on with this for-each over the modified ArrayList would throw
					// ConcurrentModificationException.
					for (SCTPListenTask t : tasks) {
						if (contains(t, nap)) {
							if (DEBUG.isEnabled()) {
								com.bea.wcp.sip.util.Debug.say("Stopping :" + t.getName());
							}
							// stop this channel but ensure that the others keep
							// listening.
							stopDiameterChannel(t, nap);
							break;
						}
					}
				}
			} // event source is a ServerMBean
			else if (event.getSourceBean() instanceof NetworkAccessPointMBean) {
				// A change to an access point's own properties stops the task holding it, which
				// restarts that task's other enabled points without it.
				NetworkAccessPointMBean nap = (NetworkAccessPointMBean) event
						.getSourceBean();
				try {
					// stop and restart this nap.
					for (SCTPListenTask t : tasks) {
						if (contains(t, nap)) {
							if (DEBUG.isEnabled()) {
								com.bea.wcp.sip.util.Debug.say("Stopping :" + t.getName());
							}
							// stop this channel but ensure that the others
							// keep listening.
							stopDiameterChannel(t, nap);
							break;
						}
					}
					if (nap.isEnabled()) {
						// An update on an enabled access point starts a new single-access-point
						// task for it, once its old task is stopped.
						this
								.startDiameterChannel(new NetworkAccessPointMBean[] { nap });
					}
				} catch (IOException e) {
					if (DEBUG.isEnabled()) {
						com.bea.wcp.sip.util.Debug
								.say("Exception in startDiameterChannel(): "
										+ e.toString());
					}
				}

			}
		}

	}

	/**
	 * Stops the whole task, since its channel is not unbound one address at a time, and starts a
	 * new task over the remaining enabled access points. Example: a task over A, B and C losing C
	 * is closed and replaced by one over A and B. A failed restart is only logged, leaving those
	 * points with no task.
	 */
	private void stopDiameterChannel(SCTPListenTask t,
			NetworkAccessPointMBean nap) {
		t.stop();
		tasks.remove(t);
		NetworkAccessPointMBean[] remaining = remove(t
				.getNetworkAccessPointMBeans(), nap);
		if (remaining.length > 0) {
			// restart diameter channel with the remaining naps.
			try {
				restartDiameterChannel(remaining);
			} catch (IOException e) {
				if (DEBUG.isEnabled()) {
					com.bea.wcp.sip.util.Debug.say("Exception in stopDiameterChannel(): "
							+ e.toString());
				}
			}
		}
	}

	/**
	 * Keeps the enabled access points in their given order; an empty result means none is enabled.
	 */
	private NetworkAccessPointMBean[] getEnabledNaps(
			NetworkAccessPointMBean[] naps) {
		// keep only the enabled naps.
		List<NetworkAccessPointMBean> enabled = new ArrayList<NetworkAccessPointMBean>(
				naps.length);
		for (NetworkAccessPointMBean mBean : naps) {
			if (mBean.isEnabled()) {
				enabled.add(mBean);
			}
		}
		NetworkAccessPointMBean[] enabledMBeans = enabled
				.toArray(new NetworkAccessPointMBean[enabled.size()]);
		return enabledMBeans;
	}

	private void restartDiameterChannel(
			NetworkAccessPointMBean[] remaining) throws IOException {
		// send in only enabled naps.
		NetworkAccessPointMBean[] enabledMBeans = getEnabledNaps(remaining);
		if (DEBUG.isEnabled()) {
			com.bea.wcp.sip.util.Debug.say("Restaring diameter channel for :"
					+ Arrays.asList(enabledMBeans));
		}
		startDiameterChannel(enabledMBeans);
	}

	private static NetworkAccessPointMBean[] remove(
			NetworkAccessPointMBean[] naps, NetworkAccessPointMBean nap) {
		// Capacity is one less than the input because the callers first checked with contains()
		// that nap is in the array; matching uses equals().
		List<NetworkAccessPointMBean> list = new ArrayList<NetworkAccessPointMBean>(
				naps.length - 1);
		for (NetworkAccessPointMBean bean : naps) {
			if (!bean.equals(nap)) {
				list.add(bean);
			}
		}
		return list.toArray(new NetworkAccessPointMBean[0]);
	}

	/**
	 * Matches by equals() against the access points the task was built with.
	 */
	private boolean contains(SCTPListenTask t, NetworkAccessPointMBean bean) {
		NetworkAccessPointMBean[] naps = t.getNetworkAccessPointMBeans();
		for (NetworkAccessPointMBean nap : naps) {
			if (nap.equals(bean)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * prepareUpdate changes no state, so there is nothing to roll back.
	 */
	public void rollbackUpdate(BeanUpdateEvent beanUpdateEvent) {
	}

	public final static String IGNORE_MULTIHOMING = "wlss.diameter.sctp.nomh";
	/**
	 * Boolean.valueOf yields true only for "true", ignoring case; any other value keeps
	 * multi-homed grouping.
	 */
	private static final boolean noMh = Boolean.valueOf(System.getProperty(IGNORE_MULTIHOMING,
			"false"));

	/**
	 * Closes each recorded task's channel, ending its accept loop; the tasks stay in the list.
	 */
	public void stop() {
		for (SCTPListenTask t : tasks) {
			t.stop();
		}

	}

	/**
	 * The thread group holding every listen thread this manager starts.
	 */
	public ThreadGroup getThreadGroup() {
		return this.group;
	}
}
