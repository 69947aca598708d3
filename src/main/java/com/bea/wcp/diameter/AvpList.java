package com.bea.wcp.diameter;

import com.bea.wcp.diameter.util.XmlBuffer;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * An ordered list of AVPs: the body of a message or the value of a grouped AVP. Lookups match by
 * attribute (code and vendor id), so they work on AVPs that are not yet validated; removal matches
 * by identity.
 */
public final class AvpList implements Iterable<Avp>, Serializable {

    private final ArrayList<Avp> avps = new ArrayList<Avp>();

    public AvpList() {
    }

    public AvpList(Avp[] avps) {
        for (Avp avp : avps) {
            add(avp);
        }
    }

    public void add(Avp avp) {
        avps.add(avp);
    }

    public void add(Attribute attr, Object value) {
        add(new Avp(attr, value));
    }

    public void add(String name, Object value) {
        add(new Avp(name, value));
    }

    /**
     * Gets the first AVP with the given attribute, or null.
     */
    public Avp get(Attribute attr) {
        for (Avp avp : avps) {
            if (avp.getAttribute().equals(attr)) {
                return avp;
            }
        }
        return null;
    }

    /**
     * Gets the first AVP with the named attribute, or null (also for an unknown name).
     */
    public Avp get(String name) {
        Attribute attr = Attribute.getByName(name);
        return attr != null ? get(attr) : null;
    }

    /**
     * Gets the last AVP with the given attribute, or null.
     */
    public Avp getLast(Attribute attr) {
        for (int i = avps.size() - 1; i >= 0; i--) {
            Avp avp = avps.get(i);
            if (avp.getAttribute().equals(attr)) {
                return avp;
            }
        }
        return null;
    }

    /**
     * Removes this very AVP (not an equal one).
     *
     * @return true if it was in the list
     */
    public boolean remove(Avp avp) {
        for (Iterator<Avp> it = avps.iterator(); it.hasNext();) {
            if (it.next() == avp) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public Iterator<Avp> iterator() {
        return avps.iterator();
    }

    /**
     * Decodes AVPs until the buffer is used up. A truncated AVP ends in BufferUnderflowException.
     */
    public void decode(ByteBuffer bb) {
        while (bb.hasRemaining()) {
            add(Avp.decode(bb));
        }
    }

    /**
     * Encodes each AVP in order.
     *
     * @return the buffer, which may have been replaced by a larger one
     */
    public ByteBuffer encode(ByteBuffer bb) {
        for (Avp avp : avps) {
            bb = avp.encode(bb);
        }
        return bb;
    }

    public XmlBuffer appendXml(XmlBuffer xb) {
        for (Avp avp : avps) {
            avp.appendXml(xb);
        }
        return xb;
    }
}
