/*
 * CDI portable extension that gathers the observer methods declared on @DiameterBean classes,
 * grouped by bean class. It also adds DiameterAppProducer as an annotated type before discovery,
 * and a SessionSource bean backed by SessionSourceImpl after discovery. getObserveMethod exposes
 * the collected map.
 */
package com.bea.wcp.diameter.extension;

import com.bea.wcp.diameter.beans.DiameterBean;
import com.bea.wcp.diameter.beans.SessionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.AfterBeanDiscovery;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.BeforeBeanDiscovery;
import javax.enterprise.inject.spi.ObserverMethod;
import javax.enterprise.inject.spi.ProcessObserverMethod;

public class Extension implements javax.enterprise.inject.spi.Extension{

  /**
   * Keyed by bean class; each list keeps the order in which the container reported its observer
   * methods.
   */
  final Map<Class<?>, List<ObserverMethod<?>>> beanObserveM = new HashMap<Class<?>, List<ObserverMethod<?>>>();

  void getObserverMethod(@Observes ProcessObserverMethod pom, BeanManager bm){
    ObserverMethod<?> om = pom.getObserverMethod();

    Class<?> beanClass = om.getBeanClass();

    // Observer methods on classes without @DiameterBean are left out.
    if(beanClass.getAnnotation(DiameterBean.class)!=null){
      List<ObserverMethod<?>> obList = beanObserveM.get(beanClass);
      if(obList==null){
        obList = new ArrayList<ObserverMethod<?>>();
        beanObserveM.put(beanClass, obList);
      }
      obList.add(om);
    }
  }

  /**
   * Returns the live map, not a copy.
   */
  Map<Class<?>, List<ObserverMethod<?>>> getObserveMethod(){
    return beanObserveM;
  }

  void beforeBeanDiscovery(@Observes BeforeBeanDiscovery bbd, BeanManager bm){
    bbd.addAnnotatedType(bm.createAnnotatedType(DiameterAppProducer.class));
  }

  void afterBeanDiscovery(@Observes AfterBeanDiscovery abd, BeanManager bm){
    abd.addBean(BaseBean.create(bm, SessionSource.class, SessionSourceImpl.class, null));
  }
}
