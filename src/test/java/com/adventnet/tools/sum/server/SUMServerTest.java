/*
 * Drives a real SUMServer over TCP on the test home's port. One connection asks for status, starts
 * a download and fetches every frame, and the joined frames must equal the patch bytes.
 */
package com.adventnet.tools.sum.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.adventnet.tools.sum.SUMTestHome;
import com.adventnet.tools.sum.common.util.SUMParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ForkJoinPool;

import org.junit.Test;

public class SUMServerTest extends SUMTestHome
{
	private static byte[] exchange( Socket socket, byte[] request ) throws IOException
	{
		DataOutputStream out = new DataOutputStream( socket.getOutputStream() );
		out.writeInt( request.length );
		out.write( request );
		DataInputStream in = new DataInputStream( socket.getInputStream() );
		return in.readNBytes( in.readInt() );
	}

	private static Socket connect() throws Exception
	{
		int port = Integer.parseInt( SUMParser.getInstance().getProperties().getProperty( "Port" ) );
		// The server starts on another thread, so connecting is retried up to 50 times, 100 ms
		// apart, about 5 seconds in all.
		for( int tries = 1; ; tries++ )
		{
			try
			{
				return new Socket( "127.0.0.1", port );
			}
			catch( IOException notYet )
			{
				if( tries == 50 )
				{
					throw notYet;
				}
				Thread.sleep( 100 );
			}
		}
	}

	@Test( timeout = 20000 )
	public void sessionOverTcpAnswersStatusAndDownload() throws Exception
	{
		// main never returns, so the server holds a common-pool thread and keeps listening until
		// the JVM ends.
		ForkJoinPool.commonPool().submit( () ->
		{
			SUMServer.main( new String[0] );
			return null;
		} );
		try( Socket socket = connect() )
		{
			assertEquals( 1, read( exchange( socket, request( 2, "Prod", "1.0", "1.1", new String[0] ) ), "ii" ).get( 1 ) );
			// The fourth field, 3, matches 10000 bytes in frames of the BufferSize 4096, rounded
			// up.
			assertEquals( 3L, read( exchange( socket, request( 3, "Prod", "1.0", 0 ) ), "iill" ).get( 3 ) );
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			// Positions 0, 4096 and 8192 fetch three frames, and the last holds 1808 bytes.
			for( long position = 0; position < PATCH.length; position += 4096 )
			{
				file.write( (byte[]) read( exchange( socket, request( 5, position ) ), "if" ).get( 1 ) );
			}
			assertArrayEquals( PATCH, file.toByteArray() );
		}
	}
}
