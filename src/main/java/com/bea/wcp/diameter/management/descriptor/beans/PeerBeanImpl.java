/*
 * Describes one peer with five properties: Host (index 2), Address (3), Port (4), Protocol (5) and
 * WatchdogEnabled (6). The bean is keyed by Host. Setters trim strings, check Port against 0 to
 * 65535 and Protocol against "tcp" or "sctp", then report the change through _postSet with the old
 * and new values. _initializeProperty holds the defaults (null address and host, port 3588,
 * protocol "tcp", watchdog on) and is used at construction and when a property is unset. The
 * nested Helper hashes, diffs, applies updates and copies through the same getters and setters,
 * and SchemaHelper2 maps the hyphenated XML element names to the same indices.
 */
package com.bea.wcp.diameter.management.descriptor.beans;

import com.bea.wcp.diameter.management.descriptor.customizer.DiameterBeanCustomizer;

import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.beangen.LegalChecks;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;
import weblogic.descriptor.internal.AbstractSchemaHelper2;
import weblogic.descriptor.internal.Munger;
import weblogic.descriptor.internal.SchemaHelper;
import weblogic.utils.collections.CombinedIterator;

/**
 * Generated implementation of PeerBean.
 * @see PeerBean
 **/

public class PeerBeanImpl
	extends AbstractDescriptorBean
	implements PeerBean, Serializable {
	/**
	 * These fields hold the current values; whether each one was explicitly set is tracked
	 * separately by index through _isSet and _markSet.
	 */
	private String _Address;
	private String _Host;
	private int _Port;
	private String _Protocol;
	private boolean _WatchdogEnabled;
	/**
	 * Created in each constructor with this bean passed in; no other method in this class reads
	 * it.
	 */
	private DiameterBeanCustomizer _customizer;


	/**
	 * Static, so one instance is shared by all peer beans; created on first use by
	 * _getSchemaHelper2.
	 */
	private static SchemaHelper2 _schemaHelper;

	/** 
	 * Constructor.
	 **/
	public PeerBeanImpl() {
		// Checked exceptions from the customizer constructor are wrapped in
		// UndeclaredThrowableException so the constructor need not declare them; runtime
		// exceptions are rethrown unchanged.
		try {
			_customizer = new DiameterBeanCustomizer(this);
		} catch(Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				throw new UndeclaredThrowableException(e);
			}
		}
		// Runs after the customizer is created and writes the defaults listed in
		// _initializeProperty into all five fields.
		_initializeProperty(-1);

	}

	/** 
	 * Constructor.
	 **/
	public PeerBeanImpl(
		DescriptorBean parentBean,
		int parentProperty) {
		super(parentBean, parentProperty);
		try {
			_customizer = new DiameterBeanCustomizer(this);
		} catch(Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				throw new UndeclaredThrowableException(e);
			}
		}
		_initializeProperty(-1);
	}

	/**
	 * @see PeerBean
	 */
	public String getHost() {
		return _Host;
	}

	/**
	 * @see PeerBean
	 */
	public boolean isHostInherited() {
		// Host is never reported as inherited, whatever a parent bean holds.
		return false;
	}

	public boolean isHostSet() {
		// Index 2 must agree with _postSet in setHost, the case in _initializeProperty and the
		// Host entries in both helpers.
		return _isSet(2);
	}

	/**
	 * @see PeerBean#setHost(String)
	 * @param host - New value for this property.
	 */
	public void setHost(String host) {

		// Trimming means, for example, " peer1 " and "peer1" produce the same key from _getKey.
		host = (host == null) ? null : host.trim();

		String _oldVal = _Host;
		_Host = host;
		_postSet(2, _oldVal, host);
	}

	/**
	 * @see PeerBean
	 */
	public String getAddress() {
		return _Address;
	}

	/**
	 * @see PeerBean
	 */
	public boolean isAddressInherited() {
		return false;
	}

	public boolean isAddressSet() {
		return _isSet(3);
	}

	/**
	 * @see PeerBean#setAddress(String)
	 * @param address - New value for this property.
	 */
	public void setAddress(String address) {

		address = (address == null) ? null : address.trim();

		String _oldVal = _Address;
		_Address = address;
		_postSet(3, _oldVal, address);
	}

	/**
	 * @see PeerBean
	 */
	public int getPort() {
		return _Port;
	}

	/**
	 * @see PeerBean
	 */
	public boolean isPortInherited() {
		return false;
	}

	public boolean isPortSet() {
		return _isSet(4);
	}

	/**
	 * @see PeerBean#setPort(int)
	 * @param port - New value for this property.
	 */
	public void setPort(int port) {
		// Both bounds are inclusive, so 0 and 65535 fall inside the range and -1 or 65536 do not;
		// the check runs before the field is written.
		LegalChecks.checkInRange(
			"Port",
			(long) port,
			(long) 0,
			(long) 65535);
		int _oldVal = _Port;
		_Port = port;
		_postSet(4, _oldVal, port);
	}

	/**
	 * @see PeerBean
	 */
	public String getProtocol() {
		return _Protocol;
	}

	/**
	 * @see PeerBean
	 */
	public boolean isProtocolInherited() {
		return false;
	}

	public boolean isProtocolSet() {
		return _isSet(5);
	}

	/**
	 * @see PeerBean#setProtocol(String)
	 * @param protocol - New value for this property.
	 */
	public void setProtocol(String protocol) {

		// Trimming first lets " tcp " match the allowed set.
		protocol = (protocol == null) ? null : protocol.trim();

		String[] _set = { "tcp", "sctp"};
		// The value stored is the one returned by checkInEnum, not the raw argument.
		protocol = LegalChecks.checkInEnum("Protocol", protocol, _set);
		String _oldVal = _Protocol;
		_Protocol = protocol;
		_postSet(5, _oldVal, protocol);
	}

	/**
	 * @see PeerBean
	 */
	public boolean getWatchdogEnabled() {
		return _WatchdogEnabled;
	}

	/**
	 * @see PeerBean
	 */
	public boolean isWatchdogEnabledInherited() {
		return false;
	}

	public boolean isWatchdogEnabledSet() {
		return _isSet(6);
	}

	/**
	 * @see PeerBean#setWatchdogEnabled(boolean)
	 * @param watchdogEnabled - New value for this property.
	 */
	public void setWatchdogEnabled(boolean watchdogEnabled) {
		// A boolean needs no check, but the old value is still captured so _postSet gets both
		// values for index 6.
		boolean _oldVal = _WatchdogEnabled;
		_WatchdogEnabled = watchdogEnabled;
		_postSet(6, _oldVal, watchdogEnabled);
	}

	/**
	 * Returns the key for this bean.
	 */
	public Object _getKey() {

		// Host is the bean's identity, matching key index 2 and the key element name "host" in
		// SchemaHelper2.
		return getHost();

	}

	public void _validate()
		throws IllegalArgumentException {

		super._validate();

		// Host has no non-null default, so validation requires it to be marked as set.
		LegalChecks.checkIsSet("Host", isHostSet());

	}

	/**
	 * @return true if this bean has a key. 
	 */
	public boolean _hasKey() {

		return true;

	}

	/**
	 * @return true if this property is the key. 
	 */
	public boolean _isPropertyAKey(Munger.ReaderEventInfo info) {
		String elementName = info.getElementName();
		// Only names of length 4 can be "host"; "port" also has length 4 but goes to the
		// superclass. A "host" element counts as the key only when its XPath matches this bean's
		// host property path.
		switch (elementName.length()) {
			case 4 :
				if (elementName.equals("host")) {
					return info.compareXpaths(_getPropertyXpath("host"));
				} else {
					return super._isPropertyAKey(info);
				}
			default :
				return super._isPropertyAKey(info);
		}
	}

	protected void _unSet(int idx) {
		// _initializeProperty handles only indices 2 to 6; for any other index, e.g. 7, it returns
		// false and the superclass unsets it.
		if (!_initializeProperty(idx))
			super._unSet(idx);
		else
			_markSet(idx, false);

	}

	protected AbstractDescriptorBeanHelper _createHelper() {
		return new Helper(this);
	}

	public boolean _isAnythingSet() {
		return super._isAnythingSet();
	}



	/**
	 * Resets one property (propIndex > -1) or all properties to their defaults.
	 * @return true if the property was handled here
	 */
	private boolean _initializeProperty(int propIndex) {
		boolean isOneProperty = (propIndex > -1);
		if (!isOneProperty)
			propIndex = 3;
		try {
			// With -1 the switch enters at case 3, the first label, and falls through every case
			// to the break, so all five fields are reset; any new case must go below that entry
			// label or it is skipped on a full reset.
			switch (propIndex) {
				case 3 :
					_Address = null;
					// For a single index, each case returns after resetting its own field, e.g.
					// index 4 resets only Port, to 3588.
					if (isOneProperty)
						return true;
				case 2 :
					_Host = null;
					if (isOneProperty)
						return true;
				case 4 :
					_Port = 3588;
					if (isOneProperty)
						return true;
				case 5 :
					_Protocol = "tcp";
					if (isOneProperty)
						return true;
				case 6 :
					_WatchdogEnabled = true;
					if (isOneProperty)
						return true;
					break;
				default :
					break;
			}
			// Reaching here with -1 means every field was reset; with a single index it means no
			// case matched.
			if (!isOneProperty)
				return true;
			return false;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (Exception e) {
			throw (Error) new AssertionError("Impossible Exception").initCause(
				e);
		}
	}



	protected static class Helper
		extends AbstractDescriptorBeanHelper {

		private PeerBeanImpl bean;

		protected Helper(PeerBeanImpl bean) {
			super(bean);
			this.bean = bean;
		}


		public String getPropertyName(int propIndex) {
			switch (propIndex) {
				case 2 :
					return "Host";
				case 3 :
					return "Address";
				case 4 :
					return "Port";
				case 5 :
					return "Protocol";
				case 6 :
					return "WatchdogEnabled";
				default :
					return super.getPropertyName(propIndex);
			}
		}

		/**
		 * Java-side property names map to the same indices as getPropertyName; the XML element
		 * names are kept in SchemaHelper2.
		 */
		public int getPropertyIndex(String propName) {
			if (propName.equals("Address"))
				return 3;
			else if (propName.equals("Host"))
				return 2;
			else if (propName.equals("Port"))
				return 4;
			else if (propName.equals("Protocol"))
				return 5;
			else if (propName.equals("WatchdogEnabled"))
				return 6;
			else
				return super.getPropertyIndex(propName);
		}

		public Iterator getChildren() {
			// All five properties are scalars, so there are no child beans and the combined
			// iterator is empty.
			List iterators = new ArrayList();
			return new CombinedIterator(iterators);
		}

		protected long computeHashValue(CRC32 crc) {
			try {
				StringBuffer buf = new StringBuffer();
				// Each set property adds its name and value text in a fixed order: Address, Host,
				// Port, Protocol, WatchdogEnabled. E.g. with a parent value of 0 and only Port set
				// to 5000, the buffer is "Port5000".
				long superValue = super.computeHashValue(crc);
				if (superValue != 0)
					buf.append(String.valueOf(superValue));

				long childValue = 0;

				if (bean.isAddressSet()) {
					buf.append("Address");
					buf.append(String.valueOf(bean.getAddress()));
				}
				if (bean.isHostSet()) {
					buf.append("Host");
					buf.append(String.valueOf(bean.getHost()));
				}
				if (bean.isPortSet()) {
					buf.append("Port");
					buf.append(String.valueOf(bean.getPort()));
				}
				if (bean.isProtocolSet()) {
					buf.append("Protocol");
					buf.append(String.valueOf(bean.getProtocol()));
				}
				if (bean.isWatchdogEnabledSet()) {
					buf.append("WatchdogEnabled");
					buf.append(String.valueOf(bean.getWatchdogEnabled()));
				}
				// getBytes with no argument encodes with the platform default charset before the
				// CRC update.
				crc.update(buf.toString().getBytes());
				return crc.getValue();
			} catch (Exception e) {
				throw (Error) new AssertionError("Impossible Exception").initCause(e);
			}
		}

		protected void computeDiff(AbstractDescriptorBean proposed) {
			try {
				super.computeDiff(proposed);
				PeerBeanImpl proposedBean = (PeerBeanImpl) proposed;
				// All five properties are compared whether or not they are marked as set, each
				// with the same trailing false argument.
				computeDiff("Address",
					(String) bean.getAddress(),
					(String) proposedBean.getAddress(), false);
				computeDiff("Host",
					(String) bean.getHost(),
					(String) proposedBean.getHost(), false);
				computeDiff("Port",
					(int) bean.getPort(),
					(int) proposedBean.getPort(), false);
				computeDiff("Protocol",
					(String) bean.getProtocol(),
					(String) proposedBean.getProtocol(), false);
				computeDiff("WatchdogEnabled",
					(boolean) bean.getWatchdogEnabled(),
					(boolean) proposedBean.getWatchdogEnabled(), false);
			} catch (Exception ex) {
				throw (Error) new AssertionError("Impossible Exception").initCause(
					ex);
			}
		}

		protected void applyPropertyUpdate(
			BeanUpdateEvent event,
			BeanUpdateEvent.PropertyUpdate update) {
			try {
				PeerBeanImpl source = (PeerBeanImpl) event.getSourceBean();
				PeerBeanImpl proposed =
					(PeerBeanImpl) event.getProposedBean();
				String prop = update.getPropertyName();
				int updateType = update.getUpdateType();
				// Derived updates are ignored and leave the source bean unchanged.
				if (update.isDerivedUpdate())
					return;
				// Each branch copies through the source's setter, so trimming, range and enum
				// checks run again, then clears the set flag when the update is an unset.
				if (prop.equals("Address")) {
					source.setAddress(proposed.getAddress());
					source._conditionalUnset(update.isUnsetUpdate(), 3);
				} else if (prop.equals("Host")) {
					source.setHost(proposed.getHost());
					source._conditionalUnset(update.isUnsetUpdate(), 2);
				} else if (prop.equals("Port")) {
					source.setPort(proposed.getPort());
					source._conditionalUnset(update.isUnsetUpdate(), 4);
				} else if (prop.equals("Protocol")) {
					source.setProtocol(proposed.getProtocol());
					source._conditionalUnset(update.isUnsetUpdate(), 5);
				} else if (prop.equals("WatchdogEnabled")) {
					source.setWatchdogEnabled(proposed.getWatchdogEnabled());
					source._conditionalUnset(update.isUnsetUpdate(), 6);
				} else {
					// Property names not handled here are passed to the superclass.
					super.applyPropertyUpdate(event, update);
				}
			} catch (RuntimeException rte) {
				throw rte;
			} catch (Exception e) {
				throw (Error) new AssertionError("Impossible Exception").initCause(
					e);
			}
		}

		protected AbstractDescriptorBean finishCopy(
			AbstractDescriptorBean initialCopy,
			boolean includeObsolete,
			List excludeProps) {
			try {
				PeerBeanImpl copy = (PeerBeanImpl) initialCopy;
				super.finishCopy(copy, includeObsolete, excludeProps);

				// Excluded properties keep the copy's defaults; others are copied through the
				// setters only when set on this bean, so a port left at the default 3588 stays
				// unset on the copy.
				if (excludeProps != null
					&& excludeProps.contains("Address")) {
					;
				} else if (bean.isAddressSet()) {
					copy.setAddress(bean.getAddress());
				}
				if (excludeProps != null
					&& excludeProps.contains("Host")) {
					;
				} else if (bean.isHostSet()) {
					copy.setHost(bean.getHost());
				}
				if (excludeProps != null
					&& excludeProps.contains("Port")) {
					;
				} else if (bean.isPortSet()) {
					copy.setPort(bean.getPort());
				}
				if (excludeProps != null
					&& excludeProps.contains("Protocol")) {
					;
				} else if (bean.isProtocolSet()) {
					copy.setProtocol(bean.getProtocol());
				}
				if (excludeProps != null
					&& excludeProps.contains("WatchdogEnabled")) {
					;
				} else if (bean.isWatchdogEnabledSet()) {
					copy.setWatchdogEnabled(bean.getWatchdogEnabled());
				}

				return
					copy;
			} catch (RuntimeException rte) {
				throw rte;
			} catch (Exception e) {
				throw (Error) new AssertionError("Impossible Exception").initCause(
					e);
			}
		}

		protected void inferSubTree(Class clazz, Object annotation) {
			super.inferSubTree(clazz, annotation);
			Object current = null;

		}



	}

	
	public Munger.SchemaHelper _getSchemaHelper() {
  		return ((null));
  	}
	
 	public String _getElementName(int propIndex) {
		// Element names come from the shared SchemaHelper2, e.g. index 6 yields
		// "watchdog-enabled".
		return _getSchemaHelper2()
	       		.getElementName(propIndex);
	}

	protected String getTargetNamespace() {
		return
			"http://www.bea.com/ns/wlcp/diameter/300";
	}

	public SchemaHelper _getSchemaHelper2() {
		if (_schemaHelper == null) {
			_schemaHelper = new SchemaHelper2();
		}
		return _schemaHelper;
	}

	public static class SchemaHelper2
		extends AbstractSchemaHelper2
		implements SchemaHelper {

		public int getPropertyIndex(String name) {
			// Checking length first narrows each lookup to at most two comparisons; e.g.
			// "watchdog-enabled" has length 16 and maps to 6, while an unlisted name goes to the
			// superclass.
			switch (name.length()) {
				case 4 :
					if (name.equals("host")) {
						return 2;
					} else if (name.equals("port")) {
						return 4;
					}
					break;
				case 7 :
					if (name.equals("address")) {
						return 3;
					}
					break;
				case 8 :
					if (name.equals("protocol")) {
						return 5;
					}
					break;
				case 16 :
					if (name.equals("watchdog-enabled")) {
						return 6;
					}
					break;
			}
			return super.getPropertyIndex(name);
		}

		public SchemaHelper getSchemaHelper(int propIndex) {
			switch (propIndex) {
				default :
					return super.getSchemaHelper(propIndex);
			}
		}

		/**
		 * These XML names are the hyphenated, lower-case counterparts of Helper.getPropertyName,
		 * index for index.
		 */
		public String getElementName(int propIndex) {
			switch (propIndex) {
				case 2 :
					return "host";
				case 3 :
					return "address";
				case 4 :
					return "port";
				case 5 :
					return "protocol";
				case 6 :
					return "watchdog-enabled";
			}
			return super.getElementName(propIndex);
		}

		public boolean isKey(int propIndex) {
			switch (propIndex) {
				// Host (index 2) is the only key declared here, consistent with _getKey, hasKey
				// and getKeyElementNames.
				case 2 :
					return true;
			}
			return super.isKey(propIndex);
		}

		public boolean hasKey() {
			return true;
		}

		public String[] getKeyElementNames() {
			List indices = new ArrayList();
			indices.add("host");
			return (String[]) indices.toArray(new String[0]);
		}


	}


}
