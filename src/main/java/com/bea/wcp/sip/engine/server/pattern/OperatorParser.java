/*
 * Builds an Operator tree from a DOM element describing a match condition. parse walks the
 * element's child elements and maps each tag name, ignoring case, to an opcode. It creates the
 * matching node and either attaches it to the current parent or, at the top level, makes it the
 * result. Logical nodes recurse into their own element, while condition nodes read var and value
 * from child elements, and equal and contains also read an optional ignore-case attribute.
 */
package com.bea.wcp.sip.engine.server.pattern;

import com.bea.wcp.sip.util.DDUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OperatorParser {
  
  public OperatorParser() {
    ;
  }
  
  // helper/delegating method:
  public static Operator parse(Element node) {
    // Starts with no parent, so the first operator element found becomes the root that is
    // returned.
    return parse(node, (Operator)null);
  }
  
  // real method:
  private static Operator parse(Element node, Operator parent) {
    NodeList list = node.getChildNodes();
    for (int i = 0; i < list.getLength(); ++i) {
      Node n = list.item(i);
      // Text, comment and other non-element nodes, such as whitespace between tags, are skipped.
      if (n.getNodeType() != Node.ELEMENT_NODE)
        continue;
      Element element = (Element)n;
      String name = element.getTagName();
      switch (toOpeCode(name)) {
      case Operator.OPE_AND:
        {
          OpeAnd ope = new OpeAnd();
          if (parent != null)
            parent.addChild(ope);
          else
            parent = ope;
          // The new node is passed as parent, so its child elements attach to it; the returned
          // value equals ope and is not needed.
          parse(element, ope);
        }
        break;
      case Operator.OPE_OR:
        {
          OpeOr ope = new OpeOr();
          if (parent != null)
            parent.addChild(ope);
          else
            parent = ope;
          parse(element, ope);
        }
        break;
      case Operator.OPE_NOT:
        {
          OpeNot ope = new OpeNot();
          if (parent != null)
            parent.addChild(ope);
          else
            parent = ope;
          // Children go through OpeNot.addChild, so a not element with two operator children
          // throws IllegalStateException.
          parse(element, ope);
        }
        break;
      case Operator.OPE_EQUAL:
        {
          OpeEqual ope = new OpeEqual();
          if (parent != null)
            parent.addChild(ope);
          else
            parent = ope;
          String attr = element.getAttribute("ignore-case");
          // DOM getAttribute returns an empty string for an absent attribute, so only a present,
          // non-empty value changes ignoreCase. Boolean.valueOf is true only for "true" in any
          // case, e.g. " TRUE " trims to true and "yes" gives false.
          if (attr != null && !attr.equals("")) {
            String v = attr.trim();
            ope.setIgnoreCase(Boolean.valueOf(v).booleanValue());
          }
          // var and value are read from child elements named var and value; nothing here checks
          // them, so OpeEqual reports a missing one only when it is matched.
          ope.setVar(DDUtils.getElementText(element, "var"));
          ope.setValue(DDUtils.getElementText(element, "value"));
        }
        break;
      case Operator.OPE_EXISTS:
        {
          OpeExists ope = new OpeExists();
          if (parent != null)
            parent.addChild(ope);
          else
            parent = ope;
          // Only var is read; exists has no comparison value.
          ope.setVar(DDUtils.getElementText(element, "var"));
        }
        break;
      case Operator.OPE_CONTAINS:
        {
          OpeContains ope = new OpeContains();
          if (parent != null)
            parent.addChild(ope);
          else
            parent = ope;
          String attr = element.getAttribute("ignore-case");
          if (attr != null && !attr.equals("")) {
            String v = attr.trim();
            ope.setIgnoreCase(Boolean.valueOf(v).booleanValue());
          }
          ope.setVar(DDUtils.getElementText(element, "var"));
          ope.setValue(DDUtils.getElementText(element, "value"));
        }
        break;
      case Operator.OPE_SUBDOMAIN:
        {
          OpeSubdomain ope = new OpeSubdomain();
          if (parent != null)
            parent.addChild(ope);
          else
            parent = ope;
          // subdomain-of reads var and value but takes no ignore-case attribute.
          ope.setVar(DDUtils.getElementText(element, "var"));
          ope.setValue(DDUtils.getElementText(element, "value"));
        }
        break;
      default:
        // An unrecognised tag name aborts the whole parse, including parts of the tree already
        // built.
        throw new IllegalArgumentException("unknown operaiton: " + name);
      }
    }
    return parent;
  }
  
  /**
   * Names are compared ignoring case; anything unknown returns -1, which reaches the default
   * branch of the switch.
   */
  private static int toOpeCode(String name) {
    if ("and".equalsIgnoreCase(name))
      return Operator.OPE_AND;
    else if ("or".equalsIgnoreCase(name))
      return Operator.OPE_OR;
    else if ("not".equalsIgnoreCase(name))
      return Operator.OPE_NOT;
    else if ("equal".equalsIgnoreCase(name))
      return Operator.OPE_EQUAL;
    else if ("exists".equalsIgnoreCase(name))
      return Operator.OPE_EXISTS;
    else if ("contains".equalsIgnoreCase(name))
      return Operator.OPE_CONTAINS;
    else if ("subdomain-of".equalsIgnoreCase(name))
      return Operator.OPE_SUBDOMAIN;
    else
      return -1;
  }
}
