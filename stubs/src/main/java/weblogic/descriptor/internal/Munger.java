// Stand-in for the host server's descriptor framework (weblogic.descriptor.internal): reader-side schema types.
package weblogic.descriptor.internal;

public class Munger {
  public interface SchemaHelper {
  }

  /** The element being read and its path from the root, e.g. "/diameter/configuration/peer/host". */
  public static class ReaderEventInfo {
    private final String elementName;
    private final String xpath;

    public ReaderEventInfo(String elementName, String xpath) {
      this.elementName = elementName;
      this.xpath = xpath;
    }

    public String getElementName() {
      return elementName;
    }

    public boolean compareXpaths(String other) {
      return xpath != null && xpath.equals(other);
    }
  }
}
