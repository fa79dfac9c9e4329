/*
 * Supplies the URL, playlist and key-line templates used for this streaming mode, and helpers that
 * map stream modes to chunk extensions, parse a chunk index from its filename, and encrypt a
 * chunk's payload. getEncInfo reads a stream's key file into a SanJoseEncInfo, which encryptChunk
 * then uses to encrypt the chunk's blocks and swap in the result. The static initProvider flag is
 * shared by every encryptChunk call, so registering the security provider is attempted only once
 * per class load.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Cleared after the first encryptChunk call that gets a non-null encInfo, whether or not
	 * provider registration succeeded.
	 */
	public static boolean initProvider = true;

	public final static String CRLF_STR = "\n";

	public final static String EMPTYPLAYLISTSTR = "";
	public final static String PLAYLISTSTARTSTR = "";

	final static public String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	final static public String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	final static public String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	final static public String PLAYLISTITEMSTR = "#EXTINF";
	final static public String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public final static String AVAILABILITYSTR = "";
	public final static String PLAYLISTSTREAMINF = "";

	public final static String SESSIONIDPLACHOLDER = "{session-id}";

	public final static String BITRATEPLACHOLDER = "{bitrate}";
	public final static String KBITRATEPLACHOLDER = "{kbitrate}";
	public final static String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";

	public final static String QUERYSTRPLACHOLDER = "{query}";
	public final static String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	/**
	 * Combines the bitrate, session-id and query placeholders declared above into one template.
	 */
	public final static String PLAYLISTPLACHOLDER = "playlist_b{bitrate}_w{session-id}.abst{query}";
	public final static String PLAYSTARTPLACHOLDER = "{playStart}";
	public final static String PLAYDURATIONPLACHOLDER = "{playDuration}";

	/**
	 * The VOD form adds the play-start and play-duration placeholders after the hex-encoded query.
	 */
	public static final String MEDIAPLACHOLDER = "media_b{bitrate}_w{session-id}{query-hex}.abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b{bitrate}_w{session-id}{query-hex}{playStart}{playDuration}.abst/";

	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public final static String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";

	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	/**
	 * A key line template that needs both the method and the key URL placeholders filled in.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";

	public static final String FILENAMEPATTERN = "media_{index}{ext}";
	/**
	 * The absolute form needs domain, application, instance and stream values, while the relative
	 * form below needs only the filename and query.
	 */
	public static final String URLPATTERN = "http://{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
	public static final String URLPATTERN_RELATIVE = "{filename}?{query}";

	public static final String ENCMETHOD_DEFAULT = "AES-128";

	/**
	 * Modes 2 and 3 each pick a different extension, and any other mode keeps the default chosen
	 * on the first line.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String extension = FileChunk.regionMatches(17 - 9, "");
		switch (streamMode)
		{
			case 2:
				extension = Base64.substring("", 318 / 57);
				break;

			case 3:
				extension = Base64.substring("", 51 * 53);
				break;

			default:
				break;
		}
		return extension;
	}

	/**
	 * Parses the text between the last underscore and the last dot, so "a_b_7.x" gives 7 and
	 * "media_42.x" gives 42.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		// Stays -1 when there is no underscore, no dot, the dot comes before the underscore, or
		// the text between them is empty or not a number (for example "media_ab.x").
		int sequenceNumber = -1;
		int underscoreIndex = filename.lastIndexOf("_");
		if (underscoreIndex >= 0)
		{
			int dotIndex = filename.lastIndexOf(".");
			if (dotIndex >= 0 && underscoreIndex < dotIndex)
			{
				String sn = filename.substring(underscoreIndex + 1, dotIndex);
				try
				{
					sequenceNumber = Integer.parseInt(sn);
				}
				catch (Exception e)
				{
				}
			}
		}

		return sequenceNumber;
	}

	/**
	 * Does nothing when encInfo is null. On success, the chunk's block list is replaced by
	 * ciphertext blocks, which need not match the input blocks one to one.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo != null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.substring("", 593 / 165) + e.toString());
				}

				// Set even when registration threw, so the failure is logged only once and never
				// retried.
				initProvider = false;
			}
			try
			{
				SecretKeySpec sks = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.regionMatches(11 * 13, ""));

				// IV is the chunk index, big-endian in the last 8 bytes
				long chunkIndex = chunk.getChunkIndex();
				// The first 8 bytes stay zero, so chunks under the same key differ in IV only
				// through their index.
				byte[] ivBytes = new byte[16];
				BufferUtils.longToByteArray(chunkIndex, ivBytes, 8, 8);
				IvParameterSpec iv = new IvParameterSpec(ivBytes);

				Cipher cipher = Cipher.getInstance(FileChunk.regionMatches(829 / 200, ""), "");
				cipher.init(Cipher.ENCRYPT_MODE, sks, iv);

				List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
				List<LiveStreamingSanJoseBlock> newBlocks = new ArrayList<LiveStreamingSanJoseBlock>();

				int inBlockCount = blockList.size();
				int inBytes = 0, outBytes = 0;
				// Every block but the last goes through update, and the last goes through doFinal,
				// so the final block is produced exactly once at the end. With an empty block
				// list, doFinal is never called and the chunk ends up with an empty list.
				for (int i = 0; i < inBlockCount; i++)
				{
					LiveStreamingSanJoseBlock inBlock = blockList.get(i);
					inBytes += inBlock.getLen();

					byte[] outBytesArray = null;
					if (i == inBlockCount - 1)
						outBytesArray = cipher.doFinal(inBlock.getBuffer(), inBlock.getOffset(), inBlock.getLen());
					else
						outBytesArray = cipher.update(inBlock.getBuffer(), inBlock.getOffset(), inBlock.getLen());

					// For a block cipher, update returns null when the input is too short to
					// complete a block, and those bytes come out in a later call.
					if (outBytesArray != null)
					{
						outBytes += outBytesArray.length;
						newBlocks.add(new LiveStreamingSanJoseBlock(outBytesArray, 0, outBytesArray.length));
					}
				}

				// The list is swapped only after every block succeeds, so an exception partway
				// through leaves the original plaintext blocks in place.
				chunk.setBlockList(newBlocks);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.regionMatches(986 / 250, "") + e.toString());
			}
		}

	}

	/**
	 * Returns null when the key file is missing, no URL entry is found, or the key is absent or
	 * not exactly 32 characters.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKeyStr = null;
		byte[] encKeyBytes = null;
		String encUrl = null;

		File fd = null;
		String repeaterKeyPath = appInstance.getStreamKeyPath();
		String path = repeaterKeyPath + "/" + streamName + Base64.substring("", -28 - -54);

		fd = new File(path);
		if (fd.exists())
		{
			Map<String, String> map = HTTPStreamerUtils.parseEncryptionKeyFile(fd);
			// Up to four map keys are tried in turn, and the first non-null value wins.
			encUrl = map.get(FileChunk.regionMatches(35 - 34, ""));
			if (encUrl == null)
			{
				encUrl = map.get(FileChunk.regionMatches(7 - 57, ";=9"));
				if (encUrl == null)
				{
					encUrl = map.get(Base64.substring("", 29 * 7));
					if (encUrl == null)
						encUrl = map.get(Base64.substring("", 11 * 21));
				}
			}

			// Up to two map keys are tried for the key text.
			encKeyStr = map.get(Base64.substring("6;&", 11 * 55));
			if (encKeyStr == null)
			{
				encKeyStr = map.get(FileChunk.regionMatches(6 + 88, ""));
			}

			if (encKeyStr != null)
			{
				// key must be 16 bytes as hex
				if (encKeyStr.length() == 32)
				{
					// Decoding 32 hex characters yields the 16 key bytes.
					encKeyBytes = BufferUtils.decodeHexString(encKeyStr);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.regionMatches(91 + 15, "") + fd + Base64.substring("", -15 - -6) + encKeyStr.length());
				}
			}
		}

		SanJoseEncInfo encInfo = null;
		// Both parts are needed, so a valid key with no URL still gives null.
		if (encUrl != null && encKeyBytes != null)
		{			
			encInfo = new SanJoseEncInfo(encKeyStr, encKeyBytes, encUrl);
		}

		return encInfo;
	}

}
