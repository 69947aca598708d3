package com.bea.wcp.diameter.util;

import com.bea.wcp.diameter.AppManager;
import com.bea.wcp.diameter.Application;
import com.bea.wcp.diameter.DiameterException;
import com.bea.wcp.diameter.Node;
import com.bea.wcp.diameter.Peer;
import com.bea.wcp.diameter.PeerState;
import com.bea.wcp.diameter.provider.NioProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Simple Diameter node launcher
 *
 */

public class Launcher {

    private final Application app;      // Application instance, if any
    private Node node;                  // The Diameter node
    private Peer serverPeer;            // Peer we connect to
    private String appList;             // Application list

    private static final String SERVER_HOST = "server";
    private String destHost = SERVER_HOST;  // Default destination

    /**
     * Constructs a launcher instance.
     *
     * @param   app     The Diameter application, or {@code null}
     */

    public Launcher(Application app) {      
        this.app = app;
    }

    /**
     * Used only by main; with no application instance, start() loads classes from the -apps option
     * instead.
     */
    private Launcher() {
        this.app = null;        
    }

    
    /**
     * Returns the Diameter node created by a launcher.
     *
     * @return  The Diameter node, or {@code null} on error
     */

    public Node getNode() {
        return node;
    }

    
    /**
     * Starts this launcher.
     *
     * @param   args    command line arguments
     *
     * @return  A boolean that is true if no errors (or exceptions) occured
     */

    public boolean start(String[] args) {
        
        // An option given as the last argument without its value makes parseArguments read past
        // the array, and that lands here as a usage message.
        try {
            node = parseArguments(args);
        } catch (IndexOutOfBoundsException x) {
            printUsage();
            return false;
        } catch (UnknownHostException x) {
            pe("Error starting application", x);
            return false;
        }

        // A null node means help was shown or an option was rejected, and the reason has already
        // been printed.
        if (node == null)
            return false;
        
        // Add application to node, if any
        if (app != null) { 
            String name = app.getClass().getName();
            p("Starting application: " + name);
            try {
                node.getAppManager().addApplication(app);
            } catch (Exception x) {
                pe("Error starting application: " + name, x);
                return false;
            }
            
            // The simulator must know whether it is configured as a 
            // server or client and set its default destination host,
            // since it will send the initial client request immediately
            // after the client peer comes up. 
            if (serverPeer != null) {
                if (app instanceof Simulator)
                    ((Simulator)app).setServer(false);
                // Only in client mode; without -sp the application keeps its own destination host.
                app.setDestinationHost(destHost);
                app.setDestinationRealm(node.getRealm());
            }
        }
        else {
            // Without an application instance, -apps is required; a missing list fails the start.
            if (!loadApplications(appList))
                return false;
        }

        // Start node
        try {
            // Applications are registered before the node starts.
            node.start();
        } catch (Exception x) {
            pe("Error starting Diameter node", x);
            return false;
        }

        // Polls every 500 ms with no timeout and ignores interrupts, so start() does not return
        // until the client peer reaches I_OPEN.
        if (serverPeer != null) {
            // Wait until client peer is up...
            while (!serverPeer.getState().equals(PeerState.I_OPEN)) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) { }
            }

            // If we're running a simulator, let's do the initial request.
            if (app instanceof Simulator) {
                Simulator sim = (Simulator)app;
                try {
                    // Sent only once the peer is open, so the request has a connection to go out
                    // on.
                    sim.initialClientRequest();
                } catch (IOException e) {
                    pe("Error sending the initial request", e);
                    return false;
                }
            }
        }

        return true;
    }

    
    /**
     * Parse arguments.
     *
     * @param   args    command line arguments
     *
     * @return  The corresponding Diameter node
     */

    private Node parseArguments(String[] args)
        throws UnknownHostException
    {
        String host = null, realm = null;
        InetAddress address = null;
        // Listen port used when -p is not given.
        int port = 3588;

        boolean debug = false;
        boolean mdebug = false;         // Message tracing flag

        String paddress = null;
        int pport = 0;

        int i = 0;

        // Options are taken in order; a repeated option overwrites the earlier value.
        while (i<args.length) {
            String arg = args[i++];
            
            if (arg.equals("-help") || arg.equals("-?")) {
                printUsage();
                return null;
            }
            if (arg.equals("-r") || arg.equals("-realm")) {
                realm = args[i++];
                continue;
            }
            if (arg.equals("-h") || arg.equals("-host")) {
                host = args[i++];
                continue;
            }
            if (arg.equals("-a") || arg.equals("-address")) {
                try {
                    address = InetAddress.getByName(args[i++]);
                } catch (UnknownHostException x) {
                    // Steps back to the value that failed so the message can show it.
                    p("Unknown host: " + args[--i]);
                    return null;
                }
                continue;
            }
            if (arg.equals("-p") || arg.equals("-port")) {
                try {
                    port = Integer.parseInt(args[i++]);
                } catch (NumberFormatException x) {
                    p("Illegal port number: " + args[--i]);
                    return null;
                }
                continue;
            }
            // Takes two values, address then port; pport stays 0 if -sp is absent.
            if (arg.equals("-sp")) {
                paddress = args[i++];
                try {
                    pport = Integer.parseInt(args[i++]);
                } catch (NumberFormatException x) {
                    p("Illegal port number: " + args[--i]);
                    return null;
                }
                continue;
            }
            if (arg.equals("-d") || arg.equals("-debug")) {
                debug = true;
                continue;
            }
            if (arg.equals("-m") || arg.equals("-mdebug")) {
                mdebug = true;
                continue;
            }
            if (arg.equals("-apps")) {
                appList = args[i++];
                continue;
            }
            if (arg.equals("-dh")) {
                destHost = args[i++];
                continue;
            }

            p("Illegal option: " + arg);
            p("Try option '-help' for more information");
            return null;
        }

        // Create the node
        Node node = new Node(new NioProvider(), host, realm, address, port);
        // Allow dynamic peers
        node.getPeerTable().setAllowDynamicPeers(true); 
        Debug.setDebug(debug);              // Enable debug output
        node.setMsgDebug(mdebug);           // Enable message tracing

        // Add client peer
        if (paddress != null) {
            // The peer's host identity is destHost, taken after all options are parsed, so -dh may
            // come before or after -sp. An unresolvable -sp address throws UnknownHostException
            // and reaches the handler in start().
            serverPeer = new Peer(node, destHost, 
                                  InetAddress.getByName(paddress), pport);
            node.getPeerTable().addPeer(serverPeer);
        }

        return node;
    }


    /**
     * Loads applications specified on command line.
     */

    private boolean loadApplications(String appList) {
        
        if (appList == null) {
            p("No applications specified!");
            return false;
        }

        AppManager am = node.getAppManager();

        // Stops at the first class that fails; classes loaded before it stay loaded. An empty
        // entry such as in "a,,b" is passed on as an empty class name.
        for (String cname : appList.split(",")) {
            try {
                am.loadApplication(cname, null);
            } catch (DiameterException x) {
                pe("Error loading application: " + cname, x);
                return false;
            }
        }
        
        return true;
    }


    /**
     * Prints a usage message to {@code stdout}.
     */

    private void printUsage() {
        // When embedded, usage names the application class rather than the launcher.
        Class c = (app != null) ? app.getClass() : getClass();
        p("Usage: java " + c.getName() + " [OPTION]");
        p("");
        p("  -r, -realm <realm>  node realm name");
        p("  -h, -host <host>    node host identity");
        p("  -a, -address <addr> node listen address");
        p("  -p, -port <port>    node listen port");
        p("  -d, -debug          enable debug output");
        p("  -m, -mdebug         enable message tracing");
        p("  -sp <ip> <port>     enable client mode towards specified server");
        p("  -dh, -destinationHost  peer host");        
        if (app == null) {
            p("   -apps [class1,class2,...] launch applications");
        }
        p("");
    }

    
    /**
     * Prints a message to {@code stdout} followed by a line separator.
     * @param s The message to print
     */

    private static void p(String s) {
        System.out.println(s);
    }


    /**
     * Prints an error message to {@code stderr}, followed by an exception.
     * @param s The message to print
     * @param x The exception
     */

    private static void pe(String s, Throwable x) {
        System.err.println(s);
        x.printStackTrace();
    }


    /**
     * Main entry point.
     *
     * @param   args    arguments
     */

    public static void main(String[] args) {
        Launcher l = new Launcher();
        if (!l.start(args))
            System.exit(1);
    }

}
