package weblogic.sip.util;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * For platforms whose separator is '/', the separator of archive entry names.
 */
public class DefaultZipFileHelper implements ZipFileHelper {

	public ZipEntry getZipEntry(ZipFile archive, String path) {
		return archive.getEntry(path);
	}
}
