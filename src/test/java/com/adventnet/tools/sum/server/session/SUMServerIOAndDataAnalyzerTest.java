/*
 * Tests SUMServerIOAndDataAnalyzer on coded requests without sockets. It covers the frame size,
 * status replies, frame-by-frame downloads, file names, disabled downloads, install steps, session
 * end and a part of an unexpected class. All tests share SUMParser's single settings object, so a
 * test that changes it must put it back.
 */
package com.adventnet.tools.sum.server.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.tools.sum.SUMTestHome;
import com.adventnet.tools.sum.common.util.SUMParser;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.Test;

public class SUMServerIOAndDataAnalyzerTest extends SUMTestHome
{
	private static SUMServerIOAndDataAnalyzer analyzer( Properties props )
	{
		SUMServerIOAndDataAnalyzer analyzer = new SUMServerIOAndDataAnalyzer();
		analyzer.init( props );
		return analyzer;
	}

	private static SUMServerIOAndDataAnalyzer analyzer()
	{
		return analyzer( SUMParser.getInstance().getProperties() );
	}

	/**
	 * Uses a fresh Properties holding only BufferSize, so the fifth reply field shows the frame
	 * size init took from that value alone.
	 */
	private static Object frameSize( String bufferSize ) throws Exception
	{
		Properties props = new Properties();
		if( bufferSize != null )
		{
			props.setProperty( "BufferSize", bufferSize );
		}
		return read( analyzer( props ).process( request( 3, "Prod", "1.0", 0 ) ), "iilli" ).get( 4 );
	}

	private static List<Object> status( String productName, String latestVersion, String displayVersion, String[] fpVersions, String[] indfpVersions ) throws Exception
	{
		List<Object> reply = read( analyzer().process( request( 2, productName, "1.0", latestVersion, new String[0], "Core", displayVersion, fpVersions, indfpVersions ) ), "iiobxi" );
		// The patch arrays are replaced by their version strings because arrays compare by
		// identity, which would make assertEquals on the lists fail.
		reply.set( 4, ( (List<String[]>) reply.get( 4 ) ).stream().map( patch -> patch[ 0 ] ).collect( Collectors.toList() ) );
		return reply;
	}

	@Test
	public void initSetsTheFrameSize() throws Exception
	{
		assertEquals( 4096, read( analyzer().process( request( 3, "Prod", "1.0", 0 ) ), "iilli" ).get( 4 ) );
		assertEquals( 8192, frameSize( null ) );
		// The test expects a BufferSize of 2000000 to be held to 1048576, and a missing or zero
		// one to give 8192.
		assertEquals( 1048576, frameSize( "2000000" ) );
		assertEquals( 8192, frameSize( "0" ) );
	}

	@Test
	public void statusListsTheNewerPatches() throws Exception
	{
		// Client 1.1 against newest 1.3 gives status 1, and the list keeps 1.2 and 1.3, dropping
		// 1.1 as equal.
		assertEquals( Arrays.asList( 2, 1, "The client has patch 1.1 and the newest patch is 1.3", true, Arrays.asList( "1.2", "1.3" ), 1 ), status( "Prod", "1.1", "SP1", null, null ) );
	}

	@Test
	public void statusFollowsTheVersionRules() throws Exception
	{
		assertEquals( Arrays.asList( 0, "The client has patch 1.3 and the newest patch is 1.3", true, Arrays.asList(), 0 ), status( "Prod", "1.3", "SP3", null, null ).subList( 1, 6 ) );
		// Parts compare as numbers, so 1.10 is newer than 1.3 and gives 2.
		assertEquals( 2, status( "Prod", "1.10", "SP10", null, null ).get( 1 ) );
		assertEquals( Arrays.asList( 3, "No patch is held for Other 1.0" ), status( "Other", "1.1", "SP1", null, null ).subList( 1, 3 ) );
		// 1.1_range_1.3 is not a dotted number, so SUMAPIManager.compare alone would give null;
		// the test still expects 2 and a message naming both display versions.
		assertEquals( Arrays.asList( 2, "SP1-SP3 is installed in the current application and SP3 is installed in the server" ), status( "Prod", "1.1_range_1.3", "SP1-SP3", null, null ).subList( 1, 3 ) );
		// With no patch version every held patch counts as newer; the two lists then remove 1.2
		// and 1.1, leaving 1.3.
		assertEquals( Arrays.asList( "1.3" ), status( "Prod", null, null, new String[] { "1.2" }, new String[] { "1.1" } ).get( 4 ) );
	}

	@Test
	public void downloadGivesTheFileBackFrameByFrame() throws Exception
	{
		SUMServerIOAndDataAnalyzer analyzer = analyzer();
		// 3000-byte frames of the 10000-byte p13.zip are expected to number 4, which is 10000 /
		// 3000 rounded up.
		assertEquals( Arrays.asList( 4, 11, 10000L, 4L, 3000, "p13.zip" ), read( analyzer.process( request( 3, "Prod", "1.0", 3000 ) ), "iillix" ) );
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for( long position = 0; position < PATCH.length; position += 3000 )
		{
			List<Object> frame = read( analyzer.process( request( 5, position ) ), "if" );
			assertEquals( 6, frame.get( 0 ) );
			file.write( (byte[]) frame.get( 1 ) );
		}
		assertArrayEquals( PATCH, file.toByteArray() );
	}

	@Test
	public void downloadIsRefusedOrTakesANamedFile() throws Exception
	{
		// A requested frame size of 0 is expected to take the settings' 4096, and p11.zip's 10
		// bytes make one frame.
		assertEquals( Arrays.asList( 4, 11, 10L, 1L, 4096, "p11.zip" ), read( analyzer().process( request( 3, "Prod", "1.0", 0, "p11.zip" ) ), "iillix" ) );
		assertEquals( Arrays.asList( 4, 10 ), read( analyzer().process( request( 3, "Prod", "1.0", 0, "../conf/sum.properties" ) ), "ii" ) );
		// p12.zip is listed but absent from the Patch folder, and it gets the same reply as a name
		// that climbs out of that folder.
		assertEquals( Arrays.asList( 4, 10 ), read( analyzer().process( request( 3, "Prod", "1.0", 0, "p12.zip" ) ), "ii" ) );
		// This is the live shared settings object, so the finally block must restore the value for
		// later tests.
		Properties props = SUMParser.getInstance().getProperties();
		props.setProperty( "DownloadEnabled", "false" );
		SUMServerIOAndDataAnalyzer analyzer = analyzer();
		try
		{
			assertEquals( Arrays.asList( 4, 12 ), read( analyzer.process( request( 3, "Prod", "1.0", 0 ) ), "ii" ) );
			assertNull( analyzer.process( request( 5, 0L ) ) );
		}
		finally
		{
			props.setProperty( "DownloadEnabled", "true" );
		}
	}

	@Test
	public void installDetailsListTheSteps() throws Exception
	{
		List<Object> reply = read( analyzer().process( request( 7, "Prod", "1.0", "Core" ) ), "ix" );
		assertEquals( 8, reply.get( 0 ) );
		assertArrayEquals( new String[] { "Stop", "Apply", "Start" }, (String[]) reply.get( 1 ) );
		assertEquals( Arrays.asList( 8, null ), read( analyzer().process( request( 7, "Prod", "1.0", "Web" ) ), "ix" ) );
	}

	@Test
	public void endOfSessionForgetsTheDownload() throws Exception
	{
		SUMServerIOAndDataAnalyzer analyzer = analyzer();
		analyzer.process( request( 3, "Prod", "1.0", 0 ) );
		// Request 9 gets no reply, and after it a frame request gets none either.
		assertNull( analyzer.process( request( 9 ) ) );
		assertNull( analyzer.process( request( 5, 0L ) ) );
	}

	@Test
	public void requestWithAnotherClassIsRefused() throws Exception
	{
		// A StringBuilder where a String is expected gets null instead of a reply.
		assertNull( analyzer().process( request( 7, new StringBuilder( "Prod" ), "1.0", "Core" ) ) );
	}
}
