// Stand-in for the host server's HTTP request (weblogic.servlet.internal).
package weblogic.servlet.internal;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;

/**
 * The web container's own request object.
 */
public interface ServletRequestImpl extends HttpServletRequest {

	/** What the container parsed from the request line. */
	interface InputHelper {
		/** The path parameters of the request URI (";name=value" parts), or null. */
		String getPathParameters();
	}

	InputHelper getInputHelper();

	/**
	 * The container's request behind a chain of request wrappers, or null.
	 */
	static ServletRequestImpl getOriginalRequest(ServletRequest request) {
		ServletRequest r = request;
		while (r instanceof ServletRequestWrapper && !(r instanceof ServletRequestImpl)) {
			r = ((ServletRequestWrapper) r).getRequest();
		}
		return r instanceof ServletRequestImpl ? (ServletRequestImpl) r : null;
	}
}
