// Stand-in for the platform's fabric log manager (oracle.sdp.fabric.util).
package oracle.sdp.fabric.util;

public abstract class AbstractLogManager {
    public abstract FabricLogger getLogger(String className);
}
