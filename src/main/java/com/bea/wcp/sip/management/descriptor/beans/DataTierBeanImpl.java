/*
 * Holds a descriptor bean whose one own property, index 3, is an array of partition child beans,
 * and maps that property to and from the "partition" XML element. Adding, creating and destroying
 * partitions all end in setPartitions, which parents and registers each newly attached child and
 * then reports the change through _postSet. The nested Helper gives the descriptor framework
 * property names, child iteration, hashing, diffing, update application and deep copy for that
 * array. SchemaHelper2 maps element names to property indexes. Both constructors and an unset of
 * index 3 leave the array empty rather than null.
 */
package com.bea.wcp.sip.management.descriptor.beans;

import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import javax.management.InvalidAttributeValueException;

import weblogic.descriptor.BeanRemoveRejectedException;
import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;
import weblogic.descriptor.internal.Munger;
import weblogic.descriptor.internal.SchemaHelper;
import weblogic.utils.collections.ArrayIterator;
import weblogic.utils.collections.CombinedIterator;

public class DataTierBeanImpl extends WlssBeanImpl implements DataTierBean, Serializable {
  /**
   * Backing array for property 3. It is set to an empty array by _initializeProperty, and
   * setPartitions turns a null argument into an empty array, so readers such as lookupPartition
   * and the Helper index it without a null check.
   */
  private PartitionBean[] _Partitions;
  /**
   * One schema helper shared by every instance of this class, created on the first call to
   * _getSchemaHelper2 and reused afterwards.
   */
  private static DataTierBeanImpl.SchemaHelper2 _schemaHelper;

  /**
   * Sets the bean up as the root of its own descriptor, then calls _initializeProperty(-1), which
   * empties the partitions array.
   */
  public DataTierBeanImpl() {
    _initializeRootBean(getDescriptor());
    _initializeProperty(-1);
  }

  /**
   * Same as the no-argument constructor, but the descriptor and initialize flag go to the
   * superclass first.
   */
  public DataTierBeanImpl(DescriptorBean descriptor, int initialize) {
    super(descriptor, initialize);
    _initializeRootBean(getDescriptor());
    _initializeProperty(-1);
  }

  /**
   * Rejects null through the helper and ignores a partition that is already a child at index 3.
   * Otherwise it builds the enlarged array and hands it to setPartitions, so parenting and change
   * notification happen in one place. Checked exceptions are wrapped in
   * UndeclaredThrowableException because this method declares none.
   */
  public void addPartition(PartitionBean partition) {
    this._getHelper()._ensureNonNull(partition);

    // don't add if this already is a child
    if (!((AbstractDescriptorBean) partition).isChildProperty(this, 3)) {
      PartitionBean[] _new;
      // While the property is unset, a fresh one-element array is used instead of extending the
      // current empty array.
      if (this._isSet(3)) {
        _new = (PartitionBean[]) (PartitionBean[]) this._getHelper()._extendArray(this.getPartitions(), PartitionBean.class, partition);
      } else {
        _new = new PartitionBean[]{partition};
      }

      try {
        this.setPartitions(_new);
      } catch (Exception e) {
        if (e instanceof RuntimeException) {
          throw (RuntimeException) e;
        } else {
          throw new UndeclaredThrowableException(e);
        }
      }
    }
  }

  public PartitionBean[] getPartitions() {
    return this._Partitions;
  }

  public boolean isPartitionsInherited() {
    return false;
  }

  public boolean isPartitionsSet() {
    return this._isSet(3);
  }

  public void removePartition(PartitionBean partition) {
    this.destroyPartition(partition);
  }

  /**
   * A null argument becomes an empty array. For each element, _setParent decides whether this bean
   * becomes its parent; only then is the child registered with the reference manager and passed to
   * _postCreate. For example, adding b to [a] passes [a, b] here. The old array is swapped out
   * only after that loop, and _postSet then receives both the old and new arrays.
   */
  public void setPartitions(PartitionBean[] partitions) throws InvalidAttributeValueException {
    partitions = partitions == null ? new PartitionBeanImpl[0] : partitions;
    for (int i = 0; i < partitions.length; i++) {
      AbstractDescriptorBean _child = (AbstractDescriptorBean) partitions[i];
      if (this._setParent(_child, this, 3)) {
        this._getReferenceManager().registerBean(_child, true);
        this._postCreate(_child);
      }
    }
    PartitionBean[] _oldVal = this._Partitions;
    this._Partitions = partitions;
    this._postSet(3, _oldVal, partitions);
  }

  /**
   * Constructs the partition with this bean as its descriptor argument and names it before
   * addPartition, so it is attached and registered with its name already in place. Returns the
   * attached bean.
   */
  public PartitionBean createPartition(String name) {
    PartitionBeanImpl _val = new PartitionBeanImpl(this, -1);

    try {
      _val.setName(name);
      this.addPartition(_val);
      return _val;
    } catch (Exception e) {
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new UndeclaredThrowableException(e);
      }
    }
  }

  /**
   * Linear scan comparing each partition's name with equals. The first match is returned, and null
   * is returned when nothing matches or the array is empty.
   */
  public PartitionBean lookupPartition(String name) {
    Iterator iter = Arrays.asList(this._Partitions).iterator();

    PartitionBeanImpl partition;
    String str;
    do {
      if (!iter.hasNext()) {
        return (PartitionBean) null;
      }

      partition = (PartitionBeanImpl) iter.next();
      str = name;
    } while (!partition.getName().equals(str));

    return partition;
  }

  /**
   * Like the one-argument createPartition, but the server names are also set before the bean is
   * attached.
   */
  public PartitionBean createPartition(String name, String[] serverNames) {
    PartitionBeanImpl _val = new PartitionBeanImpl(this, -1);

    try {
      _val.setName(name);
      _val.setServerNames(serverNames);
      this.addPartition(_val);
      return _val;
    } catch (Exception e) {
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new UndeclaredThrowableException(e);
      }
    }
  }

  /**
   * Checks that the bean could be a child at index 3, then computes the array without it. If the
   * other beans still resolve references to the partition, removal is rejected with
   * BeanRemoveRejectedException. Otherwise the child is unregistered, marked destroyed and the
   * shorter array is installed. Any checked exception surfaces wrapped in
   * UndeclaredThrowableException.
   */
  public void destroyPartition(PartitionBean partition) {
    try {
      this._checkIsPotentialChild(partition, 3);
      PartitionBean[] _old = this.getPartitions();
      PartitionBean[] _new = (PartitionBean[]) (PartitionBean[]) this._getHelper()._removeElement(_old, PartitionBean.class, partition);

      // Equal lengths mean the partition was not in the array: removing c from [a, b] gives length
      // 2 both times, so nothing is destroyed and no exception is thrown.
      if (_old.length == _new.length) {
        return;
      }

      this._preDestroy((AbstractDescriptorBean) partition);
      try {
        AbstractDescriptorBean _child = (AbstractDescriptorBean) partition;
        if (_child != null) {
          List _refs = this._getReferenceManager().getResolvedReferences(_child);

          // In that case the array is left unchanged.
          if (_refs != null && _refs.size() > 0) {
            throw new BeanRemoveRejectedException(_child, _refs);
          }

          this._getReferenceManager().unregisterBean(_child);

          this._markDestroyed(_child);
          this.setPartitions(_new);
        }
      } catch (Exception e) {
        if (e instanceof RuntimeException) {
          throw (RuntimeException) e;
        } else {
          throw new UndeclaredThrowableException(e);
        }
      }
    } catch (Exception e) {
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new UndeclaredThrowableException(e);
      }
    }
  }

  public Object _getKey() {
    return super._getKey();
  }

  public void _validate() throws IllegalArgumentException {
    super._validate();
  }

  /**
   * For index 3, _initializeProperty resets the array to empty and returns true, so only the set
   * flag is cleared here. Any other index is unset by the superclass.
   */
  protected void _unSet(int idx) {
    if (!this._initializeProperty(idx)) {
      super._unSet(idx);
    } else {
      this._markSet(idx, false);
    }
  }

  protected AbstractDescriptorBeanHelper _createHelper() {
    return new DataTierBeanImpl.Helper(this);
  }

  public boolean _isAnythingSet() {
    return super._isAnythingSet();
  }

  /**
   * With -1 (the constructors), index 3 is reset and true is returned. With 3, the same reset
   * happens and true is returned. Any other index changes nothing and returns false, telling
   * _unSet to defer to the superclass.
   */
  private boolean _initializeProperty(int idx) {
    boolean _ParentInit = idx > -1;
    if (!_ParentInit) {
      idx = 3;
    }

    try {
      switch (idx) {
        case 3: {
          this._Partitions = new PartitionBean[0];

          if (_ParentInit) {
            return true;
          }
        }
      }

      if (!_ParentInit) {
        return true;
      } else {
        return false;
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw (Error) (new AssertionError("Impossible Exception")).initCause(e);
    }
  }

  protected static class Helper extends WlssBeanImpl.Helper {
    private DataTierBeanImpl bean;

    protected Helper(DataTierBeanImpl bean) {
      super(bean);
      this.bean = bean;
    }

    public String getPropertyName(int propIndex) {
      switch (propIndex) {
        case 3:
          return "Partitions";
        default:
          return super.getPropertyName(propIndex);
      }
    }

    public int getPropertyIndex(String propName) {
      return propName.equals("Partitions") ? 3 : super.getPropertyIndex(propName);
    }

    /**
     * Only the partitions array contributes children; it is wrapped in a combined iterator like
     * the framework expects.
     */
    public Iterator getChildren() {
      List iterators = new ArrayList();
      iterators.add(new ArrayIterator(bean.getPartitions()));
      return new CombinedIterator(iterators);
    }

    /**
     * Builds a string from the superclass hash and the XOR of every partition's child hash, each
     * appended only when nonzero, then feeds its bytes to the CRC and returns the CRC value. XOR
     * ignores order, so [a, b] and [b, a] give the same child term.
     */
    protected long computeHashValue(CRC32 crc) {
      try {
        StringBuffer _Buffer = new StringBuffer();
        long toAdd = super.computeHashValue(crc);
        if (toAdd != 0L) {
          _Buffer.append(String.valueOf(toAdd));
        }

        toAdd = 0L;
        for (int idx = 0; idx < this.bean.getPartitions().length; ++idx) {
          toAdd ^= this.computeChildHashValue(this.bean.getPartitions()[idx]);
        }

        if (toAdd != 0L) {
          _Buffer.append(String.valueOf(toAdd));
        }

        crc.update(_Buffer.toString().getBytes());
        return crc.getValue();
      } catch (Exception ex) {
        throw (Error) (new AssertionError("Impossible Exception")).initCause(ex);
      }
    }

    /**
     * Runs the superclass diff first, then diffs the two partition arrays as child beans under the
     * name "Partitions".
     */
    protected void computeDiff(AbstractDescriptorBean other) {
      try {
        super.computeDiff(other);
        DataTierBeanImpl otherTyped = (DataTierBeanImpl) other;
        this.computeChildDiff("Partitions", this.bean.getPartitions(), otherTyped.getPartitions(), false);
      } catch (Exception e) {
        throw (Error) (new AssertionError("Impossible Exception")).initCause(e);
      }
    }

    /**
     * Derived updates are skipped. For Partitions, an add (type 2) first swaps the added object
     * for a copy, so the original tree receives a new bean rather than the proposed tree's
     * instance. A remove (type 3) destroys the matching partition, and any other type raises
     * AssertionError. When the array ends up empty, _conditionalUnset is applied with the update's
     * unset flag. Other properties go to the superclass.
     */
    protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update) {
      try {
        DataTierBeanImpl original = (DataTierBeanImpl) event.getSourceBean();
        DataTierBeanImpl proposed = (DataTierBeanImpl) event.getProposedBean();
        String prop = update.getPropertyName();
        int type = update.getUpdateType();
        if (update.isDerivedUpdate()) {
          return;
        }

        if (prop.equals("Partitions")) {
          if (type == 2) {
            update.resetAddedObject(this.createCopy((AbstractDescriptorBean) update.getAddedObject()));
            original.addPartition((PartitionBean) update.getAddedObject());
          } else {
            if (type != 3) {
              throw new AssertionError("Invalid type: " + type);
            }

            original.removePartition((PartitionBean) update.getRemovedObject());
          }

          if (original.getPartitions() == null || original.getPartitions().length == 0) {
            original._conditionalUnset(update.isUnsetUpdate(), 3);
          }
        } else {
          super.applyPropertyUpdate(event, update);
        }
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw (Error) (new AssertionError("Impossible Exception")).initCause(e);
      }
    }

    /**
     * After the superclass copy, each partition is deep-copied with createCopy. This happens only
     * when Partitions is set, not excluded, and not already set on the copy. The copies are
     * installed through setPartitions so they are parented under the new bean.
     */
    protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean initialCopy, boolean includeObsolete, List excludeProps) {
      try {
        DataTierBeanImpl copy = (DataTierBeanImpl) initialCopy;
        super.finishCopy(copy, includeObsolete, excludeProps);
        if ((excludeProps == null || !excludeProps.contains("Partitions")) && this.bean.isPartitionsSet() && !copy._isSet(3)) {
          PartitionBean[] oldPartitions = this.bean.getPartitions();
          PartitionBean[] newPartitions = new PartitionBean[oldPartitions.length];

          for (int i = 0; i < newPartitions.length; ++i) {
            newPartitions[i] = (PartitionBean) (PartitionBean) this.createCopy((AbstractDescriptorBean) oldPartitions[i], includeObsolete);
          }

          copy.setPartitions(newPartitions);
        }

        return copy;
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw (Error) (new AssertionError("Impossible Exception")).initCause(e);
      }
    }

    /**
     * After the superclass pass, inference recurses into every partition.
     */
    protected void inferSubTree(Class clazz, Object annotation) {
      super.inferSubTree(clazz, annotation);
      Object augmentedAnnotation = null;
      this.inferSubTree(this.bean.getPartitions(), clazz, annotation);
    }
  }

  /**
   * Returns null; element names are served by _getSchemaHelper2 instead.
   */
  public Munger.SchemaHelper _getSchemaHelper() {
    return null;
  }

  public String _getElementName(int propIndex) {
    return this._getSchemaHelper2().getElementName(propIndex);
  }

  protected String getTargetNamespace() {
    return "http://www.bea.com/ns/wlcp/wlss/300";
  }

  /**
   * Creates the shared helper on the first call and returns the same instance afterwards.
   */
  public SchemaHelper _getSchemaHelper2() {
    if (_schemaHelper == null) {
      _schemaHelper = new DataTierBeanImpl.SchemaHelper2();
    }
    return _schemaHelper;
  }

  public static class SchemaHelper2 extends WlssBeanImpl.SchemaHelper2 implements SchemaHelper {
    /**
     * The length check narrows the candidates before equals. Only the 9-character "partition" maps
     * to 3, and every other name falls through to the superclass.
     */
    public int getPropertyIndex(String elementName) {
      switch (elementName.length()) {
        case 9:
          if (elementName.equals("partition")) {
            return 3;
          }
          break;
      }

      return super.getPropertyIndex(elementName);
    }

    /**
     * Returns a new partition schema helper on each call for index 3.
     */
    public SchemaHelper getSchemaHelper(int propIndex) {
      switch (propIndex) {
        case 3:
          return new PartitionBeanImpl.SchemaHelper2();
        default:
          return super.getSchemaHelper(propIndex);
      }
    }

    public String getRootElementName() {
      return "data-tier";
    }

    public String getElementName(int propIndex) {
      switch (propIndex) {
        case 3:
          return "partition";
        default:
          return super.getElementName(propIndex);
      }
    }

    public boolean isArray(int propIndex) {
      switch (propIndex) {
        case 3:
          return true;
        default:
          return super.isArray(propIndex);
      }
    }

    public boolean isBean(int propIndex) {
      switch (propIndex) {
        case 3:
          return true;
        default:
          return super.isBean(propIndex);
      }
    }

    /**
     * Index 2, defined by the superclass, is marked as the key, and getKeyElementNames names
     * "name" as the key element.
     */
    public boolean isKey(int propIndex) {
      switch (propIndex) {
        case 2:
          return true;
        default:
          return super.isKey(propIndex);
      }
    }

    public String[] getKeyElementNames() {
      List result = new ArrayList();
      result.add("name");
      return (String[]) ((String[]) result.toArray(new String[0]));
    }
  }
}
