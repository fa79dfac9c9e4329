/*
 * Pulls a ShoutCast-style MP3 or AAC audio feed over a network session and republishes it as a
 * server-side live stream. init creates and publishes a clientless stream, then resolves the
 * stream name to a source URL, which schedules a Reconnector on the vhost thread pool to open the
 * session. Bytes from the session arrive in onData and go to a ShoutCastDecoder, which calls back
 * into FrameReceiver. FrameReceiver stamps audio frames with sample-derived timecodes and turns
 * metadata maps into AMF data packets, all under the inherited lock. MetaDataProvider replays the
 * stored header and recent metadata to players that join late. A separate reconnectLock guards the
 * reconnect and watchdog flags, so a watchdog pass and a reconnect attempt never run at the same
 * time.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Relies on MediaCaster for lock, the current stream, the session list and the timeout bookkeeping
 * fields. It passes itself to the session handler and the decoder as both data receiver and
 * metadata listener.
 */
public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	/**
	 * Built lazily in onData. connectSession sets it back to null, so each new connection starts
	 * with a fresh decoder.
	 */
	private ShoutCastDecoder              decoder         = null;
	/**
	 * Survives decoder replacement. Only resetStream clears it, which restarts frame timing from
	 * zero.
	 */
	private FrameReceiver                 frameReceiver   = null;
	
	private ShoutCastURL                  sourceUrl       = null;
	/**
	 * When non-null, connectSession connects here instead of sourceUrl. disconnectSession clears
	 * it.
	 */
	private ShoutCastURL                  redirectUrl     = null;
	private ShoutCastSessionHandler       sessionHandler  = null;
	/**
	 * Gates every reconnect path: sessionClosed, resetConnection and the Reconnector loop all
	 * require it to be true.
	 */
	private boolean                       sourceResolved  = false;
	/**
	 * Guarded by reconnectLock. While true, scheduleReconnect submits nothing and doWatchdog skips
	 * its check.
	 */
	private boolean						  reconnectScheduled = false;
	/**
	 * Guarded by reconnectLock. While a watchdog pass runs, the Reconnector loop skips its connect
	 * attempt and sleeps again.
	 */
	private boolean						  watchdogActive     = false;
	private Object						  reconnectLock   = new Object();
	
	/**
	 * Atomic so MetaDataProvider can read it before taking the lock.
	 */
	private AtomicReference<AMFPacket>		headerPacket     = new AtomicReference<AMFPacket>(null);
	/**
	 * Kept in append order. MetaDataProvider's scan assumes timecodes ascend along the list.
	 */
	private LinkedList<AMFPacket>		    metaDataPackets  = new LinkedList<AMFPacket>();
	
	private String         characterEncoding = Base64.substring("",-13-46);
	/**
	 * Number of MP3 frames grouped into one outgoing audio packet. Any value above 1 enables
	 * PacketBuffer. init may override it from a property.
	 */
	private int            packetBufferCount = 4;
	private int            maxPacketBuffers  = 1;              
	
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	
	/**
	 * When false, metadata and header callbacks still reach listeners, but no AMF packets are
	 * stored or sent.
	 */
	private boolean        sendOnMetaDataEvents = true;
	
	/**
	 * Gives each new player the current header packet, then the latest metadata packet whose
	 * timecode is at or before the player's start, and prunes the metadata history on the way.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		public void onStreamStart(List playPackets, long timecode)
		{
			AMFPacket headerPacket2 = headerPacket.get();
			if (headerPacket2 != null)
				playPackets.add(headerPacket2);
			
			synchronized(lock)
			{
				AMFPacket bestMetaDataPacket = null;
				// Because the loop breaks at the first later packet, the last packet kept is the
				// best match. Example: with stored timecodes 1000, 5000 and 9000 and a start at
				// 6000, the 5000 packet is chosen.
				long bestTimecode = -1;
				for(AMFPacket metaDataPacket : metaDataPackets)
				{
					if (timecode < metaDataPacket.getAbsTimecode())
						break;
					
					bestMetaDataPacket = metaDataPacket;
					bestTimecode=metaDataPacket.getAbsTimecode();
				}
				if (bestMetaDataPacket != null)
				{
					playPackets.add(bestMetaDataPacket);
					
					// drop packets older than ten minutes, stopping at the one just sent
					Iterator<AMFPacket> it = metaDataPackets.iterator();
					// Example: with packets at 50000, 120000 and 650000 and a start at 700000, the
					// 650000 packet is chosen. The 50000 packet is 650000 ms old and is removed.
					// At 120000 the age is 580000, so the method returns and 120000 and 650000
					// remain.
					while(it.hasNext())
					{
						AMFPacket metaDataPacket = it.next();
						long timecodeDiff = timecode - metaDataPacket.getAbsTimecode();
						if (metaDataPacket.getAbsTimecode() == bestTimecode || timecodeDiff <= 600000)
						{
							return;
						}
								
						it.remove();
					}
				}
			}
		}
	}

	/**
	 * Decoder callback that turns frames and metadata into stream packets. timecode holds the last
	 * emitted millisecond stamp. sampleCount holds samples counted since the current base
	 * timecode. AAC and MP3 share these fields and firstFrame.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		long baseTimecode = 0L;
		long sampleCount = 0L;
		long timecode = 0L;
		int frameIndex = 0;
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0L;
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0L;
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;

		/**
		 * Truncating division, e.g. 1024 samples at 44100 Hz gives 23 ms. Callers pass a
		 * cumulative count, so truncation error never accumulates. A zero sampleRate throws
		 * ArithmeticException.
		 */
		private final long samplesToMillis(long sampleCount, int sampleRate)
		{
			return (sampleCount * 1000L) / (long)sampleRate;
		}

		/**
		 * Serializes an AMF list of notifyText followed by a mixed array of all params into a type
		 * 18 packet, the RTMP AMF0 data message type. Four particular keys are stored as numbers
		 * and all other keys as strings.
		 */
		private final AMFPacket buildMetaDataPacket(Map<String, String> metaDataParams, String notifyText, int streamId)
		{
			AMFDataList outList = new AMFDataList();
			AMFDataMixedArray onMetaDataObj = new AMFDataMixedArray();

			// The logger is fetched only when debug is enabled, so the per-key debug lines cost
			// nothing otherwise.
			WMSLogger logger = null;
			if(WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			
			if(logger!=null)
				logger.debug(Base64.substring("",51*5));
			
			Set<String> keys = metaDataParams.keySet();
			for (String key : keys) 
			{
				String value = metaDataParams.get(key);
				
				if(logger!=null)
					logger.debug(Base64.substring("",122-59)+key+Base64.substring("",51-23)+value);
				
				if(key.equals(FileChunk.regionMatches(55*19,"")))
				{
					int index=0;
					// An unparsable or empty value leaves the number at 0 instead of failing the
					// whole packet.
					try
					{
						index=Integer.parseInt(value);
					}
					catch (Exception e)
					{

					}
					// AMF numbers are doubles, hence the cast.
					onMetaDataObj.put(key, new AMFDataItem((double)index));
				}
				else if(key.equals(FileChunk.regionMatches(43*31,"")))
				{
					int bitrate=0;
					try
					{
						bitrate=Integer.parseInt(value);
					}
					catch (Exception e)
					{

					}
					onMetaDataObj.put(key, new AMFDataItem((double)bitrate));
				}
				else if(key.equals(Base64.substring("",106+113)))
				{
					int bitrate=0;
					try
					{
						bitrate=Integer.parseInt(value);
					}
					catch (Exception e)
					{

					}
					onMetaDataObj.put(key, new AMFDataItem((double)bitrate));
				}
				else if(key.equals(Base64.substring("",87+96)))
				{
					int bitrate=0;
					try
					{
						bitrate=Integer.parseInt(value);
					}
					catch (Exception e)
					{

					}
					onMetaDataObj.put(key, new AMFDataItem((double)bitrate));
				}
				else
					onMetaDataObj.put(key, new AMFDataItem(value));
			}
			
			// The notify name must precede the object, because the receiver dispatches on the
			// first list item.
			outList.add(new AMFDataItem(notifyText));
			outList.add(onMetaDataObj);
					
			byte[] buf = outList.serialize();
			
			int length = buf.length;
			
			// The packet is sized exactly to the serialized bytes before they are copied in.
			AMFPacket addToStreamHeader = new AMFPacket(18, streamId, length);
			addToStreamHeader.addData(buf,0,length);
				
			return addToStreamHeader;
		}
		
		
		/**
		 * Listeners are notified first, and any exception is only logged so it cannot stop the
		 * stream. Then two packets with different notify names are built. One is stamped with the
		 * current timecode and kept for late joiners; the other is sent live as a data packet at
		 * that timecode.
		 */
		public void onMetaData(Map<String, String> metaDataParams)
		{
			try
			{
				ShoutCastReceiver.this.notifyMetaDataMetaData(metaDataParams);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.substring("",57-17)+e.toString());
			}

			synchronized(lock)
			{
				IMediaStream stream = getStream();
				// A missing stream or disabled events stops here, after the listeners have already
				// been told.
				if(!sendOnMetaDataEvents || stream==null)
					return;
					
				AMFPacket addToStreamMetaData = buildMetaDataPacket(metaDataParams,Base64.substring("",23*41),stream.getSrc());
				addToStreamMetaData.setAbsTimecode(timecode);
				metaDataPackets.add(addToStreamMetaData);
				
			    AMFPacket metaDataPacket = buildMetaDataPacket(metaDataParams,FileChunk.regionMatches(14-5,""),stream.getSrc());
			    AMFDataList rtmpAMFData = new AMFDataList(metaDataPacket.getData());
				
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(metaDataPacket.getSize());
				stream.startDataPacket();
				stream.addDataData(metaDataPacket.getData(), 0, metaDataPacket.getSize());
			}
		}
		
		/**
		 * Each header map replaces the stored header packet, which MetaDataProvider prepends for
		 * every new player.
		 */
		public void onHeaderData(Map<String, String> metaDataParams)
		{
			try
			{
				ShoutCastReceiver.this.notifyMetaDataHeaderData(metaDataParams);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.regionMatches(106-56,"")+e.toString());
			}

			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if(!sendOnMetaDataEvents || stream==null)
					return;
				
				headerPacket.set(buildMetaDataPacket(metaDataParams,FileChunk.regionMatches(-107+113,""),stream.getSrc()));
			}
		}
		
		
		/**
		 * Sends the AAC sequence header: 0xaf (FLV sound format 10, AAC, with the rate, size and
		 * type bits set), then packet type 0, then two bytes of codec config. The audio timecode
		 * is reset to zero first.
		 */
		public void onCodecConfigAAC(AACFrame frame, byte[] buf, long timecode)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream==null)
					return;
					
				stream.setAudioTC(0,true);
				
				int rateIndex = frame.getRateIndex();
				int channelIndex = frame.getChannelIndex();
		
				byte[] aac2Packet=new byte[4];
				aac2Packet[0] = (byte)0xaf;  // mod=aac
				aac2Packet[1] = (byte)0; // aac header type audio_config
	
				AACUtils.encodeAACCodecConfig(frame,aac2Packet, 2);
					
				stream.setAudioSize(aac2Packet.length);
				stream.startAudioPacket();
				stream.addAudioData(aac2Packet, 0, aac2Packet.length);
			}
		}
		
		/**
		 * Stamps each AAC frame from the running sample count. Example at 44100 Hz with 1024
		 * samples per frame: the first frame gets 0. Later frames get cumulative stamps of 23, 46,
		 * 69, 92 and then 116, so one delta of 24 absorbs the fractional drift.
		 */
		public void onFrameAAC(AACFrame aacFrame, byte[] buf, long offset)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream==null)
					return;
				
				long diffTimecode = 0;
				
				int sampleCount = aacFrame.getSampleCount();
				int aacFrequency = aacFrame.getSampleRate();
				int aacChannels  = aacFrame.getChannels();
				
				// Notify clients when frequency changes
				if (this.aacFrequency == -1)
				{
					this.aacFrequency = aacFrequency;
					this.aacChannels = aacChannels;
					this.aacSamplesPerFrame = sampleCount;
					ShoutCastReceiver.this.notifyAACEncodeInfo(aacFrequency, aacChannels, sampleCount);
				}

				// Notify clients when frequency changes
				if (this.aacFrequency != aacFrequency || this.aacSamplesPerFrame != sampleCount || this.aacChannels != aacChannels)
				{
					this.aacFrequency = aacFrequency;
					this.aacSamplesPerFrame = sampleCount;
					this.aacChannels = aacChannels;
					ShoutCastReceiver.this.notifyAACEncodeInfo(aacFrequency, aacChannels, sampleCount);
					this.aacBaseTimecode = timecode;
					this.sampleCount = 0;
				}
				
				if (firstFrame)
				{
					// time zero for the first frame
					this.sampleCount = 0;
					// This assigns the shared timecode field; the parameter of onCodecConfigAAC is
					// not in scope here.
					timecode = 0;
				}
				else
				{
					this.sampleCount += sampleCount;
					
					// base time code  plus samples as msec minus the last timecode to create a offset for the rtmp stream
					diffTimecode = aacBaseTimecode + samplesToMillis(this.sampleCount, aacFrequency) - timecode;
					timecode = timecode + diffTimecode;
				}
				
				// The first packet is passed as an absolute zero; later packets pass the
				// millisecond delta since the previous packet.
				stream.setAudioTC(diffTimecode, firstFrame); // set to true if this is the first packet

				byte[] aac1Header = new byte[2];
				
				aac1Header[0] = (byte)0xaf; // aac
				aac1Header[1] = (byte)1; // aac header type anything but 0
	
				// skip the 7 byte ADTS header
				stream.setAudioSize(aac1Header.length + aacFrame.getSize() - 7); 
				stream.startAudioPacket();
				stream.addAudioData(aac1Header, 0, aac1Header.length);
				// offset locates the start of this frame's ADTS header inside buf.
				stream.addAudioData(buf,(int)(offset + 7), aacFrame.getSize() - 7);
				firstFrame = false;
			}
		}

		/**
		 * Uses the same timing scheme as onFrameAAC, but the format check runs before the stream
		 * check, so listeners hear of format changes even while no stream exists.
		 */
		public void onFrameMP3(int samplingRate, int samplesPerFrame, int channels, byte[] mp3Frame, byte[] mp3Header, byte[] mp3Trailer)
		{
			synchronized(lock)
			{
				// Notify clients when frequency changes
				if (this.mp3Frequency == -1)
				{
					this.mp3Frequency = samplingRate;
					this.mp3SamplesPerFrame = samplesPerFrame;
					this.mp3Channels = channels;
					ShoutCastReceiver.this.notifyMP3EncodeInfo(samplingRate, channels, samplesPerFrame);
				}

				if (this.mp3Frequency != samplingRate || this.mp3SamplesPerFrame != samplesPerFrame || this.mp3Channels != channels)
				{
					this.mp3Frequency = samplingRate;
					this.mp3SamplesPerFrame = samplesPerFrame;
					this.mp3Channels = channels;
					ShoutCastReceiver.this.notifyMP3EncodeInfo(samplingRate, channels, samplesPerFrame);
					this.mp3BaseTimecode = timecode;
					this.sampleCount = 0;
				}
		
				IMediaStream stream = getStream();
				if (stream==null)
					return;
	
				long diffTimecode = 0;
				
				if (firstFrame)
				{
					// time zero for the first frame
					sampleCount = 0;
					timecode = 0;
				}
				else
				{
					sampleCount += samplesPerFrame;
					// base time code  plus samples as msec minus the last timecode to create a offset for the rtmp stream
					diffTimecode = mp3BaseTimecode + samplesToMillis(sampleCount, samplingRate) - timecode;
					timecode = timecode + diffTimecode;
				}
		
				// Buffered path. Example with packetBufferCount 4: frames 1 to 4 are appended and
				// flushed after the fourth as one packet. That packet carries a single copy of the
				// current frame header and the first frame's timecode.
				if (packetBufferCount>1)
				{
					if (packetBuffer == null)
						packetBuffer = new PacketBuffer(packetBufferCount);
					
					// A format change flushes the frames already buffered before the new frame is
					// added, so one packet never mixes formats. packetInfo is updated only
					// afterwards, so the comparison sees the previous frame's format.
					if (packetInfo.isSet() && !packetInfo.isEqualMP3(this.mp3Frequency, this.mp3SamplesPerFrame, this.mp3Channels))
						packetBuffer.flush(stream, mp3Header);
					
					packetBuffer.setTimecode(timecode);
					packetBuffer.setSize(mp3Frame.length+mp3Trailer.length);
					packetBuffer.add(mp3Frame, 0, mp3Frame.length);
					packetBuffer.add(mp3Trailer, 0, mp3Trailer.length);
					packetBuffer.inc();
					if (packetBuffer.count >= packetBufferCount)
						packetBuffer.flush(stream, mp3Header);
	
					packetInfo.setMP3channels(this.mp3Channels);
					packetInfo.setMP3frequency(this.mp3Frequency);
					packetInfo.setMP3samplesPerFrame(this.mp3SamplesPerFrame);
				}
				else
				{
					// Unbuffered path: one packet per frame, holding header, frame and trailer.
					stream.setAudioTC(diffTimecode, firstFrame); // set to true if this is the first packet
					
					stream.setAudioSize(mp3Frame.length + mp3Header.length + mp3Trailer.length); 
					stream.startAudioPacket();
					stream.addAudioData(mp3Header, 0, mp3Header.length);
					stream.addAudioData(mp3Frame, 0, mp3Frame.length);
					stream.addAudioData(mp3Trailer, 0, mp3Trailer.length);
				}
				firstFrame = false;
			}
		}
		
		/**
		 * Only takes the lock when a stream exists.
		 */
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}
		}
	}
	
	/**
	 * Collects several MP3 frame bodies into one audio packet. Each packet takes the timecode of
	 * its first frame, and consecutive packets are sent as deltas between those first-frame
	 * timecodes.
	 */
	class PacketBuffer
	{
		byte[] buffer       = null;
		int    length       = 0;
		int    count        = 0;
		long   timecode     = 0;
		int    capacityScale = 0;
		
		long   firstTimecode = -1;
		long   lastTimecode  = -1;

		public PacketBuffer(int capacityScale)
		{
		  this.capacityScale = capacityScale;
		}
		
		/**
		 * Example with 4 frames of 1152 samples at 44100 Hz: the first flush is sent at absolute
		 * 0. The next packet starts at frame 5, stamped 104, so it is sent with delta 104 − 0 =
		 * 104.
		 */
		public void flush(IMediaStream stream, byte[] mp3Header)
		{
			if (buffer != null && length>0)
			{
				if (lastTimecode < 0)
				{
					stream.setAudioTC(0,true); // set to true if this is the first packet
				}
				else
				{
					stream.setAudioTC(firstTimecode-lastTimecode,false); // set to true if this is the first packet
				}
				lastTimecode = firstTimecode;
				firstTimecode = -1;
				
				
				stream.setAudioSize(length+mp3Header.length); 
				stream.startAudioPacket();
				stream.addAudioData(mp3Header, 0, mp3Header.length);
				stream.addAudioData(buffer, 0, length);
			}
			// Length and count are reset even when nothing was sent. The byte array is kept for
			// reuse.
			length=0;
			count=0;
		}
		
		public void setTimecode(long timecode)
		{
			// Only the first frame after a flush sets the packet's timecode.
			if (firstTimecode < 0)
			{
				firstTimecode = timecode;
			}
		}
		
		/**
		 * Capacity is fixed by the first call: max(size, 512) × capacityScale, doubled by the
		 * shift (multiplication binds tighter than <<). Example: a 417-byte frame with scale 4
		 * gives 512 × 4 × 2 = 4096 bytes.
		 */
		public void setSize(int size)
		{
			if (buffer==null)
				buffer = new byte[Math.max(size,512) * capacityScale << 1];
		}
		
		public void inc()
		{
			count++;
		}
		
		/**
		 * Appends at the current length, allocating with the same sizing rule if setSize was not
		 * called first.
		 */
		public void add(byte[] inbuf, int offset, int len)
		{
			if (buffer == null)
				buffer = new byte[Math.max(len,512) * capacityScale << 1];
			
			System.arraycopy(inbuf, offset, buffer, length, len);
			length += len;
		}
	}
	
	/**
	 * Remembers the format of the last buffered frame so a change can force a flush. isSet becomes
	 * true once either frequency has been recorded.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		public boolean isSet()
		{
			return mp3Frequency != -1 || aacFrequency != -1;
		}
		
		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels;
		}
		
		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels;
		}
		
		public int getMP3frequency()
		{
			return mp3Frequency;
		}
		
		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}
		
		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}
		
		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}
		
		public int getMP3channels()
		{
			return mp3Channels;
		}
		
		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}
		
		public int getAACfrequency()
		{
			return aacFrequency;
		}
		
		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}
		
		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}
		
		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}
		
		public int getAACchannels()
		{
			return aacChannels;
		}
		
		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}
	}
	
	/**
	 * The order matters: setStream must run before resolveSource, because scheduleReconnect and
	 * connectSession reach the thread pool and vhost through getStream(). Each of the four
	 * properties falls back to the field's current value when absent.
	 */
	@Override
	public void init(MediaCasterStreamItem inMediaCasterStreamItem, MediaCasterItem inMediaCasterItem,
			IApplicationInstance inAppInstance, String inDstStreamName, String inDstStreamExt)
	{
		super.init(inMediaCasterStreamItem, inMediaCasterItem, inAppInstance, inDstStreamName, inDstStreamExt);

		streamTimeout = getProperties().getPropertyInt(Base64.substring("",26-(-24)), streamTimeout);
		characterEncoding = getProperties().getPropertyStr(Base64.substring("",178/41), characterEncoding);
		packetBufferCount = getProperties().getPropertyInt(FileChunk.regionMatches(13*13,""), packetBufferCount);
		maxPacketBuffers  = getProperties().getPropertyInt(FileChunk.regionMatches(647/190,""), maxPacketBuffers);
		
		// create a stream to publish
		MediaStreamMap streamMap = inAppInstance.getStreams();
		// A clientless stream at the next free index carries the republished audio without a
		// client connection behind it.
		IMediaStream inStream = streamMap.getStreamClientless(streamMap.getNextStreamIndex(), inMediaCasterItem.getStreamType());

		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		logger.info(null, inStream, FileChunk.regionMatches(11*49,""), "", 200, null);

		String streamName = inMediaCasterItem.idStringToName(inDstStreamName);
		
		boolean isRecord = false;
		// The append setting is taken from the new stream so that the publish notification reports
		// it unchanged.
		boolean isAppend = inStream.isAppend();
		
		inStream.setOpen(true);
		inStream.setPlay(false);
		inStream.setRecord(isRecord);
		inStream.setAppend(isAppend);
		inStream.setName(inDstStreamName);
		inStream.setExt(inDstStreamExt);
		inStream.setQueryStr("");
		// Installing the provider before publishing means players that start immediately already
		// get header and metadata replay.
		IMediaStreamMetaDataProvider dataProvider = new MetaDataProvider();
		inStream.setMetaDataProvider(dataProvider);
		streamMap.notifyPlayPublish(inStream);
		inStream.startPublishing();

		// set a global loggin variables for this stream.
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("",6+89), inAppInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(1228/227,""), inAppInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(23*23,""), inAppInstance.getName());
		logger = WMSLoggerFactory.getLogger(ModuleCore.class);
		logger.info(null, inStream, Base64.substring("",940/254), "", 200, inDstStreamName);
		      
		// fire the play and publish events
		inStream.notifyActionPublish(inDstStreamName, isRecord, isAppend);
		
		setStream(inStream);
		
		logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);

		logger.info(FileChunk.regionMatches(33*51,"")+packetBufferCount);
		
		// May schedule the first connection through the Reconnector.
		resolveSource(streamName);
	}

	public ShoutCastReceiver()
	{
		mediaCasterType = 2;
		// Passes itself for both constructor arguments of the session handler.
		sessionHandler  = new ShoutCastSessionHandler(this, this);
		
		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
		logger.debug(FileChunk.regionMatches(-27-26,""));
	}
	
	/**
	 * Returns null when no source is set. A redirect takes precedence over the source URL. The
	 * connection timeout is converted from milliseconds to seconds, rounding up: 2500 gives 3,
	 * 1000 gives 1, 0 gives 0.
	 */
	private final IoSession connectSession()
	{
		synchronized(lock)
		{
			if (this.sourceUrl == null)
				return null;
			
			ShoutCastURL sourceUrl2 = redirectUrl != null ? redirectUrl : sourceUrl;
			
			WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
			logger.info(FileChunk.regionMatches(558/121,"")+sourceUrl2.toString());
			
			// Clears the stored header and metadata, because a new connection delivers its own.
			headerPacket.set(null);
			metaDataPackets.clear();
			
			MediaCasterConnection mediaCasterConnection = ((VHost)getStream().getStreams().getVHost()).getMediaCasterConnection();
			
			sessionHandler.setPath(sourceUrl2.getPathWithQuery());
			
			// Forces onData to build a new decoder for the new session's bytes.
			decoder = null;
			
			int connectionTimeout = getMediaCasterDef().getConnectionTimeout();
			
			return mediaCasterConnection.connect(sessionHandler, sourceUrl2.getIp(), sourceUrl2.getPort(), (connectionTimeout+999)/1000 );
					
		}
	}
	
	/**
	 * On a URI syntax error the failure is logged and host stays null, so the method returns null.
	 * A missing port becomes 80 and a missing path becomes empty. Any query is carried over.
	 */
	private final ShoutCastURL parseUrl(String sourceUrl)
	{
        String  host = null;
        int     port = -1;
        String path  = null;
        String query = null;
        
        try
        {
            URI sourceUri    = new URI(sourceUrl);
            host   = sourceUri.getHost();
            port   = sourceUri.getPort();
            path   = sourceUri.getPath();
            query  = sourceUri.getQuery();
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.regionMatches(90+63,"")+e.toString());
        }
        
        if (port == -1)
            port = 80;
        if (path == null)
        	path = "";
        else if (path.length() == 0)
        	path = "";
        
        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.regionMatches(55*25,"")+sourceUrl+Base64.substring("",46-2)+host+FileChunk.regionMatches(3*45,"")+port+Base64.substring("",16+34)+path);
        
        if (host != null)
        {
			ShoutCastURL shoutCastUrl = new ShoutCastURL(host, port, path);
        	if (query != null)
				shoutCastUrl.setQuery(query);
        	return shoutCastUrl;
        }
        return null;
	}
	
	/**
	 * Runs on the vhost thread pool. It resets decoder, timecode and running state, then loops:
	 * sleep, try to connect, repeat until success or give-up. An exception is logged and ends the
	 * thread.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;
		
		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void run()
		{
			try
			{
				resetStream();
				resetStreamTimecodes();
				setStreamRunning(false);
				
				while(true)
				{
					long now   = System.currentTimeMillis();
					
					int  delay = getReconnectDelay(now);
					// The delay from getReconnectDelay is raised to at least 100 ms, so a zero or
					// negative delay cannot spin the loop.
					delay  = Math.max(delay, 100);
					
					WMSLoggerFactory.getLogger(null).debug(Base64.substring("",43*5)+delay);
					if (delay > 0)
						Thread.sleep(delay);
						
					synchronized(reconnectLock)
					{
						// Skips this attempt while the watchdog runs; the loop sleeps again before
						// retrying.
						if (watchdogActive)
							continue;
					}

					boolean ok = getMediaCasterStreamItem().isValid();
				
					long v =  System.currentTimeMillis();
					// The same timestamp records both the attempt and, on success, the last
					// successful connect.
					setConnectLastAttempt(v);
					
					resetStreamTimeout();

					synchronized(lock)
					{
						// Gives up when the source was cleared (as disconnectSession does), never
						// resolved, or the stream item is no longer valid. Clearing
						// reconnectScheduled lets a later event schedule again.
						if (sourceUrl == null || !sourceResolved || !ok)
						{
							synchronized (reconnectLock)
							{
								reconnectScheduled = false;
							}
							return;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						IoSession ioSession = connectSession();
						if (ioSession != null)
						{
							setConnectLastSuccess(v);
							// Registering the session makes it current, so its later close in
							// sessionClosed triggers a reconnect.
							addSession(ioSession);
							
							synchronized (reconnectLock)
							{
								reconnectScheduled = false;
							}
							
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							return;
						}
						        
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.substring("",28+56)+e.toString());
			}
		}
	}
	
	/**
	 * The flag is tested and set under reconnectLock, so at most one Reconnector is queued at a
	 * time. The task is submitted outside that lock. A stream must exist to reach the thread pool.
	 */
	private final void scheduleReconnect()
	{
		boolean scheduleReconnect = false;
		synchronized(reconnectLock)
		{
			if (!reconnectScheduled)
			{
				reconnectScheduled = true;
				scheduleReconnect = true;
			}
		}		
		if (scheduleReconnect)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Resolves the name through the application's alias lookup. If it resolves to a parsable URL,
	 * the source is stored and a reconnect is scheduled, and only this case returns true. An
	 * unparsable result sets sourceResolved to false. A null alias result only logs a warning and
	 * sets sourceResolved to true, leaving sourceUrl as it was.
	 */
	private final boolean resolveSource(String streamName)
	{
		boolean retResolved = false; 
		synchronized(lock)
		{
			String originalStreamName = streamName;

			ApplicationInstance appInstance2 = (ApplicationInstance)appInstance;
			String resolvedStreamName = appInstance2.internalResolveStreamAlias(streamName, this);
			
			if (resolvedStreamName != null)
			{
				sourceUrl = parseUrl(resolvedStreamName);
				if (sourceUrl != null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
					logger.debug(Base64.substring("",110+36)+resolvedStreamName+""+sourceUrl.toString());
					
					sourceResolved = true;
					
					retResolved = true;
					
					// Use reconnect thread to handle connect
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.substring("",-17-(-54)));
					sourceResolved = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.substring("",62+58)+originalStreamName);
				sourceResolved = true;
			}
		}
		return retResolved;
	}
	
	private final void disconnectSession()
	{
		synchronized(lock)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
			logger.debug(FileChunk.regionMatches(1219/189,"")+sourceUrl);
			
			// Clearing these before closing the session means the resulting sessionClosed
			// schedules nothing and any running Reconnector gives up.
			sourceUrl = null;
			redirectUrl = null;
			sourceResolved  = false;
			
			IoSession ioSession = getLastSession();
			if (ioSession != null)
			{
				removeSession(ioSession);
				logger.debug(Base64.substring("",39+98));
				ioSession.close();
			}
			
			IMediaStream inStream = getStream();
	
			if (inStream != null)
			{
				MediaStreamMap streamMap = getAppInstance().getStreams();
				
				// The index is captured before teardown so the stream can still be removed from
				// the map afterwards.
				int streamIndex = getStream().getSrc();
				
				// Teardown exceptions are only logged, so the stream is still removed from the map
				// and cleared.
				try
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						// set a global loggin variables for this stream.
						WMSLoggerFactory.putGlobalLogValue(Base64.substring("",110-31), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(47*3,""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.substring("",461/125), appInstance.getName());
					}
	
					logger = WMSLoggerFactory.getLogger(ModuleCore.class);
					logger.info(null, inStream, Base64.substring("",75-37), "", 200, inStream.getName());
					
					// stop the streams
					inStream.close();
					inStream.publish();
					inStream.stopPublishing();
		
					inStream.notifyActionUnPublish(inStream.getName(), inStream.isRecord(), inStream.isAppend());
					
				}
				catch (Exception e)
				{
					logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
					logger.error(FileChunk.regionMatches(35*41,"")+e.toString());
				}

				streamMap.removeStream(streamIndex);
				
				setStream(null);
			}
		}
	}

	/**
	 * The decoder and frame receiver are built lazily. The incoming buffer's backing array is used
	 * when available; otherwise its bytes are copied. Byte counts feed both the stream and
	 * application I/O counters.
	 */
	public void onData(ByteBuffer buffer)
	{
		synchronized(lock)
		{
			if(decoder==null)
			{
				if (frameReceiver==null)
				{
					frameReceiver = new FrameReceiver();
				}
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			
			int bufLen = buffer.limit();

			byte buf[]=null;
			try
			{
				// the buffer may not expose a backing array
				buf = buffer.array();
			}
			catch(Exception e)
			{
				
			}
			
			if (buf==null)
			{
				buf=new byte[buffer.limit()];
				buffer.get(buf);
			}
			decoder.addData(buf, 0, bufLen);
			IMediaStream stream = getStream(); 
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(bufLen, 1);
	
			IApplicationInstance appInstance = getAppInstance(); 
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(bufLen, 1);
		}
	}

	public void sessionOpened(IoSession session)
	{
		return;
	}
	
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.substring("",61*27));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(FileChunk.regionMatches(55-(-40),""));
		}
	}
	
	/**
	 * Called by the Reconnector before connecting. Dropping frameReceiver restarts timing, and
	 * clearing the missing time and last sequence restarts the watchdog's stall detection.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		
		frameReceiver = null;
		streamMissingTime = -1;
		streamLastSeq     = -1;
	}

	/**
	 * Reconnects only when the closed session was the current one and the source is still
	 * resolved. The current-session check must run before removeSession changes the list.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
		logger.info(FileChunk.regionMatches(15*25,""));
		
		synchronized(lock)
		{
			boolean newSession = isCurrentSession(session);
			
			removeSession(session);
			
			logger = WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class);
			logger.info(FileChunk.regionMatches(303/88,"")+newSession+FileChunk.regionMatches(39*63,"")+sourceResolved);
			
			if (newSession && sourceResolved)
			{
				scheduleReconnect();
			}
		}
	}

	/**
	 * The request flag is ignored; every shutdown disconnects fully.
	 */
	public void shutdown(boolean request)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
		logger.debug(FileChunk.regionMatches(-13-(-52),"")+sourceUrl);
		
		disconnectSession();
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		return;
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		return;
	}

	/**
	 * Closes the current session and schedules a reconnect if a source is resolved. The
	 * reconnectScheduled flag keeps this from queuing a second Reconnector.
	 */
	public void resetConnection()
	{
		synchronized(lock)
		{
			IoSession ioSession = getLastSession();
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class);
			logger.info(FileChunk.regionMatches(7*51,"")+ioSession);
			if (ioSession != null)
			{
				removeSession(ioSession);
				ioSession.close();
			}
			if (sourceResolved)
				scheduleReconnect();
		}
	}

	@Override
	public void forceReset()
	{
		resetConnection();
	}
	
	/**
	 * The next connectSession uses this address. An unparsable URL stores null, so the next
	 * connect falls back to sourceUrl.
	 */
	public void doRedirect(String sourceUrl)
	{
		synchronized (lock)
		{
			redirectUrl = parseUrl(sourceUrl);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.substring("",5+122)+redirectUrl);
	}


	/**
	 * Does nothing while a reconnect is pending. Otherwise it marks the watchdog active so the
	 * Reconnector holds off, and it clears the mark even when the check throws.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(reconnectLock)
		{
			if (reconnectScheduled)
				return false;
			
			watchdogActive = true;
		}
		
		boolean retVar = false;
		try
		{
			retVar = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.regionMatches(145/39,"")+e.toString());
		}
		
		synchronized(reconnectLock)
		{
			watchdogActive = false;
		}
		
		return retVar;
	}


	/**
	 * Detects a stalled feed by comparing the sequence of the last play packet between passes.
	 * Example with streamTimeout 12000: a stall first seen at time 0 records that time; a pass at
	 * 13000 finds 13000 > 12000 and resets the connection. Any new sequence clears the missing
	 * time. It always returns false.
	 */
	public boolean doWatchdogInternal()
	{
		if (!validateMediaCaster())
			return false;
		
		boolean isMissing = false;
		boolean doReset = false;
		int timeoutReason;
		
		long now = System.currentTimeMillis();
		
		if (streamTimeout <= 0)
		{
			// The reason value records which branch ran: 1 when no timeout is configured, 2 with
			// no session, 4 with no stream, 100 while packets flow, and 101 when packets are
			// missing.
			timeoutReason=1;
		}
		else
		{
			synchronized(lock)
			{
				IoSession ioSession = getLastSession(); 
				
				if (ioSession == null)
				{
					timeoutReason=2;
				}
				else
				{
					IMediaStream stream = getStream();
					
					if (stream == null)
					{
						timeoutReason=4;
					}
					else
					{
						timeoutReason=100;
						
						List<AMFPacket> packets = stream.getPlayPackets();
						
						if (packets.size() == 0)
						{
							isMissing = true;
						}
						else
						{
							AMFPacket lastPacket = packets.get(packets.size() - 1);
							long newseq = lastPacket.getSeq();
							if (newseq != streamLastSeq)
								streamLastSeq = newseq;
							else
								isMissing = true;
						}
						if (isMissing)
						{
							timeoutReason=101;
							if (streamMissingTime == -1)
							{
								streamMissingTime = now;
							}
							else
							{
								long missingTime = (now - streamMissingTime);
								if (missingTime > streamTimeout)
									doReset = true;
							}
						}
						else
						{
							streamMissingTime = -1;
						}
							
						if (doReset)
						{
							if (resetMediaCaster())
							{
								setStreamRunning(false);
								setStreamTimeoutLastReset(now);
								WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.substring("",-46-53)+sourceUrl+FileChunk.regionMatches(6-42,""));
								// forceReset takes lock again; Java monitors are reentrant, so
								// this does not deadlock.
								forceReset();
							}
						}
						else if (!isMissing)
							setStreamRunning(true);
					}
				}	
			}
		}
			
		setStreamTimeoutReason(timeoutReason);
		setStreamTimeoutLastTime(now);
		return false;
	}

	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	/**
	 * The listener set has its own monitor, separate from lock, so frame callbacks can notify
	 * listeners without contending with the stream lock.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			this.metaDataListeners.add(listener);
		}
	}

	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		boolean retVar = false;
		synchronized(metaDataListeners)
		{
			retVar = this.metaDataListeners.remove(listener);
		}
		return retVar;
	}
	
	/**
	 * The listener set is snapshotted under its monitor and called outside it. Listeners may
	 * therefore add or remove themselves during a callback without a
	 * ConcurrentModificationException.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> metaDataParams)
	{
		List<IShoutCastMetaDataNotify> metaDataListenersTemp = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			metaDataListenersTemp.addAll(metaDataListeners);
		}

		for (IShoutCastMetaDataNotify mdn : metaDataListenersTemp)
		{
			mdn.onHeaderData(this, metaDataParams);
		}
	}


	/**
	 * Uses the same snapshot-then-call pattern as the header notification.
	 */
	public void notifyMetaDataMetaData(Map<String, String> metaDataParams)
	{
		List<IShoutCastMetaDataNotify> metaDataListenersTemp = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			metaDataListenersTemp.addAll(metaDataListeners);
		}

		for (IShoutCastMetaDataNotify mdn : metaDataListenersTemp)
		{
			mdn.onMetaData(this, metaDataParams);
		}
	}


	/**
	 * Called by FrameReceiver on the first AAC frame and on each format change.
	 */
	public void notifyAACEncodeInfo(int samplingRate, int channels, int samplesPerPacket)
	{
		List<IShoutCastMetaDataNotify> metaDataListenersTemp = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			metaDataListenersTemp.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify mdn : metaDataListenersTemp)
		{
			mdn.onAACEncodeInfo(this, samplingRate, channels, samplesPerPacket);
		}
	}

	/**
	 * Called by FrameReceiver on the first MP3 frame and on each format change.
	 */
	public void notifyMP3EncodeInfo(int samplingRate, int channels, int samplesPerPacket)
	{
		List<IShoutCastMetaDataNotify> metaDataListenersTemp = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			metaDataListenersTemp.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify mdn : metaDataListenersTemp)
		{
			mdn.onMP3EncodeInfo(this, samplingRate, channels, samplesPerPacket);
		}
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * Appends at the end, so callers should add packets in ascending timecode for
	 * MetaDataProvider's scan to pick the right one.
	 */
	public void addPacketToMetaDataPackets(AMFPacket metaDataPacket)
	{
		synchronized(lock)
		{
			metaDataPackets.add(metaDataPacket);
		}
	}
	
	/**
	 * Replaces the header packet that every new player receives first.
	 */
	public void setHeaderMetaDataPacket(AMFPacket headerMataDataPacket)
	{
		synchronized(lock)
		{
			headerPacket.set(headerMataDataPacket);
		}
	}
}
