/*
 * Models an accounting request, either parsed from a buffer or created for a session with a given
 * accounting application ID and session ID. Each setter creates its AVP on first use and updates
 * it afterwards, so the message holds at most one of each. Validation clears the tracked AVPs and
 * lets validateAvp record them and reject duplicates. It then requires a Session-Id, a known
 * record type, a record number and an accounting application ID.
 */
package com.bea.wcp.diameter.accounting;

import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.Command;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public final class ACR extends Request {

    /**
     * These two are package-private so that ACA's constructor can echo them in its answer.
     */
    Avp accountingRecordType;
    Avp accountingRecordNumber;
    private Avp acctInterimInterval;

    public ACR(ByteBuffer buf, Connection stream) {
        super(buf, stream);
    }

    public ACR(Node origin, int accountingAppId, String sessionId) {
        super(origin, Command.ACR, accountingAppId, sessionId);
    }

    public void validate() throws MessageException {
        // Resetting before super.validate() lets a second validation start empty instead of
        // reporting every AVP as repeated.
        accountingRecordType = null;
        accountingRecordNumber = null;
        acctInterimInterval = null;

        super.validate();

        if (getSessionId() == null) {
            throw AvpException.missingAvp(Attribute.SESSION_ID);
        }
        if (accountingRecordType == null) {
            throw AvpException.missingAvp(Attribute.ACCOUNTING_RECORD_TYPE);
        }
        if (accountingRecordNumber == null) {
            throw AvpException.missingAvp(Attribute.ACCOUNTING_RECORD_NUMBER);
        }

        // Record types map 1 to EVENT through 4 to STOP, and any other integer fails here.
        if (RecordType.valueOf(accountingRecordType.getInt()) == null) {
            throw AvpException.invalidAvpValue(accountingRecordType);
        }

        // A request whose application ID is not an accounting one is reported as missing
        // Acct-Application-Id.
        if (!getApplicationId().isAccounting()) {
            throw AvpException.missingAvp(Attribute.ACCT_APPLICATION_ID);
        }
    }

    protected void validateAvp(final Avp avp) throws AvpException {
        super.validateAvp(avp);
        // Vendor-specific AVPs may reuse these codes with other meanings, so only base AVPs are
        // tracked.
        if (avp.isVendorSpecific()) {
            return;
        }

        switch (avp.getCode()) {
            case 480: // Accounting-Record-Type
                // A second occurrence of any of the three codes rejects the whole message.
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

    public void setAccountingRecordType(RecordType value) {
        // The first call creates and appends the AVP, and later calls change its value in place so
        // no duplicate is added.
        if (accountingRecordType == null) {
            accountingRecordType = new Avp(Attribute.ACCOUNTING_RECORD_TYPE, value);
            addAvp(accountingRecordType);
        } else {
            accountingRecordType.setValue(value);
        }
    }

    public RecordType getAccountingRecordType() {
        return accountingRecordType != null
                ? RecordType.valueOf(accountingRecordType.getInt())
                : null;
    }

    public void setAccountingRecordNumber(int value) {
        if (accountingRecordNumber == null) {
            accountingRecordNumber = new Avp(Attribute.ACCOUNTING_RECORD_NUMBER, value);
            addAvp(accountingRecordNumber);
        } else {
            accountingRecordNumber.setValue(value);
        }
    }

    /**
     * Returns -1 when the AVP is absent, and ClientSession compares this value against the number
     * it expects.
     */
    public int getAccountingRecordNumber() {
        return accountingRecordNumber != null
                ? accountingRecordNumber.getUnsigned32().intValue()
                : -1;
    }

    public void setAcctInterimInterval(int value) {
        if (acctInterimInterval == null) {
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
