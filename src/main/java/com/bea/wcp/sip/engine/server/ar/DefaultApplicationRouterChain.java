package com.bea.wcp.sip.engine.server.ar;

import com.bea.wcp.sip.engine.server.pattern.Operator;

import java.util.ArrayList;

/**
 * The wrapper of the Application Router Chain configuration.
 *
 */
public class DefaultApplicationRouterChain {
    /**
     * Chain description that can be anything specified by the config file.
     */
    private String description = null;

    /**
     * Criteria for when the chain is to be applied.
     */
    private Operator criteria = null;

    /**
     * The applications of the chain.
     */
    private ArrayList<DefaultApplicationRouterAppInfo> applications = null;

    /**
     * Constructor.
     *
     * @param desc Chain description that can be anything specified by the config file.
     * @param crit Criteria for when the chain is to be applied.
     * @param apps The applications of the chain.
     */
    public DefaultApplicationRouterChain(String desc,
            Operator crit,
            ArrayList<DefaultApplicationRouterAppInfo> apps) {
        description = desc;
        criteria = crit;
        // The list is kept by reference. The configuration reads applications by position, so list
        // order is the order they are tried in.
        applications = apps;
    }

    /**
     * Get Chain description that can be anything specified by the config file.
     *
     * @return Chain description that can be anything specified by the config file.
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Set Chain description that can be anything specified by the config file.
     *
     * @param desc Chain description that can be anything specified by the config file.
     */
    public final void setDescription(String desc) {
        description = desc;
    }

    /**
     * Get Criteria for when the chain is to be applied.
     *
     * @return Criteria for when the chain is to be applied.
     */
    public final Operator getCriteria() {
        return criteria;
    }

    /**
     * Set Criteria for when the chain is to be applied.
     *
     * @param crit Criteria for when the chain is to be applied.
     */
    public final void setCriteria(Operator crit) {
        criteria = crit;
    }

    /**
     * Get The applications of the chain.
     *
     * @return The applications of the chain.
     */
    public final ArrayList<DefaultApplicationRouterAppInfo> getApplications() {
        return applications;
    }

    /**
     * Set The applications of the chain.
     *
     * @param apps The applications of the chain.
     */
    public final void setApplications(ArrayList<DefaultApplicationRouterAppInfo> apps) {
        applications = apps;
    }
}
