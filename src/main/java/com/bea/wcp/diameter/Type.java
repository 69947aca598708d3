/*
 * Defines the Diameter AVP data types as singleton anonymous subclasses of one abstract codec. For
 * each type, validate turns an accepted Java value into its canonical form or returns null, decode
 * reads an AVP payload buffer, and encode appends the value to a buffer obtained from
 * DataUtils.alloc. The constructor runs validate on each type's default, so every type carries a
 * canonical dummy value. ADDRESS, TIME, GROUPED, BYTES and TIME_BYTES are built in the static
 * block after the local host address is resolved.
 */
package com.bea.wcp.diameter;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Date;

public abstract class Type {
   private final String name;
   /**
    * Holds the validated form of the constructor's default, so it is already canonical; FLOAT64
    * stores Double 0.0 from the Float passed in.
    */
   private final Object dummyValue;
   final long MSB_SET_UNSIGNED_32_2 = 4294967296L;
   public static final Type INTEGER32 = new Type("Integer32", 0) {
      public Integer validate(Object obj) {
         if (obj instanceof Integer) {
            return (Integer)obj;
         } else {
            return obj instanceof Enumerated ? ((Enumerated)obj).intValue() : null;
         }
      }

      // getInt(0) reads at absolute index 0, not at the position, so the payload must start at
      // index 0 and be exactly 4 bytes. Each fixed-width decode below has the same rule.
      public Integer decode(Avp avp, ByteBuffer bb) throws AvpException {
         if (bb.remaining() != 4) {
            throw AvpException.invalidAvpLength(avp);
         } else {
            return bb.getInt(0);
         }
      }

      public ByteBuffer encode(ByteBuffer bb, Object value) {
         return DataUtils.alloc(bb, 4).putInt((Integer)value);
      }
   };
   /**
    * Values are held as Long so the full unsigned 32-bit range fits; an Integer is widened with
    * its sign.
    */
   public static final Type UNSIGNED32 = new Type("Unsigned32", 0) {
      public Long validate(Object obj) {
         if (obj instanceof Long) {
            return (Long)obj;
         } else if (obj instanceof Integer) {
            long val = (long)(Integer)obj;
            return val;
         } else {
            return obj instanceof Enumerated ? (long)((Enumerated)obj).intValue() : null;
         }
      }

      public Long decode(Avp avp, ByteBuffer bb) throws AvpException {
         if (bb.remaining() != 4) {
            throw AvpException.invalidAvpLength(avp);
         } else {
            int intValue = bb.getInt(0);
            long longValue = (long)intValue;
            // Example: bytes FF FF FF FF read as -1, and adding 2^32 gives 4294967295.
            if (intValue < 0) {
               longValue += 4294967296L;
            }

            return longValue;
         }
      }

      public ByteBuffer encode(ByteBuffer bb, Object value) {
         // intValue keeps the low 32 bits, so 4294967295L is written as FF FF FF FF.
         return DataUtils.alloc(bb, 4).putInt(((Long)value).intValue());
      }
   };
   public static final Type INTEGER64 = new Type("Integer64", 0) {
      public Long validate(Object obj) {
         if (obj instanceof Long) {
            return (Long)obj;
         } else if (obj instanceof Integer) {
            long val = (long)(Integer)obj;
            return val;
         } else {
            return obj instanceof Enumerated ? (long)((Enumerated)obj).intValue() : null;
         }
      }

      public Long decode(Avp avp, ByteBuffer bb) throws AvpException {
         if (bb.remaining() != 8) {
            throw AvpException.invalidAvpLength(avp);
         } else {
            return bb.getLong(0);
         }
      }

      public ByteBuffer encode(ByteBuffer bb, Object value) {
         return DataUtils.alloc(bb, 8).putLong((Long)value);
      }
   };
   /**
    * Values are held as BigInteger so the full unsigned 64-bit range fits.
    */
   public static final Type UNSIGNED64 = new Type("Unsigned64", 0) {
      public BigInteger validate(Object obj) {
         if (obj instanceof BigInteger) {
            return (BigInteger)obj;
         } else if (obj instanceof Long) {
            return BigInteger.valueOf((Long)obj);
         } else {
            return obj instanceof Integer ? BigInteger.valueOf((long)(Integer)obj) : null;
         }
      }

      public BigInteger decode(Avp avp, ByteBuffer bb) throws AvpException {
         if (bb.remaining() != 8) {
            throw AvpException.invalidAvpLength(avp);
         } else {
            Long longValue = bb.getLong(0);
            BigInteger retval = BigInteger.valueOf(longValue);
            // A negative long has its top bit set; its bytes are read again with signum 1, so the
            // result is non-negative.
            if (longValue < 0L) {
               retval = new BigInteger(1, DataUtils.longToByteArray(longValue));
            }

            return retval;
         }
      }

      public ByteBuffer encode(ByteBuffer bb, Object value) {
         // longValue keeps the low 64 bits, so 2^64 - 1 is written as -1L and decodes back to 2^64
         // - 1 through the branch above.
         return DataUtils.alloc(bb, 8).putLong(((BigInteger)value).longValue());
      }
   };
   /**
    * Only Float is accepted; a Double is rejected rather than narrowed.
    */
   public static final Type FLOAT32 = new Type("Float32", 0.0F) {
      public Float validate(Object obj) {
         return obj instanceof Float ? (Float)obj : null;
      }

      public Float decode(Avp avp, ByteBuffer bb) throws AvpException {
         if (bb.remaining() != 4) {
            throw AvpException.invalidAvpLength(avp);
         } else {
            return bb.getFloat(0);
         }
      }

      public ByteBuffer encode(ByteBuffer bb, Object value) {
         return DataUtils.alloc(bb, 4).putFloat((Float)value);
      }
   };
   public static final Type FLOAT64 = new Type("Float64", 0.0F) {
      public Double validate(Object obj) {
         if (obj instanceof Double) {
            return (Double)obj;
         } else {
            // A Float is widened to Double, which is how this type's Float default passes
            // validation.
            return obj instanceof Float ? (double)(Float)obj : null;
         }
      }

      public Double decode(Avp avp, ByteBuffer bb) throws AvpException {
         if (bb.remaining() != 8) {
            throw AvpException.invalidAvpLength(avp);
         } else {
            return bb.getDouble(0);
         }
      }

      public ByteBuffer encode(ByteBuffer bb, Object value) {
         return DataUtils.alloc(bb, 8).putDouble((Double)value);
      }
   };
   public static final Type STRING = new Type("String", "") {
      public String validate(Object obj) {
         return obj instanceof String ? (String)obj : null;
      }

      public String decode(Avp avp, ByteBuffer bb) throws AvpException {
         // Reading from a slice leaves the caller's buffer position unchanged.
         bb = bb.slice();
         byte[] b = new byte[bb.remaining()];
         bb.get(b);

         try {
            return new String(b, "UTF8");
         } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF8 decoder not found");
         } catch (Throwable e) {
            throw AvpException.invalidAvpValue(avp);
         }
      }

      public ByteBuffer encode(ByteBuffer bb, Object value) {
         byte[] b;
         try {
            b = ((String)value).getBytes("UTF8");
         } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF8 decoder not found");
         }

         // The length written is the UTF-8 byte count, not the character count; "é" takes 2 bytes.
         return DataUtils.alloc(bb, b.length).put(b);
      }
   };
   private static final short IANA_IPV4 = 1;
   private static final short IANA_IPV6 = 2;
   private static final InetAddress LOCAL_HOST;
   public static final Type ADDRESS;
   private static final long secondsFrom1900To1970 = 2208988800L;
   public static final Type TIME;
   public static final Type GROUPED;
   public static final Type BYTES;
   public static final Type TIME_BYTES;

   /**
    * Family 1 (IPv4) needs exactly 4 address bytes, and family 2 (IPv6) exactly 16; any other
    * family is rejected.
    */
   private static boolean isValidAddress(int type, int len) {
      switch(type) {
      case 1:
         return len == 4;
      case 2:
         return len == 16;
      default:
         return false;
      }
   }

   Type(String name, Object dummyValue) {
      this.name = name;
      // Calls the subclass's validate during construction; those methods use no instance state, so
      // this is sound. A default that fails its own validation aborts class initialization.
      this.dummyValue = this.validate(dummyValue);
      if (this.dummyValue == null) {
         throw new AssertionError();
      }
   }

   public abstract Object validate(Object obj);

   public abstract Object decode(Avp avp, ByteBuffer bb) throws AvpException;

   public abstract ByteBuffer encode(ByteBuffer bb, Object value);

   public final Object getDummyValue() {
      return this.dummyValue;
   }

   public String toString() {
      return this.name;
   }

   static {
      try {
         // Used only as ADDRESS's default value; if the local host cannot be resolved, class
         // initialization fails.
         LOCAL_HOST = InetAddress.getLocalHost();
      } catch (UnknownHostException e) {
         throw new AssertionError(e);
      }

      ADDRESS = new Type("Address", LOCAL_HOST) {
         public InetAddress validate(Object obj) {
            return obj instanceof InetAddress ? (InetAddress)obj : null;
         }

         public InetAddress decode(Avp avp, ByteBuffer bb) throws AvpException {
            bb = bb.slice();
            // Arguments are evaluated left to right, so getShort consumes the 2-byte family before
            // remaining() measures the address bytes.
            if (!Type.isValidAddress(bb.getShort(), bb.remaining())) {
               throw AvpException.invalidAvpValue(avp);
            } else {
               byte[] b = new byte[bb.remaining()];
               bb.get(b);

               try {
                  return InetAddress.getByAddress(b);
               } catch (UnknownHostException e) {
                  // getByAddress rejects only illegal lengths, and the length has already been
                  // checked.
                  throw new AssertionError(e);
               }
            }
         }

         public ByteBuffer encode(ByteBuffer bb, Object value) {
            byte[] b = ((InetAddress)value).getAddress();
            bb = DataUtils.alloc(bb, 2 + b.length);
            // The family comes from the address class; an IPv4 address produces 2 + 4 = 6 bytes.
            bb.putShort((short)(value instanceof Inet6Address ? 2 : 1));
            return bb.put(b);
         }
      };
      TIME = new Type("Time", new Date(0L)) {
         public Date validate(Object obj) {
            return obj instanceof Date ? (Date)obj : null;
         }

         public Date decode(Avp avp, ByteBuffer bb) throws AvpException {
            if (bb.remaining() != 4) {
               throw AvpException.invalidAvpLength(avp);
            } else {
               // The payload counts seconds since 1900 as unsigned 32 bits. Example: 2208988800
               // reads as the int -2085978496, becomes 2208988800 again after adding 2^32, and
               // minus the 1900-to-1970 offset gives 0, which is Date(0).
               int ntpSeconds = bb.getInt(0);
               long seconds;
               if (ntpSeconds < 0) {
                  seconds = 4294967296L + (long)ntpSeconds;
               } else {
                  seconds = (long)ntpSeconds;
               }

               return new Date((seconds - 2208988800L) * 1000L);
            }
         }

         public ByteBuffer encode(ByteBuffer bb, Object value) {
            // Milliseconds are truncated to whole seconds. The int cast keeps the low 32 bits, so
            // Date(0) is written as -2085978496, whose unsigned value is 2208988800.
            long seconds1970ToDate = ((Date)value).getTime() / 1000L;
            int timeVal = (int)(seconds1970ToDate + 2208988800L);
            return DataUtils.alloc(bb, 4).putInt(Integer.valueOf(timeVal));
         }
      };
      GROUPED = new Type("Grouped", new AvpList()) {
         public AvpList validate(Object obj) {
            if (obj instanceof AvpList) {
               return (AvpList)obj;
            } else {
               // A bare Avp array is wrapped in a new AvpList.
               return obj instanceof Avp[] ? new AvpList((Avp[])obj) : null;
            }
         }

         public AvpList decode(Avp avp, ByteBuffer bb) throws AvpException {
            bb = bb.slice();
            AvpList avps = new AvpList();

            try {
               avps.decode(bb);
            } catch (BufferUnderflowException e) {
               throw AvpException.invalidAvpLength(avp);
            }

            // Leftover bytes after the last AVP mean the grouped length disagrees with its
            // contents.
            if (bb.hasRemaining()) {
               throw AvpException.invalidAvpLength(avp);
            } else {
               return avps;
            }
         }

         public ByteBuffer encode(ByteBuffer bb, Object value) {
            return ((AvpList)value).encode(bb);
         }
      };
      BYTES = new Type("Data", new byte[0]) {
         public ByteBuffer validate(Object obj) {
            if (obj instanceof ByteBuffer) {
               // A slice shares the caller's bytes but has its own position and limit, so later
               // moves of the caller's buffer do not change the stored value.
               return ((ByteBuffer)obj).slice();
            } else {
               return obj instanceof byte[] ? ByteBuffer.wrap((byte[])obj) : null;
            }
         }

         public ByteBuffer decode(Avp avp, ByteBuffer bb) {
            // The payload is returned as a read-only view with no length check; any size is a
            // valid Data value.
            return bb.asReadOnlyBuffer();
         }

         public ByteBuffer encode(ByteBuffer bb, Object value) {
            ByteBuffer bytes = (ByteBuffer)value;
            // Putting a slice copies the remaining bytes without moving the stored buffer's own
            // position, so the same value can be encoded again.
            return DataUtils.alloc(bb, bytes.remaining()).put(bytes.slice());
         }
      };
      TIME_BYTES = new Type("TIME_BYTES", new byte[4]) {
         public Object validate(Object obj) {
            // Only exactly 4 bytes are accepted, whether given as a ByteBuffer or as a byte array.
            if (!(obj instanceof ByteBuffer) || ((ByteBuffer)obj).remaining() != 4) {
               return obj instanceof byte[] && ((byte[])obj).length == 4 ? ByteBuffer.wrap((byte[])obj) : null;
            } else {
               return ((ByteBuffer)obj).slice();
            }
         }

         public Object decode(Avp avp, ByteBuffer bb) throws AvpException {
            // Unlike validate, decode does not check that the payload is 4 bytes.
            return bb.asReadOnlyBuffer();
         }

         public ByteBuffer encode(ByteBuffer bb, Object value) {
            ByteBuffer bytes = (ByteBuffer)value;
            return DataUtils.alloc(bb, bytes.remaining()).put(bytes.slice());
         }
      };
   }
}
