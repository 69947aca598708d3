// Stand-in for the host server's descriptor framework (weblogic.descriptor.internal): a descriptor tree and its updates.
package weblogic.descriptor.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateFailedException;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.descriptor.Descriptor;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.DescriptorManager;

public class DescriptorImpl implements Descriptor {
  private static final ThreadLocal<DescriptorImpl> CONSTRUCTION = new ThreadLocal<>();

  private DescriptorBean root;
  private final ReferenceManager referenceManager = new ReferenceManager();

  public DescriptorImpl() {
  }

  /** The next root bean built on this thread joins a new descriptor of the given manager. */
  public static void beginConstruction(boolean editable, DescriptorManager manager) {
    DescriptorImpl d = new DescriptorImpl();
    CONSTRUCTION.set(d);
  }

  /** Ends the construction begun on this thread, whether or not a root bean took it. */
  public static void endConstruction(DescriptorBean bean) {
    CONSTRUCTION.remove();
  }

  static DescriptorImpl takeConstruction() {
    DescriptorImpl d = CONSTRUCTION.get();
    CONSTRUCTION.remove();
    return d;
  }

  public DescriptorBean getRootBean() {
    return root;
  }

  void setRootBean(DescriptorBean root) {
    this.root = root;
  }

  public ReferenceManager getReferenceManager() {
    return referenceManager;
  }

  public void validate() throws IllegalArgumentException {
    if (root != null) validate((AbstractDescriptorBean) root);
  }

  /** Trees of generated beans are only read here; a descriptor that keeps its document overrides this. */
  public void toXML(OutputStream out) throws IOException {
    throw new UnsupportedOperationException("Writing generated descriptor beans is not supported by this stand-in");
  }

  private static void validate(AbstractDescriptorBean bean) {
    bean._validate();
    for (Iterator it = bean._getHelper().getChildren(); it.hasNext(); ) {
      Object child = it.next();
      if (child != null) validate((AbstractDescriptorBean) child);
    }
  }

  /**
   * Brings this tree to the state of the proposed one: each bean's listeners see prepareUpdate,
   * then the changes are applied, then activateUpdate. A rejection rolls back the listeners
   * prepared so far and leaves the tree unchanged.
   */
  public void update(Descriptor proposed) throws BeanUpdateRejectedException, BeanUpdateFailedException {
    DescriptorDiff diff = new DescriptorDiff();
    ((AbstractDescriptorBean) root)._getHelper().diffWith((AbstractDescriptorBean) proposed.getRootBean(), diff);
    List<BeanUpdateEvent> events = diff.events();
    List<Object[]> prepared = new ArrayList<>();
    try {
      for (BeanUpdateEvent e : events) {
        for (BeanUpdateListener l : ((AbstractDescriptorBean) e.getSourceBean())._getBeanUpdateListeners()) {
          l.prepareUpdate(e);
          prepared.add(new Object[] {l, e});
        }
      }
    } catch (BeanUpdateRejectedException | RuntimeException ex) {
      for (Object[] p : prepared) ((BeanUpdateListener) p[0]).rollbackUpdate((BeanUpdateEvent) p[1]);
      throw ex;
    }
    for (BeanUpdateEvent e : events) {
      AbstractDescriptorBean source = (AbstractDescriptorBean) e.getSourceBean();
      for (BeanUpdateEvent.PropertyUpdate u : e.getUpdateList()) source._getHelper().apply(e, u);
    }
    BeanUpdateFailedException failure = null;
    for (Object[] p : prepared) {
      try {
        ((BeanUpdateListener) p[0]).activateUpdate((BeanUpdateEvent) p[1]);
      } catch (BeanUpdateFailedException ex) {
        if (failure == null) failure = ex;
      }
    }
    if (failure != null) throw failure;
  }
}
