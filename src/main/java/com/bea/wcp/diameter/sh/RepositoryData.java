/*
 * Wraps an Sh-Data XML document that carries repository data. The service indication, sequence
 * number and optional ServiceData element are read out once, so later reads need no parsing. One
 * constructor checks and reads an existing document, and the other builds a fresh one with
 * sequence number 0; both keep the document for getDocument. Element names are compared by local
 * name when the node has one, so both namespaced and plain documents match.
 */
package com.bea.wcp.diameter.sh;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A repository data document of the Sh-Data schema (3GPP TS 29.328):
 * {@code <Sh-Data><RepositoryData><ServiceIndication/><SequenceNumber/><ServiceData/>?</RepositoryData></Sh-Data>}.
 */
public final class RepositoryData {
	private static final String SH_DATA = "Sh-Data";
	private static final String REPOSITORY_DATA = "RepositoryData";
	private static final String SERVICE_INDICATION = "ServiceIndication";
	private static final String SEQUENCE_NUMBER = "SequenceNumber";
	private static final String SERVICE_DATA = "ServiceData";

	private final Document doc;
	private final String serviceIndication;
	private final int sequenceNumber;
	private final Element serviceData;

	/**
	 * Wraps a document; throws IllegalArgumentException unless it holds repository data with a
	 * service indication and a numeric sequence number.
	 */
	public RepositoryData(Document doc) {
		Element root = doc.getDocumentElement();
		// A document with no root element, or with a root other than Sh-Data, is rejected before
		// anything else is read.
		if (root == null || !SH_DATA.equals(name(root)))
			throw new IllegalArgumentException("Not Sh-Data");
		Element rd = child(root, REPOSITORY_DATA);
		if (rd == null)
			throw new IllegalArgumentException("No RepositoryData");
		// Only direct children of RepositoryData are searched, and the first match wins.
		Element si = child(rd, SERVICE_INDICATION);
		Element sn = child(rd, SEQUENCE_NUMBER);
		if (si == null || sn == null)
			throw new IllegalArgumentException("Missing ServiceIndication or SequenceNumber");
		this.doc = doc;
		this.serviceIndication = si.getTextContent().trim();
		// The text is trimmed, so "\n 42 \n" parses as 42. A non-numeric value throws
		// IllegalArgumentException with the NumberFormatException as its cause.
		try {
			this.sequenceNumber = Integer.parseInt(sn.getTextContent().trim());
		}
		catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Invalid SequenceNumber", ex);
		}
		// ServiceData may be absent, which leaves the field null.
		this.serviceData = child(rd, SERVICE_DATA);
	}

	/**
	 * An empty document for the service indication: sequence number 0 and no service data.
	 */
	public RepositoryData(String serviceIndication) {
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException ex) {
			throw new IllegalStateException(ex);
		}
		Element root = doc.createElement(SH_DATA);
		Element rd = doc.createElement(REPOSITORY_DATA);
		Element si = doc.createElement(SERVICE_INDICATION);
		si.setTextContent(serviceIndication);
		Element sn = doc.createElement(SEQUENCE_NUMBER);
		sn.setTextContent("0");
		// appendChild returns its argument, so this chain nests root, RepositoryData and
		// ServiceIndication; SequenceNumber is then added after ServiceIndication.
		doc.appendChild(root).appendChild(rd).appendChild(si);
		rd.appendChild(sn);
		this.serviceIndication = serviceIndication;
		this.sequenceNumber = 0;
		this.serviceData = null;
	}

	public Document getDocument() {
		return doc;
	}

	public String getServiceIndication() {
		return serviceIndication;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * The ServiceData element, or null if the document has none.
	 */
	public Element getServiceData() {
		return serviceData;
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(name((Element) n)))
				return (Element) n;
		}
		return null;
	}

	private static String name(Element e) {
		// getLocalName is null for nodes created without namespace support, so the node name is
		// used then.
		return e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
	}
}
