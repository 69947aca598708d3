/*
 * Static helpers for header checks and for setting up outgoing requests. The three is-predicates
 * lowercase the name and pass it to HeaderTypeUtils. calcBranch hashes a request's
 * routing-relevant headers into a branch string, reading the top Via through
 * getTopViaExcludingInitial so the placeholder Via from createInitialVia is ignored. copyHeaders
 * moves the headers and optional body carried in a SipURI onto a request, and drops system headers
 * through shouldHonorHeader.
 */
package com.bea.wcp.sip.engine.server.header;

import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.util.DigestUtils;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import javax.servlet.sip.Address;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

/**
 * This class is responsible for checking some header related attributes.
 * Used internally.
 */
public class HeaderUtils {

    /**
     * Placeholder host of the Via built by createInitialVia; getTopViaExcludingInitial recognises
     * that Via by this host and skips it.
     */
    private static final String INITIAL_VIA_HOST = "0.0.0.0";
    /**
     * URI header name whose value copyHeaders turns into message content instead of a header; it
     * is compared with the lowercased name, so any case matches.
     */
    private static final Object HNAME_BODY = "body";
    private static final String TEXT_PLAIN = "text/plain";

    /**
     * isUnique.
     * 
     * @param name
     * @return
     */
    public static boolean isUnique(String name) {
        return HeaderTypeUtils.isUniqueLN(name.toLowerCase());
    }

    /**
     * isAddress.
     * 
     * @param name
     * @return
     */
    public static boolean isAddress(String name) {
        return HeaderTypeUtils.isAddress(name.toLowerCase());
    }

    /**
     * isSystemHeader.
     * 
     * @param name
     * @param contactSystem
     * @return
     */
    public static boolean isSystemHeader(String name, boolean contactSystem) {
        return HeaderTypeUtils.isSystemHeaderLN(name.toLowerCase(),
                contactSystem);
    }

    /**
     * calcBranch - get the the branch value.
     * 
     * @param req
     * @return
     */
    public static String calcBranch(SipServletRequestImpl req) {
        // Appends the inputs in a fixed order, each followed by a colon, so equal requests hash to
        // equal branches. For example, no proxy headers, a To with no tag, From tag a, Call-ID c,
        // URI sip:b@h, no usable Via, not an ACK, no retries and CSeq 1 give
        // nullToTag:a:c:sip:b@h:1.
        StringBuilder sb = new StringBuilder();
        HeaderField field = req.getHeaderFieldLN("proxy-require");
        if (field != null && field.countValues() > 0) {
            Iterator iter = field.iterator();
            while (iter.hasNext()) {
                sb.append((String) iter.next()).append(":");
            }
        }
        field = req.getHeaderFieldLN("proxy-authorization");
        if (field != null && field.countValues() > 0) {
            Iterator iter = field.iterator();
            while (iter.hasNext()) {
                sb.append((String) iter.next()).append(":");
            }
        }
        // To, From, Call-ID and CSeq are read without null checks, so the request must already
        // carry them.
        Address addr = req.getTo();
        String tag = addr.getParameter("tag");
        if (tag == null) {
            sb.append("nullToTag");
        } else {
            sb.append(tag);
        }
        sb.append(":");
        addr = req.getFrom();
        tag = addr.getParameter("tag");
        if (tag == null) {
            sb.append("nullFromTag");
        } else {
            sb.append(tag);
        }
        sb.append(":");
        String callID = (String) req.getHeaderValueLN("call-id");
        sb.append(callID).append(":");
        URI uri = req.getRequestURI();
        sb.append(uri.toString()).append(":");
        HeaderVia via = getTopViaExcludingInitial(req);
        if (via != null) {
            sb.append(via.toString()).append(":");
        }
        if (req.isAck()) {
            sb.append("ack").append(":");
        }
        // The retry count is only added after a resend, so a retried request hashes differently
        // from its first attempt.
        if (req.getRetryCount() > 0) {
            sb.append(req.getRetryCount());
        }
        HeaderCSeq cseq = (HeaderCSeq) req.getHeaderValueLN("cseq");
        sb.append(cseq.getNumber());
        String md5 = DigestUtils.getHash(sb.toString());
        return "z9hG4bK" + md5;
    }

    /**
     * copyHeaders.
     * 
     * @param toReq
     * @param fromUri
     */
    public static void copyHeaders(SipServletRequestImpl toReq, SipURI fromUri)
            throws UnsupportedEncodingException {
        // The content type starts from the request's own value and the encoding starts as UTF-8. A
        // matching URI header overrides either one, and both are used only if a body header
        // appears.
        Iterator names = fromUri.getHeaderNames();
        String ctype = toReq.getContentType();
        String cencoding = "UTF-8";
        String body = null;
        boolean hnameBody = false;
        while (names.hasNext()) {
            String name = (String) names.next();
            String nameLN = name.toLowerCase();
            String value = fromUri.getHeader(name);
            if (value == null) {
                continue;
            }
            if (HNAME_BODY.equals(nameLN)) {
                hnameBody = true;
                body = value;
            } else {
                HeaderType headerType = HeaderTypeUtils.getHeaderTypeLN(nameLN);
                // System headers from the URI are dropped. A known unique header replaces any
                // existing value, so when it repeats the last one wins; every other header is
                // appended.
                if (shouldHonorHeader(headerType)) {
                    if (headerType != null) {
                        if (headerType.isUnique()) {
                            toReq.setHeader(name, value);
                        } else {
                            toReq.addHeader(name, value);
                        }
                        if (headerType.equals(HeaderType.CONTENT_TYPE)) {
                            ctype = value;
                        } else if (headerType
                                .equals(HeaderType.CONTENT_ENCODING)) {
                            cencoding = value;
                        }
                    } else {
                        toReq.addHeader(name, value);
                    }
                }
            }
        }
        // The body is encoded only after all headers have been read, so a Content-Encoding listed
        // after body still applies. An encoding name that Java does not support makes getBytes
        // throw UnsupportedEncodingException.
        if (hnameBody) {
            byte[] bytes = body.getBytes(cencoding);
            if (ctype == null)
                ctype = TEXT_PLAIN;
            toReq.setContent(bytes, ctype);
        }

    }

    /**
     * createInitialVia.
     * 
     * @return
     */
    public static HeaderVia createInitialVia() {
        return new HeaderVia("SIP/2.0",
                "UDP", INITIAL_VIA_HOST);
    }

    /**
     * Returns the first Via unless its host is the placeholder. In that case it returns the second
     * Via if the field holds more than one value, else null. A Via field that is present must hold
     * at least one value.
     */
    private static HeaderVia getTopViaExcludingInitial(
            SipServletRequestImpl req) {
        HeaderField vias = req.getHeaderFieldLN(HeaderType.VIA.getLowerName());
        if (vias != null) {
            HeaderVia via = (HeaderVia) vias.getValue(0);
            if (INITIAL_VIA_HOST.equals(via.getHost())) {
                if (vias.isMultivalued()) {
                    // second value
                    return (HeaderVia) vias.getValue(1);
                }
                return null;
            }
            return via;
        }
        return null;
    }

    /**
     * Only known system headers are refused.
     */
    private static boolean shouldHonorHeader(HeaderType headerType) {
        // if we don't know about it, assume application header
        if (headerType == null)
            return true;
        return !headerType.isSystem();
    }

}
