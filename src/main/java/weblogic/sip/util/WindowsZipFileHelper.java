package weblogic.sip.util;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * For platforms whose separator is '\': archive entry names always use '/'.
 */
public class WindowsZipFileHelper implements ZipFileHelper {

	public ZipEntry getZipEntry(ZipFile archive, String path) {
		return archive.getEntry(path.replace('\\', '/'));
	}
}
