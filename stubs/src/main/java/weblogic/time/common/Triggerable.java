// Stand-in for the host server's time service (weblogic.time.common).
package weblogic.time.common;

public interface Triggerable {
	void trigger(Schedulable scheduler);
}
