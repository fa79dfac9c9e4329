/*
 * Delivers queued media packets, metadata, timecode resets, close and shutdown commands to a set
 * of named live transcoders on a thread pool, in arrival order and off the caller's thread.
 * Producer methods append a holder to one lock-guarded queue and submit this runner only when it
 * is not already scheduled. run drains up to maxCycleCount holders, then clears the flag and
 * resubmits itself if work remains. Per transcoder, a TranscoderInfo records the first codec seen
 * and whether stored codec config must still be injected. Transcoder calls happen only while its
 * license holder is valid.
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
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{

	/**
	 * Command codes kept in PacketHolder.type; run picks its branch from them.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;

	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamTranscoder> transcoders = null;
	/**
	 * Per-name codec state, created lazily in run; the scheduled flag keeps runs started through
	 * this class from overlapping, so it is touched by one thread at a time.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();

	/**
	 * FIFO of pending work guarded by lock; run always takes index 0.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();

	/**
	 * True from submission to the thread pool until the final block of run, so a second run is
	 * never submitted while one is pending or active.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Caps how many holders one run processes; leftovers are picked up by the resubmission at the
	 * end of run.
	 */
	private int maxCycleCount = 20;

	private IMediaStream stream = null;
	/**
	 * Names copied in setLiveStreamTranscoders; run looks each one up on the stream and skips
	 * names with no transcoder.
	 */
	private List<String> transcoderNames = new ArrayList<String>();

	/**
	 * One queued unit of work; packet stays null for reset, close and shutdown commands.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean useAbsTC = false;
		int type = COMMAND_PACKET;

		public PacketHolder(int type)
		{
			this.type = type;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}
		/**
		 * Metadata holder; timecode and useAbsTC are passed unchanged to the transcoder's
		 * handleOnMetadata.
		 */
		public PacketHolder(AMFPacket packet, long timecode, boolean useAbsTC)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.useAbsTC = useAbsTC;
			this.type = COMMAND_ONMETADATA;
		}
	}

	/**
	 * A codec of -1 means none seen yet; the pending flags stay true until config has been handled
	 * for that media type.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			audioConfigPending = true;
			videoConfigPending = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}
	
	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	/**
	 * Replaces the whole name list; transcoders already tracked in transcoderInfos keep their
	 * state.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> transcoders)
	{
		this.transcoders = transcoders;
		transcoderNames.clear();
		transcoderNames.addAll(transcoders.keySet());
	}

	/**
	 * Like every producer here, enqueues and submits only when nothing is scheduled, so many calls
	 * made before the run starts share one execution.
	 */
	public void resetTimecodes()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public void handleOnMetadata(AMFPacket packet, long timecode, boolean useAbsTC)
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(packet, timecode, useAbsTC));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(packet));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public void close()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}
	
	public void shutdown()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Resubmits only when holders remain, such as those left when run hit its cycle cap.
	 */
	private final void scheduleIfPending()
	{
		synchronized (lock)
		{
			if (!scheduled && packetQueue.size() > 0)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	/**
	 * Read by run on each cycle count check.
	 */
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public void run()
	{
		// Counted per run, so the cap applies to each submission separately.
		int cycleCount = 0;
		boolean exitRunner = false;
		stream.getName();
		stream.getStreams();
		do
		{
			try
			{
				PacketHolder packetHolder = null;
				int queueSize = 0;
				synchronized (lock)
				{
					// With maxCycleCount 20, cycles 1 to 20 each remove one holder and cycle 21
					// exits without removing one, leaving the rest for the resubmission.
					cycleCount++;
					if (cycleCount > maxCycleCount)
					{
						exitRunner = true;
					}
					else if ((queueSize = packetQueue.size()) > 0)
					{
						packetHolder = packetQueue.remove(0);
					}
					else
					{
						exitRunner = true;
					}
				}

				// In a do-while, continue jumps to the exit test, and exitRunner is already set
				// whenever no holder was taken, so this ends the loop.
				if (packetHolder == null)
					continue;

				for (String name : transcoderNames)
				{
					ILiveStreamTranscoder transcoder = stream.getLiveStreamTranscoder(name);
					if (transcoder == null)
						continue;

					TranscoderInfo tci = transcoderInfos.get(name);
					if (tci == null)
					{
						tci = new TranscoderInfo();
						transcoderInfos.put(name, tci);
					}
					
					// Each holder goes to every transcoder in name order before the next holder is
					// taken.
					if (packetHolder.type == COMMAND_PACKET)
					{
						int type = packetHolder.packet.getType();
						
						boolean resetTranscoder = false;
						// 8: audio
						if(type == 8)
						{
							// Empty packets neither set nor change the recorded codec.
							if(packetHolder.packet.getSize() > 0)
							{
								int currentCodec = FLVUtils.getAudioCodec(packetHolder.packet);
								// The first non-empty packet fixes the codec; a later different
								// one triggers a reset, which clears both codecs, so the next
								// non-empty packet of each type records again.
								if(tci.audioCodec < 0)
									tci.audioCodec = currentCodec;
								else if(tci.audioCodec != currentCodec)
									resetTranscoder = true;
							}
						}
						// 9: video
						else if (type == 9)
						{
							if(packetHolder.packet.getSize() > 0)
							{
								int currentCodec = FLVUtils.getVideoCodec(packetHolder.packet);
								if(tci.videoCodec < 0)
									tci.videoCodec = currentCodec;
								else if(tci.videoCodec != currentCodec)
									resetTranscoder = true;
							}
						}
						
						// The reset also sets both pending flags, so the config check below runs
						// for this same packet.
						if(resetTranscoder)
							resetTranscoder(transcoder, tci);
						
						AMFPacket codecConfigPacket = null;
						// The flag is cleared first and set back when nothing could be sent, so an
						// empty packet or a missing stored config retries on the next packet of
						// that type; a non-AAC or already-config packet clears it for good.
						if (tci.audioConfigPending || tci.videoConfigPending)
						{
							if (tci.audioConfigPending && type == 8)
							{
								tci.audioConfigPending = false;
								if(packetHolder.packet.getSize() <= 0)
									tci.audioConfigPending = true;
								// 10: AAC
								else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10
										&& !FLVUtils.isAudioCodecConfig(packetHolder.packet))
								{
									// Stored config is looked up by the current packet's absolute
									// timecode.
									codecConfigPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
									if (codecConfigPacket == null)
										tci.audioConfigPending = true;
								}
							}
							else if (tci.videoConfigPending && type == 9)
							{
								tci.videoConfigPending = false;
								if(packetHolder.packet.getSize() <= 0)
									tci.videoConfigPending = true;
								// 7: H.264
								else if (FLVUtils.getVideoCodec(packetHolder.packet) == 7
										&& !FLVUtils.isVideoCodecConfig(packetHolder.packet))
								{
									codecConfigPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
									if (codecConfigPacket == null)
										tci.videoConfigPending = true;
								}
							}
						}

						LicenseHolder li = transcoder.getLicenseHolder();

						// The config copy is sent just before the frame it belongs to and carries
						// that frame's timecode; setting it on a new packet leaves the stored
						// packet's timecode untouched.
						if (codecConfigPacket != null)
						{
							AMFPacket newPacket = new AMFPacket(codecConfigPacket.getType(), codecConfigPacket.getSrc(), codecConfigPacket.getSize());
							newPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
							newPacket.addData(codecConfigPacket.getData(), 0, codecConfigPacket.getSize());
							if (li != null && li.isValid())
								transcoder.handlePacket(stream, newPacket);
						}

						// With a null or invalid license the packet is dropped for this
						// transcoder, though the codec tracking above has already run.
						if (li != null && li.isValid())
							transcoder.handlePacket(stream, packetHolder.packet);
					}
					else if(packetHolder.type == COMMAND_ONMETADATA)
					{
						LicenseHolder li = transcoder.getLicenseHolder();
						if (li != null && li.isValid())
							transcoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.useAbsTC);
					}
					else if(packetHolder.type == COMMAND_RESETSTREAM)
					{
						resetTranscoder(transcoder, tci);
					}
					else if (packetHolder.type == COMMAND_CLOSE)
					{
						try
						{
							// Clearing tracking state makes a reopened stream detect codecs and
							// inject config again; an exception here is logged and the remaining
							// transcoders still get the command.
							tci.reset();
							LicenseHolder li = transcoder.getLicenseHolder();
							if (li != null && li.isValid())
								transcoder.close(stream);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(
									FileChunk.regionMatches(344 / 96, "OmscT|{oja]ol{tfznpdEmwt~n3ljnZaokvcZ2)") + e.toString());
						}
					}
					else if (packetHolder.type == COMMAND_SHUTDOWN)
					{
						try
						{
							// The destroy notification follows transcoder.shutdown and, like it,
							// only runs with a valid license.
							tci.reset();
							LicenseHolder li = transcoder.getLicenseHolder();
							if (li != null && li.isValid())
							{
								transcoder.shutdown(stream);
								stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(transcoder, stream);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(
									FileChunk.regionMatches(504 / 74, "Jn~lY\u007f~hob@pqxqa\u007fm}kHnrs{m.swm_vnr|me|bP4/") + e.toString());
						}

						LicenseHolder li = transcoder.getLicenseHolder();
						if (li != null)
						{
							// release the license count for this transcoder and verify the key bytes
							try
							{
								// Any exception in this block is swallowed, so shutdown always
								// goes on to the unregister step.
								IApplicationInstance appInstance = stream.getStreams().getAppInstance();

								int licenseTypeIndex = 1;

								BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.substring("v4", 756 / 178));
								BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.substring(",m", 88 + 38));

								byte[] b1 = bi1.toByteArray();
								byte[] b2 = bi2.toByteArray();

								byte[] tempBytes = null;

								byte[] tempBytes1 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, tempBytes1, 0, ModuleConnect.lc.length);
								for (int i1 = 0; i1 < tempBytes1.length; i1++)
								{
									int i = i1 + 11;
									tempBytes1[i1] = (byte) (tempBytes1[i1] ^ b1[i % b1.length]);
								}

								// The server-wide counter object is the monitor, while disconnect
								// is called on the application instance's counter of the same
								// index.
								synchronized (Server.getInstance().getLicenseCounter(licenseTypeIndex))
								{
									tempBytes = tempBytes1;
									((ApplicationInstance) appInstance).getLicenseCounter(licenseTypeIndex).disconnect(li, tempBytes1);
								}

								tempBytes1 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, tempBytes1, 0, ModuleConnect.lc.length);
								for (int i1 = 0; i1 < tempBytes1.length; i1++)
								{
									int i = i1 + 11;
									byte original = tempBytes1[i1];
									tempBytes1[i1] = (byte) (tempBytes1[i1] ^ b1[i % b1.length]);
									byte firstPass = tempBytes1[i1];
									tempBytes1[i1] = (byte) (tempBytes1[i1] ^ b2[(i1 + 8) % b2.length]);
									byte secondPass = tempBytes1[i1];
									if (tempBytes[i1] != tempBytes1[i1])
									{
										WMSLoggerFactory.getLogger(null).error(
												FileChunk.regionMatches(63 * 3, "\u007f\u007fv,\r\u0010\u0018") + i1 + Base64.substring("J\"", 52 - -3) + tempBytes[i1]
														+ Base64.substring("4+", 63 - 10) + tempBytes1[i1]
														+ FileChunk.regionMatches(21 * 43, "' ") + original + ":" + firstPass + ":" + secondPass + ")"
														+ FileChunk.regionMatches(750 / 157, "$-") + b1.length + ":" + b2.length
														+ FileChunk.regionMatches(92 - 22, "og`") + tempBytes.length + ":" + ModuleConnect.lc.length + ":" + tempBytes1.length + ")");
										System.exit(1);
									}
								}
							}
							catch (Exception e)
							{}
						}

						// unregister the transcoder from the server and verify the key bytes
						try
						{
							BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.regionMatches(5 + 107, "\"`"));
							BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.substring("e*", 37 * 43));

							byte[] b1 = bi1.toByteArray();
							byte[] b2 = bi2.toByteArray();

							byte[] tempBytes1 = new byte[ModuleConnect.lc.length];
							System.arraycopy(ModuleConnect.lc, 0, tempBytes1, 0, ModuleConnect.lc.length);
							for (int j1 = 0; j1 < tempBytes1.length; j1++)
							{
								int j = j1 + 11;
								tempBytes1[j1] = (byte) (tempBytes1[j1] ^ b1[j % b1.length]);
							}

							// Runs for every transcoder on shutdown, whatever its license state;
							// exceptions are swallowed.
							Server.getInstance().unregisterLiveStreamTranscoder(transcoder, tempBytes1);
							if (tempBytes1 == null)
								continue;

							byte[] test = tempBytes1;

							tempBytes1 = new byte[ModuleConnect.lc.length];
							System.arraycopy(ModuleConnect.lc, 0, tempBytes1, 0, ModuleConnect.lc.length);
							for (int j1 = 0; j1 < tempBytes1.length; j1++)
							{
								int j = j1 + 11;
								tempBytes1[j1] = (byte) (tempBytes1[j1] ^ b1[j % b1.length]);
								tempBytes1[j1] = (byte) (tempBytes1[j1] ^ b2[(j1 + 13) % b2.length]);
								if (tempBytes1[j1] != test[j1])
								{
									WMSLoggerFactory.getLogger(LiveReceiver.class).error(
											FileChunk.regionMatches(9 + 3, "`dmj~bwFzgspqjn~nIl~nral``t'mqc\u007f6") + test[j1] + ":" + tempBytes1[j1]);
									System.exit(1);
								}
							}
						}
						catch (Exception e)
						{}
					}
				}
			}
			catch (Exception e)
			{
				// A failing holder is logged and the loop goes on with the next one, so one bad
				// packet does not stall the queue.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(
						FileChunk.regionMatches(377 / 84, "Hlpb[}xnm`^nszwg}oseJltuyo0muo8#") + e.toString());
			}
		}while(!exitRunner);

		// Clearing the flag and checking the queue under the same lock means a holder added after
		// the last dequeue is never left without a scheduled run.
		synchronized (lock)
		{
			scheduled = false;
			scheduleIfPending();
		}
	}

	/**
	 * Tracking state is always cleared, but resetStream reaches the transcoder only with a valid
	 * license.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder transcoder, TranscoderInfo tci)
	{
		tci.reset();
		LicenseHolder li = transcoder.getLicenseHolder();
		if (li != null && li.isValid())
			transcoder.resetStream(stream);
	}
	
}
