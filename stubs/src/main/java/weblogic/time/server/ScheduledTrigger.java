// Stand-in for the host server's time service (weblogic.time.server).
package weblogic.time.server;

import java.util.Timer;
import java.util.TimerTask;

import weblogic.time.common.Schedulable;
import weblogic.time.common.TimeTriggerException;
import weblogic.time.common.Triggerable;

/**
 * Runs the triggerable at the times the schedulable names, each time asking for the next one,
 * on one shared daemon timer thread.
 */
public class ScheduledTrigger {
	private static final Timer TIMER = new Timer("ScheduledTrigger", true);

	private final Schedulable schedulable;
	private final Triggerable triggerable;

	public ScheduledTrigger(Schedulable schedulable, Triggerable triggerable) {
		this.schedulable = schedulable;
		this.triggerable = triggerable;
	}

	public void schedule() throws TimeTriggerException {
		long now = System.currentTimeMillis();
		long next = schedulable.schedule(now);
		if (next < 0) {
			throw new TimeTriggerException("No next time after " + now);
		}
		TIMER.schedule(new TimerTask() {
			public void run() {
				triggerable.trigger(schedulable);
				try {
					schedule();
				} catch (TimeTriggerException e) {
					// no further run
				}
			}
		}, Math.max(0, next - now));
	}
}
