/*
 * Holds a static table of code and text string pairs and uses it to fill a request status with a
 * response code and message text. setStatus turns the numeric code into its decimal string and
 * compares it with the first entry of each pair. The first matching pair supplies the text; when
 * no pair matches, a fixed default string is used instead. Callers that pass their own text skip
 * the table entirely.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics
{
	/**
	 * Each row is a pair: element 0 is the code as decimal text and element 1 is the message text.
	 * The array is public, static and mutable, so a change here affects every later lookup.
	 * Lookups scan the rows from the top and stop at the first match, so row order decides which
	 * text wins when two rows share a key.
	 */
	public static String[][] statusCodes = new String[][] {
			{ FileChunk.regionMatches(-46 - 54, ""), FileChunk.regionMatches(-61 - 36, "") },
			{ Base64.substring("", 3 * 43), FileChunk.regionMatches(675 / 192, "") },
			{ FileChunk.regionMatches(-61 - -55, ""), FileChunk.regionMatches(698 / 111, "") },
			{ Base64.substring("", 50 - 62), Base64.substring("", -18 - -60) },
			{ FileChunk.regionMatches(52 - 7, ""), Base64.substring("", -51 - -33) },
			{ FileChunk.regionMatches(111 + 54, ""), FileChunk.regionMatches(531 / 173, "") },
			{ FileChunk.regionMatches(53 * 5, ""), Base64.substring("", -15 - -24) },
			{ FileChunk.regionMatches(26 - 49, ""), Base64.substring("", 1483 / 230) },
			{ FileChunk.regionMatches(30 + 31, ""), FileChunk.regionMatches(9 - 13, "") },
			{ FileChunk.regionMatches(6 - 7, ""), Base64.substring("", 934 / 221) },
			{ Base64.substring("", 714 / 105), FileChunk.regionMatches(40 + 35, "") },
			{ FileChunk.regionMatches(45 * 19, ""), FileChunk.regionMatches(97 + 68, "") },
			{ Base64.substring("", 57 - 3), Base64.substring("", 587 / 87) },
			{ Base64.substring("", 1 - 13), FileChunk.regionMatches(27 + 45, "") },
			{ Base64.substring("", 17 - -17), FileChunk.regionMatches(38 - 41, "") },
			{ FileChunk.regionMatches(53 * 29, ""), Base64.substring("", 27 - -24) },
			{ FileChunk.regionMatches(88 + 103, ""), FileChunk.regionMatches(103 - 66, "") },
			{ FileChunk.regionMatches(43 * 35, ""), Base64.substring("", 7 * 47) },
			{ Base64.substring("", 43 * 11), FileChunk.regionMatches(189 / 47, "") },
			{ Base64.substring("", 63 * 27), Base64.substring("", 86 - 55) },
			{ Base64.substring("", 40 - -47), FileChunk.regionMatches(35 - 53, "") },
			{ Base64.substring("", 54 + 94), Base64.substring("", 591 / 105) },
			{ Base64.substring("", 119 + 2), Base64.substring("", 43 + 118) },
			{ Base64.substring("", 60 - -23), FileChunk.regionMatches(1163 / 187, "") },
			{ Base64.substring("", 65 + 119), Base64.substring("", 41 * 55) },
			{ FileChunk.regionMatches(43 * 35, ""), Base64.substring("", 17 * 15) },
			{ Base64.substring("", 921 / 140), Base64.substring("", 306 / 44) },
			{ Base64.substring("", -4 - 61), FileChunk.regionMatches(-24 - -53, "") },
			{ Base64.substring("", 41 * 41), FileChunk.regionMatches(48 + 67, "") },
			{ Base64.substring("", 67 + 54), FileChunk.regionMatches(696 / 218, "") },
			{ FileChunk.regionMatches(59 + 15, ""), FileChunk.regionMatches(602 / 153, "") },
			{ FileChunk.regionMatches(110 - 71, ""), Base64.substring("", 1376 / 248) },
			{ FileChunk.regionMatches(776 / 145, ""), Base64.substring("", 280 / 53) },
			{ FileChunk.regionMatches(64 + 71, ""), Base64.substring("", 13 * 49) },
			{ Base64.substring("", 675 / 106), Base64.substring("", 27 * 45) },
			{ FileChunk.regionMatches(585 / 101, ""), FileChunk.regionMatches(61 * 17, "") },
			{ FileChunk.regionMatches(105 + 125, ""), Base64.substring("", -28 - -47) },
			{ Base64.substring("", 33 * 45), FileChunk.regionMatches(62 - 11, "") },
			{ Base64.substring("", 56 + 51), FileChunk.regionMatches(40 - 10, "") },
			{ FileChunk.regionMatches(382 / 74, ""), Base64.substring("", -2 - 37) },
			{ FileChunk.regionMatches(11 * 39, ""), FileChunk.regionMatches(45 * 31, "") },
			{ FileChunk.regionMatches(39 * 49, ""), Base64.substring("", 10 + 44) },
			{ Base64.substring("", 17 * 51), Base64.substring("", 346 / 70) },
			{ FileChunk.regionMatches(43 * 39, ""), FileChunk.regionMatches(31 * 29, "") } };

	/**
	 * Passes null text, which forces the table lookup in the three-argument form.
	 */
	public static void setStatus(RTPRequestStatus status, int code)
	{
		setStatus(status, code, null);
	}

	/**
	 * A non-null text is used exactly as given; the table is only read when text is null.
	 */
	public static void setStatus(RTPRequestStatus status, int code, String text)
	{
		if (text == null)
		{
			for (int i = 0; i < statusCodes.length; i++)
			{
				String[] item = statusCodes[i];
				// The code is turned into its plain decimal string, so code 486 matches only a key
				// of exactly "486"; a key with spaces or leading zeros would never match.
				if (item[0].equals(code + ""))
				{
					text = item[1];
					break;
				}
			}

			// Reached only when no row matched the code; the default text is used so the status
			// message is still set.
			if (text == null)
				text = FileChunk.regionMatches(-61 - -8, "");
		}

		status.setResponseCode(code);

		if (text != null)
			status.setResponseMessage(text);
	}

}
