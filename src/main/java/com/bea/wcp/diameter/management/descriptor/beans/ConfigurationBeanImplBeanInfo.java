/*
 * Builds the java.beans metadata that describes the Diameter node configuration bean: one bean
 * descriptor, one property descriptor per configuration attribute, and method descriptors for the
 * create and destroy methods of its child beans. Each build method fills a map supplied by the
 * caller, skips any key already present, and then hands the same map to the superclass so
 * inherited entries are added afterwards. The inherited readOnly flag governs both halves. When it
 * is true, no setter is registered for any property and no factory method descriptors are added,
 * so tools see the bean as inspect-only.
 */
package com.bea.wcp.diameter.management.descriptor.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Map;

import weblogic.management.internal.mbean.BeanInfoHelper;

/**
 * <CODE>ConfigurationBeanImplBeanInfo</CODE> is the implementation
 * of the <CODE>java.beans.BeanInfo</CODE> interface specific for
 * <CODE>ConfigurationBeanImpl</CODE>.
 * The <CODE>BeanInfo</CODE> object is used for exploring
 * the functionality of <CODE>ConfigurationBeanImpl</CODE> objects via the Java Reflections API.
 */

public class ConfigurationBeanImplBeanInfo extends DiameterDescriptorBeanImplBeanInfo {

	/**
	 * Passes the read-only flag and version straight to the superclass, which keeps the readOnly
	 * field that later guards every setter and factory registration here.
	 */
	public ConfigurationBeanImplBeanInfo(boolean _isReadOnly, String _version) throws IntrospectionException {
		super(_isReadOnly, _version);
	}

	/**
	 * Leaves the read-only flag and version to the superclass defaults.
	 */
	public ConfigurationBeanImplBeanInfo() throws IntrospectionException {
		super();
	}

	/**
	 * Used as the bean class of the descriptor when the implementation class cannot be resolved;
	 * it is public and not final, so any code may reassign it before descriptors are built.
	 */
	public static Class INTERFACE_CLASS = ConfigurationBean.class;

	/**
	 * Describes the bean as a whole: the implementation class, its package, a description, and the
	 * name of the management interface that the property and method descriptors below are resolved
	 * against.
	 */
	protected BeanDescriptor buildBeanDescriptor() {
		Class beanClass = null;
		// A class literal can fail at link time, for example with NoClassDefFoundError, so the
		// Throwable catch swaps in the interface class rather than letting descriptor building
		// abort.
		try {
			beanClass = ConfigurationBeanImpl.class;
		} catch (Throwable ignore) {

			beanClass = INTERFACE_CLASS;
		}

		// The null customizer means no java.beans.Customizer editor is offered for this bean.
		BeanDescriptor beanDescriptor = new BeanDescriptor(beanClass, null);

		beanDescriptor.setValue("package", "com.bea.wcp.diameter.management.descriptor.beans");
		// The same interned single-space string serves as both the standard short description and
		// the "description" attribute, so both report the same value.
		String description = new String(" ").intern();
		beanDescriptor.setShortDescription(description);
		beanDescriptor.setValue("description", description);


		// Records the interface by name even though the bean class above is normally the
		// implementation, which lets consumers reach the management interface without loading it.
		beanDescriptor.setValue("interfaceclassname", "com.bea.wcp.diameter.management.descriptor.beans.ConfigurationBean");
		beanDescriptor.setValue("generatedByWLSInfoBinder", Boolean.TRUE);

		return beanDescriptor;
	}

	/**
	 * Adds one PropertyDescriptor per configuration attribute, keyed by property name. Every
	 * getter and setter is looked up on ConfigurationBean, not on the implementation, so a renamed
	 * or missing accessor on that interface makes the PropertyDescriptor constructor throw
	 * IntrospectionException and stops the whole build.
	 */
	protected void buildPropertyDescriptors(Map descriptors) throws IntrospectionException {

		PropertyDescriptor currentResult = null;


		// Each block follows the same rule: an entry already in the map is left as is, so whoever
		// fills the map first decides the descriptor. For example, with readOnly true the Address
		// descriptor gets getAddress only and its write method is null. With readOnly false,
		// setAddress must also exist on the interface.
		if (!descriptors.containsKey("Address")) {
			String getMethod = "getAddress";
			String setMethod = null;
			if (!readOnly) {
				setMethod = "setAddress";
			}
			// A null setMethod makes the descriptor read-only instead of failing, which is how the
			// readOnly flag is honoured.
			currentResult = new PropertyDescriptor("Address", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("Address", currentResult);

			currentResult.setValue("description", "<p>The DNS name or IP address of the node.</p> ");
		}

		if (!descriptors.containsKey("AllowDynamicPeers")) {
			String getMethod = "getAllowDynamicPeers";
			String setMethod = null;
			if (!readOnly) {
				setMethod = "setAllowDynamicPeers";
			}
			currentResult = new PropertyDescriptor("AllowDynamicPeers", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("AllowDynamicPeers", currentResult);

			currentResult.setValue("description", "<p>Specifies whether dynamic peers are permitted.</p> ");
		}

		// Child collections never receive a setter, even when the bean is writable. Their contents
		// change only through the creator and destroyer methods named below, which
		// fillinFactoryMethodInfos describes under the same property name.
		if (!descriptors.containsKey("Applications")) {
			String getMethod = "getApplications";
			String setMethod = null;

			currentResult = new PropertyDescriptor("Applications", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("Applications", currentResult);

			currentResult.setValue("description", " ");


			// "containment" marks the children as owned by this bean, so they are created and
			// removed through this bean instead of being assigned.
			currentResult.setValue("relationship", "containment");

			currentResult.setValue("creator", "createApplication");

			currentResult.setValue("destroyer", "destroyApplication");
		}

		if (!descriptors.containsKey("DebugEnabled")) {
			String getMethod = "getDebugEnabled";
			String setMethod = null;
			if (!readOnly) {
				setMethod = "setDebugEnabled";
			}
			currentResult = new PropertyDescriptor("DebugEnabled", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("DebugEnabled", currentResult);

			currentResult.setValue("description", "<p>Specifies whether debug messages are enabled.</p> ");
		}

		// A single contained child rather than a collection, yet it is managed the same way: no
		// setter, plus createDefaultRoute and destroyDefaultRoute.
		if (!descriptors.containsKey("DefaultRoute")) {
			String getMethod = "getDefaultRoute";
			String setMethod = null;

			currentResult = new PropertyDescriptor("DefaultRoute", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("DefaultRoute", currentResult);

			currentResult.setValue("description", "<p>The route used when a request does not match a configured route.</p> ");


			currentResult.setValue("relationship", "containment");

			currentResult.setValue("destroyer", "destroyDefaultRoute");

			currentResult.setValue("creator", "createDefaultRoute");
		}

		if (!descriptors.containsKey("Host")) {
			String getMethod = "getHost";
			String setMethod = null;
			if (!readOnly) {
				setMethod = "setHost";
			}
			currentResult = new PropertyDescriptor("Host", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("Host", currentResult);

			currentResult.setValue("description", "<p>The host identity.</p> ");
		}

		if (!descriptors.containsKey("IncludeOriginStateId")) {
			String getMethod = "getIncludeOriginStateId";
			String setMethod = null;
			if (!readOnly) {
				setMethod = "setIncludeOriginStateId";
			}
			currentResult = new PropertyDescriptor("IncludeOriginStateId", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("IncludeOriginStateId", currentResult);

			currentResult.setValue("description", "<p>Specified whether Origin-State-Id AVP is included in each request.</p> ");
		}

		if (!descriptors.containsKey("KeystoreId")) {
			String getMethod = "getKeystoreId";
			String setMethod = null;
			if (!readOnly) {
				setMethod = "setKeystoreId";
			}
			currentResult = new PropertyDescriptor("KeystoreId", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("KeystoreId", currentResult);

			currentResult.setValue("description", "<p>Specifies whether keystore is provisioned.</p> ");
		}

		if (!descriptors.containsKey("MaxRequestAttempts")) {
			String getMethod = "getMaxRequestAttempts";
			String setMethod = null;
			if (!readOnly) {
				setMethod = "setMaxRequestAttempts";
			}
			currentResult = new PropertyDescriptor("MaxRequestAttempts", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("MaxRequestAttempts", currentResult);

			currentResult.setValue("description", "<p>The number of times to try a request before giving up.</p> ");
		}

		// Contained message-logging settings, kept as a child bean next to the plain
		// MessageDebugEnabled flag that follows.
		if (!descriptors.containsKey("MessageDebug")) {
			String getMethod = "getMessageDebug";
			String setMethod = null;

			currentResult = new PropertyDescriptor("MessageDebug", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("MessageDebug", currentResult);

			currentResult.setValue("description", "<p>Diameter Specific MessageDebugBean used to configure message logging.</p> ");


			currentResult.setValue("relationship", "containment");

			currentResult.setValue("creator", "createMessageDebug");

			currentResult.setValue("destroyer", "destroyMessageDebug");
		}

		if (!descriptors.containsKey("MessageDebugEnabled")) {
			String getMethod = "getMessageDebugEnabled";
			String setMethod = null;
			if (!readOnly) {
				setMethod = "setMessageDebugEnabled";
			}
			currentResult = new PropertyDescriptor("MessageDebugEnabled", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("MessageDebugEnabled", currentResult);

			currentResult.setValue("description", "<p>Specifies whether diameter message tracing is enabled.</p> ");

			// Flags the boolean MessageDebugEnabled property as deprecated while leaving it
			// readable and, when writable, settable; the MessageDebug child above is the contained
			// bean that configures message logging.
			currentResult.setValue("deprecated", " ");
		}

		// Name is always read-only: no setter is registered whatever readOnly says.
		if (!descriptors.containsKey("Name")) {
			String getMethod = "getName";
			String setMethod = null;

			currentResult = new PropertyDescriptor("Name", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("Name", currentResult);

			currentResult.setValue("description", "<p>The alphanumeric name of this node configuration.</p> ");
		}

		if (!descriptors.containsKey("PeerRetryDelay")) {
			String getMethod = "getPeerRetryDelay";
			String setMethod = null;
			if (!readOnly) {
				setMethod = "setPeerRetryDelay";
			}
			currentResult = new PropertyDescriptor("PeerRetryDelay", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("PeerRetryDelay", currentResult);

			currentResult.setValue("description", "<p>The number of seconds between retries to peer nodes.</p> ");
		}

		// Peers uses the same containment pattern as Applications; its creator name covers both
		// createPeer overloads described in fillinFactoryMethodInfos.
		if (!descriptors.containsKey("Peers")) {
			String getMethod = "getPeers";
			String setMethod = null;

			currentResult = new PropertyDescriptor("Peers", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("Peers", currentResult);

			currentResult.setValue("description", " ");


			currentResult.setValue("relationship", "containment");

			currentResult.setValue("creator", "createPeer");

			currentResult.setValue("creator", "createPeer");

			currentResult.setValue("destroyer", "destroyPeer");
		}

		if (!descriptors.containsKey("Port")) {
			String getMethod = "getPort";
			String setMethod = null;
			if (!readOnly) {
				setMethod = "setPort";
			}
			currentResult = new PropertyDescriptor("Port", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("Port", currentResult);

			currentResult.setValue("description", "<p>The listen port of the node.</p> ");
		}

		if (!descriptors.containsKey("Realm")) {
			String getMethod = "getRealm";
			String setMethod = null;
			if (!readOnly) {
				setMethod = "setRealm";
			}
			currentResult = new PropertyDescriptor("Realm", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("Realm", currentResult);

			currentResult.setValue("description", "<p>The realm name for which the node is responsible.</p> ");
		}

		if (!descriptors.containsKey("RequestTimeout")) {
			String getMethod = "getRequestTimeout";
			String setMethod = null;
			if (!readOnly) {
				setMethod = "setRequestTimeout";
			}
			currentResult = new PropertyDescriptor("RequestTimeout", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("RequestTimeout", currentResult);

			currentResult.setValue("description", "<p>The number of milliseconds to wait for an answer before timing out</p> ");
		}

		// Routes names destroyRoute as destroyer and createRoute as creator, matching the
		// overloads registered later for the "Routes" property.
		if (!descriptors.containsKey("Routes")) {
			String getMethod = "getRoutes";
			String setMethod = null;

			currentResult = new PropertyDescriptor("Routes", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("Routes", currentResult);

			currentResult.setValue("description", " ");


			currentResult.setValue("relationship", "containment");

			currentResult.setValue("destroyer", "destroyRoute");

			currentResult.setValue("creator", "createRoute");

			currentResult.setValue("creator", "createRoute");
		}

		if (!descriptors.containsKey("SctpEnabled")) {
			String getMethod = "getSctpEnabled";
			String setMethod = null;
			if (!readOnly) {
				setMethod = "setSctpEnabled";
			}
			currentResult = new PropertyDescriptor("SctpEnabled", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("SctpEnabled", currentResult);

			currentResult.setValue("description", "<p>Specifies whether SCTP is enabled.</p> ");
		}

		if (!descriptors.containsKey("SupportedVendorIds")) {
			String getMethod = "getSupportedVendorIds";
			String setMethod = null;
			if (!readOnly) {
				setMethod = "setSupportedVendorIds";
			}
			currentResult = new PropertyDescriptor("SupportedVendorIds", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("SupportedVendorIds", currentResult);

			currentResult.setValue("description", "<p>Provision Supported-Vendor-Id for undefined AVPs.</p> ");
		}

		// Targets is an ordinary settable property, unlike the contained collections, so writable
		// mode registers setTargets.
		if (!descriptors.containsKey("Targets")) {
			String getMethod = "getTargets";
			String setMethod = null;
			if (!readOnly) {
				setMethod = "setTargets";
			}
			currentResult = new PropertyDescriptor("Targets", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("Targets", currentResult);

			currentResult.setValue("description", "<p>The list of targets for this node.</p> ");
		}

		if (!descriptors.containsKey("TlsEnabled")) {
			String getMethod = "getTlsEnabled";
			String setMethod = null;
			if (!readOnly) {
				setMethod = "setTlsEnabled";
			}
			currentResult = new PropertyDescriptor("TlsEnabled", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("TlsEnabled", currentResult);

			currentResult.setValue("description", "<p>Specifies whether TLS is enabled.</p> ");
		}

		if (!descriptors.containsKey("TruststoreId")) {
			String getMethod = "getTruststoreId";
			String setMethod = null;
			if (!readOnly) {
				setMethod = "setTruststoreId";
			}
			currentResult = new PropertyDescriptor("TruststoreId", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("TruststoreId", currentResult);

			currentResult.setValue("description", "<p>Specifies whether password is provisioned.</p> ");
		}

		if (!descriptors.containsKey("WatchdogTimeout")) {
			String getMethod = "getWatchdogTimeout";
			String setMethod = null;
			if (!readOnly) {
				setMethod = "setWatchdogTimeout";
			}
			currentResult = new PropertyDescriptor("WatchdogTimeout", ConfigurationBean.class, getMethod, setMethod);

			descriptors.put("WatchdogTimeout", currentResult);

			currentResult.setValue("description", "<p>The number of seconds for the Diameter Tw watchdog timer.</p> ");
		}



		// The superclass runs last, so the entries added above are already in the map when
		// inherited properties are contributed.
		super.buildPropertyDescriptors(descriptors);
	}

	/**
	 * Describes the create and destroy methods of each contained child, tagging each with role
	 * "factory" and with the property it manages. Every method is fetched by exact name and
	 * parameter types from ConfigurationBean, so if any signature changes there, getMethod throws
	 * NoSuchMethodException, which propagates out of buildMethodDescriptors.
	 */
	private void fillinFactoryMethodInfos(Map descriptors)
	throws IntrospectionException,
	NoSuchMethodException {
		MethodDescriptor currentResult;

		// The empty Class array selects the no-argument overload.
		Method createMessageDebugMethod = ConfigurationBean.class.getMethod("createMessageDebug",
		 new Class[] {
		});
		// Descriptors are keyed by BeanInfoHelper.buildMethodKey rather than by bare name, so an
		// entry another builder already stored under the same key is kept.
		String createMessageDebugKey = BeanInfoHelper.buildMethodKey(createMessageDebugMethod);
		if (!descriptors.containsKey(createMessageDebugKey)) {
			// A null ParameterDescriptor array means no per-parameter metadata is given.
			currentResult = new MethodDescriptor(createMessageDebugMethod, null);
			descriptors.put(createMessageDebugKey, currentResult);
			currentResult.setValue("description", " ");
			currentResult.setValue("role", "factory");
			currentResult.setValue("property", "MessageDebug");
		}

		// Destroyers take the child bean itself as their single argument, so the lookup must name
		// MessageDebugBean exactly.
		Method destroyMessageDebugMethod = ConfigurationBean.class.getMethod("destroyMessageDebug",
		 new Class[] {
		MessageDebugBean.class});
		String destroyMessageDebugKey = BeanInfoHelper.buildMethodKey(destroyMessageDebugMethod);
		if (!descriptors.containsKey(destroyMessageDebugKey)) {
			currentResult = new MethodDescriptor(destroyMessageDebugMethod, null);
			descriptors.put(destroyMessageDebugKey, currentResult);
			currentResult.setValue("description", " ");
			// Destroyers are also tagged "factory"; the "property" value is what ties each of them
			// back to the containment property built earlier.
			currentResult.setValue("role", "factory");
			currentResult.setValue("property", "MessageDebug");

		}

		// createApplication is looked up only in its String-argument form; no no-argument variant
		// is described for applications.
		Method createApplicationMethod = ConfigurationBean.class.getMethod("createApplication",
		 new Class[] {
		String.class});
		String createApplicationKey = BeanInfoHelper.buildMethodKey(createApplicationMethod);
		if (!descriptors.containsKey(createApplicationKey)) {
			currentResult = new MethodDescriptor(createApplicationMethod, null);
			descriptors.put(createApplicationKey, currentResult);
			currentResult.setValue("description", " ");
			currentResult.setValue("role", "factory");
			currentResult.setValue("property", "Applications");
		}

		Method destroyApplicationMethod = ConfigurationBean.class.getMethod("destroyApplication",
		 new Class[] {
		ApplicationBean.class});
		String destroyApplicationKey = BeanInfoHelper.buildMethodKey(destroyApplicationMethod);
		if (!descriptors.containsKey(destroyApplicationKey)) {
			currentResult = new MethodDescriptor(destroyApplicationMethod, null);
			descriptors.put(destroyApplicationKey, currentResult);
			currentResult.setValue("description", " ");
			currentResult.setValue("role", "factory");
			currentResult.setValue("property", "Applications");

		}

		// Peers have two creators: this no-argument one and the String-argument one below. Each is
		// looked up by its own parameter list and stored under the key built from that Method.
		Method createPeerMethod = ConfigurationBean.class.getMethod("createPeer",
		 new Class[] {
		});
		String createPeerKey = BeanInfoHelper.buildMethodKey(createPeerMethod);
		if (!descriptors.containsKey(createPeerKey)) {
			currentResult = new MethodDescriptor(createPeerMethod, null);
			descriptors.put(createPeerKey, currentResult);
			currentResult.setValue("description", " ");
			currentResult.setValue("role", "factory");
			currentResult.setValue("property", "Peers");
		}

		// The String-argument overload of createPeer, registered separately from the no-argument
		// one, both under the "Peers" property.
		Method createNamedPeerMethod = ConfigurationBean.class.getMethod("createPeer",
		 new Class[] {
		String.class});
		String createNamedPeerKey = BeanInfoHelper.buildMethodKey(createNamedPeerMethod);
		if (!descriptors.containsKey(createNamedPeerKey)) {
			currentResult = new MethodDescriptor(createNamedPeerMethod, null);
			descriptors.put(createNamedPeerKey, currentResult);
			currentResult.setValue("description", " ");
			currentResult.setValue("role", "factory");
			currentResult.setValue("property", "Peers");
		}

		Method destroyPeerMethod = ConfigurationBean.class.getMethod("destroyPeer",
		 new Class[] {
		PeerBean.class});
		String destroyPeerKey = BeanInfoHelper.buildMethodKey(destroyPeerMethod);
		if (!descriptors.containsKey(destroyPeerKey)) {
			currentResult = new MethodDescriptor(destroyPeerMethod, null);
			descriptors.put(destroyPeerKey, currentResult);
			currentResult.setValue("description", " ");
			currentResult.setValue("role", "factory");
			currentResult.setValue("property", "Peers");

		}

		Method createRouteMethod = ConfigurationBean.class.getMethod("createRoute",
		 new Class[] {
		});
		String createRouteKey = BeanInfoHelper.buildMethodKey(createRouteMethod);
		if (!descriptors.containsKey(createRouteKey)) {
			currentResult = new MethodDescriptor(createRouteMethod, null);
			descriptors.put(createRouteKey, currentResult);
			currentResult.setValue("description", " ");
			currentResult.setValue("role", "factory");
			currentResult.setValue("property", "Routes");
		}

		// Same pairing as for peers: a String-argument createRoute alongside the no-argument one,
		// both under "Routes".
		Method createNamedRouteMethod = ConfigurationBean.class.getMethod("createRoute",
		 new Class[] {
		String.class});
		String createNamedRouteKey = BeanInfoHelper.buildMethodKey(createNamedRouteMethod);
		if (!descriptors.containsKey(createNamedRouteKey)) {
			currentResult = new MethodDescriptor(createNamedRouteMethod, null);
			descriptors.put(createNamedRouteKey, currentResult);
			currentResult.setValue("description", " ");
			currentResult.setValue("role", "factory");
			currentResult.setValue("property", "Routes");
		}

		Method destroyRouteMethod = ConfigurationBean.class.getMethod("destroyRoute",
		 new Class[] {
		RouteBean.class});
		String destroyRouteKey = BeanInfoHelper.buildMethodKey(destroyRouteMethod);
		if (!descriptors.containsKey(destroyRouteKey)) {
			currentResult = new MethodDescriptor(destroyRouteMethod, null);
			descriptors.put(destroyRouteKey, currentResult);
			currentResult.setValue("description", " ");
			currentResult.setValue("role", "factory");
			currentResult.setValue("property", "Routes");

		}

		// The default route has one creator and one destroyer, matching its single-child
		// containment property.
		Method createDefaultRouteMethod = ConfigurationBean.class.getMethod("createDefaultRoute",
		 new Class[] {
		});
		String createDefaultRouteKey = BeanInfoHelper.buildMethodKey(createDefaultRouteMethod);
		if (!descriptors.containsKey(createDefaultRouteKey)) {
			currentResult = new MethodDescriptor(createDefaultRouteMethod, null);
			descriptors.put(createDefaultRouteKey, currentResult);
			currentResult.setValue("description", " ");
			currentResult.setValue("role", "factory");
			currentResult.setValue("property", "DefaultRoute");
		}

		Method destroyDefaultRouteMethod = ConfigurationBean.class.getMethod("destroyDefaultRoute",
		 new Class[] {
		DefaultRouteBean.class});
		String destroyDefaultRouteKey = BeanInfoHelper.buildMethodKey(destroyDefaultRouteMethod);
		if (!descriptors.containsKey(destroyDefaultRouteKey)) {
			currentResult = new MethodDescriptor(destroyDefaultRouteMethod, null);
			descriptors.put(destroyDefaultRouteKey, currentResult);
			currentResult.setValue("description", " ");
			currentResult.setValue("role", "factory");
			currentResult.setValue("property", "DefaultRoute");

		}

	}

	/**
	 * Adds nothing for this bean; buildMethodDescriptors still calls it in writable mode, before
	 * the factory methods.
	 */
	private void fillinCollectionMethodInfos(Map descriptors) throws IntrospectionException, NoSuchMethodException {
	}

	/**
	 * Adds nothing for this bean, yet it is called first and in both modes.
	 */
	private void fillinFinderMethodInfos(Map descriptors) throws IntrospectionException, NoSuchMethodException {
	}

	/**
	 * Adds nothing for this bean; it runs after the finder and factory steps in both modes.
	 */
	private void fillinOperationMethodInfos(Map descriptors) throws IntrospectionException, NoSuchMethodException {
	}

	/**
	 * Finder and operation descriptors are added whether or not the bean is read-only, while
	 * collection and factory descriptors, which change the contained children, are added only when
	 * writable; the superclass adds its own last.
	 */
	protected void buildMethodDescriptors(Map descriptors) throws IntrospectionException, NoSuchMethodException {
		fillinFinderMethodInfos(descriptors);
		// In read-only mode this skip keeps every create and destroy method out of the map,
		// consistent with the setters withheld in buildPropertyDescriptors.
		if (!readOnly) {
			fillinCollectionMethodInfos(descriptors);
			fillinFactoryMethodInfos(descriptors);
		}
		fillinOperationMethodInfos(descriptors);
		super.buildMethodDescriptors(descriptors);
	}

	/**
	 * No event sets are described for this bean, and the superclass is not called, so the map is
	 * returned unchanged.
	 */
	protected void buildEventSetDescriptors(
	 Map descriptors) throws IntrospectionException {
	}

}
