package com.bea.wcp.sip.engine.server.olp;

import com.bea.wcp.sip.engine.server.SipServletMessageImpl;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.management.descriptor.beans.OverloadProtectionActionBean;
import com.bea.wcp.sip.management.descriptor.beans.OverloadProtectionActionsBean;
import com.bea.wcp.sip.management.descriptor.beans.OverloadProtectionBean;
import com.bea.wcp.sip.management.descriptor.beans.OverloadProtectionCollectorBean;
import com.bea.wcp.sip.management.descriptor.beans.OverloadProtectionCollectorsBean;
import com.bea.wcp.sip.management.descriptor.beans.OverloadProtectionEventHandlerBean;
import com.bea.wcp.sip.management.descriptor.beans.OverloadProtectionEventHandlersBean;
import com.bea.wcp.sip.management.descriptor.beans.OverloadProtectionThresholdBean;
import com.bea.wcp.sip.management.descriptor.beans.OverloadProtectionThresholdsBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateFailedException;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.BeanUpdateRejectedException;

/**
 * Top level class that controls all the available OLP thresholds, event handlers, stats collectors and actions.
 * It provides instance reference for the entire package and is initialized from the overload protection
 * configuration of the {@link com.bea.wcp.sip.management.descriptor.beans.SipServerBean SipServerBean}.
 * Moreover, it listens to the deployment descriptor and updates the entire OLP configuration if
 * any change has been made.
 */

public class OverloadProtection implements BeanUpdateListener{

    /**
     * Name-value pair regular expression, used to parse configuration attributes. 
     */
    private static final String  NAME_VALUE_PAIR_REGEX = "([\\w-]+)=\"*((?<=\")[^\"]+(?=\")|([^;]+))\"*";
    
    /**
     * Reference to the only instance of the class, accessed from outside the package. 
     */
    private static final OverloadProtection INSTANCE = new OverloadProtection();
    /**
     * The set of all available thresholds as defined in the deployment descriptor.
     * The thresholds are kept in a hash-map and are used to start and refresh the OLP monitoring.  
     */
    private volatile HashMap<String, Threshold> thresholds = new HashMap<String, Threshold>();
    /**
     * If that is true, new calls are rejected.
     */
    private boolean isReject;
    /**
     * The set of available event handlers, loaded from the implementations of the {@link OlpEventHandler} interface.
     * The handlers are kept in a hash-map and are used to execute enabled overload protection actions.  
     */
    private HashMap<String, OlpEventHandler> eventHandlers = new HashMap<String, OlpEventHandler>();
    /**
     * The set of available statistic collectors, loaded from the implementations of the {@link OlpStatsCollector} interface.
     * The collectors are kept in a hash-map and are used to monitor values reported by individual runtime instances. 
     */
    private HashMap<String, OlpStatsCollector> statsCollectors = new HashMap<String, OlpStatsCollector>();
    /**
     * The set of the activated statistic collectors.
     */
    private List<String> activeStatsCollectors = new ArrayList<String>();
    /**
     * The set of all available collector runtimes, as defined in the deployment descriptor. 
     */
    private HashMap<String, StatsCollectorRuntime> collectorRuntimes = new HashMap<String, StatsCollectorRuntime>();
    /**
     * The set of all available actions as defined in the deployment descriptor. 
     */
    private HashMap<String, ActionExecution> actions = new HashMap<String, ActionExecution>();

    /**
     * The constructor of the class loads the installed event handlers and stats collectors.
     */
    public OverloadProtection()
    {
        // Runs once, when the class is initialized through INSTANCE. ServiceLoader.load uses the
        // thread context class loader, so only providers visible to the thread that first touches
        // this class are found.
        loadEventHandlers();
        loadStatsCollectors();
    }

    /**
     * Initialize the OLP configuration.
     * @param overload overload protection bean from the deployment descriptor.
     */
    private void init(OverloadProtectionBean overload)
    {
        // Only thresholds are cleared. Collectors and actions with the same name are replaced by
        // put.
        thresholds = new HashMap<String, Threshold>();
        // Keep thresholds last: runtimes and actions must be in their maps before thresholds
        // initialize, or lookups through getCollectorRuntime and getAction return null for them.
        for (OverloadProtectionEventHandlerBean bean : overload.getEventHandlers().getEventHandlers())
        {
            activateEventHandler(bean);
        }
        // Each container bean reports added and removed children to this object. Each child bean
        // reports its own changes to the runtime object made for it. Handler beans are the
        // exception: they also report to this object.
        overload.getEventHandlers().addBeanUpdateListener(this);
        for (OverloadProtectionCollectorBean collectorBean : overload.getCollectors().getCollectors())
        {
            createAndAddCollector(collectorBean);
        }
        overload.getCollectors().addBeanUpdateListener(this);
        for (OverloadProtectionActionBean bean : overload.getActions().getActions())
        {
            createAndAddAction(bean);
        }
        overload.getActions().addBeanUpdateListener(this);
        for (OverloadProtectionThresholdBean bean : overload.getThresholds().getThresholds()) 
        {
            initializeAndAddThreshold(bean);
        }
        overload.getThresholds().addBeanUpdateListener(this);
    }

    /**
     * An unknown handler name is only logged and its bean gets no listener, so later edits to it
     * are ignored. A failed activation still registers the listener, so a later edit can retry.
     */
    private void activateEventHandler(OverloadProtectionEventHandlerBean bean)
    {
        OlpEventHandler handler = getEventHandler(bean.getEventHandlerName());
        if (handler != null)
        {
            try
            {
                // Attribute names the handler does not list are logged and dropped.
                handler.activate(parseAttributes(bean.getAttributes(), handler.getAttributeNames()));
            }
            catch (Exception e)
            {
                EngineLogger.logOverloadActivationError(bean.getEventHandlerName(),e);
            }
            bean.addBeanUpdateListener(this);
        }
        else
        {
            EngineLogger.logOverloadNotFoundError(bean.getEventHandlerName());
        }
    }

    private void createAndAddCollector(OverloadProtectionCollectorBean collectorBean)
    {
        StatsCollectorRuntime collectorRuntime = new StatsCollectorRuntime();
        collectorRuntime.initialize(collectorBean);
        collectorRuntimes.put(collectorBean.getCollectorName(), collectorRuntime);
        collectorBean.addBeanUpdateListener(collectorRuntime);
    }

    private void createAndAddAction(OverloadProtectionActionBean bean)
    {
        ActionExecution exec = new ActionExecution();
        exec.initialize(bean);
        actions.put(bean.getActionName(), exec);
        bean.addBeanUpdateListener(exec);
    }

    private void initializeAndAddThreshold(OverloadProtectionThresholdBean bean)
    {
        Threshold threshold = new Threshold();
        threshold.initialize(bean);
        HashMap<String, Threshold> copy = new HashMap<String, Threshold>(thresholds);
        copy.put(bean.getThresholdName(), threshold);
        thresholds = copy;
        bean.addBeanUpdateListener(threshold);
    }
    
    /**
     * Parse the attribute string into name-value pair map.
     * @param attributes attribute configuration string of a handler or a collector or an action.
     * @param nameSet set of valid names of the parse results.
     * @return the parse results into a Map object.
     */
    public static HashMap<String, String> parseAttributes(String attributes, HashSet<String> nameSet)
    {
        HashMap<String, String> nameValuePair = new HashMap<String, String>();
        
        // Null attributes give an empty map.
        if (attributes != null)
        {
            Pattern p = Pattern.compile(NAME_VALUE_PAIR_REGEX);
            Matcher m = p.matcher(attributes);
            
            // Example: max-size="10 20";rate=5 maps max-size to 10 20 and rate to 5. Quoted values
            // may hold ';' and lose their quotes. Unquoted values run to the next ';' and keep
            // their spaces. A repeated name keeps its last value.
            while (m.find())
            {
                String name = m.group(1);
                String value = m.group(2);
                // A null nameSet accepts every name.
                if (nameSet != null)
                {
                    if (!nameSet.contains(name))
                    {
                        EngineLogger.logOverloadConfigAttributeError(name);    
                        continue;
                    }
                }
                nameValuePair.put(name, value);
            }
        }
        
        return nameValuePair;
    }
    
    private void loadEventHandlers()
    {
        // Providers are keyed by canonical class name. getEventHandler looks up the descriptor's
        // handler name in the same map, so that name must be the fully qualified class name.
        ServiceLoader<OlpEventHandler> loader = ServiceLoader.load(OlpEventHandler.class);
        Iterator<OlpEventHandler> handlerList = loader.iterator();
        while (handlerList.hasNext())
        {
            try
            {
                // next() instantiates the provider. A provider that fails throws a
                // ServiceConfigurationError here, which is caught so the remaining providers still
                // load.
                OlpEventHandler handler = handlerList.next();
                eventHandlers.put(handler.getClass().getCanonicalName(), handler);
            }
            catch (Throwable t)
            {
                EngineLogger.logOverloadLoadError(t);
            }
        }
    }
    
    private void loadStatsCollectors()
    {
        // Same scheme as the handlers, keyed by canonical class name for getStatsCollector.
        ServiceLoader<OlpStatsCollector> loader = ServiceLoader.load(OlpStatsCollector.class);
        Iterator<OlpStatsCollector> collectorList = loader.iterator();
        while (collectorList.hasNext())
        {
            try
            {
                OlpStatsCollector collector = collectorList.next();
                statsCollectors.put(collector.getClass().getCanonicalName(), collector);
            }
            catch (Throwable t)
            {
                EngineLogger.logOverloadLoadError(t);
            }
        }
    }
    
    /**
     * Accessor for the single instance of the overload protection class.
     * @return access to the single instance of the OLP class.
     */
    public static OverloadProtection getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * Start the monitoring of all the thresholds defined in the deployment descriptor.  
     */
    public final void start()
    {
        for (Threshold threshold : thresholds.values())
        {
            threshold.start();
        }
    }
    
    /**
     * Stop the monitoring of all the thresholds defined in the deployment descriptor.
     */
    public final void stop()
    {
        for (Threshold threshold : thresholds.values())
        {
            threshold.stop();
        }
    }
    
    /**
     * Sets the reject state, and if true, all new calls will be rejected.
     * @param reject rejected state.
     */
    public final void setReject(boolean reject)
    {
        isReject = reject;
    }
    
    /**
     * Refreshes the enabled thresholds that are not sampling and tells whether the calls should be rejected or not.
     * @return true if calls are being rejected.
     */
    public final boolean isBusy()
    {
        for (Threshold threshold : thresholds.values())
        {
            // Sampling or disabled thresholds are skipped. The flag is read after the loop, so a
            // refresh that changes it counts in this call.
            if (!threshold.isSampling() && threshold.isEnabled())
            {
                threshold.refresh();
            }
        }
        
        return isReject;
    }
    
    /**
     * Tells whether a received message is turned away: while calls are being rejected, a new
     * request (out of dialog, not an ACK or CANCEL) is.
     * @param msg the received message.
     * @return true if the message is to be rejected.
     */
    public final boolean isRejected(SipServletMessageImpl msg)
    {
        if (!msg.isRequest() || msg.isInDialog() || msg.isAck() || msg.isCancel())
        {
            return false;
        }
        return isBusy();
    }
    
    /**
     * Applies added or removed thresholds, collectors, event handlers and actions,
     * and reactivates a changed event handler.
     */
    public final void activateUpdate(BeanUpdateEvent event) throws BeanUpdateFailedException
    {
        BeanUpdateEvent.PropertyUpdate[] changes = event.getUpdateList();
        
        for (int i = 0; i < changes.length; i++)
        {
            // Each change is matched on the source bean type. When a change has an added child,
            // its removed object is not examined.
            if(event.getSourceBean() instanceof OverloadProtectionThresholdsBean)
            {
                if(changes[i].getAddedObject() instanceof OverloadProtectionThresholdBean)
                {
                    OverloadProtectionThresholdBean bean = (OverloadProtectionThresholdBean)changes[i].getAddedObject();
                    initializeAndAddThreshold(bean);
                    // A threshold added at runtime starts at once, as activate does for those
                    // created in init.
                    thresholds.get(bean.getThresholdName()).start();
                }
                else
                {
                    if(changes[i].getRemovedObject() instanceof OverloadProtectionThresholdBean)
                    {
                        OverloadProtectionThresholdBean bean = (OverloadProtectionThresholdBean)changes[i].getRemovedObject();
                        // Stopped before removal, so it does not keep monitoring after leaving the
                        // map.
                        thresholds.get(bean.getThresholdName()).stop();
                        HashMap<String, Threshold> copy = new HashMap<String, Threshold>(thresholds);
                        copy.remove(bean.getThresholdName());
                        thresholds = copy;
                    }
                }
            }
            
            if(event.getSourceBean() instanceof OverloadProtectionCollectorsBean)
            {
                if(changes[i].getAddedObject() instanceof OverloadProtectionCollectorBean)
                {
                    OverloadProtectionCollectorBean bean = (OverloadProtectionCollectorBean)changes[i].getAddedObject();
                    createAndAddCollector(bean);
                }
                else
                {
                    if(changes[i].getRemovedObject() instanceof OverloadProtectionCollectorBean)
                    {
                        OverloadProtectionCollectorBean bean = (OverloadProtectionCollectorBean)changes[i].getRemovedObject();
                        collectorRuntimes.remove(bean.getCollectorName());
                    }
                }
            }
            
            if(event.getSourceBean() instanceof OverloadProtectionEventHandlersBean)
            {
                if(changes[i].getAddedObject() instanceof OverloadProtectionEventHandlerBean)
                {
                    OverloadProtectionEventHandlerBean bean = (OverloadProtectionEventHandlerBean)changes[i].getAddedObject();
                    activateEventHandler(bean);
                }
                else
                {
                    if(changes[i].getRemovedObject() instanceof OverloadProtectionEventHandlerBean)
                    {
                        OverloadProtectionEventHandlerBean bean = (OverloadProtectionEventHandlerBean)changes[i].getRemovedObject();
                        try
                        {
                            if (eventHandlers.get(bean.getEventHandlerName()) != null)
                            {
                                // The handler is deactivated but stays in eventHandlers, which
                                // holds installed providers rather than configured ones, so adding
                                // the bean again can reactivate it.
                                eventHandlers.get(bean.getEventHandlerName()).deactivate();
                            }
                        }
                        catch (Exception e)
                        {
                            EngineLogger.logOverloadActivationError(bean.getEventHandlerName(),e);
                        }
                    }
                }
            }
            
            if(event.getSourceBean() instanceof OverloadProtectionActionsBean)
            {
                if(changes[i].getAddedObject() instanceof OverloadProtectionActionBean)
                {
                    OverloadProtectionActionBean bean = (OverloadProtectionActionBean)changes[i].getAddedObject();
                    createAndAddAction(bean);
                }
                else
                {
                    if(changes[i].getRemovedObject() instanceof OverloadProtectionActionBean)
                    {
                        OverloadProtectionActionBean bean = (OverloadProtectionActionBean)changes[i].getRemovedObject();
                        actions.remove(bean.getActionName());
                    }
                }
            }
        }
        
        // On a change to one handler bean, thresholds whose actions use this handler are stopped,
        // the handler is restarted with the new attributes, and those thresholds are started
        // again. A threshold with several such actions is stopped and started more than once.
        if(event.getSourceBean() instanceof OverloadProtectionEventHandlerBean)
        {
            OverloadProtectionEventHandlerBean bean = (OverloadProtectionEventHandlerBean)event.getSourceBean();
            String handlerName = bean.getEventHandlerName();
            OlpEventHandler handler = eventHandlers.get(handlerName);
            for (ActionExecution action : actions.values())
            {
                // ActionExecution got its handler from the same map, so this matches the same
                // instance unless the handler overrides equals.
                if (action.getHandler() != null && action.getHandler().equals(handler))
                {
                    for (Threshold threshold : thresholds.values())
                    {
                        if (threshold.hasAction(action))
                        {
                            threshold.stop();
                        }
                    }
                }
            }
            try
            {
                // Deactivation comes first, so the old configuration is released before the new
                // one is applied. If reactivation fails, the error is logged and the thresholds
                // are still restarted.
                handler.deactivate();
                handler.activate(parseAttributes(bean.getAttributes(), handler.getAttributeNames()));
            }
            catch (Exception e)
            {
                EngineLogger.logOverloadActivationError(bean.getEventHandlerName(),e);
            }
            for (ActionExecution action : actions.values())
            {
                if (action.getHandler() != null && action.getHandler().equals(handler))
                {
                    for (Threshold threshold : thresholds.values())
                    {
                        if (threshold.hasAction(action))
                        {
                            threshold.start();
                        }
                    }
                }
            }
        }
    }
    
    public void prepareUpdate(BeanUpdateEvent event) throws BeanUpdateRejectedException
    {
    }
    
    public void rollbackUpdate(BeanUpdateEvent event)
    {
    }
    
    /**
     * Get access to a specific runtime instance of a statistic collector.
     * @param name of a statistic collector runtime instance. 
     * @return access to the requested collector runtime instance, otherwise null.
     */
    public final StatsCollectorRuntime getCollectorRuntime(String name)
    {
        StatsCollectorRuntime runtime = collectorRuntimes.get(name);
        if (runtime == null)
        {
            EngineLogger.logOverloadStatsCollecterConfigError(name);
        }
        return runtime;
    }
    
    /**
     * Get access to the configuration of the triggered action performed on execution of an OLP threshold state. 
     * @param name of the triggered action. 
     * @return access to the requested action if found, otherwise null.
     */
    public final ActionExecution getAction(String name)
    {
        ActionExecution exec = actions.get(name);
        // An empty name returns null without a log entry. Any other unknown name is logged.
        if (!name.isEmpty() && exec == null)
        {
            EngineLogger.logOverloadActionConfigError(name);
        }
        return exec;
    }
    
    /**
     * Get all the thresholds that contain an action.
     * @param actionName the name of the action.
     */
    public final HashSet<Threshold> getTresholdsContainingAction(String actionName)
    {
        // A new set is built on each call, so changes to it do not affect the thresholds map.
        HashSet<Threshold> trhds = new HashSet<Threshold>();
        ActionExecution action = actions.get(actionName);
        for (Threshold threshold : thresholds.values())
        {
            if (threshold.hasAction(action))
            {
                trhds.add(threshold);
            }
        }
        return trhds;
    }
    
    /**
     * Get access to the installed event handler configuration.
     * @param name of the event handler. 
     * @return access to the requested event handler, otherwise null.
     */
    public final OlpEventHandler getEventHandler(String name)
    {
        OlpEventHandler handler = eventHandlers.get(name);
        if (handler == null)
        {
            EngineLogger.logOverloadEventHandlerConfigError(name);
        }
        return handler;
    }
    
    /**
     * Adds the event handler into the hash-map of installed event handlers.
     * @param handler to add into the map.
     */
    public final void addEventHandler(OlpEventHandler handler)
    {
        if (handler != null)
        {
            // A handler of the same class replaces the one loaded through ServiceLoader.
            eventHandlers.put(handler.getClass().getCanonicalName(), handler);
        }
    }
    
    /**
     * Get access to an installed statistic collector.
     * @param name of the specific statistic collector.
     * @return the installed collector, null otherwise.
     */
    public final OlpStatsCollector getStatsCollector(String name)
    {
        OlpStatsCollector collector = statsCollectors.get(name);
        if (collector == null)
        {
            EngineLogger.logOverloadStatsCollecterTypeConfigError(name);
        }
        return collector;
    }
    
    /**
     * Check if the statistic collector is active.
     * @param name of a specific statistic collector.
     * @return true if the referenced collector is active.
     */
    public final boolean isActiveCollector(String name)
    {
        return activeStatsCollectors.contains(name);
    }
    
    /**
     * Marks the specified statistic collector as active.
     * @param name of the statistic collector.
     */
    public final void setActiveCollector(String name)
    {
        // The list keeps duplicates, and isActiveCollector only needs one entry.
        activeStatsCollectors.add(name);
    }
    
    /**
     * Adds the statistic collector into the hash-map of installed statistic collectors.
     * @param collector to add into the map.
     */
    public final void addStatsCollector(OlpStatsCollector collector)
    {
        if (collector != null)
        {
            statsCollectors.put(collector.getClass().getCanonicalName(), collector);
        }
    }
    
    /**
     * Get all the thresholds that use a collector runtime instance.
     * @param collectorRuntimeName the name of the collector instance.
     */
    public final HashSet<Threshold> getTresholdsContainingCollectorRuntime(String collectorRuntimeName)
    {
        HashSet<Threshold> trhds = new HashSet<Threshold>();
        StatsCollectorRuntime collectorRuntime = collectorRuntimes.get(collectorRuntimeName);
        for (Threshold threshold : thresholds.values())
        {
            if (threshold.usingCollectorRuntime(collectorRuntime))
            {
                trhds.add(threshold);
            }
        }
        return trhds;
    }
    
    /**
     * Initializes and starts the class and its components. 
     */
    public final void activate()
    {
        OverloadProtectionBean overloadBean = ServerConfig.getSipServerBean().getOverloadProtection();
        // Without an overload block nothing is initialized and no listener is registered, so
        // configuration added later is not picked up until activate runs again.
        if (overloadBean == null)
        {
            return;
        }
        init(overloadBean);
        overloadBean.addBeanUpdateListener(this);
        // Thresholds start only after all handlers, collectors, actions and listeners are in
        // place.
        start();
    }
}
