/*
 * Keys expose a long-array id and choose a partition for a given partition count.
 */
package weblogic.sip.storage;

public interface Key {

	public long[] getId();

	public int partition(int numPartitions);
}
