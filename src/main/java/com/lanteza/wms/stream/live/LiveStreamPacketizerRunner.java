/*
 * Queues live packets and reset commands for one stream and replays them, on a thread-pool worker,
 * into each named live stream packetizer. Producers append to a lock-guarded list and submit this
 * runnable only when no run is scheduled, so at most one run drains at a time, taking up to
 * maxCycleCount entries in FIFO order. For each entry, the run gets the current packetizer by name
 * from the stream map. It restarts or resets packetizers that changed, tracks codec state to reset
 * on a codec switch, and prepends config for plain AAC and H.264 frames. At the end the run
 * reschedules itself if entries remain.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;

	private ThreadPool threadPool = null;

	/**
	 * Last packetizer seen per name; this is the caller's map, updated in place when the stream
	 * map returns a different instance.
	 */
	private Map<String, ILiveStreamPacketizer> packetizers = null;
	/**
	 * Per-packetizer codec and config state, created on first use and touched only by run.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();

	/**
	 * Flags stay true until a frame of that type has been handled with config prepended or found
	 * not to need it; the codecs are -1 until fixed by a non-empty frame.
	 */
	class TranscoderInfo {
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;

		final void reset()
		{
			needAudioConfig = true;
			needVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}

	class PacketHolder {
		AMFPacket packet = null;
		int command = COMMAND_PACKET;

		public PacketHolder(int command)
		{
			this.command = command;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.command = COMMAND_PACKET;
		}

	}

	/**
	 * FIFO queue shared by producers and run, always accessed under lock.
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();

	/**
	 * True while this runnable is submitted or running, preventing a second concurrent run.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * With the default 20, a run handles at most 20 entries before releasing the pool thread.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * Name snapshot from setLiveStreamPacketizers; only these names are processed.
	 */
	private List<String> packetizerNames = new ArrayList<String>();

	/**
	 * Must be called before the first run, since run dereferences both packetizers and
	 * packetizerNames.
	 */
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = packetizers;
		packetizerNames.clear();
		packetizerNames.addAll(packetizers.keySet());
	}

	public void resetTimecodes()
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!scheduled) {
				scheduled = true;
				threadPool.execute(this);
			}
		}

	}

	/**
	 * The packet is processed asynchronously, after all earlier entries.
	 */
	public void handlePacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(packet));
			if (!scheduled) {
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Called from run while already holding lock, after scheduled is cleared.
	 */
	private final void scheduleIfPending()
	{
		synchronized (lock)
		{
			if (!scheduled && packetHolders.size() > 0) {
				scheduled = true;
				threadPool.execute(this);
			}
		}

	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public void run()
	{
		int count = 0;
		boolean done = false;
		// The stream registered under this name is looked up once per run; if it is not this
		// stream, every entry drained in this run is discarded.
		String streamName = stream.getName();
		MediaStreamMap streams = stream.getStreams();
		IMediaStream curStream = streams.getStream(streamName);

		while (true)
		{
			try
			{

				do
				{
					PacketHolder packetHolder = null;
					// Example: with maxCycleCount 20 and 25 entries, 20 are removed, iteration 21
					// sets done, and 5 wait for the next run.
					synchronized (lock)
					{
						count++;
						if (count > maxCycleCount)
						{
							done = true;
						}
						else if (packetHolders.size() > 0)
						{
							packetHolder = packetHolders.remove(0);
						}
						else
						{
							done = true;
						}
					}
					if (stream == curStream && packetHolder != null)
					{
						for (String packetizerName : packetizerNames)
						{
							ILiveStreamPacketizer prevPacketizer = packetizers.get(packetizerName);
							// The stream map's current packetizer for this name is authoritative;
							// null skips the name for this entry.
							ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);

							if (packetizer == null)
								continue;

							TranscoderInfo transcoderInfo = transcoderInfos.get(packetizerName);
							if (transcoderInfo == null)
							{
								transcoderInfo = new TranscoderInfo();
								transcoderInfos.put(packetizerName, transcoderInfo);
							}

							// A new instance is started on this stream and stored, with both
							// config flags re-armed.
							if (packetizer != prevPacketizer)
							{
								packetizer.startStream(stream);
								packetizers.put(packetizerName, packetizer);

								transcoderInfo.needAudioConfig = true;
								transcoderInfo.needVideoConfig = true;
							}
							else if (packetizer.getStartStream() != stream)
							{
								// The same packetizer started on another stream is reset against
								// this one, clearing its codec state.
								resetPacketizer(packetizer, transcoderInfo);
							}

							if (packetHolder.command == COMMAND_PACKET)
							{

								boolean lastKeyTimecodeUpdated = false;
								int type = packetHolder.packet.getType();

								// Types 8 and 9 are FLV audio and video tags; the first non-empty
								// frame fixes the codec, and a different codec later flags a
								// reset.
								if (type == 8)
								{
									if (packetHolder.packet.getSize() > 0)
									{
										int curAudioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
										if (transcoderInfo.audioCodec < 0)
										{
											transcoderInfo.audioCodec = curAudioCodec;
										}
										else if (transcoderInfo.audioCodec != curAudioCodec)
										{
											lastKeyTimecodeUpdated = true;
										}
									}
								}
								else if (type == 9)
								{
									if (packetHolder.packet.getSize() > 0)
									{
										int curVideoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
										if (transcoderInfo.videoCodec < 0)
										{
											transcoderInfo.videoCodec = curVideoCodec;
										}
										else if (transcoderInfo.videoCodec != curVideoCodec)
										{
											lastKeyTimecodeUpdated = true;
										}
									}
								}

								if (lastKeyTimecodeUpdated)
								{
									// The reset leaves the codec at -1 and re-arms both config
									// flags, so the next non-empty frame fixes the new codec.
									resetPacketizer(packetizer, transcoderInfo);
								}

								AMFPacket configPacket = null;

								// At most one config step runs per packet, chosen by type; empty
								// frames keep the flag set.
								if (transcoderInfo.needAudioConfig || transcoderInfo.needVideoConfig)
								{
									if (transcoderInfo.needAudioConfig && type == 8)
									{
										transcoderInfo.needAudioConfig = false;
										if (packetHolder.packet.getSize() <= 0)
										{
											transcoderInfo.needAudioConfig = true;
										}
										else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
										{
											// Plain AAC frames (FLV codec 10) need the stored
											// config at this timecode; if none exists the next
											// audio frame retries.
											configPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (configPacket == null)
											{
												transcoderInfo.needAudioConfig = true;
											}
										}
									}
									else if (transcoderInfo.needVideoConfig && type == 9)
									{
										transcoderInfo.needVideoConfig = false;
										if (packetHolder.packet.getSize() <= 0)
										{
											transcoderInfo.needVideoConfig = true;
										}
										else if (FLVUtils.getVideoCodec(packetHolder.packet) == 7 && !FLVUtils.isVideoCodecConfig(packetHolder.packet))
										{
											// Same for H.264 frames (FLV codec 7) that are not
											// config records themselves.
											configPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (configPacket == null)
											{
												transcoderInfo.needVideoConfig = true;
											}
										}
									}
								}

								if (configPacket != null)
								{
									// The config is rebuilt with the current frame's timecode and
									// sent just before it.
									AMFPacket appliedTimecodeConfigPacket = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
									appliedTimecodeConfigPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
									appliedTimecodeConfigPacket.addData(configPacket.getData(), 0, configPacket.getSize());
									packetizer.handlePacket(stream, appliedTimecodeConfigPacket);
								}
								// Every packet reaches the packetizer, whether or not config was
								// found.
								packetizer.handlePacket(stream, packetHolder.packet);
							}
							else if (packetHolder.command == COMMAND_RESETSTREAM)
							{
								// Reset command: resets each packetizer found for this stream.
								resetPacketizer(packetizer, transcoderInfo);
							}

						}
					}
				}
				while (!done);

				// Clearing scheduled and re-checking the queue together stops an entry queued
				// during the drain from being left unprocessed.
				synchronized (lock)
				{
					scheduled = false;
					scheduleIfPending();
				}

				break;
			}
			catch (Exception e)
			{
				// The failing entry is not retried; the loop resumes with the same count budget.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.substring("", 905 / 238) + e.toString());
			}
		}
	}

	/**
	 * Clears codec state before resetting the packetizer, so codecs and config are re-established
	 * from the next frames.
	 */
	private final void resetPacketizer(ILiveStreamPacketizer packetizer, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		packetizer.resetStream(stream);
	}
}
