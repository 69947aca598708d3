package com.bea.wcp.diameter;

import com.bea.wcp.diameter.util.XmlBuffer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Single attribute-value pair as used in Diameter protocol. A container for an AVP value of arbitrary type and its
 * associated metadata.
 *
 */
public final class Avp implements Serializable {
  /**
   * This is read once at class load and is on unless the property is "false". When off, validate
   * skips the mandatory-flag rules of predefined attributes.
   */
  private static boolean VALIDATE_MANDATORY_FLAGS = Boolean.parseBoolean(System.getProperty("diameter.validate.manadatory_flags", "true"));

  /** Attribute metadata. */
  private transient Attribute attr;
  /** Data, unless parsed. */
  private ByteBuffer bytes;
  /** Parsed value, or null if not yet validated. */
  private Object value;

  private static final int HEADER_LEN = 8;
  private static final int LENGTH_POS = 5;

  /** Creates an AVP for given attribute and value. */
  public Avp(Attribute attr, Object value) {
    this.attr = attr;
    setValue(value);
  }

  /** Creates an AVP for given attribute and value. */
  public Avp(String name, Object value) {
    this.attr = Attribute.getByName(name);
    if (this.attr == null)
      throw new IllegalArgumentException("Unknown attribute '" + name + "'");
    setValue(value);
  }

  public Avp(Avp avp) {
    this.attr = avp.attr;
    this.bytes = avp.bytes;
    this.value = avp.value;
  }

  /** Decodes AVP data from a byte buffer. Header, vendor Id, and padding are removed. */
  private Avp(ByteBuffer bb) {
    int code = bb.getInt();
    int flags = bb.get();
    // The 3-byte length field counts the whole AVP including its header, so subtracting 8 leaves
    // the data length. For example, a length of 12 without the vendor bit gives 4 data bytes, and
    // with the vendor bit set the 4-byte vendor Id is taken off as well.
    int len = DataUtils.getInt3(bb) - HEADER_LEN;
    int vendorId = 0;
    if ((flags & 0x80) != 0) { // vendor-specific bit
      vendorId = bb.getInt();
      len -= 4;
    }
    this.attr = new Attribute(code, vendorId, flags);
    try {
      // The slice starts at the data, and its limit hides the bytes that follow. A limit or
      // position past the available data throws IllegalArgumentException, which is rethrown as
      // BufferUnderflowException so truncated input fails like any other short read.
      this.bytes = (ByteBuffer) bb.slice().limit(len);
      DataUtils.align(bb.position(bb.position() + len));
    }
    catch (IllegalArgumentException e) {
      throw new BufferUnderflowException();
    }
  }

  static Avp decode(ByteBuffer bb) {
    return new Avp(bb);
  }

  /** Encodes AVP into buffer. */
  ByteBuffer encode(ByteBuffer bb) {
    int pos = bb.position();
    // alloc may hand back a different buffer, so the returned reference must be used. The extra 4
    // bytes cover a possible vendor Id.
    bb = DataUtils.alloc(bb, HEADER_LEN + 4); // 4 spare bytes for vendorId
    bb.putInt(attr.getCode())
            .put((byte) attr.getFlags());
    // This is a placeholder for the length, filled in at the end once the size is known.
    // LENGTH_POS 5 is just after the 4-byte code and the 1-byte flags.
    DataUtils.putInt3(bb, 0); // will update later
    if (attr.isVendorSpecific()) bb.putInt(attr.getVendorId());
    // Undecoded data is copied as received, and slice leaves the position of bytes untouched so
    // the AVP can be encoded again.
    if (bytes != null)
      bb = DataUtils.alloc(bb, bytes.remaining()).put(bytes.slice());
    else
      bb = attr.getType().encode(bb, value);
    // The length runs from the start of this AVP to the end of its data, including the header and
    // vendor Id but not the padding added by align below.
    DataUtils.putInt3(bb, pos + LENGTH_POS, bb.position() - pos);
    return (ByteBuffer) DataUtils.align(bb);
  }

  /** Validates that the current AVP comforms to the attribute's definition. */
  public void validate() throws AvpException {
    // A non-null value means the AVP was already parsed or was set through setValue, so it is
    // returned early and not re-checked. AVPs built from values therefore never go through the
    // flag checks.
    if (value != null) return;

    // lookup predefined attribute for given (code, vendorId)
    Attribute predefined = Attribute.getByCode(attr.getCode(), attr.getVendorId());

    // check for mandatory flag:
    // - if predefined - must satisfy the predefined attribute's rule
    // - if not predefined - must not be set
    if (predefined != null) {
      if (VALIDATE_MANDATORY_FLAGS) {

        // the mandatory flag rule is kept in bits 16-17 of the predefined attribute's flags
        int mandatoryFlagRule = predefined.getFlags() & 0x30000;
        switch (mandatoryFlagRule) {
          case 0x10000:
            // must be set
            if (!attr.isMandatory()) throw new AvpException(ResultCode.INVALID_AVP_BITS, this);

            break;
          case 0x20000:
            // must not be set
            if (attr.isMandatory()) throw new AvpException(ResultCode.INVALID_AVP_BITS, this);

            break;
          case 0x30000:
            break; // skip validation
          default:
            // must match the predefined attribute
            if (attr.isMandatory() != predefined.isMandatory()) throw new AvpException(ResultCode.INVALID_AVP_BITS, this);
        }
      }
      // From here on getAttribute returns the predefined definition with its flags and type, not
      // the Attribute built from the received header.
      attr = predefined; // use predefined attribute
    } else if (attr.isMandatory()) {
      // unknown mandatory attribute
      throw new AvpException(ResultCode.AVP_UNSUPPORTED, this);
    }

    // parse value
    decodeValue();
    // Children are validated recursively, so any invalid nested AVP fails the whole group.
    if (attr.getType() == Type.GROUPED) {
      for (Avp a : getAvpList()) {
        a.validate();
      }
    }
  }

  private void decodeValue() throws AvpException {
    this.value = attr.getType().decode(this, bytes);
  }

  /** Checks if AVP has been validated. */
  public boolean isValidated() {
    return value != null;
  }

  /** Gets the attribute definition. */
  public Attribute getAttribute() {
    return attr;
  }

  /** Gets the attribute code. */
  public int getCode() {
    return attr.getCode();
  }

  /** Checks if the AVP is vendor specific. */
  public boolean isVendorSpecific() {
    return attr.isVendorSpecific();
  }

  public boolean isGrouped() {
    return attr.isGrouped();
  }

  /** Gets the AVP value. */
  public Object getValue() {
    return value;
  }

  /** Replaces AVP's value. */
  public void setValue(Object value) {
    if (value == null) throw new NullPointerException();
    value = attr.getType().validate(value);
    if (value == null)
      throw new IllegalArgumentException("Value inappropriate for AVP type");
    // Stale raw bytes are dropped so encode writes the new value.
    this.bytes = null;
    this.value = value;
  }

  /** Gets the value in Integer32 format. */
  public int getInt() {
    checkType(Type.INTEGER32);
    return ((Integer) getValue()).intValue();
  }

  /** Gets the value in Unsigned32 format. */
  public Long getUnsigned32() {
    checkType(Type.UNSIGNED32);
    return (Long) getValue();
  }

  /** Gets the value in Integer64 format. */
  public long getLong() {
    checkType(Type.INTEGER64);
    return ((Long) getValue()).longValue();
  }

  /** Gets the value in Unsigned64 format. */
  public BigInteger getUnsigned64() {
    checkType(Type.UNSIGNED64);
    return (BigInteger) getValue();
  }

  /** Gets the value in String format. */
  public String getString() {
    checkType(Type.STRING);
    return (String) getValue();
  }

  /** Gets the value in Address format. */
  public InetAddress getAddress() {
    checkType(Type.ADDRESS);
    return (InetAddress) getValue();
  }

  /** Gets the value as byte buffer. */
  public ByteBuffer getBytes() {
    checkType(Type.BYTES, Type.TIME_BYTES);
    return (ByteBuffer) getValue();
  }

  /** Gets grouped AVP attributes. */
  public AvpList getAvpList() {
    checkType(Type.GROUPED);
    return (AvpList) getValue();
  }

  /** Gets the value in Time format. */
  public Date getDate() {
    checkType(Type.TIME);
    return (Date) getValue();
  }

  /**
   * Throws unless the attribute type matches one of the given types. Before validate, value is
   * null, so getInt throws NullPointerException and the other getters return null.
   */
  private void checkType(Type ... types) {
    boolean isType = false;
    for (Type t : types) {
      if (attr.getType() == t) {
        isType = true;
        break;
      }
    }
    if (!isType)
      throw new UnsupportedOperationException("Method call inappropriate for AVP type");
  }

  @Override
  public int hashCode() {
    return attr.hashCode() ^ getValue().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || !(obj instanceof Avp)) return false;
    Avp avp = (Avp) obj;
    // Attributes are compared by identity. A decoded AVP matches only after validate has swapped
    // in the shared predefined instance. Both methods need a non-null value.
    return (this.attr == avp.attr) && getValue().equals(avp.getValue());
  }

  @Override
  public String toString() {
    return appendXml(new XmlBuffer()).toString().trim();
  }

  /** Encode as an XML element. */
  public XmlBuffer appendXml(XmlBuffer xb) {
    String name = attr.getName();
    if (name == null)
      name = "Unknown-" + attr.getCode();
    if (this.value == null)
      return xb.text(name, "N/A");
    Object value = getValue();
    if (isGrouped())
      return getAvpList().appendXml(xb.start(name)).end();
    if (value instanceof ByteBuffer)
      return xb.cdata(name, (ByteBuffer) value);
    return xb.text(name, value.toString(), attr.getFlags());
  }

  private void writeObject(ObjectOutputStream os) throws IOException {
    ByteBuffer bb = ByteBuffer.allocate(20);
    bb = encode(bb);
    bb.flip();

    // This records whether the value had been parsed, so readObject knows whether to validate
    // again.
    os.writeBoolean(value != null);
    os.writeInt(bb.limit());
    os.write(bb.array());
  }

  private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
    boolean isDecoded = is.readBoolean();
    int length = is.readInt();
    byte[] readBytes = new byte[length];
    is.readFully(readBytes);
    ByteBuffer bb = ByteBuffer.wrap(readBytes);

    // attr is transient, so it is rebuilt from the encoded header.
    Avp newAvp = decode(bb);
    this.attr = newAvp.attr;
    this.bytes = newAvp.bytes;
    this.value = null;

    // Re-validating restores the parsed value and predefined attribute. Failures become
    // IOException, the only checked exception readObject may throw.
    if (isDecoded) {
      try {
        validate();
      } catch (Exception e) {
        throw new IOException(e.getMessage());
      }
    } else {
      int code = attr.getCode();
      int vendorId = attr.getVendorId();
      // Unparsed AVPs still need a known attribute, otherwise deserialization fails.
      this.attr = Attribute.getByCode(code, vendorId);
      if (this.attr == null)
        throw new IOException("Attribute not found (code = " + code + " , vendor = " + vendorId);
    }
  }
}
