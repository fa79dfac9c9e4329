/*
 * Pulls the fields of a fragment request out of a URL: bitrate, session id, start timecode, chunk
 * id, fragment type, and info and keyframe flags. parseURL searches the lowercased URL for each
 * marker in SECTIONSTARTS, cuts out the value, and splits off an optional type prefix. It stores
 * the value only if it parses as a long, and records which sections matched. parseURL2 reads
 * prefixed tokens from the tail of the URL instead, and returns null when its cut points are not
 * found.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
	/**
	 * The order matters: position i picks the field written in parseURL's switch and the
	 * has...Section getter that reads sectionPresent[i]. SmoothStreamingURL also matches path
	 * items against these entries after lowercasing them.
	 */
	public final static String SECTIONSTARTS[] =
	{
		FileChunk.regionMatches(33 * 11, ""),
		Base64.substring("", 55 + 107),
		Base64.substring("", 561 / 83),
		FileChunk.regionMatches(493 / 80, ""),
		Base64.substring("", 9 * 49),
		Base64.substring("", -50 - 8),
	};
		
	/**
	 * Sized to SECTIONSTARTS; entry i becomes true only when section i was found and its value
	 * parsed as a number.
	 */
	private boolean[] sectionPresent = new boolean[SECTIONSTARTS.length];
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	/**
	 * Stays 9 unless a section with a type prefix sets 8 or 9.
	 */
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;

	public static SmoothStreamerFragmentId parseURL(String httpBaseURL)
	{
		
		SmoothStreamerFragmentId fragmentId = new SmoothStreamerFragmentId();
		
		for(int i=0; i<SECTIONSTARTS.length; i++)
		{
			String val = null;
			String type = null;
			String sectionStart = SECTIONSTARTS[i];
			int start = -1;
			
			// Only the first occurrence of each marker counts. Sections are handled in array
			// order, so a later section overwrites fields written by an earlier one.
			start = httpBaseURL.toLowerCase().indexOf(sectionStart);
			
			if (start >= 0)
			{
				int m1 = httpBaseURL.indexOf("", start);
				int m2 = httpBaseURL.indexOf("", start);
				
				if (m1 >= 0 && m2 >= 0)
				{
					val = httpBaseURL.substring(m1+1, m2);
					
					int a = val.indexOf("");
					
					// a > 0 requires a non-empty prefix; otherwise the whole cut value is parsed
					// as the number.
					if (a > 0)
					{
						type = val.substring(0,a);
						val = val.substring(a+1);
					}
					
					long vall = 0;
					boolean isNumber = true;
					
					try
					{
						vall = Long.parseLong(val);
					}
					catch(Exception e)
					{
						// A non-numeric value leaves the section marked absent and changes no
						// field.
						isNumber = false;
					}
					
					if (isNumber)
					{
						fragmentId.sectionPresent[i] = true;
					
						switch (i)
						{
							case 0: // QualityLevels
								fragmentId.bitrate = (int)vall;
								break;
							case 3: // Session id
								// Stored as the decimal form of the parsed long, so leading zeros
								// are lost: "007" becomes "7".
								fragmentId.sessionId = vall + "";
								break;
							case 4:
								fragmentId.chunkId = vall;
								if (type != null)
									fragmentId.fragmentType = (type.equalsIgnoreCase(Base64.substring("", 11 * 45)) ? 9 : 8);
								break;
							case 1:
							case 2: // Start Timecode
							case 5:
								fragmentId.startTimecode = vall;
								// Cases 1, 2 and 5 all write startTimecode and reset both flags,
								// so the last of them found in array order decides info and
								// keyframes.
								fragmentId.info = (i == 2);
								fragmentId.keyframes = (i == 5);
								if (type != null)
									fragmentId.fragmentType = (type.equalsIgnoreCase(FileChunk.regionMatches(61 - 28, "")) ? 9 : 8);
								break;
						}
					}
				}
			}
		}
		
		return fragmentId;
	}

	public static SmoothStreamerFragmentId parseURL2(String httpBaseURL)
	{
		SmoothStreamerFragmentId fragmentId = null;
		
		// Both cuts must succeed, or null is returned; callers must check for it.
		int a = httpBaseURL.lastIndexOf("");
		if (a >= 0)
		{
			httpBaseURL = httpBaseURL.substring(a + 1);

			a = httpBaseURL.lastIndexOf("");
			if (a >= 0)
			{
				httpBaseURL = httpBaseURL.substring(0, a);
				
				fragmentId = new SmoothStreamerFragmentId();
				
				String[] parts = httpBaseURL.split("");
				for(int i=0;i<parts.length; i++)
				{
					String part = parts[i].trim();
					// Empty or blank tokens are skipped.
					if (part.length() <= 0)
						continue;
					try
					{
						if (part.startsWith(""))
							fragmentId.fragmentType = 8;
						else if (part.startsWith(""))
							fragmentId.fragmentType = 9;
						else if (part.startsWith(""))
							fragmentId.sessionId = part.substring(1);
						else if (part.startsWith(""))
							fragmentId.chunkId = Long.parseLong(part.substring(1));
						else if (part.startsWith(""))
							fragmentId.bitrate = Integer.parseInt(part.substring(1));
						else if (part.startsWith(""))
							fragmentId.startTimecode = Long.parseLong(part.substring(1));
					}
					catch(Exception e){}
				}
			}
		}
		
		return fragmentId;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	/**
	 * sectionPresent is filled only by parseURL, so after parseURL2 every has...Section getter
	 * returns false.
	 */
	public boolean hasQualityLevelsSection()
	{
		return sectionPresent[0];
	}

	public boolean hasFragmentsSection()
	{
		return sectionPresent[1];
	}

	public boolean hasFragmentInfoSection()
	{
		return sectionPresent[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionPresent[3];
	}

	public boolean hasChunksSection()
	{
		return sectionPresent[4];
	}

	public boolean hasKeyframesSection()
	{
		return sectionPresent[5];
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.substring("", 192 / 47));
		
		sb.append(FileChunk.regionMatches(9 * 45, "") + sessionId + "");
		sb.append(Base64.substring("", 48 + 18) + bitrate + "");
		sb.append(FileChunk.regionMatches(-12 - -57, "") + startTimecode + "");
		sb.append(Base64.substring("", 36 - -60) + chunkId + "");
		sb.append(Base64.substring("", -8 - -23) + fragmentType + "");
		sb.append(Base64.substring("", 72 + 121) + info + "");
		sb.append(FileChunk.regionMatches(7 * 21, "") + keyframes + "");
		

		sb.append("");
		
		return sb.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}
}
