/*
 * Demultiplexes an MPEG transport stream carried in RTP payloads into an audio track and a video
 * track that are created as the stream is parsed. handleRTPPacket drops an RTP header found in
 * front of the TS sync byte, then handleRTPPacketInner walks the payload in 188-byte packets. It
 * reassembles PAT sections, which yield the PMT PIDs, and PMT sections, from which parsePMT
 * selects one audio and one video elementary PID. PES packets on the selected PIDs are parsed for
 * PTS and DTS, and their bytes go through appendAudioData and appendVideoData into audioPacket and
 * videoPacket. A new PES start, or reaching the declared audio PES length, triggers
 * flushPendingAudio or flushPendingVideo, which split or convert the data, emit codec config when
 * it is first known or changes, and write timestamped packets to the tracks. init and startup must
 * run before packets arrive, because they load the property flags and the preferred PIDs, program
 * and language that the selection rules read.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	/**
	 * Fixed size of every transport packet; handleRTPPacketInner advances by this step and
	 * computes the payload left in a packet as this value minus the header bytes already consumed.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Size of an RTP header without CSRC entries; handleRTPPacket looks for the sync byte at this
	 * offset to tell RTP-wrapped TS from raw TS.
	 */
	public static final int TS_RTPHEADER = 12;
	/**
	 * The TS sync byte 0x47 that must open each 188-byte packet; a packet starting with another
	 * value is logged and skipped.
	 */
	public static final int TS_SYNCBYTE = 71;

	public static final int TS_CONTINUITYOFFSET = 3;

	/**
	 * splice_command_type values of a SCTE-35 section; handleRTPPacketInner decodes only the
	 * splice insert command and logs a warning for every other type.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;

	/**
	 * PMT stream_type codes for video: 27 is 0x1B (H.264), 2 is MPEG-2 video and 16 is 0x10
	 * (MPEG-4 part 2).
	 */
	public static final int STREAMTYPE_VIDEO_H264 = 27;
	public static final int STREAMTYPE_VIDEO_MPEG2 = 2;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 16;

	/**
	 * Each row maps a PMT stream_type in column 0 to a codec id in column 1;
	 * streamTypeToVideoCodec scans the rows in order and the first match wins.
	 */
	public static final int[][] STREAMTYPES_VIDEO = 
		{
		};

	/**
	 * PMT stream_type codes for AAC: 15 is 0x0F (ADTS) and 17 is 0x11 (LATM).
	 */
	public static final int STREAMTYPE_AUDIO_AAC_1 = 15;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 17;

	/**
	 * PMT stream_type codes 3 (MPEG-1 audio) and 4 (MPEG-2 audio).
	 */
	public static final int STREAMTYPE_AUDIO_MP3_1 = 3;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 4;
	/**
	 * Rows of stream_type and audio codec id searched by streamTypeToAudioCodec; the append and
	 * flush code handles codec id 10 as AAC and 2 as MP3.
	 */
	public static final int[][] STREAMTYPES_AUDIO = 
		{
		};

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Registered with rtcpHandler in startup, with this object set as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	/**
	 * Sync timecode handed to rtcpHandler by getAdjTimecode; -1 means none is known, and
	 * getAdjTimecode then returns -1.
	 */
	private long syncTimecode = -1;
	private long lastSyncTimecode = -1;
	private boolean waitForFirstEnd = true;

	private int packetCounter = 0;
	/**
	 * PID from the PAT entry whose program number is 0; packets on it are only logged in the NIT
	 * branch. It stays -1 until such an entry is parsed.
	 */
	private int patPid = -1;
	/**
	 * PMT PIDs announced by the PAT for nonzero program numbers. A packet is parsed as a PMT
	 * section only when its PID is in this set, so PMTs are ignored until a PAT has been read.
	 */
	private Set<Integer> programPids = new HashSet<Integer>();
	/**
	 * Elementary PIDs chosen by parsePMT whose PES data is decoded; -1 means none is chosen yet,
	 * and the first choice also creates the matching track.
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	/**
	 * Preferred PIDs copied from the stream in startup. A value of 0 or more makes parsePMT keep
	 * only that PID; -1 leaves the choice to first-seen order, with audio also checking the
	 * language first.
	 */
	private int streamVideoPid = -1;
	private int streamAudioPid = -1;
	/**
	 * Preferred audio language from the stream; it is compared case-insensitively with the ISO 639
	 * codes of each audio entry when no audio PID is preferred.
	 */
	private String audioLanguage = null;
	/**
	 * Program to accept from the PMTs. -1 accepts entries of every program, and only a value of 0
	 * or more lets a later PMT entry replace an already chosen PID.
	 */
	private int programNumber = -1;
	private boolean debugPackets = false;
	private boolean pcrSeen = false;

	/**
	 * Tracks added to the stream by parsePMT; audio data is dropped while audioTrack is null,
	 * because appendAudioData returns early.
	 */
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;

	/**
	 * Timecode of the PES that began the open frame and the PTS of the latest PES; equal values
	 * mark a PES that continues the same frame.
	 */
	private long lastVideoTimecode = -1;
	private long videoTimecode = -1;
	private int audioCodec = -1;
	/**
	 * Declared payload length of the open audio PES, set by startAudioPes and reset to -1 by
	 * flushPendingAudio; appendAudioData ignores data while it is below 0 or when a slice would
	 * exceed it.
	 */
	private int pendingVideoSize = -1;
	/**
	 * Audio bytes accepted for the open PES; reaching pendingVideoSize exactly makes
	 * appendAudioData flush.
	 */
	private int pendingVideoReceived = 0;
	/**
	 * Stays true until a flush finds a non-AAC codec or an AAC codec config on the audio track;
	 * frame-mode audio is not written while it is true.
	 */
	private boolean firstAudioFrame = true;
	/**
	 * Audio PES timestamp (DTS, else PTS) stored by startAudioPes; it is converted to milliseconds
	 * with the track timescale when frames are written.
	 */
	private RolloverLong audioTimestamp = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * ADTS header bytes still to drop before the audio payload in frame mode; the header can span
	 * TS packets, so the count is carried between appendAudioData calls.
	 */
	private int headerSkip = 0;
	/**
	 * AAC sample rate and channel indexes last sent as codec config; -1 makes the first decoded
	 * frame count as changed, so it produces a config.
	 */
	private int audioRateIndex = -1;
	private int audioChannelIndex = -1;
	/**
	 * Set when a new AAC codec config was stored on the track; flushPendingAudio writes the config
	 * ahead of frames and clears the flag.
	 */
	private boolean codecConfigPending = false;
	/**
	 * Result of comparing the PES length with the first frame's size: 0 means not yet checked, 1
	 * means the PES holds more than one frame and is buffered whole, and -1 means it is one frame
	 * passed on as fragments.
	 */
	private int sizeChecked = 0;
	/**
	 * When true, audio PES boundaries are trusted and frames are cut from each PES. When false,
	 * each PES is buffered and scanned for frame headers, and a leftover tail is carried into the
	 * next PES.
	 */
	private boolean audioFrameMode = true;
	/**
	 * When true, video frames start at PES starts. When false, the first two TS payloads of a new
	 * timecode are buffered so the start code can be found before the frame is begun.
	 */
	private boolean videoFrameMode = true;
	/**
	 * Count of consecutive PES starts merged into one frame because they share its timecode; once
	 * it passes maxSameTimecodeCount, the next PES starts a new frame anyway.
	 */
	private int sameTimecodeCount = 0;
	private int maxSameTimecodeCount = 30;
	private boolean videoFrameStarted = false;
	/**
	 * Scratch buffer of 1024 bytes for the non-frame-mode start-code search; two 184-byte TS
	 * payloads fit, and null means no search is pending.
	 */
	private byte[] pendingVideoBuffer = null;
	private int pendingVideoLength = 0;
	private int pendingVideoPackets = 0;
	/**
	 * PES pts and dts saved when the buffered search begins; once the start code is found they are
	 * passed on as the pts and dts of startVideoPes.
	 */
	private long pendingVideoPcr = 0;
	private long pendingVideoPts = 0;
	private int pendingVideoSkip = 0;
	private byte[] pendingAudioBuffer = null;
	/**
	 * Unconsumed bytes from the end of the last buffered audio PES; appendAudioData reserves room
	 * for them at the front of the next buffer, and flushPendingAudio copies them there.
	 */
	private byte[] audioLeftover = null;
	/**
	 * Largest audio frame size seen, used to cap how much tail is kept as leftover; -1 until a
	 * frame is found.
	 */
	private int maxAudioFrameSize = -1;
	private boolean loggedTsSync = false;
	/**
	 * Next expected continuity counter for the PID, kept as a running count that is compared
	 * modulo 16. It is -1 until the first slice after a flush, and the Ok flag goes false on the
	 * first gap.
	 */
	private int audioContinuity = -1;
	private boolean audioContinuityOk = true;
	private int videoContinuity = -1;
	private boolean videoContinuityOk = true;
	/**
	 * When set, flushPendingVideo discards a frame whose TS packets had a continuity gap.
	 */
	private boolean dropUnsyncedVideo = false;
	private boolean verboseLog = false;

	private int videoCodec = -1;
	/**
	 * Expected video frame payload size from the PES length fields, summed over merged PES
	 * packets; 0 means unknown and -1 means no frame is open.
	 */
	private int pendingVideoFragmentSize = -1;
	/**
	 * Video bytes appended since the frame began; the frame is dropped when this differs from a
	 * positive expected size.
	 */
	private int pendingFragmentBytes = 0;
	/**
	 * True until a video codec config has been found and written; flushPendingVideo writes no
	 * frames while it is true.
	 */
	private boolean codecConfigMissing = true;
	/**
	 * Frame timestamp (DTS, else PTS). The PTS and DTS are also kept separately, with flags saying
	 * whether each was present; when both are present, DTS sets the timecode and PTS minus DTS
	 * sets the composition offset.
	 */
	private RolloverLong frameTimestamp = new RolloverLong(33);
	private RolloverLong basePtsTimestamp = new RolloverLong(33);
	private boolean hasPts = false;
	private RolloverLong baseDtsTimestamp = new RolloverLong(33);
	private boolean hasDts = false;
	/**
	 * Collects the fragments of the frame being assembled; it is cleared by startVideoPes and
	 * after every flushPendingVideo.
	 */
	private RTPPacket videoPacket = new RTPPacket();
	private int fragmentCount = 0;
	private PendingFragment pendingFragment = new PendingFragment();
	private RTPPacketFragment lastPesFragment = null;

	private int pendingPesLength = 0;
	private boolean pesStarted = false;
	private Set<Integer> loggedPids = new HashSet<Integer>();
	private Set<Integer> loggedProgramPids = new HashSet<Integer>();
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkCount = 0;
	private ITranscode transcoder = null;
	private int lastPid = -1;
	private int payloadOffset = -1;
	private byte[] currentPacket = null;
	private int currentPacketOffset = 0;
	private long pcrBase = -1;
	private long dtsBase = -1;
	/**
	 * When set, H.264 frames are written one frame late, so a following frame with an earlier
	 * timecode can pull the held frame back.
	 */
	private boolean reorderVideo = false;
	/**
	 * The held H.264 frame, cloned from videoPacket so the original can be cleared, and the
	 * largest timecode written through this path so far.
	 */
	private RTPPacket reorderedPacket = null;
	private long maxReorderTimecode = -1;
	/**
	 * When set, PMT entries with stream_type 134 (0x86) give the SCTE-35 PID, whose sections are
	 * decoded and printed.
	 */
	private boolean parseScte35 = false;

	private RolloverLong pcrRollover = new RolloverLong(33);
	private byte[] scratchBuffer = null;
	private int unusedPid = -1;
	private int unusedCounter = 0;
	private int scte35Pid = -1;
	/**
	 * Rate-limits the warnings about bad sync bytes, reserved adaptation field values, PES header
	 * overruns and trailing bytes, and the video write errors.
	 */
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	/**
	 * MP3 header scratch objects, created on first use and reused for every header probe.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;
	/**
	 * Partially received PMT sections keyed by TS PID, so that several PMT PIDs can each have one
	 * section in progress.
	 */
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	/**
	 * PAT section still being collected across TS packets, or null when none is pending.
	 */
	private PATHolder patHolder = null;

	/**
	 * Offset added to every PTS and DTS parsed from a PES header; because it is static, it applies
	 * to every instance at once.
	 */
	public static long debugTSOffset = 0;

	public static void setDebugTSOffset(long val)
	{
		System.out.println(Base64.substring("",762/235)+val);
		debugTSOffset = val;
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		// Each flag is read under two keys, and the second read takes the first result as its
		// default, so the second key wins whenever it is set.
		super.init(rtpContext,item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("",11+29));

		// Audio and video packets get types 8 and 9 and default codecs 10 and 7, the ids the flush
		// code treats as AAC and H.264; parsePMT replaces the codec once the PMT names one.
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);

		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);

		audioFrameMode = properties.getPropertyBoolean(Base64.substring("",104+53),audioFrameMode);
		audioFrameMode = properties.getPropertyBoolean(Base64.substring("",629/152), audioFrameMode);

		videoFrameMode = properties.getPropertyBoolean(Base64.substring("",1258/210), videoFrameMode);
		videoFrameMode = properties.getPropertyBoolean(FileChunk.regionMatches(98-56,""), videoFrameMode);

		reorderVideo = properties.getPropertyBoolean(FileChunk.regionMatches(43*51,""),reorderVideo);
		reorderVideo = properties.getPropertyBoolean(Base64.substring("",443/87), reorderVideo);

		parseScte35 = properties.getPropertyBoolean(Base64.substring("",702/111),parseScte35);
		dropUnsyncedVideo = properties.getPropertyBoolean(FileChunk.regionMatches(127+72,""),dropUnsyncedVideo);
		verboseLog = properties.getPropertyBoolean(FileChunk.regionMatches(-9-(-40),""),verboseLog);

		maxSameTimecodeCount = properties.getPropertyInt(Base64.substring("",49*7),maxSameTimecodeCount);

		if (!audioFrameMode)
			WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(41-(-18),"")+audioFrameMode);
		if (!videoFrameMode)
			WMSLoggerFactory.getLogger(null).info(Base64.substring("",1052/252)+videoFrameMode);
		if (reorderVideo)
			WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(57+8,"")+reorderVideo);
		if (dropUnsyncedVideo)
			WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(434/72,""));
		if (verboseLog)
			WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(156/43,""));
	}

	/**
	 * Linear search of the audio table; it returns -1 when no row matches, which parsePMT reads as
	 * "not an audio stream".
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for(int i=0;i<STREAMTYPES_AUDIO.length;i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		return -1;
	}

	/**
	 * Same search over the video table; -1 makes parsePMT go on to the SCTE-35 and other branches.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for(int i=0;i<STREAMTYPES_VIDEO.length;i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		return -1;
	}

	/**
	 * Accepts a track whose sample type, lowercased, starts with either of two prefixes; a null
	 * sample type is refused.
	 */
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		if (sampleType != null && 
				(sampleType.toLowerCase().startsWith(FileChunk.regionMatches(13*61,""))			
						||	sampleType.toLowerCase().startsWith(FileChunk.regionMatches(123,"")))
				)
			return true;
		return false;
	}

	/**
	 * Returns the sync timecode converted by rtcpHandler into the track's timescale, or -1 when no
	 * sync timecode is set or the handler is not yet ready for this track.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track,syncTimecode))
			{
				return rtcpHandler.convertTimeSyncTimecode(syncTimecode,track.getTimescale());
			}
		}

		return -1;
	}

	public void handleRTCPPacket(SocketAddress from, RTPTrack track, byte[] payload,int offset, int length)
	{
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Must run before packets are handed in: it registers the RTCP event handler and copies the
	 * preferred audio PID, video PID, program and language from the stream, which parsePMT uses to
	 * choose elementary streams.
	 */
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);

		RTPStream stream = track.getRTPStream();

		streamAudioPid = stream.getMPEGTSAudioPID();
		streamVideoPid = stream.getMPEGTSVideoPID();
		programNumber = stream.getMPEGTSProgramID();
		audioLanguage = stream.getMPEGTSAudioLanguage();
	}

	/**
	 * Reads the program loop of a PAT section at 4 bytes per entry: a 16-bit program number, then
	 * a 13-bit PID after masking the 3 reserved bits. len is the loop length with the section
	 * header and CRC already removed, so bytes 00 01 E1 00 give program 1 on PID 0x100. Program 0
	 * names the network PID instead of a PMT. Trailing bytes short of a full entry are ignored,
	 * and on an exception the entries already read stay recorded.
	 */
	public void parsePAT(RTPTrack track, byte data[], int offset, int len)
	{
		try 
		{
			int pos = 0;
			int numPrograms = len / 4;
			for(int i=0;i<numPrograms;i++)
			{
				int programNum = BufferUtils.byteArrayToInt(data,offset+pos, 2);
				pos += 2;
				int pid = BufferUtils.byteArrayToInt(data,offset+pos, 2) & 0x1fff;
				pos += 2;

				if (programNum == 0)
					patPid = pid;
				else
					programPids.add(new Integer(pid));

				if (debugPackets)
				{
					System.out.println(Base64.substring("",41+97)+programNum);
					System.out.println(FileChunk.regionMatches(1143/174,"")+Integer.toHexString(pid));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.substring("",539/157)+e.toString());
		}

	}

	/**
	 * Walks the elementary stream loop of a PMT section: a 1-byte stream_type, a 13-bit PID and a
	 * 10-bit ES_info_length, followed by that many descriptor bytes. programNumberOld is the
	 * program the section belongs to and is compared with the configured programNumber. For each
	 * entry of a matching program, it decides whether to keep the PID as audio or video, creating
	 * the track on the first pick, and logs each PID once through loggedPids. The do-while reads
	 * at least one entry, and both callers pass only a positive len.
	 */
	public void parsePMT(RTPTrack track, int programNumberOld,byte data[], int startOffset, int len)
	{

		try 
		{
			int pos = 0;
			// Per-call markers, so that without a preferred PID only the first audio entry and the
			// first video entry of this section are kept.
			int firstAudioPid = -1;
			int firstVideoPid = -1;

			do
			{

				int streamType = data[startOffset+pos] & 0xff;
				pos += 1;

				int pid = BufferUtils.byteArrayToInt(data,startOffset+pos, 2) & 0x1fff;
				pos += 2;

				int esInfoLength = BufferUtils.byteArrayToInt(data,startOffset+pos, 2) & 0x03FF;
				pos += 2;

				String languageCode = null;
				Set<String> languageCodes = new HashSet<String>();
				String languageCodeList = "";

				if (esInfoLength > 0)
				{
					int escur = 0;
					
					// Descriptors are tag, length and body; the loop needs the 2-byte head to fit
					// inside ES_info_length and stops once the next head would start at or beyond
					// it.
					while(escur+2 <= esInfoLength)
					{
						int tag = data[startOffset+pos+escur] & 0xff;
						escur += 1;
						int descLength = data[startOffset+pos+escur] & 0xff;
						escur += 1;
						
						// ISO 639 language descriptor
						if (tag == 10 && descLength >= 3)
						{
							// Only the first 3 bytes of the descriptor body are read as a code,
							// and the code is lowercased so it can match audioLanguage
							// case-insensitively.
							String newLanguageCode = null;
							try {
								newLanguageCode = new String(data, startOffset+(pos+escur), 3);
							}
							catch(Exception e) {}
							
							if (newLanguageCode != null) {
								newLanguageCode = newLanguageCode.toLowerCase();
								languageCodes.add(newLanguageCode);
								if (languageCode == null) {
									languageCode = newLanguageCode;
									languageCodeList += languageCode;
								}
								else {
									languageCodeList += "" + newLanguageCode;
								}
							}
						}

						escur += descLength;
						if (escur >= esInfoLength)
							break;

					}
					// Advances by ES_info_length itself rather than by what the descriptor loop
					// consumed, which keeps the next entry aligned.
					pos += esInfoLength;
				}
				
				if (languageCodeList.length() <= 0)
					languageCodeList = FileChunk.regionMatches(84-50,"");
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(Base64.substring("",57*11)+Integer.toHexString(pid)+FileChunk.regionMatches(39*17,"")+Integer.toHexString(streamType)+FileChunk.regionMatches(-42-(-55),"")+languageCodeList);

				// With programNumber -1 every program matches; otherwise only a section whose
				// program number equals it matches.
				boolean matchingProgram = programNumber >= 0 ? programNumber == programNumberOld : true;

				Integer programNumberI = new Integer(programNumberOld);
				Integer pidI = new Integer(pid);
				if (!loggedProgramPids.contains(programNumberI))
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(30-26,"")+(matchingProgram ? FileChunk.regionMatches(-16-45,"") : FileChunk.regionMatches(3*55,""))+FileChunk.regionMatches(61*11,"")+Integer.toHexString(programNumberOld)+Base64.substring("",19*17)+(programNumber >= 0 ? Base64.substring("",634/99)+Integer.toHexString(programNumber) : Base64.substring("",-27-32)) + "");
					loggedProgramPids.add(programNumberI);
				}


				if (matchingProgram)
				{
					int codec = streamTypeToAudioCodec(streamType);
					int videoCodec = streamTypeToVideoCodec(streamType);

					if (codec >= 0) // audio streams
					{
						boolean keep = false;

						// Audio selection order: an explicit PID wins, then a matching language
						// code, then the first audio entry of this section.
						if (streamAudioPid >= 0) {
							if (streamAudioPid == pid)
								keep = true;
						}
						else if (audioLanguage != null) {
							if (languageCodes.contains(audioLanguage.toLowerCase()))
								keep = true;
						}
						else
						{
							if (firstAudioPid  < 0)
							{
								firstAudioPid = pid;
								keep = true;
							}
						}

						if (keep)
						{
							// Switching to another PID happens only when a program is configured;
							// with programNumber -1, the first chosen audio PID stays. No new
							// track is created here, so output continues on the existing
							// audioTrack.
							if (programNumber >= 0 && (audioPid >= 0 && audioPid != pid))
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(1301/241,"")+Integer.toHexString(programNumberOld)+Base64.substring("",217/71)+Integer.toHexString(pid) + Base64.substring("",211/68) + (streamAudioPid >= 0 ? FileChunk.regionMatches(-3-(-47),"") + Integer.toHexString(streamAudioPid) : (audioLanguage != null ? Base64.substring("",33*11)+audioLanguage : Base64.substring("",-47-42)) )+Base64.substring("",5-10)+FLVUtils.audioCodecToString(codec)+""+streamType+Base64.substring("",38-34)+languageCodeList);

								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = pid;
							}
							else if (audioPid == -1)
							{
								// First audio pick: records the codec, creates the audio track on
								// the stream and, when a track of that name exists on the stream,
								// copies its track info and extracts the codec config from it.
								loggedPids.add(pidI);
								WMSLoggerFactory.getLogger(null).info(Base64.substring("",419/77) + Integer.toHexString(programNumberOld)+FileChunk.regionMatches(1027/243,"")+Integer.toHexString(pid) + FileChunk.regionMatches(53-5,"")+ (streamAudioPid >= 0 ? Base64.substring("",743/208)+Integer.toHexString(streamAudioPid) : (audioLanguage != null ? FileChunk.regionMatches(796/158,"")+audioLanguage : Base64.substring("",10-(-63)) ) )+FileChunk.regionMatches(977/189,"")+FLVUtils.audioCodecToString(codec)+""+streamType+Base64.substring("",42-(-30))+languageCodeList);

								audioCodec = codec;
								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid  = pid;

								// create audio track
								audioTrack = new RTPTrack(FileChunk.regionMatches(1297/202,""));
								track.getStream().addTrackInternal(audioTrack);
								audioTrack.setStream(track.getStream());
								audioTrack.setTrackType(8);
								setAudioCodecId(track,audioCodec);
								audioPacket.setCodec(audioCodec);

								// copy config
								RTPTrack stringVideo0 = track.getStream().getTrack(FileChunk.regionMatches(122+56,"") );
								
								if(stringVideo0!=null) {
									for(String key : stringVideo0.getTrackInfoKeys()) {
										String val = stringVideo0.getTrackInfo(key);
										audioTrack.addTrackInfo(key, val);
									}
									audioTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						if (!loggedPids.contains(pidI))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.substring("",330/104) + Integer.toHexString(programNumberOld)+FileChunk.regionMatches(21*5,"")+Integer.toHexString(pid) + FileChunk.regionMatches(949/160,"")+ (streamAudioPid >= 0 ? Base64.substring("",115+95)+Integer.toHexString(streamAudioPid) : (audioLanguage != null ? FileChunk.regionMatches(27+4,"")+audioLanguage : Base64.substring("",63-56) ) )+FileChunk.regionMatches(85-84,"")+FLVUtils.audioCodecToString(codec)+""+streamType+Base64.substring("",55*29)+languageCodeList);
							loggedPids.add(pidI);
						}
					}
					else if (videoCodec >= 0) // videos streams
					{
						boolean keep = false;

						// Video follows the same rules as audio, without the language step.
						if (streamVideoPid >= 0)
						{
							if (streamVideoPid == pid)
								keep = true;
						}
						else
						{
							if (firstVideoPid < 0)
							{
								firstVideoPid = pid;
								keep = true;
							}
						}

						if (keep)
						{
							// As for audio, a different video PID replaces the chosen one only
							// when a program is configured, and the existing videoTrack is kept.
							if (programNumber >= 0 && (this.videoPid >= 0 && this.videoPid != pid))
							{
								WMSLoggerFactory.getLogger(null).info(Base64.substring("",24-(-58))+Integer.toHexString(programNumberOld)+Base64.substring("",156/34)+Integer.toHexString(pid) + FileChunk.regionMatches(27*43,"") + (streamVideoPid >= 0 ? FileChunk.regionMatches(242/37,"")+Integer.toHexString(streamVideoPid) : FileChunk.regionMatches(19-40,"")) + FileChunk.regionMatches(478/81,"")+FLVUtils.videoCodecToString(videoCodec)+""+streamType);

								track.getStream().setMPEGTSVideoPID(this.videoPid);
								this.videoPid = pid;
							}
							else if (this.videoPid == -1)
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(103-36,"")+Integer.toHexString(programNumberOld)+FileChunk.regionMatches(21-55,"")+Integer.toHexString(pid) + Base64.substring("",-25-(-24)) + (streamVideoPid >= 0 ? Base64.substring("",310/72)+Integer.toHexString(streamVideoPid) : FileChunk.regionMatches(517/95,"")) + Base64.substring("",490/132)+FLVUtils.videoCodecToString(videoCodec)+""+streamType);
								loggedPids.add(pidI);

								this.videoCodec = videoCodec;
								track.getStream().setMPEGTSVideoPID(this.videoPid);
								this.videoPid = pid;

								// create video track
								videoTrack = new RTPTrack(FileChunk.regionMatches(47-45,""));
								track.getStream().addTrackInternal(videoTrack);
								videoTrack.setStream(track.getStream());
								videoTrack.setTrackType(9);
								setVideoCodecId(track,this.videoCodec);
								videoPacket.setCodec(this.videoCodec);

								// copy config
								RTPTrack stringVideo0 = track.getStream().getTrack(Base64.substring("",45+82) );

								if(stringVideo0!=null) {
									for(String key : stringVideo0.getTrackInfoKeys()) {
										String val = stringVideo0.getTrackInfo(key);
										videoTrack.addTrackInfo(key, val);
									}
									videoTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						if (!loggedPids.contains(pidI))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(50-31,"")+Integer.toHexString(programNumberOld)+FileChunk.regionMatches(61*11,"")+Integer.toHexString(pid) + Base64.substring("",127+65) + (streamVideoPid >= 0 ? FileChunk.regionMatches(23+106,"")+Integer.toHexString(streamVideoPid) : FileChunk.regionMatches(-65-(-15),"") ) + FileChunk.regionMatches(31-18,"") + FLVUtils.videoCodecToString(videoCodec)+""+streamType);
							loggedPids.add(pidI);
						}
					}
					else if (parseScte35 && streamType == 134)
					{
						if (!loggedPids.contains(pidI))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.substring("",-96+115) + Integer.toHexString(programNumberOld)+FileChunk.regionMatches(19-56,"")+Integer.toHexString(pid) + FileChunk.regionMatches(6-31,"") + streamType);
							loggedPids.add(pidI);
						}
						if (scte35Pid == -1)
							scte35Pid = pid;
					}
					else
					{
						if (!loggedPids.contains(pidI))
						{
							// Entries of any other type are only logged, once per PID.
							WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(113+110,"")+Integer.toHexString(programNumberOld)+FileChunk.regionMatches(-62-14,"")+Integer.toHexString(pid) + FileChunk.regionMatches(-20-40,"") + streamType);
							loggedPids.add(pidI);
						}
					}
				}

			}
			while(pos < len);
		}
		catch(Exception e)
		{
			// A read past the array end stops the walk; entries handled before it keep their
			// effect.
			WMSLoggerFactory.getLogger(null).error(Base64.substring("",49*29)+e.toString());
		}
	}


	/**
	 * A payload that does not start with the sync byte, is at least 200 bytes long and has the
	 * sync byte at offset 12 is taken as RTP-wrapped: padding is trimmed from the length, and the
	 * header and its extensions are skipped. A 1328-byte datagram made of 12 header bytes and
	 * seven 188-byte packets takes this path. Anything else goes to handleRTPPacketInner
	 * unchanged, as raw TS.
	 */
	public void handleRTPPacket(SocketAddress from, RTPTrack track, byte[] payload, int offset,int length)
	{
		if (payload[offset] != TS_SYNCBYTE && length >= 200)
		{			
			if ((int) (payload[offset+TS_RTPHEADER] & 0xff) == TS_SYNCBYTE)
			{
				length = removeRTPPadding(payload, offset, length);
				int myOffset = skipRTPExtensions(payload, offset, length, TS_RTPHEADER);
				offset += myOffset;
				length -= myOffset;
				if (!loggedTsSync) 
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(95-35,""));
					loggedTsSync = true;
				}
			}
		}

		handleRTPPacketInner(from, track, payload, offset, length);
	}

	/**
	 * Decodes a SCTE-35 splice_time. When the top bit of the first byte is set, a 33-bit PTS
	 * follows (bit 0 of that byte plus the next 4 bytes) and length is 5; otherwise only the flag
	 * byte is consumed and length is 1. Bytes FE 00 00 00 01 give ptsValue 1 and length 5.
	 */
	protected SpliceTime splice_time(byte buf[], int offset)
	{
		int pos = 0;
		SpliceTime time = new SpliceTime();

		boolean hasPts = ((buf[offset + pos] & 0x80) == 0x80);
		if (hasPts)
		{
			time.ptsValue = ((int)buf[offset + pos] & 0x01);
			pos += 1;
			time.ptsValue <<= 8;
			time.ptsValue += (buf[offset + pos] & 0xff);
			pos += 1;
			time.ptsValue <<= 8;
			time.ptsValue += (buf[offset + pos] & 0xff);
			pos += 1;
			time.ptsValue <<= 8;
			time.ptsValue += (buf[offset + pos] & 0xff);
			pos += 1;
			time.ptsValue <<= 8;
			time.ptsValue += (buf[offset + pos] & 0xff);
			pos += 1;
		}
		else
		{
			pos += 1;
		}

		time.length = pos;
		return time;
	}


	/**
	 * Reads a splice descriptor: tag, length and a 32-bit identifier, then length minus 4 private
	 * bytes. totalLength is 6 plus the private bytes, so length 8 gives 4 private bytes and
	 * totalLength 10, while a length of 4 or less still reports 6. A copy that runs past the
	 * buffer leaves privateBytes zero-filled but still advances.
	 */
	protected SpliceDescriptor splice_descriptor(byte buf[], int offset)
	{
		int pos = 0;
		SpliceDescriptor descriptor = new SpliceDescriptor();

		descriptor.descriptorTag = (buf[offset + pos] & 0xff);
		pos += 1;

		descriptor.descriptorLength = (buf[offset + pos] & 0xff);
		pos += 1;

		descriptor.identifier = (buf[offset + pos] & 0xff);
		pos += 1;
		descriptor.identifier <<= 8;
		descriptor.identifier += (buf[offset + pos] & 0xff);
		pos += 1;
		descriptor.identifier <<= 8;
		descriptor.identifier += (buf[offset + pos] & 0xff);
		pos += 1;
		descriptor.identifier <<= 8;
		descriptor.identifier += (buf[offset + pos] & 0xff);
		pos += 1;

		if (descriptor.descriptorLength > 4)
		{
			descriptor.privateBytes = new byte[descriptor.descriptorLength-4];
			try
			{
				System.arraycopy(buf, offset+pos, descriptor.privateBytes, 0, descriptor.descriptorLength-4);
			}
			catch(Exception e) {}
			pos += (descriptor.descriptorLength - 4);

		}

		descriptor.totalLength = pos;
		return descriptor;

	}

	/**
	 * Parses one 188-byte TS packet per pass: the header, an optional adaptation field, then the
	 * payload by PID, which can be the PAT, a PMT, the network PID, the SCTE-35 PID or a selected
	 * audio or video PID. pos is the packet start within the payload and result is the read
	 * position inside the packet, so TS_PACKETLEN minus result is the payload left. Packets on
	 * other PIDs are skipped. The method returns when the data ends on a packet boundary and logs
	 * a warning when bytes short of a full packet remain.
	 */
	protected void handleRTPPacketInner(SocketAddress from, RTPTrack track, byte[] payload, int offset,int length)
	{
		int pos = 0;
		int result = 0;

		do
		{
			result = 0;
			int startPos = result;

			payloadOffset = pos+result;
			currentPacket = payload;
			currentPacketOffset = offset;

			int syncByte = payload[offset+pos+result++];

			// A packet without the sync byte is only logged; pos still advances by 188, and
			// alignment is not searched for again.
			if (syncByte != TS_SYNCBYTE)
			{
				if (logThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(Base64.substring("",106+73)+Integer.toHexString(syncByte&0xff));
			}
			else
			{

				// The second and third header bytes hold the error, payload unit start and
				// priority flags, then a 13-bit PID made of the low 5 bits here and the next byte.
				// Bytes 47 41 00 1A give payload start, PID 0x100, adaptation_field_control 1
				// (payload only) and continuity counter 10.
				boolean transportError = ((payload[offset+pos+result] & 0x80) == 0x80);
				boolean payloadStart = ((payload[offset+pos+result] & 0x40) == 0x40);
				boolean transportPriority = ((payload[offset+pos+result] & 0x20) == 0x20);
				int pid = payload[offset+pos+result] & 0x1f;
				result += 1;

				pid <<= 8;
				pid += payload[offset+pos+result] & 0xff;
				Integer pidI = new Integer(pid);
				result += 1;
				int scramblingControl = (payload[offset+pos+result] >> 6) & 0x03;
				int adaptationField = (payload[offset+pos+result] >> 4) & 0x03;
				int continuityCounter = payload[offset+pos+result] & 0x0f;
				result += 1;

				if (debugPackets)
				{
					System.out.println(FileChunk.regionMatches(153/39,"")+Integer.toHexString(pid));
					System.out.println(FileChunk.regionMatches(12+31,"")+Integer.toHexString(syncByte));
					System.out.println(Base64.substring("",439/113)+transportError);
					System.out.println(Base64.substring("",57*27)+payloadStart);
					System.out.println(Base64.substring("",25*27)+transportPriority);
					System.out.println(FileChunk.regionMatches(1445/240,"")+scramblingControl);
					System.out.println(Base64.substring("",-17-34)+adaptationField);
					System.out.println(Base64.substring("",-51-(-27))+continuityCounter);
				}

				int pcrExtension = 0;
				int opcrExtension = 0;
				int spliceCountdown = 0;
				int stuffingBytesLen = 0;
				int transportPrivateDataLen = 0;
				int papL = 0;
				int leL = 0;
				int aefL = 0;

				long pcrBase = 0;
				long opcrBase = 0;

				// adaptation_field_control 0 is reserved; such a packet is logged, and neither
				// branch below handles it.
				if (adaptationField == 0)
				{
					if (logThrottle.doLog())
						WMSLoggerFactory.getLogger(null).warn(Base64.substring("",33-8));
				}

				// Bit 2 of adaptation_field_control means an adaptation field follows; its first
				// byte is its length, which does not count that byte.
				if ((adaptationField & 0x02) == 0x02)
				{
					int tpaflen = payload[offset+pos+result] & 0xff;
					result += 1;
					if (tpaflen > 0)
					{
						int tpafstart = result;

						if (debugPackets)
							System.out.println(Base64.substring("",108-37)+tpaflen+Base64.substring("",5*3)+DebugUtils.formatBytes(payload, offset+pos+ result, tpaflen));

						int afFlags = (payload[offset+pos+result] & 0xff);

						boolean discontinuityIndicator = ((payload[offset+pos+result] & 0x80) == 0x80);
						boolean randomAccessIndicator = ((payload[offset+pos+result] & 0x40) == 0x40);
						boolean elementaryStreamPriorityIndicator = ((payload[offset+pos+result] & 0x20) == 0x20);
						boolean pcrFlag = ((payload[offset+pos+result] & 0x10) == 0x10);
						boolean opcrFlag = ((payload[offset+pos+result] & 0x08) == 0x08);
						boolean splicingPointFlag = ((payload[offset+pos+result] & 0x04) == 0x04);
						boolean transportPrivateDataFlag = ((payload[offset+pos+result] & 0x02) == 0x02);
						boolean adaptationExtensionFlag = ((payload[offset+pos+result] & 0x01) == 0x01);
						pcrBase = 0;
						long pcrExt = 0;
						opcrBase = 0;
						long opcrExt = 0;
						result += 1;

						if (debugPackets)
						{
							System.out.println(FileChunk.regionMatches(31*27,"")+tpaflen);
							System.out.println(Base64.substring("",41*3)+Integer.toHexString(afFlags));
							System.out.println(FileChunk.regionMatches(20-18,"")+discontinuityIndicator);
							System.out.println(FileChunk.regionMatches(9*35,"")+randomAccessIndicator);
							System.out.println(Base64.substring("",61+98)+elementaryStreamPriorityIndicator);
							System.out.println(Base64.substring("",100-1)+pcrFlag);
							System.out.println(Base64.substring("",63-30)+opcrFlag);
							System.out.println(FileChunk.regionMatches(27-24,"")+splicingPointFlag);
							System.out.println(FileChunk.regionMatches(-29-49,"")+transportPrivateDataFlag);
							System.out.println(Base64.substring("",49+109)+adaptationExtensionFlag);
						}


						// A PCR is 6 bytes. The 33-bit base is the top of the first 5 bytes,
						// shifted right by 7. The 9-bit extension is in the low bits of bytes 5
						// and 6, which are read after advancing only 4, so the two reads overlap
						// on byte 5.
						if (pcrFlag)
						{
							int pcrStart = offset + pos + result;

							pcrBase = BufferUtils.byteArrayToLong(payload, offset+pos+result,5) >> 7;
							result += 4;

							pcrExt = BufferUtils.byteArrayToLong(payload, offset+pos+result, 2) & 0x1FF;
							result += 2;
						}


						if (opcrFlag)
						{
							opcrBase = BufferUtils.byteArrayToLong(payload, offset+pos+result, 5) >> 7;
							result += 4;

							opcrExt = BufferUtils.byteArrayToLong(payload, offset+pos+result, 2) & 0x1FF;
							result += 2;
						}

						if (debugPackets)
						{

							System.out.println(Base64.substring("",39*29)+pcrBase);
							System.out.println(Base64.substring("",165/50)+pcrExt);
							
							System.out.println(Base64.substring("",44+55)+opcrBase);
							System.out.println(FileChunk.regionMatches(-89+101,"")+opcrExt);
						}
						if (splicingPointFlag)
						{
							spliceCountdown = payload[offset+pos+result] & 0xff;
							result += 1;
						}

						if (debugPackets)
							System.out.println(Base64.substring("",72+107)+spliceCountdown);


						byte[] tpData = null;
						if (transportPrivateDataFlag)
						{
							transportPrivateDataLen = payload[offset+pos+result] & 0xff;
							result += 1;

							tpData = new byte[transportPrivateDataLen];
							try
							{
								System.arraycopy(payload, offset+pos+result, tpData, 0, transportPrivateDataLen);
							}
							catch(Exception e) {}
							result += transportPrivateDataLen; 
						}

						if (debugPackets)
						{
							if (tpData != null)
								System.out.println(FileChunk.regionMatches(1379/217,"")+tpData.length+FileChunk.regionMatches(-6-42,"")+DebugUtils.formatBytesShort(tpData));
						}

						if (adaptationExtensionFlag)
						{
							int aafLen = payload[offset+pos+result] & 0xff;
							result += 1;
							int aafEnd = result + aafLen;
						}

						// Jumps to the end of the adaptation field by its length, so fields not
						// decoded above, such as stuffing and the extension body, are skipped.
						result = tpafstart + tpaflen;
					}
				}


				// Bit 1 of adaptation_field_control means a payload follows the header and any
				// adaptation field.
				if ((adaptationField & 0x01) == 0x01)
				{
					if (pid == 0) // special handling for PAT
					{
						if (debugPackets)
							System.out.println(FileChunk.regionMatches(83+33,""));

						// A PAT continuation packet is used only while a section is pending and
						// its continuity counter is the expected one; anything else drops the
						// pending section.
						if (!payloadStart)
						{

							if (patHolder != null)
							{
								int remaining = TS_PACKETLEN - result;
								if (remaining > 0 && patHolder.continuity == continuityCounter)
								{
									// Clamps the copy to the space left, so stuffing after the
									// section is not written; the section is parsed once data is
									// full.
									if (patHolder.filled + remaining > patHolder.data.length)
										remaining = patHolder.data.length - patHolder.filled;

									try
									{
										System.arraycopy(payload, offset+pos+result, patHolder.data, patHolder.filled, remaining);
									}
									catch(Exception e) {}
									patHolder.filled += remaining;
									// The next expected counter wraps at 16, so after 15 comes 0.
									patHolder.continuity = (continuityCounter+1)%16;

									if (patHolder.filled >= patHolder.data.length)
									{
										parsePAT(track, patHolder.data, 0, patHolder.data.length);
										patHolder = null;
									}
								}
								else
									patHolder = null;
							}
						}
						else
						{
							// pointer_field gives the number of bytes to skip before the section
							// starts; section_length is 12 bits, taken from the low nibble of the
							// next byte and the byte after it.
							int pointer_field = payload[offset+pos+result] & 0xff;
							result += 1;

							int sectionPos = result+pointer_field;
							int tableId = payload[offset+pos+sectionPos] & 0xff;
							sectionPos += 1;
							boolean sectionSyntaxIndicator = ((payload[offset+pos+sectionPos] & 0x80) == 0x80);
							int sectionLength = payload[offset+pos+sectionPos] & 0x0f;
							sectionPos += 1;
							sectionLength <<= 8;
							sectionLength += (payload[offset+pos+sectionPos] & 0xff);
							sectionPos += 1;

							int tranportStreamId = BufferUtils.byteArrayToInt(payload,offset+pos+sectionPos,2);
							sectionPos += 2;

							int sectionVersionNumber = (payload[offset+pos+sectionPos] >> 1) & 0x1F;
							boolean sectionCurrentNextIndicator = (payload[offset+pos+sectionPos] & 0x01) == 0x01;
							sectionPos += 1;

							int sectionNumber = payload[offset+pos+sectionPos] & 0xff;
							sectionPos += 1;

							int lastSectionNumber = payload[offset+pos+sectionPos] & 0xff;
							sectionPos += 1;

							if (debugPackets)
							{
								System.out.println(Base64.substring("",101-51)+tableId);
								System.out.println(Base64.substring("",377/121)+sectionSyntaxIndicator);
								System.out.println(Base64.substring("",-32-25)+sectionLength);
								System.out.println(Base64.substring("",18+95)+tranportStreamId);
								System.out.println(Base64.substring("",20+92)+sectionVersionNumber);
								System.out.println(Base64.substring("",18-12)+sectionCurrentNextIndicator);
								System.out.println(Base64.substring("",907/242)+sectionNumber);
								System.out.println(FileChunk.regionMatches(140/44,"")+lastSectionNumber);
							}

							// remaining is the number of bytes from the program loop to the packet
							// end. section_length minus 9 removes the 5 header bytes after the
							// length field and the 4-byte CRC, leaving the program loop. A loop
							// length of 0 or less, or of 5120 or more, drops the section.
							int remaining = TS_PACKETLEN - sectionPos;
							int fullSectionLen = sectionLength - 9;

							if (remaining <= 0 || fullSectionLen <= 0 || fullSectionLen >= 5120)
								patHolder = null;
							else
							{
								// A loop longer than this packet starts a holder with its first
								// part; otherwise it is parsed in place. For example,
								// section_length 13 gives a 4-byte loop, which is one program
								// entry.
								if (fullSectionLen > remaining)
								{
									patHolder = new PATHolder();
									patHolder.data = new byte[fullSectionLen];

									try
									{
										System.arraycopy(payload, offset+pos+sectionPos, patHolder.data, patHolder.filled, remaining);
									}
									catch(Exception e) {}
									patHolder.filled += remaining;		
									patHolder.continuity = (continuityCounter+1)%16;
								}
								else
								{

									parsePAT(track, payload, offset+pos+sectionPos, sectionLength-9);
									patHolder = null;
								}

							}

						}
					}
					else if (programPids.contains(pidI))
					{
						if (debugPackets)
							System.out.println(Base64.substring("",667/117));

						boolean pmtDone = false;
						// PMT continuation follows the same rules as for the PAT, but with one
						// holder per PMT PID in pmtHolders; the holder is removed once it is
						// parsed, on a continuity mismatch, or when none exists.
						if (!payloadStart)
						{
							PMTHolder pmtHolder = pmtHolders.get(pidI);
							if (pmtHolder != null)
							{
								int remaining = TS_PACKETLEN - result;
								if (remaining > 0 && pmtHolder.continuity == continuityCounter)
								{
									if (pmtHolder.filled + remaining > pmtHolder.data.length)
										remaining = pmtHolder.data.length - pmtHolder.filled;

									try
									{
										System.arraycopy(payload, offset+pos+result, pmtHolder.data, pmtHolder.filled, remaining);
									}
									catch(Exception e) {}

									pmtHolder.filled += remaining;
									pmtHolder.continuity = (continuityCounter+1)%16;

									if (pmtHolder.filled >= pmtHolder.data.length)
									{
										parsePMT(track, pmtHolder.pid, pmtHolder.data, 0, pmtHolder.data.length);
										pmtDone = true;
									}
								}
								else
									pmtDone = true;
							}
							else
								pmtDone = true;

							if (pmtDone)
								pmtHolders.remove(pidI);

						}
						else
						{
							int pointer_field = payload[offset+pos+result] & 0xff;
							result += 1;

							int sectionPos = result+pointer_field;
							int tableId = payload[offset+pos+sectionPos] & 0xff;
							sectionPos += 1;
							boolean sectionSyntaxIndicator = ((payload[offset+pos+sectionPos] & 0x80) == 0x80);
							int sectionLength = payload[offset+pos+sectionPos] & 0x0f;
							sectionPos += 1;
							sectionLength <<= 8;
							sectionLength += (payload[offset+pos+sectionPos] & 0xff);
							sectionPos += 1;
							// The PMT section_length is kept to 10 bits.
							sectionLength &= 0x03FF;

							int slen_start = sectionPos;

							int programNumberNew = BufferUtils.byteArrayToInt(payload,offset+pos+sectionPos,2);
							sectionPos += 2;

							int sectionVersionNumber = (payload[offset+pos+sectionPos] >> 1) & 0x1F;
							boolean sectionCurrentNextIndicator = (payload[offset+pos+sectionPos] & 0x01) == 0x01;
							sectionPos += 1;

							int sectionNumber = payload[offset+pos+sectionPos] & 0xff;
							sectionPos += 1;

							int lastSectionNumber = payload[offset+pos+sectionPos] & 0xff;
							sectionPos += 1;

							int pcrPid = BufferUtils.byteArrayToInt(payload,offset+pos+sectionPos,2) & 0x1fff;
							sectionPos += 2;
							
							int programInfoLength = BufferUtils.byteArrayToInt(payload,offset+pos+sectionPos,2) & 0x03FF;
							sectionPos += 2;
							
							if (debugPackets)
							{
								System.out.println(Base64.substring("",4 -(-15))+tableId);
								System.out.println(FileChunk.regionMatches(-33-(-34),"")+sectionSyntaxIndicator);
								System.out.println(FileChunk.regionMatches(61-59,"")+sectionLength);
								System.out.println(Base64.substring("",720/224)+programNumberNew);
								System.out.println(FileChunk.regionMatches(33*21,"")+sectionCurrentNextIndicator);
								System.out.println(FileChunk.regionMatches(25*29,"")+sectionNumber);
								System.out.println(Base64.substring("",394/80)+lastSectionNumber);
								System.out.println(FileChunk.regionMatches(900/158,"")+Integer.toHexString(pcrPid));
								System.out.println(Base64.substring("",69-22)+programInfoLength);
							}

							// slen counts the 9 bytes from program_number through
							// program_info_length. Skipping the program descriptors then leaves
							// the ES loop, whose length is section_length minus those 9 bytes, the
							// program info and the 4-byte CRC. Example: section_length 23 with no
							// program info gives 10 bytes, which is two 5-byte ES entries without
							// descriptors.
							int slen = sectionPos - slen_start;
							int curLen = 0;
							
							// skip the program descriptors
							if (programInfoLength > 0)
								sectionPos += programInfoLength;

							int fullSectionLen = sectionLength - slen - programInfoLength - 4;

							int remaining = TS_PACKETLEN - sectionPos;
							if (remaining <= 0 || fullSectionLen <= 0 || fullSectionLen >= 5120)
								pmtDone = true;
							else
							{
								if (fullSectionLen > remaining)
								{
									PMTHolder pmtHolder = new PMTHolder();

									pmtHolder.data = new byte[fullSectionLen];
									pmtHolder.filled = 0;
									pmtHolder.continuity = (continuityCounter+1)%16;
									// pid holds the program number, not the TS PID; parsePMT
									// receives it as programNumberOld, while the map key stays the
									// TS PID.
									pmtHolder.pid = programNumberNew;

									try
									{
										System.arraycopy(payload, offset+pos+sectionPos, pmtHolder.data, pmtHolder.filled, remaining);
									}
									catch(Exception e) {}
									pmtHolder.filled += remaining;		

									pmtHolders.put(pidI, pmtHolder);
								}
								else
								{
									parsePMT(track, programNumberNew, payload, offset+pos+sectionPos, fullSectionLen);
									pmtDone = true;
								}
							}

							if (pmtDone)
								pmtHolders.remove(pidI);

						}
					}
					else	if (patPid != -1 && pid == patPid) // NIT table
					{
						if (debugPackets)
							System.out.println(Base64.substring("",1515/229));

					}
					else	if (scte35Pid != -1 && pid == scte35Pid) // SCTE-35 table
					{
						// The SCTE-35 section is decoded field by field and printed; only
						// splice_insert is decoded in detail, and nothing in this branch changes
						// the audio or video output.
						System.out.println(DebugUtils.formatBytes(payload, offset+pos+result, TS_PACKETLEN-result));
						
						int pointer_field = payload[offset+pos+result] & 0xff;
						result += 1;

						int sectionPos = result+pointer_field;
						int tableId = payload[offset+pos+sectionPos] & 0xff;
						sectionPos += 1;
						
						System.out.println(Base64.substring("",-60-52)+Integer.toHexString(tableId&0xff));

						boolean sectionSyntaxIndicator = ((payload[offset+pos+sectionPos] & 0x80) == 0x80);
						boolean privateIndicator = ((payload[offset+pos+sectionPos] & 0x40) == 0x40);

						int sectionLength = (payload[offset+pos+sectionPos] & 0x0f) << 8;
						sectionPos += 1;
						sectionLength += payload[offset+pos+sectionPos] & 0xff;
						sectionPos += 1;
						
						System.out.println(Base64.substring("",96+117)+sectionSyntaxIndicator);
						System.out.println(FileChunk.regionMatches(678/102,"")+privateIndicator);
						System.out.println(FileChunk.regionMatches(11+6,"")+sectionLength);
						
						int protocolVersion = payload[offset+pos+sectionPos] & 0xff;
						sectionPos += 1;
						System.out.println(FileChunk.regionMatches(27*11,"")+protocolVersion);
						
						boolean encrypted_Packet = ((payload[offset+pos+sectionPos] & 0x80) == 0x80);
						int encryption_algorithm = (payload[offset+pos+sectionPos] >> 1) & 0x3f;
						System.out.println(FileChunk.regionMatches(10-3,"")+encrypted_Packet);
						System.out.println(Base64.substring("",301/58)+encryption_algorithm);

						// pts_adjustment is 33 bits: bit 0 of this byte, which also holds the
						// encryption fields, plus the next 4 bytes.
						long pts_adjustment = ((payload[offset+pos+sectionPos] & 0xff) & 0x01);
						sectionPos += 1;
						pts_adjustment <<= 8;
						pts_adjustment += (payload[offset+pos+sectionPos] & 0xff);
						sectionPos += 1;
						pts_adjustment <<= 8;
						pts_adjustment += (payload[offset+pos+sectionPos] & 0xff);
						sectionPos += 1;
						pts_adjustment <<= 8;
						pts_adjustment += (payload[offset+pos+sectionPos] & 0xff);
						sectionPos += 1;
						pts_adjustment <<= 8;
						pts_adjustment += (payload[offset+pos+sectionPos] & 0xff);
						sectionPos += 1;
						System.out.println(Base64.substring("",951/137)+pts_adjustment);

						int cw_index = payload[offset+pos+sectionPos] & 0xff;
						sectionPos += 1;
						System.out.println(FileChunk.regionMatches(56-22,"")+cw_index);

						// The tier field takes the next byte and the high nibble of the one after
						// it; the low nibble of that byte and the following byte form the 12-bit
						// splice_command_length.
						sectionPos += 1;

						int spliceCommandLength = payload[offset+pos+sectionPos] & 0x0f;
						sectionPos += 1;
						spliceCommandLength = (spliceCommandLength << 8) + (payload[offset+pos+sectionPos] & 0xff);
						sectionPos += 1;
						System.out.println(FileChunk.regionMatches(98+90,"")+spliceCommandLength);
						
						int spliceType = payload[offset+pos+sectionPos] & 0xff;
						sectionPos += 1;
						System.out.println(FileChunk.regionMatches(107+82,"")+spliceType);

						boolean parseBase = true;
						// splice_insert has a 32-bit event id followed by a cancel bit; the fields
						// after it are read only when the cancel bit is 0.
						if (spliceType == SPLICECOMMANDTYPE_SPLICEINSERT)
						{
							long spliceEventId = payload[offset+pos+sectionPos] & 0xff;
							sectionPos += 1;
							spliceEventId = (spliceEventId << 8) + (payload[offset+pos+sectionPos] & 0xff);
							sectionPos += 1;
							spliceEventId = (spliceEventId << 8) + (payload[offset+pos+sectionPos] & 0xff);
							sectionPos += 1;
							spliceEventId = (spliceEventId << 8) + (payload[offset+pos+sectionPos] & 0xff);
							sectionPos += 1;
							System.out.println(Base64.substring("",21*61)+spliceEventId);

							int sic = payload[offset+pos+sectionPos];
							int spliceEventCancel = (sic >> 7) & 0x01;
							
							sectionPos += 1;
							
							System.out.println(FileChunk.regionMatches(34-33,"")+spliceEventCancel);
								
							if (spliceEventCancel == 0)
							{
								boolean programSpliceFlag = ((payload[offset+pos+sectionPos] & 0x80) == 0x80);
								boolean durationFlag = ((payload[offset+pos+sectionPos] & 0x40) == 0x40);
								boolean spliceImmediateFlag = ((payload[offset+pos+sectionPos] & 0x20) == 0x20);
								boolean spliceEventCancelIndicator = ((payload[offset+pos+sectionPos] & 0x10) == 0x10);
								
								sectionPos += 1;

								System.out.println(Base64.substring("",251/42)+programSpliceFlag);
								System.out.println(Base64.substring("",7*33)+durationFlag);
								System.out.println(FileChunk.regionMatches(99+9,"")+spliceImmediateFlag);
								System.out.println(Base64.substring("",94+54)+spliceEventCancelIndicator);

								if (durationFlag == true && spliceEventCancelIndicator == false)
								{
									// Each splice_time call reports how many bytes it consumed, 1
									// or 5, and sectionPos moves forward by that amount.
									SpliceTime time = splice_time(payload, offset+pos+sectionPos);
									sectionPos += time.length;
									System.out.println(Base64.substring("",55*53)+time.ptsValue);
								}

								if (durationFlag == false)
								{
									int componentCount = payload[offset+pos+sectionPos] & 0xff;
									sectionPos += 1;
									System.out.println(Base64.substring("",11*55)+componentCount);

									for(int i=0;i<componentCount;i++)
									{
										int componentTag = payload[offset+pos+sectionPos] & 0xff;
										sectionPos += 1;
										System.out.println(Base64.substring("",15*13)+i+FileChunk.regionMatches(29*63,"")+componentTag);

										if (spliceEventCancelIndicator == false)
										{
											SpliceTime time = splice_time(payload, offset+pos+sectionPos);
											sectionPos += time.length;
											System.out.println(Base64.substring("",5*33)+time.ptsValue);
										}
									}
								}


								if (spliceImmediateFlag == true)
								{
									boolean spliceImmediateAutoReturn = ((payload[offset+pos+sectionPos] & 0x80) == 0x80);
									
									System.out.println(FileChunk.regionMatches(77+91,"")+spliceImmediateAutoReturn);
									
									long spliceImmediateDuration = payload[offset+pos+sectionPos] & 0x01;
									sectionPos += 1;
									spliceImmediateDuration = (spliceImmediateDuration << 8) + (payload[offset+pos+sectionPos] & 0xff);
									sectionPos += 1;
									spliceImmediateDuration = (spliceImmediateDuration << 8) + (payload[offset+pos+sectionPos] & 0xff);
									sectionPos += 1;
									spliceImmediateDuration = (spliceImmediateDuration << 8) + (payload[offset+pos+sectionPos] & 0xff);
									sectionPos += 1;
									spliceImmediateDuration = (spliceImmediateDuration << 8) + (payload[offset+pos+sectionPos] & 0xff);
									sectionPos += 1;
									System.out.println(Base64.substring("",80-17)+spliceImmediateDuration);
								}
								
								int autoReturnPart1 = payload[offset+pos+sectionPos] & 0xff;
								sectionPos += 1;
								int uniqueProgramId = autoReturnPart1;
								uniqueProgramId = (uniqueProgramId << 8) + (payload[offset+pos+sectionPos] & 0xff);
								sectionPos += 1;
								System.out.println(Base64.substring("",182/41)+uniqueProgramId);

								int avail = payload[offset+pos+sectionPos] & 0xff;
								System.out.println(FileChunk.regionMatches(11*9,"")+avail);

								int availExpected = payload[offset+pos+sectionPos] & 0xff;
								System.out.println(FileChunk.regionMatches(4-(-24),"")+availExpected);
							}
						}
						else
						{
							parseBase = false;
							WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(31*61,"")+spliceType);
						}

						if (parseBase)
						{
							// The descriptor loop follows only a decoded splice_insert. A
							// descriptor is read while at least 6 bytes remain in the loop, in the
							// packet and in the array, and a non-positive totalLength ends the
							// loop.
							int descriptorLoopLength = payload[offset+pos+sectionPos] & 0xff;
							sectionPos += 1;
							descriptorLoopLength = (descriptorLoopLength << 8) + (payload[offset+pos+sectionPos] & 0xff);
							sectionPos += 1;

							System.out.println(Base64.substring("",34-2)+descriptorLoopLength);

							int thCount = 0;
							while(descriptorLoopLength >= 6 && sectionPos + 6 <= TS_PACKETLEN && offset+pos+sectionPos+6 <= payload.length)
							{
								SpliceDescriptor spliceDescriptor = splice_descriptor(payload, offset+pos+sectionPos);
								System.out.println(Base64.substring("",461/72)+thCount+Base64.substring("",-52-44)+spliceDescriptor.toString());
								
								if (spliceDescriptor.totalLength <= 0)
									break;

								sectionPos += spliceDescriptor.totalLength;
								descriptorLoopLength -= spliceDescriptor.totalLength;
								
								thCount++;
							}
						}
						
					}
					else if ((audioPid != -1 && pid == audioPid) || (videoPid != -1 && pid == videoPid))
					{
						int remaining = TS_PACKETLEN - result;

						if (debugPackets)
						{
							if (pid == audioPid)
								System.out.println(Base64.substring("",55*23));
							else if (pid == videoPid)
								System.out.println(FileChunk.regionMatches(5*19,""));
							else if (pid == scte35Pid)
								System.out.println(Base64.substring("",1022/234));
							else
								System.out.println(FileChunk.regionMatches(652/127,""));
						}


						// frameLength, pts and dts stay -1 unless this packet starts a PES;
						// continuation packets only append data.
						int frameLength = -1;
						long pts = -1;
						long dts = -1;
						if (payloadStart)
						{
							// seek pes start, data in front of it belongs to the previous packet
							int startCur = 0;
							int dataStart = result;
							// The scan stops at offset 185 so the three bytes it compares stay
							// inside the packet; the skipped bytes go to the PES that was open
							// before the new one starts.
							while(result < 185 && (payload[offset+pos+result] != 0 || payload[offset+pos+result+1] != 0 || payload[offset+pos+result+2] != 1))
							{
								result++;
								startCur++;
							}

							if (startCur > 0)
							{
								if (pid == audioPid)
									appendAudioData(track, continuityCounter, payload, offset+pos+dataStart, startCur);
								else if (pid == videoPid)
									appendVideoData(track, continuityCounter, payload, offset+pos+dataStart, startCur);
							}

							int startCode = BufferUtils.byteArrayToInt(payload, offset+pos+result, 3);
							result +=3;

							int streamId = payload[offset+pos+result] & 0xff;
							result +=1;

							int packetLength = BufferUtils.byteArrayToInt(payload,offset+pos+result, 2);
							result += 2;

							int elStart = result;
							// optional header

							int pesScramblingControl = (payload[offset+pos+result] >> 4) & 0x03;
							boolean pesPriority = ((payload[offset+pos+result] & 0x08) == 0x08);
							boolean dataAlignmentIndicator = ((payload[offset+pos+result] & 0x04) == 0x04);
							boolean copyrightIndicator= ((payload[offset+pos+result] & 0x02) == 0x02);
							boolean originalOrCopy= ((payload[offset+pos+result] & 0x01) == 0x01);
							result += 1;

							int pesFlags = payload[offset+pos+result] & 0xff;

							int ptsDtsIndicator = (payload[offset+pos+result] >> 6) & 0x03;
							boolean escrFlag = ((payload[offset+pos+result] & 0x20) == 0x20);
							boolean esRateFlag = ((payload[offset+pos+result] & 0x10) == 0x10);
							boolean dsmTrickModeFlag = ((payload[offset+pos+result] & 0x08) == 0x08);
							boolean additionalCopyInfoFlag = ((payload[offset+pos+result] & 0x04) == 0x04);
							boolean pesCrcFlag = ((payload[offset+pos+result] & 0x02) == 0x02);
							boolean pesExtensionFlag = ((payload[offset+pos+result] & 0x01) == 0x01);

							result += 1;

							int pesHeaderLength = payload[offset+pos+result] & 0xff;
							result += 1;

							int dataCur = result;

							// PES_packet_length counts the bytes after itself, so frameLength
							// removes the 3 bytes of flags and header length plus the optional
							// header. packetLength 1000 with header length 5 gives 992, and a
							// packetLength of 0, used for unbounded video PES, gives 0.
							frameLength = packetLength - (pesHeaderLength + 3);
							if (frameLength < 0)
								frameLength = 0;

							if (debugPackets)
							{
								System.out.println(FileChunk.regionMatches(29*31,"")+Integer.toHexString(pesFlags));
								System.out.println(FileChunk.regionMatches(18+33,"")+startCode);
								System.out.println(Base64.substring("",72+104)+Integer.toHexString(streamId));
								System.out.println(Base64.substring("",118+15)+frameLength);
								System.out.println(Base64.substring("",44+72)+pesScramblingControl);
								System.out.println(FileChunk.regionMatches(29-35,"")+pesPriority);
								System.out.println(Base64.substring("",61*25)+dataAlignmentIndicator);
								System.out.println(FileChunk.regionMatches(9*21,"")+copyrightIndicator);
								System.out.println(FileChunk.regionMatches(991/221,"")+originalOrCopy);
								System.out.println(Base64.substring("",64-17)+ptsDtsIndicator);
								System.out.println(Base64.substring("",125+115)+escrFlag);
								System.out.println(FileChunk.regionMatches(5*47,"")+esRateFlag);
								System.out.println(Base64.substring("",45*13)+dsmTrickModeFlag);
								System.out.println(FileChunk.regionMatches(578/83,"")+additionalCopyInfoFlag);
								System.out.println(Base64.substring("",7+87)+pesCrcFlag);
								System.out.println(Base64.substring("",63+97)+pesExtensionFlag);
								System.out.println(FileChunk.regionMatches(112+73,"")+pesHeaderLength);
								if (pesHeaderLength > 0)
								{
									byte rbuf[] = new byte[pesHeaderLength];
									try
									{
										System.arraycopy(payload, offset+pos+result, rbuf, 0, rbuf.length);
									}
									catch(Exception e) {}
									
									System.out.println(FileChunk.regionMatches(56+86,"")+DebugUtils.formatBytes(rbuf));
								}
							}

							// PTS_DTS_flags 2 means PTS only and 3 means PTS and DTS. Each stamp
							// is 33 bits spread over 5 bytes as 3, 8, 7, 8 and 7 bits, with the
							// marker bits dropped; bytes 21 00 05 BF 21 give 90000.
							if ((ptsDtsIndicator & 2) == 2)
							{
								int curBase = offset+pos+result;

								pts = 0;
								pts += (payload[offset+pos+result] >> 1) & 0x07;
								result += 1;

								pts <<= 8;  
								pts += payload[offset+pos+result] & 0xff;
								result += 1;

								pts <<= 7;  
								pts += ((payload[offset+pos+result] >> 1) & 0x7f);
								result += 1;

								pts <<= 8;  
								pts += payload[offset+pos+result] & 0xff;
								result += 1;

								pts <<= 7;  
								pts += ((payload[offset+pos+result] >> 1) & 0x7f);
								result += 1;

								pts += debugTSOffset;

								curBase = offset+pos+result;

								if ((ptsDtsIndicator & 1) == 1)
								{
									dts = 0;
									dts += (payload[offset+pos+result] >> 1) & 0x07;
									result += 1;

									dts <<= 8;  
									dts += payload[offset+pos+result] & 0xff;
									result += 1;

									dts <<= 7;  
									dts += ((payload[offset+pos+result] >> 1) & 0x7f);
									result += 1;

									dts <<= 8;  
									dts += payload[offset+pos+result] & 0xff;
									result += 1;

									dts <<= 7;  
									dts += ((payload[offset+pos+result] >> 1) & 0x7f);  
									result += 1;	

									dts += debugTSOffset;
								}
							}

							if (debugPackets)
								System.out.println(Base64.substring("",11+110)+Integer.toHexString(pid)+Base64.substring("",33*19)+ptsDtsIndicator+FileChunk.regionMatches(9*3,"")+pts+FileChunk.regionMatches(20+33,"")+dts);


							int pesExtensionFlagsSize = 0;
							int pesBufFill = 0;
							// The optional PES header fields are stepped over in their standard
							// order; the values read from them are used only in the debug
							// printout.
							if (escrFlag)
							{
								byte[] escrData = new byte[6];
								try
								{
									System.arraycopy(payload, offset+pos+result, escrData, 0, escrData.length);
								}
								catch(Exception e) {}
								result += escrData.length;

								BitReader br = new BitReader(escrData);
								br.skip(2);
								pesExtensionFlagsSize = (pesExtensionFlagsSize + br.getInt(3)) << 15;
								br.skip(1);
								pesExtensionFlagsSize = (pesExtensionFlagsSize + br.getInt(15)) << 15;
								br.skip(1);
								pesExtensionFlagsSize += br.getInt(15);
								br.skip(1);
								int escrExtension = pesBufFill + br.getInt(9);
							}

							if (debugPackets)
								System.out.println(Base64.substring("",323/51)+pesExtensionFlagsSize);

							int esRate = 0;
							if (esRateFlag)
							{
								int esRateBytes = BufferUtils.byteArrayToInt(payload, offset+pos+result, 3);
								result += 3;
								esRate = (esRateBytes >> 1) & 0x3FFFFF;
							}

							if (debugPackets)
								System.out.println(FileChunk.regionMatches(363/104,"")+esRate);

							if (dsmTrickModeFlag)
							{
								result += 1;
							}

							if (additionalCopyInfoFlag)
							{
								result += 1;
							}

							int pesCrc = 0;
							if (pesCrcFlag)
							{
								pesCrc = BufferUtils.byteArrayToInt(payload, offset+pos+result, 2);
								result += 2;
							}

							if (debugPackets)
								System.out.println(FileChunk.regionMatches(67-5,"")+pesCrc);

							boolean privateFlag = false;
							boolean headerFlag = false;
							boolean dvInfoFlag = false;
							boolean counterFlag = false;
							boolean extensionFlag = false;

							byte[] privateData = null;
							byte[] headerData = null;
							int uniqueIsrc = 0;
							int startsPerSec = 0;
							int packetCounter = 0;
							byte[] packStuffing = null;

							if (pesExtensionFlag)
							{
								privateFlag = ((payload[offset+pos+result] & 0x80) == 0x80);
								headerFlag = ((payload[offset+pos+result] & 0x40) == 0x40);
								dvInfoFlag = ((payload[offset+pos+result] & 0x20) == 0x20);
								counterFlag = ((payload[offset+pos+result] & 0x10) == 0x10);
								extensionFlag = ((payload[offset+pos+result] & 0x01) == 0x01); 
								result += 1;

								if (privateFlag)
								{
									privateData = new byte[16];
									try
									{
										System.arraycopy(payload, offset+pos+result, privateData, 0, privateData.length);
									}
									catch(Exception e) {}
									result += privateData.length;
								}

								if (headerFlag)
								{
									int headerLength = payload[offset+pos+result] & 0xff;
									result += 1;
									headerData = new byte[headerLength];
									if (headerLength > 0)
									{
										try
										{
											System.arraycopy(payload, offset+pos+result, headerData, 0, headerData.length);
										}
										catch(Exception e) {}
										result += headerData.length;
									}
								}

								if (dvInfoFlag)
								{
									uniqueIsrc = payload[offset+pos+result] & 0x7f;
									result += 1;
									startsPerSec = payload[offset+pos+result] & 0x3f;
									result += 1;
								}

								if (counterFlag)
								{
									int counterBits = ((payload[offset+pos+result] & 0x1f));
									if ((payload[offset+pos+result] & 0x20) == 0x20)
										packetCounter = counterBits << 10;
									else
										packetCounter = counterBits << 7;
									result += 1;
								}

								if (extensionFlag)
								{
									int extensionLen = payload[offset+pos+result] & 0x7f;
									result += 1;
									packStuffing = new byte[extensionLen];
									if (extensionLen > 0)
									{
										try
										{
											System.arraycopy(payload, offset+pos+result, packStuffing, 0, packStuffing.length);
										}
										catch(Exception e) {}
										result += packStuffing.length;
									}
								}
							}

							if (debugPackets)
							{
								System.out.println(Base64.substring("",46+3)+privateFlag);
								System.out.println(Base64.substring("",62-(-20))+(privateData == null ? Base64.substring("",21*11) : ""+privateData.length + Base64.substring("",3*19)+DebugUtils.formatBytesShort(privateData) ));
								System.out.println(Base64.substring("",113+25)+headerFlag);
								System.out.println(FileChunk.regionMatches(35*9,"")+(headerData == null ? Base64.substring("",97-37) : ""+headerData.length + Base64.substring("",41*25)+DebugUtils.formatBytesShort(headerData) ));
								System.out.println(FileChunk.regionMatches(3*21,"")+dvInfoFlag);
								System.out.println(Base64.substring("",60-28)+uniqueIsrc);
								System.out.println(Base64.substring("",107+7)+startsPerSec);
								System.out.println(FileChunk.regionMatches(-39-38,"")+counterFlag);
								System.out.println(Base64.substring("",27-1)+packetCounter);
								System.out.println(Base64.substring("",27*9)+extensionFlag);
								System.out.println(FileChunk.regionMatches(15*23,"")+(packStuffing == null ? FileChunk.regionMatches(63+104,"") : ""+packStuffing.length + FileChunk.regionMatches(-30-(-1),"") + DebugUtils.formatBytesShort(packStuffing)));
							}

							// If the fields read do not add up to PES_header_data_length, the
							// header length wins and the read position jumps to its end; reading
							// past it is also logged.
							if (result - dataCur != pesHeaderLength)
							{
								if (result - dataCur > pesHeaderLength && logThrottle.doLog())
									WMSLoggerFactory.getLogger(null).warn(Base64.substring("",12-(-15))+ (result - dataCur) + ""+pesHeaderLength);
								result = dataCur + pesHeaderLength;
							}
						}



						// A new audio PES first flushes the open one, then opens a PES with the
						// new length and timestamp; the rest of the packet is appended in either
						// case.
						if (pid == audioPid)
						{
							// start new packet
							if (payloadStart)
							{
								flushPendingAudio(track);
								startAudioPes(track,frameLength,pts,dts);
							}
							appendAudioData(track, continuityCounter, payload, offset+pos+result,TS_PACKETLEN-result);
						}
						else if (pid == videoPid)
						{
							// A PES without a PTS keeps the previous videoTimecode, so it counts
							// as the same frame in the test below.
							if (pts >= 0)
								videoTimecode = pts;

							if (videoFrameMode)
							{
								if (payloadStart)
								{
									// Frame mode: a PES start with the same timecode as the open
									// frame adds its length to the expected size. Beyond
									// maxSameTimecodeCount merges in a row, or with a new
									// timecode, the open frame is flushed and a new one begun;
									// with the default of 30, up to 31 merges happen in a row.
									if (sameTimecodeCount <= maxSameTimecodeCount && lastVideoTimecode == videoTimecode)
									{
										if (videoFrameStarted)
											addVideoFragmentSize(track, frameLength);
										sameTimecodeCount++;
									}
									else
									{
										if (videoFrameStarted)
											flushPendingVideo(track);
										startVideoPes(track, frameLength, pts, dts);
										videoFrameStarted = true;
										lastVideoTimecode = videoTimecode;
										sameTimecodeCount = 0;
									}
								}

								appendVideoData(track, continuityCounter, payload, offset+pos+result,TS_PACKETLEN-result);

							}
							else
							{
								// Non-frame mode with a search pending: the packet is added to the
								// scratch buffer, and after the second packet the buffer is
								// searched for 00 00 01.
								if (pendingVideoBuffer != null)
								{
									try
									{
										System.arraycopy(payload, offset+pos+result, pendingVideoBuffer, pendingVideoLength, TS_PACKETLEN - result);
									}
									catch(Exception e) {}
									pendingVideoLength += (TS_PACKETLEN - result);
									pendingVideoPackets++;

									if (pendingVideoPackets >= 2)
									{
										int i = 0;
										while(i<pendingVideoLength-2)
										{
											if (pendingVideoBuffer[i+0] != 0 || pendingVideoBuffer[i+1] != 0 || pendingVideoBuffer[i+2] != 1)
											{
												i++;
												continue;
											}

											// A zero just before the match makes it a 4-byte start
											// code; the bytes before it finish the open frame, and
											// the rest begins the new one.
											if (i > 0 && pendingVideoBuffer[i-1] == 0)
												i--;
											if (i > 0 && videoFrameStarted)
												appendVideoData(track, -1, pendingVideoBuffer, 0, i);
											if (videoFrameStarted)
												flushPendingVideo(track);
											startVideoPes(track, 0, pendingVideoPcr, pendingVideoPts);
											videoFrameStarted = true;

											appendVideoData(track, -1, pendingVideoBuffer, i, pendingVideoLength-i);
											break;
										}

										// The scratch buffer is released after the second packet
										// whether or not a start code was found.
										pendingVideoBuffer = null;
										pendingVideoPackets = 0;
										pendingVideoLength = 0;
									}
								}
								else
								{
									if (payloadStart)
									{
										// A PES start with the same timecode adds 0 to the
										// expected size, so the expected size stays 0 and
										// flushPendingVideo never drops these frames for a size
										// mismatch.
										if (sameTimecodeCount <= maxSameTimecodeCount && lastVideoTimecode == videoTimecode)
										{
											if (videoFrameStarted)
												addVideoFragmentSize(track, 0);
											sameTimecodeCount++;
										}
										else
										{
											// buffer two packets so a 0,0,0,1 start code split over them is found
											pendingVideoSkip = frameLength;
											pendingVideoPcr = pts;
											pendingVideoPts = dts;

											// Begins the search buffer with this packet; the open
											// frame is flushed only after the two buffered packets
											// have been searched and a start code found.
											pendingVideoBuffer = new byte[1024];
											pendingVideoPackets = 0;
											pendingVideoLength = 0;
											try
											{
												System.arraycopy(payload, offset+pos+result, pendingVideoBuffer, pendingVideoLength, TS_PACKETLEN - result);
											}
											catch(Exception e) {}
											pendingVideoLength += (TS_PACKETLEN - result);
											pendingVideoPackets++;
											lastVideoTimecode = videoTimecode;
											sameTimecodeCount = 0;
										}
									}

									// Without a pending search, the packet goes straight to the
									// open frame; while a search is pending, its data is already
									// in the scratch buffer.
									if (pendingVideoBuffer == null)
										appendVideoData(track, -1, payload, offset+pos+result,TS_PACKETLEN-result);
								}
							}
						}
					}
				}


			}

			pos += TS_PACKETLEN;
			if (pos == length)
				return;
		}
		while(pos+TS_PACKETLEN <= length);

		// Reached when bytes short of a full packet remain at the end; those bytes are not parsed.
		if (logThrottle.doLog())
			WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(104+49,"")+(pos+TS_PACKETLEN)+""+length);
	}


	/**
	 * Emits the audio of a PES only when exactly its declared length has arrived; otherwise the
	 * data is discarded. Non-frame mode prepends the leftover and scans the buffer for frames,
	 * while frame mode cuts frames from the buffer or writes the collected fragments as one frame.
	 * The reset at the end runs on every call, and an exception inside stops the output but still
	 * reaches the reset.
	 */
	private final void flushPendingAudio(RTPTrack track)
	{
		try
		{
			if (pendingVideoSize > 0 && pendingVideoReceived == pendingVideoSize)
			{
				int timescale = (int)track.getTimescale();
				// The timecode in milliseconds is the timestamp times 1000 over the track
				// timescale, so 90000 at a timescale of 90000 is 1000 ms.
				long timecode = Math.round(audioTimestamp.get() * 1000.0 / timescale);
				
				if (!audioFrameMode && pendingAudioBuffer != null)
				{
					if (audioLeftover != null)
					{
						try
						{
							System.arraycopy(audioLeftover, 0, pendingAudioBuffer, 0, audioLeftover.length);
						}
						catch(Exception e) {}
						audioLeftover = null;
					}

					int fillPos = 0;
					
					long streamTimestamp = audioTimestamp.get();
					
					
					if (audioCodec == 10) // AAC
					{
						int pos = 0;
						int i=0;
						// AAC scan: a frame is accepted only when another ADTS sync (0xFFF) starts
						// right after it, which checks the decoded size; positions that fail are
						// skipped one byte at a time.
						while(true)
						{
							int headerSkip = 0;
							AACFrame aacFrame = AACUtils.decodeFrame(pendingAudioBuffer, pos);
							if (aacFrame != null)
							{
								headerSkip = aacFrame.getSize();
								if (headerSkip <= 0)
								{
									pos++;
									continue;
								}
							}
							else
							{
								pos++;
								continue;
							}

							if (pos + headerSkip + 2 >= pendingAudioBuffer.length)
								break;

							if ((pendingAudioBuffer[pos+headerSkip+0] & 0xff) == 0xff && (pendingAudioBuffer[pos+headerSkip+1] & 0xf0) == 0xf0)
							{
								boolean changed = true;

								if (audioRateIndex >= 0)
									changed = !AACUtils.compareFrameParams(pendingAudioBuffer, pos, audioRateIndex, audioChannelIndex);

								// headerSkip becomes the ADTS header size, 7, or 9 with a CRC, and
								// the fragment written is the frame without its header.
								headerSkip = (7 + (aacFrame.isErrorBitsAbsent() ? 0 : 2));

								if (changed)
								{
									audioRateIndex = aacFrame.getRateIndex();
									audioChannelIndex = aacFrame.getChannelIndex();

									byte[] codecBytes = new byte[2];
									AACUtils.encodeAACCodecConfig(aacFrame, codecBytes, 0);
									audioTrack.setCodecConfig(codecBytes);
									track.getStream().resetSentMetadataFlag();
									codecConfigPending = true;
								}

								timecode = Math.round(streamTimestamp * 1000.0 / timescale);

								if (codecConfigPending)
								{
									if (audioCodec == 10)
									{
										byte buf[] = audioTrack.getCodecConfig();
										if (debugLog)
											WMSLoggerFactory.getLogger(null).debug(Base64.substring("",441/90)+DebugUtils.formatBytesShort(buf));

										RTPUtils.writeCodecConfig(audioTrack, timecode, buf);
									}
									codecConfigPending = false;
								}


								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								RTPPacketFragment frag = new RTPPacketFragment(pendingAudioBuffer, pos+headerSkip, aacFrame.getSize()-headerSkip);
								audioPacket.addFragment(frag);
								audioPacket.write(audioTrack, timecode);


								// Advances the timestamp by the frame's duration in timescale
								// units: 1024 samples at 48000 Hz with a timescale of 90000 add
								// 1920.
								int sampleRate = aacFrame.getSampleRate();
								if (sampleRate > 0)	
									streamTimestamp += ((aacFrame.getSampleCount() * timescale) / sampleRate);
								else
									streamTimestamp += aacFrame.getSampleCount(); 

								pos += aacFrame.getSize();
								fillPos = pos;

								maxAudioFrameSize =  Math.max(maxAudioFrameSize, aacFrame.getSize());
								i++;
							}
							else
								pos++;

							// The scan ends within 7 bytes of the buffer end; a final frame with
							// no sync after it inside the buffer is not emitted and falls into the
							// tail kept below.
							if (pos >= pendingAudioBuffer.length - 7)
								break;
						}

					}
					else if (audioCodec == 2) // MP3
					{
						int headerSkip = 0;
						int pos = 0;
						int i=0;
						// MP3 scan: each frame spans calculateFrameSize plus 4 header bytes. If a
						// frame overruns the buffer, the scan stops once at least one frame was
						// found; otherwise it slides forward one byte.
						while(pos+4 < pendingAudioBuffer.length)
						{
							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}

							try
							{
								System.arraycopy(pendingAudioBuffer, pos, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e) {}

							int result = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							if (result != 0)
							{
								MP3BufferedDecoder.decodeHeader(result, 0, mp3Header);
								headerSkip = MP3BufferedDecoder.calculateFrameSize(mp3Header);

								if (headerSkip > 0)
								{
									if (pos + headerSkip + 4 > pendingAudioBuffer.length)
									{
										if (i > 0)
											break;
										pos++;
										continue;
									}

									timecode = Math.round(streamTimestamp * 1000.0 / timescale);
									audioPacket.clearFragments();
									audioPacket.setTimecode(timecode);
									RTPPacketFragment frag = new RTPPacketFragment(pendingAudioBuffer, pos, headerSkip+4);
									audioPacket.addFragment(frag);
									audioPacket.write(audioTrack, timecode);

									int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
									int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
									if (sampleRate > 0)
										streamTimestamp += ((sampleCount * timescale) / sampleRate);
									else
										streamTimestamp += sampleCount; 

									pos += headerSkip + 4;

									fillPos = pos;

									maxAudioFrameSize =  Math.max(maxAudioFrameSize, headerSkip);
									i++;

								}
								else
									pos++;
							}
							else
								pos++;

						}
					}

					// The tail after the last emitted frame is kept for the next PES when it is no
					// longer than 3 times the largest frame seen, or when no frame size is known
					// yet; a larger tail is dropped.
					int left = pendingAudioBuffer.length - fillPos;
					if (left > 0 && (maxAudioFrameSize <= 0 || left <= maxAudioFrameSize*3))
					{
						audioLeftover = new byte[left];
						try
						{
							System.arraycopy(pendingAudioBuffer, fillPos, audioLeftover, 0, audioLeftover.length);
						}
						catch(Exception e) {	}
					}

					pendingAudioBuffer = null;

				}

				// For AAC, frame-mode output below waits until the track has a codec config; any
				// other codec clears the flag at the first complete PES.
				if (this.firstAudioFrame)
				{
					if (audioCodec != 10 || audioTrack.isCodecConfig())
						this.firstAudioFrame = false;
				}

				if (codecConfigPending)
				{
					if (audioCodec == 10)
					{
						byte buf[] = audioTrack.getCodecConfig();
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.substring("",-22-26)+DebugUtils.formatBytesShort(buf));
						RTPUtils.writeCodecConfig(audioTrack, timecode, buf);
					}
					codecConfigPending = false;
				}


				// Frame mode with a buffered multi-frame PES: ADTS frames are walked from the
				// start, with left set to the bytes received. Each frame skips the 7-byte header
				// and 2 more bytes when a CRC is present, and the timestamp advances per frame as
				// in the scan above.
				if (!firstAudioFrame && audioFrameMode)
				{
					if (pendingAudioBuffer != null)
					{
						int pos = 0;

						long streamTimestamp = audioTimestamp.get();

						int left = pendingVideoReceived;

						if (audioCodec == 10)
						{

							while(left > 7)
							{
								timecode = Math.round(streamTimestamp * 1000.0 / timescale);
								AACFrame aacFrame = AACUtils.decodeFrame(pendingAudioBuffer, pos);
								if (aacFrame != null)
								{	
									pos += 7;
									left -= 7;


									int headerSkip = aacFrame.getSize();
									if (headerSkip <= 7)
										break;

									if (headerSkip - 7 > left)
										break;

									if (debugLog)
										WMSLoggerFactory.getLogger(null).debug(Base64.substring("",89+25)+timecode);

									headerSkip = (aacFrame.isErrorBitsAbsent() ? 0 : 2);

									audioPacket.clearFragments();
									audioPacket.setTimecode(timecode);
									RTPPacketFragment frag = new RTPPacketFragment(pendingAudioBuffer, pos+headerSkip, aacFrame.getSize()-7-headerSkip);
									audioPacket.addFragment(frag);
									audioPacket.write(audioTrack, timecode);

									left -= (aacFrame.getSize() - 7);
									pos += (aacFrame.getSize() - 7);

									if (left <= 0)
										break;

									int sampleRate = aacFrame.getSampleRate();
									if (sampleRate > 0)	
										streamTimestamp += ((aacFrame.getSampleCount() * timescale) / sampleRate);
									else
										streamTimestamp += aacFrame.getSampleCount(); 
								}
								else
									break;
							}
						}
						else if (audioCodec == 2)
						{
							while(pos+4 < pendingAudioBuffer.length)
							{
								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}

								try
								{
									System.arraycopy(pendingAudioBuffer, pos, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								}
								catch (Exception e) {}

								int result = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
								if (result != 0)
								{
									MP3BufferedDecoder.decodeHeader(result, 0, mp3Header);
									int headerSkip = MP3BufferedDecoder.calculateFrameSize(mp3Header);

									if (headerSkip > 0 && (pos + headerSkip + 4 <= pendingAudioBuffer.length))
									{
										timecode = Math.round(streamTimestamp * 1000.0 / timescale);
										audioPacket.clearFragments();
										audioPacket.setTimecode(timecode);
										RTPPacketFragment frag = new RTPPacketFragment(pendingAudioBuffer, pos, headerSkip+4);
										audioPacket.addFragment(frag);
										audioPacket.write(audioTrack, timecode);

										int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
										int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
										if (sampleRate > 0)
											streamTimestamp += ((sampleCount * timescale) / sampleRate);
										else
											streamTimestamp += sampleCount; 

										pos += headerSkip + 4;
										left -= (headerSkip+4);

										if (left <= 0)
											break;
									}
									else
										break;
								}
								else
									break;
							}
						}

					}

					else
					{
						// Single-frame PES: the fragments that appendAudioData already collected
						// are written as one frame at the PES timecode.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.substring("",1187/221)+timecode);

						audioPacket.setTimecode(timecode);
						audioPacket.write(audioTrack, timecode);
					}
				}


			}
		}
		catch(Exception e) {}

		// Resets for the next PES whether or not anything was written; audioLeftover is left in
		// place for the next buffer.
		pendingVideoSize = -1;
		pendingVideoReceived = 0;
		audioPacket.clearFragments();
		sizeChecked = 0;
		pendingAudioBuffer = null;
		audioContinuity = -1;
		audioContinuityOk = true;


	}

	/**
	 * Writes the assembled video frame, or drops it when a positive expected size was not met
	 * exactly or, with dropUnsyncedVideo, when a continuity gap occurred. H.264 data is turned
	 * into length-prefixed NAL units, codec config is found once and written before any frame, and
	 * frames that come before it are discarded. The frame then goes out directly, through the
	 * MPEG-4 or MPEG-2 formatter, or one step late through the reorder path, and the state is
	 * reset at the end in every case.
	 */
	private final void flushPendingVideo(RTPTrack track)
	{
		try
		{
			if (pendingVideoFragmentSize > 0 && pendingFragmentBytes != pendingVideoFragmentSize || (dropUnsyncedVideo && !videoContinuityOk))
			{
				if (verboseLog)
					WMSLoggerFactory.getLogger(null).warn(Base64.substring("",1460/241)+pendingFragmentBytes+""+pendingVideoFragmentSize+""+videoContinuityOk+ Base64.substring("",16+2)+frameTimestamp.get());
				
			} else {
				int timescale = (int)track.getTimescale();
				long timecode = Math.round(frameTimestamp.get() * 1000.0 / timescale);

				long videoTimecodeOffset = 0;
				// With both stamps, DTS gives the timecode and PTS minus DTS gives the offset: pts
				// 93003 and dts 90000 at a timescale of 90000 give 1000 ms and an offset of 33.
				if (hasPts && hasDts)
				{
					long ts_pts = Math.round(basePtsTimestamp.get() * 1000.0 / timescale);
					long ts_dts = Math.round(baseDtsTimestamp.get() * 1000.0 / timescale);
					timecode = ts_dts;
					videoTimecodeOffset = ts_pts - ts_dts;
				}

				if (videoCodec == 7) // H.264
					convertAnnexBToLengthPrefixed(videoPacket);

				// H.264 takes the track's config, or builds one from the SPS and PPS found in the
				// frame; codecs 10 and 11 pull config bytes from the frame itself. While none is
				// found, each following frame tries again.
				if (codecConfigMissing)
				{
					byte[] codecConfigBuffer = null;

					switch(videoCodec)
					{
					case 7:
	
						codecConfigBuffer = videoTrack.getCodecConfig();
	
						if (codecConfigBuffer == null)
						{
							RTPPacketCodecConfigInfo h264Config = videoPacket.getH264CodecConfigInfo(videoTrack);
	
							if (h264Config != null)
							{
								byte profileLevelIdBytes[] = track.getProfileLevelIdBytes();
	
								// create codec config from config stripped from video
								codecConfigBuffer = RTPUtils.formatH264CodecConfig(h264Config.sps, h264Config.ppss, profileLevelIdBytes);
	
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(115-84,"")+DebugUtils.formatBytesShort(codecConfigBuffer));
	
							}
						}
	
						break;
					case 10:
						codecConfigBuffer = MPEG4Utils.extractCodecBytes(videoPacket);
						break;
					case 11:
						codecConfigBuffer = MPEG2Utils.extractCodecBytes(videoPacket);
						break;
					default:
						break;
					}
	
					if (codecConfigBuffer != null)
					{
						videoTrack.setCodecConfig(codecConfigBuffer);
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodec, timecode, codecConfigBuffer);
						codecConfigMissing = false;
					}
				}
	
				if (!codecConfigMissing)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.substring("",127+68)+timecode);
	
					videoPacket.setTimecode(timecode);
					videoPacket.setTimeoffset(videoTimecodeOffset);
	
					// Reorder path: the held frame is written when the next one arrives. If the
					// new frame's timecode is lower, the held frame moves to the midpoint of the
					// new timecode and the largest one written, with an offset that keeps its
					// timecode plus offset at the old value; held 1100, new 1066 and max 1033 give
					// 1049 with offset 51.
					if (videoCodec == 7 && reorderVideo)
					{
						if (reorderedPacket != null)
						{
							long cur_timecode = reorderedPacket.getTimecode();
							if (timecode < cur_timecode)
							{
								long shiftTimecode = (timecode + maxReorderTimecode) / 2;
								long timeoffset = cur_timecode - shiftTimecode;
	
								reorderedPacket.setTimecode(shiftTimecode);
								reorderedPacket.setTimeoffset(timeoffset);
							}
	
							maxReorderTimecode = Math.max(maxReorderTimecode, reorderedPacket.getTimecode());
							reorderedPacket.write(videoTrack, reorderedPacket.getTimecode());
						}
	
						reorderedPacket = videoPacket.clone();
					}
					else
					{
						boolean canWrite = true;
						videoPacket.setTimecodeMillis(timecode);
						List<RTPPacket> packets = null;
	
						// Codec 10 frames are written only when the MPEG-4 formatter accepts them,
						// codec 11 frames can be split into several packets by the MPEG-2
						// formatter, and other codecs are written as they are.
						switch(videoCodec)
						{
						case 10:
							canWrite = MPEG4Utils.formatPacket(videoPacket, null);
							break;
						case 11:
							packets = MPEG2Utils.formatPacket(videoPacket, timecode);
							canWrite = packets.size() > 0;
							break;
						default:
							break;
						}
	
						if (canWrite)
						{
							if (packets != null)
							{
								for(RTPPacket mpeg2Packet :packets)
								{
									mpeg2Packet.setFixH264WrappingProblems(false);
									mpeg2Packet.write(videoTrack, mpeg2Packet.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
	
					}
				}
			}
		}
		catch(Exception e)
		{
			// Errors are logged under the throttle; the reset below still runs.
			if (logThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(43*19,"")+track.getTrackId()+FileChunk.regionMatches(1141/245,"")+e.toString());
				e.printStackTrace();
			}
		}
		pendingVideoFragmentSize = -1;
		pendingFragmentBytes = 0;
		fragmentCount = 0;
		videoPacket.clearFragments();
		pendingFragment.clear();
		lastPesFragment = null;
		pesStarted = false;
		pendingPesLength = 0;
		tempChunks.clear();
		tempChunkCount = 0;
		videoContinuity = -1;
		videoContinuityOk = true;
	}

	/**
	 * Opens an audio PES of len payload bytes. The timestamp is the DTS when present, else the
	 * PTS, so -1 is stored when neither is present; for AAC, a 7-byte header is marked to be
	 * skipped.
	 */
	private final void startAudioPes(RTPTrack track, int len, long pts, long dts)
	{
		pendingVideoSize = len;
		pendingVideoReceived = 0;
		headerSkip = (audioCodec == 10) ? 7 : 0;
		audioPacket.clearFragments();

		long ts = dts >= 0 ? dts : pts;

		audioTimestamp.set(ts);
		sizeChecked = 0;
		pendingAudioBuffer = null;
	}

	/**
	 * Grows the expected frame size by the payload length of a merged PES.
	 */
	private final void addVideoFragmentSize(RTPTrack track, int total)
	{
		pendingVideoFragmentSize += total;
	}

	/**
	 * Begins a new video frame with expected size total, which is 0 when unknown. When neither
	 * stamp is present, the frame keeps the previous frame timestamp, but the PTS and DTS flags
	 * are cleared, so no composition offset is used.
	 */
	private final void startVideoPes(RTPTrack track, int total, long pts, long dts)
	{
		pendingVideoFragmentSize = total;
		pendingFragmentBytes = 0;

		videoPacket.clearFragments();
		fragmentCount = 0;

		if (dts >= 0 || pts >= 0)
		{
			long timestamp = dts >= 0 ? dts : pts;
			frameTimestamp.set(timestamp);
		}

		hasPts = false;
		if (pts >= 0)
		{
			basePtsTimestamp.set(pts);
			hasPts = true;
		}

		hasDts = false;
		if (dts >= 0)
		{
			baseDtsTimestamp.set(dts);
			hasDts = true;
		}

		pendingFragment.clear();
		lastPesFragment = null;
		pesStarted = false;
		pendingPesLength = 0;
		tempChunks.clear();
		tempChunkCount = 0;
	}

	/**
	 * Adds a slice of audio payload to the open PES. The first slice seeds the expected continuity
	 * counter, and later slices compare against it modulo 16, so 14 expects 15 and then 0; a
	 * negative counter skips the check.
	 */
	private final void appendAudioData(RTPTrack track, int continuityCounter, byte payload[], int offset, int length)
	{

		if (continuityCounter >= 0)
		{
			if (audioContinuity >= 0)
			{
				if (audioContinuity%16 != continuityCounter)
					audioContinuityOk = false;
				audioContinuity++;
			}
			else
			{
				audioContinuity = continuityCounter+1;
				audioContinuityOk = true;
			}
		}

		// Data is dropped when there is no audio track, no open PES, or when the slice would go
		// past the declared length.
		if (audioTrack == null || pendingVideoSize < 0 || pendingVideoReceived + length > pendingVideoSize)
			return;

		int pos = offset;
		int left = length;

		if (audioFrameMode)
		{

			if (audioCodec == 10)
			{			
				AACFrame aacFrame = null;
				boolean changed = false;

				// Only the first bytes of a PES are probed; they must hold the ADTS header, whose
				// size and parameters decide buffering and codec config.
				if (pendingVideoReceived == 0 && left >= 7)
				{
					aacFrame = AACUtils.decodeFrame(payload, pos);

					if (audioRateIndex >= 0)
						changed = !AACUtils.compareFrameParams(payload, pos, audioRateIndex, audioChannelIndex);
					else
						changed = true;

					headerSkip = 7;
					if (aacFrame != null)
						headerSkip += (aacFrame.isErrorBitsAbsent() ? 0 : 2);
				}

				if (sizeChecked == 0 && aacFrame != null)
				{
					// A PES longer than its first frame holds several frames and is buffered
					// whole; otherwise its payload is passed on as fragments.
					sizeChecked = pendingVideoSize > aacFrame.getSize() ? 1 : -1;
				}


				if (changed && aacFrame != null)
				{
					audioRateIndex = aacFrame.getRateIndex();
					audioChannelIndex = aacFrame.getChannelIndex();

					byte[] codecBytes = new byte[2];
					AACUtils.encodeAACCodecConfig(aacFrame, codecBytes, 0);
					audioTrack.setCodecConfig(codecBytes);
					track.getStream().resetSentMetadataFlag();
					codecConfigPending = true;
				}

			}
			else if (audioCodec == 2)
			{
				if (pendingVideoReceived == 0 && left >= 4)
				{
					if (mp3Header == null)
					{
						mp3Header = new MP3HeaderData();
						mp3HeaderBytes = new byte[4];
					}
					try
					{
						System.arraycopy(payload, pos, mp3HeaderBytes, 0, mp3HeaderBytes.length);
					}
					catch (Exception e) {}

					int result = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
					if (result != 0)
					{
						MP3BufferedDecoder.decodeHeader(result, 0, mp3Header);
						int len = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						sizeChecked = pendingVideoSize > len+4 ? 1 : -1;
					}
				}
			}

		}

		// Buffered path: the buffer holds the leftover first, then the PES bytes at their received
		// offset.
		if (!audioFrameMode || sizeChecked > 0)
		{
			int leftoverLen = (audioLeftover != null ? audioLeftover.length : 0);

			if (pendingAudioBuffer == null)
				pendingAudioBuffer = new byte[pendingVideoSize + leftoverLen];

			try
			{
				System.arraycopy(payload, offset, pendingAudioBuffer, leftoverLen + pendingVideoReceived, length);
			}
			catch(Exception e) {}
		}
		else
		{
			// Fragment path: drops the remaining ADTS header bytes, which can span calls. With
			// headerSkip 7 and a 5-byte slice, 5 bytes are dropped and 2 remain to drop from the
			// next slice.
			if (headerSkip > 0)
			{
				if (headerSkip <= left)
				{
					left -= headerSkip;
					pos += headerSkip;
					headerSkip = 0;
				}
				else
				{
					headerSkip -= left;
					pos += left;
					left = 0;
				}

			}

			if (left > 0)
			{
				RTPPacketFragment frag = new RTPPacketFragment(payload, pos, left);
				audioPacket.addFragment(frag);
			}
		}

		// Reaching the declared length exactly closes the PES here, so a PES completes without
		// waiting for the next payload start.
		pendingVideoReceived += length;
		if (pendingVideoReceived == pendingVideoSize)
			flushPendingAudio(track);
	}

	private final void appendVideoData(RTPTrack track, int continuityCounter, byte payload[], int offset, int len)
	{
		appendVideoFragment(track, continuityCounter,payload, offset, len, false);
	}

	// replaces Annex B start codes with 4-byte NAL unit lengths
	private final void convertAnnexBToLengthPrefixed(RTPPacket packet)
	{
		// Each start code is first made 4 bytes long, then overwritten with the length of the NAL
		// unit after it once the next start code or the packet end is found. lastHeaderPos is the
		// frame offset of the fragment holding the previous code, lastHeaderLen is the code's
		// index in that fragment, and newBuf is its buffer, so the later length write lands on the
		// right bytes.
		int totalWritten = 0;
		int lastHeaderPos = -1;
		int lastHeaderLen = -1;
		int lastHeaderEndPos = -1;
		byte newBuf[] = null;

		for(RTPPacketFragment frag : packet.getFragments())
		{
			byte[] buf = frag.getBuffer();
			int bufOffset = frag.getOffset();
			int bufLen = frag.getLen();

			boolean modified = false;

			// Stepping by 3 still lands on one byte of every 00 00 01, since each of its bytes is
			// 1 or less; from there the loop backs up at most 2 bytes to find where the pattern
			// starts.
			for(int i=0;i<bufLen;i+=3)
			{
				if ((int)(buf[bufOffset+i] & 0xff) > 1)
					continue;

				// detect 0, 0, 1 pattern
				boolean gotHeader = false;
				boolean gotZero = false;
				int checkPos = 0;
				int curPos = i;
				while((int)(buf[bufOffset+i] & 0xff) <= 1)
				{
					if (i < bufLen - 2 && buf[bufOffset+i+0] == 0 && buf[bufOffset+i+1] == 0 && buf[bufOffset+i+2] == 1)
					{
						gotHeader = true;
						break;
					}
					checkPos++;
					if (checkPos > 2 || i <= 0)
						break;
					i--;
				}

				if (!gotHeader)
				{
					i = curPos;
					continue;
				}

				// A zero before 00 00 01 means the code is already 4 bytes long, so nothing is
				// inserted.
				if (i > 0 && buf[bufOffset+i-1] == 0)
				{
					gotZero = true;
					i--;
				}

				// the previous start code now holds the length of its NAL unit
				if (lastHeaderPos >= 0)
				{
					// The length excludes the 4-byte code, so codes at offsets 0 and 6 give a
					// length of 2.
					int chunkLen = totalWritten + i - (lastHeaderPos + lastHeaderLen) - 4;
					BufferUtils.intToByteArray(chunkLen, newBuf, lastHeaderLen+lastHeaderEndPos, 4);
				}

				// widen a 3-byte start code to 4 bytes
				if (!gotZero)
				{
					// A 3-byte code gets a zero inserted into a new buffer one byte longer, and
					// the scan continues in that buffer. Example: 00 00 00 01 AA BB 00 00 01 CC
					// becomes 11 bytes, with lengths 2 and 1 written over the two codes.
					byte newBuf2[] = new byte[bufLen+1];

					int p = 0;
					if (i > 0)
					{
						try
						{
							System.arraycopy(buf, bufOffset, newBuf2, p, i);
						}
						catch (Exception e) {}
						p += i;
					}

					newBuf2[p] = 0;
					p++;

					try
					{
						System.arraycopy(buf, bufOffset + i, newBuf2, p, bufLen - i);
					}
					catch (Exception e) {}
					p += (bufLen - i);

					buf = newBuf2;
					bufOffset = 0;
					bufLen++;
					modified = true;
				}

				lastHeaderPos = totalWritten;
				lastHeaderLen = i;
				lastHeaderEndPos = bufOffset;
				newBuf = buf;

				i += 2;
			}

			if (modified)
			{
				frag.setBuffer(buf);
				frag.setOffset(bufOffset);
				frag.setLen(bufLen);
			}

			totalWritten += bufLen;
		}

		// The last NAL unit runs to the end of the frame.
		if (lastHeaderPos >= 0)
		{
			int chunkLen = totalWritten - (lastHeaderPos + lastHeaderLen) - 4;
			BufferUtils.intToByteArray(chunkLen, newBuf, lastHeaderLen+lastHeaderEndPos, 4);
		}

		// The packet size now includes the inserted zero bytes.
		packet.setSize(totalWritten);
	}

	/**
	 * Adds video bytes to videoPacket, with the same continuity tracking as audio. When the last
	 * fragment ends with a byte of 0 or 1, the new bytes are merged with it into one new buffer,
	 * so a start code split over two TS packets (for example 00 00 then 01) sits in one fragment
	 * for convertAnnexBToLengthPrefixed. Both paths add len to pendingFragmentBytes.
	 */
	private final void appendVideoFragment(RTPTrack track, int continuityCounter, byte payload[], int offset, int len, boolean useLast)
	{
		if (continuityCounter >= 0)
		{
			if (videoContinuity >= 0)
			{
				if (videoContinuity%16 != continuityCounter)
					videoContinuityOk = false;
				videoContinuity++;
			}
			else
			{
				videoContinuity = continuityCounter+1;
				videoContinuityOk = true;
			}
		}

		RTPPacketFragment lastFragment = videoPacket.getLastFragment();

		if (lastFragment != null)
		{
			byte[] lastBuf = lastFragment.getBuffer();
			int lastLen = lastFragment.getLen();
			int lastOffset = lastFragment.getOffset();

			// a start code may be split over the fragment boundary, so join the data
			if (lastLen > 0 && (int)(lastBuf[lastOffset+lastLen-1] & 0xff) <= 1)
			{
				byte[] newBuf = new byte[lastLen + len];
				int newOffset = 0;
				try
				{
					System.arraycopy(lastBuf, lastOffset, newBuf, newOffset, lastLen);
				}
				catch (Exception e) {}
				newOffset += lastLen;
				try
				{
					System.arraycopy(payload, offset, newBuf, newOffset, len);
				}
				catch (Exception e) {}
				newOffset += len;

				lastFragment.setBuffer(newBuf);
				lastFragment.setOffset(0);
				lastFragment.setLen(newOffset);
				pendingFragmentBytes += len;
				videoPacket.incSize(len);
				return;
			}
		}

		videoPacket.addFragment(new RTPPacketFragment(payload, offset, len));
		pendingFragmentBytes += len;
	}


	/**
	 * Scratch record that is cleared whenever a video frame starts or is flushed.
	 */
	class PendingFragment
	{
		public byte bytes[] = null;
		public int offset = 0;
		public int len = 0;
		public int i = 0;

		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			i = 0;
		}
	}

	/**
	 * Buffer slice record; the tempChunks list that holds these is cleared at each video frame
	 * start and flush.
	 */
	class TempChunk
	{
		public byte bytes[] = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	/**
	 * One PMT ES loop in progress: data sized to the loop length, the bytes filled so far, the
	 * next expected continuity counter, and the program number in pid.
	 */
	class PMTHolder
	{
		private byte data[] = null;
		private int filled = 0;
		private int continuity = -1;
		private int pid = 0;

	}

	/**
	 * One PAT program loop in progress, with the same fill and continuity rules as PMTHolder.
	 */
	class PATHolder
	{
		private byte data[] = null;
		private int filled = 0;
		private int continuity = -1;		
	}

	/**
	 * Result of splice_time: the 33-bit PTS when present, and the number of bytes consumed.
	 */
	class SpliceTime
	{
		boolean hasTime = false;
		long ptsValue = 0;
		int length = 0;

		@Override
		public String toString()
		{
			return Base64.substring("",22-(-24))+ptsValue;
		}
	}


	/**
	 * Result of splice_descriptor; totalLength is the number of bytes consumed and moves the
	 * descriptor loop forward.
	 */
	class SpliceDescriptor
	{
		int descriptorTag = 0;
		int descriptorLength = 0;
		long identifier = 0;
		byte[] privateBytes = null;
		int totalLength = 0;

		@Override
		public String toString()
		{
			return Base64.substring("",28-38)+descriptorTag+FileChunk.regionMatches(125+87,"")+descriptorLength + Base64.substring("",15*25)+identifier+FileChunk.regionMatches(41+44,"")+(privateBytes == null ? FileChunk.regionMatches(1137/174,"") : DebugUtils.formatBytesShort(privateBytes));
		}

	}

	/**
	 * Descriptor record with tag, length, system id, PID and body bytes, all of which toString
	 * prints.
	 */
	class H222Descriptor
	{
		public int descriptorTag = 0;
		public int descriptorLen = 0;
		public int systemId = 0;
		public int pid = 0;

		public byte data[] = null;
		public int totalLen = 0;

		@Override
		public String toString()
		{
			return FileChunk.regionMatches(15*43,"")+descriptorTag+(Base64.substring("",61*15))+descriptorLen+FileChunk.regionMatches(70-1,"")+systemId+Base64.substring("",3*31)+Integer.toHexString(pid) + FileChunk.regionMatches(196/50,"")+(data == null ? FileChunk.regionMatches(56+22,"") : ""+data.length+Base64.substring("",19+40)+DebugUtils.formatBytesShort(data)) ;
		}
	}


}
