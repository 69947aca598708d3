package com.bea.wcp.diameter.rx;

import com.bea.wcp.diameter.ApplicationId;
import com.bea.wcp.diameter.Attribute;
import com.bea.wcp.diameter.Avp;
import com.bea.wcp.diameter.AvpException;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Request;
import com.bea.wcp.diameter.transport.Connection;

import java.nio.ByteBuffer;

public class RxSTR extends Request {

    Avp terminationCause;

    public RxSTR(final ByteBuffer bb, Connection c) {
        super(bb, c);
    }

    public RxSTR(Node node, int appId, String sessionId) {
        super(node, RxFactory.STR, appId, sessionId);
        terminationCause = null;
        // Calls the superclass setter directly because this class's own setApplicationId ignores
        // every call, so the id set here stays fixed.
        super.setApplicationId( new ApplicationId(16777236, true) );
    }
    
    // This message SHOULD use the application_id value 
    // associated with the bearer session that is being terminated. 
    // For example, Rx bearer session termination would use the 
    // Rx application_id instead of the application_id of the 
    // common messages (i.e., value of 0).
    public void setApplicationId(ApplicationId aid) {
    	// Intentionally empty, so later calls cannot replace the application id set in the
    	// constructor.
    	;
    }

    
    
    /**
     * Fails when no Termination-Cause AVP was recorded, either by setTerminationCause or by
     * validateAvp.
     */
    public void validate() throws MessageException {
        // validateAvp records the Termination-Cause again while the AVPs are checked.
        Avp previous = terminationCause;
        terminationCause = null;
        try {
            super.validate();
        } finally {
            if ( terminationCause == null ) {
                terminationCause = previous;
            }
        }
        if ( terminationCause == null ) {
            throw AvpException.missingAvp( Attribute.TERMINATION_CAUSE );
        }

    }

    // Termination Cause
    public final int getTerminationCause() {
        // Throws NullPointerException if no Termination-Cause has been set or recorded.
        return terminationCause.getInt();
    }
    public final void setTerminationCause(int termCauseVal) {
        // The first call creates and adds the AVP, and later calls update it in place, so the
        // message never holds two.
        if ( terminationCause == null ) {
            terminationCause = new Avp(Attribute.TERMINATION_CAUSE, Integer.valueOf(termCauseVal));
            addAvp(terminationCause);
        } else {
            terminationCause.setValue( termCauseVal );
        }
    }
    

    protected void validateAvp(Avp value) throws AvpException {
        super.validateAvp(value);
        if ( value.isVendorSpecific() ) {
            return;
        }
        switch ( value.getCode() ) {

           case 295: // Termination-Cause
              // A second Termination-Cause is rejected instead of overwriting the first.
              if ( terminationCause != null ) {
                  throw AvpException.avpOccursTooManyTimes(value);
              }
              terminationCause = value;
              break;

           default:
              break;
        }
    }
  
}
