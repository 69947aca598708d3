// Stand-in for the host server's listener of updates to a deployed module (weblogic.application).
package weblogic.application;

public interface UpdateListener {
	/** Where a module registers for updates of its files. */
	interface Registration {
	}
}
