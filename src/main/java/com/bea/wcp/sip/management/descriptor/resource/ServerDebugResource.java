package com.bea.wcp.sip.management.descriptor.resource;

import com.bea.wcp.sip.i18n.ResourceLogger;
import com.bea.wcp.sip.i18n.ResourceTextTextFormatter;
import com.bea.wcp.sip.management.descriptor.beans.ServerBean;
import com.bea.wcp.sip.management.descriptor.beans.ServerDebugAttributeBean;
import com.bea.wcp.sip.management.descriptor.beans.ServerDebugBean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.AccessController;

import weblogic.application.ModuleException;
import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateFailedException;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.descriptor.DescriptorBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.extension.Resource;
import weblogic.management.provider.ManagementService;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.sip.util.WebLogicRuntime;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

public class ServerDebugResource implements Resource, BeanUpdateListener,
		PropertyChangeListener {

	private static final WebLogicRuntime runtime = WebLogicRuntime
			.getWebLogicRuntime();
	public static final ResourceTextTextFormatter textFormatter = new ResourceTextTextFormatter();

	public static final String SERVERDEBUG_RESOURCE_NAME = "serverdebug";
	/**
	 * Kernel identity, used to read the domain's server list in initialize().
	 */
	private static final AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject) AccessController
			.doPrivileged(PrivilegedActions.getKernelIdentityAction());
	/**
	 * Fixed when the instance is built and used to select this server's entry in every method.
	 */
	private final String serverName = runtime.getRuntimeAccess().getServer()
			.getName();

	/**
	 * These are static and shared by every instance. Each initialize() or activate() call replaces
	 * what earlier calls stored.
	 */
	private static ServerDebugBean serverDebugBean;
	private static ServerBean serverBean;

	private static final DebugCategory DEBUG = Debug
			.getCategory("wlss.Admin");

	/**
	 * Stores the debug configuration and makes sure every server of the
	 * domain has an entry in it.
	 * 
	 * @param configuration
	 * @throws ModuleException
	 */

	public void initialize(DescriptorBean configuration)
			throws ModuleException {
		if (DEBUG.isEnabled())
			Debug.say("ServerDebug initialize() ....SipServerResource.getSipServerBean()="
					+ SipServerResource.getSipServerBean());
		ResourceLogger.logServerDebugResourceInitializing(configuration
				.getClass().getName());
		assert configuration instanceof ServerDebugBean;
		assert configuration != null;
		serverDebugBean = (ServerDebugBean) configuration;

		// check if debug bean exists for each server
		ServerMBean[] domainServers = ManagementService.getRuntimeAccess(
				KERNEL_ID).getDomain().getServers();

		for (ServerMBean server : domainServers) {

			// With assertions disabled, a null configuration ends the loop without creating any
			// entries.
			if (serverDebugBean == null)
				break;
			ServerBean serverBean = serverDebugBean.lookupServer(server
					.getName());
			// Existing entries are left as they are. Only missing servers get a new entry.
			if (serverBean == null)
				serverDebugBean.createServer(server.getName());

		}
	}

	/**
	 * Called whenever a deployment event must be prepared.
	 * 
	 * @throws ModuleException
	 */

	public void prepare() throws ModuleException {
		if (DEBUG.isEnabled())
			Debug.say("SERVERDEBUG prepare() start... ");
	}

	/**
	 * Called whenever a deployment event must be activated.
	 * 
	 * @throws ModuleException
	 */

	public void activate() throws ModuleException {
		if (DEBUG.isEnabled()) {
			Debug.say("SERVERDEBUG activate() start... ");
			Debug.say("SERVERDEBUG servername:" + serverName);
		}
		// With no entry for this server, no listener is registered and all debug categories keep
		// their current state.
		serverBean = serverDebugBean.lookupServer(serverName);
		if (serverBean != null) {
			// Listening on the server entry lets attributes added later be picked up in
			// propertyChange, not only changes to existing ones.
			serverBean.addPropertyChangeListener(this);
			ServerDebugAttributeBean attribs[] = serverBean
					.getDebugAttributes();
			if (attribs.length > 0) {
				for (int i = 0; i < attribs.length; i++) {
					ServerDebugAttributeBean debugAttributeBean = attribs[i];
					// The category is set to the stored state before listening starts, so it
					// matches the descriptor even if no change ever arrives.
					Debug.getCategory(debugAttributeBean.getName()).setEnabled(
							debugAttributeBean.getState());
					debugAttributeBean.addPropertyChangeListener(this);

				}
				if (DEBUG.isEnabled())
					Debug.say("SERVERDEBUG activate() attributes populated... ");
			}
		}
	}

	/**
	 * Returns null until initialize() has run.
	 */
	public static ServerDebugBean getServerDebugBean() {
		return serverDebugBean;
	}

	/**
	 * Called whenever an undeployment event must be prepared.
	 * 
	 * @throws ModuleException
	 */

	public void unprepare() throws ModuleException {
		if (DEBUG.isEnabled())
			Debug.say("SERVERDEBUG unprepare() start... ");
	}

	/**
	 * Called whenever a deployment event must be deactivated.
	 * 
	 * @throws ModuleException
	 */

	public void deactivate() throws ModuleException {
		if (DEBUG.isEnabled())
			Debug.say("SERVERDEBUG deactivate() start... ");
	}

	/**
	 * Called just before a fully undeployed application module is removed from
	 * configuration.
	 */

	public void remove() {
		if (DEBUG.isEnabled())
			Debug.say("SERVERDEBUG remove() start... ");

	}

	/**
	 * During configuration updates, this method is called before
	 * activateUpdate() in order to verify that the config change is acceptable.
	 * 
	 */
	public void prepareUpdate(BeanUpdateEvent event)
			throws BeanUpdateRejectedException {
		if (DEBUG.isEnabled())
			Debug.say("SERVERDEBUG prepareUpdate() start... ");
		BeanUpdateEvent.PropertyUpdate[] updates = event.getUpdateList();
		for (int i = 0; i < updates.length; i++) {
			BeanUpdateEvent.PropertyUpdate update = updates[i];
			if (!update.getPropertyName().equals("Beans"))
				continue;
		}

	}

	/**
	 * During configuration updates, this method is called to perform the update.
	 * Applies the debug states of this server's attributes and re-registers
	 * the change listeners on them.
	 * 
	 */

	public void activateUpdate(BeanUpdateEvent event)
			throws BeanUpdateFailedException {
		if (DEBUG.isEnabled())
			Debug.say("SERVERDEBUG activateUpdate() start... ");

		DescriptorBean changedBean = event.getSourceBean();
		if (DEBUG.isEnabled())
			Debug.say("SERVERDEBUG activateUpdate() changedbean :"
					+ changedBean);
		// Assumes the update source is the ServerDebugBean and that it holds an entry for this
		// server.
		ServerDebugBean debugBean = (ServerDebugBean) changedBean;
		ServerBean changedServerBean = debugBean.lookupServer(serverName);
		ServerDebugAttributeBean attribs[] = changedServerBean
				.getDebugAttributes();
		if (attribs.length > 0) {
			for (int i = 0; i < attribs.length; i++) {
				ServerDebugAttributeBean debugAttributeBean = attribs[i];
				Debug.getCategory(debugAttributeBean.getName()).setEnabled(
						debugAttributeBean.getState());
				// Unregister desc. change listeners if any present
				try {
					// Removing before re-adding is meant to leave this resource registered once
					// per attribute, however many updates arrive.
					debugAttributeBean.removePropertyChangeListener(this);
				} catch (Exception e) {
					// A failed removal is logged whether or not debugging is enabled, and the
					// listener is still added afterwards.
					Debug.say("SERVERDEBUG activateUpdate() listener cannot be removed for::"
							+ debugAttributeBean.getName()
							+ ":exception:"
							+ e.toString());
				}

				debugAttributeBean.addPropertyChangeListener(this);

			}
			if (DEBUG.isEnabled())
				Debug.say("SERVERDEBUG activateUpdate() update done!");
		}

	}

	/**
	 * If the update has failed, this method will be called.
	 * 
	 */

	public void rollbackUpdate(BeanUpdateEvent event) {
		if (DEBUG.isEnabled())
			Debug.say("SERVERDEBUG rollbackUpdate() start... ");
	}

	/*
	 * PropertyChangeListener interface method. Called when a
	 * ServerDebugAttribute bean or a Server bean changes properties.
	 */

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// An attribute change toggles only its own category. A server change (below) reapplies
		// every attribute of this server.
		if (evt.getSource() instanceof ServerDebugAttributeBean) {
			ServerDebugAttributeBean debugAttributeBean = (ServerDebugAttributeBean) evt
					.getSource();
			if (DEBUG.isEnabled())
				Debug.say("SERVERDEBUG propertyChange() forname:: "
						+ debugAttributeBean.getName() + "::state::"
						+ debugAttributeBean.getState());

			Debug.getCategory(debugAttributeBean.getName()).setEnabled(
					debugAttributeBean.getState());
		} else if (evt.getSource() instanceof ServerBean) {
			ServerBean changedServerBean = (ServerBean) evt.getSource();
			// Only this server's entry is applied. Changes to other servers' entries in the shared
			// descriptor are ignored here.
			if (changedServerBean.getName().equals(serverName)) {
				ServerDebugAttributeBean attribs[] = changedServerBean
						.getDebugAttributes();
				if (attribs.length > 0) {
					for (int i = 0; i < attribs.length; i++) {
						ServerDebugAttributeBean debugAttributeBean = attribs[i];
						Debug.getCategory(debugAttributeBean.getName())
								.setEnabled(debugAttributeBean.getState());
						// Unregister desc. change listeners if any present
						try {
							debugAttributeBean
									.removePropertyChangeListener(this);
						} catch (Exception e) {
							// A failed removal is logged whether or not debugging is enabled, and
							// the listener is still added afterwards.
							Debug.say("SERVERDEBUG propertyChange() listener cannot be removed for::"
									+ debugAttributeBean.getName()
									+ ":exception:" + e.toString());
						}

						debugAttributeBean.addPropertyChangeListener(this);

					}
					if (DEBUG.isEnabled())
						Debug.say("SERVERDEBUG propertyChange() update done!");
				}
			}
		}
	}

}
