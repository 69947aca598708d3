/*
 * Writes collections to an ObjectOutput as a two-byte element count followed by the elements, and
 * reads them back into a map, list or set of a chosen type. A write and its read must use the same
 * layout: maps alternate key and value, lists and sets write bare elements. Separate helpers turn
 * a whole Serializable object into a byte array and back through Java serialization.
 */
package com.bea.wcp.sip.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SerializationUtils {
    public static void writeMap(Map map, ObjectOutput out) throws IOException {
        // A null map and an empty map both write a count of 0, so a reader cannot tell them apart.
        int size = map == null ? 0 : map.size();
        // The count takes two bytes, so it holds sizes up to 32767 intact; readers get it back
        // with readShort.
        out.writeShort(size);
        if (size == 0) return; 

        Set<Map.Entry> set = map.entrySet();
        for (Map.Entry entry : set) {
            out.writeObject(entry.getKey());
            out.writeObject(entry.getValue());
        }
    }

    /**
     * Entries are added into the map passed in, keeping whatever it already holds. A new HashMap
     * is created only when the count is non-zero and the argument is null. On a count of 0 the
     * argument comes back unchanged, which may be null.
     */
    public static <E, T> HashMap<E, T> readHashMap(HashMap<E, T> map, ObjectInput in) throws IOException, ClassNotFoundException {
        short size = in.readShort();
        if (size == 0) return map;
        if (map == null) map = new HashMap<E, T>();

        E key;
        for (int i = 0; i < size; ++i) {
            // The key is read before its value, matching the order in which writeMap wrote them.
            // The casts are unchecked, so a wrong element type shows up only later, when the
            // caller uses the element.
            key = (E) in.readObject();
            map.put(key, (T) in.readObject());
        }
        return map;
    }

    /**
     * Follows the same rules as readHashMap, but keys go into a TreeMap, so they must be mutually
     * comparable.
     */
    public static <E, T> TreeMap<E, T> readTreeMap(TreeMap<E, T> map, ObjectInput in) throws IOException, ClassNotFoundException {
        short size = in.readShort();
        if (size == 0) return map;
        if (map == null) map = new TreeMap<E, T>();

        E key;
        for (int i = 0; i < size; ++i) {
            key = (E) in.readObject();
            map.put(key, (T) in.readObject());
        }
        return map;
    }

    public static void writeList(List list, ObjectOutput out) throws IOException {
        int size = list == null ? 0 : list.size();
        out.writeShort(size);
        if (size == 0) return;

        for (Object obj : list) {
            out.writeObject(obj);
        }
    }

    /**
     * Elements are inserted at positions 0, 1, 2 and so on, so they land ahead of any existing
     * contents. For example, an existing [x] plus a stream holding [a, b] gives [a, b, x].
     */
    public static <E> ArrayList<E> readArrayList(ArrayList<E> list, ObjectInput in) throws IOException, ClassNotFoundException {
        short size = in.readShort();
        if (size == 0) return list;
        if (list == null) list = new ArrayList<E>();

        for (int i = 0; i < size; ++i)
            list.add(i, (E) in.readObject());

        return list;
    }

    /**
     * Uses the same positional insert as readArrayList, so read elements come before any elements
     * already in the list.
     */
    public static <E> LinkedList<E> readLinkedList(LinkedList<E> list, ObjectInput in) throws IOException, ClassNotFoundException {
        short size = in.readShort();
        if (size == 0) return list;
        if (list == null) list = new LinkedList<E>();

        for (int i = 0; i < size; ++i)
            list.add(i, (E) in.readObject());

        return list;
    }

    public static <E> void writeSet(Set<E> set, ObjectOutput out) throws IOException {
        int size = set == null ? 0 : set.size();
        out.writeShort(size);
        if (size == 0) return;

        for (E entry : set) {
            out.writeObject(entry);
        }
    }

    /**
     * Fills a new HashSet when no set is given, and otherwise adds into the caller's set.
     * Duplicates in the stream collapse, so the size can end up below the count read.
     */
    public static <E> Set<E> readSet(Set<E> set, ObjectInput in) throws IOException, ClassNotFoundException {
        short size = in.readShort();
        if (size == 0) return set;
        if (set == null) set = new HashSet<E>();

        for (int i = 0; i < size; ++i)
            set.add((E) in.readObject());

        return set;
    }

    public static <E> HashSet<E> readHashSet(HashSet<E> hashSet, ObjectInput in) throws IOException, ClassNotFoundException {
        short size = in.readShort();
        if (size == 0) return hashSet;
        if (hashSet == null) hashSet = new HashSet<E>();

        for (int i = 0; i < size; i++) {
            hashSet.add((E) in.readObject());
        }

        return hashSet;
    }

    /**
     * Serialize this object to byte array.
     *
     * @throws IOException
     */
    public static byte[] objectToBytes(Serializable info)
            throws IOException {
        // The stream is closed in the finally block even when writeObject throws.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(bos);
        try {
            os.writeObject(info);
            return bos.toByteArray();
        }
        finally {
            os.close();
        }
    }

    /**
     * De-serialize this object from byte array.
     *
     * @throws ClassNotFoundException
     * @throws IOException
     */
    public static Serializable bytesToObject(byte[] binary) throws ClassNotFoundException, IOException {

        // A null array gives null rather than an exception.
        if (binary == null) return null;

        ByteArrayInputStream bais = new ByteArrayInputStream(binary);
        ObjectInputStream is = new ObjectInputStream(bais);
        try {
            return (Serializable)is.readObject();
        }
        finally {
            is.close();
        }
    }
}
