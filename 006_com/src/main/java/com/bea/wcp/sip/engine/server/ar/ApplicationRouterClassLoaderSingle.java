package com.bea.wcp.sip.engine.server.ar;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads a custom application router from a local jar (on the admin server, or wherever the jar
 * is at hand) plus every *.jar in the lib directory next to it, in name order.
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
        try {
            File jar = new File(arJarFileName);
            urls.add(jar.toURI().toURL());
            File[] libs = new File(jar.getAbsoluteFile().getParentFile(), "lib").listFiles();
            if (libs != null) {
                Arrays.sort(libs);
                for (File lib : libs) {
                    if (lib.isFile() && lib.getName().endsWith(".jar")) {
                        urls.add(lib.toURI().toURL());
                    }
                }
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(arJarFileName, e);
        }
        return urls.toArray(new URL[urls.size()]);
    }
}
