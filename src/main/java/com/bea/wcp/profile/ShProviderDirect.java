package com.bea.wcp.profile;

/**
 * Holds the one Sh application that serves the profile service of this server.
 */
public final class ShProviderDirect {

    private static volatile ShApp app;

    private ShProviderDirect() {
    }

    public static void registerApp(ShApp shApp) throws ProfileException {
        app = shApp;
    }

    public static void unregisterApp() {
        app = null;
    }
}
