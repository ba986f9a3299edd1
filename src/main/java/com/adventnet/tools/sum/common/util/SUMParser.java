/*
 * Loads conf/sum.properties under the SUM home into one Properties object on the first getInstance
 * call, then hands that same live object to every caller, so a change made through getProperties
 * is seen everywhere.
 */
package com.adventnet.tools.sum.common.util;

import com.adventnet.tools.sum.log.SUMLogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Reads the server's settings once, from conf/sum.properties under the SUM home.
 */
public class SUMParser
{
	private static SUMParser parser = null;
	private Properties props = new Properties();

	private SUMParser()
	{
		String confFile = SUMUtil.getSUMHome() + File.separator + "conf" + File.separator + "sum.properties";
		try( FileInputStream in = new FileInputStream( confFile ) )
		{
			props.load( in );
		}
		catch( IOException excp )
		{
			// A missing or unreadable file is only reported; the settings stay empty, so lookups
			// give null and isDownLoadEnabled gives false.
			SUMLogManager.fail( "Could not read the settings from " + confFile, excp );
		}
	}

	/**
	 * Returns the one parser, reading the settings at the first call.
	 *
	 * @return the parser
	 */
	public static synchronized SUMParser getInstance()
	{
		if( parser == null )
		{
			parser = new SUMParser();
		}
		return parser;
	}

	/**
	 * Returns the settings.
	 *
	 * @return the settings
	 */
	public Properties getProperties()
	{
		return props;
	}

	/**
	 * Tells whether clients may download patches.
	 *
	 * @return true when DownloadEnabled is true
	 */
	public boolean isDownLoadEnabled()
	{
		// parseBoolean ignores case, and an absent value counts as false.
		return Boolean.parseBoolean( props.getProperty( "DownloadEnabled" ) );
	}
}
