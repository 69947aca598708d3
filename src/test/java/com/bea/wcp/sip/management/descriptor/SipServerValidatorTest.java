/*
 * Runs SipServerDescriptorValidator over descriptors loaded from XML while ManagementService
 * points at a fake server named s1 with no network access points. Good settings must pass. Each
 * bad row must throw IllegalArgumentException with the given key in its message.
 */
package com.bea.wcp.sip.management.descriptor;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.management.descriptor.beans.SipServerBean;
import com.bea.wcp.sip.management.descriptor.validator.SipServerDescriptorValidator;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import weblogic.management.configuration.NetworkAccessPointMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;

/** SipServerDescriptorValidator on a server without SIP or Diameter channels. */
class SipServerValidatorTest {
  /**
   * Proxy built from name-value pairs: a call to a listed method returns the value after its name,
   * and any other call returns null.
   */
  static <T> T proxy(Class<T> type, Object... answers) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
      for (int i = 0; i < answers.length; i += 2) if (answers[i].equals(m.getName())) return answers[i + 1];
      return null;
    }));
  }

  @BeforeEach
  void server() {
    ServerMBean s = proxy(ServerMBean.class, "getName", "s1", "getNetworkAccessPoints", new NetworkAccessPointMBean[0]);
    // Installed before each test and removed after it, so the fake runtime in the static
    // ManagementService does not leak into other tests.
    ManagementService.setRuntimeAccess(proxy(RuntimeAccess.class, "getServer", s));
  }

  @AfterEach
  void reset() {
    ManagementService.setRuntimeAccess(null);
  }

  static SipServerBean load(String body) throws Exception {
    return SipServerDescriptorTest.load("<sip-server " + SipServerDescriptorTest.NS + ">" + body + "</sip-server>");
  }

  @Test
  void sampleAndGoodValuesPass() throws Exception {
    // An empty sip-server is the baseline; the second file adds a sip URI as the globally routable
    // URI and a wildcard alias containing an underscore.
    new SipServerDescriptorValidator().validateConfiguration(load(""));
    SipServerBean b = load("<globally-routable-uri>sip:gruu@example.com</globally-routable-uri><domain-alias-name>*.a_b.test</domain-alias-name>");
    new SipServerDescriptorValidator().validateConfiguration(b);
    // validateDomainAliases returns one entry for the one alias.
    assertEquals(1, SipServerDescriptorValidator.validateDomainAliases(b.getDomainAliasNames()).size());
  }

  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {
    "<globally-routable-uri>gruu example</globally-routable-uri>|InvalidGloballyRoutableUri",
    "<domain-alias-name></domain-alias-name>|DomainAliasLengthZero",
    "<domain-alias-name>*.*.test</domain-alias-name>|OnlyOneStarInDomainAlias",
    "<domain-alias-name>a*.test</domain-alias-name>|StarMustBeFirstInDomainAlias",
    "<domain-alias-name>*</domain-alias-name>|StarNotAloneInDomainAlias",
  })
  void badFilesAreRejected(String body, String message) throws Exception {
    SipServerBean b = load(body);
    Exception e = assertThrows(IllegalArgumentException.class, () -> new SipServerDescriptorValidator().validateConfiguration(b));
    assertTrue(e.getMessage().contains(message), e.getMessage());
  }
}
