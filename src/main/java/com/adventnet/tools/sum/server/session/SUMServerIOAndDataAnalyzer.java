/*
 * Decodes serialized client requests for patch checks and downloads and builds the serialized
 * reply for each. process reads a leading int request code and dispatches on it: 2 returns
 * compatibility status, 3 prepares a download, 5 returns one frame of that download, 7 returns
 * install details, and 9 clears the download. Requests 3 and 5 share state through filePath and
 * BUFFER_SIZE, so a 3 must come before any 5. Every reply starts with its own int code (2, 4, 6 or
 * 8). An unknown code, a close request or any failure yields null.
 */
package com.adventnet.tools.sum.server.session;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.tools.sum.common.api.SUMAPIManager;
import com.adventnet.tools.sum.common.util.SUMParser;
import com.adventnet.tools.sum.common.util.SUMUtil;
import com.adventnet.tools.sum.log.SUMLogManager;
import com.adventnet.tools.sum.transport.session.SUMIOAndDataAnalyzer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This class provides methods for reading the client request and preparing the
 * data that has to be sent to the client.
 */
public class SUMServerIOAndDataAnalyzer implements SUMIOAndDataAnalyzer
{
	/**
	 * Frame size in bytes for downloads. init may replace it with a configured value of at most 1
	 * MB, and uploadPatch may lower it. It is an instance field, so a lowered value persists for
	 * later requests until init runs again.
	 */
	private int BUFFER_SIZE = 8 * 1024; //default
	private int MAX_BUFFER_SIZE = 1024*1024; // 1MB
	private String filePath = null;
	
	/**
	 * {@inheritDoc}
	 */
	public void init( Properties props )
	{
		// A missing key gives null, and Integer.parseInt(null) throws NumberFormatException, so a
		// missing or non-numeric value falls back to the current BUFFER_SIZE.
		String frameSize = (String) props.get( "BufferSize" );
		
		int  size = 0;
		
		try
		{
			size = Integer.parseInt( frameSize ) ;
		} 
		catch(NumberFormatException excp)
		{
			size = BUFFER_SIZE;
		}
		
		// For example, a configured 2097152 is capped to 1048576.
		if( size > MAX_BUFFER_SIZE)
		{
			SUMLogManager.log("The buffer size configured is higher than Maximum buffer size ( "+MAX_BUFFER_SIZE +" bytes ) . Using maximum buffer size is "+ MAX_BUFFER_SIZE+ " bytes");
			
			size = MAX_BUFFER_SIZE;
		}
		
		// Zero or negative values are ignored, keeping the previous size.
		if( size > 0)
		{
			BUFFER_SIZE = size;
		}
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public synchronized  byte[] process( byte[] data )
	{
		ITOMObjectInputStream ois = null;
		
		try
		{
			ois = new ITOMObjectInputStream( new ByteArrayInputStream( data ) );
			
			ois.setClassName( new String[0].getClass().getName() );

			int requestCode = ois.readInt( );
			
			if( requestCode == 2 )
			{
				String productName = (String) ois.readObject();

				String productVersion = (String) ois.readObject();

				String latestVersion = (String) ois.readObject();
				
				String[] productContext = (String[])ois.readObject();
				
				String displayVersion = null;
				String moduleName = null;
				String [] fpVersions = null;
				String [] indfpVersions = null;
			
				
				// The last four fields are optional. A client that sends fewer fields raises
				// EOFException at the first missing read, and that field and any later unread ones
				// stay null.
				try{
					moduleName = (String)ois.readObject();
				}
				catch(EOFException ignored){
				}
				
				try{
					displayVersion = (String) ois.readObject();
				}
				catch(EOFException ignored){
				}
				
				try{
					fpVersions = (String[])ois.readObject();
				}
				catch(EOFException ignored){
				}
				
				try{
					indfpVersions = (String[])ois.readObject();
				}
				catch(EOFException ignored){
				}
				
				// latestVersion is passed first here, ahead of productName, to match the method's
				// parameter order.
				return sendPatchStatusToClient( latestVersion,productName, productVersion,productContext,moduleName,displayVersion,fpVersions,indfpVersions );
			}

			else if( requestCode == 3)
			{
				String productName = (String)ois.readObject();

				String productVersion = (String)ois.readObject();

				// The client's preferred frame size. uploadPatch uses it only when it is positive
				// and smaller than BUFFER_SIZE.
				int frameSize = ois.readInt();
				String fileToDowload = null;
				
				try{
					fileToDowload = (String)ois.readObject();
				}catch(EOFException ignored){
				}
				
				return uploadPatch(productName,productVersion,frameSize,fileToDowload);
			}
			else if( requestCode == 5 )
			{
				// A frame request carries only a file position and reads from the filePath
				// recorded by an earlier request 3.
				long filePos = ois.readLong( );
				
				return uploadNextFrame(filePos);
			}
			else if( requestCode == 7 )
			{
				
				String productName = (String)ois.readObject();

				String productVersion = (String)ois.readObject();
				
				String moduleName = (String)ois.readObject();
				
				return sendInstallDetailsToClient(productName,productVersion,moduleName);
				
			}
			else if( requestCode == 9 )
			{
				// After clearing filePath, control falls through to close the stream and return
				// null.
				close();
			}
			
			if( ois != null )
			{
				ois.close( );
			}
			
			return null;
		}
		catch(Exception e)
		{
			// Any failure, including a ClassCastException from a field of the wrong type, is
			// logged and gives null.
			SUMLogManager.fail("Exception while receiving data" , e );
		}
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	
	public byte[] close()
	{
		// With filePath null, a later frame request fails when opening the file and returns null.
		filePath = null;
		return null;
	}
	
	
	/**
	 * Handles the request to send the compatibility status for the product.
	 *
	 * @param productName name of the product
	 *
	 * @return byte[]
	 */
	
	
	private byte[] sendPatchStatusToClient(String latestVersion,String productName, String productVersion,String[]productContext,String moduleName,String displayVersion,String[] fpVersions,String[] indfpVersions )
	{
		byte[] patchStatus = null;
		try
		{
			SUMAPIManager apimgr = SUMAPIManager.getInstance();
			int compStatus = apimgr.isCompatible(productName, productVersion,latestVersion,displayVersion,productContext,fpVersions,indfpVersions);
			String message = apimgr.getMessage();
			// A status of 3 for a version containing "_range_" is turned into 2. The message is
			// replaced with the installed and server display versions.
			if(compStatus == 3 && latestVersion != null && latestVersion.contains("_range_") ){
				compStatus = 2;
				String centralCurrentPatchVersion = apimgr.getCurrentPatchDisplayVersion();
				message =  displayVersion + " is installed in the current application and " + centralCurrentPatchVersion + " is installed in the server";
			}
			// Called with the status after the "_range_" rewrite but before the range clamp below.
			ArrayList ppmInfo = getPPMDetails( productName,  productVersion,  latestVersion,  moduleName,  fpVersions, indfpVersions,compStatus);
			if(message == null)
			{
				message = "No message from server";
			}
			// The log message treats 3 as UNKNOWN, so any status outside 0..3 is sent as 3.
			if( compStatus > 3 || compStatus < 0)
			{
				SUMLogManager.log("Invalid status returned from SUMAPI, sending UNKNOWN status to client");
				compStatus = 3;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream( );
			ObjectOutputStream oop = null;
			oop = new ObjectOutputStream( baos );
			// Reply layout: code 2, status, message, download-enabled flag, PPM list, then the
			// status again.
			oop.writeInt( 2 );
			oop.writeInt( compStatus );
			oop.writeObject( message );
			oop.writeBoolean(SUMParser.getInstance().isDownLoadEnabled());
			oop.writeObject(ppmInfo);
			oop.writeInt(compStatus);
			oop.flush( );

			patchStatus = baos.toByteArray( );
			baos.close( );
			
			if( oop != null )
			{
				oop.close();
			}
			
			return patchStatus;
		}
		catch(Exception excp)
		{
			SUMLogManager.fail("Exception in sending the data from UMS to client" );
			return null;
		}
	}
	
	/**
	 * Handles the patch uploading request 
	 *
	 * @param productName
	 * @param productVersion
	 * @param frameSize 
	 * @param fileToDowload
	 *
	 * @return byte[]
	 */
	
	private byte[] uploadPatch(String productName,String productVersion,int frameSize, String fileToDowload)
	{
		 byte[] patchData = null;
		try
		{
			SUMAPIManager apimgr = SUMAPIManager.getInstance();
			boolean outsidePatchDir = false;
		
			// With no file name, the API supplies the patch path. Otherwise the name is resolved
			// under the Patch folder of SUM home.
			if(fileToDowload == null)
			{
                                filePath = apimgr.getPatchFilePath(productName,productVersion);
				
			}
			else
			{
				filePath = fileToDowload;
				
				String rootDir = SUMUtil.getSUMHome();
				
				rootDir = rootDir + File.separator+"Patch";
				
				
				// For example, "a/../b.zip" normalizes to Patch/b.zip and passes the check below,
				// while "../b.zip" lands beside Patch and fails it.
				filePath = rootDir + File.separator+filePath;
				
				// the requested name must not lead out of the patch directory
				outsidePatchDir = !new File(filePath).toPath().toAbsolutePath().normalize()
						.startsWith(new File(rootDir).toPath().toAbsolutePath().normalize());
				
			}
			File file = new File(filePath);

			SUMLogManager.log("Patch filePath is"+file );
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream( );
			ObjectOutputStream oop = null;
			
			oop = new ObjectOutputStream( baos );
			oop.writeInt( 4 );
			
			// Result codes after 4: 10 for a missing file or a name outside the Patch folder, 12
			// when downloads are disabled, and 11 followed by the download details. Codes 10
			// (outside the folder) and 12 clear filePath.
			if(file.exists() == false || outsidePatchDir)
			{
				if( outsidePatchDir )
				{
					filePath = null;
				}
				oop.writeInt(  10  );
			}
			else if( ! SUMParser.getInstance().isDownLoadEnabled() )
			{
				filePath = null;
				oop.writeInt(  12  );
			}
			else{
			
			long fileSize = file.length();
			
			// For example, a client asking for 4096 while BUFFER_SIZE is 8192 lowers BUFFER_SIZE
			// to 4096. Later frames and later requests then use 4096.
			if( frameSize > 0 && frameSize < BUFFER_SIZE )
			{
				BUFFER_SIZE = frameSize;
			}
			
			// Ceiling division: 20000 bytes at 8192 per frame gives 2 full frames, and the
			// 3616-byte remainder adds a third. An empty file gives 0 frames.
			long numOfFrames = fileSize / BUFFER_SIZE;
			String fileName = file.getName();
			if(fileSize > numOfFrames * BUFFER_SIZE){
				numOfFrames++;
			}
			
			oop.writeInt(  11  );
			oop.writeLong( fileSize );
			oop.writeLong( numOfFrames );
			oop.writeInt( BUFFER_SIZE );
			oop.writeObject( fileName);

			}
			oop.flush( );
			
			patchData = baos.toByteArray( );
			
			baos.close();
			
			if( oop != null )
			{
				oop.close( );
			}
			
			return patchData;
		}
		catch(Exception excp)
		{
			SUMLogManager.fail("Exception in sending the patch file details from UMS to client" , excp);
			return null;
		}
	}
	
	
	/**
	 * Handles the request to send a frame of bytes.
	 *
	 * @param filePos file pointer position
	 *
	 * @return byte[]
	 */
	
	private byte[] uploadNextFrame(long filePos)
	{
		byte[] nextFrameData = null;
		RandomAccessFile raf = null;
		try
		{
			// The file is reopened on every frame request, and the client chooses the position, so
			// frames can be fetched in any order.
			raf = new RandomAccessFile( filePath, "r" );
			
			raf.seek( filePos );
		}
		catch(Exception excp)
		{
			SUMLogManager.fail("Exception while writing file" );
			closeFile( raf );
			return null;
		}
		
		
		if( raf == null )
		{
			SUMLogManager.fail("FileNotFound");
			return null;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream( );
		ObjectOutputStream oop = null;
		
		try
		{
			
			long remLength = (raf.length() - filePos);
			
			byte[] datas = null;
			int length = 0;
			
			// The frame length is the smaller of BUFFER_SIZE and the bytes left. Because it is at
			// most BUFFER_SIZE, the int cast cannot overflow. A position past the end makes
			// remLength negative, the array allocation throws, the file is closed and null is
			// returned.
			if( remLength > BUFFER_SIZE )
			{
				length = BUFFER_SIZE;
				datas = new byte[ length ];
			}
			else
			{
				length = (int) remLength;
				datas = new byte[ length ];
			}
			
			
			// For example, with a 20000-byte file, position 16384 and BUFFER_SIZE 8192, remLength
			// is 3616, so this reads the last 3616 bytes.
			raf.read( datas );
			
			oop = new ObjectOutputStream( baos );
			// Reply layout: code 6, the frame length, then the raw frame bytes.
			oop.writeInt( 6 );
			oop.writeInt( length );
			oop.write(datas);
			oop.flush( );

			nextFrameData = baos.toByteArray( );
			
			baos.close();
			raf.close();
			datas = null;
			
			if( oop != null )
			{
				oop.close( );
			}
			
			return nextFrameData;
		}
		catch(Exception excp)
		{
			SUMLogManager.fail("Exception in sending the patch file contents from UMS to client" );
			closeFile( raf );
			return null;
		}
	}
	
	/**
	 * Accepts null for a file that never opened and ignores errors on close, so callers on error
	 * paths can always call it.
	 */
	private void closeFile( RandomAccessFile raf )
	{
		if( raf != null )
		{
			try
			{
				raf.close();
			}
			catch( IOException ioe )
			{
			}
		}
	}
	
	
	/**
	 * Handles the request for patch install details.
	 *
	 * @param productName name of the product
	 * @param productVersion version of the product
	 * @param moduleName name of the module
	 *
	 * @return byte[]
	 */
	
	private byte[] sendInstallDetailsToClient(String productName, String productVersion,String moduleName)
	{
		byte[] installDetailsData = null;
		try
		{
			SUMAPIManager apimgr = SUMAPIManager.getInstance();
		
			// The reply is code 8 followed by whatever array the API returns, written as one
			// object.
			String [] details = apimgr.getInstallDetails(productName,productVersion,moduleName);
						
			ByteArrayOutputStream baos = new ByteArrayOutputStream( );
			ObjectOutputStream oop = null;
			oop = new ObjectOutputStream( baos );
			oop.writeInt( 8 );
			oop.writeObject(details);
			
			installDetailsData = baos.toByteArray( );
			
			baos.close();
			
			if( oop != null )
			{
				oop.close();
			}
			
			return installDetailsData;
		}
		catch(Exception excp)
		{
			SUMLogManager.fail("Exception in sending the patch file contents from UMS to client" );
			return null;
		}
	}
	
	
	/**
	 * Delegates to SUMAPIManager. On any exception it prints the trace and returns null, so the
	 * status reply then carries a null PPM list.
	 */
	private ArrayList getPPMDetails(String productName, String productVersion,String patchVersion,String moduleName, String[] fpVersions, String[] indfpVersions,int status)
	{
		try
		{
			SUMAPIManager apimgr = SUMAPIManager.getInstance();
		
			return apimgr.getPPMDetails(productName, productVersion,patchVersion,moduleName,fpVersions, indfpVersions,status);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return null;
		}
	}
	
	
}
