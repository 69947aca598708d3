package com.bea.wcp.diameter;

import com.bea.wcp.diameter.transport.Connection;
import com.bea.wcp.diameter.util.Debug;

import java.io.IOException;

/**
 * The peer state machine of RFC 3588 section 5.6, with the election of section 5.6.4 and the TLS
 * handshake states that follow the capabilities exchange when TLS is on. Each event method is
 * called with the peer's monitor held and carries out the actions of the current state through
 * the peer. An event that a state does not expect is ignored.
 */
public enum PeerState {

    CLOSED {
        @Override
        public void connCER(Peer p, Peer.CER cer) throws IOException {
            p.rAccept(cer.getConnection());
            if (!p.processCER(cer)) {
                reject(p);
                return;
            }
            p.sndCEA();
            open(p, R_OPEN, R_HANDSHAKE);
        }

        @Override
        public void rcvConnAck(Peer p, Connection c) {
            // The peer was closed while connecting: drop the new connection
            c.close();
        }
    },

    WAIT_CONN_ACK {
        @Override
        public void rcvConnAck(Peer p, Connection c) throws IOException {
            p.iAccept(c);
            p.sndCER();
            p.setState(WAIT_I_CEA);
        }

        @Override
        public void rcvConnNack(Peer p) {
            p.close();
        }

        @Override
        public void connCER(Peer p, Peer.CER cer) throws IOException {
            p.rAccept(cer.getConnection());
            if (!p.processCER(cer)) {
                reject(p);
                return;
            }
            p.setState(WAIT_CONN_ACK_ELECT);
        }
    },

    /** Connecting, while a CER from the same peer waits on a responder connection. */
    WAIT_CONN_ACK_ELECT {
        @Override
        public void rcvConnAck(Peer p, Connection c) throws IOException {
            p.iAccept(c);
            p.sndCER();
            p.elect();
        }

        @Override
        public void rcvConnNack(Peer p) throws IOException {
            p.sndCEA();
            open(p, R_OPEN, R_HANDSHAKE);
        }

        @Override
        public void rPeerDisc(Peer p) {
            p.rDisc();
            p.setState(WAIT_CONN_ACK);
        }
    },

    /** CER sent on the initiator connection, waiting for the CEA. */
    WAIT_I_CEA {
        @Override
        public void rcvCEA(Peer p, Peer.CEA cea) throws IOException {
            p.processCEA(cea);
            if (cea.getResultCode().isSuccess()) {
                open(p, I_OPEN, I_HANDSHAKE);
            } else {
                Debug.debug("CEA from '" + p.getHost() + "' refused the connection: "
                    + cea.getResultCode().getCode());
                p.close();
            }
        }

        @Override
        public void connCER(Peer p, Peer.CER cer) throws IOException {
            p.rAccept(cer.getConnection());
            if (!p.processCER(cer)) {
                reject(p);
                return;
            }
            p.elect();
        }

        @Override
        public void iPeerDisc(Peer p) {
            p.close();
        }
    },

    /** Election lost: waiting for the winner's CEA on the initiator connection. */
    WAIT_RETURNS {
        @Override
        public void rcvCEA(Peer p, Peer.CEA cea) throws IOException {
            p.rDisc();
            p.processCEA(cea);
            if (cea.getResultCode().isSuccess()) {
                open(p, I_OPEN, I_HANDSHAKE);
            } else {
                p.close();
            }
        }

        @Override
        public void iPeerDisc(Peer p) throws IOException {
            p.iDisc();
            p.sndCEA();
            open(p, R_OPEN, R_HANDSHAKE);
        }

        @Override
        public void rPeerDisc(Peer p) {
            p.rDisc();
            p.setState(WAIT_I_CEA);
        }

        @Override
        public void connCER(Peer p, Peer.CER cer) {
            cer.getConnection().close();
        }
    },

    I_OPEN {
        @Override
        public void rcvCER(Peer p, Peer.CER cer) throws IOException {
            p.sndCEA(cer);
        }

        @Override
        public void connCER(Peer p, Peer.CER cer) {
            cer.getConnection().close();
        }

        @Override
        public void iPeerDisc(Peer p) {
            p.close();
        }

        @Override
        public void rPeerDisc(Peer p) {
            p.rDisc();
        }
    },

    R_OPEN {
        @Override
        public void rcvCER(Peer p, Peer.CER cer) throws IOException {
            p.sndCEA(cer);
        }

        @Override
        public void connCER(Peer p, Peer.CER cer) {
            cer.getConnection().close();
        }

        @Override
        public void iPeerDisc(Peer p) {
            p.iDisc();
        }

        @Override
        public void rPeerDisc(Peer p) {
            p.close();
        }
    },

    /** Capabilities exchanged on the initiator connection, TLS handshake in progress. */
    I_HANDSHAKE {
        @Override
        public void rcvHndAck(Peer p) {
            p.setState(I_OPEN);
            p.startWatchdog();
        }

        @Override
        public void rcvHndNack(Peer p) {
            p.close();
        }

        @Override
        public void iPeerDisc(Peer p) {
            p.close();
        }

        @Override
        public void connCER(Peer p, Peer.CER cer) {
            cer.getConnection().close();
        }
    },

    /** Capabilities exchanged on the responder connection, TLS handshake in progress. */
    R_HANDSHAKE {
        @Override
        public void rcvHndAck(Peer p) {
            p.setState(R_OPEN);
            p.startWatchdog();
        }

        @Override
        public void rcvHndNack(Peer p) {
            p.close();
        }

        @Override
        public void rPeerDisc(Peer p) {
            p.close();
        }

        @Override
        public void connCER(Peer p, Peer.CER cer) {
            cer.getConnection().close();
        }
    },

    /** DPR sent, waiting for the DPA or the connection to drop. */
    CLOSING {
        @Override
        public void iPeerDisc(Peer p) {
            p.close();
        }

        @Override
        public void rPeerDisc(Peer p) {
            p.close();
        }

        @Override
        public void connCER(Peer p, Peer.CER cer) {
            cer.getConnection().close();
        }
    };

    /**
     * Enters the open state, or the handshake state when TLS is on (the handshake then runs on
     * the connection and ends in rcvHndAck or rcvHndNack).
     */
    private static void open(Peer p, PeerState open, PeerState handshake) {
        if (p.getNode().isTlsEnabled()) {
            p.setState(handshake);
            p.sndHandshake();
        } else {
            p.setState(open);
            p.startWatchdog();
        }
    }

    /**
     * Answers a CER that found no common application or security with the prepared error CEA
     * and drops the responder connection.
     */
    private static void reject(Peer p) throws IOException {
        try {
            p.sndCEA();
        } finally {
            p.rDisc();
        }
    }

    private void ignored(Peer p, String event) {
        Debug.debug("Peer '" + p.getHost() + "': event " + event + " ignored in state " + this);
    }

    /** The connection to the peer is established (I-Rcv-Conn-Ack). */
    public void rcvConnAck(Peer p, Connection c) throws IOException {
        ignored(p, "Conn-Ack");
    }

    /** The connection to the peer could not be established (I-Rcv-Conn-Nack). */
    public void rcvConnNack(Peer p) throws IOException {
        ignored(p, "Conn-Nack");
    }

    /** A CER arrived on a connection of this peer (R-Rcv-CER). */
    public void rcvCER(Peer p, Peer.CER cer) throws IOException {
        ignored(p, "Rcv-CER");
    }

    /** A new inbound connection from this peer started with a CER (R-Conn-CER). */
    public void connCER(Peer p, Peer.CER cer) throws IOException {
        ignored(p, "Conn-CER");
    }

    /** A CEA arrived (I-Rcv-CEA). */
    public void rcvCEA(Peer p, Peer.CEA cea) throws IOException {
        ignored(p, "Rcv-CEA");
    }

    /** The initiator connection was lost (I-Peer-Disc). */
    public void iPeerDisc(Peer p) throws IOException {
        ignored(p, "I-Peer-Disc");
    }

    /** The responder connection was lost (R-Peer-Disc). */
    public void rPeerDisc(Peer p) throws IOException {
        ignored(p, "R-Peer-Disc");
    }

    /** The TLS handshake succeeded. */
    public void rcvHndAck(Peer p) {
        ignored(p, "Hnd-Ack");
    }

    /** The TLS handshake failed. */
    public void rcvHndNack(Peer p) {
        ignored(p, "Hnd-Nack");
    }
}
