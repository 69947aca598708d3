/*
 * Represents one SIP Via header value, either built from parts or held as raw text and parsed
 * lazily on first use. The string constructors keep the text in wholeFieldValue; getters call
 * checkParse, which parses and only logs failures, while validateVia and the forcing constructor
 * call parse directly and let ServletParseException escape. parse splits out protocol, transport,
 * host and port, hands the text after the first ';' to a ViaParamHolder, then rewrites
 * wholeFieldValue in canonical form. Parameters go through the inherited
 * getParameter/setParameter, and the nested holder checks their values and quotes generic ones on
 * output.
 */
package com.bea.wcp.sip.engine.server.header;

import com.bea.wcp.sip.engine.server.ParameterableImpl;
import com.bea.wcp.sip.util.SipCodecUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;

import javax.servlet.sip.Parameterable;
import javax.servlet.sip.ServletParseException;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

public final class HeaderVia extends ParameterableImpl implements HeaderValue {
  private transient static final DebugCategory DEBUG = Debug.getCategory("wlss.Headers");
  /**
   * Yes turns on the rport-value check in validateParam; DontCare is passed from setParam and when
   * validating a response.
   */
  private static enum IsRequest { Yes, No, DontCare };

  private String protocol;

  private String transport;

  private String host;

  /**
   * True when the host is written inside square brackets; host itself is stored without them and
   * valueToString adds them back.
   */
  private boolean isIPv6Ref = false;

  /**
   * -1 means no port was given; valueToString prints the port only when it is above 0, so 0 and -1
   * are both left out.
   */
  private int port = -1;

  /**
   * Transient caches filled on demand, so after deserialization they start null and are resolved
   * again.
   */
  private transient InetAddress addr;
  
  private transient InetAddress receivedAdress;

  private static final String BRANCH = "branch";

  private static final String RECEIVED = "received";
  
  private static final String RPORT = "rport";
  
  private static final String LPORT = "wlsslport";
  
  private static final String LADDR = "wlssladdr";

  private static final String MADDR = "maddr";

  private static final String TTL = "ttl";

  /**
   * Read once at class load; any value other than "true" (case-insensitive) turns off the rport
   * check for requests, and it is on by default.
   */
  private static final boolean RPORT_UAS_ENABLED = "true".equalsIgnoreCase(System
      .getProperty("wlss.udp.uas.rport", "true"));

  public HeaderVia(String protocol, String transport, String host) {
    this(protocol, transport, host, -1);
  }

  public HeaderVia(String protocol, String transport, String host, int port) {
    this.protocol = protocol;
    this.transport = transport;
    this.port = port;
    // Marked parsed so that getters never try to parse a wholeFieldValue that is still null.
    this.parsed = true;
    this.host = host;
    try {
      // InetAddress.getByName may perform a name lookup here; on failure addr stays null and
      // getHostAddress tries again later.
      addr = InetAddress.getByName(host);
    } catch(UnknownHostException uhe) {
      addr=null;
      // ignore it
    }

    if(SipCodecUtils.isValidIPv6Address(this.host)) {
      isIPv6Ref = true;
    } else {
      isIPv6Ref = false;
    }

  }

  public HeaderVia(String via) {
    // Nothing is parsed yet; the first getter, validateVia or toString(true) does the work.
    this.wholeFieldValue = via;
    this.parsed = false;
  }

  public HeaderVia(String via, boolean forceParse) throws ServletParseException {
    this.wholeFieldValue = via;
    // Passing true makes syntax errors surface at construction instead of being logged later by
    // checkParse.
    if(forceParse) parse();
  }

  public HeaderVia(Parameterable param) throws ServletParseException {
    this(param.toString(), true);
  }

  public void validateVia(boolean isRequest) throws ServletParseException {
    // Parsing first fills protocol, transport and params; the protocol check ignores case, so
    // "sip/2.0" passes.
    parse();

    // protocol
    if (!"SIP/2.0".equalsIgnoreCase(protocol)) {
      throw new ServletParseException("Illegal \"protocol\" [" + protocol + "] field.");
    }

    // transport.
    if (transport == null || SipCodecUtils.SUPPORTED_TRANSPORTS.get(transport.toUpperCase()) == null) {
      throw new ServletParseException("Illegal \"transport\" [" + transport + "] field.");
    }

    // parameters
    if(params != null) ((ViaParamHolder)params).validateParams(isRequest);
  }
    
  protected void parse() throws ServletParseException {
    if (wholeFieldValue == null) {
      return;
    }
    
    if (parsed) {
      return;
    }
    
    // Set before any work, so a header that fails to parse is not retried by checkParse and keeps
    // whatever fields were filled before the error.
    parsed = true;

    int index1 = wholeFieldValue.indexOf("/");
    int index2 = wholeFieldValue.indexOf("/", index1 + 1);

    if (index1 < 0 || index2 < 0) {
        throw new ServletParseException("Missing \"sent-protocol\" field.");
    }

    String protoName = wholeFieldValue.substring(0, index1).trim();
    String version = wholeFieldValue.substring(index1 + 1, index2).trim();

    protocol = protoName + "/" + version;
      
    int index3 = index2 + 1;
    // skip LWS
    while (Character.isWhitespace(wholeFieldValue.charAt(index3))) {
       index3++;
    }
    int index4 = wholeFieldValue.indexOf(" ", index3);
    
    if (index4 < 0) {
       throw new ServletParseException("Missing \"sent-by\" field.");
    }

    transport = wholeFieldValue.substring(index3, index4).trim();
    
    int sub1, sub2 = 0;
    
    //check if it's an ipv6 address
    sub1 = wholeFieldValue.indexOf("[", index4 + 1);
    if (sub1 >= 0)
      sub2 = wholeFieldValue.indexOf("]", sub1 + 1);
    
    int index5 = 0, index6 = 0;
    
    //if it's an ipv6 address, parse it for special handling
    if(sub2 > 0) {
        index5 = wholeFieldValue.indexOf(":", sub2 + 1);
        index6 = wholeFieldValue.indexOf(";", sub2 + 1);
    } else {
        index5 = wholeFieldValue.indexOf(":", index4 + 1);
        index6 = wholeFieldValue.indexOf(";", index4 + 1);
    }
    
    if(index5 >= 0 && (index6 <= 0 || index5 <= index6)) {
        if (index6 < 0) {
            host = wholeFieldValue.substring(index4 + 1, index5).trim();
            // we have to check if the port actually has something in it
            parsePort(wholeFieldValue.substring(index5 + 1));

        } else {
            host = wholeFieldValue.substring(index4 + 1, index5).trim();
            parsePort(wholeFieldValue.substring(index5 + 1, index6));
            params = new ViaParamHolder();
            params.parseParam(wholeFieldValue.substring(index6 + 1));
        }
    } else {
        
        // With no port, the host runs up to the first ';' or to the end of the text.
        if (index6 < 0) {
            host = wholeFieldValue.substring(index4 + 1).trim();
        } else {
            host = wholeFieldValue.substring(index4 + 1, index6).trim();
            params = new ViaParamHolder();
            params.parseParam(wholeFieldValue.substring(index6 + 1));
        }
    }
    
    if(host != null) {
        // Brackets are stripped here and remembered in isIPv6Ref so that printing restores them.
        if(host.startsWith("[") && host.endsWith("]")) {
            isIPv6Ref = true;
            host = host.substring(1, host.length()-1);
            
        }
    }
    
    // Replaces the raw text with the canonical form, so spacing such as "SIP / 2.0" is trimmed and
    // parameters are written again through toQuotedString.
    wholeFieldValue = toString(true);
  }

  
  /**
   * An empty or non-numeric port, as in "host:;branch=x", becomes a ServletParseException instead
   * of a NumberFormatException.
   */
  private void parsePort(String portText) throws ServletParseException {

      try  {
          port = Integer.parseInt(portText.trim());
      } catch(NumberFormatException nfe) {
          throw new ServletParseException("\"port\"(" + portText + ") field is not an integer value.");
      }

  }

  /**
   * Swallows every failure and logs it only when the debug category is on, so getters then return
   * the fields as far as parsing got, possibly null or -1.
   */
  protected void checkParse() {
    if(!parsed) {
        try{
            parse();
            
        }catch(Exception se) {
            if (DEBUG.isEnabled()) {
                Debug.say("Invalid via headers " + se.getLocalizedMessage());            
            }
            
        }
    }
      
  }

  public String getProtocol() {

    checkParse();

    return protocol;
  }

  public String getTransport() {

    checkParse();

    return transport;
  }

  public String getHost() {

    checkParse();

    return host;
  }
  
  /**
   * Caches the resolved address; an unresolvable host throws with the UnknownHostException as
   * cause and leaves addr null, so the next call tries again.
   */
  public InetAddress getHostAddress() throws ServletParseException {
    if(addr == null) {       
        try {
          addr = InetAddress.getByName(getHost());
        } catch (UnknownHostException uhe) {
          ServletParseException spe = new ServletParseException("Illegal \"host\" [" + getHost() + "] field.");
          spe.initCause(uhe);
          throw spe;          
        }
    }
    return addr;
  }
  
  /**
   * Returns null when there is no received parameter; a resolved address is cached in
   * receivedAdress for later calls.
   */
  public InetAddress getReceivedAddress() throws ServletParseException {
    if(receivedAdress == null ) {
        String receivedAdressStr = getReceived();
        if(receivedAdressStr != null) {
            try {
              receivedAdress = InetAddress.getByName(receivedAdressStr);
            } catch (UnknownHostException uhe) {
              ServletParseException spe = new ServletParseException(
                  "Illegal \"received param\" [" + receivedAdressStr + "] field.");
              spe.initCause(uhe);
              throw spe;
            }
        }
    }
    return receivedAdress;
  }
  
  public int getPort() {
    checkParse();
    return port;
  }

  public String getBranch() {
    return getParameter(BRANCH);
  }

  public void setBranch(String branch) {
    setParameter(BRANCH, branch);
  }

  public String getMAddr() {
    return getParameter(MADDR);
  }

  public String getReceived() {
    return getParameter(RECEIVED);
  }

  public void setReceived(String addr) throws ServletParseException {
    setParameter(RECEIVED, addr);
  }

  /**
   * True whenever the parameter is present, including a bare ";rport" with no value.
   */
  public boolean isRport() {
    return getParameter(RPORT) != null;
  }

  public int getRport() {
    String rport = getParameter(RPORT);
    // A bare rport with an empty value gives -1. Any other non-numeric value makes Integer.valueOf
    // throw NumberFormatException.
    return rport == null || rport.trim().length() == 0 ? -1 : Integer.valueOf(rport.trim()).intValue();
  }

  public void setRport(String rport) throws ServletParseException {
    setParameter(RPORT, rport);
  }
  
  public int getLport() {
    String lport = getParameter(LPORT);
    // Unlike getRport, an empty value is not treated as absent and reaches Integer.valueOf, which
    // throws NumberFormatException.
    return lport == null ? -1 : Integer.valueOf(lport).intValue();
  }

  public void setLport(String rport) throws ServletParseException {
    setParameter(LPORT, rport);
  }
  
  public String getLaddr() {
    String laddr = getParameter(LADDR);
    if (laddr != null) {
      // The stored value may be quoted; readers get it unquoted.
      return SipCodecUtils.unquote(laddr);
    }
    return null;
  }

  public void setLaddr(String addr) throws ServletParseException {
    setParameter(LADDR, addr);
  }
  
  
  

  public void setParameter(String name) throws ServletParseException {
    // Stores a flag parameter with an empty value, which toQuotedString prints as a bare name
    // without "=".
    setParameter(name, "");
  }

  /**
   * Ports are compared first, so an implicit port (-1) and an explicit 5060 never match; then
   * hosts are compared as exact strings, and only after that by resolved address.
   */
  public boolean isSameServer(HeaderVia target) {

    if(target == null) {
      return false;
    }

    // compare ports first.
    if(getPort() != target.getPort()) {
      return false;
    }

    String host1 = getHost();
    String host2 = target.getHost();


    // host name compare (case-sensitive)
    if(host1.equals(host2)) {
      return true;
    }

    // try getting address and compare.
    try {
      InetAddress addr1 = getHostAddress();
      InetAddress addr2 = InetAddress.getByName(host2);

      if(addr1 == null || !addr1.equals(addr2)) {
        return false;
      }

      return true;

    } catch(Exception se) {
      // ignore
    }

    return false;
  }
  
  public Object clone() {
    // Built from the text form, so the copy parses again on demand and shares no cached addresses
    // or parameter holder with this header.
    return new HeaderVia(this.toString());
  }

  /**
   * Protocol, transport and host are always overwritten, but the port and the cached addresses are
   * replaced only when the other header has them.
   */
  public void update(HeaderVia otherVia) {    
    if(parsed && otherVia.parsed) {
        protocol = otherVia.protocol;
        transport = otherVia.transport;
        host = otherVia.host;
        if(otherVia.port > 0)
            port = otherVia.port;
        if(otherVia.addr != null)
            addr = otherVia.addr;
        if(otherVia.receivedAdress != null)
            receivedAdress = otherVia.receivedAdress;
        super.update(otherVia);
    } else {
      throw new IllegalArgumentException("Both Via headers must be parsed before calling this method.");
    }
  }

  /***
   * Returns a string representation of this Via header.
   * 
   * @return a string representation of this Via header
   */
  @Override
  public String toString() {
    return toString(false);
  }

  /**
   * Produces only the sent-protocol and sent-by part, e.g. "SIP/2.0/UDP [::1]:5060", without
   * parameters.
   */
  private String valueToString() {

    checkParse();

    StringBuilder sb=new StringBuilder();

    sb.append(protocol).append("/").append(transport).append(" ");
    if (isIPv6Ref) {
       sb.append("[").append(host).append("]");
    } else {
      sb.append(host);
    }

    if(port > 0) {
      sb.append(":").append(port);
    }

    return sb.toString();

  }

  @Override
  protected String toString(boolean force) {
    // The cached text is reused unless forced, so toString() on an unparsed header returns the raw
    // text unchanged; parse forces a rebuild.
    if (force || wholeFieldValue == null) {
      StringBuilder sb = new StringBuilder();
      sb.append(valueToString());
      if (params != null) {
        sb.append(params.toQuotedString());
      }
      wholeFieldValue = sb.toString();
    }
    return wholeFieldValue;
  }

  public String getValue() {
    return valueToString();
  }

  /**
   * Parses the new value into a temporary header and copies only the sent-protocol and sent-by
   * fields, so this header's parameters are kept and any in the value are dropped.
   */
  public void setValue(String value) {
    resetCache();
    try {
      HeaderVia via = new HeaderVia(value, true);
      this.transport = via.getTransport();
      this.host = via.getHost();
      this.isIPv6Ref = via.isIPv6Ref;
      // Cleared so the next getHostAddress resolves the new host.
      this.addr = null;
      this.port = via.getPort();
      this.protocol = via.getProtocol();
    } catch (ServletParseException pe) {
      throw new IllegalArgumentException("the value is illegal");
    }
  }

  /****************************************************************
   *                        ParamHolder
   ****************************************************************/

  @Override
  protected ParamHolder createParamHolder() {
    // Makes inherited parameter handling use Via validation and quoting.
    return new ViaParamHolder();
  }

  private static class ViaParamHolder extends ParamHolder {
    @Override
    public void setParam(String name, String value, boolean validate) throws ServletParseException {
      // Names are lowercased before storing, so "Branch" is saved and looked up as "branch".
      name = name.toLowerCase();

      if(validate) {
        validateParam(name, value, IsRequest.DontCare);
      }

      super.setString(name, value);
    }

    /**
     * Checks every parameter and gathers all messages, separated by commas, into one exception,
     * rather than stopping at the first bad one.
     */
    private void validateParams(boolean isRequest) throws ServletParseException {
      boolean illegal = false;
      StringBuilder sb = null;
      Iterator iter = getNames();
      while(iter.hasNext()) {
        String pname = (String)iter.next();
        String pval = super.getString(pname);
        try {
          validateParam(pname, pval, isRequest ? IsRequest.Yes : IsRequest.DontCare);
        } catch (ServletParseException pe) {
          iter.remove();
          illegal = true;
          if(sb == null) {
            sb = new StringBuilder();
            sb.append(pe.getMessage());
          } else {
            sb.append(", ").append(pe.getMessage());
          }
        }
      }
      if(illegal) {
        throw new ServletParseException(sb.toString());
      }
    }

    /**
     * Branch must be a token and not the bare "z9hG4bK" prefix; ttl must be an integer from 0 to
     * 255, so "256" and "-1" fail; maddr and received are not checked.
     */
    private void validateParam(String name, String value, IsRequest isRequest) throws ServletParseException {
      if(BRANCH.equals(name)) {
        if(!SipCodecUtils.isToken(value)) {
          throw new ServletParseException("\"branch\" parameter contains non-token character. branch=[" + value + "]");
        }
        if("z9hG4bK".equals(value)) {
          throw new ServletParseException("\"branch\" parameter equals to RFC3261 refix. branch=[" + value + "]");
        }
      } else if(TTL.equals(name)) {
        int ttl;
        try {
          ttl = Integer.parseInt(value);
        } catch (Exception e) {
          throw new ServletParseException("\"ttl\" parameter is not integer value. ttl=[" + value + "]");
        }
        if(ttl < 0 || ttl > 255) {
          throw new ServletParseException("\"ttl\" parameter is out of range. ttl=[" + ttl + "]");
        }
      } else if(MADDR.equals(name) || RECEIVED.equals(name)) {
        // skip the check for maddr param and received param
      } else if(RPORT_UAS_ENABLED && RPORT.equals(name) && isRequest.equals(IsRequest.Yes)) {
        if(value != null && value.trim().length() != 0) {
          throw new ServletParseException(
              "\"rport\" parameter is not allowed to have a value for incoming requests. rport=[" + value + "]");
        }
      } else if(!SipCodecUtils.isToken(name)) {
        throw new ServletParseException("parameter name contains non-token character. name=[" + name + "]");
      }
    }

    public String toQuotedString() {
      // An empty string lets toString append nothing when there are no parameters.
      if(size()==0) return "";

      StringBuilder sb = new StringBuilder();
      for(Iterator iter = getNames();iter.hasNext();) {
        sb.append(";");

        String name = (String)iter.next();
        String value = getString(name);

        sb.append(name);
        if(!"".equals(value)) {
          sb.append("=");
          // Values of generic parameters go through SipCodecUtils.quote unless they are already
          // quoted; branch, ttl, maddr and received are written as they are.
          if(genericParam(name) && !SipCodecUtils.isQuoted(value)) {
            sb.append(SipCodecUtils.quote(value));
          } else {
            sb.append(value);
          }
        }
      }
      return sb.toString();
    }
    
    public Object clone() {
      ViaParamHolder clone = new ViaParamHolder();
      // The copy is made while holding the map's lock, so writers that lock the same map cannot
      // change it halfway through the copy.
      synchronized (strMap)
      {
        clone.strMap.putAll(this.strMap);
      }
      return clone;
    }

    private boolean genericParam(String name) {
      // Every name other than these four counts as generic, including rport and the wlss
      // parameters.
      return !(name.equals(BRANCH) || name.equals(TTL) || name.equals(MADDR) || name.equals(RECEIVED));
    }
  }

}
