/*
 * Represents one Diameter session bound to an Application and registered with that application's
 * node provider for its whole life. Each constructor registers the session with the provider, and
 * terminate() removes it exactly once. Incoming messages enter through rcvMessage, go to the
 * listener first, and any request the listener leaves unanswered is answered here. Externalization
 * writes only the id, the application number, the listener and the attributes; readExternal
 * resolves the application again through the node singleton.
 */
package com.bea.wcp.diameter;

import com.bea.wcp.diameter.provider.Provider;
import com.bea.wcp.diameter.util.Debug;
import com.bea.wcp.diameter.util.XmlBuffer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public class Session implements Externalizable {
   private String id;
   /**
    * Kept apart from app so readExternal can look the application up again by number.
    */
   private int appId;
   /**
    * Set once by terminate() and never cleared; it is not written by writeExternal, so a restored
    * session starts as not terminated.
    */
   private boolean terminated;
   private SessionListener listener;
   /**
    * Null until the first setAttribute call, so readers must handle a missing map.
    */
   private HashMap<String, Object> attributes;
   private transient Application app;
   /**
    * Neither written nor restored, so it is null after deserialization.
    */
   private transient Object adapter;

   /**
    * Required by Externalizable; app stays null until readExternal fills it, so getProvider and
    * appendXml cannot be used before that.
    */
   public Session() {
   }

   /**
    * The session is handed to the provider before the constructor returns, so the provider can see
    * it while it is still being built.
    */
   public Session(Application app, String id, Object owningObject) {
      this.id = id;
      this.appId = app.getId().getNum();
      this.app = app;
      this.getProvider().addSession(this, owningObject);
   }

   public Session(Application app, String id) {
      this.id = id;
      this.appId = app.getId().getNum();
      this.app = app;
      this.getProvider().addSession(this);
   }

   public Session(Application app) {
      this(app, app.createSessionId());
   }

   public synchronized void setListener(SessionListener listener) {
      this.listener = listener;
   }

   public synchronized SessionListener getListener() {
      return this.listener;
   }

   public Object getAdapter() {
      return this.adapter;
   }

   public void setAdapter(Object adapter) {
      this.adapter = adapter;
   }

   public final String getId() {
      return this.id;
   }

   public final Application getApplication() {
      return this.app;
   }

   public synchronized void setAttribute(String name, Object value) {
      if (this.attributes == null) {
         this.attributes = new HashMap();
      }

      this.attributes.put(name, value);
   }

   public synchronized Object getAttribute(String name) {
      return this.attributes != null ? this.attributes.get(name) : null;
   }

   public synchronized void removeAttribute(String name) {
      if (this.attributes != null) {
         this.attributes.remove(name);
      }

   }

   /**
    * Idempotent: under the lock, only the first call removes the session from the provider, and
    * later calls do nothing.
    */
   public synchronized void terminate() {
      if (!this.terminated) {
         if (Debug.isDebug()) {
            Debug.debug("Session terminated: id = " + this.id);
         }

         this.terminated = true;
         this.getProvider().removeSession(this);
      }
   }

   public synchronized boolean isTerminated() {
      return this.terminated;
   }

   public Request createRequest(Command cmd) {
      return this.app.createRequest(cmd, this);
   }

   protected void notifyListener(Message msg) throws DiameterException, IOException {
      if (this.listener != null) {
         this.listener.rcvMessage(msg);
      }

   }

   public void rcvMessage(Message msg) throws DiameterException, IOException {
      if (msg.isRequest()) {
         this.rcvRequest((Request)msg);
      } else {
         this.rcvAnswer((Answer)msg);
      }

   }

   /**
    * The listener sees the request first, and if it answers, nothing more happens. Otherwise an
    * STR ends the session and gets SUCCESS, and any other command gets UNABLE_TO_COMPLY.
    */
   protected void rcvRequest(Request req) throws DiameterException, IOException {
      this.notifyListener(req);
      if (!req.isAnswered()) {
         if (req.getCommand() == Command.STR) {
            if (Debug.isDebug()) {
               Debug.debug("Terminating session due to STR (cause = " + req.getAvp(Attribute.TERMINATION_CAUSE) + "): id = " + this.id);
            }

            // The session is terminated before the answer is sent; the answer still goes out
            // because sndMessage refuses only requests.
            this.terminate();
            req.createAnswer(ResultCode.SUCCESS).send();
         } else {
            req.createAnswer(ResultCode.UNABLE_TO_COMPLY).send();
         }

      }
   }

   protected void rcvAnswer(Answer ans) throws DiameterException, IOException {
      this.notifyListener(ans);
   }

   /**
    * Only new requests are refused after termination; answers still go to commit.
    */
   public void sndMessage(Message msg) throws IOException {
      if (msg.isRequest() && this.isTerminated()) {
         throw new IllegalStateException("Session is terminated");
      } else {
         msg.commit();
      }
   }

   public String toString() {
      return this.appendXml(new XmlBuffer()).toString().trim();
   }

   public XmlBuffer appendXml(XmlBuffer xb) {
      xb.start("Session").attr("Id", this.id).attr("AppId", this.app.getId().getNum()).attr("Terminated", String.valueOf(this.terminated));
      return xb.end();
   }

   private Provider getProvider() {
      return this.app.getNode().getProvider();
   }

   public void writeExternal(ObjectOutput out) throws IOException {
      out.writeUTF(this.id);
      out.writeInt(this.appId);
      out.writeObject(this.listener);
      out.writeObject(this.attributes);
   }

   /**
    * Fields are read in the same order writeExternal wrote them. An IOException is thrown when
    * there is no node instance or when no application has the stored number.
    */
   public void readExternal(ObjectInput is) throws IOException, ClassNotFoundException {
      this.id = is.readUTF();
      this.appId = is.readInt();
      this.listener = (SessionListener)is.readObject();
      this.attributes = (HashMap)is.readObject();
      Node node = Node.getInstance();
      if (node == null) {
         throw new IOException("Cannot restore application (node instance not found)");
      } else {
         this.app = node.getApplication(this.appId);
         if (this.app == null) {
            throw new IOException("Cannot restore application (no application with id " + this.appId + ")");
         }
      }
   }
}
