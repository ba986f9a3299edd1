/*
 * Builds a temporary SUM home once per test run, before any test reaches SUMParser, and gives
 * tests request and read to code messages with object streams. Because SUMParser keeps the first
 * settings it reads, every test sees this one home and its settings.
 */
package com.adventnet.tools.sum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The SUM home of all tests, made once in a temporary folder since SUMParser reads its settings
 * once, and the coding of requests and replies.
 */
public abstract class SUMTestHome
{
	/**
	 * Content of p13.zip, the newest patch of Prod 1.0.
	 */
	protected static final byte[] PATCH = new byte[ 10000 ];

	/**
	 * Runs when a test subclass is first loaded, so sum.home is set before the first
	 * SUMParser.getInstance call reads conf/sum.properties.
	 */
	static
	{
		// Port 0 lets the system pick a free port, and the socket closes at the end of the block
		// so SUMServer can bind that port later.
		try( ServerSocket free = new ServerSocket( 0 ) )
		{
			Path home = Files.createTempDirectory( "sumhome" );
			System.setProperty( "sum.home", home.toString() );
			Files.createDirectories( home.resolve( "conf" ) );
			Files.createDirectories( home.resolve( "Patch" ) );
			// The fixed seed gives the same 10000 patch bytes on every run.
			new Random( 1 ).nextBytes( PATCH );
			Files.write( home.resolve( "Patch/p13.zip" ), PATCH );
			Files.write( home.resolve( "Patch/p11.zip" ), new byte[ 10 ] );
			// p12.zip is listed here but never written, and the download tests rely on that.
			Files.writeString( home.resolve( "conf/sum.properties" ), "Port=" + free.getLocalPort() + "\nBufferSize=4096\nDownloadEnabled=true\n"
				+ "Prod.1.0.Patches=1.1|SP1|p11.zip, 1.2|SP2|p12.zip, 1.3|SP3|p13.zip\nProd.1.0.Core.InstallDetails=Stop,Apply,Start\n" );
		}
		catch( IOException excp )
		{
			throw new ExceptionInInitializerError( excp );
		}
	}

	/**
	 * Codes a request: an Integer as int, a Long as long, anything else as an object.
	 */
	protected static byte[] request( Object... parts ) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try( ObjectOutputStream out = new ObjectOutputStream( bytes ) )
		{
			for( Object part : parts )
			{
				if( part instanceof Integer number )
				{
					out.writeInt( number );
				}
				else if( part instanceof Long number )
				{
					out.writeLong( number );
				}
				else
				{
					out.writeObject( part );
				}
			}
		}
		// The bytes are taken after the stream is closed, so its header and any buffered data are
		// included.
		return bytes.toByteArray();
	}

	/**
	 * Reads a reply by its layout: i int, l long, b boolean, f a length and that many bytes,
	 * anything else an object.
	 */
	protected static List<Object> read( byte[] reply, String layout ) throws Exception
	{
		ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( reply ) );
		List<Object> fields = new ArrayList<Object>();
		for( char type : layout.toCharArray() )
		{
			fields.add( switch( type )
			{
				case 'i' -> in.readInt();
				case 'l' -> in.readLong();
				case 'b' -> in.readBoolean();
				// f expects an int length before the bytes, as a frame reply has.
				case 'f' -> in.readNBytes( in.readInt() );
				default -> in.readObject();
			} );
		}
		return fields;
	}
}
