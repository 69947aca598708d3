/*
 * Price request message that must carry exactly one Actual-Time, one Subscription-Id and one
 * Service-Rating AVP. On the sending side each setter creates its AVP on the first call and adds
 * it to the message, and later calls rewrite that same AVP in place. On the receiving side
 * validate() clears the three cached fields, validateAvp refills them as AVPs are checked during
 * the base validation and rejects duplicates, and validate() then rejects any that stayed null.
 * The getters read through these cached fields.
 */
package com.bea.wcp.diameter.re;

import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.AvpList;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;
import java.util.Date;

public class PRQ extends Request {
    /**
     * Reference to the Actual-Time AVP already inside the message, set either by setActualTime or
     * by validateAvp.
     */
    protected Avp actualTime;

    protected Avp subscriptionId;

    protected Avp serviceRating;

    /**
     * Decoding constructor; the three AVP fields stay null until validate() runs.
     */
    public PRQ(ByteBuffer bb, Connection c) {
        super(bb, c);
    }

    /**
     * Outgoing request with the PRQ command; none of the three required AVPs exist until their
     * setters are called.
     */
    public PRQ(Node node, int appId, String sessionId) {
        super(node, ReConstants.PRQ, appId, sessionId);
    }

    /**
     * Reads the cached AVP, so setActualTime or validate() must have run first; the same holds for
     * the other getters.
     */
    public final Date getActualTime() {
        return actualTime.getDate();
    }

    public final void setActualTime(Date date) {
        if (actualTime == null) {
            actualTime = new Avp(ReConstants.ACTUAL_TIME, date);
            addAvp(actualTime);
        } else
            actualTime.setValue(date);
    }

    public final int getSubscriptionIdType() {
        // Subscription-Id is grouped, so the type is read from its nested Subscription-Id-Type
        // child.
        return subscriptionId.getAvpList().get(ReConstants.SUBSCRIPTION_ID_TYPE).getInt();
    }

    public final String getSubscriptionIdData() {
        return subscriptionId.getAvpList().get(ReConstants.SUBSCRIPTION_ID_DATA).getString();
    }

    /**
     * The first call builds the grouped AVP with both children; later calls change both children
     * in place, so the message never holds two Subscription-Id AVPs.
     */
    public final void setSubscriptionId(int type, String data) {
        if (subscriptionId == null) {
            AvpList list = new AvpList();
            list.add(ReConstants.SUBSCRIPTION_ID_TYPE, type);
            list.add(ReConstants.SUBSCRIPTION_ID_DATA, data);
            subscriptionId = new Avp(ReConstants.SUBSCRIPTION_ID, list);
            addAvp(subscriptionId);
        } else {
            subscriptionId.getAvpList().get(ReConstants.SUBSCRIPTION_ID_DATA).setValue(data);
            subscriptionId.getAvpList().get(ReConstants.SUBSCRIPTION_ID_TYPE).setValue(type);
        }
    }

    public final int getServiceRating() {
        return serviceRating.getAvpList().get(ReConstants.SERVICE_ID).getInt();
    }

    /**
     * Service-Rating is grouped with a single Service-Identifier child, created on the first call
     * and rewritten on later ones.
     */
    public final void setServiceRating(int serviceRatingIdentifier) {
        if (serviceRating == null) {
            AvpList list = new AvpList();
            list.add(ReConstants.SERVICE_ID, serviceRatingIdentifier);
            serviceRating = new Avp(ReConstants.SERVICE_RATING, list);
            addAvp(serviceRating);
        } else {
            serviceRating.getAvpList().get(ReConstants.SERVICE_ID).setValue(serviceRatingIdentifier);
        }
    }

    @Override
    public final void validate() throws MessageException {
        // Clearing first lets validateAvp count occurrences from zero; otherwise AVPs set locally
        // or found by an earlier validate() would be reported as duplicates.
        actualTime = null;
        subscriptionId = null;
        serviceRating = null;
        super.validate();
        // The order of checks decides which error is raised: with both Actual-Time and
        // Service-Rating absent, the missing Actual-Time is reported.
        if (actualTime == null) {
            throw AvpException.missingAvp(ReConstants.ACTUAL_TIME);
        }
        if (subscriptionId == null) {
            throw AvpException.missingAvp(ReConstants.SUBSCRIPTION_ID);
        }
        if (serviceRating == null) {
            throw AvpException.missingAvp(ReConstants.SERVICE_RATING);
        }
        if (subscriptionId != null) {
            ReUtil.validateSubscriptionId(subscriptionId);
        }
        if (serviceRating != null) {
            ReUtil.validateServiceRating(serviceRating);
        }
    }

    @Override
    protected final void validateAvp(Avp avp) throws AvpException {
        super.validateAvp(avp);
        // Vendor-specific AVPs are never tracked, even when their code matches one of the three
        // cases.
        if (avp.isVendorSpecific()) {
            return;
        }

        switch (avp.getCode()) {
            case ReConstants.CODE_ACTUAL_TIME:
                if (actualTime != null) {
                    throw AvpException.avpOccursTooManyTimes(avp);
                }
                actualTime = avp;
                break;
            // 443 is the code defined for SUBSCRIPTION_ID.
            case 443:
                if (subscriptionId != null) {
                    throw AvpException.avpOccursTooManyTimes(avp);
                }
                subscriptionId = avp;
                break;
            case ReConstants.CODE_SERVICE_RATING:
                if (serviceRating != null) {
                    throw AvpException.avpOccursTooManyTimes(avp);
                }
                serviceRating = avp;
                break;
            // Any other AVP is accepted without being cached.
            default:
        }
    }
}
