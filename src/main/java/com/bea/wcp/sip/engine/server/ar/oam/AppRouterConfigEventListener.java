package com.bea.wcp.sip.engine.server.ar.oam;

import com.bea.wcp.sip.engine.server.ar.DefaultApplicationRouterConfiguration;

import java.util.Properties;

/**
 * Told by AppRouterConfigManager when the application router settings change. A failure thrown
 * from onConfigurationChange rejects the new settings.
 */
public interface AppRouterConfigEventListener {

    /**
     * New settings that need another router; the router is prepared here and swapped in by
     * onShallRedeployAppRouter.
     */
    void onConfigurationChange(AppRouterConfiguration config) throws AppRouterConfigException;

    /**
     * The router prepared by onConfigurationChange shall replace the working one.
     */
    default void onShallRedeployAppRouter() throws AppRouterConfigException {
    }

    void onDefaultAppRouterActivate(DefaultApplicationRouterConfiguration config) throws AppRouterConfigException;

    /**
     * The default router stays, with a changed configuration file.
     */
    void onDefaultAppRouterConfigurationChange(DefaultApplicationRouterConfiguration config) throws AppRouterConfigException;

    void onCustomAppRouterActivate(String jarLocation, Properties configProperties) throws AppRouterConfigException;

    void onCustomAppRouterJarChange(String location) throws AppRouterConfigException;

    /**
     * The application that takes requests no router assigns; blank for none.
     */
    void onDefaultApplicationNameChange(String appName) throws AppRouterConfigException;
}
