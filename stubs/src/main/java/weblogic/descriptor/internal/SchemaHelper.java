// Stand-in for the host server's descriptor framework (weblogic.descriptor.internal): XML element map of a bean class.
package weblogic.descriptor.internal;

public interface SchemaHelper {
  int getPropertyIndex(String elementName);

  SchemaHelper getSchemaHelper(int propIndex);

  String getRootElementName();

  String getElementName(int propIndex);

  boolean isArray(int propIndex);

  boolean isBean(int propIndex);

  boolean isKey(int propIndex);

  boolean hasKey();

  String[] getKeyElementNames();
}
