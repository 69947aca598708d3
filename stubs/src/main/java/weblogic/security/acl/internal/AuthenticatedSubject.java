// Stand-in for the host server's security (weblogic.security.acl.internal): an authenticated identity.
package weblogic.security.acl.internal;

import java.io.Serializable;

public class AuthenticatedSubject implements Serializable {
  private final String name;

  public AuthenticatedSubject(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return name;
  }
}
