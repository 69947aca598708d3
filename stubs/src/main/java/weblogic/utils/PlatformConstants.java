// Stand-in for the host server's utilities (weblogic.utils).
package weblogic.utils;

public interface PlatformConstants {
  String EOL = System.lineSeparator();

  String PATH_SEP = java.io.File.pathSeparator;
}
