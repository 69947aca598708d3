/** A SIP application found by its annotations alone (no sip.xml). */
@SipApplication(name = "scanned")
package com.bea.wcp.sip.engine.server.setup.app;

import javax.servlet.sip.annotation.SipApplication;
