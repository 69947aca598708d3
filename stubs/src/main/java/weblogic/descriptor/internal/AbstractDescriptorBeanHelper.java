// Stand-in for the host server's descriptor framework (weblogic.descriptor.internal): base of the beans' helpers.
package weblogic.descriptor.internal;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.zip.CRC32;

import weblogic.descriptor.BeanUpdateEvent;

/**
 * Names, children, hash, diff, update and copy of one bean. The generated subclasses list their
 * own properties and call up for the rest; this base does the generic parts.
 */
public class AbstractDescriptorBeanHelper {
  private final AbstractDescriptorBean bean;
  // Set while this bean is being compared with its proposed counterpart.
  private AbstractDescriptorBean diffOther;
  private DescriptorDiff diff;

  public AbstractDescriptorBeanHelper(AbstractDescriptorBean bean) {
    this.bean = bean;
  }

  public String getPropertyName(int propIndex) {
    return null;
  }

  public int getPropertyIndex(String propName) {
    return -1;
  }

  public Iterator getChildren() {
    return Collections.emptyIterator();
  }

  // ---- hash

  protected long computeHashValue(CRC32 crc) {
    return 0L;
  }

  protected long computeChildHashValue(Object child) {
    if (child == null) return 0L;
    return ((AbstractDescriptorBean) child)._getHelper().computeHashValue(new CRC32());
  }

  // ---- diff

  void diffWith(AbstractDescriptorBean other, DescriptorDiff d) {
    DescriptorDiff saved = diff;
    AbstractDescriptorBean savedOther = diffOther;
    diff = d;
    diffOther = other;
    d.begin(bean, other);
    try {
      computeDiff(other);
    } finally {
      diff = saved;
      diffOther = savedOther;
    }
  }

  protected void computeDiff(AbstractDescriptorBean other) {
  }

  protected void computeDiff(String propName, Object oldValue, Object newValue, boolean dynamic) {
    if (diff == null) return;
    boolean unset = !diffOther.isSet(propName);
    boolean equal = Objects.deepEquals(oldValue, newValue);
    if (!equal || (unset && bean.isSet(propName))) {
      diff.add(bean, new BeanUpdateEvent.PropertyUpdate(propName, BeanUpdateEvent.PropertyUpdate.CHANGE,
          unset, false, null, null));
    }
  }

  protected void computeChildDiff(String propName, Object oldValue, Object newValue, boolean dynamic) {
    if (diff == null) return;
    boolean unset = !diffOther.isSet(propName);
    if (oldValue instanceof Object[] || newValue instanceof Object[]) {
      Object[] olds = oldValue == null ? new Object[0] : (Object[]) oldValue;
      Object[] news = newValue == null ? new Object[0] : (Object[]) newValue;
      boolean[] matched = new boolean[olds.length];
      for (int j = 0; j < news.length; j++) {
        int i = findMatch(olds, matched, news[j], j);
        if (i < 0) {
          diff.add(bean, new BeanUpdateEvent.PropertyUpdate(propName, BeanUpdateEvent.PropertyUpdate.ADD,
              unset, false, news[j], null));
        } else {
          matched[i] = true;
          ((AbstractDescriptorBean) olds[i])._getHelper().diffWith((AbstractDescriptorBean) news[j], diff);
        }
      }
      for (int i = 0; i < olds.length; i++) {
        if (!matched[i]) {
          diff.add(bean, new BeanUpdateEvent.PropertyUpdate(propName, BeanUpdateEvent.PropertyUpdate.REMOVE,
              unset, false, null, olds[i]));
        }
      }
    } else if (oldValue == null && newValue != null) {
      diff.add(bean, new BeanUpdateEvent.PropertyUpdate(propName, BeanUpdateEvent.PropertyUpdate.ADD,
          unset, false, newValue, null));
    } else if (oldValue != null && newValue == null) {
      diff.add(bean, new BeanUpdateEvent.PropertyUpdate(propName, BeanUpdateEvent.PropertyUpdate.REMOVE,
          unset, false, null, oldValue));
    } else if (oldValue != null) {
      ((AbstractDescriptorBean) oldValue)._getHelper().diffWith((AbstractDescriptorBean) newValue, diff);
    }
  }

  /** Children compared in place: the ones present on both sides are compared property by property. */
  protected void computeSubDiff(String propName, Object oldValue, Object newValue) {
    computeChildDiff(propName, oldValue, newValue, false);
  }

  // Children with keys match by key; children without one match by position.
  private static int findMatch(Object[] olds, boolean[] matched, Object proposed, int position) {
    Object key = ((AbstractDescriptorBean) proposed)._getKey();
    if (key == null) {
      return position < olds.length && !matched[position]
          && ((AbstractDescriptorBean) olds[position])._getKey() == null
          && olds[position].getClass() == proposed.getClass() ? position : -1;
    }
    for (int i = 0; i < olds.length; i++) {
      if (!matched[i] && key.equals(((AbstractDescriptorBean) olds[i])._getKey())) return i;
    }
    return -1;
  }

  // ---- update and copy

  protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update) {
  }

  void apply(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update) {
    applyPropertyUpdate(event, update);
  }

  protected AbstractDescriptorBean createCopy(AbstractDescriptorBean original) {
    return createCopy(original, true);
  }

  /** A deep copy of the set properties, with no parent. */
  protected AbstractDescriptorBean createCopy(AbstractDescriptorBean original, boolean includeObsolete) {
    if (original == null) return null;
    try {
      Constructor<? extends AbstractDescriptorBean> c = original.getClass().getConstructor();
      AbstractDescriptorBean copy = c.newInstance();
      return original._getHelper().finishCopy(copy, includeObsolete, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot copy " + original, e);
    }
  }

  public AbstractDescriptorBean copy() {
    return createCopy(bean, true);
  }

  protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean copy, boolean includeObsolete, List excludeProps) {
    return copy;
  }

  protected void inferSubTree(Class clazz, Object annotation) {
  }

  protected void inferSubTree(Object beans, Class clazz, Object annotation) {
  }

  // ---- arrays

  public void _ensureNonNull(Object o) {
    if (o == null) throw new IllegalArgumentException("A null value is not allowed here");
  }

  public Object _extendArray(Object[] array, Class componentType, Object element) {
    int n = array == null ? 0 : array.length;
    Object[] result = (Object[]) Array.newInstance(componentType, n + 1);
    if (n > 0) System.arraycopy(array, 0, result, 0, n);
    result[n] = element;
    return result;
  }

  public Object _removeElement(Object[] array, Class componentType, Object element) {
    List<Object> list = new ArrayList<>(array == null ? Collections.emptyList() : Arrays.asList(array));
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i) == element) {
        list.remove(i);
        break;
      }
    }
    return list.toArray((Object[]) Array.newInstance(componentType, list.size()));
  }

  public String[] _trimElements(String[] array) {
    if (array == null) return null;
    String[] result = new String[array.length];
    for (int i = 0; i < array.length; i++) result[i] = array[i] == null ? null : array[i].trim();
    return result;
  }
}
