/*
 * Checks grouped AVPs by looking up required child AVPs in each one's AvpList and throwing
 * AvpException.missingAvp for the first child that is absent. Each method returns normally when
 * all its children are present, and each tests only presence, never values. SUQ, TRQ, SUS and TRS
 * call the subscription-id and service-rating checks after their own top-level checks.
 */
package com.bea.wcp.diameter.re;

import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.AvpList;

public class ReUtil {

  /**
   * Data is checked before type, so a subscription id lacking both children reports
   * SUBSCRIPTION_ID_DATA.
   */
  public static void validateSubscriptionId(Avp avp) throws AvpException {
    AvpList avps = avp.getAvpList();
    if (avps.get(ReConstants.SUBSCRIPTION_ID_DATA) == null) {
      throw AvpException.missingAvp(ReConstants.SUBSCRIPTION_ID_DATA);
    }
    if (avps.get(ReConstants.SUBSCRIPTION_ID_TYPE) == null) {
      throw AvpException.missingAvp(ReConstants.SUBSCRIPTION_ID_TYPE);
    }
  }
  
  public static void validateServiceRating(Avp avp) throws AvpException {
    AvpList avps = avp.getAvpList();
    if (avps.get(ReConstants.SERVICE_ID) == null) {
      throw AvpException.missingAvp(ReConstants.SERVICE_ID);
    }
  }
  
  public static void validateCounter(Avp avp) throws AvpException {
    AvpList avps = avp.getAvpList();
    if (avps.get(ReConstants.COUNTER_ID) == null) {
      throw AvpException.missingAvp(ReConstants.COUNTER_ID);
    }
  }
  
  /**
   * Type is checked before data here, the reverse of validateSubscriptionId.
   */
  public static void validateDestinationId(Avp avp) throws AvpException {
    AvpList avps = avp.getAvpList();
    if (avps.get(ReConstants.DESTINATION_ID_TYPE) == null) {
      throw AvpException.missingAvp(ReConstants.DESTINATION_ID_TYPE);
    }
    if (avps.get(ReConstants.DESTINATION_ID_DATA) == null) {
      throw AvpException.missingAvp(ReConstants.DESTINATION_ID_DATA);
    }
  }
  
  /**
   * Repeats the COUNTER_ID check of validateCounter and also requires COUNTER_VAL_END.
   */
  public static void validateImpactCounter(Avp avp) throws AvpException {
    AvpList avps = avp.getAvpList();
    if (avps.get(ReConstants.COUNTER_ID) == null) {
      throw AvpException.missingAvp(ReConstants.COUNTER_ID);
    }
    if (avps.get(ReConstants.COUNTER_VAL_END) == null) {
      throw AvpException.missingAvp(ReConstants.COUNTER_VAL_END);
    }
  }
}
