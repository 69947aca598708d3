// Stand-in for the host server's deployable module of an application (weblogic.application).
package weblogic.application;

public interface Module {
	/** The module's id within its application, e.g. the URI of a web module. */
	String getId();
}
