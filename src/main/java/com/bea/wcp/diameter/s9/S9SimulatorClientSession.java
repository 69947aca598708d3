/*
 * Allows at most one outstanding S9 re-auth request per client session, using the pending flag and
 * the type recorded when the request is sent. sndMessage sets pending before committing an S9RAR
 * and clears it if the commit throws. handleRAA clears it when the S9RAA arrives and notifies the
 * listener, after which a new RAR may be created. Incoming S9RARs are answered with SUCCESS, and
 * other messages go to the base Session. writeExternal writes both fields after the base state,
 * and readExternal reads them back in that order.
 */
package com.bea.wcp.diameter.s9;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.Application;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.diameter.Session;
import com.bea.wcp.diameter.pcrf.PCRFDefinitions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Client-side session of the S9 simulator.
 */
public class S9SimulatorClientSession extends Session {

	/**
	 * True from the moment an S9RAR is sent until its answer arrives or its commit fails; it is
	 * read and written only under this object's lock.
	 */
	private boolean pending;
	/**
	 * Type of the most recently sent RAR; it is kept after the answer arrives and written as -1
	 * while null.
	 */
	private PCRFDefinitions.ReAuthRequestType requestType;
	
    public S9SimulatorClientSession() {}

    public S9SimulatorClientSession(Application app, String id) {
        super(app, id);
    }

	
	
	// Methods provided to let other business logic implementation
	// to create RAR request, and set certain avps in the RAR request.
    // ====================================================
    
    public final synchronized S9RAR createRAR(PCRFDefinitions.ReAuthRequestType type) {

        // Checking here refuses a new RAR early, before sndMessage would reject it at send time.
        if (pending) {
            throw new IllegalStateException("Outstanding request is pending");
        }
        
        S9RAR raa = (S9RAR)createRequest(S9Factory.S9RAR);
        raa.setReAuthRequestType(type.intValue());
        
        return raa;
    }

            
    // Hooks to send the request/answer & receive the request/answer etc.
    // =============================================================

    public final void sndMessage(final Message msg) throws IOException {

        if ( !(msg instanceof S9RAR) ) {
            super.sndMessage(msg);
            return;
        }

        S9RAR raa = (S9RAR)msg;
        // The check and the set happen under one lock, so two threads cannot both send; commit
        // runs outside the lock, so rcvAnswer is not blocked while the request goes out.
        synchronized (this) {
            if (pending) {
                throw new IllegalStateException("Request is pending");
            }

            this.requestType = PCRFDefinitions.ReAuthRequestType.valueOf( raa.getReAuthRequestType() );
            this.pending = true;
        }
        try {
            raa.commit();
        } catch (IOException e) {
            // Clearing pending keeps a failed send from blocking later RARs; the recorded type is
            // left as it was.
            synchronized (this) {
                this.pending = false;
            }
            throw e;
        }
        
    }
    
    public final synchronized void rcvRequest(final Request req) throws DiameterException, IOException {
        if ( req instanceof S9RAR ) {
            final Answer a = req.createAnswer(ResultCode.SUCCESS);
            a.send();
        } else {
            super.rcvRequest(req);
        }
    }
    
    public final synchronized void rcvAnswer(final Answer ans) 
    throws DiameterException, IOException {

        if ( ans instanceof S9RAA ) {
        	handleRAA((S9RAA)ans);
        }

        else {
        	super.rcvAnswer(ans);
        }

    }
    // ===================================================================

    private void handleRAA(final S9RAA raa) throws DiameterException, IOException {
        // Expects sndMessage to have set pending; with assertions off, an unexpected RAA simply
        // clears the flag.
        assert pending;
        this.pending = false;
        
        notifyListener(raa);
    }
    
    
    // IO / Serialization
    // ======================================================
    public void writeExternal(final ObjectOutput out) throws IOException {
    	super.writeExternal(out);
    	
        if (requestType == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(requestType.intValue());
        }
        out.writeBoolean(pending);
    }
    
    public void readExternal(final ObjectInput is) throws IOException, ClassNotFoundException {
    	super.readExternal(is);
    	
        // Must read in the order writeExternal wrote: base state, then type, then pending.
        requestType = PCRFDefinitions.ReAuthRequestType.valueOf( is.readInt() );
        pending =  is.readBoolean();
    }
    
}
