// Stand-in for the platform's fabric log levels (oracle.sdp.fabric.util).
package oracle.sdp.fabric.util;

public enum FabricLogLevel {
    ERROR, WARN, INFO, DEBUG, TRACE
}
