package com.bea.wcp.sip.engine.server.olp;

import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.management.descriptor.beans.OverloadProtectionThresholdBean;

import java.util.HashMap;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateFailedException;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * Threshold object is the runtime for a threshold setup
 */
public class Threshold implements BeanUpdateListener {
    /**
     * Up and down actions are comma-separated names, and whitespace is not trimmed.
     */
    private static final String ACTION_DELIMITER = ",";
    private static final DebugCategory DEBUG = Debug.getCategory("wlss.SipEngine");

    // configured
    private float thresholdValue;
    private StatsCollectorRuntime collectorRuntime;
    /**
     * In non-sampling mode no refresh thread is created, and refresh uses the raw collector value.
     */
    private boolean isSampling = false;
    // sample interval in milliseconds, a sample is taken per sampleInterval
    private int samplingInterval;
    // number of samples kept
    private int sampleNum;
    private StatsAlgorithm statsAlgorithm = null;
    private OlpEvent lastTriggeredEvent = null;
    private int algorithmAttr;
    private boolean enabled = false;
    private HashMap<String, ActionExecution> upEvtExecutions;

    private HashMap<String, ActionExecution> downEvtExecutions;

    // not configured
    private RefreshThread thread;
    private Float[] samples;
    private int index;

    // constructor
    public Threshold() {
        upEvtExecutions = new HashMap<String, ActionExecution>();
        downEvtExecutions = new HashMap<String, ActionExecution>();
    }

    public final void initialize(OverloadProtectionThresholdBean descBean) {
        try {

            thresholdValue = descBean.getThresholdValue();
            if (descBean.getSamplingMode().equals("sampling")) {
                isSampling = true;
            } else {
                isSampling = false;
            }
            samplingInterval = descBean.getSamplingInterval();
            sampleNum = descBean.getSamplingNumber();
            algorithmAttr = descBean.getAlgorithmParameter();
            enabled = descBean.getEnabled();
            String algorithm = descBean.getAlgorithmName();
            // An unknown name throws IllegalArgumentException, which is caught below and leaves
            // the threshold disabled.
            statsAlgorithm = StatsAlgorithm.valueOf(algorithm);

            // bind the configured collector runtime to the threshold; it must already be defined
            collectorRuntime = OverloadProtection.getInstance().getCollectorRuntime(descBean.getCollector());
            if (collectorRuntime == null) {
                throw new RuntimeException("Collector " + descBean.getCollector() + " is not defined");
            }
            // initialize the map for this threshold and bind the map to existing up/downEventExecution objects
            upEvtExecutions.clear();
            downEvtExecutions.clear();
            // Empty tokens, as from ",," or a leading comma, are skipped. Each name must already
            // be a defined action.
            if (descBean.getUpActions() != null && !descBean.getUpActions().isEmpty()) {
                for (String action : descBean.getUpActions().split(ACTION_DELIMITER)) {
                    if (action.isEmpty()) {
                        continue;
                    }
                    if (OverloadProtection.getInstance().getAction(action) == null) {
                        throw new RuntimeException("Action " + action + " is not defined");
                    } else {
                        // The map is keyed by name, so a repeated action name runs only once.
                        addUpEventExecution(action, OverloadProtection.getInstance().getAction(action));
                    }
                }
            }
            if (descBean.getDownActions() != null && !descBean.getDownActions().isEmpty()) {
                for (String action : descBean.getDownActions().split(ACTION_DELIMITER)) {
                    if (action.isEmpty()) {
                        continue;
                    }
                    if (OverloadProtection.getInstance().getAction(action) == null) {
                        throw new RuntimeException("Action " + action + " is not defined");
                    } else {
                        addDownEventExecution(action, OverloadProtection.getInstance().getAction(action));
                    }
                }
            }
        } catch (RuntimeException e) {
            // Fields assigned before the failure keep their new values, but the threshold is
            // disabled and will not start.
            EngineLogger.logOverloadInitializeError(descBean.getThresholdName(), e);
            e.printStackTrace();
            enabled = false;
        }
    }

    // running code of the threshold

    /**
     * trigger the threshold: look up the event and trigger the up/down action based on the event
     * 
     * @param event
     *            one of the up/down events. trigger the execution based on the event
     * @throws Exception
     */
    private void trigger(OlpEvent event) throws Exception {
        // Actions run in HashMap order, which is not the configured order. An exception from one
        // handler skips the rest and reaches refresh, which disables the threshold.
        if (event.equals(OlpEvent.UpEvent)) {
            for (String execName : upEvtExecutions.keySet()) {
                ActionExecution exec = upEvtExecutions.get(execName);
                if (exec.getHandler() != null) {
                    exec.getHandler().doAction(exec.getAction(), exec.getConfig());
                }
            }

        } else {
            for (String execName : downEvtExecutions.keySet()) {
                ActionExecution exec = downEvtExecutions.get(execName);
                if (exec.getHandler() != null) {
                    exec.getHandler().doAction(exec.getAction(), exec.getConfig());
                }
            }
        }
    }

    /**
     * add a up event execution
     * 
     * @param name
     *            the name of the action
     * @param action
     *            the execution object (ActionExecution)
     */
    private void addUpEventExecution(String name, ActionExecution action) {
        upEvtExecutions.put(name, action);
    }

    /**
     * add a down event execution
     * 
     * @param name
     *            the name of the action
     * @param action
     *            the execution object (ActionExecution)
     */
    private void addDownEventExecution(String name, ActionExecution action) {
        downEvtExecutions.put(name, action);
    }

    /**
     * start the threshold refreshing thread
     */
    public final void start() {
        if (enabled) {
            if (isSampling) {
                // Each start begins with an empty window, so averaged, percentile and rate values
                // read 0 until sampleNum polls have passed.
                samples = new Float[sampleNum];
                index = 0;
                thread = new RefreshThread();
                thread.start();
            }
        }
    }

    /**
     * stop the threshold refreshing thread
     */
    public final void stop() {
        if (thread != null) {
            // Interrupting ends the sleep in RefreshThread.run, which exits. A refresh already
            // running still finishes, and stop waits for it unless called from that thread.
            thread.interrupt();
            if (thread != Thread.currentThread()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Clearing this means the next value above the threshold fires an up event again.
        lastTriggeredEvent = null;
    }

    /**
     * poll the value of stats, determine up/down Event, determine the status of the
     * threshold.
     */
    public final void refresh() {
        try {
            OlpEvent event = null;
            OlpStatsCollector collector = collectorRuntime.getStatsCollector();
            // fail if there's no collector
            if (collector == null) {
                throw new RuntimeException("stats collector is null");
            }
            float currentStats = collector.<Number> getStats(
                    collectorRuntime.getAttributes()).floatValue();
            float currentCalculation;

            if (isSampling) {
                // store the sample
                samples[index] = currentStats;

                // compute the value over the samples with the configured algorithm
                currentCalculation = StatsAlgorithm.calculate(samples, index, samplingInterval, statsAlgorithm,
                        algorithmAttr);
                // advance index
                index++;
                // wrap index back to 0
                if (index >= sampleNum) {
                    index = 0;
                }
            } else {
                currentCalculation = currentStats;
            }

            // determine if up/down event happens
            if (OlpEvent.UpEvent.equals(lastTriggeredEvent)) {
                if (currentCalculation <= thresholdValue) {
                    event = OlpEvent.DownEvent;
                    lastTriggeredEvent = event;
                }
            } else {
                if (currentCalculation > thresholdValue) {
                    event = OlpEvent.UpEvent;
                    lastTriggeredEvent = event;
                }
            }
            // trigger the up/down event
            if (event != null) {
                trigger(event);
            }
        } catch (Exception e) {
            // Any failure here, including one from an action handler, disables the threshold until
            // it is initialized again.
            EngineLogger.logOverloadRuntimeError(e);
            e.printStackTrace();
            // stop the refresh thread so we don't attempt subsequent pollings
            stop();
            enabled = false;
        }
    }

    // getters

    public final boolean isSampling() {
        return isSampling;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    // inner class that refreshes the threshold
    class RefreshThread extends Thread {

        @Override
        public void run() {
            try {
                if (DEBUG.isEnabled()) {
                    com.bea.wcp.sip.util.Debug.say("threshold refreshing");
                }
                // samplingInterval is both the polling period and the per-sample time used by the
                // rate algorithm.
                while (true) {
                    refresh();
                    sleep(samplingInterval);
                }
            } catch (Throwable t) {
                if (DEBUG.isEnabled()) {
                    com.bea.wcp.sip.util.Debug.say("threshold refresh failure" + t.getLocalizedMessage());
                }
                return;
            }
        }
    }

    // check whether an action is a part of this threshold
    public final boolean hasAction(ActionExecution action) {
        return upEvtExecutions.containsValue(action) || downEvtExecutions.containsValue(action);
    }

    // implementation of BeanUpdateListener interface
    public void prepareUpdate(BeanUpdateEvent beanUpdateEvent) throws BeanUpdateRejectedException {
        // we don't handle prepare update
    }

    public final void activateUpdate(BeanUpdateEvent beanUpdateEvent) throws BeanUpdateFailedException {
        // temporary stop the threshold
        stop();

        OverloadProtectionThresholdBean descBean = (OverloadProtectionThresholdBean) beanUpdateEvent
                .getSourceBean();
        // reinitialize and restart the threshold
        this.initialize(descBean);
        start();
    }

    public void rollbackUpdate(BeanUpdateEvent beanUpdateEvent) {
        // we don't support rollback
    }

    // check if the threshold uses a specific Collector runtime object
    public final boolean usingCollectorRuntime(StatsCollectorRuntime runtime) {
        // Requires initialize to have bound a collector runtime. Otherwise collectorRuntime is
        // null here.
        return collectorRuntime.equals(runtime);
    }
}
