/*
 * Builds the Sh requests (UDR, PUR, SNR) for a Diameter session. Each public builder goes through
 * createRequest(Command, AccessKey), which checks that the key's data reference allows the
 * command, adds the auth-session-state AVP and the key's own AVPs. The builder then appends any
 * command-specific AVPs. Serialization is handled by the Session superclass.
 */
package com.bea.wcp.diameter.sh;

import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.AvpList;
import com.bea.wcp.diameter.Command;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.Session;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;

public class ShSession extends Session {
    
    public ShSession() {
        super();
    }
    
    public ShSession(ShApplication app) {
        super(app);
    }

    public ShSession(ShApplication app, String id, Object parent) {
        super(app, id, parent);
    }

    public Request createUDR(AccessKey key) throws IOException {
        return createRequest(Sh.UDR, key);
    }

    /**
     * The user data AVP is appended after the AVPs the key wrote, so it follows them in the
     * request.
     */
    public Request createPUR(AccessKey key, ByteBuffer data) throws IOException {
        Request req = createRequest(Sh.PUR, key);
        req.addAvp(Sh.USER_DATA, data);
        return req;
    }

    public Request createSNR(AccessKey key, boolean subscribe) throws IOException {
        Request req = createRequest(Sh.SNR, key);
        // 0 = subscribe, 1 = unsubscribe
        req.addAvp(Sh.SUBS_REQ_TYPE, subscribe ? 0 : 1);
        return req;
    }

    /**
     * Throws IllegalArgumentException before any request is built when the key's data reference
     * rejects this command.
     */
    public Request createRequest(Command cmd, AccessKey key) {
        if(!key.getDataReference().isValid(cmd))
            throw new IllegalArgumentException("Access key invalid for request");

        Request req = createRequest(cmd);
        req.addAvp(Attribute.AUTH_SESSION_STATE, 1);
        AvpList avps = req.getAvpList();
        // The key writes its AVPs straight into the request's own list, which is why the removal
        // below can act on that same list.
        key.addAvps(avps);
        // remove service-indication from PUR
        if (cmd == Sh.PUR && key.getDataReference() == DataReference.REPOSITORY_DATA) {
            avps.remove(avps.get(Sh.SERVICE_INDICATION));
        }
        return req;
    }

   /**
    * Adds no state of its own; both methods delegate to Session, so the serialized form is the
    * superclass's.
    */
   public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
   }

   public void readExternal(ObjectInput is) throws IOException, ClassNotFoundException { 
        super.readExternal(is);
    }
} //End: class ShSession
