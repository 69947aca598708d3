// Stand-in for the host server's administration info (weblogic.management).
package weblogic.management;

public final class Admin {
	private Admin() {
	}

	/**
	 * A server started without the address of an administration server
	 * (-Dweblogic.management.server) is its own administration server.
	 */
	public static boolean isAdminServer() {
		return System.getProperty("weblogic.management.server") == null;
	}
}
