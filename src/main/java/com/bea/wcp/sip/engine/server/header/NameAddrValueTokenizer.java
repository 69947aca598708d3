/*
 * Splits a header value that holds several comma-separated name-addr entries into a list of
 * trimmed strings, ignoring commas inside double quotes or angle brackets. Header types flagged to
 * skip tokenizing, and values without any comma, become a single-element list.
 */
package com.bea.wcp.sip.engine.server.header;

import java.util.ArrayList;
import java.util.Collections;

public class NameAddrValueTokenizer extends HeaderValueTokenizer {
  
  
  public NameAddrValueTokenizer() {
  }
  
  public NameAddrValueTokenizer(HeaderType type, String value) {
    int idx = -1;
    if (!type.isSkipTokenize()) {
      idx = value.indexOf(",");
    }
    
    if(idx < 0) {
      valueList = Collections.singletonList(value);
    } else {
      valueList = new ArrayList<String>(2);
      
      int start = 0;
      boolean quoted = false;
      boolean withinAngleBracket = false;
      
      // Example: "\"a,b\" <sip:x>, <sip:y;p=1,2>" gives two entries, because both inner commas are
      // inside quotes or brackets; a trailing comma adds no empty entry, since start then equals
      // the length.
      char chars[] = value.toCharArray();
      for(int i=0;i<chars.length;i++) {
        if(chars[i] == '"') {
          if(!quoted) {
            quoted = true;
          } else {
            quoted = false;
          }
        } else if(chars[i] == '<') {
          // TODO - need to check if < is already inline quoted.
          withinAngleBracket = true;
        } else if(chars[i] == '>') {
          // TODO - need to check if > is already inline quoted.
          withinAngleBracket = false;
        } else if(chars[i] == ',' && !quoted && !withinAngleBracket) {
          String token = value.substring(start, i).trim();
          valueList.add(token);
          start = i + 1;
        }  
      }

      if(start < chars.length) {
        valueList.add(value.substring(start, chars.length).trim());
      }
    }
  }
  
}
