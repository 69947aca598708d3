// Stand-in for the host server's failure to read a module's annotations (weblogic.application).
package weblogic.application;

public class AnnotationProcessingException extends Exception {
}
