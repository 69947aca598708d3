// Stand-in for the host server's web archive of a module (weblogic.servlet.internal).
package weblogic.servlet.internal;

import weblogic.utils.classloaders.Source;

public interface War {
	/** The resource at a path of the archive (e.g. "/WEB-INF/sip.xml"), or null if it has none. */
	Source getResourceAsSource(String path);
}
