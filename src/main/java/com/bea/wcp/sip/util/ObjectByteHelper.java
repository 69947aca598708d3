package com.bea.wcp.sip.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Turns a serializable object into bytes and back. Classes are resolved through the thread's
 * context class loader first, so a caller can read objects of an application (or application
 * router) by setting that loader around {@link #toObject(byte[])}.
 */
public final class ObjectByteHelper {
    private ObjectByteHelper() {
    }

    public static byte[] toBytes(Object obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        try {
            out.writeObject(obj);
        } finally {
            out.close();
        }
        return bos.toByteArray();
    }

    public static Object toObject(byte[] bytes) throws IOException, ClassNotFoundException {
        return toObject(bytes, null);
    }

    /** As {@link #toObject(byte[])}, reading only the classes that filter allows (all when null). */
    public static Object toObject(byte[] bytes, ObjectInputFilter filter) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ContextObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            if (filter != null)
                in.setObjectInputFilter(filter);
            return in.readObject();
        } finally {
            in.close();
        }
    }

    private static final class ContextObjectInputStream extends ObjectInputStream {
        ContextObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl != null) {
                try {
                    return Class.forName(desc.getName(), false, cl);
                } catch (ClassNotFoundException e) {
                    // not visible to the context loader: fall back to the default lookup
                }
            }
            return super.resolveClass(desc);
        }
    }
}
