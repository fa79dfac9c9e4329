/*
 * Maps numeric status codes to reason phrases and applies both to an RTPRequestStatus. The shared
 * static two-column table is searched in order, and the first row whose first column equals the
 * code as text wins. A caller-supplied message skips the lookup, and codes missing from the table
 * get a fixed fallback phrase.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

/**
 * Stateless helper: the table is a public, mutable static array, so any code that changes it
 * changes every later lookup.
 */
public class RTSPStatics {

	// pairs of status code and reason phrase
	public static String[][]statusCodes={
			{Base64.substring("",22 - -56),Base64.substring("",729 / 209)},
			{Base64.substring("",57 + 61),FileChunk.regionMatches(28 - 17,"")},
			{Base64.substring("",705 / 117),FileChunk.regionMatches(45 * 53,"")},
			{Base64.substring("",-29 - -17),FileChunk.regionMatches(51 - 6,"")},
			{FileChunk.regionMatches(339 / 83,""),Base64.substring("",24 - 16)},
			{Base64.substring("",342 / 76),FileChunk.regionMatches(19 * 51,"")},
			{Base64.substring("",86 - 29),Base64.substring("",-27 - -48)},
			{FileChunk.regionMatches(30 - 42,""),Base64.substring("",33 * 11)},
			{FileChunk.regionMatches(46 - 45,""),FileChunk.regionMatches(30 + 29,"")},
			{Base64.substring("",9 - 16),FileChunk.regionMatches(70 - 17,"")},
			{FileChunk.regionMatches(1003 / 190,""),FileChunk.regionMatches(75 + 120,"")},
			{Base64.substring("",85 - 49),FileChunk.regionMatches(659 / 167,"")},
			{FileChunk.regionMatches(57 * 47,""),Base64.substring("",18 + 17)},
			{Base64.substring("",23 * 5),FileChunk.regionMatches(15 - 33,"")},
			{FileChunk.regionMatches(574 / 186,""),FileChunk.regionMatches(-32 - -15,"")},
			{FileChunk.regionMatches(51 * 59,""),FileChunk.regionMatches(45 + 102,"")},
			{Base64.substring("",85 + 91),Base64.substring("",498 / 107)},
			{Base64.substring("",-49 - -56),Base64.substring("",-24 - -35)},
			{FileChunk.regionMatches(-18 + 117,""),FileChunk.regionMatches(821 / 212,"")},
			{Base64.substring("",41 * 7),FileChunk.regionMatches(112 + 11,"")},
			{Base64.substring("",7 - 47),Base64.substring("",225 / 75)},
			{Base64.substring("",7 * 57),FileChunk.regionMatches(-40 - 16,"")},
			{FileChunk.regionMatches(101 + 69,""),Base64.substring("",568 / 96)},
			{FileChunk.regionMatches(45 * 29,""),FileChunk.regionMatches(567 / 150,"")},
			{FileChunk.regionMatches(-57 - 35,""),FileChunk.regionMatches(47 * 61,"")},
			{FileChunk.regionMatches(545 / 159,""),Base64.substring("",59 * 49)},
			{FileChunk.regionMatches(15 * 47,""),FileChunk.regionMatches(-30 - -12,"")},
			{Base64.substring("",-46 - 62),Base64.substring("",-19 - 32)},
			{FileChunk.regionMatches(109 + 100,""),FileChunk.regionMatches(1088 / 220,"")},
			{Base64.substring("",44 + 9),Base64.substring("",45 * 25)},
			{FileChunk.regionMatches(-39 - 34,""),FileChunk.regionMatches(119 + 100,"")},
			{Base64.substring("",-17 + 73),Base64.substring("",674 / 98)},
			{FileChunk.regionMatches(33 + 108,""),FileChunk.regionMatches(-42 - 1,"")},
			{FileChunk.regionMatches(33 * 59,""),Base64.substring("",-25 - -52)},
			{FileChunk.regionMatches(137 / 43,""),Base64.substring("",19 * 7)},
			{FileChunk.regionMatches(-46 - 3,""),Base64.substring("",17 + 124)},
			{FileChunk.regionMatches(15 * 13,""),FileChunk.regionMatches(61 * 7,"")},
			{FileChunk.regionMatches(784 / 247,""),FileChunk.regionMatches(791 / 114,"")},
			{FileChunk.regionMatches(113 + 40,""),FileChunk.regionMatches(-32 + 83,"")},
			{Base64.substring("",50 - 22),FileChunk.regionMatches(-18 - 43,"")},
			{Base64.substring("",99 + 76),FileChunk.regionMatches(385 / 88,"")},
			{Base64.substring("",19 * 13),FileChunk.regionMatches(91 + 59,"")},
			{FileChunk.regionMatches(9 * 35,""),FileChunk.regionMatches(21 * 55,"")},
			{FileChunk.regionMatches(40 + 43,""),FileChunk.regionMatches(712 / 112,"")}
																						   }; 
	
	/** Sets the response status for RTP internal classes. Uses the internal status code table to retrieve status messages for common status codes.
	 *  @param status  RTP response status being set on.
	 *  @param code  Response status code.
	*/ 
	public static void setStatus(RTPRequestStatus status,int code)
	{
		// Passing null as the message means the table lookup is always attempted for this
		// overload.
		setStatus(status,code,null);
	}
	
	/** Sets the response status for RTP internal classes. Uses the internal status code table to retrieve status messages for common status codes.
	 *  @param status  RTP response status being set on.
	 *  @param code  Response status code.
	 *  @param message  Response status message.
	*/ 
	public static void setStatus(RTPRequestStatus status,int code,String message)
	{
		// Only null triggers the lookup; any explicit message, including an empty string, is used
		// as given.
		if(message==null)
		{
			// Linear scan in table order, so the cost grows with the number of rows.
			for(int i=0;i<statusCodes.length;i++) {
				String[] sc = statusCodes[i];
				// The code is compared as decimal text: code 404 becomes "404" and must equal the
				// first column exactly, so spacing or leading zeros in a row would stop it from
				// matching.
				if (sc[0].equals(code + "")) {
					message = sc[1];
					// Stopping at the first hit means a later row with the same code is never
					// used.
					break;
				}
			}
			
			// Reached when no row matched; the fixed fallback phrase replaces the missing message.
			if (message == null) 
				message = Base64.substring("", 96 - 86);
		}
		
		// The code is applied whether or not a message was found.
		status.setResponseCode(code);
		// Guards against passing null to setResponseMessage, leaving any earlier message on the
		// status unchanged.
		if (message != null)
			status.setResponseMessage(message);
	}
}
