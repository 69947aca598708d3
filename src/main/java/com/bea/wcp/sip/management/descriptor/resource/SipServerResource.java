/*
 * Acts as the server-wide configuration resource for the SIP container: it receives the
 * SipServerBean descriptor, fills in missing sub-beans, validates it, reports the container
 * version found in class path manifests, then starts and stops the engine and replica tiers
 * through the application lifecycle callbacks. Each lifecycle callback notifies every registered
 * LifecycleListener before and after its own work, using a static list shared by all instances.
 * The bean and the last initialized instance are held in static fields, so initialize must run
 * before prepare, which reads the bean and registers THE_ONE as an update listener. Descriptor
 * changes arrive in two phases: prepareUpdate vetoes bad values and remembers the servlet chosen
 * as default, and activateUpdate installs that servlet or rebuilds the access logger.
 */
package com.bea.wcp.sip.management.descriptor.resource;

import com.bea.wcp.sip.engine.server.CanaryContext;
import com.bea.wcp.sip.engine.server.CanaryServer;
import com.bea.wcp.sip.engine.server.CanaryServlet;
import com.bea.wcp.sip.engine.server.DatatierService;
import com.bea.wcp.sip.engine.server.SipService;
import com.bea.wcp.sip.engine.server.ar.oam.AppRouterConfigManager;
import com.bea.wcp.sip.engine.server.setup.CommonService;
import com.bea.wcp.sip.engine.server.setup.EngineImageSource;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.engine.server.setup.SipServer;
import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.i18n.ResourceLogger;
import com.bea.wcp.sip.i18n.ResourceTextTextFormatter;
import com.bea.wcp.sip.i18n.SetupLogger;
import com.bea.wcp.sip.management.descriptor.beans.AppRouterBean;
import com.bea.wcp.sip.management.descriptor.beans.DataTierBean;
import com.bea.wcp.sip.management.descriptor.beans.FormatBean;
import com.bea.wcp.sip.management.descriptor.beans.MessageDebugBean;
import com.bea.wcp.sip.management.descriptor.beans.OverloadProtectionBean;
import com.bea.wcp.sip.management.descriptor.beans.SipServerBean;
import com.bea.wcp.sip.management.descriptor.beans.StringRepBean;
import com.bea.wcp.sip.management.descriptor.validator.SipServerDescriptorValidator;
import com.bea.wcp.sip.util.DeploymentUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import weblogic.application.ApplicationLifecycleListener;
import weblogic.application.ModuleException;
import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateFailedException;
import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.descriptor.DescriptorBean;
import weblogic.diagnostics.image.ImageManager;
import weblogic.diagnostics.image.ImageSource;
import weblogic.logging.Loggable;
import weblogic.management.Admin;
import weblogic.management.extension.Resource;
import weblogic.sip.util.WebLogicRuntime;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;
import weblogic.utils.StackTraceUtils;
import weblogic.utils.StringUtils;

public class SipServerResource extends ApplicationLifecycleListener implements Resource
{

  /**
   * Supplies the server name and class path used by the version report in initialize.
   */
  private static final WebLogicRuntime runtime = WebLogicRuntime.getWebLogicRuntime();
  private static final DebugCategory DEPLOYMENT = Debug.getCategory( "wlss.Deployment" );

  public static final ResourceTextTextFormatter textFormatter = new ResourceTextTextFormatter();


  public static final String SIP_SERVER_RESOURCE_NAME = "sipserver";
  
    // Vendor values accepted when reporting the container version from jar manifests
    private static final String ORACLE_VENDOR_STRING = "Oracle Corporation";
    private static final String BEA_VENDOR_STRING = "BEA Systems";
    /**
     * Compared ignoring case with the manifest's Implementation-Vendor-Id, and only when the
     * vendor equals ORACLE_VENDOR_STRING.
     */
    private static final String OCCAS_VENDOR_ID = "oracle.occas-wlss"; 
    /**
     * Path relative to a class path directory, used when an entry is an unpacked archive rather
     * than a jar file.
     */
    private static final String MANIFEST = "META-INF/MANIFEST.MF";
  
  // all active listeners through application lifecycle
  public static interface LifecycleListener {

    /**
     * Each pair brackets one resource callback: listeners get the -ing call before the resource's
     * own work and the -ed call after it, in registration order.
     */
    public void preparing();
    public void prepared();

    public void activating();
    public void activated();

    public void deactivating();
    public void deactivated();

    public void unpreparing();
    public void unprepared();
  }

  /**
   * Keys under which the engine and replica diagnostic image sources are registered with
   * ImageManager.
   */
  public static final String SIP_SERVER_ENGINE_IMAGE_NAME = "wlss-engine";
  public static final String SIP_SERVER_REPLICA_IMAGE_NAME = "wlss-replica";

  /**
   * Replaced by a new validator on every initialize call.
   */
  public static SipServerDescriptorValidator descriptorValidator;


  /**
   * Guards startup so that engine and replica start at most once per instance.
   */
  private boolean started = false;

  /**
   * Set in initialize; it is the listener object attached to the message-debug beans in prepare.
   */
  public static SipServerResource THE_ONE;

  /**
   * Static, so getSipServerBean returns the descriptor of whichever instance was initialized last.
   */
  private static SipServerBean sipServerBean ;

  private static final DebugCategory DEBUG = Debug.getCategory( "wlss.Admin" );

  public void initialize( DescriptorBean configuration ) throws ModuleException
  {
    if ( DEBUG.isEnabled() )
    {
     com.bea.wcp.sip.util.Debug.say( "SIPSERVER initialize..." );
    }

    // Set first so that addBeanUpdateListeners, called later from prepare, registers this
    // instance.
    THE_ONE = this;
    
    ResourceLogger.logSipServerResourceInititalizing( configuration.getClass().getName() );
    try
    {
      // With assertions disabled, a bean of another type fails at the cast below instead.
      assert configuration instanceof SipServerBean;

      sipServerBean = ( SipServerBean ) configuration;

      // An app router bean is created when absent, so the config manager always has a bean to
      // listen on for router changes.
      AppRouterBean appRouterBean = sipServerBean.getAppRouter();      
      if (appRouterBean == null)
      {
        appRouterBean = sipServerBean.createAppRouter();
      }

      appRouterBean.addBeanUpdateListener( AppRouterConfigManager.getInstance());

      // Likewise an empty overload-protection bean is created when the descriptor has none.
      OverloadProtectionBean overloadProtectionBean = sipServerBean.getOverloadProtection();      
      if (overloadProtectionBean == null)
      {
        overloadProtectionBean = sipServerBean.createOverloadProtection();
      }

      descriptorValidator = new SipServerDescriptorValidator();
      // A validation failure raised as IllegalArgumentException ends in the same shutdown call as
      // an I/O failure in the version report.
      descriptorValidator.validateConfiguration( sipServerBean );

      //Reporting WebLogic SIP server version information based on jar patch information
      reportSipContainerVersion( runtime.getServerName(), runtime.getWeblogicClassPath());
      
    } catch ( IOException e )
    {
      // The failure is not rethrown as a ModuleException; shutdown is started instead and
      // initialize returns normally.
      CommonService.startShuttingDown( 4, false, e );
    } catch ( IllegalArgumentException e )
    {
      CommonService.startShuttingDown( 4, false, e );
    }
  }

  /**
   * Order matters: listeners are told preparing, then the tiers are started, then update listeners
   * are attached to the message-debug beans, then listeners are told prepared.
   */
  public void prepare() throws ModuleException
  {
    if ( DEBUG.isEnabled() )
    {
     com.bea.wcp.sip.util.Debug.say( "SIPSERVER prepare() start... " );
    }

    for (LifecycleListener listener : LISTENERS)
    {
      listener.preparing();
    }

    startup();

    // The message-debug bean may be null; addBeanUpdateListeners then does nothing.
    addBeanUpdateListeners( sipServerBean.getMessageDebug() );

    for (LifecycleListener listener : LISTENERS)
    {
      listener.prepared();
    }
  }

  /**
   * Only notifies listeners; the tiers were already started during prepare.
   */
  public void activate() throws ModuleException
  {
    if ( DEBUG.isEnabled() )
    {
     com.bea.wcp.sip.util.Debug.say( "SIPSERVER activate() start... " );
    }

    for (LifecycleListener listener : LISTENERS)
    {
      listener.activating();
    }

    for (LifecycleListener listener : LISTENERS)
    {
      listener.activated();
    }
  }

  public static SipServerBean getSipServerBean()
  {
    return sipServerBean ;
  }

  /**
   * Replaces the static bean directly, skipping the default sub-beans and the validation done by
   * initialize.
   */
  public static void setSipServerBeanForUT( SipServerBean sipServerBean )
  {
    SipServerResource.sipServerBean = sipServerBean;
  }
  
  

  public void unprepare() throws ModuleException
  {
    if ( DEBUG.isEnabled() )
    {
     com.bea.wcp.sip.util.Debug.say( "SIPSERVER unprepare() start... " );
    }

    for (LifecycleListener listener : LISTENERS)
    {
      listener.unpreparing();
    }

    for (LifecycleListener listener : LISTENERS)
    {
      listener.unprepared();
    }
  }

  /**
   * Only engine-tier servers stop the SIP server here; listeners are told deactivated after that
   * stop completes.
   */
  public void deactivate() throws ModuleException
  {
    if ( DEBUG.isEnabled() )
    {
     com.bea.wcp.sip.util.Debug.say( "SIPSERVER deactivate() start... " );
    }

    for (LifecycleListener listener : LISTENERS)
    {
      listener.deactivating();
    }

    if ( isEngine() )
    {
      SipServer.theOne().stop();
    }
    
    for (LifecycleListener listener : LISTENERS)
    {
      listener.deactivated();
    }
  }

  public void remove()
  {
    if ( DEBUG.isEnabled() )
    {
     com.bea.wcp.sip.util.Debug.say( "SIPSERVER remove() start... " );
    }
  }

  /**
   * First phase of a descriptor update: throwing BeanUpdateRejectedException vetoes the whole
   * change before anything is applied.
   */
  public void prepareUpdate( BeanUpdateEvent event ) throws BeanUpdateRejectedException
  {
    if ( DEBUG.isEnabled() )
    {
     com.bea.wcp.sip.util.Debug.say( "SIPSERVER prepareUpdate() start... " );
    }

    // Servers that are not engines accept any change unchecked, and no default servlet is
    // remembered for them.
    if(!isEngine())      // only check on Engine tier
      return;
 
    //  Reject a new MaxApplicationSessionLifetime that is smaller than the session timeout
    //  of any deployed application, and reject a DefaultServletName that no application contains.
    
    DescriptorBean changedBean = event.getSourceBean();  
    
    // Only changes whose source is the top-level bean are checked; changes in child beans pass
    // through.
    if ( changedBean instanceof SipServerBean )
    {
      BeanUpdateEvent.PropertyUpdate[] updates = event.getUpdateList();              
      
      for ( int i = 0; i < updates.length; ++i )
      {
          BeanUpdateEvent.PropertyUpdate update = updates[ i ];
          String propertyName = update.getPropertyName();
          if("MaxApplicationSessionLifetime".equals(propertyName))
          {
            // The value comes from the proposed bean, not the current one. Example: a new lifetime
            // of 30 with a deployed application whose session timeout is 60 is rejected; a
            // lifetime equal to the timeout is accepted.
            int maxApplicationSessionLifetimeNew = ((SipServerBean)event.getProposedBean()).getMaxApplicationSessionLifetime();
            CanaryServer canaryServer = SipService.getService().getSipServer();
            // One deployed application with a larger timeout is enough to reject the change.
            Iterator<String> contextNames = canaryServer.getDeployedNames();
            for (; contextNames.hasNext();)
            {
              String contextName = contextNames.next();
              CanaryContext context = canaryServer.getCanaryContextByDeployedName(contextName);
              if(maxApplicationSessionLifetimeNew < context.getSessionTimeout()){
                //The new maxApplicationSessionLifetime is smaller than the session timeout of an application, 
                //reject the request.
                Loggable loggable = SetupLogger.logInvalidMaxApplicationSessionLifetimeLoggable(maxApplicationSessionLifetimeNew,
                                                                                          contextName,
                                                                                          context.getSessionTimeout());                
                // The logger's formatted message becomes the rejection reason shown to the
                // administrator.
                throw new BeanUpdateRejectedException( loggable.getMessage() );
              }
            }            
          }
          else if("DefaultServletName".equals(propertyName))
          {
              // This local shadows the static field and holds the proposed bean.
              SipServerBean sipServerBean = (SipServerBean)event.getProposedBean();

              String defaultServletName = sipServerBean.getDefaultServletName();
              // A null or empty name means clearing the default servlet, which needs no lookup and
              // is always accepted.
              if(defaultServletName != null && !defaultServletName.equals(""))
              {
                  CanaryServer canaryServer = SipServer.theOne().getSipService().getSipServer();
                  
                  Collection<CanaryContext> contexts = canaryServer.getAllContext();
                  Iterator<CanaryContext> iterContexts = contexts.iterator();
                  CanaryServlet foundServlet = null;
                  // The first context in the collection's iteration order that has a servlet of
                  // that name wins, so when two applications share a servlet name only one is
                  // found.
                  while(iterContexts.hasNext())
                  {
                      CanaryContext context = iterContexts.next();
                      foundServlet = context.getCanaryServlet(defaultServletName);
                      if(foundServlet != null)
                      {
                          //found the servlet                          
                          break;
                      }
                  }
                      
                  if(foundServlet == null)
                  {
                      throw new BeanUpdateRejectedException("can not find "
                            + sipServerBean.getDefaultServletName()
                            + " in any application");
                  }
                  // Remembered for the activate phase, which installs exactly this servlet instead
                  // of searching again.
                  updatedDefaultServlet = foundServlet; 
              }
          }
      }
    }
  }
  
  /**
   * Written by prepareUpdate and read by updateDefaultServletName in the later activateUpdate
   * call; it is not reset between updates.
   */
  private CanaryServlet updatedDefaultServlet = null;

  /**
   * Second phase of a descriptor update: applies default-servlet changes and, for any
   * message-debug related change, rebuilds the access logger on engine servers.
   */
  public void activateUpdate( BeanUpdateEvent event ) throws BeanUpdateFailedException
  {
    boolean initLogging = false;
    MessageDebugBean newMsgDebug = null;
    DescriptorBean changedBean = event.getSourceBean();

    if ( DEBUG.isEnabled() )
    {
     com.bea.wcp.sip.util.Debug.say( "SIPSERVER activateUpdate() start... changedBean=" + changedBean );

      // debug code helps understand operations
      BeanUpdateEvent.PropertyUpdate[] updates = event.getUpdateList();
     com.bea.wcp.sip.util.Debug.say( "SIPSERVER activateUpdate() total updates = " + updates.length );
      for ( int i = 0; i < updates.length; ++i )
      {
        BeanUpdateEvent.PropertyUpdate update = updates[ i ];
        com.bea.wcp.sip.util.Debug.say( "SIPSERVER activateUpdate() " +
                          "update#" + ( i + 1 ) + ": " +
                          "prop.name=" + update.getPropertyName() + ", " +
                          "isRemove=" + update.isRemoveUpdate() + ", " +
                          "isUnset=" + update.isUnsetUpdate() + ", " +
                          "isDerived=" + update.isDerivedUpdate() + ", " +
                          "isChange=" + update.isChangeUpdate() );
      }
    }

    // Top-level changes: a MessageDebug property update triggers a logger rebuild, a
    // DefaultServletName update installs the servlet found in prepareUpdate.
    if ( changedBean instanceof SipServerBean )
    {
      BeanUpdateEvent.PropertyUpdate[] updates = event.getUpdateList();

      for ( int i = 0; i < updates.length; ++i )
      {
        BeanUpdateEvent.PropertyUpdate update = updates[ i ];
        String propertyName = update.getPropertyName();
        if ( "MessageDebug".equals( propertyName ) )
        {
          initLogging = true;
          newMsgDebug = ( ( SipServerBean ) event.getProposedBean() ).getMessageDebug();
          // Once a MessageDebug update is found, the rest of the update list is not examined.
          break;
        }
        else if("DefaultServletName".equals(propertyName))
        {
            updateDefaultServletName(changedBean);
        }
      }
    }
    else if ( changedBean instanceof MessageDebugBean )
    {
      initLogging = true;
      newMsgDebug = ( MessageDebugBean ) event.getProposedBean();
    }
    else if ( changedBean instanceof FormatBean )
    {
      initLogging = true;
      newMsgDebug = ( MessageDebugBean ) (( FormatBean ) changedBean).getParentBean();
    }
    else if ( changedBean instanceof StringRepBean )
    {
      initLogging = true;
      newMsgDebug = ( MessageDebugBean ) (( StringRepBean ) changedBean).getParentBean();
    }

    // Non-engine servers record nothing; only engines own an access logger to rebuild.
    if ( initLogging && isEngine() )
    {
      SipServer.theOne().getSipService().getSipServer().initAccessLogger( newMsgDebug );
    }
  }
  
  /**
   * Compares the bean's default servlet name with the server's current default. Example: current
   * default servlet named a and new name b installs the servlet remembered by prepareUpdate; new
   * name a changes nothing; a null or empty name clears the default.
   */
  private void updateDefaultServletName(DescriptorBean changedBean) throws BeanUpdateFailedException
  {
      if ( changedBean instanceof SipServerBean && isEngine() )
      {
          CanaryServer canaryServer = SipServer.theOne().getSipService().getSipServer();
          SipServerBean serverBean = ( SipServerBean ) changedBean;
          if(DEBUG.isEnabled())
          {
              com.bea.wcp.sip.util.Debug.say("SipServerBean.getDefaultServletName() is "+serverBean.getDefaultServletName());
              com.bea.wcp.sip.util.Debug.say("CanaryServer.getDefaultServlet() is "+canaryServer.getDefaultServlet());
          }
          
          if(serverBean.getDefaultServletName() != null &&
                  serverBean.getDefaultServletName().length() != 0)
          {
              if(canaryServer.getDefaultServlet() == null ||
                      !serverBean.getDefaultServletName().equals(canaryServer.getDefaultServlet().getServletName()))
              {
                  // Relies on prepareUpdate having run for this same update, since that is where
                  // the servlet was found.
                  assert updatedDefaultServlet != null : "the updatedDefaultServlet should not be null";
                  canaryServer.setDefaultServlet(updatedDefaultServlet);
              }
          }
          else
          {
              canaryServer.setDefaultServlet(null);
          }
      }
      
  }

  /**
   * Attaches THE_ONE to the message-debug bean and to its Format and StringRep children, matching
   * the instanceof branches in activateUpdate; children created after prepare get no listener from
   * here.
   */
  private void addBeanUpdateListeners( MessageDebugBean msgDebug )
  {
    if ( msgDebug != null )
    {
      msgDebug.addBeanUpdateListener( THE_ONE );
      if ( DEBUG.isEnabled() )
      {
       com.bea.wcp.sip.util.Debug.say( "SIPSERVER addBeanUpdateListeners() added BeanUpdateListener to MessageDebugBean" );
      }

      FormatBean format = msgDebug.getFormat();
      if ( format != null )
      {
        format.addBeanUpdateListener( THE_ONE );
        if ( DEBUG.isEnabled() )
        {
         com.bea.wcp.sip.util.Debug.say( "SIPSERVER addBeanUpdateListeners() added BeanUpdateListener to FormatBean" );
        }
      }

      StringRepBean stringRep = msgDebug.getStringRep();
      if ( stringRep != null )
      {
        stringRep.addBeanUpdateListener( THE_ONE );
        if ( DEBUG.isEnabled() )
        {
         com.bea.wcp.sip.util.Debug.say( "SIPSERVER addBeanUpdateListeners() added BeanUpdateListener to StringRepBean" );
        }
      }
    }
  }

  /**
   * Nothing is undone here; a servlet remembered by prepareUpdate stays in updatedDefaultServlet.
   */
  public void rollbackUpdate( BeanUpdateEvent event )
  {
    if ( DEBUG.isEnabled() )
    {
     com.bea.wcp.sip.util.Debug.say( "SIPSERVER rollbackUpdate() start... " );
    }
  }

  
 /**
  * Returns the manifest's Implementation-Title only when the vendor equals BEA_VENDOR_STRING, or
  * equals ORACLE_VENDOR_STRING with the matching vendor id; titles starting with WebLogic Diameter
  * are excluded, and every other case yields null.
  */
 private String getImplementationTitle(File jarFile) throws IOException {
        Manifest manifest = getManifest(jarFile);
        if(null != manifest) {
            Attributes attrs = manifest.getMainAttributes();
            // Main manifest attributes hold String values, so these casts match what Manifest
            // stores.
            String vendor = (String)attrs.get(Attributes.Name.IMPLEMENTATION_VENDOR);
            String title = (String)attrs.get(Attributes.Name.IMPLEMENTATION_TITLE);
            String vendorId = (String)attrs.get(Attributes.Name.IMPLEMENTATION_VENDOR_ID);
            if (null != title) {
                if ( (BEA_VENDOR_STRING.equals(vendor)) ||
                     (ORACLE_VENDOR_STRING.equals(vendor) &&
                      OCCAS_VENDOR_ID.equalsIgnoreCase(vendorId)) ) {
                    if (!title.startsWith("WebLogic Diameter")){
                        return title;
                    }
                }
            }
        }
    return null;
    }
    
    //Reporting WebLogic SIP server version information.
    public void reportSipContainerVersion(String serverName, String appClasspath) throws IOException{ 
        // Collects every accepted title, one per line. Example: a class path of two jars where
        // only the first has a matching manifest with title T yields the text T followed by a
        // newline; when no entry matches, the no-patch message is logged instead.
        StringBuilder versionStr = new StringBuilder();
        // Entries are split on File.pathSeparatorChar, which is ':' on Unix and ';' on Windows.
        String[] classPathEntries = StringUtils.splitCompletely( appClasspath, "" + File.pathSeparatorChar, false);		   
		   //Get the Implementation Title based on Implementation vendor
        for (String classPathEntry: classPathEntries){
		    // Entries that do not exist have no manifest and are skipped; an unreadable jar throws
		    // IOException, which reaches initialize.
		    String title = getImplementationTitle(new File(classPathEntry));
	            if (title != null){
	        	versionStr.append(title).append("\n");
	            }	
        }
        
        if (versionStr.toString().equals("")) 
        {
            EngineLogger.logNoPatchInstalled(serverName);
        }
        else
        {
            EngineLogger.logServerVersion(serverName, versionStr.toString());
        }
    }
    
  /**
   * A directory is read through its META-INF/MANIFEST.MF file, an existing file is opened as a
   * jar, and anything else, or a directory without that file, yields null.
   */
  private static Manifest getManifest(File file) throws IOException {
    Manifest result = null;
    if (file.isDirectory()) {
      // file is an unpacked JAR etc. directory; read manifest from manifest file
      File manifestFile = new File(file, MANIFEST);
      FileInputStream inputStream = null;
      if (manifestFile.exists()) {
        try {
          inputStream = new FileInputStream(manifestFile);
          result = new Manifest(inputStream);
        } finally {
          if (inputStream != null) {
            // Closing in finally releases the file handle even when the manifest cannot be parsed.
            inputStream.close();
          }
        }
      }
    } else if (file.exists()) {
      // Jar etc. read manifest using JarFile.
      JarFile jarFile = null;
      try {
        jarFile = new JarFile(file);
        // JarFile.getManifest returns null for a jar without a manifest, which the caller treats
        // as no title.
        result = jarFile.getManifest();
      } finally {
        if (jarFile != null) {
          jarFile.close();
        }
      }
    }
    return result;
  }    

  

  /**
   * Called from prepare; starts the common service, checks that a SIP channel exists, then starts
   * the engine and replica tiers this server plays.
   */
  private void startup()
  {
    if ( DEBUG.isEnabled() )
    {
     com.bea.wcp.sip.util.Debug.say( "SIPSERVER startup() ...." );
    }

    if ( started )
    {
      // startup can be called multiple times; subsequent calls do nothing.
      if ( DEBUG.isEnabled() )
      {
        Exception e = new Exception("For stack trace");
       com.bea.wcp.sip.util.Debug.say( "Multiple calls to startup: \n" + StackTraceUtils.throwable2StackTrace(e) );
      }
      return;
    }

    // Set before any start work, so a failure further down still leaves startup marked as done.
    started = true;      //must set started even for AdminServer

    if ( ServerConfig.LOCAL_REPLICATION_ENABLED )
    {
      DataTierResource.initLocalReplication();
    }

    // The admin server skips the common service and, below, the missing-channel check.
    if ( ! Admin.isAdminServer() )
    {
      CommonService.theOne().start();
    }

    // The roles are not exclusive: with local replication isEngine is true, and the server may
    // also be a replica, in which case both tiers are started.
    boolean isReplica = isReplica();
    boolean isEngine = isEngine();
    boolean isDiameter = isDiameter();
    
    if (DEBUG.isEnabled ()) {
      com.bea.wcp.sip.util.Debug.say ("isReplica=" + isReplica + ", isEngine=" + isEngine);
    }

    //  A Pure Diameter configuration doesn't need a NAP, nor does a replica without local replication
    if ((!isReplica || ServerConfig.LOCAL_REPLICATION_ENABLED) && !DeploymentUtil.isSipChannelEnabled() && !Admin.isAdminServer() && !isDiameter) {
      // No SIP network access point is configured: log it and shut down
      EngineLogger.logMissingNAP (runtime.getServerName());
      // A server needing a SIP channel but having none logs it and begins shutdown with no
      // exception attached.
      CommonService.startShuttingDown (0, false, null);
    }

    // The engine is started before the replica.
    if ( isEngine )
    {
      startEngine();
    }

    if ( isReplica )
    {
      startReplica();
    }

    if ( DEBUG.isEnabled() )
    {
     com.bea.wcp.sip.util.Debug.say( "SIPSERVER SipServerResource.startup() done " + 
                       "isEngine=" + isEngine + ", " +
                       "isReplica=" + isReplica + ", " + 
                       "isDiameter="+isDiameter );
    }
  }

  /**
   * Loads the replica service and its image source by class name through reflection, so those
   * classes need only be present at run time; a failed service load starts shutdown.
   */
  @SuppressWarnings ({"UnnecessaryFullyQualifiedName"})
  protected void startReplica()
  {
    DatatierService datatierService = null;

    // The replica tier service is loaded dynamically
    try
    {
      datatierService = ( DatatierService ) Class.forName( "com.bea.wcp.sip.replicatedstore.server.SipReplicaTierService" ).newInstance();
    } catch ( Exception e )
    {
      CommonService.startShuttingDown( 0, false, e );
    }

    assert datatierService != null;
    datatierService.start();

    // Support Diagnostic ImageSource

    ImageSource imageSource = null;
    try
    {
      // A failure to load or register the image source is only printed, so the replica keeps
      // running without it.
      imageSource = ( ImageSource ) Class.forName( "com.bea.wcp.sip.replicatedstore.server.ReplicaImageSource" ).newInstance();
      ImageManager.getInstance().registerImageSource( SIP_SERVER_REPLICA_IMAGE_NAME, imageSource );
    } catch ( Exception e )
    {
      // should not happen
      e.printStackTrace();
    }

    assert imageSource != null;

    if ( DEBUG.isEnabled() )
    {
     com.bea.wcp.sip.util.Debug.say( "ReplicaImageSource registered with Diagnostic ImageManager" );
    }
  }

  /**
   * Any exception from starting the SIP server or registering its image source starts shutdown
   * rather than reaching prepare.
   */
  private void startEngine()
  {
    try
    {
      SipServer sipServer = SipServer.theOne();
      sipServer.start();

      // Support Diagnostic ImageSource

      ImageManager.getInstance().registerImageSource( SIP_SERVER_ENGINE_IMAGE_NAME, new EngineImageSource() );

      if ( DEBUG.isEnabled() )
      {
       com.bea.wcp.sip.util.Debug.say( "EngineImageSource registered with Diagnostic ImageManager" );
      }
    } catch ( Exception e )
    {
      CommonService.startShuttingDown( 0, false, e );
    }
  }



  /**
   * A server with no data tier bean is never a replica; otherwise its partitions decide.
   */
  protected static boolean isReplica()
  {
    DataTierBean dataTierBean = DataTierResource.getDataTierBean();
    return ( dataTierBean != null && DataTierResource.isReplica( dataTierBean.getPartitions() ));
  }

  /**
   * True with local replication even when no SIP channel is configured.
   */
  protected static boolean isEngine()
  {
    return ( ServerConfig.LOCAL_REPLICATION_ENABLED || DeploymentUtil.isSipChannelEnabled() );
  }

  protected static boolean isDiameter()
  {
      return ( DeploymentUtil.isDiameterChannelEnabled() );
  }

  /**
   * Listeners are kept in a static list shared by all instances; adding the same listener twice
   * makes it receive each event twice.
   */
  public static void addLifecycleListener (LifecycleListener listener)
  {
    LISTENERS.add(listener);
  }

  public static void removeLifecycleListener (LifecycleListener listener)
  {
    // List.remove drops only the first occurrence of a listener added more than once.
    LISTENERS.remove(listener);
  }

  /**
   * ArrayList keeps registration order, which is the order listeners are notified in.
   */
  private static final List<LifecycleListener> LISTENERS = new ArrayList<LifecycleListener>();
}
