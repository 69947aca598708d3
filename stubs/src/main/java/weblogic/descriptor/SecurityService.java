// Stand-in for the host server's descriptor framework (weblogic.descriptor): security hook of a descriptor manager.
package weblogic.descriptor;

public interface SecurityService {
}
