/*
 * Parses a Replaces or Join header value into its call id and tags, and builds a dialog id of the
 * form call-id|from-tag|to-tag. Malformed values raise `SipEngineException`.
 */
package com.bea.wcp.sip.engine.server;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.wcp.sip.engine.SipEngineException;

import org.junit.jupiter.api.Test;

class JoinReplacesHeaderInfoTest {

    @Test
    void replacesHeaderGivesDialogId() throws Exception {
        JoinReplacesHeaderInfo info = new JoinReplacesHeaderInfo("425928@bobster.example.org;to-tag=7743;from-tag=6472;early-only", false);
        assertEquals("425928@bobster.example.org", info.getCallID());
        // The from-tag comes before the to-tag in the dialog id, whatever their order in the
        // header, and `early-only` does not enter it.
        assertEquals("425928@bobster.example.org|6472|7743", info.getDialogId());
        assertFalse(info.isJoin());

        JoinReplacesHeaderInfo join = new JoinReplacesHeaderInfo("abc;from-tag=1", true);
        // A missing to-tag is written as `<blank>`.
        assertEquals("abc|1|<blank>", join.getDialogId());
    }

    @Test
    void illegalCallIdOrRepeatedTagsRefused() {
        // The refused values are: a space in the call id, two `@`, a from-tag given twice, and an
        // empty call id.
        assertThrows(SipEngineException.class, () -> new JoinReplacesHeaderInfo("a b@host;from-tag=1;to-tag=2", true));
        assertThrows(SipEngineException.class, () -> new JoinReplacesHeaderInfo("a@b@c;from-tag=1", false));
        assertThrows(SipEngineException.class, () -> new JoinReplacesHeaderInfo("abc;from-tag=1;to-tag=2;from-tag=3", false));
        assertThrows(SipEngineException.class, () -> new JoinReplacesHeaderInfo(";to-tag=2", false));
    }
}
