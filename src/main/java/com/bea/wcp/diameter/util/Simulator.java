package com.bea.wcp.diameter.util;

import com.bea.wcp.diameter.Application;
import com.bea.wcp.diameter.Command;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstract base class for Diameter simulators.
 * 
 */

public abstract class Simulator extends Application {

    // History list
    //
    private List<Message> historyList = 
        Collections.synchronizedList(new ArrayList<Message>());
    /**
     * Off by default; messages added while disabled are dropped, not kept for later.
     */
    private boolean historyEnabled;

    /**
     * Launcher switches this to false when it runs with -sp.
     */
    private boolean isServer = true;    // Server by default


    protected void init() {
        log(getName() + " initialized");
    }

    /**
     * Adds a message to the history list (if enabled).
     *
     * @param   msg     The message to add to the list
     */

    public void addHistory(Message msg) {
        if (historyEnabled) {
            historyList.add(msg);
        }
    }

    /**
     * Clears the history list.
     */

    public void clearHistory() {
        historyList.clear();
    }

    /**
     * Enables or disables history support.
     *
     * @param   enabled     Whether history should be enabled or not
     */

    public void setHistoryEnabled(boolean enabled) {
        historyEnabled = enabled;
    }

    /**
     * Returns the history list.
     *
     * @return  The history list. An empty list if history not enabled.
     */

    public List<Message> getHistory() {
        // Returns the live synchronized list, not a copy; callers iterating over it must hold the
        // list's lock.
        return historyList;
    }
    
    /**
     * Find out whether history is enabled.
     *
     * @return True if history is enabled, false if not.
     */

    public boolean historyEnabled() {
        return historyEnabled;
    }

    
    /**
     * Find out if configured for client or server.
     *
     * @return True if configured as server, false if client.
     */

    public boolean isServer() {
        return isServer;
    }


    public void setServer(boolean isServer) {
        this.isServer = isServer;
    }

    
    /**
     * Client request initiator.  Create a default session and send a request, 
     * etc...  
     * 
     */
    protected void initialClientRequest() throws IOException{
        // Creates a session with a freshly generated id for each initial request.
        Session mySession = createSession(createSessionId());
        initialClientRequest(mySession);            
    }
    
    /**
     * Client request initiator.  Send a request, etc...  
     * Override to implement your own initial request sequence
     * for a client (active) peer.
     *
     */
    protected void initialClientRequest(Session session)
        throws IOException
    {
         // Subclasses acting as a client must override this, or the launcher's initial request
         // fails.
         throw new UnsupportedOperationException("This method must be overridden");
    }

    /**
     * Sends an ASR message to abort a session.
     *
     * @param   session    The session to abort
     */


    public void sendASR(Session session)
        throws IOException
    {
        Request req = createRequest(session, Command.ASR);
        req.send();
        // Recorded only if send() did not throw.
        addHistory(req);
    }

    
    private Request createRequest(Session sess, Command cmd) {
        Request req = cmd.getFactory().createRequest(getNode(), cmd,
                                                     getId().getNum(), sess.getId());
        req.setApplicationId(getId());
        // Destination host and realm are the peer that the session's application sends to.
        Application app = sess.getApplication();
        if (app.getDestinationHost() != null)
            req.setDestinationHost(app.getDestinationHost());
        if (app.getDestinationRealm() != null)
            req.setDestinationRealm(app.getDestinationRealm());
        return req;
    }


    protected void rcvRequest(Request req)
        throws DiameterException, IOException
    {
        Session sess = createSession(req.getSessionId());
        // A request the node does not deliver ends the session that was just created for it.
        if (!getNode().deliverToSession(req, sess))
            sess.terminate();
    }
    

    public abstract Session createSession(String sessId);


    public static class ServerSession extends Session {

        public ServerSession() { }

        public ServerSession(Simulator a, String sid) {
            super(a, sid);
        }
        
        public ServerSession(Simulator a) {
            super(a);
        }

        
        public void rcvMessage(Message msg)
            throws DiameterException, IOException
        {
            ((Simulator)getApplication()).addHistory(msg);
            super.rcvMessage(msg);
            // Wakes any thread waiting on this session's monitor once a session-termination
            // request arrives.
            if (msg.getCommand() == Command.STR) {
                synchronized (this) {
                    notifyAll();
                }
            }
        }

        public void sndMessage(Message msg)
            throws IOException
        {
            ((Simulator)getApplication()).addHistory(msg);
            super.sndMessage(msg);
        }

    }

}
