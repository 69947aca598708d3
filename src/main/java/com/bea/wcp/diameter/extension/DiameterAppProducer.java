/*
 * Supplies Diameter application objects to CDI injection points by looking them up in the Node
 * stored as an attribute of the SIP container context, which is reached through the injected
 * SipFactory. The generic producer takes the application id from a DiameterContext annotation on
 * the injection point, or else from the DiameterBean annotation on the injecting bean's class.
 * Each typed producer uses the fixed ID number of its own application class. Every producer goes
 * through getApplication, which reads the Node again on each call.
 */
package com.bea.wcp.diameter.extension;

import com.bea.wcp.diameter.Application;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.beans.DiameterBean;
import com.bea.wcp.diameter.beans.DiameterContext;
import com.bea.wcp.diameter.charging.RfApplication;
import com.bea.wcp.diameter.charging.RoApplication;
import com.bea.wcp.diameter.gx.GxApplication;
import com.bea.wcp.diameter.gxx.GxxApplication;
import com.bea.wcp.diameter.re.ReApplication;
import com.bea.wcp.diameter.rx.RxApplication;
import com.bea.wcp.diameter.sh.ShApplication;
import com.bea.wcp.diameter.sy.SyApplication;
import com.bea.wcp.sip.engine.SipFactoryAdapter;

import java.lang.annotation.Annotation;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.Typed;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.inject.Inject;
import javax.servlet.sip.SipFactory;

@ApplicationScoped
class DiameterAppProducer {
	
	/**
	 * Used only by getApplication, which casts it to SipFactoryAdapter to reach the container
	 * context holding the Node.
	 */
	@Inject
	private SipFactory sipFactory;
	
	/**
	 * Retrieve an application by diameter context object, falling back to the
	 * injecting bean's DiameterBean annotation. Returns null on failure.
	 */
	@Produces
	@Typed(Application.class)
	Application produceByContext(InjectionPoint ip) {
		Set<Annotation> qualifiers;
		try {
			// Reads every annotation on the injected element, not just qualifiers; the first
			// DiameterContext found wins.
			qualifiers = ip.getAnnotated().getAnnotations();
			for (Annotation ann : qualifiers) {
				if (DiameterContext.class.isInstance(ann)) {
					DiameterContext dc = (DiameterContext) ann;
					return getApplication(dc.applicationId());
				}
			}
			// If the bean class lacks DiameterBean, this throws NullPointerException, which the
			// catch below turns into a null result.
			return getApplication(getIdFromBean(ip));

		} catch (RuntimeException e) {
			// Any runtime failure in the lookup makes the injection point receive null.
			return null;
		}
	}
	
	@Produces
	@Typed(GxApplication.class)
	GxApplication getGxApplication() {
		int appId = GxApplication.ID.getNum();
		return (GxApplication) getApplication(appId);
	}
	
	@Produces
	@Typed(GxxApplication.class)
	GxxApplication getGxxApplication() {
		int appId = GxxApplication.ID.getNum();
		return (GxxApplication) getApplication(appId);
	}
	
	@Produces
	@Typed(ReApplication.class)
	ReApplication getReApplication() {
		int appId = ReApplication.ID.getNum();
		return (ReApplication) getApplication(appId);
	}
	
	@Produces
	@Typed(RfApplication.class)
	RfApplication getRfApplication() {
		int appId = RfApplication.ID.getNum();
		return (RfApplication) getApplication(appId);
	}
	
	@Produces
	@Typed(RoApplication.class)
	RoApplication getRoApplication() {
		int appId = RoApplication.ID.getNum();
		return (RoApplication) getApplication(appId);
	}
	
	@Produces
	@Typed(RxApplication.class)
	RxApplication getRxApplication() {
		int appId = RxApplication.ID.getNum();
		return (RxApplication) getApplication(appId);
	}
	
	@Produces
	@Typed(ShApplication.class)
	ShApplication getShApplication() {
		int appId = ShApplication.ID.getNum();
		return (ShApplication) getApplication(appId);
	}
	
	@Produces
	@Typed(SyApplication.class)
	SyApplication getSyApplication() {
		int appId = SyApplication.ID.getNum();
		return (SyApplication) getApplication(appId);
	}
	
	/**
	 * The actual work that fetches the Application object. 
	 * 
	 * @param appId attempted to be retrieved
	 * @return retrieved application
	 */
	private Application getApplication(int appId){
			// If the attribute is null, the next line throws NullPointerException, which the typed
			// producers let propagate.
			Node node = (Node) ((SipFactoryAdapter) (Object) sipFactory).getImpl().getCanaryContext().getAttribute("com.bea.wcp.diameter.Node");
			return node.getApplication(appId);
	}
	
	
	/**
	 * Extracts the application id from the injecting bean's DiameterBean annotation.
	 */
	private int getIdFromBean(InjectionPoint ip) {
		Class<?> beanClass = ip.getBean().getBeanClass();
		DiameterBean bean = beanClass.getAnnotation(DiameterBean.class);
		return bean.applicationId();
	}
}
