package com.bea.wcp.sip.engine.server.ar;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader of a custom application router: its jar first, then the jars beside it in lib/.
 * The parent is the loader of the container, so the router shares the SIP Servlet API with it.
 */
public abstract class ApplicationRouterClassLoader extends URLClassLoader {

    protected ApplicationRouterClassLoader(URL[] urls) {
        super(urls, ApplicationRouterClassLoader.class.getClassLoader());
    }
}
