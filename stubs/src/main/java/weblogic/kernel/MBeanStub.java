// Stand-in for the host server's kernel (weblogic.kernel): base of configuration beans outside a server.
package weblogic.kernel;

public abstract class MBeanStub {
}
