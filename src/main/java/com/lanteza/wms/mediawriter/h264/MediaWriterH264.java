/*
 * Writes batches of FLV-tagged audio, video and data packets into a QuickTime-style output file
 * built through a shared QTWriterContext and its audio, video and data tracks. The stream owner
 * attaches the stream with setParent, then calls writePackets repeatedly; each batch is
 * interleaved by timecode and each payload is handed to its track, with a side temporary file set
 * as the context's secondary output. The batch that starts a file prepares the target by resuming
 * it for append, versioning it or deleting it, and the first non-empty audio and video packets fix
 * each track's codec and FLV header size. The batch flagged lastBatch flushes the tracks, writes
 * the closing structure, removes the temporary file and notifies the application once.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	/**
	 * Source of the output file, properties, append flag, codec configuration and client id; every
	 * batch dereferences it, so setParent must run before writePackets.
	 */
	private IMediaStream stream = null;
	private MediaWriterItem writerItem = null;

	/**
	 * Filled by putMetaData and replaceable through setExtraMetadata; nothing in the write path
	 * reads it.
	 */
	private Map extraMetadata = new HashMap();
	/**
	 * When true, an existing output file that is not appended is versioned through FileUtils
	 * instead of deleted.
	 */
	private boolean versionFile = false;

	/**
	 * Each pending flag makes its one-time setup run on the first batch that carries that kind of
	 * packet, and it stays cleared for later batches.
	 */
	private boolean audioCodecPending = true;
	private boolean videoCodecPending = true;
	private boolean dataTrackPending = true;
	
	/**
	 * Force the first audio packet and the first video packet to timecode 0, even when they arrive
	 * after the shared time base was set by another packet.
	 */
	private boolean audioBaseTimePending = true;
	private boolean videoBaseTimePending = true;
	
	/**
	 * Cleared after the data track's coordinate-info packet is written ahead of the first recorded
	 * data packet.
	 */
	private boolean coordInfoPending = true;

	private int audioCodecType = -1;
	private int videoCodecType = -1;

	/**
	 * Count of FLV tag-header bytes stripped from each payload before it reaches its track: 2 for
	 * AAC and 5 for H.264 once detected, otherwise 1.
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;
	private int reservedInt = 1;

	/**
	 * Holds output path, temporary output, append state and the per-kind tracks that every
	 * QTWriterUtils call reads or updates.
	 */
	private QTWriterContext writerContext = new QTWriterContext();

	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;

	/**
	 * Kept across batches and passed to FLVUtils.interleavePackets on every call.
	 */
	private long interleaveTimecodes[] = new long[3];

	/**
	 * Limit the unsupported-codec warning to one per kind of media for this writer's lifetime.
	 */
	private boolean audioWarningPending = true;
	private boolean videoWarningPending = true;

	/**
	 * With waitForVideoKeyFrame set, skipPackets drops audio at the start of a new file and
	 * keyFrameFound records that the first video keyframe has been written.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipPackets = false;
	private boolean keyFrameFound = false;

	/**
	 * Absolute timecode of the first written packet; it is subtracted from every later packet so
	 * output starts near zero.
	 */
	private long timeOffset = 0;
	private boolean timeBaseSet = false;
	
	private double reservedTime = 0.0;

	/**
	 * Largest rebased timecode written so far in milliseconds, returned by getDuration.
	 */
	private long duration = 0;

	private boolean debugLogging = false;

	/**
	 * Length of the content already in an appended file, taken from the context after
	 * loadForAppend and added to rewritten cue point times.
	 */
	private long appendDuration = 0;

	/**
	 * Defaults that the stream's properties can override once on the first batch.
	 */
	private boolean recordData = true;
	private boolean recordOnMetaData = false;
	
	/**
	 * Reset to true for each new file and cleared after notification, so the application hears
	 * once per finished file.
	 */
	protected boolean notifyWriteComplete = true;

	private boolean propertiesPending = true;
	
	public MediaWriterH264()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.substring("",4 + 13));
	}

	public void setMediaWriterItem(MediaWriterItem writerItem)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.substring("",21*31)+getClientLabel()+Base64.substring("",19*7)+writerItem);
		this.writerItem = writerItem;
	}

	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(-64 - (-35),"")+getClientLabel()+FileChunk.regionMatches(489/152,"")+stream);
	}

	/**
	 * Writes one batch, then empties every list so the caller can refill the same lists for the
	 * next batch; otherPackets may be null and is only cleared when present.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List otherTimecodes, List otherPackets, boolean newFile, boolean lastBatch)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(1133/172,"")+getClientLabel()+Base64.substring("",119/31)+newFile+FileChunk.regionMatches(105 - 77,"")+newFile);
		writePacketsInternal(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, otherTimecodes, otherPackets, newFile, lastBatch);

		audioBuffers.clear();
		videoBuffers.clear();
		dataBuffers.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		otherTimecodes.clear();
		if (otherPackets != null)
			otherPackets.clear();
	}

	/**
	 * Returns the stream's client id as text, or a fixed label when there is no stream or no
	 * client.
	 */
	private final String getClientLabel()
	{
		String clientStr = FileChunk.regionMatches(60 + 70,"");
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				clientStr = client.getClientId()+"";
		}
		return clientStr;
	}

	/**
	 * Runs in four stages: read properties once, prepare the file on newFile, detect codecs, then
	 * interleave and write packets. Detection must precede the loop because the header sizes and
	 * track references it sets are used for every payload.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> otherTimecodes, List otherPackets, boolean newFile, boolean lastBatch)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(447/136,"")+getClientLabel()+FileChunk.regionMatches(61*49,"")+newFile+FileChunk.regionMatches(55 + 60,"")+newFile+FileChunk.regionMatches(-40 - (-57),"")+stream.isAppend());

		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.substring("",-33 - (-45))+newFile+FileChunk.regionMatches(794/149,"")+lastBatch+Base64.substring("",27 + 107)+audioBuffers.size()+FileChunk.regionMatches(886/158,"")+videoBuffers.size()+Base64.substring("",520/152)+dataBuffers.size());

		File streamFileForWrite = stream.getStreamFileForWrite();
		// The temporary file sits beside the output under the same absolute path plus a fixed
		// suffix.
		File tmpFile = new File(streamFileForWrite.getAbsolutePath()+Base64.substring("",8+71));

		// Get the properties for this stream
		if(propertiesPending)
		{
			if (stream != null)
			{
				WMSProperties properties = stream.getProperties();
				recordData = properties.getPropertyBoolean(FileChunk.regionMatches(75 - 38,""), recordData);
				recordOnMetaData = properties.getPropertyBoolean(FileChunk.regionMatches(232/74,""), recordOnMetaData);
			}
			propertiesPending = false;
		}

		boolean append = false;
		RandomAccessFile raf = null;
		RandomAccessFile rafTmp = null;
		// Only a new file touches existing files on disk; later batches simply reopen both files
		// and seek to their ends.
		if (newFile)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.substring("",1292/235)+streamFileForWrite.getAbsolutePath()+FileChunk.regionMatches(15*43,"")+tmpFile.getAbsolutePath());
			// If resuming for append fails, the existing file is versioned rather than deleted
			// even when versionFile is false, so its content is kept.
			boolean handleExisting = versionFile;
			append = stream.isAppend();
			notifyWriteComplete = true;

			writerContext.setOutPath(streamFileForWrite.getAbsolutePath());

			// A leftover temporary file is removed so the new recording does not write past stale
			// content.
			if (tmpFile.exists())
			{
				if (debugLogging)
				WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(22 - 43,"")+getClientLabel()+FileChunk.regionMatches(79 + 57,""));
				try
				{
					tmpFile.delete();
				}
				catch (Exception e)
				{
				}
			}

			if (streamFileForWrite.exists())
			{
				if (append)
				{
					RandomAccessFile rafOut = null;
					RandomAccessFile rafTmpIn = null;
					try
					{
						rafOut = new WowzaRandomAccessFile(streamFileForWrite, FileChunk.regionMatches(234/57,""));
					}
					catch (Exception e)
					{
					}

					if (rafOut != null)
					{
						try
						{
							rafTmpIn = new WowzaRandomAccessFile(tmpFile, FileChunk.regionMatches(55 - 57,""));
						}
						catch (Exception e)
						{
						}
						if (rafTmpIn != null)
						{
							// loadForAppend reads the existing output into the context with the
							// temporary file as scratch; a false result turns this batch into a
							// fresh recording.
							if (!QTWriterUtils.loadForAppend(rafOut, rafTmpIn, writerContext))
							{
								append = false;
								handleExisting = true;
							}
							appendDuration = writerContext.getAppendDurationMillis();
						}
					}

					if (rafTmpIn != null)
					{
						try
						{
							rafTmpIn.close();
						}
						catch (Exception e)
						{
						}
						rafTmpIn = null;
					}

					if (rafOut != null)
					{
						try
						{
							rafOut.close();
						}
						catch (Exception e)
						{
						}
						rafOut = null;
					}

				}

				// Reached either without append or after a failed append; the old file is moved
				// aside or deleted so the header below starts an empty file.
				if(!append)
				{
					if(handleExisting)
						FileUtils.versionFile(streamFileForWrite);
					else
					{
						try
						{
							streamFileForWrite.delete();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
			{
				append = false;
			}
		}

		// Detection waits for the first batch with audio and stays pending if that first buffer is
		// empty, so a later batch retries.
		if (audioCodecPending && audioBuffers.size() > 0)
		{
			long timecode = audioTimecodes.get(0);

			ByteBuffer audioBuffer = audioBuffers.get(0);
			if (audioBuffer.limit() > 0)
			{
				int firstByte = (int) audioBuffer.get(0);
				// The codec id is the high nibble of the FLV audio flags byte; for 0xAF the byte
				// is -81, shifting gives -6, and masking with 0xF leaves 10, which selects AAC.
				audioCodecType = (firstByte >> 4) & 0xF;
				String audioCodecTypeStr = MediaUtils.audioCodecTypeToString(audioCodecType);

				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.substring("",421/130)+timecode+FileChunk.regionMatches(1381/248,"")+Integer.toHexString(audioCodecType)+Base64.substring("",21*49)+audioCodecTypeStr+FileChunk.regionMatches(-21 - 18,"")+audioHeaderSize);
				switch (audioCodecType)
				{
					case 10: // AAC
					{
						audioHeaderSize = 2;

						if (audioTrack == null)
						{
							audioTrack = writerContext.getAudioTrack();
						}
						// AAC configuration comes from the stream at this timecode rather than
						// from the packet, while MP3 configuration below is read from the packet
						// bytes.
						QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, timecode);
					}
					break;
					case 2: // MP3
					{
						byte[] packet = audioBuffers.get(0).array();
						if (audioTrack == null)
						{
							audioTrack = writerContext.getAudioTrack();
						}
						QTWriterUtils.extractMP3CodecInfoFromPacket(packet, audioTrack);
					}
					break;
					// Other audio codecs get no track here, and their packets are dropped by the
					// write loop with a single warning.
					default:
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.regionMatches(25*5,"")+audioCodecTypeStr);
					}
					break;
				}

				audioCodecPending = false;
			}
		}

		if (videoCodecPending && videoBuffers.size() > 0)
		{
			long timecode = videoTimecodes.get(0);

			ByteBuffer videoBuffer = videoBuffers.get(0);
			if (videoBuffer.limit() > 0)
			{
				int firstByte = (int) videoBuffer.get(0);

				// The codec id is the low nibble of the FLV video flags byte; 0x17 gives 7, which
				// selects H.264.
				videoCodecType = firstByte & 0xF;
				String videoCodecTypeStr = MediaUtils.videoCodecTypeToString(videoCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.substring("",7+11)+timecode+FileChunk.regionMatches(713/216,"")+Integer.toHexString(videoCodecType)+FileChunk.regionMatches(1179/171,"")+videoCodecTypeStr+FileChunk.regionMatches(31*55,"")+videoHeaderSize);
				switch (videoCodecType)
				{
					case 7: // H.264
					{
						videoHeaderSize = 5;

						if (videoTrack == null)
						{
							videoTrack = writerContext.getVideoTrack();
						}
						QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, timecode);
					}
					break;
					default:
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.substring("",25*3)+videoCodecTypeStr);
					}
					break;
				}

				videoCodecPending = false;
			}
		}

		// The data track is configured once with two data types, sample type 3 and a
		// 1000-per-second timescale; if the context returns no track, setup retries on the next
		// batch.
		if (dataTrackPending && dataBuffers.size() > 0)
		{
			if(dataTrack == null)
				dataTrack = writerContext.getDataTrack();

			if(dataTrack != null)
			{
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.addDataType(Base64.substring("",700/210));
				codecConfig.addDataType(FileChunk.regionMatches(9*41,""));
				dataTrack.addCodecConfig(codecConfig);
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000);
				
				dataTrackPending = false;
			}
		}

		// When waiting for a keyframe, audio is held back only if this first batch has more than
		// two video buffers.
		if (newFile)
		{
			if (waitForVideoKeyFrame)
				skipPackets = videoBuffers.size() > 2;
		}

		try
		{
			raf = new WowzaRandomAccessFile(streamFileForWrite, FileChunk.regionMatches(736/116,""));
			// Seeking to the end of both files lets each batch continue where the previous batch
			// stopped.
			raf.seek(raf.length());

			rafTmp = new WowzaRandomAccessFile(tmpFile, Base64.substring("",53*15));
			rafTmp.seek(rafTmp.length());
			writerContext.setTmpOut(rafTmp);

			// An appended file already has its header, so only a fresh file gets one.
			if (newFile && !append)
			{
				QTWriterUtils.writeNewFileHeader(raf, writerContext);
			}

			List<AMFPacket> packets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, otherTimecodes, otherPackets, interleaveTimecodes);
			for (AMFPacket packet : packets)
			{
				// Rebases against the first written packet and clamps earlier packets to 0; with a
				// first packet at 5000 ms and a later one at 5040 ms, the later one is written at
				// 40.
				long timecode = packet.getAbsTimecode() - timeOffset;
				if (timecode < 0)
					timecode = 0;
				boolean skipPacket = false;

				int packetType = packet.getType();

				// Types 15 and 18 are data packets; they are dropped when recordData is off, and
				// onMetaData packets are dropped unless recordOnMetaData is on.
				if (packetType == 18 || packetType == 15)
				{
					if (!recordData)
						continue;
					
					if (!recordOnMetaData && FLVUtils.isOnMetadataPacket(packet))
						continue;
				}

				byte data[] = packet.getData();
				int size = packet.getSize();

				// Empty packets are dropped before the first byte is read.
				if (size <= 0)
				{
					continue;
				}
				
				int firstByte = packet.getFirstByte();

				if (!skipPacket)
				{
					switch (packetType)
					{
						case 18:	// metadata
						case 15:	// data
						{
							if(!timeBaseSet)
							{
								timeOffset = timecode;
								timecode = 0;
								timeBaseSet = true;
							}
							
							if(coordInfoPending)
							{
								// Ahead of the first recorded data packet, the track's
								// coordinate-info packet, if it has one, is written at time 0.
								byte packetCoordInfo[] = dataTrack.getOnTimeCoordInfoPacket(0);
								if(packetCoordInfo != null)
									dataTrack.addPacket(raf, packetCoordInfo, 0, packetCoordInfo.length, false, dataTrack.millisToTimecode(0));
								coordInfoPending = false;
							}
							
							// Cue point times are moved forward by appendDuration so cue points in
							// an appended file line up with the time of the whole file.
							AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(packet, timecode+appendDuration);
							if(newPacket != null)
							{
								packet = newPacket;
								data = packet.getData();
								size = packet.getSize();
							}
							dataTrack.addPacket(raf, data, 0, size, false, dataTrack.millisToTimecode(timecode));
							
							if(timecode > duration)
								duration = timecode;
						}
						break;
						case 8:	// audio
						{
							int audioCodec = FLVUtils.getAudioCodec(firstByte);

							switch (audioCodec)
							{
								// Only AAC raw frames, second byte 1, are written; any other
								// second byte, such as a sequence header, breaks out before
								// writing, while frames continue into the MP3 path with no break.
								case 10: // AAC
								{
									if (size >= 2)
									{
										int audioObjectType = packet.getSecondByte();

										if (audioObjectType != 0x1)
										{
											skipPacket = true;
											break;
										}
									}
								}
								case 2: // MP3
								{
									// Audio is held back until the first video keyframe clears
									// skipPackets.
									if (skipPackets)
									{
										skipPacket = true;
										break;
									}

									if(!timeBaseSet)
									{
										timeOffset = timecode;
										timecode = 0;
										timeBaseSet = true;
									}

									if (audioBaseTimePending)
									{
										timecode = 0;
										audioBaseTimePending = false;
									}

									// The FLV header bytes are stripped, so an AAC packet of 200
									// bytes adds 198 payload bytes to the track.
									audioTrack.addPacket(raf, data, audioHeaderSize, size - audioHeaderSize, false, audioTrack.millisToTimecode(timecode));

									if (timecode > duration)
										duration = timecode;
								}
								break;
								default:
								{
									if (audioWarningPending)
									{
										String audioCodecTypeStr = MediaUtils.audioCodecTypeToString(audioCodec);
										WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.regionMatches(19 - (-7),"")+audioCodecTypeStr);
										audioWarningPending = false;
									}

									skipPacket = true;
								}
								break;
							}
						}
						break;
						case 9:	// video
						{
							int videoCodec = FLVUtils.getVideoCodec(firstByte);

							switch (videoCodec)
							{
								case 7: // H.264
								{
									if (size >= 2)
									{
										boolean nullPacket = false;
										// A two-byte packet whose flags byte has both 0x50 bits
										// set and whose second byte is 0 or 1 is treated as empty.
										if (size == 2 && (firstByte & 0x50) == 0x50)
										{
											int avcPacketType = packet.getSecondByte();

											if (avcPacketType == 0 || avcPacketType == 1) // does avcPacketType matter for null packet?
												nullPacket = true;
										}

										int avcPacketType = packet.getSecondByte();

										// Only second byte 1 (coded frames) is written, so
										// sequence headers and other control packets are dropped;
										// packets shorter than two bytes skip this check.
										if (nullPacket || (videoCodec == 7 && avcPacketType != 0x1))
										{
											skipPacket = true;
											break;
										}
									}

									boolean isKeyFrame = (FLVUtils.getFrameType(firstByte) == 1);

									// Until a keyframe has been written, non-key video is dropped;
									// the first keyframe also releases the held-back audio.
									if (waitForVideoKeyFrame)
									{
										if (!keyFrameFound)
										{
											if (!isKeyFrame)
											{
												skipPacket = true;
												break;
											}
											else
											{
												skipPackets = false;
												keyFrameFound = true;
											}
										}
									}

									if(!timeBaseSet)
									{
										timeOffset = timecode;
										timecode = 0;
										timeBaseSet = true;
									}

									if (videoBaseTimePending)
									{
										timecode = 0;
										videoBaseTimePending = false;
									}

									long compositionTimeOffset = 0;
									if (videoCodec == 7)
									{
										// The composition time sits after the first two bytes, so
										// a packet must be longer than its 5-byte header to carry
										// it. The millisecond offset is converted to track units
										// as the difference of two converted timecodes.
										if (size > 5)
										{
											long compositionTime = FLVUtils.getVideoTimecodeOffset(data);
											if (compositionTime != 0)
											{
												compositionTimeOffset = videoTrack.millisToTimecode(timecode+compositionTime) - videoTrack.millisToTimecode(timecode);
											}
										}
									}

									videoTrack.addPacket(raf, data, videoHeaderSize, size - videoHeaderSize, isKeyFrame, videoTrack.millisToTimecode(timecode), compositionTimeOffset);

									if (timecode > duration)
										duration = timecode;
								}
								break;
								default:
								{
									if (videoWarningPending)
									{
										String videoCodecTypeStr = MediaUtils.videoCodecTypeToString(videoCodec);
										WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.regionMatches(43*29,"")+videoCodecTypeStr);
										videoWarningPending = false;
									}

									skipPacket = true;
								}
								break;
							}
						}
						break;
					}
				}
			}

			// Flushing buffered track data must come before writing the closing structure, which
			// depends on the final state of every track.
			if (lastBatch)
			{
				QTWriterUtils.flush(raf,rafTmp,writerContext);
				QTWriterUtils.writeMOOVAtom(raf, writerContext);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(FileChunk.regionMatches(15 + 55,"")+streamFileForWrite.getPath()+FileChunk.regionMatches(61*57,"")+e.toString());
			e.printStackTrace();
		}

		if (raf != null)
		{
			try
			{
				raf.close();
			}
			catch (Exception e)
			{
			}
			raf = null;
		}

		if (rafTmp != null)
		{
			try
			{
				rafTmp.close();
			}
			catch (Exception e)
			{
			}
			rafTmp = null;
		}

		// The temporary file is only needed until the file is finished, so it is removed after the
		// last batch.
		if (lastBatch)
		{
			try
			{
				if (tmpFile.exists())
				{
					tmpFile.delete();
				}
			}
			catch (Exception e)
			{
			}

			if (stream != null)
			{
				if (notifyWriteComplete)
				{
					stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, streamFileForWrite);
					notifyWriteComplete = false;
				}
			}
		}
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(@SuppressWarnings("rawtypes") Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(34-18,"")+getClientLabel()+"");
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.substring("",21*47)+getClientLabel()+FileChunk.regionMatches(-19 - (-17),"")+versionFile);
		this.versionFile = versionFile;
	}

	/**
	 * Adds or replaces one entry in the extra metadata map.
	 */
	public void putMetaData(String name, AMFData value)
	{
		extraMetadata.put(name, value);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * Must be set before the batch that starts a file, since skipPackets is decided only when
	 * newFile is true.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	public long getDuration()
	{
		return duration;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
}
