/*
 * Parses XML bytes into namespace-aware DOM documents, with XInclude, external entities and
 * external DTD loading turned off, and writes documents back to bytes with a default JAXP identity
 * transformer.
 */
package com.bea.wcp.diameter.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Converts XML documents carried in AVPs (e.g. Sh User-Data) to and from bytes.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * Parses a namespace-aware DOM document from the stream.
     */
    public static Document parse(InputStream in) throws IOException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps prefixes and namespace URIs on the parsed nodes, which
        // getLocalName and namespace lookups on the result depend on.
        dbf.setNamespaceAware(true);
        dbf.setXIncludeAware(false);
        try {
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return dbf.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException e) {
            // A parser feature that is not supported, or a builder that cannot be made, is a setup
            // fault, so it is rethrown unchecked instead of as IOException or SAXException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Serializes the document as UTF-8.
     */
    public static byte[] toByteArray(Document doc) throws TransformerException {
        // The identity transformer copies the tree unchanged and by default writes an XML
        // declaration, so the bytes hold the whole serialized document.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer()
            .transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }
}
