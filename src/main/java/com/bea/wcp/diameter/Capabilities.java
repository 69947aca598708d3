/*
 * Holds the applications, vendor ids, addresses and security options of one Diameter node. It is
 * built either from the local node's configuration or by parsing a received message's AVPs. The
 * message path checks for required AVPs and rejects repeats of single-valued ones. Both paths set
 * the relay flag only after the application ids are known. addAvps writes the set back out as
 * AVPs, and the remaining methods compare two sets, with a relay on either side accepting every
 * application.
 */
package com.bea.wcp.diameter;

import com.bea.wcp.diameter.util.Version;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * List of Diameter capabilities. Describes the set of applications and extensions supported by the
 * identified entity.
 */
public final class Capabilities {
  private String productName;
  /**
   * -1 marks a value not yet seen; the message constructor relies on it to detect a repeated or
   * missing Vendor-Id or Firmware-Revision.
   */
  private long vendorId = -1;
  private long firmwareRevision = -1;

  private final HashSet<InetAddress> hostIpAddresses = new HashSet<InetAddress>();

  private final HashMap<Integer, ApplicationId> applicationIds = new HashMap<Integer, ApplicationId>();
  private final HashSet<Integer> supportedVendorIds = new HashSet<Integer>();
  private final HashSet<Integer> inbandSecurityIds = new HashSet<Integer>();

  private final boolean isRelay;

  private static final Integer RELAY_ID = ApplicationId.RELAY.getNum();
  private static final Integer NO_INBAND_SECURITY = 0;
  private static final Integer TLS_SECURITY = 1;

  public Capabilities(Node node) {
    Version version = node.getVersion();
    this.productName = version.getProduct();
    this.firmwareRevision = version.getReleaseNumber();
    this.vendorId = 4602l;

    AppManager appMgr = node.getAppManager();
    for (Iterator it = appMgr.getApplications(); it.hasNext();) {
      Application app = (Application) it.next();
      addApplicationId(app.getId());
    }

    // Must run after the loop above, since relay support is read from the collected application
    // ids.
    this.isRelay = applicationIds.containsKey(RELAY_ID);
    hostIpAddresses.addAll(node.getProvider().getListenAddresses());

    // Exactly one security id is set: TLS when enabled, otherwise the no-inband-security value.
    if (node.isTlsEnabled()) {
      inbandSecurityIds.add(TLS_SECURITY);
    } else {
      inbandSecurityIds.add(NO_INBAND_SECURITY);
    }
  }

  private void addApplicationId(ApplicationId id) {
    applicationIds.put(id.getNum(), id);
  }

  /** Builds list of capabilities based on a Message. */
  public Capabilities(Message msg) throws AvpException {
    for (Object obj : msg.getAvpList())
      decodeAvp((Avp) obj);

    // Required checks run after every AVP has been read, so a repeated AVP is reported before a
    // missing one.
    if (productName == null) throw AvpException.missingAvp(Attribute.PRODUCT_NAME);
    if (vendorId == -1) throw AvpException.missingAvp(Attribute.VENDOR_ID);
    if (hostIpAddresses.isEmpty()) throw AvpException.missingAvp(Attribute.HOST_IP_ADDRESS);

    this.isRelay = applicationIds.containsKey(RELAY_ID);
    // A peer that lists no Inband-Security-Id is treated as offering none, so hasCommonSecurity
    // still has a value to match.
    if (inbandSecurityIds.isEmpty()) inbandSecurityIds.add(NO_INBAND_SECURITY);
  }

  private void decodeAvp(Avp avp) throws AvpException {
    // Only base-protocol codes are handled; vendor-specific AVPs and unlisted codes are skipped
    // without error.
    if (avp.isVendorSpecific()) return;
    switch (avp.getCode()) {
      case 257: // Host-IP-Address, required
        hostIpAddresses.add(avp.getAddress());
        return;
      case 258: // Auth-Application-Id, optional
      case 259: // Acct-Application-Id, optional
      case 260: // Vendor-Specific-Application-Id, optional
        addApplicationId(ApplicationId.decode(avp));
        return;
      case 299: // Inband-Security-Id, optional
        inbandSecurityIds.add(avp.getUnsigned32().intValue());
        return;
      case 265: // Supported-Vendor-Id, optional
        supportedVendorIds.add(avp.getUnsigned32().intValue());
        return;
      case 266: // Vendor-Id, required
        if (vendorId != -1) throw AvpException.avpOccursTooManyTimes(avp);
        vendorId = avp.getUnsigned32();
        return;
      case 267: // Firmware-Revision, optional
        if (firmwareRevision != -1) throw AvpException.avpOccursTooManyTimes(avp);
        firmwareRevision = avp.getUnsigned32();
        return;
      case 269: // Product-Name, required
        if (productName != null) throw AvpException.avpOccursTooManyTimes(avp);
        productName = avp.getString();
        return;
    }
  }

  /** Encodes capabilities into a list of AVPs. */
  public void addAvps(AvpList avps) {
    for (InetAddress hostIpAddress : hostIpAddresses) {
      avps.add(Attribute.HOST_IP_ADDRESS, hostIpAddress);
    }
    avps.add(Attribute.VENDOR_ID, Long.valueOf(vendorId));
    avps.add(Attribute.PRODUCT_NAME, productName);
    // Adds the registered vendor ids into this object's own set; the set ignores duplicates, so
    // repeated calls still emit each id once.
    supportedVendorIds.addAll(Attribute.getSupportedVendorIds());
    for (Integer supportedVendorId : supportedVendorIds) {
      avps.add(Attribute.SUPPORTED_VENDOR_ID, supportedVendorId);
    }
    for (ApplicationId applicationId : applicationIds.values()) {
      avps.add(applicationId.getAvp());
      // A vendor-specific authentication application is also advertised as a plain
      // Auth-Application-Id with the same number.
      if (applicationId.isVendorSpecific() && applicationId.isAuthentication()) {
        avps.add(new Avp(Attribute.AUTH_APPLICATION_ID, Integer.valueOf(applicationId.getNum())));
      }
    }
    for (Integer inbandSecurityId : inbandSecurityIds) {
      avps.add(Attribute.INBAND_SECURITY_ID, inbandSecurityId);
    }
    avps.add(Attribute.FIRMWARE_REVISION, Long.valueOf(firmwareRevision));
  }

  public boolean isSupportedApplication(int appId) {
    return isRelay || applicationIds.containsKey(new Integer(appId));
  }

  public boolean hasCommonApplication(Capabilities caps) {
    return isRelay || caps.isRelay || hasCommon(applicationIds.keySet(), caps.applicationIds.keySet());
  }

  public boolean hasCommonSecurity(Capabilities caps) {
    return hasCommon(inbandSecurityIds, caps.inbandSecurityIds);
  }

  /**
   * Returns true on the first element of s2 also found in s1; an empty s2 gives false.
   */
  private static boolean hasCommon(Set s1, Set s2) {
    for (Object obj : s2)
      if (s1.contains(obj)) return true;
    return false;
  }
}
