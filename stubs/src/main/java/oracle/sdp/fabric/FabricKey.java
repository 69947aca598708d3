// Stand-in for the platform's fabric storage key (oracle.sdp.fabric).
package oracle.sdp.fabric;

import java.io.Serializable;

/**
 * A key of a fabric store; keys are equal when their ids are.
 */
public interface FabricKey extends Serializable {
}
