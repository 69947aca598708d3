package com.bea.wcp.diameter;

import com.bea.wcp.diameter.i18n.CoreLogger;
import com.bea.wcp.diameter.util.Debug;

import java.io.IOException;
import java.util.TimerTask;

/**
 * The device watchdog of one peer (RFC 3539). While the connection is up, a DWR is sent when Tw
 * (the peer table's watchdog timeout) passes without traffic from the peer; if that DWR gets no
 * answer within another Tw the peer is closed. Any message from the peer resets the timer.
 * <p>
 * Ticks come from the peer table's timer once a second, and every method runs under the
 * peer's monitor.
 */
final class Watchdog {

    /**
     * The watchdog states. DOWN is both the initial state and the state after the connection is
     * lost.
     */
    enum State {
        DOWN, OKAY, SUSPECT;

        void rcvNonDWA(Watchdog wd) {
            wd.traffic();
        }

        void rcvDWA(Watchdog wd, Answer ans) {
            wd.traffic();
        }
    }

    private final Peer peer;
    private State state = State.DOWN;
    private TimerTask task;
    /** Time (ms) when Tw expires. */
    private long deadline;

    Watchdog(Peer peer) {
        this.peer = peer;
    }

    State getState() {
        return state;
    }

    /**
     * Starts the ticks. Harmless when already started, and a no-op while the peer table is not
     * running.
     */
    void start() {
        if (task == null) {
            task = peer.getNode().getPeerTable().scheduleWatchdogTick(peer);
        }
    }

    void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** The connection to the peer is open. */
    void connUp() {
        setState(State.OKAY);
        setTimer();
    }

    /** The connection to the peer is gone. */
    void connDown() {
        setState(State.DOWN);
    }

    void tick() {
        if (state == State.DOWN || System.currentTimeMillis() < deadline || !peer.isOpen()) {
            return;
        }
        if (state == State.OKAY) {
            try {
                peer.sndDWR();
                setState(State.SUSPECT);
                setTimer();
            } catch (IOException e) {
                Debug.debug("Failed to send DWR", e);
                CoreLogger.logClosingPeerWatchdog(peer.getHost());
                peer.close();
            }
        } else {
            // SUSPECT: the DWR sent one Tw ago has not been answered
            CoreLogger.logClosingPeerWatchdog(peer.getHost());
            peer.close();
        }
    }

    private void traffic() {
        synchronized (peer) {
            if (state == State.SUSPECT) {
                setState(State.OKAY);
            }
            if (state == State.OKAY) {
                setTimer();
            }
        }
    }

    private void setTimer() {
        deadline = System.currentTimeMillis()
            + peer.getNode().getPeerTable().getWatchdogTimeout() * 1000L;
    }

    private void setState(State s) {
        if (s != state) {
            CoreLogger.logPeerWatchdogStateChanged(peer.getHost(), state.toString(), s.toString());
            state = s;
        }
    }
}
