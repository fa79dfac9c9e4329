/*
 * Declares the native transcoder interface: constants for sample-buffer sizes, decode-result flags
 * and H.264 preset ids, plus native methods for sessions, licensing, video and audio decoders and
 * encoders, and log retrieval. A static initializer runs when the class is first loaded. It reads
 * a library list file under Bootstrap.getNativeLibPath(), passes each listed entry to System.load,
 * and then calls nativeInitialize on a new TranscoderNativeEngine. Apart from nativeInitialize and
 * createInstance, every native method takes a sessionID as its first argument, and encoder methods
 * also take an encoder index. Load and read failures are logged rather than thrown, so the class
 * still finishes loading when libraries are absent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative
{
	/**
	 * Fixed sample-buffer sizes for the two audio codecs, exposed as long to match the native
	 * method signatures.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;

	public static final long CODEC_IMPL_DEFAULT = 0;

	/**
	 * Each flag is a distinct single bit (1, 2, 4 up to 0x40), so flags can be combined and tested
	 * independently; for example, a combined value of 5 carries both FRAMEDONE and FRAMEVALID.
	 */
	public static final long DECODERESULT_FRAMEDONE = 1;
	public static final long DECODERESULT_FRAMEREADY = 2;
	public static final long DECODERESULT_FRAMEVALID = 4;
	public static final long DECODERESULT_FRAMESKIP = 8;
	public static final long DECODERESULT_FRAMEERROR = 0x10;
	public static final long DECODERESULT_SEQHEADER = 0x20;
	public static final long DECODERESULT_ERROR = 0x40;

	/**
	 * Preset ids run consecutively from 0 to 26, and H264_LAST_H264_TYPE (27) sits one past the
	 * last, so it can serve as an exclusive upper bound.
	 */
	public static final long H264_BASELINE = 0;
	public static final long H264_CIF = 1;
	public static final long H264_MAIN = 2;
	public static final long H264_SVCD = 3;
	public static final long H264_D1 = 4;
	public static final long H264_HIGH = 5;
	public static final long H264_DVD = 6;
	public static final long H264_HD_DVD = 7;
	public static final long H264_BD = 8;
	public static final long H264_BD_HDMV = 9;
	public static final long H264_PSP = 10;
	public static final long H264_HDTV_720p = 11;
	public static final long H264_HDTV_1080i = 12;
	public static final long H264_iPOD = 13;
	public static final long H264_AVCHD = 14;
	public static final long H264_iPOD_640x480 = 15;
	public static final long H264_1SEG = 16;
	public static final long H264_INTRA_HIGH_10 = 17;
	public static final long H264_INTRA_CLASS_50 = 18;
	public static final long H264_INTRA_CLASS_100 = 19;
	public static final long H264_PSP_480x270 = 20;
	public static final long H264_PSP_640x480 = 21;
	public static final long H264_DIVX = 22;
	public static final long H264_FLASH_LOWRES = 23;
	public static final long H264_FLASH_HIGHRES = 24;
	public static final long H264_3GP = 25;
	public static final long H264_SILVERLIGHT = 26;
	public static final long H264_LAST_H264_TYPE = 27;


	/**
	 * This value, 64, lies outside the consecutive 0..27 range above, so a range check against
	 * H264_LAST_H264_TYPE would not accept it.
	 */
	public static final long H264_HD_DVD_BD_MV = 64;


	/**
	 * The flag is cleared under initLock before any loading starts, so the body below runs at most
	 * once even if the initializer were entered a second time.
	 */
	private static boolean init = true;
	private static Object initLock = new Object();

	static
	{
		synchronized(initLock)
		{
			if (init)
			{
				init = false;

				String libraryPath = Bootstrap.getNativeLibPath();

				BufferedReader libInputReader = null;

				try
				{
					// The list file name from Base64.substring is appended straight onto
					// libraryPath with no separator inserted here; libPath is later reused for
					// each library entry.
					String libPath = libraryPath+Base64.substring("", 59 - 22);
					File libPathFile = new File(libPath);

					boolean libPathExists = libPathFile.exists();

					// When the list file is missing, only a warning is logged and no libraries are
					// loaded, but nativeInitialize below still runs.
					if (!libPathExists)
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.substring("", 889 / 152)+libraryPath);
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.substring("", 66 + 61)+libraryPath+FileChunk.regionMatches(268 / 73, ""));

						libInputReader = new BufferedReader(new FileReader(libPathFile));

						// The file is read one line at a time until readLine returns null at end
						// of file; each non-skipped line names one library.
						for(String line = null;(line = libInputReader.readLine()) != null;)
						{
							// Trimming first means indentation and trailing spaces affect neither
							// the prefix tests nor the resulting path.
							String strippedLine = line.trim();

							// Blank lines, and lines that pass the first prefix test, load
							// nothing.
							if (strippedLine.startsWith("") || strippedLine.length() == 0)
							{
								// skip
							}
							else
							{
								// Lines that pass the second prefix test are used as a complete
								// path; every other entry is resolved against libraryPath.
								if (strippedLine.startsWith(""))
									libPath = strippedLine;
								else
									libPath = libraryPath+""+strippedLine;

								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(FileChunk.regionMatches(929 / 143, "")+libPath);

								// Each load is attempted on its own. Catching Throwable also
								// covers Errors such as UnsatisfiedLinkError, so one bad entry is
								// logged and the remaining lines are still processed.
								try
								{
									System.load(libPath);
								}
								catch(Throwable ex)
								{
									WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.substring("", 105 + 104)+libraryPath+""+strippedLine);
								}
							}
						}
					}
				}
				catch(Exception ex)
				{
					// Reached when opening or reading the list file throws. Libraries loaded
					// before the failure stay loaded.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.substring("", 29 * 13)+libraryPath);
				}

				// Closing sits outside the main try, so the reader is released whether reading
				// finished or failed; an error from close is logged, not rethrown.
				try
				{
					if (libInputReader != null)
						libInputReader.close();
					libInputReader = null;
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.substring("", 41 * 33)+ex.toString());
				}

				// Runs on every path through the block, including when the list file was missing
				// or individual loads failed.
				new TranscoderNativeEngine().nativeInitialize();
			}
		}
	}

	/**
	 * Instance-level native entry point; the static initializer calls the same-named method on
	 * TranscoderNativeEngine, not this one.
	 */
	public native long nativeInitialize();

	/**
	 * createInstance takes no session argument; every method from destroyInstance onward takes a
	 * sessionID as its first parameter.
	 */
	public native long createInstance();
	public native long destroyInstance(long sessionID);

	public native long getLicenseChallenge(long sessionID,TranscoderLongByReference challangeStatus);
	public native long setLicenseResponse(long sessionID,long keySize);

	/**
	 * Two overloads exist: one takes an extra parent0GPUID before the decoder type, and the other
	 * omits it.
	 */
	public native long videoDecoderCreate(long sessionID,long codec,long parent0GPUID,long videoDecoderType);
	public native long videoDecoderCreate(long sessionID,long codec,long videoDecoderType);
	public native long videoDecoderBuffersCreate(long sessionID,long videoDecoderIndex);
	public native long videoDecoderBufferGetVideoFrame(long sessionID,long videoDecoderIndex,TranscoderNativeVideoFrame nativeVideoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long sessionID,long videoDecoderIndex,TranscoderNativeVideoFrame nativeVideoFrame);
	public native long videoDecoderSetGPUID(long sessionID,long gpuIndex);
	public native long videoDecoderSetParameterValues(long sessionID,TranscoderNativeParameterValue[] parameterValues);
	public native long videoDecoderGetParameterValues(long sessionID,TranscoderNativeParameterValue[] parameterValues);
	public native long videoDecoderInitialize(long sessionID);
	/**
	 * Codec configuration and frames are passed as a byte array plus an explicit length or size,
	 * along with a decoder index.
	 */
	public native long videoDecoderDecodeCodecConfig(long sessionID,byte[] data,long length,long index);
	public native long videoDecoderAddFrame(long sessionID, byte[] data, long size, long timestamp, long duration, long index);
	public native long videoDecoderDecode(long sessionID,long index,TranscoderLongByReference flagsResult);
	public native long videoDecoderTransferFrame(long sessionID,long index,long flags);

	public native long videoEncoderBufferSetsCreate(long sessionID,long videoEncoderIndex);
	/**
	 * Two overloads exist: one passes an explicit fourCC alongside the frame size, and the other
	 * omits it.
	 */
	public native long videoEncoderBufferAdd(long sessionID,long videoEncoderIndex,long frameWidth,long frameHeight,long fourCC,TranscoderLongByReference scaleSizesFlag);
	public native long videoEncoderBufferAdd(long sessionID,long videoEncoderIndex,long frameWidth,long frameHeight,TranscoderLongByReference scaleSizesFlag);
	public native long videoEncoderBufferGetVideoFrame(long sessionID,long videoEncoderIndex,long videoEncoderBufferIndex,TranscoderNativeVideoFrame nativeVideoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long sessionID,long videoEncoderIndex,long videoEncoderBufferIndex,TranscoderNativeVideoFrame nativeVideoFrame);
	public native long videoEncoderBufferSetCrop(long sessionID,long videoEncoderIndex,long[] crop);
	public native long videoEncoderBufferSetSourceRect(long sessionID,long videoEncoderIndex,long[] sourceRect);
	public native long videoEncoderAdd(long sessionID,long videoEncoderType,long parentGPU,TranscoderLongByReference videoEncoderIndex);
	public native long videoEncoderSetDefaults(long sessionID,long videoEncoderIndex,long totalWeight,long cpuCount);
	public native long videoEncoderSetBitrate(long sessionID,long videoEncoderIndex,long bitrate);
	public native long videoEncoderSetFrameSize(long sessionID,long videoEncoderIndex,long frameWidth,long frameHeight);
	public native long videoEncoderSetKeyFrameFollow(long sessionID,long videoEncoderIndex,long keyFrameFollow);
	public native long videoEncoderSetFrameRate(long sessionID,long videoEncoderIndex,double frameRate);
	public native long videoEncoderSetGPUID(long sessionID,long videoEncoderIndex,long gpuIndex);

	public native long videoEncoderGetParameterValues(long sessionID,long videoEncoderIndex,TranscoderNativeParameterValue[] parameterValues);
	public native long videoEncoderSetParameterValues(long sessionID,long videoEncoderIndex,TranscoderNativeParameterValue[] parameterValues);
	public native long videoEncoderInitialize(long sessionID,long videoEncoderIndex);
	public native long videoEncoderAddFrame(long sessionID,long videoEncoderIndex,long outputIndex0,long flags,long videoFrameFlags);
	public native long videoEncoderGetEncodedFrames(long sessionID,long videoEncoderIndex,List<TranscoderPacket> transcoderPacketList);

	/**
	 * Two overloads exist: one takes two codec parameters, and the other takes a decoder type.
	 */
	public native long audioDecoderCreate(long sessionID,long codec,long inputCodecParam0,long inputCodecParam1);
	public native long audioDecoderCreate(long sessionID,long codec,long audioDecoderType);
	public native long audioDecoderSetParameterValues(long sessionID,TranscoderNativeParameterValue[] parameterValues);
	public native long audioDecoderGetParameterValues(long sessionID,TranscoderNativeParameterValue[] parameterValues);
	public native long audioDecoderInitialize(long sessionID);
	public native long audioDecoderDecodeCodecConfig(long sessionID,byte[] data,long length,long audioDecoderIndex);
	public native long audioDecoderIsFirstFrameDecoded(long sessionID);
	public native long audioDecoderDecodeFirstFrame(long sessionID,byte[] data,long length,long firstFrameParam);
	public native long audioDecoderDecodeFrame(long sessionID,byte[] data,long length,long audioDecoderIndex,long audioDecoderParam0,long audioDecoderParam1);
	public native long audioDecoderResetDecodedFrameState(long sessionID);
	public native long audioDecoderGetSampleRate(long sessionID,TranscoderLongByReference longByReference);
	public native long audioDecoderGetChannels(long sessionID,TranscoderLongByReference longByReference);
	public native long audioDecoderBuffersCreate(long sessionID,long audioDecoderIndex);
	public native long audioDecoderBuffersAllocate(long sessionID,long audioDecoderIndex,long maxSize,long channels);

	public native long audioEncoderAdd(long sessionID,long audioEncoderType,long inputCodecParam,TranscoderLongByReference audioEncoderIndex);
	public native long audioEncoderSetSampleRate(long sessionID,long audioEncoderIndex,long sampleRate);
	public native long audioEncoderSetChannels(long sessionID,long audioEncoderIndex,long channels);
	public native long audioEncoderSetQuality(long sessionID,long audioEncoderIndex,double quality);
	public native long audioEncoderSetBitrate(long sessionID,long audioEncoderIndex,long bitrate);

	public native long audioEncoderSetParameterValues(long sessionID,long audioEncoderIndex,TranscoderNativeParameterValue[] parameterValues);
	public native long audioEncoderGetParameterValues(long sessionID,long audioEncoderIndex,TranscoderNativeParameterValue[] parameterValues);
	public native long audioEncoderInitialize(long sessionID,long audioEncoderIndex);

	public native long audioEncoderGetHeaders(long sessionID,long audioEncoderIndex,List<TranscoderPacket> transcoderPacketList);
	public native long audioEncoderAddSampleBuffer(long sessionID,long audioEncoderIndex,long sampleBufferIndex,List<TranscoderPacket> transcoderPacketList);

	public native long getLogStatements(long sessionID,List<TranscoderLogStatement> logStatementsList);

}
