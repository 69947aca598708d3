package weblogic.sip.storage;

/**
 * Handles the call states whose timers a store found due; a store reaches it through
 * Store.StoreContainer.getTimerProcessor.
 */
public interface TimerProcessor {
}
