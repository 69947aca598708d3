// Stand-in for the host server's handle on a class-path resource (weblogic.utils.classloaders).
package weblogic.utils.classloaders;

public interface Source {
}
