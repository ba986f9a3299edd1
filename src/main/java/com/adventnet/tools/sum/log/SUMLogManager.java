/*
 * Prints log lines to standard output and failures to standard error, with no levels, files or
 * timestamps.
 */
package com.adventnet.tools.sum.log;

/**
 * Writes the server's messages: log lines to standard output, failures to standard error.
 */
public class SUMLogManager
{
	/**
	 * Writes a message to standard output.
	 *
	 * @param message the message
	 */
	public static void log( String message )
	{
		System.out.println( message );
	}

	/**
	 * Writes a failure to standard error.
	 *
	 * @param message the message
	 */
	public static void fail( String message )
	{
		System.err.println( message );
	}

	/**
	 * Writes a failure and the exception's stack trace to standard error.
	 *
	 * @param message the message
	 * @param excp the exception
	 */
	public static void fail( String message, Exception excp )
	{
		fail( message );
		// printStackTrace also writes to standard error, so the trace follows the message line.
		excp.printStackTrace();
	}
}
