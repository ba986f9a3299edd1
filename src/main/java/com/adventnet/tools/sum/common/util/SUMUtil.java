/*
 * Finds the SUM home from the sum.home system property, falling back to the working directory when
 * it is unset.
 */
package com.adventnet.tools.sum.common.util;

/**
 * Utility methods of the SUM server.
 */
public class SUMUtil
{
	/**
	 * Returns the SUM home: the system property sum.home, else the working directory.
	 *
	 * @return the SUM home directory
	 */
	public static String getSUMHome()
	{
		return System.getProperty( "sum.home", System.getProperty( "user.dir" ) );
	}
}
