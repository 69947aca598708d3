/*
 * Lets the rest of the program log catalog messages by calling one static method per message id
 * instead of building each message itself. Each plain method puts its parameters into an Object
 * array in parameter order, wraps that array in a CatalogMessage together with the id, the
 * localizer class name and CoreLogger's class loader, passes it to the shared MessageLogger, and
 * returns the id. Each method ending in Loggable builds the same array but returns it inside a
 * Loggable that holds the same logger, and leaves the next step to the caller. The shared logger
 * lives in a nested singleton that is created lazily, looks the logger up by CoreLogger's class
 * name, and repeats that lookup whenever the registry reports a change.
 */
package com.bea.wcp.diameter.i18n;

import weblogic.i18n.logging.CatalogMessage;
import weblogic.i18n.logging.MessageLogger;
import weblogic.i18n.logging.MessageLoggerRegistry;
import weblogic.i18n.logging.MessageLoggerRegistryListener;
import weblogic.logging.Loggable;

/**
 * Has no instance state; every member is static, and all messages go through the single logger
 * held by MessageLoggerInitializer.INSTANCE, read fresh on each call.
 */
public class CoreLogger {
    /**
     * Passed as a string, never as a Class object, to every CatalogMessage and Loggable below,
     * always together with CoreLogger's own class loader; if that class is moved or renamed, only
     * this constant needs to change.
     */
    private static final String LOCALIZER_CLASS = "com.bea.wcp.diameter.i18n.CoreLogLocalizer";

    /**
     * Queries the registry by CoreLogger's fully qualified name, so the logger must be registered
     * under exactly that name to be found; it runs once when the holder is built and again on each
     * registry update.
     */
    private static MessageLogger findMessageLogger() {
        return MessageLoggerRegistry.findMessageLogger(CoreLogger.class.getName());
    }


    /**
     * Holds the shared logger. Because it is a nested class, the JVM initializes it, and so runs
     * the constructor, the first time a log method reads INSTANCE, not when CoreLogger itself is
     * loaded. Class initialization happens once per class loader, so the first lookup and the
     * listener registration also happen once.
     */
    private static final class MessageLoggerInitializer implements MessageLoggerRegistryListener {
        /**
         * Created during class initialization of this holder, which the JVM finishes before any
         * thread can read the field, so all callers share this one instance.
         */
        private static final MessageLoggerInitializer INSTANCE = new MessageLoggerInitializer();

        /**
         * Replaced as a whole on each registry update, never changed in place. Plain log methods
         * read it at call time, so a message sent after an update goes to the new logger, while a
         * Loggable built earlier keeps the logger it received.
         */
        private MessageLogger messageLogger;

        /**
         * Private, so INSTANCE is the only instance and code outside this class reaches the logger
         * only through the static methods.
         */
        private MessageLoggerInitializer() {
            // Filled before the listener is registered, so the field holds the current lookup
            // result from the start; any later re-registration reaches it through
            // messageLoggerRegistryUpdated.
            this.messageLogger = findMessageLogger();
            // After this call the registry can call messageLoggerRegistryUpdated on this instance,
            // which keeps the field in step with whatever is registered under CoreLogger's name.
            MessageLoggerRegistry.addMessageLoggerRegistryListener(this);
        }

        /**
         * Ignores what kind of update occurred and simply repeats the lookup by name, so any
         * registry change, related or not, refreshes the field.
         */
        public void messageLoggerRegistryUpdated() {
            this.messageLogger = findMessageLogger();
        }
    }


    /**
     * Sends message "340000" with p0 as its only argument and returns the id so the caller can
     * keep or compare it. For example, logNodeStarted("n1") logs args ["n1"] and returns "340000".
     * The field is used without a null check, so a logger must be registered under CoreLogger's
     * name before the first call.
     */
    public static String logNodeStarted(String p0) {
    // The array length equals the parameter count and the index order matches the parameter order;
    // every method below follows the same pattern, so the positions are the only link between a
    // parameter and its slot in the message.
    Object[] args = new Object[1];
args[0] = p0;
// A new CatalogMessage is built on every call and given CoreLogger's class loader rather than the
// caller's, so the message is resolved from this class's side whoever calls it.
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340000",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340000";
    }

    /**
     * Builds the same message as logNodeStarted (id "340000", single argument p0) with the logger
     * held at this moment, but does not call log here; the caller decides what to do with the
     * returned Loggable.
     */
    public static Loggable logNodeStartedLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340000", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Takes a String and a Throwable. The Throwable is stored in args as a plain element at index
     * 1, just like a String, and the method returns "340002". For example, ("n1", ex) gives args
     * ["n1", ex].
     */
    public static String logNodeStartFailed(String p0,
        Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340002",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340002";
    }

    /**
     * Loggable counterpart of logNodeStartFailed, with id "340002" and the pair in the same order;
     * swapping p0 and p1 at a call site would not compile, because their types differ.
     */
    public static Loggable logNodeStartFailedLoggable(String p0,
        Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340002", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Same shape as logNodeStarted; only the id, "340003", differs.
     */
    public static String logNodeStopped(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340003",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340003";
    }

    /**
     * Loggable counterpart for "340003", with the single argument p0.
     */
    public static Loggable logNodeStoppedLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340003", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340004" at once with (String, Throwable) at indexes 0 and 1, then returns the id.
     */
    public static String logNodeStopFailed(String p0,
        Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340004",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340004";
    }

    /**
     * Loggable counterpart for "340004"; it captures the logger now, so a later registry update
     * does not change which logger it holds.
     */
    public static Loggable logNodeStopFailedLoggable(String p0,
        Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340004", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Takes two Strings under "340005"; both have the same type, so the compiler will not catch
     * swapped arguments, and ("x", "y") gives args ["x", "y"], not the reverse.
     */
    public static String logInvalidConfigFile(String p0, String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340005",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340005";
    }

    /**
     * Loggable counterpart for "340005", with the same two-String order.
     */
    public static Loggable logInvalidConfigFileLoggable(String p0,
        String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340005", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340006" with the single argument p0 and returns the id.
     */
    public static String logLoadedConfigFile(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340006",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340006";
    }

    /**
     * Loggable counterpart for "340006".
     */
    public static Loggable logLoadedConfigFileLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340006", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Same two-String layout as logInvalidConfigFile, under id "340007".
     */
    public static String logInvalidAppsConfigFile(String p0, String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340007",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340007";
    }

    /**
     * Loggable counterpart for "340007".
     */
    public static Loggable logInvalidAppsConfigFileLoggable(String p0,
        String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340007", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340008" with the single argument p0.
     */
    public static String logLoadedAppsConfigFile(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340008",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340008";
    }

    /**
     * Loggable counterpart for "340008".
     */
    public static Loggable logLoadedAppsConfigFileLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340008", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Takes no parameters, so it passes an empty array of length zero, never null, to
     * CatalogMessage, and returns "340009".
     */
    public static String logAllowDynamicPeers() {
    Object[] args = new Object[0];
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340009",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340009";
    }

    /**
     * Loggable counterpart for "340009", built with the same empty array.
     */
    public static Loggable logAllowDynamicPeersLoggable() {
    Object[] args = new Object[0];
return new Loggable("340009", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340010" with a String at index 0 and a Throwable at index 1.
     */
    public static String logExceptionInSessionRcvMessage(String p0,
        Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340010",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340010";
    }

    /**
     * Loggable counterpart for "340010".
     */
    public static Loggable logExceptionInSessionRcvMessageLoggable(String p0,
        Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340010", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Same (String, Throwable) layout as logExceptionInSessionRcvMessage; the two methods differ
     * only in their id, "340011".
     */
    public static String logExceptionInAppRcvMessage(String p0, Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340011",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340011";
    }

    /**
     * Loggable counterpart for "340011".
     */
    public static Loggable logExceptionInAppRcvMessageLoggable(String p0,
        Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340011", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Three Strings under "340012", stored at indexes 0, 1 and 2 in parameter order; for example,
     * ("p", "a", "b") gives args ["p", "a", "b"].
     */
    public static String logPeerStateChanged(String p0, String p1,
        String p2) {
    Object[] args = new Object[3];
args[0] = p0;
args[1] = p1;
args[2] = p2;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340012",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340012";
    }

    /**
     * Loggable counterpart for "340012", with the same three-slot array.
     */
    public static Loggable logPeerStateChangedLoggable(String p0, String p1,
        String p2) {
    Object[] args = new Object[3];
args[0] = p0;
args[1] = p1;
args[2] = p2;
return new Loggable("340012", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340013" with (String, Throwable) and returns the id.
     */
    public static String logFailedToConnect(String p0, Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340013",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340013";
    }

    /**
     * Loggable counterpart for "340013".
     */
    public static Loggable logFailedToConnectLoggable(String p0,
        Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340013", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Two Strings under "340014", in parameter order.
     */
    public static String logTransactionNotFound(String p0, String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340014",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340014";
    }

    /**
     * Loggable counterpart for "340014".
     */
    public static Loggable logTransactionNotFoundLoggable(String p0,
        String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340014", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340015" with the single argument p0.
     */
    public static String logNoCommonApplications(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340015",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340015";
    }

    /**
     * Loggable counterpart for "340015".
     */
    public static Loggable logNoCommonApplicationsLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340015", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340016" with the single argument p0.
     */
    public static String logNoCommonSecurity(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340016",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340016";
    }

    /**
     * Loggable counterpart for "340016".
     */
    public static Loggable logNoCommonSecurityLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340016", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340017" with a String and a Throwable at indexes 0 and 1.
     */
    public static String logAppInitializationFailed(String p0,
        Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340017",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340017";
    }

    /**
     * Loggable counterpart for "340017".
     */
    public static Loggable logAppInitializationFailedLoggable(String p0,
        Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340017", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340018" with the single argument p0.
     */
    public static String logAppLoaded(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340018",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340018";
    }

    /**
     * Loggable counterpart for "340018".
     */
    public static Loggable logAppLoadedLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340018", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340019" with the single argument p0.
     */
    public static String logConfigDuplicatePeer(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340019",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340019";
    }

    /**
     * Loggable counterpart for "340019".
     */
    public static Loggable logConfigDuplicatePeerLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340019", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340020" with (String, Throwable).
     */
    public static String logUnableToStopPeer(String p0, Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340020",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340020";
    }

    /**
     * Loggable counterpart for "340020".
     */
    public static Loggable logUnableToStopPeerLoggable(String p0,
        Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340020", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340021" with the single argument p0.
     */
    public static String logRouteConfigPeerNotFound(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340021",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340021";
    }

    /**
     * Loggable counterpart for "340021".
     */
    public static Loggable logRouteConfigPeerNotFoundLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340021", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340022" with the single argument p0.
     */
    public static String logConfigDuplicateRoute(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340022",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340022";
    }

    /**
     * Loggable counterpart for "340022".
     */
    public static Loggable logConfigDuplicateRouteLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340022", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340023" with the single argument p0.
     */
    public static String logConfigDuplicateApplication(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340023",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340023";
    }

    /**
     * Loggable counterpart for "340023".
     */
    public static Loggable logConfigDuplicateApplicationLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340023", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340024" with the single argument p0.
     */
    public static String logShApplicationDestHost(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340024",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340024";
    }

    /**
     * Loggable counterpart for "340024".
     */
    public static Loggable logShApplicationDestHostLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340024", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340025" with the single argument p0.
     */
    public static String logShApplicationDestRealm(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340025",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340025";
    }

    /**
     * Loggable counterpart for "340025".
     */
    public static Loggable logShApplicationDestRealmLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340025", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Two Strings under "340026", in parameter order.
     */
    public static String logMsgReceived(String p0, String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340026",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340026";
    }

    /**
     * Loggable counterpart for "340026".
     */
    public static Loggable logMsgReceivedLoggable(String p0, String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340026", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Two Strings under "340027", the same layout as "340026" but a separate id.
     */
    public static String logSendingMsg(String p0, String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340027",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340027";
    }

    /**
     * Loggable counterpart for "340027".
     */
    public static Loggable logSendingMsgLoggable(String p0, String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340027", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Two Strings under "340028".
     */
    public static String logInvalidMsgReceived(String p0, String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340028",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340028";
    }

    /**
     * Loggable counterpart for "340028".
     */
    public static Loggable logInvalidMsgReceivedLoggable(String p0,
        String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340028", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340029" with the single argument p0.
     */
    public static String logClosingConnection(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340029",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340029";
    }

    /**
     * Loggable counterpart for "340029".
     */
    public static Loggable logClosingConnectionLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340029", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340030" with (String, Throwable).
     */
    public static String logErrorSendingMsg(String p0, Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340030",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340030";
    }

    /**
     * Loggable counterpart for "340030".
     */
    public static Loggable logErrorSendingMsgLoggable(String p0,
        Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340030", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Takes no parameters, like logAllowDynamicPeers, so it passes a zero-length array; returns
     * "340031".
     */
    public static String logRelayAppNotFound() {
    Object[] args = new Object[0];
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340031",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340031";
    }

    /**
     * Loggable counterpart for "340031", with an empty argument array.
     */
    public static Loggable logRelayAppNotFoundLoggable() {
    Object[] args = new Object[0];
return new Loggable("340031", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340032" with (String, Throwable).
     */
    public static String logErrorForwardingMsg(String p0, Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340032",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340032";
    }

    /**
     * Loggable counterpart for "340032".
     */
    public static Loggable logErrorForwardingMsgLoggable(String p0,
        Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340032", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340033" with the single argument p0.
     */
    public static String logInitialRequestNotCER(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340033",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340033";
    }

    /**
     * Loggable counterpart for "340033".
     */
    public static Loggable logInitialRequestNotCERLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340033", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * The only method whose Throwable sits at index 0, since it is the sole argument; elsewhere a
     * Throwable comes after one or two Strings. Returns "340034".
     */
    public static String logErrorProcessingMsg(Throwable p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340034",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340034";
    }

    /**
     * Loggable counterpart for "340034", with the Throwable as its only element.
     */
    public static Loggable logErrorProcessingMsgLoggable(Throwable p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340034", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340035" with (String, Throwable).
     */
    public static String logErrorClosingConnection(String p0,
        Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340035",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340035";
    }

    /**
     * Loggable counterpart for "340035".
     */
    public static Loggable logErrorClosingConnectionLoggable(String p0,
        Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340035", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340036" with the single argument p0.
     */
    public static String logCERFailedUnknownPeer(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340036",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340036";
    }

    /**
     * Loggable counterpart for "340036".
     */
    public static Loggable logCERFailedUnknownPeerLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340036", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Two Strings under "340037".
     */
    public static String logConfigUnknownPeerAddress(String p0, String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340037",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340037";
    }

    /**
     * Loggable counterpart for "340037".
     */
    public static Loggable logConfigUnknownPeerAddressLoggable(String p0,
        String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340037", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Two Strings under "340038".
     */
    public static String logReceivedDisconnectRequest(String p0, String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340038",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340038";
    }

    /**
     * Loggable counterpart for "340038".
     */
    public static Loggable logReceivedDisconnectRequestLoggable(String p0,
        String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340038", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Three Strings under "340039", the same layout as logPeerStateChanged but a separate id.
     */
    public static String logPeerWatchdogStateChanged(String p0,
        String p1, String p2) {
    Object[] args = new Object[3];
args[0] = p0;
args[1] = p1;
args[2] = p2;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340039",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340039";
    }

    /**
     * Loggable counterpart for "340039", with the same three-slot order.
     */
    public static Loggable logPeerWatchdogStateChangedLoggable(String p0,
        String p1, String p2) {
    Object[] args = new Object[3];
args[0] = p0;
args[1] = p1;
args[2] = p2;
return new Loggable("340039", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340040" with the single argument p0.
     */
    public static String logClosingPeerWatchdog(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340040",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340040";
    }

    /**
     * Loggable counterpart for "340040".
     */
    public static Loggable logClosingPeerWatchdogLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340040", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * The only method with a primitive parameter: p1 is an int and is boxed before it goes into
     * args; returns "340041".
     */
    public static String logScheduleReconnect(String p0, int p1) {
    Object[] args = new Object[2];
args[0] = p0;
// An Object array cannot hold an int, so p1 is wrapped in an Integer; for example, ("p", 30) gives
// args ["p", Integer 30], with a new Integer object on each call.
args[1] = new Integer(p1);
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340041",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340041";
    }

    /**
     * Loggable counterpart for "340041", boxing p1 the same way.
     */
    public static Loggable logScheduleReconnectLoggable(String p0, int p1) {
    Object[] args = new Object[2];
args[0] = p0;
// Boxed here as in logScheduleReconnect, so both forms carry the same argument types.
args[1] = new Integer(p1);
return new Loggable("340041", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340042" with the single argument p0.
     */
    public static String logRouteConfigServerUnsupported(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340042",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340042";
    }

    /**
     * Loggable counterpart for "340042".
     */
    public static Loggable logRouteConfigServerUnsupportedLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340042", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340043" with the single argument p0.
     */
    public static String logRouteConfigServerRequired(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340043",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340043";
    }

    /**
     * Loggable counterpart for "340043".
     */
    public static Loggable logRouteConfigServerRequiredLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340043", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Takes no parameters and sends "340044" with an empty array.
     */
    public static String logDefaultRouteConfigServerUnsupported() {
    Object[] args = new Object[0];
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340044",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340044";
    }

    /**
     * Loggable counterpart for "340044".
     */
    public static Loggable logDefaultRouteConfigServerUnsupportedLoggable() {
    Object[] args = new Object[0];
return new Loggable("340044", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Takes no parameters and sends "340045" with an empty array.
     */
    public static String logDefaultRouteConfigServerRequired() {
    Object[] args = new Object[0];
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340045",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340045";
    }

    /**
     * Loggable counterpart for "340045".
     */
    public static Loggable logDefaultRouteConfigServerRequiredLoggable() {
    Object[] args = new Object[0];
return new Loggable("340045", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Two Strings under "340046".
     */
    public static String logUnknownApplicationId(String p0, String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340046",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340046";
    }

    /**
     * Loggable counterpart for "340046".
     */
    public static Loggable logUnknownApplicationIdLoggable(String p0,
        String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340046", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Unlike logFailedToConnect, which takes a Throwable second, this takes a String as p1, and
     * sends it under "340047".
     */
    public static String logFailedToConnectNoTrace(String p0, String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340047",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340047";
    }

    /**
     * Loggable counterpart for "340047", with two Strings.
     */
    public static Loggable logFailedToConnectNoTraceLoggable(String p0,
        String p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340047", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * The only three-argument method that carries a Throwable; it goes last, at index 2, after two
     * Strings, under "340048".
     */
    public static String logApplicationLog(String p0, String p1,
        Throwable p2) {
    Object[] args = new Object[3];
args[0] = p0;
args[1] = p1;
args[2] = p2;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340048",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340048";
    }

    /**
     * Loggable counterpart for "340048", in the same (String, String, Throwable) order.
     */
    public static Loggable logApplicationLogLoggable(String p0, String p1,
        Throwable p2) {
    Object[] args = new Object[3];
args[0] = p0;
args[1] = p1;
args[2] = p2;
return new Loggable("340048", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340049" with the single argument p0.
     */
    public static String logDispatchLocalAnswer(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340049",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340049";
    }

    /**
     * Loggable counterpart for "340049".
     */
    public static Loggable logDispatchLocalAnswerLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340049", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Sends "340050" with the single argument p0.
     */
    public static String logDispatchLocalAnswerRelay(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340050",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340050";
    }

    /**
     * Loggable counterpart for "340050".
     */
    public static Loggable logDispatchLocalAnswerRelayLoggable(String p0) {
    Object[] args = new Object[1];
args[0] = p0;
return new Loggable("340050", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

    /**
     * Highest id used in this class; sends "340051" with (String, Throwable) and returns it.
     */
    public static String logCannotOpenDiameterMessagesLogFile(String p0,
        Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
MessageLoggerInitializer.INSTANCE.messageLogger.log(new CatalogMessage("340051",args, LOCALIZER_CLASS, CoreLogger.class.getClassLoader()));
    return "340051";
    }

    /**
     * Loggable counterpart for "340051", holding the logger current at the moment it is built.
     */
    public static Loggable logCannotOpenDiameterMessagesLogFileLoggable(
        String p0, Throwable p1) {
    Object[] args = new Object[2];
args[0] = p0;
args[1] = p1;
return new Loggable("340051", args, LOCALIZER_CLASS, MessageLoggerInitializer.INSTANCE.messageLogger, CoreLogger.class.getClassLoader());
    }

}
