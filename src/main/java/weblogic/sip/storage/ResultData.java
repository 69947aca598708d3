/*
 * Holds one stored entry read for a key: its bytes, version, lock id, site byte and the stale and
 * owner flags. Only the bytes can change after construction; they can be cleared or replaced, and
 * toString reports size 0 once they are null. A static check decides whether a cached copy still
 * matches the stored version.
 */
package weblogic.sip.storage;

import java.io.Serializable;

public class ResultData implements Serializable {

	private final Key key;
	private byte[] bytes;
	private final int version;
	private final boolean stale;
	private final boolean wasOwner;
	private final int lockId;
	private final byte site;

	public ResultData(Key key, byte[] bytes, int version, boolean stale,
			boolean wasOwner, int lockId, byte site) {
		this.key = key;
		this.bytes = bytes;
		this.version = version;
		this.stale = stale;
		this.lockId = lockId;
		this.wasOwner = wasOwner;
		this.site = site;
	}

	public Key getKey() {
		return key;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int getVersion() {
		return version;
	}

	public void clearBytes() {
		bytes = null;

	}

	public boolean isStale() {
		return stale;
	}

	public boolean wasOwner() {
		return wasOwner;
	}

	public int getLockId() {
		return lockId;
	}

	public byte getSite() {
		return site;
	}

	public String toString() {
		return "{key=" + key + ",version=" + version + ",lockId=" + lockId
				+ ",size=" + (bytes == null ? 0 : bytes.length) + ",stale="
				+ stale + ",wasOwner=" + wasOwner + "}";
	}

	public void replaceBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * Example: cache 7, store 7, owner true gives true; cache 7, store 8 gives false, and wasOwner
	 * false always gives false.
	 */
	public static boolean isCacheValid(int cacheVersion, int storeVersion,
			boolean wasOwner) {
		// -1 marks a cache entry without a version
		return wasOwner && cacheVersion != -1
				&& cacheVersion == storeVersion;
	}
}
