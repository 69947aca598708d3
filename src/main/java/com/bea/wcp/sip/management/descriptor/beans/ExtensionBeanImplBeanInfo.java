/*
 * Describes ExtensionBeanImpl to JavaBeans introspection. It builds a BeanDescriptor carrying the
 * package, description and interface name, and a ClassName PropertyDescriptor whose setter is
 * included only when the info is not read-only. Inherited properties and methods are then added by
 * the superclass. It adds no method or event-set descriptors of its own.
 */
package com.bea.wcp.sip.management.descriptor.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Map;

public class ExtensionBeanImplBeanInfo extends WlssBeanImplBeanInfo
{
  /**
   * readOnly decides whether setters are described; both arguments go to the superclass.
   */
  public ExtensionBeanImplBeanInfo(boolean readOnly, String targetVersion) throws IntrospectionException
  {
    super( readOnly, targetVersion );
  }

  public ExtensionBeanImplBeanInfo() throws IntrospectionException
  { 
  }

  // BeanDescriptor information
  public static Class INTERFACE_CLASS = ExtensionBean.class;

  /**
   * If resolving the implementation class throws, the descriptor falls back to the ExtensionBean
   * interface class.
   */
  protected BeanDescriptor buildBeanDescriptor()
  {
    Class beanClass = null;
    try
    {
      beanClass = ExtensionBeanImpl.class;
    }
    catch (Throwable ignore)
    {
      beanClass = INTERFACE_CLASS;
    }
       
    BeanDescriptor beanDescriptor = new BeanDescriptor(beanClass,null);
    beanDescriptor.setValue("package", "com.bea.wcp.sip.management.descriptor.beans");
    String description = (new String("Descriptor bean for Sip Server Extensions. An element represented by this bean defines a class that implements com.bea.wcp.sip.engine.SipServerExtension. It will be loaded by the SIP Container during application deployment. ") ).intern();
    beanDescriptor.setShortDescription( description );
    beanDescriptor.setValue("description", description);
    beanDescriptor.setValue("interfaceclassname", "com.bea.wcp.sip.management.descriptor.beans.ExtensionBean");
    beanDescriptor.setValue("generatedByWLSInfoBinder", Boolean.TRUE);
    
    return beanDescriptor;
  }


  /**
   * ClassName is added only if the map lacks it, so an entry already present is kept. The
   * superclass runs afterwards for inherited properties.
   */
  protected void buildPropertyDescriptors(Map descriptors) throws IntrospectionException
  {
    PropertyDescriptor currentResult = null;
    if(!descriptors.containsKey("ClassName"))
    {
      String getterName;
      getterName = "getClassName";
      String setterName = null;
      // Leaving the setter name null makes the described property read-only.
      if (!readOnly)
        setterName = "setClassName";

      currentResult = new PropertyDescriptor("ClassName", ExtensionBean.class, getterName, setterName);
      descriptors.put("ClassName",currentResult);
      currentResult.setValue("description","The class name of the extension to load. ");
    }

    super.buildPropertyDescriptors(descriptors);
  }

  /**
   * The four fill-in methods add nothing; buildMethodDescriptors still calls them in a fixed
   * order.
   */
  private void fillinFactoryMethodInfos(Map descriptors)
    throws IntrospectionException, NoSuchMethodException
  {
  }

  private void fillinCollectionMethodInfos(Map descriptors)
    throws IntrospectionException, NoSuchMethodException
  {
  }

  private void fillinFinderMethodInfos(Map descriptors)
    throws IntrospectionException, NoSuchMethodException
  {
  }

  private void fillinOperationMethodInfos(Map descriptors)
    throws IntrospectionException, NoSuchMethodException
  {
  }

  /**
   * Finder infos come first, collection and factory infos only when writable, then operations,
   * then the superclass's method descriptors.
   */
  protected  void buildMethodDescriptors(Map descriptors)
    throws IntrospectionException, NoSuchMethodException
  {
    fillinFinderMethodInfos(descriptors);

    if (!readOnly)
    {
      fillinCollectionMethodInfos(descriptors);
      fillinFactoryMethodInfos(descriptors);
    }
    
    fillinOperationMethodInfos(descriptors);
    super.buildMethodDescriptors(descriptors);
  }


  /**
   * No event sets are described.
   */
  protected  void buildEventSetDescriptors(Map descriptors) throws IntrospectionException
  {
  }
}
