/*
 * Builds indented XML text in a StringBuffer through chained calls. A stack of open element names,
 * newest first, sets the indentation depth and supplies the name for each closing tag. The
 * starting flag marks an opening tag whose '<name' and attributes are written but which is not yet
 * closed. So attr calls must directly follow start, and the next start, text or end closes that
 * tag first.
 */
package com.bea.wcp.diameter.util;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * XML StringBuffer utility class.
 * 
 */

public class XmlBuffer {

    private StringBuffer sb;
    /**
     * Head is the innermost open element; its size gives the indent level.
     */
    private LinkedList<String> elements = new LinkedList<String>();
    private boolean starting;

    public XmlBuffer() {
        sb = new StringBuffer();
    }

    private static final String EOL = System.getProperty("line.separator");

    public XmlBuffer start(String name) {
        if (starting)
            finish(false);
        // Indent is taken before the push, so an element sits at its parent's depth.
        indent().append('<').append(name);
        elements.addFirst(name);
        starting = true;
        return this;
    }

    public XmlBuffer attr(String name, String value) {
        // Attributes can only go inside an opening tag that is still unfinished.
        if (!starting)
            throw new IllegalStateException("Element not being started");
        sb.append(' ').append(name).append("=\"").append(value).append('"');
        return this;
    }

    public XmlBuffer attr(String name, int intValue) {
        // Masks the value to unsigned 32 bits, so -1 is written as 4294967295.
        return attr(name, Long.toString((long)intValue & 0xffffffffL));
    }

    public XmlBuffer attr(String name, long longValue) {
        return attr(name, Long.toString(longValue));
    }

    public XmlBuffer end() {
        if (elements.isEmpty())
            throw new IllegalStateException("No current element");
        // Pop before indenting so the closing tag lines up with its opening tag.
        String name = elements.removeFirst();
        // An element with no content yet is self-closed as '<name/>'.
        if (starting) {
            finish(true);
        }
        else {
            indent().append("</").append(name).append('>').append(EOL);
        }
        return this;
    }

    public XmlBuffer text(String name, String value) {
        if (starting)
            finish(false);
        // Indented one level deeper than the innermost open element, as its child.
        indent().append('<').append(name).append('>').append(value).
            append("</").append(name).append('>').append(EOL);
        return this;
    }

    public XmlBuffer text(String name, String value, int flag){
        if (starting)
            finish(false);
        indent().append('<').append(name).append(" Flags=\"").append(Integer.toString(flag)).append('\"').append('>').append(value).
            append("</").append(name).append('>').append(EOL);
        return this;
    }

    public XmlBuffer text(String name, int intValue) {
        return text(name, Integer.toString(intValue));
    }

    public XmlBuffer text(String name, long longValue) {
        return text(name, Long.toString(longValue));
    }

    public XmlBuffer cdata(String name, ByteBuffer data) {
        start(name);
        // Closes the opening tag with '>' so the element always gets a separate end tag, even for
        // empty data.
        finish(false);
        indent().append("<![CDATA[");
        appendHex(data).append("]]>").append(EOL);
        return end();
    }

    public String toString() {
        return sb.toString();
    }

    private void finish(boolean close) {
        if (close) {
            sb.append("/>");
        } else {
            sb.append('>');
        }
        sb.append(EOL);
        starting = false;
    }

    private StringBuffer indent() {
        int count = elements.size();
        while (count-- > 0) {
            sb.append("  ");
        }
        return sb;
    }

    private StringBuffer appendHex(ByteBuffer bb) {
        // Slicing leaves the caller's buffer position unchanged.
        bb = bb.slice();
        while (bb.hasRemaining()) {
            int b = bb.get();
            // Pads each byte to two hex digits, so 0x0A becomes "0a".
            if ((b & 0xff) < 0x10)
                sb.append('0');
            sb.append(Integer.toHexString(b & 0xff));
        }
        return sb;
    }

}
