// Stand-in for the host server's injection settings of a module (weblogic.j2ee.injection).
package weblogic.j2ee.injection;

public class PitchforkContext {
	/** componentFactoryClassName: the application's own component factory, or null for none. */
	public PitchforkContext(String componentFactoryClassName) {
	}
}
