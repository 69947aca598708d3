/*
 * Changes the settings of a running server by updating its descriptor from an edited copy. An
 * unknown default servlet name must be rejected and leave the live bean untouched. A new
 * application session lifetime must then be applied.
 */
package com.bea.wcp.sip.engine.server.setup;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.management.descriptor.beans.SipServerBean;
import com.bea.wcp.sip.management.descriptor.resource.SipServerResource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.DescriptorImpl;
import weblogic.sip.host.SipHost;

/** A settings change on a running server goes through SipServerResource's update checks. */
class SipServerUpdateTest {
  @Test
  @Timeout(60)
  void runningServerChecksAndTakesUpdates() throws Exception {
    SipHost host = SipHost.start("conf/sipserver.xml", "127.0.0.1", 0);
    try {
      SipServerBean bean = SipServerResource.getSipServerBean();
      DescriptorImpl d = (DescriptorImpl) bean.getDescriptor();
      SipServerBean proposed = (SipServerBean) ((AbstractDescriptorBean) bean)._getHelper().copy();
      proposed.setDefaultServletName("nosuch");
      assertThrows(BeanUpdateRejectedException.class, () -> d.update(proposed.getDescriptor()));
      assertNull(bean.getDefaultServletName());

      // The copy still carries the rejected name, so it is cleared before the second update.
      proposed.setDefaultServletName(null);
      proposed.setMaxApplicationSessionLifetime(60);
      d.update(proposed.getDescriptor());
      assertEquals(60, bean.getMaxApplicationSessionLifetime());
    } finally {
      host.stop();
    }
  }
}
