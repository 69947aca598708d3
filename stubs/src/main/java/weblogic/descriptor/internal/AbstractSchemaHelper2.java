// Stand-in for the host server's descriptor framework (weblogic.descriptor.internal): defaults of the element maps.
package weblogic.descriptor.internal;

public class AbstractSchemaHelper2 implements SchemaHelper {
  public int getPropertyIndex(String elementName) {
    return -1;
  }

  public SchemaHelper getSchemaHelper(int propIndex) {
    return null;
  }

  public String getRootElementName() {
    return null;
  }

  public String getElementName(int propIndex) {
    return null;
  }

  public boolean isArray(int propIndex) {
    return false;
  }

  public boolean isBean(int propIndex) {
    return false;
  }

  public boolean isKey(int propIndex) {
    return false;
  }

  public boolean hasKey() {
    return getKeyElementNames().length > 0;
  }

  public String[] getKeyElementNames() {
    return new String[0];
  }
}
