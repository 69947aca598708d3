package com.bea.wcp.sip.util.latency;

/**
 * The times of one received message on its way through the engine, in nanoseconds from its
 * arrival: until its call state was locked, until it was unlocked again, and the time spent
 * inspecting it. Logged by {@link LatencyLogger} when the call state is unlocked.
 */
public final class Latency {

    private final String summary;
    private final long received = System.nanoTime();
    private long locked = -1;
    private long unlocked = -1;
    private long inspected;
    private long dataSize = -1;
    private int status;

    public Latency(String summary) {
        this.summary = summary;
    }

    public void callStateLocked() {
        locked = System.nanoTime() - received;
    }

    public void callStateUnlocked() {
        unlocked = System.nanoTime() - received;
        LatencyLogger.log(this);
    }

    public void inspected(long nanos) {
        inspected += nanos;
    }

    public void setDataSize(long size) {
        dataSize = size;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return summary + (status != 0 ? " status=" + status : "") + " locked=" + locked / 1000 + "us unlocked="
                + unlocked / 1000 + "us inspected=" + inspected / 1000 + "us" + (dataSize != -1 ? " size=" + dataSize : "");
    }
}
