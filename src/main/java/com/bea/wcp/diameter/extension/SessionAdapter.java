package com.bea.wcp.diameter.extension;

import com.bea.wcp.diameter.Session;
import com.bea.wcp.sip.engine.server.spi.ProtocolSessionAdapter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * <code>SessionAdapter</code> keeps the state of a {@link com.bea.wcp.diameter.Session Diameter Session}
 * until the session is recreated from the state on load.
 */
public final class SessionAdapter <T extends Session>
    implements ProtocolSessionAdapter<T>, Externalizable
{
    private String id;
    private String applicationSessionId;
    private T session;
    private Class<T> type;
    private String moduleName;

    /**
     * Public no-arg constructor required by Externalizable for readExternal.
     */
    public SessionAdapter() {}

    /**
     * Creates a <code>SessionAdapter</code>
     *
     * @param session The <code>Session</code> to wrap the adapter around
     * @param applicationSessionId The identifer of the application session controlling the Diameter session
     * @param type The type of the Diameter session
     */
    public SessionAdapter(Session session, String applicationSessionId, Class<T> type, String moduleName) {
        // type.cast throws ClassCastException if the session is not of the given type.
        this.id = session.getId();
        this.session = type.cast(session);
        this.type = type;
        this.applicationSessionId = applicationSessionId;
        this.moduleName = moduleName;
        // Links the session back to this adapter so session.getAdapter() returns it.
        session.setAdapter(this);
    }

    /**
     * Returns the identifier of the Diameter session
     *
     * @return The session identifier
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the identifier of the corresponding app session
     *
     * @return The application session identifier
     */
    public String getApplicationSessionId() {
        return applicationSessionId;
    }

    /**
     * Returns the type of the Diameter session
     *
     * @return The type of the Diameter session
     */
    public Class<T> getSessionType() {
        return type;
    }

    public T getSession() {
        return session;
    }

    String getModuleName() {
        return moduleName;
    }

    /**
     * Invalidates the session
     */
    public void invalidate() {
        // Terminates the session at most once. An adapter with no session is left alone.
        if (session != null && ! session.isTerminated()) {
            session.terminate();
        }
    }

    /**
     * Saves the state of the session
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // The read order in readExternal must match this write order exactly. writeUTF rejects
        // null strings and strings over 65535 encoded bytes.
        out.writeUTF(id);
        out.writeUTF(applicationSessionId);
        out.writeUTF(moduleName);
        out.writeObject(session);
        out.writeObject(type);
    }

    /**
     * Restores the state of the session
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = in.readUTF();
        applicationSessionId = in.readUTF();
        moduleName = in.readUTF();
        session = (T)in.readObject();
        type = (Class<T>)in.readObject();
        // Reattaches the adapter after load, because the restored session does not point back to
        // it otherwise.
        session.setAdapter(this);
    }
}
