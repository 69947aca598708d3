// Stand-in for the platform's fabric message (oracle.sdp.fabric): a value that writes itself out.
package oracle.sdp.fabric;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

public interface FabricMessage extends Serializable {
    void readExternal(DataInput dataIn) throws IOException;

    void writeExternal(DataOutput dataOut) throws IOException;
}
