/*
 * Records where an external SIP message first met the server: the remote address, port and
 * transport, the local address and port, and the popped route. The values travel between messages
 * as extra headers. withdraw reads and strips these headers from an incoming message, and deposit
 * writes them onto an outgoing one. Getters return a recorded value when one exists. Otherwise
 * they fall back to the caller's current value, which is returned for external state only.
 * Interface values are kept as text like "external;addr=...;port=...", and only the text and the
 * flag are serialized.
 */
package com.bea.wcp.sip.engine.server;

import com.bea.wcp.sip.engine.server.header.HeaderType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetSocketAddress;

import javax.servlet.sip.Address;
import javax.servlet.sip.Parameterable;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipServletRequest;

/**
 * The Parameterable objects are transient and rebuilt on demand from their
 * string form. Remote interface parameters are represented in
 * external;addr=ip;port=port;transport=transport format, which is parsed
 * with ParameterableImpl.
 */
public class InitialInformation implements Externalizable {

    // parameter names for interfaces
    private static final String EXTERNAL  = "external";
    private static final String INTERNAL  = "internal";
    private static final String ADDRESS   = "addr";
    private static final String PORT      = "port";
    private static final String TRANSPORT = "transport";

    /**
     * Stays false until withdraw or readExternal sets it; withdraw sets it true unless the
     * incoming message carried the "internal" marker.
     */
    private boolean external = false;
    private String  initialRemoteInterface;
    private transient Parameterable remote;
    private String  initialLocalInterface;
    private transient Parameterable local;
    /**
     * Kept as the address's string form and reparsed into an Address by getInitialPoppedRoute on
     * each call.
     */
    private String  initialPoppedRoute;

    public static void processIncoming(SipServletMessageImpl msg) {
        msg.getInitialInformation().withdraw(msg);
    }

    public static void processOutgoing(SipServletMessageImpl msg) {
        msg.getInitialInformation().deposit(msg);
    }

    public boolean isExternal() {
        return external;
    }

    /**
     * Records the popped route of an external message if none was recorded yet.
     * @param popped
     */
    public void preSetPoppedRoute(Address popped) {
        // Only the first non-null route of an external message is kept; later calls leave it
        // unchanged.
        if (external && initialPoppedRoute == null && popped != null) {
            initialPoppedRoute = popped.toString();
        }
    }

    public String getLocalAddr(InetSocketAddress localAddress) {
        // A recorded local interface takes priority over the socket address; with neither, the
        // result is null.
        if (initialLocalInterface != null) {
            parseLocal();
            return local.getParameter(ADDRESS);
        } else {
            return localAddress == null ? null : localAddress.getAddress().getHostAddress();
        }
    }

    public int getLocalPort(InetSocketAddress localAddress) {
        if (initialLocalInterface != null) {
            parseLocal();
            String port = local.getParameter(PORT);
            // Integer.parseInt throws NumberFormatException if the recorded string has no numeric
            // port parameter.
            return Integer.parseInt(port);
        } else {
            return localAddress == null ? -1 : localAddress.getPort();
        }
    }

    public Address getInitialPoppedRoute(Address popped) {
        if (initialPoppedRoute != null) {
            try {
                // A stored string that no longer parses is rethrown as an unchecked
                // IllegalArgumentException.
                return new AddressImpl(initialPoppedRoute, true);
            } catch (ServletParseException e) {
                throw new IllegalArgumentException(e);
            }
        } else {
            // With no recorded route, an external message reports the caller's current popped
            // route, and an internal one reports null.
            return external ? popped : null;
        }
    }

    public String getInitialRemoteAddr(String remoteAddr) {
        if (initialRemoteInterface != null) {
            parseRemote();
            return remote.getParameter(ADDRESS);
        } else {
            return external ? remoteAddr : null;
        }
    }

    public int getInitialRemotePort(int currentPort) {
        // Unlike the other remote getters, internal state returns -1 here before any recorded
        // value is consulted.
        if (!external) {
            return -1;
        }
        if (initialRemoteInterface != null) {
        	parseRemote();
            String port = remote.getParameter(PORT);
            return Integer.parseInt(port);
        } else {
            return external ? currentPort : -1;
        }
    }

    public String getInitialTransport(String transport) {
        if (initialRemoteInterface != null) {
        	parseRemote();
            return remote.getParameter(TRANSPORT);
        } else {
            return external ? transport : null;
        }
    }

    private void parseRemote() {
        if (remote == null) {
            try {
                remote = new ParameterableImpl(initialRemoteInterface, true);
            } catch (ServletParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

	/**
	 * Fills only the fields still missing, and only for external state, taking them from the
	 * message's own socket data; unlike deposit, it writes no headers and keeps the values.
	 */
	public void fill(SipServletMessageImpl msg) {
		if (external) {
			if (initialRemoteInterface == null) {
				initialRemoteInterface = buildRemoteInterface(msg);
			}
			if (initialLocalInterface == null) {
				initialLocalInterface = buildLocalInterface(msg);
			}
			if (initialPoppedRoute == null && msg.isRequest()) {
				Address popped = ((SipServletRequest) msg).getPoppedRoute();
				if (popped != null) {
					initialPoppedRoute = popped.toString();
				}
			}
		}
	}

    private void parseLocal() {
        if (local == null) {
            try {
                local = new ParameterableImpl(initialLocalInterface, true);
            } catch (ServletParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

	private void withdraw(SipServletMessageImpl msg) {
		// The returned value becomes the remote interface; a null return means the header was
		// absent.
		initialRemoteInterface = (String) msg.removeHeader(HeaderType.INIT_REMOTE_INTERFACE_HEADER_NAME);
		if (initialRemoteInterface == null) {
			// With no header, the message counts as external but has nothing recorded, so getters
			// fall back to caller-supplied values.
			external = true;
		} else {
			// The "internal" marker is what deposit writes for non-external state; in that case no
			// local or route header is read.
			if (INTERNAL.equals(initialRemoteInterface)) {
				external = false;
			} else {
				external = true;
				initialLocalInterface = (String) msg
						.removeHeader(HeaderType.INIT_LOCAL_INTERFACE_HEADER);
				// Only requests carry the popped-route header, matching deposit, which writes it
				// only for requests.
				if (msg.isRequest()) {
					initialPoppedRoute = (String) msg
							.removeHeader(HeaderType.INIT_POPPED_ROUTE_HEADER_NAME);
				}
			}
		}
	}

	private void deposit(SipServletMessageImpl msg) {
		// A recorded value is forwarded unchanged; a missing one is built from the outgoing
		// message's current socket data.
		if (external) {
			// set remote interface header
			if (initialRemoteInterface == null) {
				msg.setHeader(HeaderType.INIT_REMOTE_INTERFACE_HEADER_NAME,
						buildRemoteInterface(msg));
			} else {
				msg.setHeader(HeaderType.INIT_REMOTE_INTERFACE_HEADER_NAME,
						initialRemoteInterface);
			}

			// set local interface header
			if (initialLocalInterface == null) {
				msg.setHeader(HeaderType.INIT_LOCAL_INTERFACE_HEADER,
						buildLocalInterface(msg));
			} else {
				msg.setHeader(HeaderType.INIT_LOCAL_INTERFACE_HEADER,
						initialLocalInterface);
			}

			// A recorded route wins over the message's current one; if neither exists, no route
			// header is set.
			if (msg.isRequest()) {
				Address popped = ((SipServletRequest) msg).getPoppedRoute();
				if (initialPoppedRoute == null && popped != null) {
					msg.setHeader(HeaderType.INIT_POPPED_ROUTE_HEADER_NAME,
							popped.toString());
				} else if (initialPoppedRoute != null) {
					msg.setHeader(HeaderType.INIT_POPPED_ROUTE_HEADER_NAME,
							initialPoppedRoute);
				}
			}
			
			// Once the headers carry the data, the fields are cleared, so a later getter on this
			// object falls back to caller-supplied values until withdraw or fill sets them again.
			initialRemoteInterface = null;
			initialLocalInterface = null;
			initialPoppedRoute = null;
		} else {
			// Internal state sends only the marker, and withdraw on the next hop then sets
			// external to false.
			msg.setHeader(HeaderType.INIT_REMOTE_INTERFACE_HEADER_NAME,
					INTERNAL);
		}
	}

    private String buildRemoteInterface(SipServletMessageImpl msg) {
        final StringBuilder sb = new StringBuilder();
        sb.append(EXTERNAL);
        sb.append(";").append(ADDRESS).append("=").append(msg.getRemoteAddr());
        sb.append(";").append(PORT).append("=").append(msg.getRemotePort());
        sb.append(";").append(TRANSPORT).append("=").append(msg.getTransport());
        return sb.toString();
    }

    private String buildLocalInterface(SipServletMessageImpl msg) {
        final StringBuilder sb = new StringBuilder();
        sb.append(EXTERNAL);
        sb.append(";").append(ADDRESS).append("=").append(msg.getLocalAddress().getAddress().getHostAddress());
        sb.append(";").append(PORT).append("=").append(msg.getLocalPort());
        return sb.toString();
    }

	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(external ? EXTERNAL : INTERNAL).append(" ");
		sb.append("[").append(initialRemoteInterface).append("]");
		sb.append("[").append(initialLocalInterface).append("]");
		sb.append("[").append(initialPoppedRoute).append("]");
		return sb.toString();
	}

	/**
	 * The write order (flag, local, remote, route) must match readExternal exactly; the parsed
	 * Parameterable caches are not written.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeBoolean(external);
		out.writeObject(initialLocalInterface);
		out.writeObject(initialRemoteInterface);
		out.writeObject(initialPoppedRoute);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		external = in.readBoolean();
		initialLocalInterface = (String) in.readObject();
		initialRemoteInterface = (String) in.readObject();
		initialPoppedRoute = (String) in.readObject();
	}
}
