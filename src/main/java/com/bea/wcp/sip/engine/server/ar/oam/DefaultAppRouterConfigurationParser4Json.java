/*
 * Reads a JSON application-router configuration into DefaultApplicationRouterConfiguration4Json,
 * building one chain per element of the root "chains" array. Each chain carries a description, a
 * criteria tree and a list of application entries. parseCriteria recurses through
 * parseAndOrCondition and addChildToCriteria to turn nested "and"/"or"/"not" objects into Operator
 * nodes, with equal, contains, exists and subdomain-of leaves. The parser keeps no state, so the
 * single shared instance serves every call, and bad entries surface as AppRouterConfigException.
 */
package com.bea.wcp.sip.engine.server.ar.oam;

import com.bea.wcp.sip.engine.server.SipURIImpl;
import com.bea.wcp.sip.engine.server.ar.DefaultApplicationRouterAppInfo;
import com.bea.wcp.sip.engine.server.ar.DefaultApplicationRouterChain;
import com.bea.wcp.sip.engine.server.ar.DefaultApplicationRouterConfiguration4Json;
import com.bea.wcp.sip.engine.server.pattern.OpeAnd;
import com.bea.wcp.sip.engine.server.pattern.OpeContains;
import com.bea.wcp.sip.engine.server.pattern.OpeEqual;
import com.bea.wcp.sip.engine.server.pattern.OpeExists;
import com.bea.wcp.sip.engine.server.pattern.OpeNot;
import com.bea.wcp.sip.engine.server.pattern.OpeOr;
import com.bea.wcp.sip.engine.server.pattern.OpeSubdomain;
import com.bea.wcp.sip.engine.server.pattern.Operator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipURI;
import javax.servlet.sip.ar.SipApplicationRoutingRegionType;
import javax.servlet.sip.ar.SipRouteModifier;

public class DefaultAppRouterConfigurationParser4Json {

  private static final DefaultAppRouterConfigurationParser4Json INSTANCE = new DefaultAppRouterConfigurationParser4Json();

  public static DefaultAppRouterConfigurationParser4Json getInstance() {
    return INSTANCE;
  }

  /**
   * Returns null when the root has no "chains" array, and an empty configuration when the array is
   * empty. The reader, and with it the stream, is closed by try-with-resources. A chain that
   * parseChain returns as null is still handed to addChain.
   */
  final public DefaultApplicationRouterConfiguration4Json parse(final InputStream stream)
      throws AppRouterConfigException {
    try (JsonReader reader = Json.createReader(stream)) {
      final JsonObject root = reader.readObject();
      final JsonArray chainsInJson = root.getJsonArray("chains");
      DefaultApplicationRouterConfiguration4Json config = null;
      if (chainsInJson != null) {
        config = new DefaultApplicationRouterConfiguration4Json();
        for (final JsonObject chainInJson : chainsInJson.getValuesAs(JsonObject.class)) {
          config.addChain(parseChain(chainInJson));
        }
      }
      return config;
    }
  }

  private DefaultApplicationRouterChain parseChain(final JsonObject chainInJson)
      throws AppRouterConfigException {
    // Every part is optional here, and null comes back only when description, criteria and
    // applications are all absent.
    if (chainInJson == null) return null;

    final String desc = chainInJson.getString("description", null);
    final JsonObject criteriaInJson = chainInJson.getJsonObject("criteria");
    final Operator criteria = parseCriteria(criteriaInJson);
    final JsonArray appsInJson = chainInJson.getJsonArray("applications");
    final ArrayList<DefaultApplicationRouterAppInfo> appInfos = parseAppInfos(appsInJson);

    if (desc == null && criteria == null && appInfos == null)
      return null;
    return new DefaultApplicationRouterChain(desc, criteria, appInfos);
  }

  /**
   * Returns null for a missing array and an empty list for an empty one. Each entry needs a string
   * "name" and a "route-modifier" that matches a SipRouteModifier constant exactly, or the whole
   * parse fails. "region" is optional, and "routes" is null when absent.
   */
  private ArrayList<DefaultApplicationRouterAppInfo> parseAppInfos(final JsonArray appsInJson)
      throws AppRouterConfigException {
    if (appsInJson == null)
      return null;

    ArrayList<DefaultApplicationRouterAppInfo> list = new ArrayList<DefaultApplicationRouterAppInfo>();

    for (final JsonObject appInfoInJson : appsInJson.getValuesAs(JsonObject.class)) {
      if (appInfoInJson == null)
        continue;

      String name = null;
      try {
        name = appInfoInJson.getString("name");
      } catch (Exception e) {
        throw new AppRouterConfigException("Malformed configuration file: Illegal name.");
      }
      final String subscriber = appInfoInJson.getString("subscriber", null);
      SipApplicationRoutingRegionType region = null;
      try {
        // A missing key, a non-string value or an unknown region name all end up as a null region
        // rather than an error.
        region = SipApplicationRoutingRegionType.valueOf(appInfoInJson.getString("region"));
      } catch (Exception e) {
        region = null;
      }

      SipRouteModifier routeModifier = null;
      try {
        routeModifier = SipRouteModifier.valueOf(appInfoInJson.getString("route-modifier"));
      } catch (Exception e) {
        throw new AppRouterConfigException(
            "Malformed configuration file: Illegal route modifier.");
      }

      final JsonArray routesInJon = appInfoInJson.getJsonArray("routes");
      ArrayList<SipURI> uriList = null;
      if (routesInJon != null) {
        uriList = new ArrayList<SipURI>();
        // Null elements are skipped. One unparseable URI fails the whole configuration.
        for (final JsonString routeInJson : routesInJon.getValuesAs(JsonString.class)) {
          if (routeInJson == null)
            continue;
          try {
            uriList.add(new SipURIImpl(routeInJson.getString(), true));
          } catch (ServletParseException e) {
            throw new AppRouterConfigException(
                "Malformed configuration file: SipURI in routes.");
          }
        }
      }

      list.add(new DefaultApplicationRouterAppInfo(name, subscriber, region, uriList,
          routeModifier));
    }
    return list;
  }

  /**
   * Each operator key is checked in turn, and each match overwrites criteria, so when one object
   * holds several keys the last in the order and, or, not, equal, contains, exists, subdomain-of
   * wins. For example, {"equal":{...},"exists":"request.method"} yields only OpeExists. To combine
   * conditions, wrap them in "and" or "or".
   */
  private Operator parseCriteria(final JsonObject criteriaInJson)
      throws AppRouterConfigException {
    if (criteriaInJson == null)
      return null;

    Operator criteria = null;

    // and
    final JsonValue andChildrenInJson = criteriaInJson.get("and");
    if (andChildrenInJson != null) {
      criteria = new OpeAnd();
      parseAndOrCondition(criteria, andChildrenInJson);
    }

    // or
    final JsonValue orChildrenInJson = criteriaInJson.get("or");
    if (orChildrenInJson != null) {
      criteria = new OpeOr();
      parseAndOrCondition(criteria, orChildrenInJson);
    }

    // not
    final JsonObject notChildInJson = criteriaInJson.getJsonObject("not");
    if (notChildInJson != null) {
      criteria = new OpeNot();
      // An empty "not" object parses to null, and that null is added as the child unchanged.
      criteria.addChild(parseCriteria(notChildInJson));
    }

    // equal
    final JsonObject equalConditionInJson = criteriaInJson.getJsonObject("equal");
    if (equalConditionInJson != null) {
      // Skipping "ignore-case" leaves the variable key:
      // {"request.method":"INVITE","ignore-case":true} gives var "request.method" with value
      // "INVITE". An object with no other key gives null, which fails validation and throws.
      String var = getName(equalConditionInJson,true);
      if (!isVariablesValidated(var)) {
        throw new AppRouterConfigException("wrong settings of Variable "+var);
      }
      if (var != null){
        boolean ignoreCase = equalConditionInJson.getBoolean("ignore-case", false);
        criteria = new OpeEqual(var, equalConditionInJson.getString(var), ignoreCase);  
      }
      
    }

    // contains
    final JsonObject containsConditionInJson = criteriaInJson.getJsonObject("contains");
    if (containsConditionInJson != null) {
      String var = getName(containsConditionInJson, true);
      if (!isVariablesValidated(var)) {
        throw new AppRouterConfigException("wrong settings of Variable " + var);
      }
      
      if (var != null){
        boolean ignoreCase = containsConditionInJson.getBoolean("ignore-case", false);
        criteria = new OpeContains(var, containsConditionInJson.getString(var), ignoreCase);
      }
    }

    // exists
    final String existsCondition = criteriaInJson.getString("exists", null);
    if (existsCondition != null) {
      if (!isVariablesValidated(existsCondition)) {
        throw new AppRouterConfigException("wrong settings of Variable "+
            existsCondition);
      }
      
     
      criteria = new OpeExists(existsCondition);
    }

    // subdomain-of
    final JsonObject subDomainConditionInJson = criteriaInJson.getJsonObject("subdomain-of");
    if (subDomainConditionInJson != null) {
      // Passing false means "ignore-case" counts as a variable key, and unlike the other leaves no
      // variable validation is applied.
      String var = getName(subDomainConditionInJson, false);
      
      if (var != null) criteria = new OpeSubdomain(var, subDomainConditionInJson.getString(var));
    }

    return criteria;
  }

  /**
   * For the object form, each key/value pair is rebuilt as a one-key object and parsed on its own.
   * This way {"and":{"equal":{...},"exists":"request.method"}} gives two children instead of one
   * being overwritten. For the array form, each element is parsed in order. Any other value type
   * fails the JsonArray cast.
   */
  private void parseAndOrCondition(final Operator criteria, final JsonValue andChildrenInJson)
      throws AppRouterConfigException {
    if (andChildrenInJson.getValueType().equals(JsonValue.ValueType.OBJECT)) {
      for (final Map.Entry<String, JsonValue> child : ((JsonObject) andChildrenInJson).entrySet()) {
        JsonObject childInJson = Json.createObjectBuilder().add(child.getKey(), child.getValue())
            .build();
        addChildToCriteria(criteria, childInJson);
      }
    } else {
      for (final JsonObject childInJson : ((JsonArray) andChildrenInJson)
          .getValuesAs(JsonObject.class)) {
        addChildToCriteria(criteria, childInJson);
      }
    }
  }

  private void addChildToCriteria(final Operator criteria, final JsonObject childJson)
      throws AppRouterConfigException {
    // A child whose object has no recognised operator parses to null and is dropped rather than
    // added.
    Operator child = parseCriteria(childJson);
    if (child != null) {
      criteria.addChild(child);
    }
  }

  /**
   * Returns the last key visited, so with several non-skipped keys the result depends on the
   * JsonObject's key iteration order. An empty object gives null.
   */
  private String getName(final JsonObject conditionInJson, boolean igoreIgoreCase) {
    Set<String> s = conditionInJson.keySet();
    String name = null;
    for (Iterator ite = s.iterator(); ite.hasNext();){
        String nm = (String)ite.next();
        if (nm.equals("ignore-case") && igoreIgoreCase) {
          continue;
        }
          name = nm;
    }
    return name;
  }
  
  /**
   * An exact, case-sensitive allow-list of 22 request variable names. Null or any other name
   * returns false.
   */
  private boolean isVariablesValidated(String name) {
    return "request.method".equals(name) || "request.uri".equals(name) || "request.uri.scheme".equals(name)
        || "request.uri.user".equals(name) || "request.uri.host".equals(name) || "request.uri.port".equals(name)
        || "request.uri.tel".equals(name) || "request.from".equals(name) || "request.from.uri".equals(name)
        || "request.from.uri.scheme".equals(name) || "request.from.uri.user".equals(name) ||"request.from.uri.host".equals(name)
        || "request.from.uri.port".equals(name) || "request.from.display-name".equals(name) || "request.to".equals(name)
        || "request.to.uri".equals(name) || "request.to.uri.scheme".equals(name) ||"request.to.uri.user".equals(name)
        || "request.to.uri.host".equals(name) ||"request.to.uri.port".equals(name) || "request.to.display-name".equals(name) 
        || "request.top-route".equals(name);
  }
}
