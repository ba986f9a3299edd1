package com.adventnet.tools.sum.transport.session;

import java.util.Properties;

/**
 * A client session's handler: it reads each request of the client and prepares the reply.
 */
public interface SUMIOAndDataAnalyzer
{
	/**
	 * Sets the handler up with the server's settings.
	 *
	 * @param props the settings
	 */
	public void init( Properties props );

	/**
	 * Handles one request of the client.
	 *
	 * @param data the request
	 *
	 * @return the reply, or null when there is none
	 */
	public byte[] process( byte[] data );

	/**
	 * Ends the session.
	 *
	 * @return the last reply, or null when there is none
	 */
	public byte[] close();
}
