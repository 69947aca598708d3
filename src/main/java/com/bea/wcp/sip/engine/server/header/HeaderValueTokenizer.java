package com.bea.wcp.sip.engine.server.header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits a header value into comma separated tokens, ignoring commas
 * inside double quotes.
 */
public class HeaderValueTokenizer {
	
	private int pos=0;
	protected List valueList;
	
	/**
	 * valueList stays null here until a subclass assigns it, and the token methods need it set.
	 */
	public HeaderValueTokenizer() {
		super();
	}
	
	public HeaderValueTokenizer(HeaderType type, String value) {
		super();

		int idx=-1;
		// A skip-tokenize type, or a value with no comma, yields the whole value, untrimmed, as
		// one token.
		if (!type.isSkipTokenize()) {
			idx=value.indexOf(",");
		}
		if (idx<0) {
			valueList=Collections.singletonList(value);
			return;
		}
		

		valueList=new ArrayList(2);
		int start=0;
		boolean quoted=false;
		
		char[] chars=value.toCharArray();
		for (int i=0; i<chars.length; i++) {
			// Each quote character toggles the quoted state, so "\"a,b\" <sip:x>, c" splits into
			// two tokens.
			if (chars[i]=='"') { //escaped quotes don't serve any purpose
				if (quoted) {
					quoted=false;
				} else {
					quoted=true;
				}
			} else if (chars[i]==',') {
				if (!quoted) {
					valueList.add(value.substring(start,i).trim());
					start=i+1;
				}
			}
		}
		// A trailing empty token is dropped but inner empty ones are kept. For example, "a,,b,"
		// gives "a", "" and "b".
		if (start<chars.length) {
			valueList.add(value.substring(start,chars.length).trim());
		}
		//if we were quoted and never found end it is corrupted
		//ignore here and let user deal with it
	}

	/** hasMoreTokens.
	 * @return true if more tokens
	 */
	public boolean hasMoreTokens() {
		return valueList.size()>pos;
	}
	
	/** nextToken.
	 * @return next token
	 */
	public String nextToken() {
		// Reading past the last token returns null instead of throwing.
		try {
			return (String)valueList.get(pos++);
		} catch (Exception e) {
			return null;
		}
	}

	/** countTokens.
	 * @return token count
	 */
	public int countTokens() {
		return valueList.size();
	}
}
