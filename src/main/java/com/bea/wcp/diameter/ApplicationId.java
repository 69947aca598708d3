/*
 * Identifies a Diameter application by number, by an authentication or accounting flag, and by
 * optional vendor ids. decode reads the id from the base protocol's Auth-Application-Id (258),
 * Acct-Application-Id (259) or grouped Vendor-Specific-Application-Id (260) AVP. getAvp builds the
 * matching AVP in the other direction. Two ids are equal when their numbers match; the flag and
 * the vendor ids are ignored. For example, COMMON equals new ApplicationId(0, false).
 */
package com.bea.wcp.diameter;

import com.bea.wcp.diameter.util.XmlBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApplicationId {
    private final int idNum;
    private final boolean isAuth;
    /**
     * Null for plain ids. A non-empty array makes the id vendor specific. The array is stored and
     * returned as given.
     */
    private final int[] vendorIds;

    public static final ApplicationId COMMON = new ApplicationId(0, true);
    public static final ApplicationId BASE_ACCOUNTING = new ApplicationId(3, false);
    /**
     * Holds -1, which getAvp's unsigned mask encodes as 4294967295.
     */
    public static final ApplicationId RELAY = new ApplicationId(-1, true);

    public ApplicationId(int idNum, boolean isAuth) {
        this.idNum = idNum;
        this.isAuth = isAuth;
        this.vendorIds = null;
    }

    public ApplicationId(int idNum, boolean isAuth, int[] vendorIds) {
        this.idNum = idNum;
        this.isAuth = isAuth;
        this.vendorIds = vendorIds;
    }

    /**
     * Returns null for an AVP with the vendor flag set or for an unrecognised code. An Unsigned32
     * value above 2147483647 becomes negative through intValue.
     */
    public static ApplicationId decode(Avp avp) throws AvpException {
        if (avp.isVendorSpecific()) {
            return null;
        }
        switch(avp.getCode()) {
            case 258:
                return new ApplicationId(avp.getUnsigned32().intValue(), true);
            case 259:
                return new ApplicationId(avp.getUnsigned32().intValue(), false);
            case 260:
                return decodeVendorSpecific(avp);
        }
        return null;
    }

    /**
     * Children are 258, 259 and Vendor-Id (266). Any other child throws. An auth id always wins
     * over an acct id in either order: a later 258 overwrites, and a 259 after a 258 is skipped.
     * There must be an id and at least one vendor id. A child value of 4294967295 reads as the -1
     * sentinel, so it counts as absent.
     */
    private static ApplicationId decodeVendorSpecific(Avp avp) throws AvpException {
        boolean isAuth = false;
        int idNum = -1;
        ArrayList<Integer> vendorIds = new ArrayList<Integer>(1);
        Iterator<?> it = avp.getAvpList().iterator();

        while(it.hasNext()) {
            Avp a = (Avp)it.next();
            switch(a.getCode()) {
                case 258:
                    idNum = a.getUnsigned32().intValue();
                    isAuth = true;
                    break;
                case 259:
                    if (!isAuth) {
                        idNum = a.getUnsigned32().intValue();
                    }
                    break;
                case 266:
                    vendorIds.add(Integer.valueOf(a.getUnsigned32().intValue()));
                    break;
                default:
                    throw AvpException.invalidAvpValue(avp);
            }
        }

        if (idNum != -1 && !vendorIds.isEmpty()) {
            return new ApplicationId(idNum, isAuth, toIntArray(vendorIds));
        } else {
            throw AvpException.invalidAvpValue(avp);
        }
    }

    private static int[] toIntArray(List<Integer> list) {
        int[] ary = new int[list.size()];

        for(int i = 0; i < ary.length; ++i) {
            ary[i] = list.get(i).intValue();
        }

        return ary;
    }

    public Avp getAvp() {
        // The mask maps the int back to its unsigned value, so -1 becomes 4294967295L.
        Avp avp = new Avp(this.isAuthentication() ? Attribute.AUTH_APPLICATION_ID : Attribute.ACCT_APPLICATION_ID, Long.valueOf((long)this.idNum & 4294967295L));
        if (!this.isVendorSpecific()) {
            return avp;
        } else {
            // The grouped form lists every Vendor-Id first and then the auth or acct id AVP.
            AvpList avps = new AvpList();
            if (this.vendorIds != null) {
                int[] ids = this.vendorIds;
                int len = ids.length;

                for(int i = 0; i < len; ++i) {
                    int vendorId = ids[i];
                    avps.add(Attribute.VENDOR_ID, Long.valueOf((long)vendorId & 4294967295L));
                }
            }

            avps.add(avp);
            return new Avp(Attribute.VENDOR_SPECIFIC_APPLICATION_ID, avps);
        }
    }

    public boolean isAuthentication() {
        return this.isAuth;
    }

    public boolean isAccounting() {
        return !this.isAuth;
    }

    public int getNum() {
        return this.idNum;
    }

    public int[] getVendorIds() {
        return this.vendorIds;
    }

    public boolean isVendorSpecific() {
        // An empty array counts as not vendor specific.
        return this.vendorIds != null && this.vendorIds.length > 0;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && obj instanceof ApplicationId) {
            ApplicationId id = (ApplicationId)obj;
            return this.idNum == id.idNum;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Matches equals, which compares only idNum.
        return this.idNum;
    }

    public String toString() {
        return this.appendXml(new XmlBuffer()).toString();
    }

    public XmlBuffer appendXml(XmlBuffer xb) {
        // Yields an Application-Id element with Id and Auth attributes and one Vendor-Id child for
        // each vendor id.
        xb.start("Application-Id").attr("Id", this.idNum).attr("Auth", Boolean.toString(this.isAuth));
        if (this.vendorIds != null) {
            int[] ids = this.vendorIds;
            int len = ids.length;

            for(int i = 0; i < len; ++i) {
                int vendorId = ids[i];
                xb.text("Vendor-Id", vendorId);
            }
        }

        return xb.end();
    }
}
