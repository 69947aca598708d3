// Stand-in for the host server's descriptor framework (weblogic.descriptor): a read-only descriptor manager.
package weblogic.descriptor;

public class BasicDescriptorManager extends DescriptorManager {
  private final boolean editable;
  private final SecurityService securityService;

  public BasicDescriptorManager(ClassLoader classLoader, boolean editable, SecurityService securityService) {
    super(classLoader);
    this.editable = editable;
    this.securityService = securityService;
  }

  public boolean isEditable() {
    return editable;
  }

  public SecurityService getSecurityService() {
    return securityService;
  }
}
