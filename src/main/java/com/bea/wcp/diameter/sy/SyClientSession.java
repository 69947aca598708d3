package com.bea.wcp.diameter.sy;

import com.bea.wcp.diameter.Answer;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Message;
import com.bea.wcp.diameter.Session;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Client session of the Sy application.
 */
public class SyClientSession extends Session {
	/**
	 * pending indicates whether sending SLR or SNR has received response.
	 * if pending==true which indicates waiting for response,
	 * exception will be thrown if sending new SLR or SNR;
	 * True if sending SLR or SNR.
	 * Set to false upon receiving response.
	 */
	private boolean pending;
	
	/**
	 *	Initializes a newly allocated SyClientSession object without any parameters,
	 *	just invoke super().
	 */
	public SyClientSession()
	{
		// No-argument form for a session whose state is then filled by readExternal.
		super();
	}

	/**
	 *	Initializes a newly allocated SyClientSession object with Application parameter,
	 *	just invoke super(app).
	 * @param app Application required as parameter
	 */
	public SyClientSession(SyApplication app)
	{
		super(app);
	}

	/**
	 *	Initializes a newly allocated SyClientSession object with Application, id, context parameters,
	 *	just invoke super(app, id, context).
	 *
	 * @param app Application required as parameter
	 * @param id String id for session
	 * @param context parent object of the session
	 */
	public SyClientSession(SyApplication app, String id, Object context)
	{
		super(app, id, context);
	}

	/**
	 * Create and new Spending Limit Request of given type.
	 * <p>
	 * Throws:
	 * IllegalStateException - if the session is terminated
	 * 						or an outstanding request is pending.
	 * <p>
	 * Types of SLR:
	 * 		"0" INITIAL_REQUEST
	 * 		"1" INTERMEDIATE_REQUEST
	 *
	 * @param type of SLR
	 * @return the new SLR
	 */
	public synchronized SySLR createSLR(SLRequestType type)
	{
		// A terminated session is reported before a pending request is.
		if (isTerminated())
		{
			throw new IllegalStateException("Session is terminated");
		}
		if (pending)
		{
			throw new IllegalStateException("Outstanding request is pending");
		}
		// The cast relies on the Sy factory building a SySLR for this command.
		SySLR slr = (SySLR)createRequest(SyFactory.SySLR);
		slr.setSLRequestType(type);

		return slr;
	}

	/**
	 * Create a new Spending Status Notification Request
	 * @return the new SNR
	 */
	public synchronized SySNR createSNR()
	{
		if (isTerminated())
		{
			throw new IllegalStateException("Session is terminated");
		}
		if (pending)
		{
			throw new IllegalStateException("Outstanding request is pending");
		}
		SySNR snr = (SySNR)createRequest(SyFactory.SySNR);
		return snr;
	}

	/**
	 * Send a message on the session.
	 * commit() method of an SLR or SNR will be called, in which attributes
	 * of the message will be validated and optional attributes will be created.
	 * <p>
	 * Throws:
	 * IllegalStateException - if this is an SLR or SNR and outstanding request is pending.
	 * IllegalStateException - if this is an SLR or SNR and session is terminated.
	 *@param msg
	 */
	@Override
	public synchronized void sndMessage(Message msg)
			throws IOException
	{
		/*
		 * SLR and SNR are not passed to the Session state machine;
		 * their pending state is tracked here instead.
		 */

		if(!(msg instanceof SySLR) && !(msg instanceof SySNR))
		{
			//Message not SLR or SNR
			super.sndMessage(msg);
			return;
		}

		//original state check in Session
		if (isTerminated())
		{
			throw new IllegalStateException("Session is terminated");
		}
		if (pending)
		{
			throw new IllegalStateException("Request is pending");
		}
		// Set before commit(), so another SLR or SNR on this session is refused until an SLA or
		// SNA clears it.
		pending = true;

		try
		{
			if(msg instanceof SySLR)
			{
				SySLR slr = (SySLR)msg;
				slr.commit();
			}
			else
			{//SNR
				SySNR snr = (SySNR)msg;
				snr.commit();
			}
		}
		catch (IOException e)
		{
			pending = false;
			throw e;
		}
	}

	/**
	 * Handles SLA and SNA here; other answers go to the base session.
	 */
	@Override
	public synchronized void rcvAnswer(Answer ans)
			throws DiameterException, IOException
	{
		// Only SLA and SNA clear pending; every other answer, STA included, goes to the base
		// session.
		if (ans instanceof SySLA)
		{
			handleRes((SySLA)ans);
		} else if (ans instanceof SySNA){
			handleRes((SySNA)ans);
		} else {
			super.rcvAnswer(ans);
		}
	}

	/**
	 * Called when a SLA or SNA is received
	 * @param ans
	 * @throws DiameterException
	 * @throws IOException
	 */
	private <T> void handleRes(T ans) throws DiameterException, IOException
	{
		// An SLA or SNA with no outstanding request fails here only when assertions are enabled;
		// otherwise pending is simply cleared.
		assert pending;

		pending = false;

		((Answer)ans).getResultCode();

		// The listener is called after pending is cleared, so it can create and send the next SLR
		// or SNR from the callback.
		notifyListener((Message)ans);
	}

	/**
	 * ObjectOutput writeExternal().
	 * @param out from transport layer
	 */
	@Override
	public void writeExternal(ObjectOutput out)
			throws IOException
	{
		super.writeExternal(out);
		// Written after the base state; readExternal must read in the same order.
		out.writeBoolean(pending);
	}

	/**
	 * ObjectInput readExternal().
	 * @param is from transport layer
	 */
	@Override
	public void readExternal(ObjectInput is)
			throws IOException, ClassNotFoundException
	{
		super.readExternal(is);
		pending = is.readBoolean();
	}


}
