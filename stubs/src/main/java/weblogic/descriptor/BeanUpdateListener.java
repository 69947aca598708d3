// Stand-in for the host server's descriptor framework (weblogic.descriptor): listener of descriptor updates.
package weblogic.descriptor;

public interface BeanUpdateListener {
  void prepareUpdate(BeanUpdateEvent event) throws BeanUpdateRejectedException;

  void activateUpdate(BeanUpdateEvent event) throws BeanUpdateFailedException;

  void rollbackUpdate(BeanUpdateEvent event);
}
