package weblogic.sip.util;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds an archive entry by a relative path written with the platform's separator.
 */
public interface ZipFileHelper {

	/**
	 * @return the entry, or null if the archive has none at that path
	 */
	ZipEntry getZipEntry(ZipFile archive, String path);
}
