package weblogic.sip.storage;

/**
 * Statistics gathered for one put into a store; created by the store itself
 * (Store.createCallStateStatistics) and handed back to it with the put.
 */
public interface CallStateStatistics {
}
