package com.bea.wcp.sip.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.SipFactoryImpl;
import com.bea.wcp.sip.engine.server.SipService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.sip.ConvergedHttpSession;
import javax.servlet.sip.SipApplicationSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.servlet.internal.session.SessionInternal;
import weblogic.sip.host.SipHost;

class ConvergedHttpSessionTest {

  @Test
  @Timeout(60)
  void httpSessionsJoinTheApplicationSessionOfTheirUrlAndLeaveItWhenTheyEnd() throws Exception {
    SipHost host = SipHost.start("conf/sipserver.xml", "127.0.0.1", 0);
    try {
      CanaryServer server = SipService.getService().getSipServer();
      SipFactoryAdapter factory = new SipFactoryAdapter(
          new SipFactoryImpl(server.getDefaultContext(), server.getTransactionManager()));
      // the web container's part: the module's context, two HTTP sessions and their requests
      ServletContext sc = fake(ServletContext.class, m -> m.equals("getAttribute") ? a -> factory : null);
      HttpSession h1 = httpSession("h1", sc), h2 = httpSession("h2", sc);
      ConvergedHttpSessionFilter filter = new ConvergedHttpSessionFilter();
      filter.init(null);

      ConvergedHttpSession c1 = (ConvergedHttpSession) filtered(filter, h1, null).getSession(true);
      SipApplicationSession sas = c1.getApplicationSession();
      String url = c1.encodeURL("/app/page?x=1");
      assertEquals("/app/page;sipappsessionid=" + sas.getId() + "?x=1", url);

      ConvergedHttpSession c2 = (ConvergedHttpSession) filtered(filter, h2,
          url.substring(url.indexOf(';'), url.indexOf('?'))).getSession();
      assertEquals(sas.getId(), c2.getApplicationSession().getId());
      assertEquals(List.of("h1", "h2"), ids(sas));

      new ConvergedHttpSessionListener().sessionDestroyed(new HttpSessionEvent(h2));
      assertEquals(List.of("h1"), ids(sas));
    } finally {
      host.stop();
    }
  }

  private static List<String> ids(SipApplicationSession sas) {
    List<String> ids = new ArrayList<>();
    sas.getSessions("HTTP").forEachRemaining(s -> ids.add(((HttpSession) s).getId()));
    return ids;
  }

  private static HttpServletRequest filtered(ConvergedHttpSessionFilter filter, HttpSession s, String pathParams)
      throws Exception {
    ServletRequestImpl.InputHelper input = () -> pathParams;
    ServletRequest req = fake(ServletRequestImpl.class,
        m -> m.startsWith("getSession") ? a -> s : m.equals("getInputHelper") ? a -> input : null);
    ServletRequest[] seen = new ServletRequest[1];
    filter.doFilter(req, null, (r, res) -> seen[0] = r);
    return (HttpServletRequest) seen[0];
  }

  private static HttpSession httpSession(String id, ServletContext sc) {
    Map<String, Object> internal = new HashMap<>();
    return fake(SessionInternal.class, m -> m.equals("getId") ? a -> id
        : m.equals("getServletContext") ? a -> sc
        : m.equals("getInternalAttribute") ? a -> internal.get(a[0])
        : m.equals("setInternalAttribute") ? a -> internal.put((String) a[0], a[1]) : null);
  }

  @SuppressWarnings("unchecked")
  private static <T> T fake(Class<T> type, Function<String, Function<Object[], Object>> methods) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
      Function<Object[], Object> f = methods.apply(m.getName());
      if (f != null) return f.apply(a);
      if (m.getName().equals("hashCode")) return System.identityHashCode(p);
      if (m.getName().equals("equals")) return p == a[0];
      Class<?> r = m.getReturnType();
      return r == boolean.class ? false : r == int.class ? 0 : r == long.class ? 0L : null;
    });
  }
}
