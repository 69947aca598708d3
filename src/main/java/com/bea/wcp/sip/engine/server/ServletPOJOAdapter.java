/*
 * Lets an object that does not extend SipServlet handle SIP traffic. Each request or response goes
 * to the bean descriptor, which calls a matching method on the wrapped object by reflection. If
 * the descriptor reports that nothing handled the message, the normal SipServlet dispatch runs
 * instead. Reflection failures are rethrown as ServletException naming the object's class.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.server.setup.ServletPojoBeanDescriptor;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletException;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;

public class ServletPOJOAdapter extends SipServlet {

    private static final long serialVersionUID = 1196465580097858657L;
    final Object pojoClazz;
    final ServletPojoBeanDescriptor servletPojoBeanDescriptor;
    
    public ServletPOJOAdapter(Object pojoClazz, ServletPojoBeanDescriptor servletPojoBeanDescriptor) {
        this.pojoClazz = pojoClazz;
        this.servletPojoBeanDescriptor = servletPojoBeanDescriptor;
    }

    @Override
    protected void doRequest(SipServletRequest req) throws ServletException,
            IOException {
        try {
            // A false result means no service method was invoked, so the superclass's per-method
            // dispatch handles the request instead.
            boolean result = servletPojoBeanDescriptor.invokeServiceMethod(pojoClazz, req); 
            if(!result)
                super.doRequest(req);
        }
        catch (InvocationTargetException e) {
            // The cause of an InvocationTargetException is the exception thrown inside the invoked
            // method, so that is what gets attached instead of the reflection wrapper.
            throw new ServletException("Failed to Invoke ServletPOJO "
                    + pojoClazz.getClass().getCanonicalName()   , e.getCause());
        }
        catch (IllegalAccessException e) {
            throw new ServletException("Failed to Invoke ServletPOJO "
                    + pojoClazz.getClass().getCanonicalName()  , e.getCause());
        }
    }

    @Override
    protected void doResponse(SipServletResponse res) throws ServletException,
            IOException {
        try {
            // Responses follow the same rule as requests: when the descriptor reports false, the
            // superclass's response dispatch runs.
            boolean result = servletPojoBeanDescriptor.invokeServiceMethod(pojoClazz, res); 
            if(!result)
                super.doResponse(res);
        }
        catch (InvocationTargetException e) {
            throw new ServletException("Failed to Invoke ServletPOJO "
                    + pojoClazz.getClass().getCanonicalName()   , e.getCause());
        }
        catch (IllegalAccessException e) {
            throw new ServletException("Failed to Invoke ServletPOJO "
                    + pojoClazz.getClass().getCanonicalName()  , e.getCause());
        }
    }


    public Object getPOJO() {
      return pojoClazz;
    }

}
