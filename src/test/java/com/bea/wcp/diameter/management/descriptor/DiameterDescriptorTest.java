package com.bea.wcp.diameter.management.descriptor;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.diameter.management.descriptor.beans.*;
import com.bea.wcp.diameter.management.descriptor.validator.ValidationError;
import com.bea.wcp.diameter.management.descriptor.validator.ValidationException;

import com.bea.wcp.diameter.provider.WebLogicHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.DescriptorImpl;
import weblogic.kernel.Kernel;
import weblogic.management.configuration.ClusterMBean;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;

class DiameterDescriptorTest {
  static final String NS = "<diameter xmlns='http://www.bea.com/ns/wlcp/diameter/300'><configuration>"
      + "<host>a.test</host><realm>test</realm><peer><host>p.test</host></peer>";

  static DiameterBean load(String configurationTail) throws IOException {
    String xml = NS + configurationTail + "</configuration></diameter>";
    return WebLogicHelper.loadConfiguration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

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
  void inServerTargetsMustBeDomainServersOrClusters() throws Exception {
    ServerMBean s1 = proxy(ServerMBean.class, "getName", "s1");
    DomainMBean domain = proxy(DomainMBean.class, "getServers", new ServerMBean[] {s1}, "getClusters", new ClusterMBean[0]);
    Kernel.setIsServer(true);
    ManagementService.setRuntimeAccess(proxy(RuntimeAccess.class, "getDomain", domain));
    try {
      assertEquals("s1", load("<target>s1</target>").getConfigurations()[0].getTargets()[0]);
      ValidationException e = assertThrows(ValidationException.class, () -> load("<target>s2</target>"));
      assertEquals(ValidationError.UNKNOWN_TARGET, e.getError());
    } finally {
      Kernel.setIsServer(false);
      ManagementService.setRuntimeAccess(null);
    }
  }

  // An object of the interface answering the named methods with the given values, others null.
  static <T> T proxy(Class<T> type, Object... answers) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
      for (int i = 0; i < answers.length; i += 2) if (answers[i].equals(m.getName())) return answers[i + 1];
      return null;
    }));
  }

  @Test
  void updateVetoedByValidatorLeavesBeanUnchanged() throws Exception {
    DiameterBean db = load("<default-route><action>relay</action><server>p.test</server></default-route>");
    DiameterBean proposed = (DiameterBean) ((AbstractDescriptorBean) db)._getHelper().copy();
    ConfigurationBean pc = proposed.getConfigurations()[0];
    pc.getDefaultRoute().setServers(new String[] {"q.test"});
    DescriptorImpl d = (DescriptorImpl) db.getDescriptor();
    assertThrows(BeanUpdateRejectedException.class, () -> d.update(proposed.getDescriptor()));
    assertEquals("p.test", db.getConfigurations()[0].getDefaultRoute().getServers()[0]);

    pc.getDefaultRoute().setServers(new String[] {"p.test"});
    pc.getPeers()[0].setPort(3900);
    pc.createRoute("r").setRealm("x");
    pc.getRoutes()[0].setAction("relay");
    pc.getRoutes()[0].setServers(new String[] {"p.test"});
    d.update(proposed.getDescriptor());
    ConfigurationBean c = db.getConfigurations()[0];
    assertEquals(3900, c.getPeers()[0].getPort());
    assertEquals("x", c.getRoutes()[0].getRealm());
    assertNotSame(pc.getRoutes()[0], c.getRoutes()[0]);
  }
}
