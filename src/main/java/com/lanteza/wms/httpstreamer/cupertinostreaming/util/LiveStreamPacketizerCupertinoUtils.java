/*
 * Provides shared helpers for live HLS packetizing: constants for playlist tags and for
 * placeholders that templates fill in for URLs, file names, resolution, encryption and query
 * values, plus static conversions between stream modes, file extensions and chunk indexes.
 * getEncInfo builds a CupertinoEncInfo from a per-stream key file, and encryptChunk uses such info
 * to replace a chunk's blocks with encrypted ones, taking the chunk index as IV. The only mutable
 * state is the static initProvider flag, which makes the first encryptChunk call with key info try
 * to register a security provider.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Cleared after the first registration attempt whether it succeeded or not, so later calls
	 * skip it; setting it true again forces another attempt.
	 */
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n"; 
	
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:"+EXTXVERSIONPLACEHOLDER;
	
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";

  	public static final String PLAYLISTSTREAMINF = "";
  	
    public static final String DOMAINPLACHOLDER = "{domain}";
    public static final String APPLICATIONPLACHOLDER = "{application}";
    public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
    public static final String STREAMPLACHOLDER = "{stream}";
    public static final String FILENAMEPLACHOLDER = "{filename}";
    public static final String INDEXPLACHOLDER = "{index}";
    public static final String EXTPLACEHOLDER = "";
    
    public static final String QUERYSTRPLACHOLDER = "{query}"; 
    public static final String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}"; 
    
    public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
    public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
    public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
    public static final String AUDIOONLYPLACHOLDER = "{audioOnly}"; 

    public static final String PLAYSTARTNAME = "{playStartName}"; 
    public static final String PLAYSTARTVALUE = "{playStartValue}"; 
    /**
     * Kept as name=value so the parameter name and its value can be substituted separately.
     */
    public static final String PLAYSTARTPLACHOLDER = PLAYSTARTNAME+"="+PLAYSTARTVALUE;
    
    public static final String PLAYDURATIONNAME = "{playDurationName}"; 
    public static final String PLAYDURATIONVALUE = "{playDurationValue}"; 
    public static final String PLAYDURATIONPLACHOLDER = PLAYDURATIONNAME+"="+PLAYDURATIONVALUE;
    
    public static final String QUERYSTRAUDIOONLYPLACHOLDER = QUERYSTRPLACHOLDER + AUDIOONLYPLACHOLDER; 

    public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
    public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
    public static final String ENCIVPLACEHOLDER = "";
    /**
     * The method placeholder takes a value such as ENCMETHOD_DEFAULT and the URI placeholder the
     * key URL; ENCKEYSTRWITHIV adds an explicit IV attribute.
     */
    public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
    public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\",IV=\"{encIV}\"";
    
    public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";

    public static final String RESOLUTIONSTR = ",RESOLUTION="+RESOLUTIONWIDTHPLACEHOLDER+"x"+RESOLUTIONHEIGHTPLACEHOLDER;

    /**
     * With the index and extension filled in this gives names such as media_42 plus an extension,
     * which chunkFilenameToIndex and chunkFilenameToStreamMode parse back.
     */
    public static final String FILENAMEPATTERN = "media_"+INDEXPLACHOLDER+"{ext}";   
    public static final String URLPATTERN = DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
    /**
     * Keeps only file name and query, so a player resolves the chunk against the playlist's own
     * location instead of a full domain path.
     */
    public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;

    public static final String ENCMETHOD_DEFAULT = "AES-128";

	/**
	 * Modes 2 and 3 each get their own extension; every other mode, including 1, keeps the
	 * default, and chunkFilenameToStreamMode maps extensions back.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String fileExt = Base64.substring("", 797/130);
		
		switch (streamMode)
		{
			case 2:
				fileExt = Base64.substring("", 17 * 33);
				break;
			case 3:
				fileExt = Base64.substring("", 5 - -16);
				break;
			default:
				break;
		}
		
		return fileExt;
	}

	/**
	 * Parses the digits between the last underscore and the last dot, so media_42 followed by a
	 * dotted extension gives 42. Returns -1 when either separator is missing, the dot precedes the
	 * underscore, or the text between them is empty or not an integer, because parse errors are
	 * swallowed.
	 */
	public static int chunkFilenameToIndex(String chunkFilename)
	{
		int chunkDuration = -1;
		int sep1 = chunkFilename.lastIndexOf("_");
		if (sep1 >= 0)
		{
			int sep2 = chunkFilename.lastIndexOf(".");
			if (sep2 >= 0 && sep1 < sep2)
			{
				String chunkDurationStr = chunkFilename.substring(sep1+1, sep2);
				try
				{
					chunkDuration = Integer.parseInt(chunkDurationStr);
				}
				catch (Exception e)
				{
				}
			}
		}
		return chunkDuration;
	}

	
	/**
	 * Does nothing when encInfo is null. On success the chunk's block list is replaced by new
	 * blocks of ciphertext; on any exception the error is logged and the chunk keeps its plaintext
	 * blocks, because setBlockList runs only after every block is processed.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
        if (encInfo != null)
        {
	        if (initProvider)
	        {
	            try
	            {
	            	SystemUtils.addBouncyCastleSecurityProvider();
	            }
	            catch(Exception e)
	            {
	                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 1248/181) + e.toString());
	            }
	            initProvider = false;
	        }
	        
		    try
		    {
		        SecretKeySpec keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.regionMatches(53 * 33,""));
		        
		        // the IV is the chunk index in the last 8 bytes
		        long chunkIndex = chunk.getChunkIndex();
		        // For chunk index 7, bytes 0 to 7 stay zero and bytes 8 to 15 hold 7 as written by
		        // BufferUtils.longToByteArray, so each chunk's IV depends on its index alone.
		        byte[] ivBytes = new byte[16];
		        BufferUtils.longToByteArray(chunkIndex, ivBytes, ivBytes.length - Long.SIZE / 8, Long.SIZE / 8);
		        
		        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
		        Cipher cipher = Cipher.getInstance(Base64.substring("", 67 - 22),"");
		        
		        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		        
		        List<LiveStreamingCupertinoBlock> srcBlocks = chunk.getBlockList();
		        List<LiveStreamingCupertinoBlock> destBlocks = new ArrayList<LiveStreamingCupertinoBlock>();
		        
		        int size = srcBlocks.size();
		        int totalOutLen = 0;
		        int totalSrcLen = 0;
		        // The blocks form one continuous cipher stream: update for all but the last, then
		        // doFinal on the last to flush buffered bytes. With an empty list the loop never
		        // runs, doFinal is not called, and the chunk ends up with an empty block list.
		        for(int i=0; i<size; i++)
		        {
		            LiveStreamingCupertinoBlock srcBlock = srcBlocks.get(i);
		            totalSrcLen += srcBlock.getLen();
		            byte[] outBytes = null;
		            
		            
		            if (i == size-1)
		            	outBytes = cipher.doFinal(srcBlock.getBuffer(), srcBlock.getOffset(), srcBlock.getLen());
		            else
		            	outBytes = cipher.update(srcBlock.getBuffer(), srcBlock.getOffset(), srcBlock.getLen());
		            
		            // update returns null when too little input has built up to produce output, so
		            // that block adds no destination block; destBlocks can have fewer entries than
		            // srcBlocks, with the bytes appearing in a later block.
		            if (outBytes != null)
		            {
		            	totalOutLen += outBytes.length;
			            LiveStreamingCupertinoBlock destBlock = new LiveStreamingCupertinoBlock(outBytes, 0, outBytes.length);
			            destBlocks.add(destBlock);
		            }
		        }
		        
	            chunk.setBlockList(destBlocks);
		    }
		    catch(Exception e)
		    {
		        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.substring("", 119 - 75) + e.toString());
		    }
        }
	}
	
	/**
	 * Reads the key file named after the stream in the application instance's key path. The URL
	 * comes from the first of four map keys that is present and the key text from the first of
	 * two. Returns null when the file is missing, either value is missing, or the key text has the
	 * wrong length.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
	    CupertinoEncInfo encInfo = null;
	    
	    String encKeyUrl = null;
	    String encKey = null;
	    byte[] encKeyBytes = null;
	    
        String encKeyPath = appInstance.getStreamKeyPath();
        File keyFile = new File(encKeyPath + "/" + streamName + FileChunk.regionMatches(52 - 44,""));
        if (keyFile.exists())
        {
            // parse key file
            Map<String, String> encKeyInfoMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);

            // parse url to key
            encKeyUrl = encKeyInfoMap.get(Base64.substring("", 614/102));
            if (encKeyUrl == null)
            {
                encKeyUrl = encKeyInfoMap.get(FileChunk.regionMatches(18 + 75, "(,6"));
                if (encKeyUrl == null)
                {
                    encKeyUrl = encKeyInfoMap.get(FileChunk.regionMatches(-9 - -64, ""));
                    if (encKeyUrl == null)
                    {
                        encKeyUrl = encKeyInfoMap.get(FileChunk.regionMatches(117 - 33, ""));
                    }
                }
            }
            
            // parse encKey
            encKey = encKeyInfoMap.get(FileChunk.regionMatches(7 * 23, ""));
            if (encKey == null)
                encKey = encKeyInfoMap.get(Base64.substring("", 1060/152));
            
            // make sure the expected key length is correct
            if (encKey != null)
            {
                // 32 hex characters decode to 16 bytes, CupertinoEncInfo.ENCKEYBYTELENGTH; any
                // other length is logged with the file and actual length, and the key is dropped.
                if (encKey.length() == 32)
                {
                    encKeyBytes = BufferUtils.decodeHexString(encKey);
                }
                else
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.regionMatches(64 + 52, "") + keyFile + Base64.substring("^>%",793/222) + encKey.length());
            }
        }
	    
        if (encKeyUrl != null && encKeyBytes != null)
        {
            encInfo = new CupertinoEncInfo(encKey, encKeyBytes, encKeyUrl);
        }
	    
        return encInfo;
	}

	/**
	 * Rounds to the nearest second and never returns less than 1: 1499 ms gives 1, 1500 gives 2,
	 * and 400 ms or any negative value gives 1.
	 */
	public static int millisToSecondsDuration(long durationMillis)
	{
		int durationSeconds = (int)Math.round((double)durationMillis / 1000.0);
		if (durationSeconds <= 0)
			durationSeconds = 1;
		return (int) durationSeconds;
	}

	/**
	 * Returns null for null codec info or when either display dimension is not positive.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo videoCodecInfo)
	{
		String resolutionStr = null;
		if(videoCodecInfo != null)
		{
			int width = videoCodecInfo.getDisplayWidth();
			int height = videoCodecInfo.getDisplayHeight();
			if (width > 0 && height > 0)
				resolutionStr = width+""+height; 
		}
		return resolutionStr;
	}
	
	/**
	 * Codec id 2 always yields a prefix followed by the audio object type; codec id 10 does so
	 * only when the object type is positive; any other id or null input gives null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String codecsStr = null;
		if(codecInfoAudio != null)
		{
			switch(codecInfoAudio.getCodecId())
			{
				case 2:
					codecsStr = Base64.substring("", 39+82)+codecInfoAudio.getAudioObjectType();
					break;
				case 10:
					if (codecInfoAudio.getAudioObjectType() > 0)
						codecsStr = FileChunk.regionMatches(5 * 23,"")+codecInfoAudio.getAudioObjectType();
					break;
				default:
					break;
			}
		}
		return codecsStr;
	}
	
	/**
	 * Passes false, so codec id 7 yields a string only when profile and level are known.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo)
	{
		return codecInfoVideoToCodecsStr(codecInfoVideo, false);
	}
	
	/**
	 * Only codec id 7 produces a string. With isAllowBaseProfile it is a fixed string; otherwise a
	 * prefix plus profile and level joined by a dot, so profile 77 and level 31 give the prefix
	 * then 77.31, and a non-positive profile or level gives null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, boolean isAllowBaseProfile)
	{
		String codecsStr = null;
		if(codecInfoVideo != null)
		{
			switch(codecInfoVideo.getCodecId())
			{
				case 7:
				{
					if (isAllowBaseProfile)
						codecsStr = FileChunk.regionMatches(79 + 9, "");
					else
					{
						int level = codecInfoVideo.getVideoLevel();
						int profile = codecInfoVideo.getVideoProfile();
						if (level > 0 && profile > 0)
							codecsStr = FileChunk.regionMatches(5 + 87,"")+profile + "." + level;
					}
					break;
				}
				default:
					break;
			}
		}
		return codecsStr;
	}
	
	/**
	 * Looks at the text from the last dot on and defaults to 1 when there is no dot or no matching
	 * extension. The mode 2 check runs last, so an extension matching both prefixes gives 2.
	 */
	public static int chunkFilenameToStreamMode(String chunkFilename)
	{
		int streamMode = 1;
		int sep1 = chunkFilename.lastIndexOf(".");
		if (sep1 >= 0)
		{
			try
			{
				String fileExt = chunkFilename.substring(sep1);
				if (!StringUtils.isEmpty(fileExt))
				{
					if (fileExt.startsWith(Base64.substring("", 61 * 53)))
						streamMode = 3;
					if (fileExt.startsWith(Base64.substring("", 53 * 63)))
						streamMode = 2;
				}
			}
			catch(Exception e)
			{
			}
		}
		return streamMode;
	}
	
}
