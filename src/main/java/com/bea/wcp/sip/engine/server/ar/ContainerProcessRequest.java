package com.bea.wcp.sip.engine.server.ar;

import com.bea.wcp.sip.engine.Container;
import com.bea.wcp.sip.engine.SipEngineException;
import com.bea.wcp.sip.engine.SipServletMessageAdapter;
import com.bea.wcp.sip.engine.SipServletRequestAdapter;
import com.bea.wcp.sip.engine.connector.Connector;
import com.bea.wcp.sip.engine.server.AddressImpl;
import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.CanaryServlet;
import com.bea.wcp.sip.engine.server.ServletMappingManager;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.SipServletRequestImpl;
import com.bea.wcp.sip.engine.server.SipURIImpl;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.engine.server.setup.SipServer;
import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.management.descriptor.beans.SipServerBean;
import com.bea.wcp.sip.util.ObjectByteHelper;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.sip.Address;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.ar.SipApplicationRouterInfo;
import javax.servlet.sip.ar.SipApplicationRoutingDirective;
import javax.servlet.sip.ar.SipApplicationRoutingRegion;
import javax.servlet.sip.ar.SipApplicationRoutingRegionType;
import javax.servlet.sip.ar.SipRouteModifier;
import javax.servlet.sip.ar.SipTargetedRequestInfo;

import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;
import weblogic.utils.encoders.BASE64Decoder;
import weblogic.utils.encoders.BASE64Encoder;

public abstract class ContainerProcessRequest {

        private static final String APP_NAME_PARAM = "appName";
        private static final String ROUTE_PARAM = "arroute";
        private static final String ROUTE_MODIFIER_PARAM = "routeModifier";
        private static final String ROUTE_REGION_PARAM = "routeRegion";
        private static final String STATE_INFO_PARAM = "stateInfo";
        private static final String SUBSCRIBE_URI_PARAM = "subscriberURI";
        private static final String SIP_TARGETED_REQUEST_INFO = "targetedRequestInfo";
        /*
           RouteDirective is encoded in the popped route, ORACLE BEA Specific.
         */
        private static final String ROUTE_DIRECTIVE_PARAM = "routeDirective";
        private static final DebugCategory DEBUG = Debug.getCategory("wlss.AppRouter");


	  /**
		    Test if the request is a subsequent request, and this
		    container should be able to find the correct servlet to handle the subsequent
		    request.
		    @param routerInfo is the SipApplicationRouterInfo got by consulting
		                       SipApplicationRouter
		*/
		  protected static CanaryServlet findCanaryServlet(WlssSipApplicationRouterInfo routerInfo,
                                                                                                   SipServletRequestImpl req)
		  {
                    CanaryServer canaryServer =
			    SipServer.theOne().getSipService().getSipServer();
                    CanaryContext canaryContext =canaryServer.getCanaryContextByApplicationName(
			    routerInfo.getNextApplicationName());

		    //Application is not deployed.
		    if (canaryContext == null)
			return null;

		    CanaryServlet servlet = canaryContext.getMainServlet();
                    if(servlet != null)
                     return servlet;
                   ServletMappingManager mappingMgr = canaryServer.getMappingManager();

                  //1  find the servlet
		  servlet = mappingMgr.findServletForSpecificApp(req, canaryContext);
		  if (servlet!=null){
		      return servlet;
		  }

		  //2  No servlet match the initial subsequestRequst
		  //   If the default-servlet is specified, return the default-servlet;
		  //   otherwise no servlet is returned
		  SipServerBean bean=ServerConfig.getSipServerBean();
		  tryDefaultServlet:{
				if(bean.getDefaultServletName()==null)
					break tryDefaultServlet;
				CanaryServer server=SipService.getService().getSipServer();

				//we assume here that the default servlet is in this application
				//because we don't checked the default servlet name carefully
				//in sip.xml and sip-server.xml
				assert(server.getDefaultServlet().
						getServletName().equals(bean.getDefaultServletName()))
                                   :"The CanaryServer DefaultServlet["+
					server.getDefaultServlet().getServletName() +
					"] doesn't match default servlet name "
						+ bean.getDefaultServletName() ;

				servlet = server.getDefaultServlet();
		   }

                    return servlet;


		  }


  protected static boolean hasAppName( WlssSipApplicationRouterInfo routerInfo) {
    return routerInfo != null && routerInfo.getNextApplicationName()!=null;
  }


	  /**
	   * Records the popped route on the request and mirrors it in the
	   * Wlss-Popped-Route header; a null route clears both.
	   */
	  protected static void setPoppedRoute(Address route,SipServletRequestImpl req) {
	    if (route == null) {
		req.setPoppedRoute(null);
		req.removeHeader("Wlss-Popped-Route");
	    } else {
		req.setPoppedRoute(route);
		req.setHeader("Wlss-Popped-Route",route.
			  toString());
	    }


	  }



	  /**
	   * Parse the top route to find if Wlss has inserted it as a Route from AR
	   */

	  private static SipURI getPoppedRoute(SipServletRequestImpl req) {
	    if(  req.getTopRoute() ==null )
	      return null;
	    SipURI topRoute = req.getTopRoute();
	    if (req.isLocalRequest(topRoute)) {//Is local request means contains in
						//inner Address List
	      req.setTopRoutePopped( true);//no need to check the loop anymore
	      //remove the route from header
	      topRoute = req.popTopRoute();
	      return topRoute;
	    }
	    else
	      return null;
	  }


	  /**
	      Test if any route in routerInfo is external or not
	      thus to determine whether this container should process the request or not.
	   */
	 protected static boolean isRoutesExternal(SipServletRequestImpl req,WlssSipApplicationRouterInfo routerInfo  )
	   {
		    if(isRouteValueNotNull(routerInfo)){
		      //one of the new route is external route, so this node should not be
		      //processed by this proxy, and can release all resources
		      SipURI arRetRoute = new SipURIImpl(routerInfo.
					     getRoutes()[0]);
		      if (!req.isLocalRequest(arRetRoute)) {
			if (DEBUG.isEnabled()) {
			  Debug.say("[getNextApplication] the request will be sent out, since the AR returned a outside route");
			}
			return true;
		      }
		    }
		    return false;
	   }

	  protected static boolean isRouteValueNotNull(WlssSipApplicationRouterInfo routerInfo) {
		if (routerInfo == null || routerInfo.getRouteModifier() == null)
		return false;

	    return ((SipRouteModifier.ROUTE.equals(routerInfo.getRouteModifier())
	        || SipRouteModifier.ROUTE_BACK.equals(routerInfo.getRouteModifier()))
	        && routerInfo.getRoutes() != null
	        && routerInfo.getRoutes().length>0);
       }

	 /**
	   Pops the top route if it points to this server and records it as the popped route.
	  */
	    protected static void processBeforeConsultAR(SipServletRequestImpl req) {
	    	SipURI poppedRoute = getPoppedRoute(req);
	   		if (poppedRoute != null) {
	      			setPoppedRoute(new AddressImpl(poppedRoute),req);
	   		}

 		}

  protected static SipApplicationRouterInfo consultApplicationRouter(CanaryServer container,SipServletRequestImpl req,
                                                                      SipApplicationRoutingRegion routingRegion
                                                                      ,SipTargetedRequestInfo requestInfo) {
    SipApplicationRoutingDirective directive = req.getRoutingDirective();
    if (directive == null) {
      // Set the routing directive to NEW.
      req.setRoutingDirectiveAsNew();
    }
    ClassLoader oldCl=Thread.currentThread().getContextClassLoader();
    try{
      ClassLoader newCL = container.getApplicationRouter().getClass().getClassLoader();
      Thread.currentThread().setContextClassLoader(newCL);
      return container.getApplicationRouter().getNextApplication(
              SipServletRequestAdapter.
              wrapImpl(
              req, SipServletMessageAdapter.MessageProperties.AR),
              routingRegion,
              req.getRoutingDirective(),
              requestInfo, req.getStateInfo());
    }finally{
      Thread.currentThread().setContextClassLoader(oldCl);

    }
  }

	  protected static boolean isInteranlRoute(String r){
			AddressImpl addr=new AddressImpl(r);
			SipURI uri=(SipURI)addr.getURI();
			Container c=SipService.getService().getSipServer();
			return c.getLocalTransport().isLocalServer(uri);
	   }

	   /**
	     For ROUTE_BACK mode, builds a local URI (the GRUU if configured, otherwise the
	     public URI of the connector matching the given route) that is pushed in front of
	     the routes returned by the AR, so the request sent back reaches this server again.
	    */
	   protected static SipURIImpl getLocalURIFromRemoteRoute(String r) {
		AddressImpl addr=new AddressImpl(r);
		SipURIImpl uri=(SipURIImpl)addr.getURI();
		Container c=SipService.getService().getSipServer();
                String targetTransportParam = SipURIImpl.getTransport(uri);
		Connector connector = c.getConnectorManager().getConnector
		       (uri.getHost(), targetTransportParam);

		SipURIImpl localUri=null;

		if (ServerConfig.getGRUU() != null)
			localUri=(SipURIImpl)ServerConfig.getGRUU().clone();
		else
		{
				SipURI tempUri = connector.getPublicURI();
				localUri =  tempUri instanceof SipURIImpl ?
						(SipURIImpl )tempUri.clone() :
						new SipURIImpl (tempUri.toString());
		}

		return localUri;
	   }


	  //security issue, When AR return a route to this proxy, we convert the route to
	  // appName=app1&arroute=xxxxxx&routeModifier=ROUTE&routeRegion=XXX

	   protected static void encodeRouterInfoIntoURI(SipURI sipURI,WlssSipApplicationRouterInfo  routerInfo) throws IOException {

			String modifier=null;
			if(routerInfo.getRouteModifier()!=null)
			    modifier = routerInfo.getRouteModifier().toString();

			String routingRegion = null;
			if(routerInfo.getRoutingRegion()!=null)
			    routingRegion = routerInfo.getRoutingRegion().getLabel();

			String stateInfo=null;
			Serializable origStateInfo=routerInfo.getStateInfo();
			if(origStateInfo!=null){
			    BASE64Encoder encoder = new BASE64Encoder();
			    byte[] temp = ObjectByteHelper.toBytes(origStateInfo);
			    stateInfo = encoder.encodeBuffer(temp);
			}

			String routes=null;
			String[] origRoutes=routerInfo.getRoutes();
			if(origRoutes!=null){
			    BASE64Encoder encoder = new BASE64Encoder();
			    byte[] temp = ObjectByteHelper.toBytes(origRoutes);
			    routes = encoder.encodeBuffer(temp);
			}

			sipURI.setParameter(APP_NAME_PARAM ,routerInfo.getNextApplicationName());
			sipURI.setParameter(ROUTE_PARAM ,routes);
			sipURI.setParameter(ROUTE_MODIFIER_PARAM,modifier);
			sipURI.setParameter(ROUTE_REGION_PARAM,routingRegion);
			sipURI.setParameter(STATE_INFO_PARAM,stateInfo);
			// escaped: an '@' or ';' of the subscriber's URI would end this URI's parameters
			if(routerInfo.getSubscriberURI()!=null)
			    sipURI.setParameter(SUBSCRIBE_URI_PARAM,URLEncoder.encode(routerInfo.getSubscriberURI(),StandardCharsets.UTF_8));
			if (routerInfo.getSipTargetedRequestInfo() != null)
			{
				sipURI.setParameter(SIP_TARGETED_REQUEST_INFO,routerInfo.getSipTargetedRequestInfo().encode());
			}
		   }



	  private static String[] readRoutes(byte[] data) throws IOException, ClassNotFoundException {
		    return (String[]) ObjectByteHelper.toObject(data, info -> {
			Class<?> c = info.serialClass();
			if (c == null)
			    return ObjectInputFilter.Status.UNDECIDED;
			return (c == String[].class || c == String.class)
			    ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
		    });
	  }

	  /**
	   * The classes a state info read from a URI may hold: those of java.lang, java.util and
	   * java.math, and those of an application router that has a class loader of its own.
	   */
	  private static ObjectInputFilter stateInfoFilter(ClassLoader arLoader) {
		    return info -> {
			Class<?> c = info.serialClass();
			while (c != null && c.isArray())
			    c = c.getComponentType();
			if (c == null || c.isPrimitive())
			    return ObjectInputFilter.Status.UNDECIDED;
			String pkg = c.getPackageName();
			boolean jdk = c.getClassLoader() == null
			    && (pkg.equals("java.lang") || pkg.equals("java.util") || pkg.equals("java.math"));
			boolean ar = c.getClassLoader() == arLoader
			    && arLoader != ContainerProcessRequest.class.getClassLoader();
			return jdk || ar ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
		    };
	  }

	  private static boolean isCustomerDefinedRegion(String region) {
		    return !(SipApplicationRoutingRegionType.NEUTRAL.toString().equals(
		          region)
		             || SipApplicationRoutingRegionType.ORIGINATING.toString().equals(
		          region)
		             || SipApplicationRoutingRegionType.TERMINATING.toString().equals(
		          region));
	  }




		   // we convert the route
		   // appName=app1&arroute=xxxxxx&routeModifier=ROUTE&routeRegion=XXX
		   // from the request to
		   //   routeModifier,routeRegion,arroute to create a MetaRouterInfo
		   protected static WlssSipApplicationRouterInfo decodeRouterInfoFromURI(SipURI sipURI) throws IOException,ClassNotFoundException{
			String appName=sipURI.getParameter(APP_NAME_PARAM);
			String routes=sipURI.getParameter(ROUTE_PARAM);
			String routeModifier=sipURI.getParameter(ROUTE_MODIFIER_PARAM);
			String routeRegion=sipURI.getParameter(ROUTE_REGION_PARAM);
			String stateInfo=sipURI.getParameter(STATE_INFO_PARAM);
			String subscriber=sipURI.getParameter(SUBSCRIBE_URI_PARAM);
			if(subscriber!=null) subscriber=URLDecoder.decode(subscriber,StandardCharsets.UTF_8);
			String targetedRequestInfo=sipURI.getParameter(SIP_TARGETED_REQUEST_INFO);

			SipApplicationRoutingRegion routingRegion=null;
			if(routeRegion!=null){
			    if( isCustomerDefinedRegion(routeRegion))
				routingRegion = new SipApplicationRoutingRegion(routeRegion, null);
			    else{
				routingRegion = new SipApplicationRoutingRegion(routeRegion,
					SipApplicationRoutingRegionType.valueOf(routeRegion));
			    }
			}


			SipRouteModifier modifier=null;
			if (routeModifier!=null)modifier= SipRouteModifier.valueOf(routeModifier);
			Serializable seriaStateInfo=null;
			if(stateInfo!=null){
			//当AR将ROUTEy或ROUTE_BACK应用到远端时
			//Request URI 和 ROUTE报头中都会带上stateInfo
			//stateInfo是application自己封装的，因此如果其中有application的bean，
			//则需要在AR的ClassLoader中进行反序列化
			   ClassLoader savedCL = null;
			   try{
			      BASE64Decoder decoder = new BASE64Decoder();
			      byte[] temp = decoder.decodeBuffer(stateInfo);
			      savedCL=Thread.currentThread().getContextClassLoader();
			      Thread.currentThread().setContextClassLoader(
					  ApplicationRouterManager.getInstance().getWorkingAR().getClass().getClassLoader());
			      seriaStateInfo = (Serializable)ObjectByteHelper.toObject(temp,
					  stateInfoFilter(Thread.currentThread().getContextClassLoader()));
			   }finally{
			      if(savedCL!=null)
				 Thread.currentThread().setContextClassLoader(savedCL);
			   }
			}
			String[] arrayRoutes=null;
			if(routes!=null){
			    BASE64Decoder decoder = new BASE64Decoder();
			    byte[] temp = decoder.decodeBuffer(routes);
			    arrayRoutes =   readRoutes(temp);
			}

			return WlssSipApplicationRouterInfo.createInstance(appName, routingRegion,
									    subscriber, arrayRoutes, modifier, seriaStateInfo,WlssSipTargetedRequestInfo.decode(targetedRequestInfo));
		    }


		protected static void applySipRouteModifier(SipServletRequestImpl req,WlssSipApplicationRouterInfo routerInfo)
			throws SipEngineException {

			//check to see if any route is external, where route is neither ROUTE or ROUTE_BACK,
			//this container should not process this node

			if(isRoutesExternal(req,routerInfo) && (  routerInfo==null || !SipRouteModifier.NO_ROUTE.equals(routerInfo.getRouteModifier())
				&& (routerInfo.getRoutes()==null || routerInfo.getRoutes().length==0))) {
				//may be this is an update AR and the Route header the route
				//setted by the AR previously
				//may be Route header is null and the AR fogot to set the Route value
				throw new SipEngineException(EngineLogger.
						logMissRouteInRouterInfoLoggable().getMessageText());
			}


			if(routerInfo==null || routerInfo.getRoutes()==null
					   || routerInfo.getRoutes().length==0)
				return;

	        	if (SipRouteModifier.ROUTE == routerInfo.getRouteModifier()) {
				//Support multiple URL format.
				//If the next route from AR
				// is one of the internal for the container, then pop the
				// route instead of pushing.

				if(isInteranlRoute(routerInfo.getRoutes()[0]))
				    setPoppedRoute(
					 uriToAddress(routerInfo.getRoutes()[0],false) ,req
					);
				else {
				   for(int i=routerInfo.getRoutes().length-1;i >=0;i--)
					req.pushRoute(uriToAddress(routerInfo.getRoutes()[i],true));
				}

	        	} else if (SipRouteModifier.NO_ROUTE == routerInfo.getRouteModifier()) {
	                	// Nothing to do

	        	} else if (SipRouteModifier.ROUTE_BACK ==
				   routerInfo.getRouteModifier()
	          ) {
				SipURIImpl localUri=getLocalURIFromRemoteRoute(routerInfo.getRoutes()[routerInfo.getRoutes().length-1]);
				try{
				    encodeRouterInfoIntoURI(localUri,routerInfo);
				    encodeDirectiveIntoURI(localUri,SipApplicationRoutingDirective.CONTINUE);
				    localUri.setLrParam(true);
				}catch(IOException e){
					  throw new SipEngineException(e);
				}
				req.pushRoute(
					new AddressImpl(localUri)

					);
				//push all routes in routerinfo
				for(int i=routerInfo.getRoutes().length-1;i >=0;i--)
					req.pushRoute(
					uriToAddress(routerInfo.getRoutes()[i],true));
	        	}
	  	}





	    public static Address uriToAddress(String uri,boolean external) {
		SipURIImpl sipUri = new SipURIImpl(uri);
		if(external)
		    sipUri.setLrParam(true);
		return new AddressImpl(sipUri);
	    }




		protected static void encodeDirectiveIntoURI(SipURI sipURI,SipApplicationRoutingDirective dir)throws IOException{
			if(dir!=null)
			    sipURI.setParameter(ROUTE_DIRECTIVE_PARAM,dir.toString() );
		}

		protected static SipApplicationRoutingDirective decodeDirectiveFromURI(SipURI sipURI){
			String v=sipURI.getParameter(ROUTE_DIRECTIVE_PARAM);
			if(v==null) return null;
			return SipApplicationRoutingDirective.valueOf(v);
		}


}
