package com.bea.wcp.sip.engine.server.ar;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a custom application router from a local jar (on the admin server, or wherever the jar
 * is at hand) plus every file in the lib directory next to it, as ApplicationRouterClassFinder
 * finds them.
 */
public class ApplicationRouterClassLoaderSingle extends ApplicationRouterClassLoader {

    public ApplicationRouterClassLoaderSingle(URL[] urls) {
        super(urls);
    }

    public ApplicationRouterClassLoaderSingle(String arJarFileName) {
        super(toURLs(arJarFileName));
    }

    private static URL[] toURLs(String arJarFileName) {
        List<URL> urls = new ArrayList<URL>();
        File root = new File(arJarFileName).getAbsoluteFile().getParentFile();
        try {
            for (String path : new ApplicationRouterClassFinder(root, "lib", arJarFileName).getClassPath().split(File.pathSeparator)) {
                if (path.length() > 0) {
                    urls.add(new File(path).toURI().toURL());
                }
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(arJarFileName, e);
        }
        return urls.toArray(new URL[urls.size()]);
    }
}
