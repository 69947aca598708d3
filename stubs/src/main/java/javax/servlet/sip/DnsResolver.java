// Stand-in for the SIP Servlet 2.0 API type javax.servlet.sip.DnsResolver, missing from the 1.1 API jar.
package javax.servlet.sip;

import java.io.IOException;
import java.util.List;

/**
 * Resolves URIs through DNS (RFC 3263 and ENUM).
 */
public interface DnsResolver {
    boolean resolvesInternally(SipURI uri);

    String toEnum(URI uri);

    SipURI resolveToSipURI(URI uri) throws IOException;

    List<SipURI> resolveToSipURIs(URI uri) throws IOException;

    List<String> resolveToStrings(URI uri, String enumService) throws IOException;
}
