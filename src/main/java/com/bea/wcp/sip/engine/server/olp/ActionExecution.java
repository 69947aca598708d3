package com.bea.wcp.sip.engine.server.olp;

import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.management.descriptor.beans.OverloadProtectionActionBean;

import java.util.HashMap;
import java.util.HashSet;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateFailedException;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.BeanUpdateRejectedException;

/**
 * The class contains information about specific action being performed on an overload protection event,
 * and is initialized based on the action bean in the deployment descriptor.
 */
public class ActionExecution implements BeanUpdateListener{

    /**
     * Specific handler that will perform the action. 
     */
    private OlpEventHandler handler;
    /**
     * The type of action that will be performed. 
     */
    private String action;
    /**
     * Configuration attributes for the action.
     */
    private HashMap<String, String> config;
    
    /**
     * Accessor for the action handler.
     * @return handler that will perform the action.
     */
    public final OlpEventHandler getHandler()
    {
        return handler;
    }
    
    /**
     * Accessor for the type of action.
     * @return action that will be performed.
     */
    public final String getAction()
    {
        return action;
    }

    /**
     * Accessor for the action configuration. 
     * @return configuration for the action.
     */
    public final HashMap<String, String> getConfig()
    {
        return config;
    }
    
    /**
     * Called when a configuration task is ready to be activated.
     * Re-reads the parameters of this action in the deployment descriptor and creates new configuration as specified in it.
     * While reading the parameters, the action stops the thresholds that use that action, and once its parameters are set,
     * the action restarts those thresholds.
     * 
     * @param event update event.
     * @throws BeanUpdateFailedException
     */
    public final void activateUpdate(BeanUpdateEvent event) throws BeanUpdateFailedException
    {
        // This object is updated in place and stays the one registered by action name in
        // OverloadProtection, so the lookup below finds the thresholds that use it.
        OverloadProtectionActionBean bean = (OverloadProtectionActionBean)event.getSourceBean();
        String actionName = bean.getActionName();
        HashSet<Threshold> thresholds = OverloadProtection.getInstance().getTresholdsContainingAction(actionName);
        for (Threshold threshold : thresholds)
        {
            // Thresholds are stopped before re-reading, so none runs while handler, config and
            // action are half replaced. If initialize throws, they stay stopped.
            threshold.stop();
        }
        initialize(bean);
        for (Threshold threshold : thresholds)
        {
            threshold.start();
        }
    }

    /** 
     * Assigns the handler and parse the configuration attributes of this action.
     * @param bean describing the attributes of this action.
     */
    public final void initialize(OverloadProtectionActionBean bean)
    {
        // If no handler is found, config and action keep their earlier values. On the first
        // initialize they remain null.
        handler = OverloadProtection.getInstance().getEventHandler(bean.getEventHandler());
        if (handler != null)
        {
            config = OverloadProtection.parseAttributes(bean.getAttributes(), handler.getAttributeNames());
            action = bean.getActionType();
            // A handler with no action list accepts any action type. An unsupported type leaves
            // action null, while handler and config are kept.
            if (handler.getActions() != null && !handler.getActions().contains(action))
            {
                EngineLogger.logOverloadEventHandlerActionError(handler.getClass().getCanonicalName(), action);
                action = null;
            }
        }
        else
        {
            EngineLogger.logOverloadNotFoundError(bean.getEventHandler());
        }
    }
    
    /**
     * Called when a configuration change is requested. 
     */
    public void prepareUpdate(BeanUpdateEvent event) throws BeanUpdateRejectedException {
    }

    /**
     * Called to roll back a configuration change.
     */
    public void rollbackUpdate(BeanUpdateEvent event) {
    }
}
