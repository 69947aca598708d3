package com.bea.wcp.diameter.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * A product version, as named by the Implementation-Title, -Version and -Vendor of a jar manifest.
 */
public final class Version {

    private final String product;
    private final String release;
    private final String vendor;

    public Version(String product, String release, String vendor) {
        this.product = product;
        this.release = release;
        this.vendor = vendor;
    }

    public String getProduct() {
        return product;
    }

    /**
     * Gets the release as a number: the digits of the version, e.g. "3.0" gives 30, "10.3.1" gives
     * 1031. A version without digits gives 0.
     */
    public long getReleaseNumber() {
        String digits = release != null ? release.replaceAll("[^0-9]", "") : "";
        if (digits.isEmpty()) {
            return 0;
        }
        if (digits.length() > 9) {
            digits = digits.substring(0, 9);
        }
        return Long.parseLong(digits);
    }

    /**
     * Reads the versions of every manifest the class loader can see that has an
     * Implementation-Title.
     */
    public static Version[] getVersions(ClassLoader cl) {
        List<Version> versions = new ArrayList<Version>();
        try {
            Enumeration<URL> e = cl.getResources("META-INF/MANIFEST.MF");
            while (e.hasMoreElements()) {
                try (InputStream in = e.nextElement().openStream()) {
                    Attributes a = new Manifest(in).getMainAttributes();
                    String title = a.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
                    if (title != null) {
                        versions.add(new Version(title,
                                a.getValue(Attributes.Name.IMPLEMENTATION_VERSION),
                                a.getValue(Attributes.Name.IMPLEMENTATION_VENDOR)));
                    }
                } catch (IOException ex) {
                    // skip an unreadable manifest
                }
            }
        } catch (IOException ex) {
            // no manifests
        }
        return versions.toArray(new Version[versions.size()]);
    }

    @Override
    public String toString() {
        return product + " " + release + " (" + vendor + ")";
    }
}
