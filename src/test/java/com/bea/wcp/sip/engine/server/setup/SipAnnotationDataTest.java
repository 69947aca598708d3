/*
 * Builds a small web application on disk, with the servlet and package classes under
 * WEB-INF/classes, a listener jar under WEB-INF/lib and a servlet jar as an EAR library. It then
 * runs SipAnnotationData over that layout through fake WebLogic objects and reads the results back
 * by reflection. The class is reached only by name, so needsTheClass loads it before every test.
 * scan then wires the fake context, module and application together, builds the data object and
 * calls parseAnnotations on it.
 */
package com.bea.wcp.sip.engine.server.setup;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.bea.wcp.sip.engine.server.setup.app.ScannedServlet;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weblogic.application.ApplicationContextInternal;
import weblogic.application.io.Ear;
import weblogic.servlet.internal.WebAppModule;
import weblogic.servlet.internal.WebAppServletContext;

/**
 * The module's and the application's classes scanned as the deployment (SipModuleExtension) does.
 * SipAnnotationData joins the build with DeploymentUtil, which waits for the SIP core; until then
 * this test is skipped.
 */
class SipAnnotationDataTest {

  @TempDir
  Path dir;

  /**
   * Dynamic proxy that answers each call by method name. A Map answer is looked up with the call's
   * first argument, so getResource returns one URL per path. Any method that is not listed throws
   * UnsupportedOperationException naming it, so an unexpected call made by the scan fails the
   * test.
   */
  private static <T> T fake(Class<T> type, Map<String, Object> answers) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
      if (!answers.containsKey(m.getName())) throw new UnsupportedOperationException(m.getName());
      Object v = answers.get(m.getName());
      return v instanceof Map ? ((Map<?, ?>) v).get(a[0]) : v;
    }));
  }

  private Path copy(Path root, Class<?>... classes) throws Exception {
    for (Class<?> c : classes) {
      // Binary name to resource path, e.g. com.bea.wcp.sip.engine.server.setup.app.ScannedServlet
      // becomes com/bea/wcp/sip/engine/server/setup/app/ScannedServlet.class, read from the test
      // classpath and written at the same relative place under root.
      String name = c.getName().replace('.', '/') + ".class";
      Path to = root.resolve(name);
      Files.createDirectories(to.getParent());
      Files.copy(c.getResourceAsStream("/" + name), to);
    }
    return root;
  }

  private File jar(Path file, Class<?> c) throws Exception {
    Files.createDirectories(file.getParent());
    // The jar holds only this one entry at its package path; a nested class keeps its dollar sign,
    // so ScannedServlet.Listener is stored as ScannedServlet$Listener.class.
    String name = c.getName().replace('.', '/') + ".class";
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file.toFile()))) {
      out.putNextEntry(new ZipEntry(name));
      out.write(c.getResourceAsStream("/" + name).readAllBytes());
    }
    return file.toFile();
  }

  /**
   * Invokes a public no-argument method by name, since SipAnnotationData has no compile-time type
   * here.
   */
  private static Object call(Object o, String name) throws Exception {
    return o.getClass().getMethod(name).invoke(o);
  }

  /**
   * Keeps the holders whose isInternal matches and names each annotated element: a method by its
   * simple name, a class by its binary name, and anything else as a package.
   */
  private static List<String> names(Object holders, boolean internal) {
    return ((List<?>) holders).stream().map(h -> (AnnotationResourceHolder<?>) h)
        .filter(h -> h.isInternal() == internal).map(h -> h.getAnnotatedObj() instanceof Method
            ? ((Method) h.getAnnotatedObj()).getName() : h.getAnnotatedObj() instanceof Class
            ? ((Class<?>) h.getAnnotatedObj()).getName() : ((Package) h.getAnnotatedObj()).getName())
        .collect(Collectors.toList());
  }

  private Class<?> type;

  @BeforeEach
  void needsTheClass() {
    try {
      type = Class.forName("com.bea.wcp.sip.engine.server.setup.SipAnnotationData");
    } catch (ClassNotFoundException e) {
      // A failed assumption ends the test as skipped, not failed.
      assumeTrue(false, "SipAnnotationData is not in the build yet");
    }
  }

  private Object scan(String classpath, Ear ear) throws Exception {
    // getClasspath is what the scan is given to walk, and getResource maps the two WEB-INF folders
    // to their URLs in the temporary directory.
    WebAppServletContext ctx = fake(WebAppServletContext.class, Map.of(
        "getContextPath", "/scanned", "getApplicationId", "scannedApp#v2", "isInternalApp", false,
        "getServletClassLoader", getClass().getClassLoader(), "getClasspath", classpath,
        "getResource", Map.of("/WEB-INF/classes/", dir.resolve("WEB-INF/classes").toUri().toURL(),
            "/WEB-INF/lib/", dir.resolve("WEB-INF/lib").toUri().toURL())));
    WebAppModule module = fake(WebAppModule.class, Map.of("getAllContexts", List.of(ctx)));
    ApplicationContextInternal app = fake(ApplicationContextInternal.class, Collections.singletonMap("getEar", ear));
    Object data = type.getConstructor(WebAppModule.class, ApplicationContextInternal.class).newInstance(module, app);
    try {
      type.getMethod("parseAnnotations").invoke(data);
    } catch (InvocationTargetException e) {
      // Unwraps the reflective wrapper so callers, assertThrows included, see the scan's own
      // exception.
      throw (Exception) e.getCause();
    }
    return data;
  }

  @Test
  void applicationClassesAreScannedIntoTheAnnotationData() throws Exception {
    Path classes = copy(dir.resolve("WEB-INF/classes"), ScannedServlet.class,
        Class.forName(ScannedServlet.class.getPackageName() + ".package-info"));
    File lib = jar(dir.resolve("WEB-INF/lib/listener.jar"), ScannedServlet.Listener.class);
    File earLib = jar(dir.resolve("ear/lib/external.jar"), ScannedServlet.External.class);
    // The classpath joins the classes folder and the listener jar with the platform separator; the
    // EAR reports the external jar as its library path.
    Object data = scan(classes + File.pathSeparator + lib, new Ear(() -> earLib.getPath()));

    String pkg = ScannedServlet.class.getPackageName();
    assertEquals("scanned#v2", call(data, "getDeployName"));
    assertEquals(List.of(pkg), names(call(data, "getAnnotatedSipApplications"), true));
    assertEquals(List.of(ScannedServlet.class.getName()), names(call(data, "getAnnotatedSipServlets"), true));
    // Everything under WEB-INF counts as internal. The servlet from the EAR library appears only
    // in the non-internal list and is left out of the internal servlet count of 1. The application
    // key is reported by its method name, key.
    assertEquals(List.of(ScannedServlet.External.class.getName()), names(call(data, "getAnnotatedSipServlets"), false));
    assertEquals(List.of(ScannedServlet.Listener.class.getName()), names(call(data, "getAnnotatedSipListeners"), true));
    assertEquals(List.of("key"), names(call(data, "getAnnotatedSipApplicationKeys"), true));
    assertEquals(1, call(data, "getInternalSipServletNumber"));
    assertEquals(true, call(data, "containsSipAnnotation"));
  }

  @Test
  void anUnreadableJarFailsTheScan() throws Exception {
    Path bad = Files.createDirectories(dir.resolve("WEB-INF/lib")).resolve("bad.jar");
    // Text under a .jar name cannot be opened as a jar; no EAR is given, so the failure must come
    // from the WEB-INF classpath entry.
    Files.writeString(bad, "not a jar");
    assertThrows(SipAnnotationParsingException.class, () -> scan(bad.toString(), null));
  }
}
