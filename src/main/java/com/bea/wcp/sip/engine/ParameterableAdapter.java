package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.AddressImpl;
import com.bea.wcp.sip.engine.server.ParameterableImpl;
import com.bea.wcp.sip.engine.server.ParameterableProperties;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.sip.Address;
import javax.servlet.sip.Parameterable;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

/**
 * The application's view of a parameterable header value of a message. Reads go to the value
 * kept in the message, so do changes, which are refused with IllegalStateException once the
 * message is read-only or when the value is read-only (a system header), and with
 * IllegalArgumentException for a parameter that may not change (the tag of From and To).
 * Address values are seen through {@link AddressAdapter}.
 */
public class ParameterableAdapter extends MessageComponentAdapter implements Parameterable {

	private static final long serialVersionUID = 1L;

	protected final ParameterableImpl impl;

	/**
	 * Null when everything may change.
	 */
	protected final ParameterableProperties properties;

	ParameterableAdapter(SipServletMessageAdapter.MessageProperties msgPro, ParameterableImpl impl,
			ParameterableProperties properties) {
		super(msgPro);
		this.impl = impl;
		this.properties = properties;
	}

	/**
	 * The adapter of a value: an {@link AddressAdapter} for an address, else a
	 * ParameterableAdapter. Null gives null.
	 */
	static Parameterable wrap(SipServletMessageAdapter.MessageProperties msgPro, ParameterableImpl impl,
			ParameterableProperties properties) {
		if (impl == null) {
			return null;
		}
		if (impl instanceof AddressImpl) {
			return new AddressAdapter(msgPro, (AddressImpl) impl, properties);
		}
		return new ParameterableAdapter(msgPro, impl, properties);
	}

	public ParameterableImpl getImpl() {
		return impl;
	}

	/**
	 * The value behind an application's argument: the impl of an adapter, else the argument.
	 */
	static Object unwrap(Object o) {
		return o instanceof ParameterableAdapter ? ((ParameterableAdapter) o).impl : o;
	}

	protected void checkModifiable() {
		checkMessageReadonly();
		if (properties != null && !properties.isModifiable()) {
			throw new IllegalStateException("this is system header");
		}
	}

	protected void checkParameterModifiable(String name) {
		checkModifiable();
		if (properties != null && !properties.isParameterModifiable(name)) {
			throw new IllegalArgumentException("parameter " + name + " may not be modified");
		}
	}

	public String getValue() {
		return impl.getValue();
	}

	public void setValue(String value) {
		checkModifiable();
		impl.setValue(value);
	}

	public String getParameter(String name) {
		return impl.getParameter(name);
	}

	public Iterator<String> getParameterNames() {
		return impl.getParameterNames();
	}

	public Set<Map.Entry<String, String>> getParameters() {
		return impl.getParameters();
	}

	public void setParameter(String name, String value) {
		checkParameterModifiable(name);
		impl.setParameter(name, value);
	}

	public void removeParameter(String name) {
		checkParameterModifiable(name);
		impl.removeParameter(name);
	}

	/**
	 * A copy that belongs to no message, so the application may change all of it.
	 */
	public Object clone() {
		return impl.clone();
	}

	public boolean equals(Object o) {
		return o == this || impl.equals(unwrap(o));
	}

	public int hashCode() {
		return impl.hashCode();
	}

	public String toString() {
		return impl.toString();
	}

	/**
	 * The application's view of an address header value. The URI is seen through a
	 * {@link SipURIAdapter} when it is a SIP URI, read-only when the address is.
	 */
	public static class AddressAdapter extends ParameterableAdapter implements Address {

		private static final long serialVersionUID = 1L;

		AddressAdapter(SipServletMessageAdapter.MessageProperties msgPro, AddressImpl impl,
				ParameterableProperties properties) {
			super(msgPro, impl, properties);
		}

		private AddressImpl address() {
			return (AddressImpl) impl;
		}

		public String getDisplayName() {
			return address().getDisplayName();
		}

		public void setDisplayName(String name) {
			checkModifiable();
			address().setDisplayName(name);
		}

		public URI getURI() {
			URI uri = address().getURI();
			if (uri instanceof SipURI) {
				return new SipURIAdapter(getMessageProperties(), (SipURI) uri,
						properties != null && !properties.isModifiable());
			}
			return uri;
		}

		public void setURI(URI uri) {
			checkModifiable();
			address().setURI(SipURIAdapter.unwrap(uri));
		}

		public boolean isWildcard() {
			return address().isWildcard();
		}

		public int getExpires() {
			return address().getExpires();
		}

		public void setExpires(int seconds) {
			checkParameterModifiable("expires");
			address().setExpires(seconds);
		}

		public float getQ() {
			return address().getQ();
		}

		public void setQ(float q) {
			checkParameterModifiable("q");
			address().setQ(q);
		}
	}
}
