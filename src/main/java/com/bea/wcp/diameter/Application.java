/*
 * Provides the base for a Diameter application that is bound to a node and handles incoming
 * messages for it. Its init step stores the node and name, copies the parameters, and then runs a
 * subclass hook. Incoming messages go through rcvMessage, which splits them into requests and
 * answers. By default a request gets an error answer and an answer is ignored. createRequest
 * builds outgoing requests through the command's factory and stamps them with this application's
 * id, any session, and the destination realm and host configured here.
 */
package com.bea.wcp.diameter;

import com.bea.wcp.diameter.i18n.CoreLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class Application
{
    private Node node;
    private String name;
    /**
     * Entries are copied in by init, so later changes to the caller's map do not reach this
     * application.
     */
    private final HashMap<String,String> params = new HashMap<String,String>();
    /**
     * Applied to each request from createRequest only when it is non-null, and likewise for
     * destHost.
     */
    private String destRealm;
    private String destHost;

    /**
     * A null params map is allowed. The hook runs last, so subclasses can already read the node,
     * the name and the parameters.
     */
    void init(Node node, String name, Map<String,String> params)
        throws DiameterException
    {
        this.node = node;
        this.name = name;
        if (params!=null)
            this.params.putAll(params);
        init();
    }

    /**
     * Does nothing by default.
     */
    protected void init()
        throws DiameterException
    {

    }

    public final String getName()
    {
        return this.name;
    }

    public abstract ApplicationId getId();

    public Session createSession(String appSessionId, Object contextualInfo)
    {
        return new Session(this, appSessionId, contextualInfo);
    }

    public Session createSession(String appSessionId)
    {
        return new Session(this, appSessionId);
    }

    public Session createSession()
    {
        return new Session(this);
    }

    public final String getParameter(String name)
    {
        return this.params.get(name);
    }

    public final String getParameter(String name, String def)
    {
        String s = this.params.get(name);
        return s!=null ? s : def;
    }

    public final Node getNode()
    {
        return this.node;
    }

    public void rcvMessage(Message msg)
        throws DiameterException, IOException
    {
        // Anything that is not a request is cast to Answer.
        if (msg.isRequest())
            rcvRequest((Request) msg);
        else
            rcvAnswer((Answer) msg);
    }

    protected void rcvRequest(Request req)
        throws DiameterException, IOException
    {
        // A request that carries a session id is answered with UNKNOWN_SESSION_ID. One without a
        // session id gets UNABLE_TO_COMPLY.
        ResultCode rc = req.getSessionId()!=null
            ? ResultCode.UNKNOWN_SESSION_ID
            : ResultCode.UNABLE_TO_COMPLY;
        req.createAnswer(rc).send();
    }

    protected void rcvAnswer(Answer ans)
        throws DiameterException, IOException
    {
    }

    public Request createRequest(Command cmd)
    {
        return createRequest(cmd, (Session) null);
    }

    Request createRequest(Command cmd, Session session)
    {
        // Throws IllegalArgumentException for answers and for non-proxiable commands.
        if (!cmd.isRequest() || !cmd.isProxiable())
            throw new IllegalArgumentException("Command '" + cmd + "' is not a proxiable request");
        int appId = getId().getNum();
        // With no session the request is created without a session id.
        String sessionId = session!=null ? session.getId() : null;
        Request req = cmd.getFactory().createRequest(this.node, cmd, appId, sessionId);
        req.setApplicationId(getId());
        if (session != null)
            req.setSession(session);
        if (this.destRealm != null)
            req.setDestinationRealm(this.destRealm);
        if (this.destHost != null)
            req.setDestinationHost(this.destHost);
        return req;
    }

    protected String createSessionId()
    {
        // Reads through the node, so it needs init to have run first, as getOriginRealm and
        // getOriginHost also do.
        return node.getProvider().createSessionId();
    }

    public String getOriginRealm()
    {
        return node.getRealm();
    }

    public String getOriginHost()
    {
        return node.getHost();
    }

    public void setDestinationRealm(String realm)
    {
        this.destRealm = realm;
    }

    public void setDestinationHost(String host)
    {
        this.destHost = host;
    }

    public String getDestinationRealm()
    {
        return this.destRealm;
    }

    public String getDestinationHost()
    {
        return this.destHost;
    }

    public void log(String msg)
    {
        log(msg, null);
    }

    public void log(String msg, Throwable e)
    {
        // Logs under the runtime subclass's class name.
        CoreLogger.logApplicationLog(getClass().getName(), msg, e);
    }
}
