package weblogic.sip.tools;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import weblogic.sip.util.DefaultZipFileHelper;
import weblogic.sip.util.WindowsZipFileHelper;
import weblogic.sip.util.ZipFileHelper;

/**
 * Detector for SIP applications
 */
public class SipDetector {

	/**
	 * The helper is picked by the platform separator, the same separator the markers are built
	 * with, so archive lookups match how each marker was written.
	 */
	private static final ZipFileHelper zipFileHelper = "\\".equals(File.separator) ? (ZipFileHelper) new WindowsZipFileHelper() : (ZipFileHelper) new DefaultZipFileHelper();

	// holds the applications "markers": a set of paths (that must be relative, as string "foo" or "foo/bar")
	// and which'll be resolved against exploded applications directory, or an archive entries in order to see if any of
	// those exist, hence considered as a sign of the detected SIP
	private final Set<String> markers;

	public SipDetector() {
		// A single marker uses the platform separator so it also resolves directly as a path under
		// an exploded directory.
		markers = new HashSet<String>(Arrays.asList("WEB-INF" + File.separator + "sip.xml"));
	}

	public boolean isSip(File file) {
		// converts the set of string markers to an array
		final String[] explodedAppMarkers = markers.toArray(new String[0]);

		// Anything that is not a directory is opened as a zip archive; a file that is not a
		// readable archive ends in false through the catches.
		if (!file.isDirectory()) {
			try {
				final ZipFile archive = new ZipFile(file);
				try {
					final Enumeration<?> e = archive.entries();
					while (e.hasMoreElements()) {
						System.out.println(e.nextElement());
					}
					for (String marker : explodedAppMarkers) {
						// goes through all markers and if any of them exists as an entry in the archive
						// then returns true : SIP is detected
						if (zipFileHelper.getZipEntry(archive, marker) != null) {
							return true;
						}
					}
					// all possible markers have been exhausted, none of them exist in the archives entries
					return false;
				} finally {
					// Runs on every exit, including the early true return, so the archive is
					// always released.
					archive.close();
				}
			} catch (ZipException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			for (String marker : explodedAppMarkers) {
				// goes through all markers and if any of them exists as a file in the directory base
				// then returns true : SIP is detected
				if (new File(file, marker).exists()) {
					return true;
				}
			}
		}
		return false;

	}

}
