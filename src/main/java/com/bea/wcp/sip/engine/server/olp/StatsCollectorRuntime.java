package com.bea.wcp.sip.engine.server.olp;

import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.management.descriptor.beans.OverloadProtectionCollectorBean;

import java.util.HashMap;
import java.util.HashSet;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateFailedException;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.BeanUpdateRejectedException;

/**
 * StatsCollectorRuntime provides the management bean for a stats collector
 */
public class StatsCollectorRuntime implements BeanUpdateListener {
    /**
     * Collector state is filled by initialize and stays null if the collector type is unknown.
     */
    private OlpStatsCollector collector;
    private HashMap<String, String> attributes;

    public final void initialize(OverloadProtectionCollectorBean descBean) {
        OverloadProtection olp = OverloadProtection.getInstance();
        // set the collector for use later
        collector = olp.getStatsCollector(descBean.getCollectorType());
        if (collector != null) {
            // activate the collector if it hasn't been opened yet
            if (!olp.isActiveCollector(descBean.getCollectorType())) {
                collector.activate();
                olp.setActiveCollector(descBean.getCollectorType());
            }
            // parse the attributes for use later
            attributes = OverloadProtection.parseAttributes(descBean
                    .getAttributes(), collector.getAttributeNames());
        }
        else {
            EngineLogger.logOverloadNotFoundError(descBean.getCollectorType());
        }
    }

    // getters
    /**
     * return the collector of this management bean
     */
    public final OlpStatsCollector getStatsCollector() {
        return collector;
    }

    /**
     * get the '<attribute - value>' map of this management bean
     */
    public final HashMap<String, String> getAttributes() {
        return attributes;
    }

    // implementation of BeanUpdateListener interface
    public void prepareUpdate(BeanUpdateEvent beanUpdateEvent)
            throws BeanUpdateRejectedException {
        // we don't handle prepare update
    }

    public final void activateUpdate(BeanUpdateEvent beanUpdateEvent)
            throws BeanUpdateFailedException {
        OverloadProtectionCollectorBean bean = (OverloadProtectionCollectorBean) beanUpdateEvent
                .getSourceBean();

        // get the name of the collector runtime we need to update
        String collectorRuntimeName = bean.getCollectorName();
        // in case we have some active threads member of the collector that is changing
        // we have to stop them first.
        HashSet<Threshold> thresholds = OverloadProtection.getInstance()
                .getTresholdsContainingCollectorRuntime(collectorRuntimeName);
        // Thresholds are stopped first so that no refresh reads the collector or attributes while
        // initialize replaces them.
        for (Threshold t : thresholds) {
            t.stop();
        }
        // reinitialize the state of the bean
        initialize(bean);

        for (Threshold t : thresholds) {
            // Start gives each threshold a fresh, empty sample window, so sampled values restart
            // from 0.
            t.start();
        }
    }

    public void rollbackUpdate(BeanUpdateEvent beanUpdateEvent) {
        // we don't support rollback
    }

}
