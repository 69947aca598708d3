// Stand-in for the host server's HTTP session internals (weblogic.servlet.internal.session).
package weblogic.servlet.internal.session;

import javax.servlet.http.HttpSession;

/**
 * An HTTP session of the web container, with the attributes the container keeps for itself.
 */
public interface SessionInternal extends HttpSession {
	Object getInternalAttribute(String name);

	void setInternalAttribute(String name, Object value);
}
