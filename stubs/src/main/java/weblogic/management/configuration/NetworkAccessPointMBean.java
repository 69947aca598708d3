// Stand-in for the host server's network access point configuration bean (weblogic.management.configuration).
package weblogic.management.configuration;

public interface NetworkAccessPointMBean {
	String getName();

	String getProtocol();

	String getListenAddress();

	int getListenPort();

	boolean isEnabled();
}
