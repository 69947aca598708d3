/*
 * Keeps a root "diameter" descriptor bean that owns an array of configuration child beans at
 * property index 3. Children are created or added by extending the array and passing it to
 * setConfigurations, which sets each child's parent, registers it with the reference manager and
 * calls _postCreate. destroyConfiguration removes a child only when nothing still references it,
 * then unregisters it, marks it destroyed and stores the shorter array. The nested Helper hashes
 * the children by XOR, diffs and deep-copies them, and applies add and remove updates.
 * SchemaHelper2 maps the "configuration" element to index 3 and supplies the child schema helper.
 */
package com.bea.wcp.diameter.management.descriptor.beans;

import com.bea.wcp.diameter.management.descriptor.customizer.DiameterBeanCustomizer;

import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import javax.management.InvalidAttributeValueException;

import weblogic.descriptor.BeanRemoveRejectedException;
import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.beangen.LegalChecks;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;
import weblogic.descriptor.internal.Munger;
import weblogic.descriptor.internal.SchemaHelper;
import weblogic.utils.collections.ArrayIterator;
import weblogic.utils.collections.CombinedIterator;

public class DiameterBeanImpl extends DiameterDescriptorBeanImpl
  implements DiameterBean, Serializable
{
  /**
   * Never null after construction or setConfigurations; the default is an empty array.
   */
  private ConfigurationBean[] _Configurations;
  private DiameterBeanCustomizer _customizer;
  private static SchemaHelper2 _schemaHelper;

  public DiameterBeanImpl()
  {
    // Both constructors set up the root bean before creating the customizer and assigning the
    // defaults.
    _initializeRootBean(getDescriptor());
    try
    {
      this._customizer = new DiameterBeanCustomizer(this); } catch (Exception e) {
      if (e instanceof RuntimeException) throw ((RuntimeException)e);
      throw new UndeclaredThrowableException(e);
    }
    _initializeProperty(-1);
  }

  public DiameterBeanImpl(DescriptorBean parent, int propIndex)
  {
    super(parent, propIndex);
    _initializeRootBean(getDescriptor());
    try {
      this._customizer = new DiameterBeanCustomizer(this); } catch (Exception e) {
      if (e instanceof RuntimeException) throw ((RuntimeException)e);
      throw new UndeclaredThrowableException(e);
    }
    _initializeProperty(-1);
  }

  public void addConfiguration(ConfigurationBean configuration)
  {
    _getHelper()._ensureNonNull(configuration);
    // A bean that is already a child at index 3 is ignored, so adding it twice does not create a
    // duplicate entry.
    if (((AbstractDescriptorBean)configuration).isChildProperty(this, 3)) return;
    ConfigurationBean[] _new;
    // When the property is not set, the new array holds only the added child.
    if (_isSet(3)) {
      _new = 
        (ConfigurationBean[])(ConfigurationBean[])_getHelper()._extendArray(
        getConfigurations(), ConfigurationBean.class, configuration);
    } else {
      _new = new ConfigurationBean[] { configuration };
    }
    try
    {
      // The change goes through setConfigurations so the child is parented and registered. Checked
      // exceptions are wrapped in UndeclaredThrowableException.
      setConfigurations(_new); } catch (Exception e) {
      if (e instanceof RuntimeException) throw ((RuntimeException)e);
      throw new UndeclaredThrowableException(e);
    }
  }

  public ConfigurationBean[] getConfigurations()
  {
    return this._Configurations;
  }

  public boolean isConfigurationsInherited()
  {
    return false;
  }

  public boolean isConfigurationsSet()
  {
    return _isSet(3);
  }

  public void removeConfiguration(ConfigurationBean configuration)
  {
    // Removal is a full destroy: the child is also unregistered and marked destroyed, not just
    // dropped from the array.
    destroyConfiguration(configuration);
  }

  public void setConfigurations(ConfigurationBean[] configurations)
    throws InvalidAttributeValueException
  {
    // A null argument becomes an empty array.
    configurations = configurations == null ? new ConfigurationBeanImpl[0] : 
      configurations;
    for (int i = 0; i < configurations.length; i++)
    {
      AbstractDescriptorBean _child = 
        (AbstractDescriptorBean)configurations[i];
      // Children for which _setParent returns false skip registration and _postCreate. The others
      // are registered with the reference manager and post-created.
      if (!_setParent(_child, this, 3))
        continue;
      _getReferenceManager().registerBean(_child, true);
      _postCreate(_child);
    }
    ConfigurationBean[] _oldVal = this._Configurations;
    this._Configurations = configurations;
    // The whole array is stored and reported under index 3, which isConfigurationsSet reads.
    _postSet(3, _oldVal, configurations);
  }

  public ConfigurationBean createConfiguration()
  {
    // Created with this bean as parent and index -1, then handed to addConfiguration to become an
    // element.
    ConfigurationBeanImpl _val = new ConfigurationBeanImpl(this, -1);
    try {
      addConfiguration(_val);
      return _val; } catch (Exception e) {
      if (e instanceof RuntimeException) throw ((RuntimeException)e);
      throw new UndeclaredThrowableException(e);
    }
  }

  public ConfigurationBean createConfiguration(String name)
  {
    ConfigurationBeanImpl _val = new ConfigurationBeanImpl(this, -1);
    try {
      // The name is set before the add, so the child already has its key when it joins the array.
      _val.setName(name);
      addConfiguration(_val);
      return _val; } catch (Exception e) {
      if (e instanceof RuntimeException) throw ((RuntimeException)e);
      throw new UndeclaredThrowableException(e);
    }
  }

  public void destroyConfiguration(ConfigurationBean configuration)
  {
    try {
      _checkIsPotentialChild(configuration, 3);
      ConfigurationBean[] _old = getConfigurations();
      ConfigurationBean[] _new = 
        (ConfigurationBean[])(ConfigurationBean[])_getHelper()._removeElement(
        _old, ConfigurationBean.class, configuration);
      // If the bean is not in the array, the lengths match and the method returns with nothing
      // changed.
      if (_old.length == _new.length) return;
      // _preDestroy runs before the reference check below.
      _preDestroy((AbstractDescriptorBean)configuration);
      try {
        AbstractDescriptorBean _child = (AbstractDescriptorBean)configuration;
        if (_child != null)
        {
          List _refs = 
            _getReferenceManager().getResolvedReferences(_child);
          // Any resolved reference blocks the removal, and the array is left as it was. A
          // BeanRemoveRejectedException is rethrown as is if it is a runtime exception, and
          // otherwise wrapped.
          if ((_refs != null) && (_refs.size() > 0))
            throw new BeanRemoveRejectedException(_child, _refs);
          _getReferenceManager().unregisterBean(_child);
          _markDestroyed(_child);
          // The child is unregistered and marked destroyed, and only then is the shorter array
          // stored.
          setConfigurations(_new); } } catch (Exception e) { if (e instanceof RuntimeException) throw ((RuntimeException)e);
        throw new UndeclaredThrowableException(e);
      }
    } catch (Exception e) {
      if (e instanceof RuntimeException) throw ((RuntimeException)e);
      throw new UndeclaredThrowableException(e);
    }
  }

  public Object _getKey()
  {
    return super._getKey();
  }

  public void _validate()
    throws IllegalArgumentException
  {
    super._validate();
    // Validation needs the array marked set, which happens through setConfigurations, including
    // each add.
    LegalChecks.checkIsSet(
      "Configurations", 
      isConfigurationsSet());
  }

  protected void _unSet(int propIndex)
  {
    // For index 3 the empty default is restored and the flag cleared; any other index goes to the
    // superclass.
    if (!_initializeProperty(propIndex))
      super._unSet(propIndex);
    else
      _markSet(propIndex, false);
  }

  protected AbstractDescriptorBeanHelper _createHelper()
  {
    return new Helper(this);
  }

  public boolean _isAnythingSet() {
    return super._isAnythingSet();
  }

  // With -1 every property gets its default; otherwise only the given one.
  private boolean _initializeProperty(int propIndex) {
    boolean initOne = propIndex > -1;
    // This bean has one property, so -1 is treated as index 3.
    if (!initOne) propIndex = 3;
    try
    {
      switch (propIndex) {
      case 3:
        this._Configurations = new ConfigurationBean[0];
        if (initOne) return true;
        break;
      default:
        break;
      }
      if (!initOne) return true;
      return false;
    }
    catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw ((Error)new AssertionError("Impossible Exception").initCause(e)); }
  }

  protected static class Helper extends DiameterDescriptorBeanImpl.Helper { private DiameterBeanImpl bean;

    protected Helper(DiameterBeanImpl bean) {
      super(bean);
      this.bean = bean;
    }

    public String getPropertyName(int propIndex)
    {
      switch (propIndex) {
      case 3:
        return "Configurations";
      }
      return super.getPropertyName(propIndex);
    }

    public int getPropertyIndex(String propName)
    {
      if (propName.equals("Configurations"))
        return 3;
      return super.getPropertyIndex(propName);
    }

    public Iterator getChildren()
    {
      ArrayList iterators = new ArrayList();
      // The children are exactly the elements of the configurations array.
      iterators.add(new ArrayIterator(this.bean.getConfigurations()));
      return new CombinedIterator(iterators);
    }

    protected long computeHashValue(CRC32 crc)
    {
      try
      {
        StringBuffer buf = new StringBuffer();
        long superValue = super.computeHashValue(crc);
        long childValue;
        if (superValue != 0L)
          buf.append(String.valueOf(superValue));
        childValue = 0L;

        for (int i = 0; i < this.bean.getConfigurations().length; i++) {
          // XOR ignores order: children with hashes a and b give the same value in either order.
          // Two equal child hashes cancel to 0, and a zero value is not appended.
          childValue ^= computeChildHashValue(this.bean.getConfigurations()[i]);
        }
        if (childValue != 0L) {
          buf.append(String.valueOf(childValue));
        }
        // String.getBytes uses the platform default charset.
        crc.update(buf.toString().getBytes());
        return crc.getValue();
      }
      catch (Exception e) {
        throw ((Error)new AssertionError("Impossible Exception").initCause(e));
      }
    }

    protected void computeDiff(AbstractDescriptorBean other)
    {
      try
      {
        super.computeDiff(other);
        DiameterBeanImpl otherTyped = (DiameterBeanImpl)other;
        // The configuration arrays are compared as child beans, not as plain values.
        computeChildDiff("Configurations", this.bean.getConfigurations(), otherTyped.getConfigurations(), false);
      }
      catch (Exception e) {
        throw ((Error)new AssertionError("Impossible Exception").initCause(e));
      }
    }

    protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update)
    {
      try
      {
        DiameterBeanImpl original = (DiameterBeanImpl)event.getSourceBean();
        DiameterBeanImpl proposed = (DiameterBeanImpl)event.getProposedBean();
        String prop = update.getPropertyName();
        // Type 2 is an add and type 3 a remove; any other type raises an AssertionError.
        int type = update.getUpdateType();

        if (update.isDerivedUpdate())
          return;
        if (prop.equals("Configurations")) {
          if (type == 2)
          {
            // The added object is swapped for a copy, so the proposed bean's instance is not
            // attached to the original tree.
            update.resetAddedObject(createCopy((AbstractDescriptorBean)update.getAddedObject()));
            original.addConfiguration((ConfigurationBean)update
              .getAddedObject());
          }
          else if (type == 3)
          {
            original.removeConfiguration((ConfigurationBean)update
              .getRemovedObject());
          } else {
            throw new AssertionError("Invalid type: " + type);
          }

          // The set flag is cleared only when the array ends up null or empty and the update was
          // an unset.
          if ((original.getConfigurations() == null) || (original.getConfigurations().length == 0))
            original._conditionalUnset(update.isUnsetUpdate(), 3);
        }
        else {
          super.applyPropertyUpdate(event, update);
        }
      }
      catch (RuntimeException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw ((Error)new AssertionError("Impossible Exception").initCause(e)); } 
    }

    protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean initialCopy, boolean includeObsolete, List excludeProps)
    {
      try
      {
        DiameterBeanImpl copy = (DiameterBeanImpl)initialCopy;
        super.finishCopy(copy, includeObsolete, excludeProps);

        if ((excludeProps == null) || (!excludeProps.contains("Configurations")))
        {
          // Children are copied only if the source is set and the copy is not yet set. Each child
          // is deep-copied through createCopy with the same includeObsolete.
          if ((this.bean.isConfigurationsSet()) && (!copy._isSet(3)))
          {
            ConfigurationBean[] oldConfigurations = 
              this.bean.getConfigurations();
            ConfigurationBean[] newConfigurations = 
              new ConfigurationBean[oldConfigurations.length];
            for (int i = 0; i < newConfigurations.length; i++) {
              newConfigurations[i] = 
                ((ConfigurationBean)createCopy(
                (AbstractDescriptorBean)oldConfigurations[i], includeObsolete));
            }
            copy.setConfigurations(newConfigurations);
          }
        }
        return copy;
      }
      catch (RuntimeException e)
      {
        throw e; } catch (Exception e) {
        throw ((Error)new AssertionError("Impossible Exception").initCause(e));
      }
    }
    protected void inferSubTree(Class clazz, Object annotation) {
      super.inferSubTree(clazz, annotation);
      Object currentAnnotation = null;
      // Inference continues into every configuration child.
      inferSubTree(this.bean.getConfigurations(), clazz, annotation);
    } }

  
  public Munger.SchemaHelper _getSchemaHelper() { return null; }
  
  public String _getElementName(int propIndex) { return _getSchemaHelper2().getElementName(propIndex); }
  
  protected String getTargetNamespace() {
    return "http://www.bea.com/ns/wlcp/diameter/300";
  }
  
  /**
   * Created on the first call and then shared by every instance.
   */
  public SchemaHelper _getSchemaHelper2() {
    if (_schemaHelper == null) _schemaHelper = new SchemaHelper2();
    return _schemaHelper;
  }

  public static class SchemaHelper2 extends DiameterDescriptorBeanImpl.SchemaHelper2
    implements SchemaHelper
  {
    public int getPropertyIndex(String elementName)
    {
      // Thirteen is the length of "configuration".
      switch (elementName.length()) {
      case 13:
        if (elementName.equals("configuration")) { return 3;
        }break;
      }
      return super.getPropertyIndex(elementName);
    }
    public weblogic.descriptor.internal.SchemaHelper getSchemaHelper(int propIndex) {
      switch (propIndex) {
      case 3:
        // A new child schema helper is created on every call for index 3.
        return new ConfigurationBeanImpl.SchemaHelper2();
      }
      return super.getSchemaHelper(propIndex);
    }

    /**
     * "diameter" is the name of the document's root element.
     */
    public String getRootElementName() { return "diameter"; } 
    public String getElementName(int propIndex) { switch (propIndex) {
      case 3:
        return "configuration";
      }
      return super.getElementName(propIndex);
    }
    public boolean isArray(int propIndex) {
      switch (propIndex) {
      case 3:
        return true;
      }
      return super.isArray(propIndex);
    }
    /**
     * Index 3 holds beans rather than simple values, which marks it as a nested element.
     */
    public boolean isBean(int propIndex) {
      switch (propIndex) {
      case 3:
        return true;
      }
      return super.isBean(propIndex);
    }
    public boolean isKey(int propIndex) {
      switch (propIndex) {
      case 2:
        return true;
      }
      return super.isKey(propIndex);
    }
    public String[] getKeyElementNames() {
      List indices = new ArrayList();
      indices.add("name");
      return (String[])(String[])indices.toArray(new String[0]);
    }
  }
}
