package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.i18n.EngineTextTextFormatter;

import java.io.Serializable;

/**
 * Base of the application-side views of a message and of its parts (header lists, iterators,
 * parameterable values, URIs). Every change made through such a view first calls
 * {@link #checkMessageReadonly()}, which refuses it once the message is read-only.
 */
public class MessageComponentAdapter implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final EngineTextTextFormatter textFormatter = new EngineTextTextFormatter();

	/**
	 * Null for a view that belongs to no message; such a view is never read-only on that account.
	 */
	private final SipServletMessageAdapter.MessageProperties messageProperties;

	public MessageComponentAdapter(SipServletMessageAdapter.MessageProperties messageProperties) {
		this.messageProperties = messageProperties;
	}

	public SipServletMessageAdapter.MessageProperties getMessageProperties() {
		return messageProperties;
	}

	/**
	 * Throws IllegalStateException when the message of this view is read-only: committed, or
	 * handed out read-only (to the application router, to the application key method).
	 */
	public void checkMessageReadonly() {
		if (messageProperties != null && messageProperties.isReadOnly()) {
			throw new IllegalStateException(textFormatter.getIllegalStateStringOfCommittedMessage());
		}
	}
}
