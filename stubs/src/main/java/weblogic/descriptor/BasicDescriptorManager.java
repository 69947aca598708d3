// Stand-in for the host server's descriptor framework (weblogic.descriptor): a read-only descriptor manager.
package weblogic.descriptor;

public class BasicDescriptorManager extends DescriptorManager {
  public BasicDescriptorManager(ClassLoader classLoader, boolean editable, SecurityService securityService) {
    super(classLoader);
  }
}
