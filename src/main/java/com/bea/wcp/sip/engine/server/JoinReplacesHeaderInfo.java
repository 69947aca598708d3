package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.SipEngineException;
import com.bea.wcp.sip.util.SipCodecUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * model of a Join or Replaces Header
 */
public class JoinReplacesHeaderInfo implements Externalizable {

    // the number of times to reschedule the actions that trigger replaces / join semantics
    private static final int MAX_RESCHEDULE_TIME = 5;

    private String callid;
    private String fromTag;
    private String toTag;
    private boolean isJoin = false;
    /*
     * Cached dialog identifier built from callId, fromTag and toTag.
     */
    private String joinReplaceDialogId = null;

    /**
     * Transient and not written by writeExternal, so it restarts at 0 after deserialization.
     */
    private transient int rescheduleCount = 0;

    /**
     * Constructor for Join / Replaces
     * @param joinReplacesheader
     * @param isJoin
     */
    JoinReplacesHeaderInfo(String joinReplacesheader, boolean isJoin) throws
            SipEngineException {

        this.isJoin = isJoin;
        // The first segment is the call id. For example, "abc@host;from-tag=1;to-tag=2" gives
        // callid "abc@host", fromTag "1" and toTag "2".
        String[] result = joinReplacesheader.split(";");

        callid = result[0];
        // Rejects an invalid call id or a repeated from-tag or to-tag anywhere in the raw value.
        validateJoinReplaceHeaderParams(joinReplacesheader);

        // Unknown parameters are ignored. A missing tag stays null.
        for (int x = 1; x < result.length; x++) {
            if (result[x].startsWith("to-tag=")) {
                toTag = result[x].substring(result[x].indexOf('=') + 1);
            } else if (result[x].startsWith("from-tag=")) {
                fromTag = result[x].substring(result[x].indexOf('=') + 1);
            }
        }

    }

    public JoinReplacesHeaderInfo() {
    }

    private void validateJoinReplaceHeaderParams( String headerVal )
        throws SipEngineException {
        if (callid == null || !SipCodecUtils.isValidCallID(callid) ||
                headerVal.indexOf("from-tag=") !=  headerVal.lastIndexOf("from-tag=") ||
                headerVal.indexOf("to-tag=") !=  headerVal.lastIndexOf("to-tag=")) {
            throw new SipEngineException("Illegal parameters in \"" + (isJoin ? "Join" : "Replaces") + "\" header ");
        }
    }

    /**
     * gets the call ID contained in the header
     * @return
     */
    public String getCallID() {
        return this.callid;
    }

    /**
     * gets the from tag contained in the header.
     * @return
     */
    public String getFromTag() {
        return fromTag;
    }

    /**
     * gets the "To" tag contained in the header.
     * @return
     */
    public String getToTag() {
        return toTag;
    }

    /**
     * true indicates join semantics are in place.
     * false inidcates replaces semantics are in place.
     * @return
     */
    public boolean isJoin() {
        return isJoin;
    }

    public String getDialogId() {
        if(joinReplaceDialogId == null){
            StringBuilder joinReplacesDialogId = new StringBuilder(callid);
            // Null tags appear as "<blank>". For example, call id "abc" with only from-tag "1"
            // gives "abc|1|<blank>".
            joinReplacesDialogId.append("|").append(fromTag == null ? "<blank>" : fromTag);
            joinReplacesDialogId.append("|").append( toTag == null ? "<blank>" : toTag);
            joinReplaceDialogId = joinReplacesDialogId.toString();
        }
        return joinReplaceDialogId;
    }

    public String toString(){
        return (this.isJoin()?"Join":"Replaces")+":"+this.callid+";"+this.fromTag+";"+this.toTag;
    }

    /**
     * The cached dialog id is not written. getDialogId rebuilds it after readExternal.
     */
    public void writeExternal( ObjectOutput out )
    throws IOException {
        out.writeObject(callid);
        out.writeObject(fromTag);
        out.writeObject(toTag);
        out.writeBoolean(isJoin);
    }

    public void readExternal( ObjectInput in )
    throws IOException, ClassNotFoundException {
        callid = (String)in.readObject();
        fromTag = (String)in.readObject();
        toTag = (String)in.readObject();
        isJoin = in.readBoolean();
    }

    /**
     * returns true if more attempts to reschedule can be made.
     * @return
     */
    public boolean checkReschedule(){
        // With the limit of 5, calls one to five return true and the sixth returns false. The
        // counter keeps rising on each call.
        if(++rescheduleCount > MAX_RESCHEDULE_TIME)
            return false;
        return true;
    }

}
