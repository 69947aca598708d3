/*
 * Builds a class path string and hands it to ClasspathClassFinder2: first the router jar taken
 * from the root directory, then every regular file in root's lib directory.
 */
package com.bea.wcp.sip.engine.server.ar;

import java.io.File;

import weblogic.utils.PlatformConstants;
import weblogic.utils.classloaders.ClasspathClassFinder2;

/**
 * Class finder over the application router jar file found in the root
 * directory and all files in its lib directory.
 */
public final class ApplicationRouterClassFinder
        extends ClasspathClassFinder2 {
    public ApplicationRouterClassFinder(File root,
            String libPath,
            String arJarFileName) {

        super(getClassPath(root, libPath, arJarFileName));
    }

    private static String getClassPath(File root, String libPath,
            String arJarFileName) {
        StringBuffer cp = new StringBuffer();
        File[] rootFiles = root.listFiles();
        // Only the part after the last "/" is compared, so "ar/router.jar" matches a file named
        // "router.jar" placed directly in root.
        String arFileName =
                arJarFileName.substring(arJarFileName.lastIndexOf("/") + 1);

        // If root is not a directory, nothing is appended and the class path is empty.
        if (root.isDirectory()) {
            for (File f : rootFiles) {
                if (f.isFile()
                        && f.getName().equals(arFileName)) {
                    appendToPath(f, cp);
                }
            }

            File lib = new File(root, libPath);

            if (lib.isDirectory()) {
                File[] libFiles = lib.listFiles();
                // Lib files are added in listFiles order, which is unspecified. Subdirectories are
                // skipped.
                for (File f : libFiles) {
                    if (f.isFile()) {
                        appendToPath(f, cp);
                    }
                }
            }
        }

        return cp.toString();
    }

    private static void appendToPath(File f, StringBuffer cp) {
        // The separator goes only between entries, e.g. "a.jar", PATH_SEP, "b.jar", never at the
        // start or end.
        if (cp.length() > 0) {
            cp.append(PlatformConstants.PATH_SEP);
        }
        cp.append(f.getPath());
    }
}
