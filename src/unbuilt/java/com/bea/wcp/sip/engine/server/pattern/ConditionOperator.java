/*
 * Provides the base for leaf conditions in a SIP message-matching operator tree. Each condition
 * holds a dotted variable path, an expected value and a case flag, while subclasses supply the op
 * code, name, validation and the match test. getMessageVar resolves the path against a request or
 * response: it picks a branch by message type, then by header prefix, then by URI kind, and
 * returns the extracted string or null. Leaf conditions reject child operations, so builders must
 * attach children only to non-leaf operators.
 */
package com.bea.wcp.sip.engine.server.pattern;

import javax.servlet.sip.Address;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.TelURL;
import javax.servlet.sip.URI;

public abstract class ConditionOperator
        implements Operator {

    /**
     * Dotted path such as "request.from.uri.host" that selects what to read from a message; it
     * must be non-null before getMessageVar is called, because the lookups call var.equals first.
     */
    protected String var;
    protected String value;
    /**
     * Defaults to false; nothing in this class reads it, so applying it is left to subclasses.
     */
    protected boolean ignoreCase = false;

    public ConditionOperator() {
    }

    public ConditionOperator(String var) {
        this.var = var;
    }

    public ConditionOperator(String var, String value) {
        this.var = var;
        this.value = value;
    }

    public ConditionOperator(String var, String value, boolean ignoreCase) {
        this.var = var;
        this.value = value;
        this.ignoreCase = ignoreCase;
    }

    public abstract int getOpeCode();
    
    /**
     * Used to name the operator in the IllegalStateException messages thrown by clearChildren and
     * addChild.
     */
    public abstract String getOpeName();

    public boolean isLeaf() {
        return true;
    }

    public int maxChildren() {
        return 0;
    }

    public int countChildren() {
        return 0;
    }

    /**
     * Returns null rather than an empty array, so callers walking the tree must check for null
     * before iterating.
     */
    public Operator[] getChildren() {
        return null;
    }

    /**
     * Both child mutators throw, which keeps leaf conditions childless to match isLeaf,
     * maxChildren and countChildren.
     */
    public void clearChildren() {
        throw new IllegalStateException(
                "illegal operation \"clearChildren\" for " + this.getOpeName());
    }

    public void addChild(Operator ope) {
        throw new IllegalStateException(
                "illegal operation \"addChild\" for " + this.getOpeName());
    }

    public abstract void validate() throws IllegalStateException;

    public abstract boolean isMatch(SipServletMessage msg);

    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    /**
     * Any message that is not a SipServletRequest is cast to SipServletResponse, so a message of
     * neither kind fails here with ClassCastException.
     */
    public String getMessageVar(SipServletMessage msg) {
        if (msg instanceof SipServletRequest) {
            return this.getRequestVar((SipServletRequest) msg);
        } else {
            return this.getResponseVar((SipServletResponse) msg);
        }
    }

    public String getRequestVar(SipServletRequest req) {
        try {
            // Exact names are tested before prefixes within each branch; the first branch that
            // matches wins.
            if (var.equals("request.method")) {
                return req.getMethod();
            } else if (var.startsWith("request.uri")) {
                // Strips the "request." prefix so the URI helpers receive keys starting with
                // "uri", e.g. "request.uri.host" becomes "uri.host".
                return getURIVar(req.getRequestURI(),
                        var.substring("request.".length()));
            } else if (var.startsWith("request.from")) {
                Address addr = req.getFrom();
                if (var.equals("request.from.display-name")) {
                    return addr.getDisplayName();
                } else if (var.startsWith("request.from.uri")) {
                    return getURIVar(addr.getURI(),
                            var.substring("request.from.".length()));
                } else { // whole value of the header
                    return addr.toString();
                }
            } else if (var.startsWith("request.to")) {
                Address addr = req.getTo();
                if (var.equals("request.to.display-name")) {
                    return addr.getDisplayName();
                } else if (var.startsWith("request.to.uri")) {
                    return getURIVar(addr.getURI(),
                            var.substring("request.to.".length()));
                } else { // whole value of the header
                    return addr.toString();
                }
            } else {
                // Unknown variables throw IllegalArgumentException, which the ClassCastException
                // handler below does not catch, so it reaches the caller unchanged.
                throw new IllegalArgumentException("unknown request var. var=[" +
                        var + "], value=[" + value + "]");
            }
        } catch (ClassCastException e) {
            // Wraps a ClassCastException raised while reading the request, adding the concrete
            // request class name to aid diagnosis.
            throw new RuntimeException("req.class=[" +
                    req.getClass().getName() + "]", e);
        }
    }

    public String getResponseVar(SipServletResponse resp) {
        try {
            // For a response, getMethod gives the method of the request being answered, so
            // "response.method" can match INVITE responses, for example.
            if (var.equals("response.method")) {
                return resp.getMethod();
            } else if (var.equals("response.status")) {
                // Converts the status to its decimal text, e.g. 180 becomes "180", so conditions
                // compare it as a string.
                return String.valueOf(resp.getStatus());
            } else if (var.equals("response.reason")) {
                return resp.getReasonPhrase();
            } else if (var.startsWith("response.from")) {
                Address addr = resp.getFrom();
                if (var.equals("response.from.display-name")) {
                    return addr.getDisplayName();
                } else if (var.startsWith("response.from.uri")) {
                    return getURIVar(addr.getURI(),
                            var.substring("response.from.".length()));
                } else { // whole value of the header
                    return addr.toString();
                }
            } else if (var.startsWith("response.to")) {
                Address addr = resp.getTo();
                if (var.equals("response.to.display-name")) {
                    return addr.getDisplayName();
                } else if (var.startsWith("response.to.uri")) {
                    return getURIVar(addr.getURI(),
                            var.substring("response.to.".length()));
                } else { // whole value of the header
                    return addr.toString();
                }
            } else {
                throw new IllegalArgumentException(
                        "unknown response var. var=[" +
                        var + "], value=[" + value + "]");
            }
        } catch (ClassCastException e) {
            throw new RuntimeException("resp.class=[" +
                    resp.getClass().getName() + "]", e);
        }
    }

    /**
     * Only SipURI and TelURL have specific keys; any other URI type supports just "uri" and
     * "uri.scheme" and returns null for the rest.
     */
    private static String getURIVar(URI uri, String uvar) {
        if (uri instanceof SipURI) {
            return getSipURIVar((SipURI) uri, uvar);
        } else if (uri instanceof TelURL) {
            return getTelURLVar((TelURL) uri, uvar);
        } else {
            return getPlainURIVar(uri, uvar);
        }
    }

    /*
    * SipURI parameter
    * uri -> javax.servlet.sip.SipURI.toString()
    * uri.scheme -> javax.servlet.sip.URI.getScheme()
    * uri.user -> javax.servlet.sip.SipURI.getUser()
    * uri.host -> javax.servlet.sip.SipURI.getHost()
    * uri.port -> javax.servlet.sip.SipURI.getPort()
    * uri.tel -> null
    * uri.param.XXX -> javax.servlet.sip.SipURI.getParameter(name);
    */
    private static String getSipURIVar(SipURI uri, String uvar) {
        if (uvar.equals("uri")) {
            return uri.toString();
        } else if (uvar.equals("uri.scheme")) {
            return uri.getScheme();
        } else if (uvar.equals("uri.user")) {
            return uri.getUser();
        } else if (uvar.equals("uri.host")) {
            return uri.getHost();
        } else if (uvar.equals("uri.port")) {
            // A port of -1 means the URI carries no explicit port, so null is returned instead of
            // "-1". An explicit 5060 yields "5060".
            if (uri.getPort() == -1) {
                return null;
            } else {
                return "" + uri.getPort();
            }
        } else if (uvar.equals("uri.tel")) {
            // A SIP URI has no telephone number here, so "uri.tel" is always null for this kind.
            return null;
        } else if (uvar.startsWith("uri.param.")) {
            String pname = uvar.substring("uri.param.".length());
            return uri.getParameter(pname);
        } else {
            // Unlike the TelURL and plain URI helpers, which return null for unrecognized keys, an
            // unknown key throws for SIP URIs.
            throw new IllegalArgumentException("unknown var. uvar=[" +
                    uvar + "]");
        }
    }

    /*
     * TelURL parameter
     * uri -> javax.servlet.sip.TelURL.toString()
     * uri.scheme -> javax.servlet.sip.URI.getScheme()
     * uri.user -> null
     * uri.host -> null
     * uri.port -> null
     * uri.tel -> delete "-"s in javax.servlet.sip.TelURL.getPhoneNumber()
     * uri.param.XXX -> javax.servlet.sip.TelURL.getParameter(name);
     */
    private static String getTelURLVar(TelURL uri, String uvar) {
        if (uvar.equals("uri")) {
            return uri.toString();
        } else if (uvar.equals("uri.scheme")) {
            return uri.getScheme();
        } else if (uvar.equals("uri.tel")) {
            // Removes every hyphen by searching again from the start after each deletion, e.g.
            // "+1-555-0100" becomes "+15550100".
            StringBuilder strBuff = new StringBuilder(uri.getPhoneNumber());
            int index = strBuff.indexOf("-");
            while (index != -1) {
                strBuff = strBuff.deleteCharAt(index);
                index = strBuff.indexOf("-");
            }
            return strBuff.toString();
        } else if (uvar.startsWith("uri.param.")) {
            String pname = uvar.substring("uri.param.".length());
            return uri.getParameter(pname);
        } else if (uvar.equals("uri.user")) {
            return null;
        } else if (uvar.equals("uri.host")) {
            return null;
        } else if (uvar.equals("uri.port")) {
            return null;
        } else {
            return null;
        }
    }

    /*
     * PlainURI parameter
     * uri -> javax.servlet.sip.URI.toString()
     * uri.scheme -> javax.servlet.sip.URI.getScheme()
     */
    private static String getPlainURIVar(URI uri, String uvar) {
        // Any key other than "uri" and "uri.scheme", including "uri.user" or "uri.tel", returns
        // null for URIs of other schemes.
        if (uvar.equals("uri")) {
            return uri.toString();
        } else if (uvar.equals("uri.scheme")) {
            return uri.getScheme();
        } else {
            return null;
        }
    }
}
