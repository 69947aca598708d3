/*
 * Names of the parameters carried in SIP digest authentication headers, such as nonce, realm, qop
 * and response, shared as constants so that building and parsing those headers spell each key the
 * same way.
 */
package com.bea.wcp.sip.security.authentication;

/**
 * 在sip message头中各个某些属性的名称，主要在MD5值计算中使用
 */
public interface DigestParameterConstant {
    /**
     * Unlike the other constants, this is a dotted key and not a bare header parameter name.
     */
    public static final String AUTHORIZATION_DIGEST = "Authorization.DIGEST";

    public static final String NONCE = "nonce";

    //用户名，在请求认证头里面使用
    public static final String USER_NAME = "username";

    public static final String CNONCE = "cnonce";

    /**
     * The nonce count uses the short token "nc" on the wire, not a spelled-out name.
     */
    public static final String NONCECOUNT = "nc";

    public static final String ALGORITHM = "algorithm";

    public static final String QOP = "qop";

    public static final String OPAQUE = "opaque";

    public static final String CHARSET = "charset";

    public static final String REALM = "realm";

    public static final String DIGEST_URI = "uri";

    public static final String DIGEST_METHOD = "digest-method";

    public static final String DIGEST_RESPONSE = "response";

    public static final String STALE = "stale";
}
