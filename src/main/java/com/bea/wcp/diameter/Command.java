/*
 * Registers Diameter command definitions and looks them up by code, application id and name.
 * Requests and answers live in separate maps keyed by the text code-appId, for example 271-0 for
 * Accounting-Request, while byName maps each name to its command. define returns the existing
 * command when the same key is registered again with matching properties, and throws otherwise.
 * Code lookups fall back to the application-0 entry. Each command carries a message factory,
 * defaulting to the shared base factory.
 */
package com.bea.wcp.diameter;

import com.bea.wcp.diameter.util.XmlBuffer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Diameter Command. */
public final class Command {
  private final int code;
  private final int appId;
  private final String name;
  private final boolean isRequest;
  private final boolean isProxiable;
  private final MessageFactory factory;

  /**
   * These maps and FACTORY are declared before the command constants so that they are initialised
   * first; the define calls below run during class initialisation and need them.
   */
  private static final Map<String, Command> reqByCode = new ConcurrentHashMap<String, Command>();
  private static final Map<String, Command> ansByCode = new ConcurrentHashMap<String, Command>();
  private static final Map<String, Command> byName = new ConcurrentHashMap<String, Command>();
  private static final MessageFactory FACTORY = new BaseMessageFactory();

  public static final int CODE_CE = 257;
  public static final int CODE_DW = 280;
  public static final int CODE_DP = 282;
  public static final int CODE_AC = 271;
  public static final int CODE_RA = 258;
  public static final int CODE_ST = 275;
  public static final int CODE_AS = 274;

  public static final int CODE_CC = 272;  // credit control
  public static final int CODE_AA = 265;

  public static final Command ASR = define(CODE_AS, 0, "Abort-Session-Request", true, true);
  public static final Command ASA = define(CODE_AS, 0, "Abort-Session-Answer", false, true);
  public static final Command ACR = define(CODE_AC, 0, "Accounting-Request", true, true);
  public static final Command ACA = define(CODE_AC, 0, "Accounting-Answer", false, true);
  public static final Command CER = define(CODE_CE, 0, "Capabilities-Exchange-Request", true, false);
  public static final Command CEA = define(CODE_CE, 0, "Capabilities-Exchange-Answer", false, false);

  public static final Command DWR = define(CODE_DW, 0, "Device-Watchdog-Request", true, false);
  public static final Command DWA = define(CODE_DW, 0, "Device-Watchdog-Answer", false, false);
  public static final Command DPR = define(CODE_DP, 0, "Disconnect-Peer-Request", true, false);
  public static final Command DPA = define(CODE_DP, 0, "Disconnect-Peer-Answer", false, false);
  public static final Command RAR = define(CODE_RA, 0, "Re-Auth-Request", true, true);
  public static final Command RAA = define(CODE_RA, 0, "Re-Auth-Answer", false, true);

  public static final Command STR = define (CODE_ST, 0, "Session-Termination-Request", true, true);
  public static final Command STA = define (CODE_ST, 0, "Session-Termination-Answer", false, true);

  public static Command define(int code, int appId, String name, boolean isRequest, boolean isProxiable, MessageFactory factory) {
    return define(new Command(code, appId, name, isRequest, isProxiable, factory));
  }

  @Deprecated
  public static Command define(int code, String name, boolean isRequest, boolean isProxiable, MessageFactory factory) {
    return define(new Command(code, 0, name, isRequest, isProxiable, factory));
  }

  /**
   * Without a factory the command gets the shared base factory, so repeated definitions that pass
   * null compare as consistent.
   */
  public static Command define(int code, int appId, String name, boolean isRequest, boolean isProxiable) {
    return define(code, appId, name, isRequest, isProxiable, null);
  }

  @Deprecated
  public static Command define(int code, String name, boolean isRequest, boolean isProxiable) {
    return define(code, 0, name, isRequest, isProxiable, null);
  }

  /**
   * Commands defined without the proxiable argument are proxiable.
   */
  public static Command define(int code, int appId, String name, boolean isRequest) {
    return define(code, appId, name, isRequest, true, null);
  }

  @Deprecated
  public static Command define(int code, String name, boolean isRequest) {
    return define(code, 0, name, isRequest, true, null);
  }

  /**
   * Synchronized so that the lookup and the insert act as one step when several threads define the
   * same command.
   */
  private static synchronized Command define(Command cmd) {
    // used command registered with appID
    Map<String, Command> byCode = cmd.isRequest ? reqByCode : ansByCode;
    Command defined = byCode.get(cmd.code + "-" + cmd.appId);

    if (defined != null) {
      // The factory is compared by identity, so a different instance of the same factory class
      // counts as inconsistent.
      if (!cmd.name.equals(defined.name)
              || cmd.isProxiable != defined.isProxiable
              || cmd.factory != defined.factory) {
        throw new IllegalStateException("Command '" + cmd.name + "' already defined but with inconsistent properties:" + defined);
      } else {
        return defined;
      }
    }

    byCode.put(cmd.code + "-" + cmd.appId, cmd);
    // byName is written only for new registrations; a new command that reuses an existing name
    // replaces the earlier name mapping.
    byName.put(cmd.name, cmd);

    return cmd;
  }

  /**
   * Tries the exact code and application first, then the application-0 entry. For example, code
   * 272 with appId 4 returns the 272-4 command if defined, else 272-0, else null.
   */
  public static Command getReqByCode(int code, int appId) {
    // find the command with the same code and appID
    Command cmd = reqByCode.get(code + "-" + appId);
    if (cmd != null) {
      return cmd;
    }

    // if command not found look if there is registered base command
    return reqByCode.get(code + "-" + 0);
  }

  @Deprecated
  public static Command getReqByCode(int code) {
    // Only the application-0 entry is consulted, so commands defined for another application are
    // not found.
    return reqByCode.get(code + "-" + 0);
  }

  public static Command getAnsByCode(int code, int appId) {
    // find the command with the same code and appID
    Command cmd = ansByCode.get(code + "-" + appId);
    if (cmd != null) {
      return cmd;
    }
    // if command not found look if there is registered base command
    return ansByCode.get(code + "-" + 0);
  }

  @Deprecated
  public static Command getAnsByCode(int code) {
    return ansByCode.get(code + "-" + 0);
  }

  public static Command getByName(String name) {
    return byName.get(name);
  }

  private Command(int code, int appId, String name, boolean isRequest, boolean isProxiable, MessageFactory factory) {
    this.code = code;
    this.appId = appId;
    this.name = name;
    this.isRequest = isRequest;
    this.isProxiable = isProxiable;
    // A null factory is replaced with the shared base factory here, so getFactory never returns
    // null.
    this.factory = factory != null ? factory : FACTORY;
  }

  public int getCode() {
    return code;
  }

  public int getAppId() {
    return appId;
  }

  public String getName() {
    return name;
  }

  public boolean isRequest() {
    return isRequest;
  }

  public boolean isProxiable() {
    return isProxiable;
  }

  public MessageFactory getFactory() {
    return factory;
  }

  @Override
  public String toString() {
    return appendXml(new XmlBuffer()).toString().trim();
  }

  /** Encode as an XML element. */
  public XmlBuffer appendXml(XmlBuffer xb) {
    xb.start("Command")
            .attr("Name", name)
            .attr("Code", code);
    // The flags text has R for requests and P for proxiable commands, giving RP for
    // Abort-Session-Request and an empty string for Device-Watchdog-Answer.
    StringBuffer flags = new StringBuffer();
    if (isRequest()) flags.append('R');
    if (isProxiable()) flags.append('P');
    xb.attr("Flags", flags.toString());
    return xb.end();
  }
}
