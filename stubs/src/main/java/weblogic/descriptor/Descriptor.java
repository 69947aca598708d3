// Stand-in for the host server's descriptor framework (weblogic.descriptor): a tree of descriptor beans.
package weblogic.descriptor;

public interface Descriptor {
  DescriptorBean getRootBean();

  /** Runs every bean's own checks; the first failing check throws IllegalArgumentException. */
  void validate() throws IllegalArgumentException;
}
