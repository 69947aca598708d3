package com.bea.wcp.sip.engine.server.header;

import java.io.Serializable;

/**
 * Header values must be cloneable and serializable. clone is public so callers outside the class
 * can copy values.
 */
public interface HeaderValue
	extends
		Cloneable,
		Serializable
{


    /**
     * returns a clone of this object.
     * @return Object
     */
    public Object clone();

}
