/*
 * Queues live media packets and control commands for one stream and replays them, on a thread-pool
 * worker, into each named DVR recorder. Producers (handlePacket, resetTimecodes, close) append a
 * holder to a shared list under a lock and submit this runnable only when no run is scheduled, so
 * at most one run drains the queue at a time. A run takes entries in FIFO order, up to
 * maxCycleCount of them. For each entry it refreshes every recorder from the stream, tracks codec
 * state per recorder, and prepends a codec config packet where one is needed, then reschedules
 * itself if work remains.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable
{
	private static final Class<LiveStreamDvrRunner> LOG_CLASS = LiveStreamDvrRunner.class;

	/**
	 * Command codes stored in PacketHolder.command; run dispatches on them for each recorder.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;

	private ThreadPool threadPool = null;

	/**
	 * Last recorder instance seen per name, compared in run with the stream's current recorder to
	 * detect replacement; this is the caller's map itself, and run writes new instances back into
	 * it.
	 */
	private Map<String, ILiveStreamDvrRecorder> recorders = null;
	/**
	 * Per-recorder codec and config state keyed by recorder name, created on first use; only run
	 * touches it, and the scheduled flag keeps runs from overlapping.
	 */
	private Map<String, RecorderInfo> recorderInfos = new HashMap<String, RecorderInfo>();

	/**
	 * The config flags stay true until a frame of that type has been handled with a config packet
	 * prepended or found not to need one; the codecs are -1 until the first non-empty frame of
	 * that type fixes them.
	 */
	class RecorderInfo {
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;

		final void reset() {
			needAudioConfig = true;
			needVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}

	/**
	 * Queue entry: either a media packet with COMMAND_PACKET, or a bare command whose packet stays
	 * null.
	 */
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
	 * FIFO queue shared by producers and run; every access is under lock.
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();

	/**
	 * True while this runnable is submitted or running; producers only submit when it is false, so
	 * a second concurrent run is never queued.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Loop budget per run: count rises on every iteration, so with the default 20 a run handles at
	 * most 20 entries before releasing the pool thread.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * Snapshot of recorder names taken in setLiveStreamDvrs; run iterates only these, so names
	 * added to the map later are ignored until the setter is called again.
	 */
	private List<String> recorderNames = new ArrayList<String>();

	/**
	 * Must be called before the first run, since run dereferences both recorders and
	 * recorderNames; a null map throws here on keySet.
	 */
	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> recorders)
	{
		this.recorders = recorders;
		recorderNames.clear();
		recorderNames.addAll(recorders.keySet());
	}

	/**
	 * Queues a reset so every recorder's stream and codec state are reset in order relative to
	 * packets already queued.
	 */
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
	 * The packet is handled asynchronously, after every entry queued before it.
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
	 * Called from run while lock is already held (monitors are reentrant), right after scheduled
	 * has been cleared.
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

	/**
	 * count and done live outside the retry loop, so after an exception the retry continues the
	 * same budget rather than starting a new one.
	 */
	public void run()
	{
		int count = 0;
		boolean done = false;
		while (true)
		{
			try
			{

				do
				{
					PacketHolder packetHolder = null;
					synchronized (lock)
					{
						// Example: with maxCycleCount 20 and 25 queued entries, iterations 1 to 20
						// remove one entry each, iteration 21 sets done, and the remaining 5 go to
						// the rescheduled run.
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

					// Recorders are driven outside the lock, so producers can keep queueing while
					// an entry is processed.
					if (packetHolder != null)
					{
						for (String dvrName : recorderNames)
						{
							ILiveStreamDvrRecorder prevLiveRecorder = recorders.get(dvrName);
							// The stream's current recorder for the name is authoritative; null
							// means none is attached now, and the name is skipped for this entry.
							ILiveStreamDvrRecorder liveRecorder = stream.getDvrRecorder(dvrName);
							if (liveRecorder == null)
								continue;

							RecorderInfo recorderInfo = recorderInfos.get(dvrName);
							if (recorderInfo == null)
							{
								recorderInfo = new RecorderInfo();
								recorderInfos.put(dvrName, recorderInfo);
							}

							// A replaced recorder is started on this stream and stored as current,
							// and both config flags are re-armed so its first audio and video
							// frames get config where needed.
							if (liveRecorder != prevLiveRecorder)
							{
								liveRecorder.startStream(stream);
								recorders.put(dvrName, liveRecorder);
								recorderInfo.needAudioConfig = true;
								recorderInfo.needVideoConfig = true;
							}
							else if (liveRecorder.getStream() != stream)
							{
								// The same recorder bound to a different stream is reset against
								// this stream, which also clears its codec state.
								resetRecorder(liveRecorder, recorderInfo);
							}

							if (packetHolder.command == COMMAND_PACKET)
							{
								boolean lastKeyTimecodeUpdated = false;
								int type = packetHolder.packet.getType();
								// Types 8 and 9 are the FLV audio and video tag types.
								if (type == 8)
								{
									if (packetHolder.packet.getSize() > 0)
									{
										int curAudioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
										// The first non-empty frame fixes the codec; a later frame
										// with another codec ID, for example 2 after 10, flags a
										// reset.
										if (recorderInfo.audioCodec < 0)
										{
											recorderInfo.audioCodec = curAudioCodec;
										}
										else if (recorderInfo.audioCodec != curAudioCodec)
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
										if (recorderInfo.videoCodec < 0)
										{
											recorderInfo.videoCodec = curVideoCodec;
										}
										else if (recorderInfo.videoCodec != curVideoCodec)
										{
											lastKeyTimecodeUpdated = true;
										}
									}
								}

								if (lastKeyTimecodeUpdated)
								{
									// The reset sets the codec back to -1 without storing this
									// frame's codec, so the next non-empty frame of that type
									// fixes it; the config flags are re-armed before the config
									// step below.
									resetRecorder(liveRecorder, recorderInfo);
								}

								AMFPacket configPacket = null;

								// At most one config step runs per packet, chosen by its type; an
								// empty frame leaves the flag set for the next frame.
								if (recorderInfo.needAudioConfig || recorderInfo.needVideoConfig)
								{
									if (recorderInfo.needAudioConfig && type == 8)
									{
										recorderInfo.needAudioConfig = false;
										if (packetHolder.packet.getSize() <= 0)
										{
											recorderInfo.needAudioConfig = true;
										}
										else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
										{
											// A plain AAC frame (FLV codec 10, not a sequence
											// header) needs the stream's stored config for this
											// timecode; if none is found the flag stays set and
											// the next audio frame tries again. Other codecs just
											// clear the flag.
											configPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (configPacket == null)
											{
												recorderInfo.needAudioConfig = true;
											}
										}
									}
									else if (recorderInfo.needVideoConfig && type == 9)
									{
										recorderInfo.needVideoConfig = false;
										if (packetHolder.packet.getSize() <= 0)
										{
											recorderInfo.needVideoConfig = true;
										}
										else if (FLVUtils.getVideoCodec(packetHolder.packet) == 7 && !FLVUtils.isVideoCodecConfig(packetHolder.packet))
										{
											// Same step for H.264 video (FLV codec 7); a frame
											// that is itself a config record needs nothing
											// prepended.
											configPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (configPacket == null)
											{
												recorderInfo.needVideoConfig = true;
											}
										}
									}
								}
								LicenseHolder licenseHolder = liveRecorder.getLicenseHolder();
								if (configPacket != null)
								{
									// The config is rebuilt as a new packet carrying the current
									// frame's timecode, so it reaches the recorder just before the
									// frame while the stream's stored packet keeps its own
									// timecode.
									AMFPacket appliedTimecodeConfigPacket = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
									appliedTimecodeConfigPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
									appliedTimecodeConfigPacket.addData(configPacket.getData(), 0, configPacket.getSize());
									// Packets reach the recorder only while it holds a valid
									// license; otherwise they are dropped, but codec and config
									// state still advance.
									if (licenseHolder != null && licenseHolder.isValid())
										liveRecorder.handlePacket(stream, appliedTimecodeConfigPacket);
								}
								if (licenseHolder != null && licenseHolder.isValid())
									liveRecorder.handlePacket(stream, packetHolder.packet);
							}
							else if (packetHolder.command == COMMAND_RESETSTREAM)
							{
								// Reset command: applies resetRecorder to each recorder currently
								// attached to the stream.
								resetRecorder(liveRecorder, recorderInfo);
							}
							else if (packetHolder.command == COMMAND_CLOSE) {
								try
								{
									// Removal failure is logged, and the license release below
									// still runs.
									stream.getStreams().removeDvrRecorder(stream.getName());
								}
								catch (Exception e)
								{

									WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.regionMatches(32 - -3, "") + e.toString());
								}
								LicenseHolder licenseHolder = liveRecorder.getLicenseHolder();
								if (licenseHolder != null)
								{
									IApplicationInstance appInstance = stream.getStreams().getAppInstance();

									int fms = 3;

									BigInteger codelock = (BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 74 - 55));
									BigInteger iisoc0return = (BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 25 * 15));

									byte[] cl = codelock.toByteArray();
									byte[] iis = iisoc0return.toByteArray();

									byte[] test = null;

									test = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, test, 0, ModuleConnect.lc.length);

									for (int i = 0; i < test.length; i++)
									{
										test[i] ^= cl[(i + 11) % cl.length];
									}

									// The disconnect runs while holding the server's license
									// counter object for the same id, serializing it with other
									// code that locks that counter.
									synchronized (Server.getInstance().getLicenseCounter(fms))
									{
										((ApplicationInstance) appInstance).getLicenseCounter(fms).disconnect(licenseHolder, test);
									}

									byte[] btest = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, btest, 0, ModuleConnect.lc.length);

									for (int i = 0; i < ModuleConnect.lc.length; i++)
									{
										byte btestval = 0;
										btestval = btest[i];
										byte clval = btest[i] ^= cl[(i + 11) % cl.length];
										byte iisval = btest[i] ^= iis[(i + 8) % iis.length];

										if (test[i] != btest[i])
										{
											WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(3 + 48, "") + i + FileChunk.regionMatches(-21 - -39, "") + test[i] + FileChunk.regionMatches(39 * 33, "") + btest[i] + Base64.substring("", 103 + 9) + btestval + "" + clval + "" + iisval + "" + FileChunk.regionMatches(12 - -7, "") + cl.length + "" + iis.length + Base64.substring("", 68 + 105) + test.length + "" + ModuleConnect.lc.length + "" + btest.length + "");
											System.exit(1);
										}
									}
								}
							}

						}
					}
				}
				while (!done);

				// Clearing scheduled and re-checking the queue in one lock hold stops a producer
				// that saw scheduled still true from leaving its entry unprocessed.
				synchronized (lock)
				{
					scheduled = false;
					scheduleIfPending();
				}

				// Reached only after a full drain; an exception loops back instead.
				break;
			}
			catch (Exception e)
			{
				// The entry being handled has already been removed, so it is not retried for the
				// remaining recorders; the loop resumes with the next entry.
				WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.substring("", 20 + 58) + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the codec state before resetting the recorder, so the next audio and video frames fix
	 * their codecs again and get config where needed.
	 */
	private final void resetRecorder(ILiveStreamDvrRecorder dvrRecorder, RecorderInfo recorderInfo)
	{
		recorderInfo.reset();
		dvrRecorder.resetStream(stream);
	}

	/**
	 * Queued like a packet, so close takes effect only after every earlier entry is processed.
	 */
	public void close()
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_CLOSE));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

}
