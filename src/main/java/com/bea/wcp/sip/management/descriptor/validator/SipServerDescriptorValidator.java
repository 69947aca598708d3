/*
 * Validates SIP server settings for the current server. If a SIP channel is enabled,
 * validateConfiguration checks whether the "datatier" resource targets this server. If a Diameter
 * channel is enabled, it checks that the Diameter resource exists. Both of these checks only log.
 * It then rejects a globally routable URI that fails to parse as a SIP URI, and finally checks
 * domain aliases. Alias errors about emptiness or wildcard placement throw
 * IllegalArgumentException; invalid characters only produce warnings. A throw stops the remaining
 * checks.
 */
package com.bea.wcp.sip.management.descriptor.validator;

import com.bea.wcp.sip.engine.server.SipURIImpl;
import com.bea.wcp.sip.i18n.ResourceLogger;
import com.bea.wcp.sip.management.descriptor.beans.SipServerBean;
import com.bea.wcp.sip.util.DeploymentUtil;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.sip.ServletParseException;

import weblogic.logging.Loggable;
import weblogic.management.configuration.ClusterMBean;
import weblogic.management.configuration.CustomResourceMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.configuration.TargetMBean;
import weblogic.sip.util.WebLogicRuntime;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

public class SipServerDescriptorValidator {

    /**
     * Shared runtime accessor used to reach the current server and the domain.
     */
    private static final WebLogicRuntime runtime = WebLogicRuntime.getWebLogicRuntime();

    private static final DebugCategory DEBUG = Debug.getCategory("wlss.Admin");

    /**
     * Name under which the Diameter custom resource is looked up in the domain.
     */
    private static final String DIAMETER_RESOURCE_NAME = "diameter";

    public void validateConfiguration(SipServerBean sipServerBean) {

        assert(sipServerBean != null);

        ServerMBean server = runtime.getRuntimeAccess().getServer();

        // Validate SipServer target for CCSM enabled server
        if (DeploymentUtil.isSipChannelEnabled(server)) {
            validateDataTierTarget(server.getName());
        }

        // Validate Diameter Resource is present if
        // a Diameter channel is enabled
        if (DeploymentUtil.isDiameterChannelEnabled()) {
            validateDiameterResourcePresent();
        }

        String gruu = sipServerBean.getGloballyRoutableUri();
        // An unparsable URI is logged and then rejected with the logged message. No URI (the
        // default) is no error: the GRUU is optional.
        if (gruu != null && !isSipUriValid(gruu)) {
            ResourceLogger.logInvalidGloballyRoutableUri(gruu);
            Loggable l = ResourceLogger.logInvalidGloballyRoutableUriLoggable(gruu);
            throw new IllegalArgumentException(l.getMessage());
        }

        // The returned warning set is not used here; invalid characters are still logged inside
        // the check.
        validateDomainAliases(sipServerBean.getDomainAliasNames());
    }

    /**
     * Validates all domain aliases.
     *
     * @return set of all non-errors that occurred
     * @throws IllegalArgumentException
     *             in case of a non-recoverable error
     */
    public static Set<String> validateDomainAliases(String[] domainAliases)
    throws IllegalArgumentException {
        // A set collapses identical messages. Two '_' in "a_b_c" produce the same message and are
        // stored once.
        HashSet<String> warnings = new HashSet<String>();
        // A null array yields an empty warning set.
        if (domainAliases != null) {
            for (String domain : domainAliases) {
                validateDomainAlias(domain, warnings);
            }
        }
        return warnings;
    }

    private static void validateDomainAlias(String domain, Set<String> warnings)
    throws IllegalArgumentException {
        // An empty alias is fatal.
        if (domain.length() <= 0) {
            ResourceLogger.logDomainAliasLengthZero();
            Loggable l = ResourceLogger.logDomainAliasLengthZeroLoggable();
            throw new IllegalArgumentException(l.getMessage());
        }

        int nrStars = 0;
        int starAt = -1;
        // Scanning continues past bad characters, so each one is logged. Every star is counted,
        // and the index of the last one is kept.
        for (int i = 0; i < domain.length(); i++) {
            char c = domain.charAt(i);
            // Only ASCII letters, digits, '.' and '-' pass silently. Characters such as '_' or
            // non-ASCII letters produce warnings.
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '.'
            || c == '-') {
                // valid chars :)
            } else if (c == '*') {
                // star found
                nrStars++;
                starAt = i;
            } else {
                // invalid char
                ResourceLogger.logInvalidCharInDomainAlias(domain, c);
                Loggable l = ResourceLogger.logInvalidCharInDomainAliasLoggable(domain, c);
                warnings.add(l.getMessage());
                // don't treat as a fatal error, only collect a warning
            }
        }

        // The checks run in this order. "**" fails here; "a.*" (one star at index 2) fails the
        // position check; "*" fails the alone check; "*.a.b" passes all three.
        if (nrStars > 1) {
            ResourceLogger.logOnlyOneStarInDomainAlias(domain);
            Loggable l = ResourceLogger.logOnlyOneStarInDomainAliasLoggable(domain);
            throw new IllegalArgumentException(l.getMessage());
        }
        if (nrStars == 1 && starAt != 0) {
            ResourceLogger.logStarMustBeFirstInDomainAlias(domain);
            Loggable l = ResourceLogger.logStarMustBeFirstInDomainAliasLoggable(domain);
            throw new IllegalArgumentException(l.getMessage());
        }
        if (nrStars == 1 && domain.length() == 1) {
            ResourceLogger.logStarNotAloneInDomainAlias(domain);
            Loggable l = ResourceLogger.logStarNotAloneInDomainAliasLoggable(domain);
            throw new IllegalArgumentException(l.getMessage());
        }
    }

    /**
     * Valid means the SipURIImpl constructor completes. Only ServletParseException is turned into
     * false; other exceptions propagate.
     */
    public static boolean isSipUriValid(String uri) {
        try {
            new SipURIImpl(uri, true);
            return true;
        } catch (ServletParseException e) {
            return false;
        }
    }

    private void validateDiameterResourcePresent() {
        CustomResourceMBean diamResource =
                runtime.getRuntimeAccess().getDomain().lookupCustomResource(DIAMETER_RESOURCE_NAME);
        if (diamResource == null) {
            ResourceLogger.logMissingDiamResource();
            // We want the domain to start even if there's no diameter resource.
        }
    }

    /**
     * Looks for this server among the datatier targets, either directly or as a member of a
     * targeted cluster, and requires a SIP channel on it. If no datatier resource exists, nothing
     * happens.
     */
    public static void validateDataTierTarget(String serverName) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("SIPSERVER validateDataTierTarget() start...serverName=" + serverName);
        }
        boolean foundEngine = false;

        CustomResourceMBean dataTierResource =
                runtime.getRuntimeAccess().getDomain().lookupCustomResource(
                        "datatier");
        if (dataTierResource != null) {
            TargetMBean[] targets = dataTierResource.getTargets();

            for (TargetMBean target : targets) {
                ServerMBean[] servers = null;
                // Targets that are neither clusters nor servers leave servers null and are
                // skipped.
                if (target instanceof ClusterMBean) {
                    servers = ((ClusterMBean) target).getServers();
                } else if (target instanceof ServerMBean) {
                    servers = new ServerMBean[] { (ServerMBean) target };
                }
                if (servers != null) {
                    for (ServerMBean server : servers) {
                        if (server.getName().equals(serverName)) {
                            if (DeploymentUtil.isSipChannelEnabled(server)) {
                                foundEngine = true;
                                // The break leaves only the inner server loop. The target loop
                                // keeps running, but foundEngine stays true.
                                break;
                            }

                        }
                    }
                }

            }

            // The result is only logged; nothing is thrown, so startup continues.
            if (!foundEngine) {
                ResourceLogger.logNonReplicatedEngine(serverName);
                if (DEBUG.isEnabled()) {
                    com.bea.wcp.sip.util.Debug.say("SIPSERVER validateDataTierTarget() This Engine ("
                            + serverName + " is not targeted by DataTier");
                }
            }
        }

    }

}
