/*
 * Checks a Diameter descriptor tree for consistency and throws a ValidationException at the first
 * problem. validate walks every configuration. Inside a server process, each configuration's
 * targets are matched against the domain's servers and clusters. Then every route and finally the
 * default route must list server peers that name hosts declared in that configuration's peers, and
 * realm and application id pairs must be unique among its routes.
 */
package com.bea.wcp.diameter.management.descriptor.validator;

import com.bea.wcp.diameter.management.descriptor.beans.ConfigurationBean;
import com.bea.wcp.diameter.management.descriptor.beans.DefaultRouteBean;
import com.bea.wcp.diameter.management.descriptor.beans.DiameterBean;
import com.bea.wcp.diameter.management.descriptor.beans.PeerBean;
import com.bea.wcp.diameter.management.descriptor.beans.RouteBean;

import java.security.AccessController;

import weblogic.kernel.Kernel;
import weblogic.management.configuration.ClusterMBean;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

public final class Validator
{
    /**
     * The kernel identity is obtained once under privilege and used to read the running domain in
     * isServerOrClusterName.
     */
    private static final AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject)AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

    public static void validate(DiameterBean diameter)
        throws ValidationException
    {
        ConfigurationBean[] configs = diameter.getConfigurations();

        // An empty configuration list is reported as a plain IllegalArgumentException, not a
        // ValidationException.
        if (configs.length == 0) {
            throw new IllegalArgumentException("No configurations defined");
        }

        for (ConfigurationBean config : configs)
            validateConfiguration(config);
    }

    public static void validateConfiguration(ConfigurationBean config)
        throws ValidationException
    {
        // Targets are checked only when Kernel reports a server process, since the lookup reads
        // the server's runtime domain.
        if (Kernel.isServer()) {
            validateConfigurationTargets(config);
        }
        for (RouteBean route : config.getRoutes()) {
            validateRoute(route, config);
        }

        validateDefaultRoute(config.getDefaultRoute(), config);
    }

    /**
     * Without a configuration, only the presence of servers is checked; the duplicate and
     * peer-host checks need the sibling routes and peers.
     */
    public static void validateRoute(RouteBean route)
    {
        validateRoute(route, null);
    }

    public static void validateRoute(RouteBean route, ConfigurationBean config)
        throws ValidationException
    {
        if (route == null) {
            return;
        }
        String[] servers = route.getServers();

        // A null or empty server list falls to the else branch and fails with
        // MISSING_ROUTE_SERVERS.
        if ((servers != null) && (servers.length != 0)) {
            if (config == null) {
                return;
            }
            int appId = route.getApplicationId();
            String realm = route.getRealm();

            for (RouteBean r : config.getRoutes()) {
                // Routes are compared by identity so the route does not match itself. Two routes
                // with realm "example.net" and application id 4 fail with DUPLICATE_ROUTE, naming
                // the route being checked. The route's realm must be non-null here.
                if ((r != route) && (realm.equals(r.getRealm())) && (appId == r.getApplicationId())) {
                    throw new ValidationException(ValidationError.DUPLICATE_ROUTE, new Object[] { route.getName(), realm, Integer.valueOf(appId) });
                }
            }

            if (servers.length == 0) {
                throw new ValidationException(ValidationError.MISSING_ROUTE_SERVERS, new Object[] { route.getName() });
            }

            for (String server : servers) {
                // Each server entry must exactly equal the host of some peer in the same
                // configuration.
                if (!isPeerHost(config, server))
                    throw new ValidationException(ValidationError.UNKNOWN_ROUTE_SERVER, new Object[] { route.getName(), server });
            }
        }
        else
        {
            throw new ValidationException(ValidationError.MISSING_ROUTE_SERVERS, new Object[] { route.getName() });
        }
    }

    public static void validateDefaultRoute(DefaultRouteBean route, ConfigurationBean config)
        throws ValidationException
    {
        if (route == null) {
            return;
        }

        // A default route whose action is exactly "none" skips all server checks, so it may list
        // no servers.
        if ("none".equals(route.getAction())) {
            return;
        }

        String[] servers = route.getServers();

        if ((servers != null) && (servers.length != 0)) {
            if (config == null) {
                return;
            }

            for (String server : servers) {
                if (!isPeerHost(config, server))
                    throw new ValidationException(ValidationError.UNKNOWN_DEFAULT_ROUTE_SERVER, new Object[] { server });
            }
        }
        else
        {
            throw new ValidationException(ValidationError.MISSING_DEFAULT_ROUTE_SERVERS);
        }
    }

    public static void validateConfigurationTargets(ConfigurationBean config)
        throws ValidationException
    {
        // Each target must exactly match a server or cluster name, and the first unknown one is
        // reported together with the configuration name.
        for (String target : config.getTargets())
            if (!(isServerOrClusterName(target)))
                throw new ValidationException(ValidationError.UNKNOWN_TARGET, new Object[] { config.getName(), target });
    }

    private static boolean isPeerHost(ConfigurationBean config, String host)
    {
        // Returns at the first peer whose host equals the name, so an empty peer list makes every
        // host unknown.
        for (PeerBean peer : config.getPeers()) {
            if (peer.getHost().equals(host)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isServerOrClusterName(String name) {
        DomainMBean domain = ManagementService.getRuntimeAccess(KERNEL_ID).getDomain();

        for (ServerMBean server : domain.getServers()) {
            if (server.getName().equals(name)) {
                return true;
            }
        }
        for (ClusterMBean cluster : domain.getClusters()) {
            if (cluster.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
