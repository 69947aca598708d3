// Stand-in for the host server's descriptor framework (weblogic.descriptor.internal): reads an XML file into beans.
package weblogic.descriptor.internal;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import weblogic.descriptor.DescriptorBean;

/**
 * Binds a document to the generated beans through their own schema helpers. The root class is
 * named by the class path resource {@code META-INF/descriptor-roots/<root element>} and must
 * declare the document's namespace. For each
 * element the bean's SchemaHelper gives the property index; the helper gives the property name,
 * and the value goes through the bean's {@code set<Name>} method, so the setters' checks apply
 * and the property reads as set. Unknown elements and bad values stop the read.
 */
public class DescriptorReader {
  public static final String ROOTS = "META-INF/descriptor-roots/";

  private final ClassLoader loader;

  public DescriptorReader(ClassLoader loader) {
    this.loader = loader;
  }

  public DescriptorImpl read(XMLStreamReader r) throws XMLStreamException {
    while (r.getEventType() != XMLStreamConstants.START_ELEMENT) {
      if (!r.hasNext()) throw new XMLStreamException("The document has no root element");
      r.next();
    }
    String name = r.getLocalName();
    String className = rootClass(name);
    if (className == null) throw error(r, "No descriptor bean is known for the root element <" + name + ">", null);
    AbstractDescriptorBean root;
    try {
      root = (AbstractDescriptorBean) Class.forName(className, true, loader).getConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw error(r, "Cannot create " + className, e);
    }
    String ns = r.getNamespaceURI();
    if (root._getTargetNamespace() != null && !root._getTargetNamespace().equals(ns)) {
      throw error(r, "<" + name + "> must be in the namespace " + root._getTargetNamespace() + ", not " + ns, null);
    }
    fill(root, r);
    return (DescriptorImpl) root.getDescriptor();
  }

  private String rootClass(String rootElement) throws XMLStreamException {
    URL url = loader.getResource(ROOTS + rootElement);
    if (url == null) return null;
    try (InputStream in = url.openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
    } catch (IOException e) {
      throw new XMLStreamException("Cannot read " + url, e);
    }
  }

  /** Reads the content of the current element into bean; ends on its END_ELEMENT. */
  private void fill(AbstractDescriptorBean bean, XMLStreamReader r) throws XMLStreamException {
    SchemaHelper sh = bean._getSchemaHelper2();
    String owner = r.getLocalName();
    Map<Integer, List<Object>> arrays = new LinkedHashMap<>();
    while (true) {
      int ev = r.next();
      if (ev == XMLStreamConstants.END_ELEMENT) break;
      if (ev == XMLStreamConstants.CHARACTERS && !r.isWhiteSpace()) {
        throw error(r, "Unexpected text in <" + owner + ">", null);
      }
      if (ev != XMLStreamConstants.START_ELEMENT) continue;
      String element = r.getLocalName();
      int idx = sh.getPropertyIndex(element);
      if (idx < 0) throw error(r, "Unknown element <" + element + "> in <" + owner + ">", null);
      Object value;
      Location at = r.getLocation();
      if (sh.isBean(idx)) {
        value = newChild(bean, sh, idx, r);
        fill((AbstractDescriptorBean) value, r);
      } else {
        value = r.getElementText().trim();
      }
      if (sh.isArray(idx)) {
        arrays.computeIfAbsent(idx, k -> new ArrayList<>()).add(value);
      } else {
        set(bean, idx, value, at);
      }
    }
    for (Map.Entry<Integer, List<Object>> e : arrays.entrySet()) {
      set(bean, e.getKey(), e.getValue(), r.getLocation());
    }
  }

  private AbstractDescriptorBean newChild(AbstractDescriptorBean parent, SchemaHelper sh, int idx, XMLStreamReader r)
      throws XMLStreamException {
    Class<?> c = sh.getSchemaHelper(idx).getClass().getEnclosingClass();
    try {
      return (AbstractDescriptorBean) c.getConstructor(DescriptorBean.class, int.class).newInstance(parent, -1);
    } catch (ReflectiveOperationException e) {
      throw error(r, "Cannot create " + c, e);
    }
  }

  private void set(AbstractDescriptorBean bean, int idx, Object value, Location at) throws XMLStreamException {
    String prop = bean._getHelper().getPropertyName(idx);
    String element = bean._getSchemaHelper2().getElementName(idx);
    Method setter = null;
    for (Method m : bean.getClass().getMethods()) {
      if (m.getName().equals("set" + prop) && m.getParameterCount() == 1) setter = m;
    }
    if (setter == null) throw error(at, "<" + element + "> has no property to set", null);
    Class<?> type = setter.getParameterTypes()[0];
    Object arg;
    try {
      if (value instanceof List) {
        List<?> list = (List<?>) value;
        arg = Array.newInstance(type.getComponentType(), list.size());
        for (int i = 0; i < list.size(); i++) Array.set(arg, i, convert(type.getComponentType(), list.get(i)));
      } else {
        arg = convert(type, value);
      }
    } catch (IllegalArgumentException e) {
      throw error(at, "Invalid value for <" + element + ">: " + e.getMessage(), e);
    }
    try {
      setter.invoke(bean, arg);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      throw error(at, "Invalid value for <" + element + ">: " + cause.getMessage(), cause);
    } catch (IllegalAccessException e) {
      throw error(at, "Cannot set <" + element + ">", e);
    }
  }

  private static Object convert(Class<?> type, Object value) {
    if (!(value instanceof String)) return value;
    String s = (String) value;
    if (type == String.class) return s;
    if (type == int.class || type == Integer.class) return Integer.valueOf(s);
    if (type == long.class || type == Long.class) return Long.valueOf(s);
    if (type == float.class || type == Float.class) return Float.valueOf(s);
    if (type == double.class || type == Double.class) return Double.valueOf(s);
    if (type == boolean.class || type == Boolean.class) {
      if (s.equals("true") || s.equals("1")) return Boolean.TRUE;
      if (s.equals("false") || s.equals("0")) return Boolean.FALSE;
      throw new IllegalArgumentException("\"" + s + "\" is not a boolean");
    }
    throw new IllegalArgumentException("unsupported type " + type.getName());
  }

  private static XMLStreamException error(XMLStreamReader r, String msg, Throwable cause) {
    return error(r.getLocation(), msg, cause);
  }

  private static XMLStreamException error(Location at, String msg, Throwable cause) {
    String where = at != null && at.getLineNumber() > 0 ? "line " + at.getLineNumber() + ": " : "";
    XMLStreamException e = new XMLStreamException(where + msg);
    if (cause != null) e.initCause(cause);
    return e;
  }
}
