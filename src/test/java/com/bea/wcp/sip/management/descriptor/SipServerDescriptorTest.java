/*
 * Parses sip-server XML into descriptor beans through EditableDescriptorManager and checks that
 * malformed values fail at load time with the element named in the message. It also checks that
 * updating a descriptor from an edited copy runs listeners in prepare-then-activate order, merges
 * added children and fires property change events. SipServerValidatorTest reuses the namespace and
 * the load helpers.
 */
package com.bea.wcp.sip.management.descriptor;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.management.descriptor.beans.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.EditableDescriptorManager;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.DescriptorImpl;

class SipServerDescriptorTest {
  static final String NS = "xmlns='http://www.bea.com/ns/wlcp/wlss/300'";

  static <T> T load(XMLStreamReader r) throws XMLStreamException {
    // Unchecked cast: the caller's target type decides what the root bean is taken as.
    return (T) new EditableDescriptorManager().createDescriptor(r).getRootBean();
  }

  static <T> T load(String xml) throws XMLStreamException {
    return load(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml)));
  }

  /**
   * Each row is the body placed inside sip-server, then a piece of text the error message must
   * contain.
   */
  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {
    "<server-header-value>Server/</server-header-value>|<server-header-value>",
    "<server-header-value>(unclosed</server-header-value>|<server-header-value>",
    "<default-behavior>redirect</default-behavior>|<default-behavior>",
    "<message-debug><level>loud</level></message-debug>|<level>",
    "<t1-timeout-interval>fast</t1-timeout-interval>|<t1-timeout-interval>",
  })
  void badValuesAreRejected(String body, String message) {
    Exception e = assertThrows(XMLStreamException.class, () -> load("<sip-server " + NS + ">" + body + "</sip-server>"));
    assertTrue(e.getMessage().contains(message), e.getMessage());
  }

  @Test
  void updateReachesListenersAndChangesTheTree() throws Exception {
    SipServerBean b = load("<sip-server " + NS + "><message-debug><level>basic</level></message-debug></sip-server>");
    // Threshold t is added before the copy is taken, so both trees have it and the update adds
    // only u, giving 2 thresholds.
    b.createOverloadProtection().getThresholds().createThreshold("t").setCollector("c");
    SipServerBean p = (SipServerBean) ((AbstractDescriptorBean) b)._getHelper().copy();
    p.setMaxApplicationSessionLifetime(30);
    p.getOverloadProtection().getThresholds().createThreshold("u").setCollector("c");
    p.getMessageDebug().setLevel("terse");
    p.createConnectionReusePool("p").setDestination("h.test");
    List<String> seen = new ArrayList<>();
    // Records each phase: prepare with the source bean's class, activate with the length of its
    // update list.
    BeanUpdateListener l = new BeanUpdateListener() {
      public void prepareUpdate(BeanUpdateEvent e) { seen.add("prepare " + e.getSourceBean().getClass().getSimpleName()); }
      public void activateUpdate(BeanUpdateEvent e) { seen.add("activate " + e.getUpdateList().length); }
      public void rollbackUpdate(BeanUpdateEvent e) { seen.add("rollback"); }
    };
    b.addBeanUpdateListener(l);
    // Registered on the root and on the message-debug child, so both beans report; every prepare
    // is expected before any activate.
    b.getMessageDebug().addBeanUpdateListener(l);
    List<String> changes = new ArrayList<>();
    // Property change events on the root collect the names of changed properties.
    b.addPropertyChangeListener(e -> changes.add(e.getPropertyName()));
    ((DescriptorImpl) b.getDescriptor()).update(p.getDescriptor());
    assertEquals(List.of("prepare SipServerBeanImpl", "prepare MessageDebugBeanImpl", "activate 2", "activate 1"), seen);
    assertEquals(2, b.getOverloadProtection().getThresholds().getThresholds().length);
    assertEquals(30, b.getMaxApplicationSessionLifetime());
    assertEquals("terse", b.getMessageDebug().getLevel());
    assertEquals("h.test", b.lookupConnectionReusePool("p").getDestination());
    assertTrue(changes.contains("MaxApplicationSessionLifetime"));
  }
}
