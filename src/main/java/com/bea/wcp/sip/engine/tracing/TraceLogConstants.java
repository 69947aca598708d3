package com.bea.wcp.sip.engine.tracing;

/**
 * The tokens a message-trace format can name; the pattern's {n} takes the value of the n-th token.
 */
public interface TraceLogConstants {

    /** Time the message was traced. */
    String TOKEN_TIME = "%time";
    /** "in" or "out". */
    String TOKEN_DIRECTION = "%io";
    /** Deployed name of the application, if any. */
    String TOKEN_APPLICATION = "%app";
    /** Start line, Call-ID and CSeq. */
    String TOKEN_SUMMARY = "%summary";
    String TOKEN_CALL_ID = "%call-id";
    String TOKEN_FROM = "%from";
    String TOKEN_TO = "%to";
    /** The whole message, bodies of string content types as text. */
    String TOKEN_MESSAGE = "%msg";
    /** The whole message as received or sent. */
    String TOKEN_RAW = "%raw";

    String[] DEFAULT_TERSE_TOKENS = { TOKEN_SUMMARY };

    String[] DEFAULT_BASIC_TOKENS = { TOKEN_TIME, TOKEN_DIRECTION, TOKEN_APPLICATION, TOKEN_SUMMARY, TOKEN_FROM, TOKEN_TO };

    String[] FULL_MSG_FORMAT_TOKENS = { TOKEN_TIME, TOKEN_DIRECTION, TOKEN_APPLICATION, TOKEN_MESSAGE };

    String[] RAW_MSG_FORMAT_TOKENS = { TOKEN_RAW };
}
