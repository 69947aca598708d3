/*
 * Models an accounting answer, either parsed from a buffer or built in reply to an ACR. Building
 * one from a request echoes that request's record type and number AVPs. Validation clears the
 * three AVP fields, expects validateAvp to fill them during super.validate(), and then enforces
 * the required fields unless the result code marks the answer as an error. The getters read the
 * tracked AVPs and return null or -1 when an AVP is absent.
 */
package com.bea.wcp.diameter.accounting;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class ACA extends Answer {

    /**
     * These point into the message's AVP list and stay null until validateAvp sees the matching
     * code or a constructor or setter adds one.
     */
    private Avp accountingRecordType;
    private Avp accountingRecordNumber;
    private Avp acctInterimInterval;

    public ACA(ByteBuffer buf, Connection stream) {
        super(buf, stream);
    }

    public ACA(ACR req, ResultCode rc) {
        super(req, rc);

        // The request's own AVPs are reused so the answer reports the same record type and number,
        // which ClientSession compares against its counter on success.
        accountingRecordType = req.accountingRecordType;
        if (accountingRecordType != null) {
            addAvp(accountingRecordType);
        }
        accountingRecordNumber = req.accountingRecordNumber;
        if (accountingRecordNumber != null) {
            addAvp(accountingRecordNumber);
        }
    }

    public void validate() throws MessageException {
        // Clearing these first stops values from an earlier validation from satisfying the checks
        // below or being reported as repeated AVPs.
        accountingRecordType = null;
        accountingRecordNumber = null;
        acctInterimInterval = null;

        super.validate();

        ResultCode rc = getResultCode();
        // Error answers pass without Session-Id or accounting AVPs, so their getters may return
        // null or -1.
        if (rc.isProtocolError() || rc.isPermanentFailure()) {
            return;
        }

        if (getSessionId() == null) {
            throw AvpException.missingAvp(Attribute.SESSION_ID);
        }
        if (accountingRecordType == null) {
            throw AvpException.missingAvp(Attribute.ACCOUNTING_RECORD_TYPE);
        }
        if (accountingRecordNumber == null) {
            throw AvpException.missingAvp(Attribute.ACCOUNTING_RECORD_NUMBER);
        }

        // valueOf returns null for any value outside 1 to 4, so a record type of 7 fails here.
        if (RecordType.valueOf(accountingRecordType.getInt()) == null) {
            throw AvpException.invalidAvpValue(accountingRecordType);
        }
    }

    protected void validateAvp(final Avp avp) throws AvpException {
        super.validateAvp(avp);
        // The base codes below count only for AVPs without a vendor ID.
        if (avp.isVendorSpecific()) {
            return;
        }

        switch (avp.getCode()) {
            case 480: // Accounting-Record-Type
                if (accountingRecordType != null) {
                    throw AvpException.avpOccursTooManyTimes(avp);
                }
                accountingRecordType = avp;
                break;
            case 485: // Accounting-Record-Number
                if (accountingRecordNumber != null) {
                    throw AvpException.avpOccursTooManyTimes(avp);
                }
                accountingRecordNumber = avp;
                break;
            case 85: // Acct-Interim-Interval
                if (acctInterimInterval != null) {
                    throw AvpException.avpOccursTooManyTimes(avp);
                }
                acctInterimInterval = avp;
                break;
        }
    }

    public RecordType getAccountingRecordType() {
        return accountingRecordType != null
                ? RecordType.valueOf(accountingRecordType.getInt())
                : null;
    }

    public int getAccountingRecordNumber() {
        return accountingRecordNumber != null
                ? accountingRecordNumber.getUnsigned32().intValue()
                : -1;
    }

    public void setAcctInterimInterval(int value) {
        if (acctInterimInterval == null) {
            // The long cast selects the long-valued Avp constructor, and later calls update this
            // same AVP instead of adding a second one.
            acctInterimInterval = new Avp(Attribute.ACCT_INTERIM_INTERVAL, (long)value);
            addAvp(acctInterimInterval);
        } else {
            acctInterimInterval.setValue((long)value);
        }
    }

    public int getAcctInterimInterval() {
        return acctInterimInterval != null
                ? acctInterimInterval.getUnsigned32().intValue()
                : -1;
    }
}
