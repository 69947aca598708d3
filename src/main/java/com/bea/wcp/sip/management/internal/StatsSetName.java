/*
 * Names the statistics sets the session counter builds, each carrying its storage type, its scope
 * and how sub ids are assigned. SessionsLicenseCount builds a set only for SYSTEM-scoped names and
 * looks sets up by these constants. The JAXB annotations let the names appear in XML
 * configuration.
 */
package com.bea.wcp.sip.management.internal;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

import oracle.sdp.fabric.ngstats.StatisticsSet;

/**
 * Statistics set name config. Defined for each set.
 */
@XmlType(name = "statsSet")
@XmlEnum
public enum StatsSetName {

    /**
     * The only set defined: write-behind, system-wide, with one sub id shared by all updates.
     */
    SYSTEM(StatisticsSet.Type.WRITE_BEHIND, Scope.SYSTEM, SubIdType.SINGLETON);

    private final StatisticsSet.Type type;
    private final Scope scope;
    private final SubIdType subIdType;

    StatsSetName(StatisticsSet.Type type, Scope scope, SubIdType subIdType) {
        this.type = type;
        this.scope = scope;
        this.subIdType = subIdType;
    }

    public StatisticsSet.Type getType() {
        return type;
    }

    public Scope getScope() {
        return scope;
    }

    public SubIdType getSubIdType() {
        return subIdType;
    }

    @XmlType(name = "scope")
    @XmlEnum
    public static enum Scope {
        SYSTEM,
        APP,
        PACKAGE
    }

    public static enum SubIdType {
        SINGLETON,
        APP,
        PACKAGE,
        USER
    }
}
