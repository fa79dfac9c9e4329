/*
 * Writes batches of stream packets to an FLV file, one call per batch. The first batch of a new
 * file decides whether to append to, version or delete an existing file, seeds the running
 * timecodes, and writes either a metadata tag taken from the first metadata buffer or a generated
 * header. Each batch is then written directly through FLVUtils or, in key-frame wait mode,
 * interleaved and filtered so output starts at the first video key frame, with timecodes rebased.
 * Fields carry this state between calls, so batches for one file must arrive in order, with
 * newFile set only on the first.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;

	/**
	 * Three running timecodes, seeded with the file's start timecode on each new file and advanced
	 * by FLVUtils as packets are written; outside wait mode their maximum becomes the duration.
	 */
	protected long[] currentTCs = new long[3];
	protected long duration = 0;
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();
	protected boolean versionFile = false;
	protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	protected boolean waitForKeyFrameMode = false;
	/**
	 * Highest timecode written in key-frame wait mode; it replaces the currentTCs maximum as the
	 * duration.
	 */
	protected long waitForKeyDuration = 0;
	/**
	 * Base added to every rebased timecode in wait mode; equals the new file's start timecode,
	 * which is the last timecode already in the file when appending.
	 */
	protected long waitForKeyStartTC = 0;
	protected boolean hitFirstRealFrame = false;
	/**
	 * Codec configuration packets held back while waiting, then written just ahead of the first
	 * audio or video packet that is written.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	/**
	 * Ensures the write-complete notification fires only once per new file, even if several
	 * batches are marked complete.
	 */
	protected boolean notifyWriteComplete = true;
	
	/**
	 * Absolute timecode of the first packet written in wait mode, subtracted from all later ones
	 * so output starts at the base timecode.
	 */
	private long timecodeOffset = 0;

	// IMediaWriter

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}

	public void setParent(IMediaStream parent)
	{
		this.parent = parent;
	}

	/**
	 * The lists are consumed in place: the leading metadata entry is removed from metadataBuffers,
	 * sizes and groups once written as the file's metadata tag, and in wait mode every list is
	 * cleared.
	 */
	public void writePackets(List dataBuffers, List packetTypes, List metadataBuffers, List timecodes, List flags, List sizes, List groups, boolean newFile, boolean complete)
	{
		File outputFile = parent.getStreamFileForWrite();
		boolean append = parent.isAppend();

		// Only the first batch of a file may truncate or version it; every later batch appends.
		if (newFile)
		{
			long firstTC = 0;

			// Appending to an existing file continues from its last timecode, e.g. a file ending
			// at 5000 ms seeds all timecodes with 5000. If there is no file to append to, the
			// stream is opened fresh.
			if (outputFile.exists())
			{
				if (append)
				{
					firstTC = FLVUtils.getLastTC(outputFile);
				}
				else
				{
					if (versionFile)
						FileUtils.versionFile(outputFile);
					else
					{
						try
						{
							outputFile.delete();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
				append = false;

			currentTCs[0] = firstTC;
			currentTCs[1] = firstTC;
			currentTCs[2] = firstTC;
			waitForKeyStartTC = firstTC;
			notifyWriteComplete = true;
		}
		else
			append = true;

		if (newFile && waitForVideoKeyFrame)
		{
			// Audio is held back as well only when the first batch has more than two packetTypes
			// entries.
			audioWaitForVideoKeyFrame = (packetTypes.size() > 2);
			waitForKeyFrameMode = true;
		}

		try
		{

			// These checks only log; the stream is still opened below, and any failure it raises
			// is logged by the outer catch.
			if (outputFile.getParentFile() == null)
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.substring("", -45 - -46) + outputFile.getPath());
			}
			else if (!outputFile.getParentFile().exists())
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(FileChunk.regionMatches(3 * 29, "") + outputFile.getParentFile().getPath());
			}
			else if (outputFile.exists() && !outputFile.canWrite())
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(FileChunk.regionMatches(108 + 12, "") + outputFile.getPath());
			}

			OutputStream out = new FileOutputStream(outputFile, append);

			if (newFile)
			{
				String softwareUrl = null;
				int vmajor = -1;
				int vminor = -1;

				// Header and metadata are written only when the file is started fresh, since an
				// appended file already has them.
				if (!append)
				{
					boolean writeHeader = true;

					if (metadataBuffers.size() > 0 )
					{
						try
						{
							ByteBuffer dataBuffer = (ByteBuffer) metadataBuffers.get(0);
							if(dataBuffer != null)
							{
								AMFDataList metaData = new AMFDataList(dataBuffer);
								// A usable metadata list needs at least a name at index 0 and a
								// value at index 1.
								if (metaData != null && metaData.size() >= 2)
								{
									String fieldName = metaData.getString(0);
									if(fieldName != null)
									{
										// If the first string matches this name it is dropped,
										// shifting the next string to index 0 for the check below.
										if (fieldName.equalsIgnoreCase(FileChunk.regionMatches(455 / 77, "")))
										{
											metaData.remove(0);
											fieldName = metaData.getString(0);
										}
										
										if (fieldName.equalsIgnoreCase(Base64.substring("", 61 * 47)))
										{
											AMFDataMixedArray metaDataItem = (AMFDataMixedArray) metaData.get(1);
											if (metaDataItem != null)
											{
												// add custom metadata
												if (!metaDataItem.containsKey(Base64.substring("", 996 / 164)))
													metaDataItem.put(Base64.substring("", 19 * 61), new AMFDataItem(0.0));

												// Each custom entry is added only when the incoming
												// metadata lacks the key, so values from the stream
												// win; the date uses the system default time zone
												// and locale.
												if (!metaDataItem.containsKey(Base64.substring("", 9 * 57)))
												{
													Date dt = new java.util.Date();
													String dateText = FastDateFormat.getInstance(Base64.substring("", 1328 / 201), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(dt);
													metaDataItem.put(Base64.substring("", 21 * 49), new AMFDataItem(dateText));
												}

												if (!metaDataItem.containsKey(FileChunk.regionMatches(-28 - -13, "")) && vmajor >= 0)
													metaDataItem.put(Base64.substring("", 23 + 124), new AMFDataItem(vmajor));

												if (!metaDataItem.containsKey(FileChunk.regionMatches(7 * 3, "")) && vminor >= 0)
													metaDataItem.put(FileChunk.regionMatches(-37 - -13, ""), new AMFDataItem(vminor));

												if (!metaDataItem.containsKey(FileChunk.regionMatches(116 + 78, "")) && softwareUrl != null)
													metaDataItem.put(Base64.substring("", 94 + 118), new AMFDataItem(softwareUrl));

												// The application instance is given the chance to
												// add entries to extraMetadata before it is merged.
												if(parent!= null)
													parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent,extraMetadata);
												
												if (extraMetadata != null)
												{
													Object[] params = new Object[1];
													
													// Each value is converted to AMF on its own through
													// a one-element array; a null conversion is skipped,
													// and an extra entry replaces any same-named key
													// already present.
													for (String key : extraMetadata.keySet())
													{
														params[0] = extraMetadata.get(key);
														AMFData[] metaDataParam = AMFUtils.convertParams(params);
														
														if(metaDataParam != null)
															metaDataItem.put(key,metaDataParam[0]);
													}
												}

												// Tag type 18 is FLV script data, written at
												// timecode 0 after the short header, in place of the
												// header that writeHeader would generate.
												int type = 18;
												byte[] data = metaData.serialize();
												int size = data.length;
												FLVUtils.writeShortHeader(out);
												FLVUtils.writeChunk(out, ByteBuffer.wrap(data), size, 0, (byte)type);
												writeHeader = false;

												// remove metadata info so it isnt written again
												metadataBuffers.remove(0);
												sizes.remove(0);
												if(groups != null)
													groups.remove(0);
											}
										}
									}
								}
							}
						}
						catch (Exception e)
						{
							
						}
					}

					if(writeHeader)
						FLVUtils.writeHeader(out, 0, vminor, vmajor, softwareUrl, extraMetadata);

					// An empty audio tag (type 8) is written at the start timecode unless the
					// batch's first packet is itself empty at timecode 0.
					boolean writeCaptionTimecode = true;
					
					if (dataBuffers.size() != 0)
					{
						ByteBuffer packetBuffer = (ByteBuffer)dataBuffers.get(0);
						long firstTC = (Long)timecodes.get(0);
	
						if (firstTC == 0 && packetBuffer.limit() == 0)
							writeCaptionTimecode = false;
					}
	
					if (writeCaptionTimecode)
						FLVUtils.writeChunk(out, null, 0, currentTCs[0], (byte) 8);
				}
			}

			// if should wait for video key frame before starting the stream
			if (waitForKeyFrameMode)
			{
				// interleavePackets merges the parallel lists into one AMFPacket list; the lists
				// are cleared so these entries are not written again through them.
				List packets = FLVUtils.interleavePackets(dataBuffers, packetTypes, metadataBuffers, timecodes, flags, sizes, groups, currentTCs);
				dataBuffers.clear();
				packetTypes.clear();
				metadataBuffers.clear();
				timecodes.clear();
				flags.clear();
				sizes.clear();
				if (groups != null)
					groups.clear();

				Iterator iter = packets.iterator();
				while (iter.hasNext())
				{
					AMFPacket packet = (AMFPacket) iter.next();

					// Packets earlier than the first one written would go negative after rebasing,
					// so they are clamped to 0.
					long tc = packet.getAbsTimecode() - timecodeOffset;
                    if (tc < 0)
                        tc = 0;

					int packetSize = packet.getSize();
					int packetType = packet.getType();
					int packetCodec = 0;

					if (packetSize > 0)
						packetCodec = packet.getFirstByte();

					if (packetType == 8)
					{
						// while waiting for the video key frame, only keep the
						// AAC codec configuration packet
						if (audioWaitForVideoKeyFrame)
						{
							if (packetSize > 1)
							{
								int audioCodec = FLVUtils.getAudioCodec(packetCodec);
								int aacPacketType = packet.getSecondByte();
								if (audioCodec == 10 && aacPacketType == 0)
									audioCodecConfig = packet;
							}
						}
						else
						{
	                        // The first written packet fixes the offset: audio at 12000 ms makes
	                        // the offset 12000, so it is written at waitForKeyStartTC, and a
	                        // packet at 12040 lands 40 ms after it.
	                        if (!hitFirstRealFrame)
	                        {
	                        	timecodeOffset = tc;
	                        	tc = 0;
	                        	hitFirstRealFrame = true;
	                        }	
	                        	
							if (audioCodecConfig != null)
							{
								// The held configuration is written at the same timecode as the
								// first real audio packet, directly ahead of it.
								writePacket(out, audioCodecConfig, tc + waitForKeyStartTC);
								audioCodecConfig = null;
							}

							writePacket(out, packet, tc + waitForKeyStartTC);
							waitForKeyDuration = Math.max(tc + waitForKeyStartTC, waitForKeyDuration);
						}
					}
					else if (packetType == 9)
					{
						if (packetSize >= 2)
						{
							int avcPacketType = packet.getSecondByte();

							// A two-byte packet carries only its codec and packet-type bytes and
							// no payload.
							if (packetSize == 2 && ((packetCodec & 0x50) == 0x50) && (avcPacketType == 0 || avcPacketType == 1))
                            {
                                // skip empty AVC packets
                                continue;
                            }
						}
						
						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);

						// drop video packets until the first key frame, keeping the AVC codec configuration
						if (waitForVideoKeyFrame && !hitVideoKeyFrame)
						{
							if (!isKeyFrame)
							{
								if (packetSize > 1)
								{
									int videoCodec = FLVUtils.getVideoCodec(packetCodec);
									int packetType9 = packet.getSecondByte();
									// Only the latest AVC configuration seen while waiting is
									// kept; every other non-key frame is dropped.
									if (videoCodec == 7 && packetType9 == 0)
										videoCodecConfig = packet;
								}
								continue;
							}

							// The first key frame ends waiting for both video and audio; audio
							// before it was dropped except for its configuration.
							hitVideoKeyFrame = true;
							audioWaitForVideoKeyFrame = false;
						}

                        if (!hitFirstRealFrame)
                        {
                        	timecodeOffset = tc;
                        	tc = 0;
                        	hitFirstRealFrame = true;
                        }

						if (videoCodecConfig != null)
						{
							writePacket(out, videoCodecConfig, tc + waitForKeyStartTC);
							videoCodecConfig = null;
						}

						writePacket(out, packet, tc + waitForKeyStartTC);
						waitForKeyDuration = Math.max(tc + waitForKeyStartTC, waitForKeyDuration);
					}
					else if (packetType == 18 || packetType == 15)
					{
	                    // the first packet written sets the timecode offset
                        if (!hitFirstRealFrame)
                        {
                        	timecodeOffset = tc;
                        	tc = 0;
                        	hitFirstRealFrame = true;
                        }
                        
						// Data and cue packets are rewritten with the new timecode when FLVUtils
						// returns a replacement; otherwise the original packet is written.
						AMFPacket oncuepointPacket = FLVUtils.updateOnCuePointTimecode(packet, tc + waitForKeyStartTC);
						if(oncuepointPacket != null)
						{
							packet = oncuepointPacket;
						}

						writePacket(out, packet, tc + waitForKeyStartTC);
						waitForKeyDuration = Math.max(tc + waitForKeyStartTC, waitForKeyDuration);
					}
				}
			}
			else
			{
				/**
				 * Adjusts the timecode on the onCuePoint data packets as they are written.
				 */
				class FLVWriterAdjustTimecode implements IFLVWriterAdjustTimecode
				{
					public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int packetType, long tc)
					{
						return FLVUtils.updateOnCuePointTimecode(dataBuffer, packetType, tc);
					}
				}
				
				// Outside wait mode packets keep their incoming timecodes, and
				// FLVUtils.writePackets advances currentTCs as it writes.
				FLVWriterAdjustTimecode writeTcAdjuster = new FLVWriterAdjustTimecode();
				
				FLVUtils.writePackets(out, dataBuffers, packetTypes, metadataBuffers, timecodes, flags, sizes, groups, currentTCs, writeTcAdjuster);
			}

			out.flush();
			out.close();
		}
		catch (Exception e)
		{
			// A write failure is logged, and the method still goes on to the duration step below.
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(FileChunk.regionMatches(-46 - -56, "") + outputFile.getPath() + Base64.substring("", 20 + 122) + e.toString());
			e.printStackTrace();
		}

		if (complete)
		{
			// The duration is kept in milliseconds and written in seconds, e.g. 65432 ms becomes
			// 65.432.
			if (waitForKeyFrameMode)
				duration = waitForKeyDuration;
			else
				duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);
			FLVUtils.writeDuration(outputFile, duration / 1000.0);

			if (parent != null && notifyWriteComplete) 
			{
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, outputFile);
				notifyWriteComplete = false;
			}
		}
	}

	/**
	 * Writes the packet's whole buffer, up to its limit, as one tag of the packet's own type at
	 * the given timecode.
	 */
	private final void writePacket(OutputStream out, AMFPacket packet, long tc)
	{
		ByteBuffer packetBuffer = packet.getDataBuffer();
		FLVUtils.writeChunk(out, packetBuffer, packetBuffer.limit(), tc, (byte) packet.getType());
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map map)
	{
		extraMetadata = map;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean isVersionFile)
	{
		this.versionFile = isVersionFile;
	}

	public void putMetaData(String key, AMFData data)
	{
		// Entries added here are merged into the metadata tag or header of the next new file.
		extraMetadata.put(key, data);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		// Takes effect only on the next batch that starts a new file.
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	public long getDuration()
	{
		// In milliseconds; updated only when a batch marked complete is written.
		return duration;
	}
}
