/*
 * Holds a descriptor bean with one own string property, index 3, written to XML as "class-name".
 * setClassName trims the value and reports each change through _postSet. The nested Helper adds
 * that value to hashing, diffing, update application and copying, and reports no child beans.
 * SchemaHelper2 maps the element name to index 3 and marks index 2 as the key.
 */
package com.bea.wcp.sip.management.descriptor.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;
import weblogic.descriptor.internal.Munger;
import weblogic.descriptor.internal.SchemaHelper;
import weblogic.utils.collections.CombinedIterator;

public class ExtensionBeanImpl extends WlssBeanImpl implements ExtensionBean, Serializable {
  /**
   * Value of property 3. It is null until set, and trimmed once set.
   */
  private String _ClassName;
  private static ExtensionBeanImpl.SchemaHelper2 _schemaHelper;

  public ExtensionBeanImpl() {
    _initializeProperty(-1);
  }

  public ExtensionBeanImpl(DescriptorBean descriptor, int initialize) {
    super(descriptor, initialize);
    _initializeProperty(-1);
  }

  public String getClassName() {
    return this._ClassName;
  }

  public boolean isClassNameInherited() {
    return false;
  }

  public boolean isClassNameSet() {
    return this._isSet(3);
  }

  /**
   * Null stays null; any other value is trimmed, so " Foo " is stored as "Foo". The old and new
   * values are then passed to _postSet.
   */
  public void setClassName(String className) {
    className = className == null ? null : className.trim();
    String _oldVal = this._ClassName;
    this._ClassName = className;
    this._postSet(3, _oldVal, className);
  }

  public Object _getKey() {
    return super._getKey();
  }

  public void _validate() throws IllegalArgumentException {
    super._validate();
  }

  /**
   * Index 3 is reset to null and only its set flag is cleared; any other index is unset by the
   * superclass.
   */
  protected void _unSet(int idx) {
    if (!this._initializeProperty(idx)) {
      super._unSet(idx);
    } else {
      this._markSet(idx, false);
    }
  }

  protected AbstractDescriptorBeanHelper _createHelper() {
    return new ExtensionBeanImpl.Helper(this);
  }

  public boolean _isAnythingSet() {
    return super._isAnythingSet();
  }

  /**
   * A call with -1 or 3 resets the class name to null and returns true. Any other index returns
   * false, so _unSet hands it to the superclass.
   */
  private boolean _initializeProperty(int idx) {
    boolean _ParentInit = idx > -1;
    if (!_ParentInit) {
      idx = 3;
    }

    try {
      switch (idx) {
        case 3: {
          this._ClassName = null;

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
    private ExtensionBeanImpl bean;

    protected Helper(ExtensionBeanImpl bean) {
      super(bean);
      this.bean = bean;
    }

    public String getPropertyName(int propIndex) {
      switch (propIndex) {
        case 3:
          return "ClassName";
        default:
          return super.getPropertyName(propIndex);
      }
    }

    public int getPropertyIndex(String propName) {
      return propName.equals("ClassName") ? 3 : super.getPropertyIndex(propName);
    }

    /**
     * Returns an empty combined iterator because this bean has no child beans.
     */
    public Iterator getChildren() {
      List iterators = new ArrayList();
      return new CombinedIterator(iterators);
    }

    /**
     * Appends the superclass hash when it is nonzero. When the class name is set, it then appends
     * "ClassName" followed by the value, so "X" adds "ClassNameX". An unset name adds nothing. The
     * bytes of the resulting string update the CRC, and its value is returned.
     */
    protected long computeHashValue(CRC32 crc) {
      try {
        StringBuffer _Buffer = new StringBuffer();
        long toAdd = super.computeHashValue(crc);
        if (toAdd != 0L) {
          _Buffer.append(String.valueOf(toAdd));
        }

        toAdd = 0L;
        if (this.bean.isClassNameSet()) {
          _Buffer.append("ClassName");
          _Buffer.append(String.valueOf(this.bean.getClassName()));
        }

        crc.update(_Buffer.toString().getBytes());
        return crc.getValue();
      } catch (Exception ex) {
        throw (Error) (new AssertionError("Impossible Exception")).initCause(ex);
      }
    }

    /**
     * After the superclass diff, compares the two class-name strings under the property name
     * "ClassName".
     */
    protected void computeDiff(AbstractDescriptorBean other) {
      try {
        super.computeDiff(other);
        ExtensionBeanImpl otherTyped = (ExtensionBeanImpl) other;
        this.computeDiff("ClassName", this.bean.getClassName(), otherTyped.getClassName(), false);
      } catch (Exception e) {
        throw (Error) (new AssertionError("Impossible Exception")).initCause(e);
      }
    }

    /**
     * Derived updates are skipped. For ClassName, the proposed value is copied onto the original,
     * then _conditionalUnset clears the set flag when the update is an unset. Other properties go
     * to the superclass.
     */
    protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update) {
      try {
        ExtensionBeanImpl original = (ExtensionBeanImpl) event.getSourceBean();
        ExtensionBeanImpl proposed = (ExtensionBeanImpl) event.getProposedBean();
        String prop = update.getPropertyName();
        int type = update.getUpdateType();
        if (update.isDerivedUpdate()) {
          return;
        }

        if (prop.equals("ClassName")) {
          original.setClassName(proposed.getClassName());
          original._conditionalUnset(update.isUnsetUpdate(), 3);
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
     * The value is copied only when ClassName is set and not excluded. It goes through
     * setClassName, so the copy's _postSet runs too.
     */
    protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean initialCopy, boolean includeObsolete, List excludeProps) {
      try {
        ExtensionBeanImpl copy = (ExtensionBeanImpl) initialCopy;
        super.finishCopy(copy, includeObsolete, excludeProps);
        if ((excludeProps == null || !excludeProps.contains("ClassName")) && this.bean.isClassNameSet()) {
          copy.setClassName(this.bean.getClassName());
        }

        return copy;
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw (Error) (new AssertionError("Impossible Exception")).initCause(e);
      }
    }

    protected void inferSubTree(Class clazz, Object annotation) {
      super.inferSubTree(clazz, annotation);
      Object augmentedAnnotation = null;
    }
  }

  /**
   * Returns null; element names come from _getSchemaHelper2.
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
   * Builds the shared helper on the first call and reuses it afterwards.
   */
  public SchemaHelper _getSchemaHelper2() {
    if (_schemaHelper == null) {
      _schemaHelper = new ExtensionBeanImpl.SchemaHelper2();
    }
    return _schemaHelper;
  }

  public static class SchemaHelper2 extends WlssBeanImpl.SchemaHelper2 implements SchemaHelper {
    /**
     * Only the 10-character "class-name" maps to 3; anything else is resolved by the superclass.
     */
    public int getPropertyIndex(String elementName) {
      switch (elementName.length()) {
        case 10:
          if (elementName.equals("class-name")) {
            return 3;
          }
          break;
      }

      return super.getPropertyIndex(elementName);
    }

    public SchemaHelper getSchemaHelper(int propIndex) {
      switch (propIndex) {
        default:
          return super.getSchemaHelper(propIndex);
      }
    }

    public String getElementName(int propIndex) {
      switch (propIndex) {
        case 3:
          return "class-name";
        default:
          return super.getElementName(propIndex);
      }
    }

    /**
     * Index 2, defined by the superclass, is the key, matching the "name" element from
     * getKeyElementNames.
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
