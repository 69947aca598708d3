/*
 * Holds one shared string constant, DIAMTER_SESSION_MAP_KEY, for implementing or referencing
 * classes.
 */
package weblogic.sip.storage;

public interface WeblogicSipConstants {

	public static final String DIAMTER_SESSION_MAP_KEY = "diameter.session.map";
}
