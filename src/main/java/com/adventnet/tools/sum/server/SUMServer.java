/*
 * Runs the TCP front end. main binds the Port setting and starts one thread per accepted
 * connection. serve reads length-prefixed requests, hands each to that connection's own
 * SUMServerIOAndDataAnalyzer, and writes every reply back in the same framing until the client
 * hangs up.
 */
package com.adventnet.tools.sum.server;

import com.adventnet.tools.sum.common.util.SUMParser;
import com.adventnet.tools.sum.log.SUMLogManager;
import com.adventnet.tools.sum.server.session.SUMServerIOAndDataAnalyzer;
import com.adventnet.tools.sum.transport.session.SUMIOAndDataAnalyzer;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
 * Starts the SUM server: it listens on the TCP port of the Port setting and serves each
 * connection as one client session. Each request and each reply is a 4-byte length followed by
 * that many bytes; a null reply is sent as length 0.
 */
public class SUMServer
{
	/**
	 * Reads the settings and serves client sessions until the process ends.
	 *
	 * @param args not used
	 *
	 * @throws IOException when the port can't be opened
	 */
	public static void main( String[] args ) throws IOException
	{
		Properties props = SUMParser.getInstance().getProperties();
		// A missing Port falls back to 9440; a value that is not an integer makes parseInt throw,
		// and the server never starts.
		int port = Integer.parseInt( props.getProperty( "Port", "9440" ) );
		ServerSocket serverSocket = new ServerSocket( port );
		SUMLogManager.log( "SUM server listening on port " + port );
		while( true )
		{
			Socket socket = serverSocket.accept();
			new Thread( () -> serve( socket, props ) ).start();
		}
	}

	private static void serve( Socket socket, Properties props )
	{
		// Each connection gets a new analyzer, set up with the shared settings before its first
		// request.
		SUMIOAndDataAnalyzer analyzer = new SUMServerIOAndDataAnalyzer();
		analyzer.init( props );
		try( socket )
		{
			DataInputStream in = new DataInputStream( socket.getInputStream() );
			DataOutputStream out = new DataOutputStream( new BufferedOutputStream( socket.getOutputStream() ) );
			while( true )
			{
				byte[] request = new byte[ in.readInt() ];
				in.readFully( request );
				byte[] reply = analyzer.process( request );
				// A null reply is still sent as a frame of length 0, so every request gets exactly
				// one frame back.
				reply = reply == null ? new byte[0] : reply;
				out.writeInt( reply.length );
				out.write( reply );
				// The output is buffered, so without the flush the reply would sit in memory while
				// the client waits for it.
				out.flush();
			}
		}
		catch( EOFException closed )
		{
			// the client closed the connection
		}
		catch( IOException excp )
		{
			SUMLogManager.fail( "Client session failed", excp );
		}
		finally
		{
			// try-with-resources closes the socket before finally runs, so whatever close returns
			// can't be sent and is dropped.
			analyzer.close();
		}
	}
}
