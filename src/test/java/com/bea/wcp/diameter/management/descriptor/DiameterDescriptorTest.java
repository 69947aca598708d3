/*
 * Tests the WebLogic descriptor for Diameter configuration. load() wraps an XML fragment in a
 * fixed configuration that has host a.test, realm test and one peer p.test, then parses it through
 * WebLogicHelper, which runs the validator. The tests check which ValidationError each bad route
 * produces and that a target must name the running SIP host. They also check that a descriptor
 * update rejected by the validator leaves the bean unchanged, while a valid update is applied.
 */
package com.bea.wcp.diameter.management.descriptor;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.diameter.management.descriptor.beans.*;
import com.bea.wcp.diameter.management.descriptor.validator.ValidationError;
import com.bea.wcp.diameter.management.descriptor.validator.ValidationException;

import com.bea.wcp.diameter.provider.WebLogicHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.DescriptorImpl;
import weblogic.sip.host.SipHost;

class DiameterDescriptorTest {
  /**
   * The configuration is left open here; load() appends the test's tail and then closes both
   * elements.
   */
  static final String NS = "<diameter xmlns='http://www.bea.com/ns/wlcp/diameter/300'><configuration>"
      + "<host>a.test</host><realm>test</realm><peer><host>p.test</host></peer>";

  static DiameterBean load(String configurationTail) throws IOException {
    String xml = NS + configurationTail + "</configuration></diameter>";
    return WebLogicHelper.loadConfiguration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Each row is an XML tail and the expected error name, separated by '|'. JUnit converts that
   * name to the ValidationError constant.
   */
  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {
    "<route><name>r1</name><realm>x</realm><action>relay</action><server>p.test</server></route><route><name>r2</name><realm>x</realm><action>relay</action><server>p.test</server></route>|DUPLICATE_ROUTE",
    "<route><name>r1</name><realm>x</realm><action>relay</action></route>|MISSING_ROUTE_SERVERS",
    "<route><name>r1</name><realm>x</realm><action>relay</action><server>q.test</server></route>|UNKNOWN_ROUTE_SERVER",
    "<default-route><action>relay</action></default-route>|MISSING_DEFAULT_ROUTE_SERVERS",
    "<default-route><action>relay</action><server>q.test</server></default-route>|UNKNOWN_DEFAULT_ROUTE_SERVER",
  })
  void validatorRejectsBadRoutes(String tail, ValidationError error) {
    ValidationException e = assertThrows(ValidationException.class, () -> load(tail));
    assertEquals(error, e.getError());
  }

  @Test
  void insideTheRunningServerATargetMustNameIt() throws Exception {
    // A running SIP host, started with port 0, is what a target value is checked against; it is
    // stopped in finally.
    SipHost host = SipHost.start("conf/sipserver.xml", "127.0.0.1", 0);
    try {
      // A target equal to the running host's name is kept in the loaded configuration; any other
      // name fails with UNKNOWN_TARGET.
      assertEquals(host.getName(), load("<target>" + host.getName() + "</target>").getConfigurations()[0].getTargets()[0]);
      ValidationException e = assertThrows(ValidationException.class, () -> load("<target>s2</target>"));
      assertEquals(ValidationError.UNKNOWN_TARGET, e.getError());
    } finally {
      host.stop();
    }
  }

  @Test
  void updateVetoedByValidatorLeavesBeanUnchanged() throws Exception {
    DiameterBean db = load("<default-route><action>relay</action><server>p.test</server></default-route>");
    // The edits are made on a copy. The original bean should change only through d.update, and
    // only when validation passes.
    DiameterBean proposed = (DiameterBean) ((AbstractDescriptorBean) db)._getHelper().copy();
    ConfigurationBean pc = proposed.getConfigurations()[0];
    // q.test is not a configured peer, so this default route makes the proposed descriptor
    // invalid.
    pc.getDefaultRoute().setServers(new String[] {"q.test"});
    DescriptorImpl d = (DescriptorImpl) db.getDescriptor();
    assertThrows(BeanUpdateRejectedException.class, () -> d.update(proposed.getDescriptor()));
    // After the veto, the live bean still names p.test.
    assertEquals("p.test", db.getConfigurations()[0].getDefaultRoute().getServers()[0]);

    // The proposed copy is made valid again and also changes the peer's port and adds a route, so
    // this update must be accepted.
    pc.getDefaultRoute().setServers(new String[] {"p.test"});
    pc.getPeers()[0].setPort(3900);
    pc.createRoute("r").setRealm("x");
    pc.getRoutes()[0].setAction("relay");
    pc.getRoutes()[0].setServers(new String[] {"p.test"});
    d.update(proposed.getDescriptor());
    ConfigurationBean c = db.getConfigurations()[0];
    assertEquals(3900, c.getPeers()[0].getPort());
    assertEquals("x", c.getRoutes()[0].getRealm());
    // The live bean holds its own route object after the update, not the proposed copy's instance.
    assertNotSame(pc.getRoutes()[0], c.getRoutes()[0]);
  }
}
