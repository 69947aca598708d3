/*
 * Implements the SIP servlet DnsResolver by turning a TelURL or a phone-type SipURI into a global
 * E.164 number and passing it to the engine's transport-level resolver for ENUM work.
 * getPhoneNumber checks and extracts the number for toEnum and every lookup. Those methods then
 * fetch the transport resolver from SipService on first use and keep it in an instance field.
 * Lookups first check each requested service name against a static set built from the EnumServices
 * enum plus the 'sip+E2U' form. resolvesInternally works differently: it only asks the server's
 * local transport whether a SipURI names this server.
 */
package com.bea.wcp.sip.engine.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;
import javax.servlet.sip.DnsResolver;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.TelURL;
import javax.servlet.sip.URI;

/**
 * (non-Javadoc)
 * @see javax.servlet.sip.DnsResolver
 */
public class DnsResolverImpl implements DnsResolver {

    /**
     * Shared by all instances and refilled by each constructor; as a HashSet it keeps one copy of
     * each name, so repeated construction leaves the same contents. It holds
     * EnumServices.toString() forms such as 'E2U+sip' and 'E2U+pstn:tel', plus 'sip+E2U'.
     */
    private static Set<String> ENUM_SERVICES = new HashSet<String>();

    /**
     * Null until toEnum or a lookup first needs it; after that the same resolver is reused by this
     * instance.
     */
    private com.bea.wcp.sip.engine.connector.transport.DnsResolver dnsResolver = null;

    /**
     * 构造一个域名解析器.
     * 
     */
    public DnsResolverImpl() {
        for (EnumServices es : EnumServices.values()) {
            ENUM_SERVICES.add(es.toString());
        }
        // add the RFC2916 variant
        ENUM_SERVICES.add(EnumServices.ENUMSERVICE_SIP_RFC2916);
    }

    /**
     * (non-Javadoc)
     * @see javax.servlet.sip.DnsResolver#resolvesInternally(javax.servlet.sip.SipURI)
     */
    public final boolean resolvesInternally(SipURI uri) {
        // A null URI answers false here, while the other public methods reject null with
        // IllegalArgumentException through getPhoneNumber.
        if (null == uri) {
            return false;
        }

        return SipService.getService().getSipServer().getLocalTransport().isLocalServer(uri);
    }

    /**
     * (non-Javadoc)
     * @param uri the uri
     * @see javax.servlet.sip.DnsResolver#toEnum(javax.servlet.sip.URI)
     */
    public final String toEnum(URI uri) {
        // The number is validated before the resolver is fetched, so a bad URI fails with
        // IllegalArgumentException without touching SipService.
        String telno = getPhoneNumber(uri);

        if (dnsResolver == null) {
            dnsResolver = getDnsResolver();
        }
        // Turning the E.164 string into its ENUM domain form is left entirely to the transport
        // resolver.
        return dnsResolver.getEnumFormat(telno);
    }

    /**
     * (non-Javadoc)
     * @see javax.servlet.sip.DnsResolver#resolveToSipURI(javax.servlet.sip.URI)
     */
    public final SipURI resolveToSipURI(URI uri) throws IOException {
        SipURI sipUri = null;
        List<SipURI> sips = resolveToSipURIs(uri);
        // Takes the first entry in the order the transport resolver returned; a null or empty
        // result gives null, so callers cannot tell the two apart.
        if (sips != null && !sips.isEmpty()) {
            sipUri = sips.get(0);
        }
        return sipUri;
    }

    /**
     * (non-Javadoc)
     * @see javax.servlet.sip.DnsResolver#resolveToSipURIs(javax.servlet.sip.URI)
     */
    public final List<SipURI> resolveToSipURIs(URI uri) throws IOException {
        List<SipURI> sips = new ArrayList<SipURI>();
        // Asks for both the 'E2U+sip' and 'sip+E2U' service forms, so a record written in either
        // form can produce a SIP URI.
        sips = resolveToSipURIs(uri, EnumServices.ENUMSERVICE_SIP.toString(),
                EnumServices.ENUMSERVICE_SIP_RFC2916);
        return sips;
    }

    private List<SipURI> resolveToSipURIs(URI uri, String... enumServices) throws IOException {
        for (String es : enumServices) {
            // Service names are checked before the URI, so an unknown name such as a bare 'sip'
            // throws even when the URI is valid.
            if (!ENUM_SERVICES.contains(es)) {
                throw new IllegalArgumentException("not defined enumService:" + es);
            }
        }

        String telno = getPhoneNumber(uri);

        List<SipURI> sips = new ArrayList<SipURI>();
        try {
            if (dnsResolver == null) {
                dnsResolver = getDnsResolver();
            }
            sips = dnsResolver.resolveToSipURIs(telno, enumServices);
        } catch (NamingException e) {
            throw new IOException(e);
        }
        return sips;
    }

    /**
     * (non-Javadoc)
     * @see javax.servlet.sip.DnsResolver#resolveToStrings(javax.servlet.sip.URI,
     *      java.lang.String)
     */
    public final List<String> resolveToStrings(URI uri, String enumService) throws IOException {
        List<SipURI> sips = null;
        // enumService must match a set entry exactly, for example 'E2U+pstn:tel'; the returned
        // strings keep the order of the SIP URIs below.
        sips = resolveToSipURIs(uri, enumService);
        List<String> uriStrings = new ArrayList<String>();
        for (SipURI sipUri : sips) {
            uriStrings.add(sipUri.toString());
        }
        return uriStrings;
    }

    /**
     * 转换得到电话号码的URI
     * @param uri the URI
     * @return the phone String of uri
     */
    private final String getPhoneNumber(URI uri) {
        // Accepts only a TelURL or a SipURI with user=phone, and in both cases the result must
        // start with '+'.
        if (null == uri) {
            throw new IllegalArgumentException("the uri is null");
        }
        String telno = null;

        // URI must be TEL URL or SIP URL of user type phone with E.164 number
        if (uri instanceof TelURL) {
            telno = ((TelURL) uri).getPhoneNumber();
            // The '+' is added only for global TelURLs; a local TelURL keeps its bare digits and
            // is then rejected below.
            if (((TelURL) uri).isGlobal()) {
                telno = '+' + telno;
            }
        } else if (uri instanceof SipURI) {
            String userParam = ((SipURI) uri).getUserParam();
            // For example sip:+15550100@host;user=phone yields '+15550100'; a SipURI without
            // user=phone leaves telno null.
            if (userParam != null && "phone".equals(userParam)) {
                telno = ((SipURI) uri).getUser();
            }
        } else {
            throw new IllegalArgumentException("the uri is neither a TelURL nor a SipURI");
        }
        if (telno == null) {
            throw new IllegalArgumentException("the uri does not represent a telephone number");
        }

        // E.164 number must be a global number
        if (telno.charAt(0) != '+') {
            // A SipURI user such as '5550100' with no leading '+' ends here, since no prefix is
            // added for SipURIs.
            throw new IllegalArgumentException("Invalid E.164 number:" + telno);
        }

        return telno;
    }

    /**
     * 获取域名解析器
     * @return the DnsResolver
     */
    private com.bea.wcp.sip.engine.connector.transport.DnsResolver getDnsResolver() {
        // Looked up through SipService on every call; toEnum and resolveToSipURIs store the result
        // so this runs once per instance.
        return SipService.getService().getSipServer().getConnectorManager().getDnsResolver();
    }

    /**
     * ENUM Services for WCP SIP Servlets.
     */
    enum EnumServices {

        /** email. */
        ENUMSERVICE_EMAIL_MAILTO("email", "mailto", "mailto"),
        /** ems. */
        ENUMSERVICE_EMS_MAILTO("ems", "mailto", "mailto"),
        /** ems. */
        ENUMSERVICE_EMS_TEL("ems", "tel", "tel"),
        /** fax. */
        ENUMSERVICE_FAX_TEL("fax", "tel", "tel"),
        /** ft. */
        ENUMSERVICE_FT_FTP("ft", "ftp", "ftp"),
        /** h323. */
        ENUMSERVICE_H323("h323", null, "h323"),
        /** ical-access. */
        ENUMSERVICE_ICAL_ACCESS_HTTP("ical-access", "http", "http"),
        /** ical-access. */
        ENUMSERVICE_ICAL_ACCESS_HTTPS("ical-access", "https", "https"),
        /** ical-sched. */
        ENUMSERVICE_ICAL_SCHED_MAILTO("ical-sched", "mailto", "mailto"),
        /** ifax. */
        ENUMSERVICE_IFAX_MAILTO("ifax", "mailto", "mailto"),
        /** im. */
        ENUMSERVICE_IM("im", null, "im"),
        /** mms. */
        ENUMSERVICE_MMS_MAILTO("mms", "mailto", "mailto"),
        /** mms. */
        ENUMSERVICE_MMS_TEL("mms", "tel", "tel"),
        /** pres. */
        ENUMSERVICE_PRES("pres", null, "pres"),
        /** pstn. */
        ENUMSERVICE_PSTN_SIP("pstn", "sip", "sip"),
        /** pstn. */
        ENUMSERVICE_PSTN_TEL("pstn", "tel", "tel"),
        /** sip. */
        ENUMSERVICE_SIP("sip", null, "sip"),
        /** sms. */
        ENUMSERVICE_SMS_MAILTO("sms", "mailto", "mailto"),
        /** sms. */
        ENUMSERVICE_SMS_TEL("sms", "tel", "tel"),
        /** unifmsg. */
        ENUMSERVICE_UNIFMSG_HTTP("unifmsg", "http", "http"),
        /** unifmsg. */
        ENUMSERVICE_UNIFMSG_HTTPS("unifmsg", "https", "https"),
        /** unifmsg. */
        ENUMSERVICE_UNIFMSG_SIP("unifmsg", "sip", "sip"),
        /** unifmsg. */
        ENUMSERVICE_UNIFMSG_SIPS("unifmsg", "sips", "sips"),
        /** vcard. */
        ENUMSERVICE_VCARD("vcard", null, "vcard"),
        /** videomsg. */
        ENUMSERVICE_VIDEOMSG_HTTP("videomsg", "http", "http"),
        /** videomsg. */
        ENUMSERVICE_VIDEOMSG_HTTPS("videomsg", "https", "https"),
        /** videomsg. */
        ENUMSERVICE_VIDEOMSG_SIP("videomsg", "sip", "sip"),
        /** videomsg. */
        ENUMSERVICE_VIDEOMSG_SIPS("videomsg", "sips", "sips"),
        /** voice. */
        ENUMSERVICE_VOICE_TEL("voice", "tel", "tel"),
        /** voicemsg. */
        ENUMSERVICE_VOICEMSG_HTTP("voicemsg", "http", "http"),
        /** voicemsg. */
        ENUMSERVICE_VOICEMSG_HTTPS("voicemsg", "https", "https"),
        /** voicemsg. */
        ENUMSERVICE_VOICEMSG_SIP("voicemsg", "sip", "sip"),
        /** voicemsg. */
        ENUMSERVICE_VOICEMSG_SIPS("voicemsg", "sips", "sips"),
        /** voicemsg. */
        ENUMSERVICE_VOICEMSG_TEL("voicemsg", "tel", "tel"),
        /** vpim. */
        ENUMSERVICE_VPIM_LDAP("vpim", "ldap", "ldap"),
        /** vpim. */
        ENUMSERVICE_VPIM_MAILTO("vpim", "mailto", "mailto"),
        /** web. */
        ENUMSERVICE_WEB_HTTP("web", "http", "http"),
        /** web. */
        ENUMSERVICE_WEB_HTTPS("web", "https", "https"),
        /** xmpp. */
        ENUMSERVICE_XMPP("xmpp", null, "xmpp");

        /** RFC 2916 sip variant. */
        public static final String ENUMSERVICE_SIP_RFC2916 = "sip+E2U";

        /** the ENUM service type. */
        private String type = null;
        /** the ENUM service sub type. */
        private String subtype = null;
        /** the protocol for this service. */
        private String urischeme = null;

        /**
         * @param type - the ENUM service type.
         * @param subtype - the ENUM service subtype if any.
         * @param urischeme - the supported protocol.
         */
        private EnumServices(String type, String subtype, String urischeme) {
            // For every entry with a subtype the scheme equals that subtype; entries without one
            // repeat the type, as in ('sip', null, 'sip').
            this.type = type;
            this.subtype = subtype;
            this.urischeme = urischeme;
        }

        /**
         * @return the type
         */
        String getType() {
            return type;
        }

        /**
         * @return the subtype
         */
        String getSubtype() {
            return subtype;
        }

        /**
         * @return the urischeme
         */
        String getUrischeme() {
            return urischeme;
        }

        /**
         * (non-Javadoc)
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString() {
            // This string is what ENUM_SERVICES stores and what the transport resolver receives:
            // ENUMSERVICE_VOICEMSG_SIPS gives 'E2U+voicemsg:sips' and ENUMSERVICE_XMPP gives
            // 'E2U+xmpp'. The 'sip+E2U' constant puts the parts in the other order, which is why
            // the constructor adds it separately.
            String result = "E2U+" + type;
            if (subtype != null) {
                result += ':' + subtype;
            }
            return result;
        }

    }

}
