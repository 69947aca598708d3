/*
 * Carries a Diameter result code together with the AVPs that caused it, and builds a message made
 * of the code's text followed by the attribute names separated by commas. When turned into an
 * answer, it attaches those AVPs inside one Failed-AVP. The static factories pick the result code
 * for each kind of failure. Missing attributes are recorded as AVPs carrying their type's dummy
 * value.
 */
package com.bea.wcp.diameter;

public class AvpException extends MessageException {

  private final AvpList failedAvps = new AvpList();

  public AvpException(ResultCode rc, Avp invalidAvp) {
    this(rc, new Avp[] {invalidAvp});
  }

  public AvpException(ResultCode rc, Avp[] invalidAvps) {
    super(rc, getMessage(rc, invalidAvps));
    for (Avp avp : invalidAvps) {
      addInvalidAvp(avp);
    }
  }

  public AvpException(ResultCode rc, Attribute attr) {
    super(rc, getMessage(rc, attr));
    addMissingAvp(attr);
  }

  private static String getMessage(ResultCode rc, Avp[] avps) {
    // At least one AVP is required; the last name is appended without a trailing separator, so two
    // AVPs give text such as "msg: A, B".
    assert avps.length > 0;
    StringBuffer sb = new StringBuffer(rc.getMessage()).append(": ");
    for (int i = 0; i < avps.length - 1; i++) {
      append(sb, avps[i].getAttribute()).append(", ");
    }
    return append(sb, avps[avps.length - 1].getAttribute()).toString();
  }

  private static String getMessage(ResultCode rc, Attribute attr) {
    StringBuffer sb = new StringBuffer(rc.getMessage()).append(": ");
    return append(sb, attr).toString();
  }

  private static StringBuffer append(StringBuffer sb, Attribute attr) {
    String name = attr.getName();
    // A decoded AVP may carry an unnamed attribute, so the name is taken from the registered
    // definition for its code and vendor; if none exists, the buffer receives the text null.
    if (name == null) {
      Attribute predefined = Attribute.getByCode(attr.getCode(), attr.getVendorId());
      if (predefined != null) name = predefined.getName();
    }
    return sb.append(name);
  }

  public void addInvalidAvp(Avp avp) {
    failedAvps.add(avp);
  }

  public void addMissingAvp(Attribute attr) {
    // A missing attribute has no received value, so an AVP is built with the type's dummy value so
    // that it can be listed in Failed-AVP.
    addInvalidAvp(new Avp(attr, attr.getType().getDummyValue()));
  }

  public AvpList getFailedAvps() {
    return failedAvps;
  }

  public Avp getFailedAvp() {
    return new Avp(Attribute.FAILED_AVP, failedAvps);
  }

  @Override
  public Answer createAnswer(Request req) {
    Answer ans = super.createAnswer(req);
    // Wraps every collected AVP, including ones added after construction, in a single grouped
    // Failed-AVP on the answer.
    ans.addAvp(new Avp(Attribute.FAILED_AVP, failedAvps));
    return ans;
  }

  public static AvpException avpOccursTooManyTimes(Avp avp) {
    return new AvpException(ResultCode.AVP_OCCURS_TOO_MANY_TIMES, avp);
  }

  public static AvpException missingAvp(Attribute attr) {
    return new AvpException(ResultCode.MISSING_AVP, attr);
  }

  public static AvpException invalidAvpLength(Avp avp) {
    return new AvpException(ResultCode.INVALID_AVP_LENGTH, avp);
  }

  public static AvpException invalidAvpValue(Avp avp) {
    return new AvpException(ResultCode.INVALID_AVP_VALUE, avp);
  }

  public static AvpException contradictingAvps(Avp avp1, Avp avp2) {
    return new AvpException(ResultCode.CONTRADICTING_AVPS, new Avp[] {avp1, avp2});
  }

}
