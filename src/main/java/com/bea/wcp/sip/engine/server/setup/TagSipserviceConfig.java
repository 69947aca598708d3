/*
 * Copies a SIP service configuration bean into fields once, at construction. Each boolean records
 * only whether its element was present in the bean. The concurrency string is kept as given and
 * mapped to a ConcurrencyMode only when it is asked for.
 */
package com.bea.wcp.sip.engine.server.setup;

import com.bea.wcp.sip.descriptor.SipserviceConfigBean;

import javax.servlet.sip.ConcurrencyMode;

public class TagSipserviceConfig {

    private boolean disableCancelHandling = false;
    private boolean dialogOnSubscribeTransaction = false;
    private boolean cloneDerivedsessionAttributes = false;
    private String concurrencyControlType = null;

    public TagSipserviceConfig(SipserviceConfigBean jbean) {
        // Presence alone sets each flag, whatever value the element carries.
        if (null != jbean.getDisableCancelHandling()) {
            disableCancelHandling = true;
        }
        if (null != jbean.getDialogOnSubscribeTransaction()) {
            dialogOnSubscribeTransaction = true;
        }
        if (null != jbean.getCloneDerivedsessionAttributes()) {
            cloneDerivedsessionAttributes = true;
        }
        if (null != jbean.getConcurrencyControl()) {
            concurrencyControlType = jbean.getConcurrencyControl();
        }
    }

    public  boolean isSetDisableCancelHandling(){
        return disableCancelHandling;
    }

    public  boolean isSetDialogOnSubscribeTransaction(){
        return dialogOnSubscribeTransaction;
    }

    public  boolean isSetCloneDerivedsessionAttributes(){
        return cloneDerivedsessionAttributes;
    }

    public  boolean isSetConcurrencyControl(){
        return concurrencyControlType!=null;
    }

    public ConcurrencyMode getConcurrencyControl(){
        // The match is exact and case-sensitive against the constant's string form. Any other
        // string, and also an unset null, falls through to VENDORSPECIFIC. Only
        // isSetConcurrencyControl tells an unset value apart from a real vendor-specific one.
        if(ConcurrencyMode.APPLICATIONSESSION.toString().equals(concurrencyControlType)){
            return ConcurrencyMode.APPLICATIONSESSION;
        }else{
            return ConcurrencyMode.VENDORSPECIFIC;
        }
    }
}
