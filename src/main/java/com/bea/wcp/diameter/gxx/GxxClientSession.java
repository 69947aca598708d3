/*
 * Runs the client side of the Gxx re-auth exchange and allows only one outstanding GxxRAR per
 * session. createRAR builds the request, and sndMessage records its type and sets pending before
 * committing it. rcvAnswer clears pending when a GxxRAA arrives and notifies the listener. The
 * session monitor guards pending and requestType, and writeExternal and readExternal carry both
 * across serialization in a fixed order.
 */
package com.bea.wcp.diameter.gxx;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.Session;
import com.bea.wcp.diameter.pcrf.PCRFDefinitions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The <b>GxxClientSession</b> class extends the 
 * com.bea.wcp.diameter.Session class to provide session support for the Gxx Re-Auth-Request 
 * (RAR) and Re-Auth-Answer (RAA) messages.
 */
public class GxxClientSession extends Session
{
   /**
    * True from a successful RAR send until its GxxRAA arrives; reset to false if the commit throws
    * an IOException.
    */
   private boolean pending;

   /**
    * Type of the last RAR sent; it is kept after the answer and written out as -1 when null.
    */
   private PCRFDefinitions.ReAuthRequestType requestType;

   /**
    * The default constructor. This constructor is provided for serializable support.
    */
   public GxxClientSession()
   {

   }
   /**
    * This constructor is used by the GxxApplication.createClientSession method to return the object 
    * that is returned to the user.
    *
    * @param app a com.bea.wcp.diameter.gxx.GxxApplication
    */
   public GxxClientSession(GxxApplication app)
   {
      super(app);
   }

   public GxxClientSession(GxxApplication app, String id, Object parent)
   {
      super(app, id, parent);
   }

   public final synchronized GxxRAR createRAR(PCRFDefinitions.ReAuthRequestType type)
   {
      // Only refuses while pending and does not set it, so sndMessage repeats the check.
      if (pending) {
         throw new IllegalStateException("Outstanding request is pending");
      }
      // The cast depends on GxxFactory producing a GxxRAR for the GXXRAR command.
      GxxRAR rar = (GxxRAR) createRequest(GxxFactory.GXXRAR);
      rar.setReAuthRequestType(type.intValue());
      return rar;
   }

   @Override
   public final void sndMessage(Message msg) throws IOException
   {
      // Messages other than GxxRAR bypass the pending bookkeeping entirely.
      if (!(msg instanceof GxxRAR)) {
         super.sndMessage(msg);
         return;
      }
      GxxRAR rar = (GxxRAR) msg;
      // Check and set happen under one lock so two threads cannot both send a RAR; commit runs
      // after the lock is released.
      synchronized (this) {
         if (pending) {
            throw new IllegalStateException("Request is pending");
         }
         requestType = PCRFDefinitions.ReAuthRequestType.valueOf(rar.getReAuthRequestType() );
         pending = true;
      }
      try {
         rar.commit();
      } catch (IOException e) {
         synchronized (this) {
            pending = false;
         }
         throw e;
      }
   }

   @Override
   public final synchronized void rcvRequest(Request req) throws DiameterException, IOException
   {
      super.rcvRequest(req);
   }

   @Override
   public final synchronized void rcvAnswer(Answer ans) throws DiameterException, IOException
   {
      // Only GxxRAA answers change session state here; all others go to Session.
      if (ans instanceof GxxRAA) {
         handleRAA((GxxRAA) ans);
      } else {
         super.rcvAnswer(ans);
      }
   }

   private void handleRAA(GxxRAA raa) throws DiameterException, IOException
   {
      // The assert fires only with assertions enabled; pending is cleared either way.
      assert (pending);
      pending = false;
      notifyListener(raa);
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException
   {
      super.writeExternal(out);
      // Writes -1 as the null marker, and readExternal passes it back through valueOf.
      if (requestType == null) {
         out.writeInt(-1);
      } else {
         out.writeInt(requestType.intValue());
      }
      out.writeBoolean(pending);
   }

   @Override
   public void readExternal(ObjectInput is) throws IOException, ClassNotFoundException
   {
      // Reads must follow the write order: superclass state, then the type int, then the pending
      // flag.
      super.readExternal(is);
      requestType = PCRFDefinitions.ReAuthRequestType.valueOf(is.readInt());
      pending = is.readBoolean();
   }
}
