/*
 * Presents the engine's SipServletMessageImpl, reached through the subclass's getMessageImpl, as a
 * SipServletMessage. Getters forward to it directly. Each mutator of headers, content, languages
 * and expiry first calls checkMessageReadonly, and header mutators go through
 * checkHeaderModifiable, which adds the system-header test. Header values read back are wrapped:
 * single values by wrapValue, lists by iterator adapters given the system flag and propertiesOf.
 * MessageProperties decides read-only state, live for ordinary views and fixed for the router and
 * session key constants. Equality and hash code follow the identity of the underlying message.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.ParameterableImpl;
import com.bea.wcp.sip.engine.server.ParameterableProperties;
import com.bea.wcp.sip.engine.server.SipServletMessageImpl;
import com.bea.wcp.sip.engine.server.header.HeaderType;
import com.bea.wcp.sip.engine.server.header.HeaderValueListIterator;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;

import javax.servlet.sip.Address;
import javax.servlet.sip.Parameterable;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SessionKeepAlive;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipSession;

/**
 * What an application sees of a message instead of the engine's message object. Reads go to the
 * message; changes are refused with IllegalStateException once the message is read-only (see
 * {@link MessageProperties}) and, for the headers the container keeps (system headers: Via,
 * CSeq, Call-ID, From, To, Route...), with IllegalArgumentException. Header values, sessions and
 * other messages come out wrapped in their adapters.
 */
public abstract class SipServletMessageAdapter extends MessageComponentAdapter
		implements SipServletMessage {

	private static final long serialVersionUID = 1L;

	/**
	 * When a view of a message is read-only: the view of a request given to the application
	 * router ({@link #AR}) or to the application's session key method ({@link #SESSION_KEY}) is
	 * always; the ordinary view of a message is once the message is committed.
	 */
	public static final class MessageProperties implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * With no message behind it, isReadOnly of this constant is always true.
		 */
		public static final MessageProperties AR = new MessageProperties("AR", null);

		public static final MessageProperties SESSION_KEY = new MessageProperties("SESSION_KEY", null);

		private final String name;

		/**
		 * Null for the two constants; otherwise the message whose committed state isReadOnly reads
		 * on each call, so an existing view turns read-only when its message commits, without
		 * being remade.
		 */
		private final SipServletMessageImpl message;

		private MessageProperties(String name, SipServletMessageImpl message) {
			this.name = name;
			this.message = message;
		}

		/**
		 * The properties of the ordinary view of a message.
		 */
		static MessageProperties of(SipServletMessageImpl message) {
			return new MessageProperties(null, message);
		}

		/**
		 * For example, a view from of(msg) reports false while msg is uncommitted and true after
		 * it commits; AR and SESSION_KEY report true at once.
		 */
		public boolean isReadOnly() {
			return message == null || message.isCommitted();
		}

		/** The shared constants stay the constants after deserialization. */
		private Object readResolve() {
			// An ordinary view has a null name, and AR.name.equals(null) is false, so it falls
			// through to return itself.
			if (AR.name.equals(name)) {
				return AR;
			}
			if (SESSION_KEY.name.equals(name)) {
				return SESSION_KEY;
			}
			return this;
		}

		public String toString() {
			// Only ordinary views have a null name, and they always carry a message, so message is
			// not dereferenced when null.
			return name != null ? name : "MessageProperties[" + message.isCommitted() + "]";
		}
	}

	protected SipServletMessageAdapter(MessageProperties msgPro) {
		super(msgPro);
	}

	/**
	 * Every forwarding call, and equals and hashCode, go through this; each subclass returns its
	 * own engine message.
	 */
	abstract SipServletMessageImpl getMessageImpl();

	// ------------------------------------------------------------------ header rules

	private static HeaderType headerType(String name) {
		// Names are lowered first, so "CALL-ID" and "call-id" find the same type; a name with no
		// known type gives null.
		return HeaderType.getHeaderTypeLN(SipServletMessageImpl.toLowerName(name));
	}

	static boolean isSystemHeader(String name) {
		HeaderType type = headerType(name);
		// A header with no known type (a custom one, say) is not system and may be changed.
		return type != null && type.isSystem();
	}

	private static boolean isFromOrTo(String name) {
		HeaderType type = headerType(name);
		// Compares the type, so "FROM" and "from" both match.
		return type == HeaderType.FROM || type == HeaderType.TO;
	}

	/**
	 * Read-only message first (IllegalStateException), then system header
	 * (IllegalArgumentException).
	 */
	protected void checkHeaderModifiable(String name) {
		// The read-only test comes first, so a null name on a committed message yields
		// IllegalStateException, not NullPointerException.
		checkMessageReadonly();
		if (name == null) {
			throw new NullPointerException("header name");
		}
		if (isSystemHeader(name)) {
			throw new IllegalArgumentException(name + " is a system header");
		}
	}

	/**
	 * What the application may change of the values of a header: From and To all but the tag,
	 * other system headers nothing, the rest everything.
	 */
	private static ParameterableProperties propertiesOf(String name) {
		// Tested before the system check because From and To, listed among system headers, would
		// otherwise get READ_ONLY and lose their changeable parts.
		if (isFromOrTo(name)) {
			return ParameterableProperties.TAG_READ_ONLY;
		}
		// Null for any header that is neither From, To nor system; the iterator adapters are
		// handed that null as the properties.
		return isSystemHeader(name) ? ParameterableProperties.READ_ONLY : null;
	}

	private Parameterable wrapValue(String name, Parameterable value) {
		// Null and values that are not the engine's ParameterableImpl fall through here and are
		// returned unwrapped.
		if (!(value instanceof ParameterableImpl)) {
			return value;
		}
		ParameterableImpl impl = (ParameterableImpl) value;
		// Properties already on the value are not overwritten; the tag rule is added only when
		// none are set.
		if (isFromOrTo(name) && !impl.hasMutationProperties()) {
			// the tag of the dialog's parties stays whatever view the value is reached through
			impl.setMutationProperties(ParameterableProperties.TAG_READ_ONLY);
		}
		// A value carrying its own mutation properties is wrapped with those; otherwise the header
		// name decides through propertiesOf.
		if (impl.hasMutationProperties()) {
			return ParameterableIteratorAdapter.wrapImpl(getMessageProperties(), impl);
		}
		return ParameterableIteratorAdapter.wrapImpl(getMessageProperties(), impl, propertiesOf(name));
	}

	// ------------------------------------------------------------------ headers

	public String getHeader(String name) {
		return getMessageImpl().getHeader(name);
	}

	public ListIterator<String> getHeaders(String name) {
		ListIterator<String> it = getMessageImpl().getHeaders(name);
		// Other iterators are wrapped in a HeaderValueListIterator so the adapter always gets that
		// type.
		HeaderValueListIterator values = it instanceof HeaderValueListIterator
				? (HeaderValueListIterator) it : new HeaderValueListIterator(it, 32768);
		// The read-only state is taken once, as a boolean, when this iterator is made.
		return new HeaderValueListIteratorAdapter(getMessageProperties().isReadOnly(), values,
				isSystemHeader(name));
	}

	public Iterator<String> getHeaderNames() {
		// Unlike getHeaders, this passes the MessageProperties object itself rather than a
		// boolean.
		return new HeaderIteratorAdapter<String>(getMessageProperties(), getMessageImpl().getHeaderNames());
	}

	public void setHeader(String name, String value) {
		// For example, setHeader("Call-ID", v) on an uncommitted message throws
		// IllegalArgumentException, and on a committed one IllegalStateException.
		checkHeaderModifiable(name);
		getMessageImpl().setHeader(name, value);
	}

	public void addHeader(String name, String value) {
		checkHeaderModifiable(name);
		getMessageImpl().addHeader(name, value);
	}

	public void removeHeader(String name) {
		checkHeaderModifiable(name);
		getMessageImpl().removeHeader(name);
	}

	public HeaderForm getHeaderForm() {
		return getMessageImpl().getHeaderForm();
	}

	public void setHeaderForm(HeaderForm form) {
		// The header form is message-wide, so only the read-only test applies, not the
		// system-header one.
		checkMessageReadonly();
		getMessageImpl().setHeaderForm(form);
	}

	public Address getAddressHeader(String name) throws ServletParseException {
		// Goes through wrapValue, so the returned address carries the same per-header rules as
		// getFrom and getTo.
		return (Address) wrapValue(name, getMessageImpl().getAddressHeader(name));
	}

	public ListIterator<Address> getAddressHeaders(String name) throws ServletParseException {
		// Each value of the list is governed by the header's system flag and the properties
		// propertiesOf derives from its name.
		return new ParameterableIteratorAdapter<Address>(getMessageProperties(),
				getMessageImpl().getAddressHeaders(name), isSystemHeader(name), propertiesOf(name));
	}

	public void setAddressHeader(String name, Address addr) {
		checkHeaderModifiable(name);
		getMessageImpl().setAddressHeader(name, addr);
	}

	public void addAddressHeader(String name, Address addr, boolean first) {
		checkHeaderModifiable(name);
		getMessageImpl().addAddressHeader(name, addr, first);
	}

	public Parameterable getParameterableHeader(String name) throws ServletParseException {
		return wrapValue(name, getMessageImpl().getParameterableHeader(name));
	}

	@SuppressWarnings("unchecked")
	public ListIterator<? extends Parameterable> getParameterableHeaders(String name)
			throws ServletParseException {
		return new ParameterableIteratorAdapter<Parameterable>(getMessageProperties(),
				(ListIterator<Parameterable>) getMessageImpl().getParameterableHeaders(name),
				isSystemHeader(name), propertiesOf(name));
	}

	public void setParameterableHeader(String name, Parameterable param) {
		checkHeaderModifiable(name);
		getMessageImpl().setParameterableHeader(name, param);
	}

	public void addParameterableHeader(String name, Parameterable param, boolean first) {
		checkHeaderModifiable(name);
		getMessageImpl().addParameterableHeader(name, param, first);
	}

	public Address getFrom() {
		// The name "From" makes wrapValue set TAG_READ_ONLY on a value that has no properties yet.
		return (Address) wrapValue("From", getMessageImpl().getFrom());
	}

	public Address getTo() {
		return (Address) wrapValue("To", getMessageImpl().getTo());
	}

	public String getCallId() {
		return getMessageImpl().getCallId();
	}

	public int getExpires() {
		return getMessageImpl().getExpires();
	}

	public void setExpires(int seconds) {
		// Expires has only the read-only test here, without the system-header check.
		checkMessageReadonly();
		getMessageImpl().setExpires(seconds);
	}

	public String getMethod() {
		return getMessageImpl().getMethod();
	}

	public String getProtocol() {
		return getMessageImpl().getProtocol();
	}

	// ------------------------------------------------------------------ languages and content

	public void addAcceptLanguage(Locale locale) {
		checkMessageReadonly();
		getMessageImpl().addAcceptLanguage(locale);
	}

	public void setAcceptLanguage(Locale locale) {
		checkMessageReadonly();
		getMessageImpl().setAcceptLanguage(locale);
	}

	public Locale getAcceptLanguage() {
		return getMessageImpl().getAcceptLanguage();
	}

	public Iterator<Locale> getAcceptLanguages() {
		// Passes the message properties so the iterator follows the read-only state of this view.
		return new HeaderIteratorAdapter<Locale>(getMessageProperties(), getMessageImpl().getAcceptLanguages());
	}

	public Locale getContentLanguage() {
		return getMessageImpl().getContentLanguage();
	}

	public void setContentLanguage(Locale locale) {
		checkMessageReadonly();
		getMessageImpl().setContentLanguage(locale);
	}

	public String getCharacterEncoding() {
		return getMessageImpl().getCharacterEncoding();
	}

	public void setCharacterEncoding(String enc) throws UnsupportedEncodingException {
		checkMessageReadonly();
		getMessageImpl().setCharacterEncoding(enc);
	}

	public Object getContent() throws IOException, UnsupportedEncodingException {
		return getMessageImpl().getContent();
	}

	public byte[] getRawContent() throws IOException {
		return getMessageImpl().getRawContent();
	}

	public void setContent(Object content, String contentType) throws UnsupportedEncodingException {
		checkMessageReadonly();
		getMessageImpl().setContent(content, contentType);
	}

	public int getContentLength() {
		return getMessageImpl().getContentLength();
	}

	public void setContentLength(int len) {
		checkMessageReadonly();
		getMessageImpl().setContentLength(len);
	}

	public String getContentType() {
		return getMessageImpl().getContentType();
	}

	public void setContentType(String type) {
		checkMessageReadonly();
		getMessageImpl().setContentType(type);
	}

	// ------------------------------------------------------------------ attributes

	public Object getAttribute(String name) {
		return getMessageImpl().getAttribute(name);
	}

	public Enumeration<String> getAttributeNames() {
		return getMessageImpl().getAttributeNames();
	}

	public void setAttribute(String name, Object o) {
		// No read-only test: attributes can be set and removed on a committed message and on the
		// router's view.
		getMessageImpl().setAttribute(name, o);
	}

	public void removeAttribute(String name) {
		getMessageImpl().removeAttribute(name);
	}

	// ------------------------------------------------------------------ sessions

	public SipSession getSession() {
		// Sessions come out as SipSessionAdapter views, never the engine's session objects.
		return SipSessionAdapter.wrapImpl(getMessageImpl().getSession());
	}

	public SipSession getSession(boolean create) {
		return SipSessionAdapter.wrapImpl(getMessageImpl().getSession(create));
	}

	public SipApplicationSession getApplicationSession() {
		return SipApplicationSessionAdapter.wrapImpl(getMessageImpl().getApplicationSession());
	}

	public SipApplicationSession getApplicationSession(boolean create) {
		return SipApplicationSessionAdapter.wrapImpl(getMessageImpl().getApplicationSession(create));
	}

	public SessionKeepAlive.Preference getSessionKeepAlivePreference() {
		// The keep-alive preference is wrapped too, so the application does not hold the engine's
		// object.
		return SessionKeepAlivePreferenceAdapter.wrapImpl(getMessageImpl().getSessionKeepAlivePreference());
	}

	// ------------------------------------------------------------------ transport and security

	public boolean isCommitted() {
		// The same committed state that MessageProperties.isReadOnly reads for an ordinary view.
		return getMessageImpl().isCommitted();
	}

	public String getTransport() {
		return getMessageImpl().getTransport();
	}

	public String getInitialTransport() {
		return getMessageImpl().getInitialTransport();
	}

	public boolean isSecure() {
		return getMessageImpl().isSecure();
	}

	public String getLocalAddr() {
		return getMessageImpl().getLocalAddr();
	}

	public int getLocalPort() {
		return getMessageImpl().getLocalPort();
	}

	public String getRemoteAddr() {
		return getMessageImpl().getRemoteAddr();
	}

	public int getRemotePort() {
		return getMessageImpl().getRemotePort();
	}

	public String getInitialRemoteAddr() {
		return getMessageImpl().getInitialRemoteAddr();
	}

	public int getInitialRemotePort() {
		return getMessageImpl().getInitialRemotePort();
	}

	public String getRemoteUser() {
		return getMessageImpl().getRemoteUser();
	}

	public Principal getUserPrincipal() {
		return getMessageImpl().getUserPrincipal();
	}

	public boolean isUserInRole(String role) {
		return getMessageImpl().isUserInRole(role);
	}

	// ------------------------------------------------------------------ identity

	/**
	 * Views of the same message are equal.
	 */
	public boolean equals(Object o) {
		// Two views of one message are equal even when their read-only states differ, such as the
		// router's view and the ordinary one.
		return o instanceof SipServletMessageAdapter
				&& ((SipServletMessageAdapter) o).getMessageImpl() == getMessageImpl();
	}

	public int hashCode() {
		// Identity hash of the message, consistent with the identity comparison in equals.
		return System.identityHashCode(getMessageImpl());
	}

	public String toString() {
		return getMessageImpl().toString();
	}
}
