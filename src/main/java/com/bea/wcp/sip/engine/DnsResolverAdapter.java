/*
 * Implements DnsResolver by delegating to a DnsResolverImpl. Every SipURI returned to callers is
 * wrapped in a SipURIAdapter facade. Serialization stores no state: reading an instance back gives
 * it a newly created resolver instead of the one it had before.
 */
package com.bea.wcp.sip.engine;

import com.bea.wcp.sip.engine.server.DnsResolverImpl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.sip.DnsResolver;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.URI;

public final class DnsResolverAdapter implements DnsResolver,  Externalizable {
    /**
     * The resolver is null after the no-argument constructor until readExternal supplies one.
     */
    private transient DnsResolverImpl impl;

    public DnsResolverAdapter(DnsResolverImpl impl) {
        this.impl = impl;
    }

    /**
     * Externalizable needs a public no-argument constructor to create the instance before
     * readExternal runs.
     */
    public DnsResolverAdapter() {
    }


    public boolean resolvesInternally(SipURI uri)
    {
       return impl.resolvesInternally(uri);
    }

    public String toEnum(URI uri)
    {
        return impl.toEnum(uri);
    }

    public SipURI resolveToSipURI(URI uri) throws IOException
    {
        SipURI uriImpl = impl.resolveToSipURI(uri);
        // A single resolved URI gets the same facade wrapping as each element of the list form.
        return SipURIAdapter.wrapImpl(uriImpl);
    }

    public List<SipURI> resolveToSipURIs(URI uri) throws IOException
    {
        List<SipURI> uriAdapters = new ArrayList<SipURI>();
        List<SipURI> uris =  impl.resolveToSipURIs(uri);
        // The result is wrapped into a new list, one adapter per URI, in the resolver's order.
        for (SipURI u : uris)
        {
            uriAdapters.add(SipURIAdapter.wrapImpl(u));
        }
        return uriAdapters;
    }

    public List<String> resolveToStrings(URI uri, String enumService) throws IOException
    {
         // Strings need no facade, so the resolver's result is returned as is.
         return impl.resolveToStrings(uri, enumService);
    }

    // No state is written.
    public void writeExternal(ObjectOutput out) throws IOException {
    }

    // No state is read; a fresh resolver is created instead.
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.impl = new DnsResolverImpl();
    }
}
