/*
 * Lays out a router jar and a lib folder in a fresh relative directory, starts AppRouterResource
 * and looks up the RemoteResource it binds in JNDI. Through it the test reads file content and
 * lists lib jars. Names outside the directory, names using .., absolute names and names of missing
 * files must be refused. Unpreparing the resource removes the binding.
 */
package com.bea.wcp.sip.management.descriptor.resource;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import javax.naming.NamingException;

import org.junit.jupiter.api.Test;

import weblogic.jndi.Environment;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;

class AppRouterResourceTest {

  @Test
  void servesRouterFilesFromJndiOnlyBelowTheDirectory() throws Exception {
    // A random suffix gives each run its own directory under approuter.
    String base = "approuter/test-" + UUID.randomUUID();
    Path lib = Paths.get(base, "lib");
    Files.createDirectories(lib);
    // the resource names the running server when its class loads
    ServerMBean server = (ServerMBean) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ServerMBean.class}, (p, m, a) -> m.getName().equals("getName") ? "server1" : null);
    ManagementService.setRuntimeAccess((RuntimeAccess) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {RuntimeAccess.class}, (p, m, a) -> m.getName().equals("getServer") ? server : null));
    try {
      Files.write(Paths.get(base, "ar.jar"), new byte[] {1, 2, 3});
      Files.write(lib.resolve("dep.jar"), new byte[] {4});
      new AppRouterResource().initialize(null);
      RemoteResource remote = (RemoteResource) new Environment().getInitialContext().lookup(AppRouterResource.JNDI_NAME);

      assertArrayEquals(new byte[] {1, 2, 3}, remote.getRemoteFileContent(base + "/ar.jar"));
      // For the router jar the lib folder's jars are listed; for a jar inside lib the list is
      // empty.
      assertArrayEquals(new String[] {"dep.jar"}, remote.getAdditionalJarNamesInLib(base + "/ar.jar"));
      assertArrayEquals(new String[0], remote.getAdditionalJarNamesInLib(base + "/lib/dep.jar"));
      for (String refused : new String[] {"pom.xml", base + "/../../pom.xml", "/" + base + "/ar.jar", base + "/none.jar"}) {
        assertThrows(RemoteException.class, () -> remote.getRemoteFileContent(refused), refused);
      }
      AppRouterResource.THE_ONE.unprepare();
      assertThrows(NamingException.class, () -> new Environment().getInitialContext().lookup(AppRouterResource.JNDI_NAME));
    } finally {
      ManagementService.setRuntimeAccess(null);
      // Deletes in reverse walk order so files go before their folders; approuter itself is
      // removed last, which succeeds only once it is empty.
      try (Stream<Path> s = Files.walk(Paths.get(base))) {
        s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
      new File("approuter").delete();
    }
  }
}
