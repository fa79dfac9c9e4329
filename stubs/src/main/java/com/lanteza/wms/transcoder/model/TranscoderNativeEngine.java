package com.lanteza.wms.transcoder.model;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the native transcoder engine, the library whose functions TranscoderSessionNative
 * declares as native methods. The engine cannot be had here, so this class overrides those
 * methods in Java; TranscoderSession and TranscoderSessionNative's static initializer create it
 * in place of a bare TranscoderSessionNative.
 *
 * It keeps engine sessions (createInstance / destroyInstance) and their log statements
 * (getLogStatements), and hands out a random licence challenge. Its licence check always
 * refuses: setLicenseResponse answers RESULT_NOTLICENSED whatever the response, and so does every
 * decoding, scaling and encoding call, so nothing is ever decoded or encoded. A decode call marks
 * its input as consumed with an error, so that the decoder workers move on. No key passes it.
 */
public class TranscoderNativeEngine extends TranscoderSessionNative
{
	public static final long RESULT_OK = 0L;
	public static final long RESULT_NOSESSION = -1L;
	public static final long RESULT_NOTLICENSED = -2L;

	private static final int LOGLEVEL_WARN = 3;

	private static Object engineLock = new Object();
	private static long nextSessionID = 1L;
	private static Map<Long, EngineSession> sessions = new HashMap<Long, EngineSession>();
	private static SecureRandom random = new SecureRandom();

	static class EngineSession
	{
		long challenge = 0L;
		boolean refusalLogged = false;
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();

		void log(String statement)
		{
			logStatements.add(new TranscoderLogStatement(LOGLEVEL_WARN, -1, -1L, statement));
		}
	}

	/**
	 * Every coding call ends here: the session is never licensed.
	 */
	private static long refuse(long sessionID)
	{
		synchronized(engineLock)
		{
			EngineSession session = sessions.get(new Long(sessionID));
			if (session == null)
				return RESULT_NOSESSION;
			if (!session.refusalLogged)
			{
				session.log("Transcoder engine stand-in: session " + sessionID + " is not licensed; nothing is decoded or encoded");
				session.refusalLogged = true;
			}
			return RESULT_NOTLICENSED;
		}
	}

	public long nativeInitialize()
	{
		return RESULT_OK;
	}

	public long createInstance()
	{
		synchronized(engineLock)
		{
			long sessionID = nextSessionID++;
			sessions.put(new Long(sessionID), new EngineSession());
			return sessionID;
		}
	}

	public long destroyInstance(long sessionID)
	{
		synchronized(engineLock)
		{
			return sessions.remove(new Long(sessionID)) == null ? RESULT_NOSESSION : RESULT_OK;
		}
	}

	public long getLicenseChallenge(long sessionID, TranscoderLongByReference challangeStatus)
	{
		synchronized(engineLock)
		{
			EngineSession session = sessions.get(new Long(sessionID));
			if (session == null)
				return RESULT_NOSESSION;
			session.challenge = random.nextLong();
			challangeStatus.value = session.challenge;
			return RESULT_OK;
		}
	}

	public long setLicenseResponse(long sessionID, long keySize)
	{
		synchronized(engineLock)
		{
			EngineSession session = sessions.get(new Long(sessionID));
			if (session == null)
				return RESULT_NOSESSION;
			session.log("Transcoder engine stand-in: licence response refused");
			return RESULT_NOTLICENSED;
		}
	}

	public long getLogStatements(long sessionID, List<TranscoderLogStatement> logStatementsList)
	{
		synchronized(engineLock)
		{
			EngineSession session = sessions.get(new Long(sessionID));
			if (session == null)
				return RESULT_NOSESSION;
			logStatementsList.addAll(session.logStatements);
			session.logStatements.clear();
			return RESULT_OK;
		}
	}

	public long videoDecoderCreate(long sessionID, long codec, long parent0GPUID, long videoDecoderType)
	{
		return refuse(sessionID);
	}

	public long videoDecoderCreate(long sessionID, long codec, long videoDecoderType)
	{
		return refuse(sessionID);
	}

	public long videoDecoderBuffersCreate(long sessionID, long videoDecoderIndex)
	{
		return refuse(sessionID);
	}

	public long videoDecoderBufferGetVideoFrame(long sessionID, long videoDecoderIndex, TranscoderNativeVideoFrame nativeVideoFrame)
	{
		return refuse(sessionID);
	}

	public long videoDecoderBufferSetOverlayVideoFrame(long sessionID, long videoDecoderIndex, TranscoderNativeVideoFrame nativeVideoFrame)
	{
		return refuse(sessionID);
	}

	public long videoDecoderSetGPUID(long sessionID, long gpuIndex)
	{
		return refuse(sessionID);
	}

	public long videoDecoderSetParameterValues(long sessionID, TranscoderNativeParameterValue[] parameterValues)
	{
		return refuse(sessionID);
	}

	public long videoDecoderGetParameterValues(long sessionID, TranscoderNativeParameterValue[] parameterValues)
	{
		return refuse(sessionID);
	}

	public long videoDecoderInitialize(long sessionID)
	{
		return refuse(sessionID);
	}

	public long videoDecoderDecodeCodecConfig(long sessionID, byte[] data, long length, long index)
	{
		return refuse(sessionID);
	}

	public long videoDecoderAddFrame(long sessionID, byte[] data, long size, long timestamp, long duration, long index)
	{
		return refuse(sessionID);
	}

	public long videoDecoderDecode(long sessionID, long index, TranscoderLongByReference flagsResult)
	{
		flagsResult.value = DECODERESULT_FRAMEDONE | DECODERESULT_ERROR;
		return refuse(sessionID);
	}

	public long videoDecoderTransferFrame(long sessionID, long index, long flags)
	{
		return refuse(sessionID);
	}

	public long videoEncoderBufferSetsCreate(long sessionID, long videoEncoderIndex)
	{
		return refuse(sessionID);
	}

	public long videoEncoderBufferAdd(long sessionID, long videoEncoderIndex, long frameWidth, long frameHeight, long fourCC, TranscoderLongByReference scaleSizesFlag)
	{
		return refuse(sessionID);
	}

	public long videoEncoderBufferAdd(long sessionID, long videoEncoderIndex, long frameWidth, long frameHeight, TranscoderLongByReference scaleSizesFlag)
	{
		return refuse(sessionID);
	}

	public long videoEncoderBufferGetVideoFrame(long sessionID, long videoEncoderIndex, long videoEncoderBufferIndex, TranscoderNativeVideoFrame nativeVideoFrame)
	{
		return refuse(sessionID);
	}

	public long videoEncoderBufferSetOverlayVideoFrame(long sessionID, long videoEncoderIndex, long videoEncoderBufferIndex, TranscoderNativeVideoFrame nativeVideoFrame)
	{
		return refuse(sessionID);
	}

	public long videoEncoderBufferSetCrop(long sessionID, long videoEncoderIndex, long[] crop)
	{
		return refuse(sessionID);
	}

	public long videoEncoderBufferSetSourceRect(long sessionID, long videoEncoderIndex, long[] sourceRect)
	{
		return refuse(sessionID);
	}

	public long videoEncoderAdd(long sessionID, long videoEncoderType, long parentGPU, TranscoderLongByReference videoEncoderIndex)
	{
		return refuse(sessionID);
	}

	public long videoEncoderSetDefaults(long sessionID, long videoEncoderIndex, long totalWeight, long cpuCount)
	{
		return refuse(sessionID);
	}

	public long videoEncoderSetBitrate(long sessionID, long videoEncoderIndex, long bitrate)
	{
		return refuse(sessionID);
	}

	public long videoEncoderSetFrameSize(long sessionID, long videoEncoderIndex, long frameWidth, long frameHeight)
	{
		return refuse(sessionID);
	}

	public long videoEncoderSetKeyFrameFollow(long sessionID, long videoEncoderIndex, long keyFrameFollow)
	{
		return refuse(sessionID);
	}

	public long videoEncoderSetFrameRate(long sessionID, long videoEncoderIndex, double frameRate)
	{
		return refuse(sessionID);
	}

	public long videoEncoderSetGPUID(long sessionID, long videoEncoderIndex, long gpuIndex)
	{
		return refuse(sessionID);
	}

	public long videoEncoderGetParameterValues(long sessionID, long videoEncoderIndex, TranscoderNativeParameterValue[] parameterValues)
	{
		return refuse(sessionID);
	}

	public long videoEncoderSetParameterValues(long sessionID, long videoEncoderIndex, TranscoderNativeParameterValue[] parameterValues)
	{
		return refuse(sessionID);
	}

	public long videoEncoderInitialize(long sessionID, long videoEncoderIndex)
	{
		return refuse(sessionID);
	}

	public long videoEncoderAddFrame(long sessionID, long videoEncoderIndex, long outputIndex0, long flags, long videoFrameFlags)
	{
		return refuse(sessionID);
	}

	public long videoEncoderGetEncodedFrames(long sessionID, long videoEncoderIndex, List<TranscoderPacket> transcoderPacketList)
	{
		return refuse(sessionID);
	}

	public long audioDecoderCreate(long sessionID, long codec, long inputCodecParam0, long inputCodecParam1)
	{
		return refuse(sessionID);
	}

	public long audioDecoderCreate(long sessionID, long codec, long audioDecoderType)
	{
		return refuse(sessionID);
	}

	public long audioDecoderSetParameterValues(long sessionID, TranscoderNativeParameterValue[] parameterValues)
	{
		return refuse(sessionID);
	}

	public long audioDecoderGetParameterValues(long sessionID, TranscoderNativeParameterValue[] parameterValues)
	{
		return refuse(sessionID);
	}

	public long audioDecoderInitialize(long sessionID)
	{
		return refuse(sessionID);
	}

	public long audioDecoderDecodeCodecConfig(long sessionID, byte[] data, long length, long audioDecoderIndex)
	{
		return refuse(sessionID);
	}

	/**
	 * 0: no frame has been decoded.
	 */
	public long audioDecoderIsFirstFrameDecoded(long sessionID)
	{
		return 0L;
	}

	public long audioDecoderDecodeFirstFrame(long sessionID, byte[] data, long length, long firstFrameParam)
	{
		return refuse(sessionID);
	}

	public long audioDecoderDecodeFrame(long sessionID, byte[] data, long length, long audioDecoderIndex, long audioDecoderParam0, long audioDecoderParam1)
	{
		return refuse(sessionID);
	}

	public long audioDecoderResetDecodedFrameState(long sessionID)
	{
		return refuse(sessionID);
	}

	public long audioDecoderGetSampleRate(long sessionID, TranscoderLongByReference longByReference)
	{
		return refuse(sessionID);
	}

	public long audioDecoderGetChannels(long sessionID, TranscoderLongByReference longByReference)
	{
		return refuse(sessionID);
	}

	public long audioDecoderBuffersCreate(long sessionID, long audioDecoderIndex)
	{
		return refuse(sessionID);
	}

	public long audioDecoderBuffersAllocate(long sessionID, long audioDecoderIndex, long maxSize, long channels)
	{
		return refuse(sessionID);
	}

	public long audioEncoderAdd(long sessionID, long audioEncoderType, long inputCodecParam, TranscoderLongByReference audioEncoderIndex)
	{
		return refuse(sessionID);
	}

	public long audioEncoderSetSampleRate(long sessionID, long audioEncoderIndex, long sampleRate)
	{
		return refuse(sessionID);
	}

	public long audioEncoderSetChannels(long sessionID, long audioEncoderIndex, long channels)
	{
		return refuse(sessionID);
	}

	public long audioEncoderSetQuality(long sessionID, long audioEncoderIndex, double quality)
	{
		return refuse(sessionID);
	}

	public long audioEncoderSetBitrate(long sessionID, long audioEncoderIndex, long bitrate)
	{
		return refuse(sessionID);
	}

	public long audioEncoderSetParameterValues(long sessionID, long audioEncoderIndex, TranscoderNativeParameterValue[] parameterValues)
	{
		return refuse(sessionID);
	}

	public long audioEncoderGetParameterValues(long sessionID, long audioEncoderIndex, TranscoderNativeParameterValue[] parameterValues)
	{
		return refuse(sessionID);
	}

	public long audioEncoderInitialize(long sessionID, long audioEncoderIndex)
	{
		return refuse(sessionID);
	}

	public long audioEncoderGetHeaders(long sessionID, long audioEncoderIndex, List<TranscoderPacket> transcoderPacketList)
	{
		return refuse(sessionID);
	}

	public long audioEncoderAddSampleBuffer(long sessionID, long audioEncoderIndex, long sampleBufferIndex, List<TranscoderPacket> transcoderPacketList)
	{
		return refuse(sessionID);
	}
}
