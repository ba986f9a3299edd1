/*
 * Answers the server's patch questions from the Patches setting, which SUMParser supplies.
 * getPatches splits the setting into {version, display version, file name} arrays in listed order,
 * and getNewestPatch takes the last one. isCompatible and getPPMDetails rank versions with
 * compare, which orders dotted numbers part by part. isCompatible leaves its message and the
 * newest display version in fields of the single shared instance, so read getMessage and
 * getCurrentPatchDisplayVersion after calling it.
 */
package com.adventnet.tools.sum.common.api;

import com.adventnet.tools.sum.common.util.SUMParser;
import com.adventnet.tools.sum.common.util.SUMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Answers, from the settings, about the patches this server holds. The setting
 * &lt;product&gt;.&lt;version&gt;.Patches lists them, oldest first, as
 * &lt;version&gt;|&lt;display version&gt;|&lt;file name&gt; entries split by commas.
 */
public class SUMAPIManager
{
	/**
	 * Created on the first getInstance call; because that method is synchronized, two threads
	 * can't each make a manager.
	 */
	private static SUMAPIManager apiManager = null;
	private String message = null;
	/**
	 * Set by every isCompatible call, and cleared to null when no patch is held.
	 */
	private String currentPatchDisplayVersion = null;

	/**
	 * Returns the one manager.
	 *
	 * @return the manager
	 */
	public static synchronized SUMAPIManager getInstance()
	{
		if( apiManager == null )
		{
			apiManager = new SUMAPIManager();
		}
		return apiManager;
	}

	/**
	 * Compares the client's latestVersion with the newest patch held for its product version,
	 * and sets the message and the newest patch's display version.
	 *
	 * @return 0 when the versions are equal, 1 when latestVersion is null or older, 2 when it is
	 * newer, 3 when no patch is held or the versions can't be compared
	 */
	public int isCompatible( String productName, String productVersion, String latestVersion, String displayVersion, String[] productContext, String[] fpVersions, String[] indfpVersions )
	{
		String[] newest = getNewestPatch( productName, productVersion );
		if( newest == null )
		{
			currentPatchDisplayVersion = null;
			message = "No patch is held for " + productName + " " + productVersion;
			return 3;
		}
		currentPatchDisplayVersion = newest[ 1 ];
		// Built before the null check, so a null latestVersion shows as "null" in the text; for
		// client 1.1 with the newest patch 1.3 it reads "The client has patch 1.1 and the newest
		// patch is 1.3".
		message = "The client has patch " + latestVersion + " and the newest patch is " + newest[ 0 ];
		if( latestVersion == null )
		{
			return 1;
		}
		// A latestVersion that is not a dotted number makes compare give null, so the result is 3
		// even though a patch is held.
		Integer order = compare( latestVersion, newest[ 0 ] );
		if( order == null )
		{
			return 3;
		}
		// Maps compare's sign to the codes: 1.1 against 1.3 is negative and gives 1, while 1.10
		// against 1.3 compares 10 with 3 and gives 2.
		return order == 0 ? 0 : ( order < 0 ? 1 : 2 );
	}

	/**
	 * Returns the message set by the last isCompatible call.
	 *
	 * @return the message
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * Returns the display version of the newest patch found by the last isCompatible call.
	 *
	 * @return the display version, or null
	 */
	public String getCurrentPatchDisplayVersion()
	{
		return currentPatchDisplayVersion;
	}

	/**
	 * Returns the path of the newest patch file held for the product version.
	 *
	 * @return the path under the Patch directory of the SUM home, or null when no patch is held
	 */
	public String getPatchFilePath( String productName, String productVersion )
	{
		String[] newest = getNewestPatch( productName, productVersion );
		return newest == null ? null : SUMUtil.getSUMHome() + File.separator + "Patch" + File.separator + newest[ 2 ];
	}

	/**
	 * Lists the patches that a client with status 1 lacks.
	 *
	 * @return {version, display version, file name} of each patch newer than patchVersion (all
	 * when it is null) that is in neither fpVersions nor indfpVersions; empty for another status
	 */
	public ArrayList<String[]> getPPMDetails( String productName, String productVersion, String patchVersion, String moduleName, String[] fpVersions, String[] indfpVersions, int status )
	{
		ArrayList<String[]> details = new ArrayList<String[]>();
		if( status != 1 )
		{
			return details;
		}
		for( String[] patch : getPatches( productName, productVersion ) )
		{
			// A null patchVersion counts every patch as newer. With 1.1, the entries 1.2 and 1.3
			// pass and 1.1 itself (order 0) does not; an entry whose version is not a dotted
			// number gives null and is left out.
			Integer order = patchVersion == null ? 1 : compare( patch[ 0 ], patchVersion );
			if( order != null && order > 0 && !isListed( fpVersions, patch[ 0 ] ) && !isListed( indfpVersions, patch[ 0 ] ) )
			{
				details.add( patch );
			}
		}
		return details;
	}

	/**
	 * Returns the install steps of the setting &lt;product&gt;.&lt;version&gt;.&lt;module&gt;.InstallDetails.
	 *
	 * @return the steps, or null when the setting is missing
	 */
	public String[] getInstallDetails( String productName, String productVersion, String moduleName )
	{
		String steps = SUMParser.getInstance().getProperties().getProperty( productName + "." + productVersion + "." + moduleName + ".InstallDetails" );
		return steps == null ? null : steps.split( "\\s*,\\s*" );
	}

	private ArrayList<String[]> getPatches( String productName, String productVersion )
	{
		ArrayList<String[]> patches = new ArrayList<String[]>();
		String held = SUMParser.getInstance().getProperties().getProperty( productName + "." + productVersion + ".Patches" );
		for( String patch : held == null ? new String[0] : held.split( "\\s*,\\s*" ) )
		{
			// Only the commas are trimmed, not the pipes, so a space beside a pipe stays in the
			// part and makes that version fail compare's pattern.
			patches.add( patch.split( "\\|" ) );
		}
		return patches;
	}

	private String[] getNewestPatch( String productName, String productVersion )
	{
		ArrayList<String[]> patches = getPatches( productName, productVersion );
		// Newest means last in the setting, not highest version; nothing sorts the entries, so the
		// setting must list them oldest first.
		return patches.isEmpty() ? null : patches.get( patches.size() - 1 );
	}

	private static boolean isListed( String[] versions, String version )
	{
		return versions != null && Arrays.asList( versions ).contains( version );
	}

	/**
	 * Compares two versions of dot-separated numbers, a missing part counting as 0.
	 *
	 * @return below, at or above 0 as first is older than, equal to or newer than second; null
	 * when either has a part that is not a number
	 */
	private static Integer compare( String first, String second )
	{
		// The whole string must match, so 1.2a or 1.1_range_1.3 fails and gives null.
		String number = "\\d+(\\.\\d+)*";
		if( !first.matches( number ) || !second.matches( number ) )
		{
			return null;
		}
		String[] firstParts = first.split( "\\." );
		String[] secondParts = second.split( "\\." );
		for( int i = 0; i < Math.max( firstParts.length, secondParts.length ); i++ )
		{
			// Missing trailing parts count as 0, so 1.2 and 1.2.0 compare equal.
			long firstPart = i < firstParts.length ? Long.parseLong( firstParts[ i ] ) : 0;
			long secondPart = i < secondParts.length ? Long.parseLong( secondParts[ i ] ) : 0;
			if( firstPart != secondPart )
			{
				return Long.compare( firstPart, secondPart );
			}
		}
		return 0;
	}
}
