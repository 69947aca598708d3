package com.bea.wcp.sip.engine.server.ar.oam;

import com.bea.wcp.sip.engine.server.SipURIImpl;
import com.bea.wcp.sip.engine.server.ar.DefaultARReturnedRouteInfo;
import com.bea.wcp.sip.engine.server.ar.DefaultApplicationRouterConfiguration4Properties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.sip.SipURI;
import javax.servlet.sip.ar.SipApplicationRoutingRegionType;
import javax.servlet.sip.ar.SipRouteModifier;

/**
 *This parser is singleton which can parse the input stream or URI to the
 *DefaultApplicationRouterConfiguration4Properties object.
 * 
 */
class DefaultAppRouterConfigurationParser4Properties
{
	/** Define the basic regular expression match a token */
	private final String REGX_TOKEN = "[^\" \t]";
	/** Define the basic regular expression match whitespace */
	private final String REGX_SPACE = "\\s*";
	/** Define the basic regular expression match a quoted word */
	private final String REGX_WORD = "(\"" + REGX_SPACE + "\"|" + "\""
			+ REGX_SPACE + "(" + REGX_TOKEN + ")*" + REGX_SPACE + "\")";
	/** One entity configuration is a Line of Table */
	private final String REGX_LINE = "\\((" + REGX_WORD + ",\\s*){5}" + REGX_WORD + "\\)";
	/** The whole file is the combination of Lines in Table */
	private final String REGX_TABLE = "(" + REGX_LINE + ",\\s*)*(" + REGX_LINE + "\\s*)";
	
	/** The unique DefaultAppRouterConfigurationParser4Properties instance */
	private static final DefaultAppRouterConfigurationParser4Properties instance = new DefaultAppRouterConfigurationParser4Properties();
	
	/**
	 * Get the parser instance.
	 * 
	 * @return The shared parser instance.
	 */
	public static DefaultAppRouterConfigurationParser4Properties getInstance()
	{
		// The parser keeps no per-call state; every pattern is compiled inside the method that
		// uses it.
		return instance;
	}
	
	/**
	 * Parse the default application router configuration data string
	 * to Object.
	 * @param  rawData The string of default application router configuration.
	 * @return         The Object which represented the default application
	 *                 router configuration.
	 * @throws AppRouterConfigException
	 */
	private DefaultApplicationRouterConfiguration4Properties parse(String rawData)
	throws AppRouterConfigException
	{
		InputStream stream = null;
		try
		{
			// Properties.load(InputStream) decodes bytes as ISO-8859-1, so encoding with the same
			// charset gives back the original text for Latin-1 characters. Characters outside
			// Latin-1 become '?'.
			stream = new ByteArrayInputStream(rawData.getBytes("ISO-8859-1"));
			DefaultApplicationRouterConfiguration4Properties config = parse(stream);
			return config;
		}
		catch (IOException e)
		{
			throw new AppRouterConfigException(
					"IO problem during loading default appRouter configuration", e);
		}
		finally {
			try
			{
				if (stream != null)
				{
					stream.close();
				}
			}
			catch (IOException ex)
			{}
			catch (NullPointerException ex)
			{}
		}
	}
	
	/**
	 * Parse the default application router configuration from a URI to Object.
	 * @param  rawDataURI The URI of default application router configuration.
	 * @return         The Object which represented the default application
	 *                 router configuration.
	 * @throws AppRouterConfigException
	 */
	private DefaultApplicationRouterConfiguration4Properties parse(URI rawDataURI)
	throws AppRouterConfigException
	{
		InputStream stream = null;
		stream = loadDefaultAppRouterConfigurationFileStream(rawDataURI);
		DefaultApplicationRouterConfiguration4Properties config = parse(stream);
		try
		{
			stream.close();
		}
		catch (IOException e)
		{}
		return config;
	}
	
	/**
	 * Parse the default application router configuration stream to Object.
	 * @param stream The stream of default application router configuration.
	 * @return       The Object which represented the default application
	 *               router configuration.
	 * @throws AppRouterConfigException
	 */
	public DefaultApplicationRouterConfiguration4Properties parse(InputStream stream)
	throws AppRouterConfigException
	{
		Properties requestProperties = new Properties();
		try
		{
			requestProperties.load(stream);
			return parse(requestProperties);
		} catch (IOException ex)
		{
			throw new AppRouterConfigException("IO problem during loading default appRouter configuration", ex);
		}
	}
	
	/**
	 * Validate the default application router confiuration string.
	 * @param rawData The input string of the default application
	 *                router configuration.
	 * @throws AppRouterConfigException
	 */
	public void validateDefaultAppRouterConfiguration(String rawData)
	throws AppRouterConfigException
	{
		// A null or empty string is accepted as valid and is never parsed.
		if (rawData == null || rawData.length() == 0)
		{
			return;
		}
		byte[] rawDataBytes = null;
		try
        {
		    // UTF_8 is used currently.
		    rawDataBytes = rawData.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            return;
        }
		validateDefaultAppRouterConfiguration(new ByteArrayInputStream(rawDataBytes));
	}
	
	/**
	 * Validate the default application router confiuration.
	 * @param stream The input stream of the default application
	 *               router configuration.
	 * @throws AppRouterConfigException
	 */
	private void validateDefaultAppRouterConfiguration(InputStream stream)
	throws AppRouterConfigException
	{
		Properties requestProperties = new Properties();
		try
		{
			requestProperties.load(stream);
			validateDefaultAppRouterConfiguration(requestProperties);
		} catch (IOException ex)
		{
			throw new AppRouterConfigException("IO problem during loading default appRouter configuration", ex);
		}
		
	}
	
	/**
	 * Validate the default application router configuration properties.
	 * @param requestProperties The configuration properties to be validated.
	 * @throws AppRouterConfigException
	 */
	private void validateDefaultAppRouterConfiguration(Properties requestProperties) 
	throws AppRouterConfigException
	{
		String tableRaw;
		for (Object requestObject : requestProperties.keySet())
		{
			tableRaw = requestProperties.getProperty((String)requestObject);
			// matches() needs the whole value to fit the table grammar. An empty value fails
			// because the table needs at least one line. A file with no keys passes.
			Pattern patternTable = Pattern.compile(REGX_TABLE);
			Matcher matcherTable = patternTable.matcher(tableRaw);
			if (!matcherTable.matches())
			{
				throw new AppRouterConfigException("Malformed configuration file.");
			}
		}
	}
	
	/**
	 * Create the default application router configuration object.
	 * @param  requestProperties The parse object from the input stream.
	 * @return    The object which represented the default application
	 *            router configuration.
	 * @throws AppRouterConfigException
	 */
	private DefaultApplicationRouterConfiguration4Properties parse(Properties requestProperties)
	throws AppRouterConfigException
	{
		// Validation must come first. The find() loop below would otherwise skip text that is not
		// part of a line and still build a configuration.
		validateDefaultAppRouterConfiguration(requestProperties);
		HashMap<String, List<DefaultARReturnedRouteInfo>> methodMapping 
			= new HashMap<String, List<DefaultARReturnedRouteInfo>>();
		String requestMethod;
		List<DefaultARReturnedRouteInfo> defaultARReturnedRouterInfoList;
		String tableRaw;
		for (Object requestObject : requestProperties.keySet())
		{
			requestMethod = (String)requestObject;
			tableRaw = requestProperties.getProperty(requestMethod);
			defaultARReturnedRouterInfoList = new ArrayList<DefaultARReturnedRouteInfo>();
			Pattern patternEntry = Pattern.compile(REGX_LINE);
			Matcher matcherEntry = patternEntry.matcher(tableRaw);
			// Each match is one parenthesised six-word line. Lines are taken left to right, so the
			// list keeps their order from the file.
			while (matcherEntry.find())
			{
				String entry = matcherEntry.group();
				defaultARReturnedRouterInfoList.add(parseDefaultARReturnedRouteInfo(entry));
			}
			// Keys are upper-cased, so "invite" and "INVITE" land on the same entry. Whichever the
			// Properties iteration reaches last wins, and that order is not defined.
			methodMapping.put(requestMethod.toUpperCase(), defaultARReturnedRouterInfoList);
		}
		return new DefaultApplicationRouterConfiguration4Properties(methodMapping);
	}
	
	/**
	 * Parse an entity of Line format. Validate the results.
	 * @param entry An entity of Line format.
	 * @return the object which will be returned by the application router.
	 * @throws AppRouterConfigException
	 */
	private DefaultARReturnedRouteInfo parseDefaultARReturnedRouteInfo(String entry)
	throws AppRouterConfigException
	{
		// The entry already matched REGX_LINE, so find() yields exactly six words and the default
		// case is not reached.
		Pattern patternWord = Pattern.compile(REGX_WORD);
		Matcher matcherWord = patternWord.matcher(entry);
		final int APPNAME_POS = 0, DARHEADER_POS = 1, ROUTE_REGION_POS = 2,
			ROUTE_POS = 3, ROUTE_MODIFIER_POS = 4, STATEINFO_POS = 5;
		int current_pos = 0;
		String appName = null, darHeader = null, routeRegionLabel = null, route = null, stateInfo = null;
		SipApplicationRoutingRegionType routeRegion = null;
		SipRouteModifier routModifier = null;
		String token;
		while (matcherWord.find())
		{
			token = matcherWord.group().trim();
			// The surrounding quotes are removed, and so is the padding whitespace inside them,
			// e.g. "\" NO_ROUTE \"" gives NO_ROUTE.
			token = token.substring(1, token.length()-1).trim();
			switch (current_pos)
			{
				 // Application Name
				case APPNAME_POS : 
					appName = token;
					break;
					
				// Dar header
				case DARHEADER_POS :
					if (token.startsWith("DAR:"))
					{
						// The prefix check is case-sensitive. For example, "DAR:From" leaves
						// "From".
						darHeader = token.substring(new String("DAR:").length());
					}
					else
					{
						throw new AppRouterConfigException("Malformed configuration file: " +
								"DAR Header have to be start with [DAR:]");
					}
					break;
					
				// Routing Region
				case ROUTE_REGION_POS :
					routeRegionLabel = token;
					try
					{
						// An unknown region name does not fail. The raw label is still kept, with
						// a null region.
						routeRegion = SipApplicationRoutingRegionType.valueOf(token);
					}
					catch (IllegalArgumentException ex)
					{
						routeRegion = null;
					}
					break;
					
				// Routing route
				case ROUTE_POS :
					route = token;
					// An empty route is allowed and skips the SIP URI check.
					if (route.length() != 0)
					{
						SipURI sipURI = new SipURIImpl(route);
						if (!sipURI.isSipURI())
						{
							throw new AppRouterConfigException("Malformed configuration file: " +
							"Illegal route entry.");
						}
					}
					break;
				
				// Route modifier
				case ROUTE_MODIFIER_POS :
					try
					{
						// valueOf needs the exact enum constant name, such as ROUTE, ROUTE_BACK or
						// NO_ROUTE.
						routModifier = SipRouteModifier.valueOf(token);
					}
					catch (IllegalArgumentException ex)
					{
						throw new AppRouterConfigException("Malformed configuration file: " +
								"Illegal route modifier.");
					}
					break;
					
				// State-info
				case STATEINFO_POS :
					// isNumeric accepts "", so an empty state-info passes as "".
					if (!isNumeric(token))
					{
						throw new AppRouterConfigException("Malformed configuration file: " +
								"State-info shall be numeric.");
					}
					stateInfo = token;
					break;
				default :
					// Should never happen.
					// Do nothing. 
			}
			current_pos++;
		}
		return new DefaultARReturnedRouteInfo(appName, darHeader,
				routeRegion, routeRegionLabel, route, routModifier, stateInfo);
	}
	
	/**
	 * Validate if a string is a number. 
	 * @param  token The string to be validated.
	 * @return true if is a number, or not.
	 */
	private boolean isNumeric(String token)
	{
		// "*" also matches the empty string. Only ASCII digits are accepted, with no sign and no
		// range limit, so "99999999999" passes.
		Pattern pattern = Pattern.compile("[0-9]*"); 
		Matcher isNum = pattern.matcher(token); 
		return isNum.matches();
	}
	
	/**
	 * Open a stream from the given URI.
	 * @param routerConfigURI URI of the configuration file.
	 * @return                The stream which represent the file content
	 *                        and need be closed after use.
	 * @throws AppRouterConfigException
	 */
	private InputStream loadDefaultAppRouterConfigurationFileStream(URI routerConfigURI)
	throws AppRouterConfigException
	{
		try {
			URL routerConfigURL = routerConfigURI.toURL();
			return routerConfigURL.openStream();
		}
		catch (IOException e) {
			throw new AppRouterConfigException("Bad appRouter configuration file location.", e);
		}
	}
}
