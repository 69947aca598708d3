// Stand-in for the host server's time service (weblogic.time.common).
package weblogic.time.common;

public interface Schedulable {
	/** The time (ms) of the next run after {@code time}. */
	long schedule(long time);
}
