/**
 * The sample SIP application, named by its annotation when deployed without sip.xml.
 */
@SipApplication(name = "sample", mainServlet = "sample")
package sample;

import javax.servlet.sip.annotation.SipApplication;
