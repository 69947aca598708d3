package com.bea.wcp.sip.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.servlet.sip.annotation.SipMethod;
import javax.servlet.sip.annotation.SipResponseCode;

/**
 * Runtime retention keeps this visible through reflection on methods; it fixes the method to
 * INVITE and the response code to 100.
 */
@SipMethod("INVITE")
@SipResponseCode(100)
@Retention(value=RetentionPolicy.RUNTIME)
@Target(value=ElementType.METHOD)

/** 
 *
 * Like @SipResponseCode annotation but made asynchronous so that the App Server
 *    does not have to wait until the method that has this annotation returns.
 */
public @interface Invite100TryingResponse 
{
}
