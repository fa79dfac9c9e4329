/*
 * Relays packets from another live stream in the same application instance to a Publisher,
 * rebasing their timecodes so that output starts at startOffset. The constructor records the
 * source's newest sequence number and timecode. Each play call forwards the buffered packets whose
 * sequence follows lastSeq through sendPacket. sendPacket emits stream metadata once, then codec
 * config once per media type, then the packet itself. The first play call chooses the start point:
 * by default the newest packet plus the stream's last key frame, or optionally the newest key
 * frame within startOnPreviousBufferTime of the buffer end. play returns false once duration
 * milliseconds have passed since its first call.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{

	/**
	 * Added to every outgoing timecode after lastTimecode is subtracted, so the first forwarded
	 * packet lands at startOffset.
	 */
	private long startOffset = 0;

	private String streamName = null;
	private boolean firstPlay = true;

	/**
	 * Sequence number of the last packet forwarded; play compares it with the newest buffered
	 * sequence to find where new packets begin in the buffer.
	 */
	private long lastSeq = -1;
	/**
	 * Base subtracted from each packet's absolute timecode; sendPacket drops packets older than
	 * it.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * While true, video packets that are not key frames are skipped; it is set again when the
	 * buffer no longer reaches back to lastSeq.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;

	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;

	private long duration = 0;
	private boolean playing = true;
	private long startTime = -1;

	/**
	 * Stream metadata goes out once, ahead of the first packet that sendPacket does not drop.
	 */
	private boolean metadataPending = true;

	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Milliseconds of video, measured back from the newest video packet, that the
	 * previous-key-frame search may cover.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Span in milliseconds from the chosen earlier key frame to the newest video packet; when
	 * positive, later play calls hold back that much of the buffer tail.
	 */
	private long previousKeyFrameOffset = 0;
	public PublishingProviderLive(Publisher publisher,long startOffset,String streamName)
	{
		
		this.startOffset = startOffset;
		this.streamName = streamName;
		
		// If the source stream is missing or has no packets, lastSeq and lastTimecode stay -1
		// until the first play call sets them.
		IMediaStream inStream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		
		if(inStream == null)
			return;
		
		List<AMFPacket> packets = inStream.getPlayPackets();
		if(packets.size() == 0)
			return;
		
		AMFPacket lastPacket = packets.get(packets.size()-1);
		lastSeq = lastPacket.getSeq();
		lastTimecode = lastPacket.getAbsTimecode();
				
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	@Override
	public void close() {
	}

	@Override
	public boolean play(Publisher publisher) 
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		
		long curTime = System.currentTimeMillis();
		if(startTime < 0)
			startTime=curTime;

		// A duration of 0 means no limit; with duration 10000, any call made 10 s after the first
		// call returns false.
		if(duration> 0 && curTime - startTime >= duration)
		{
			playing = false;
			return playing;
		}

		IMediaStream inStream =  streams.getStream(streamName);
		if(inStream != null)
		{
			List<AMFPacket> packets = inStream.getPlayPackets();
			if(packets.size() > 0)
			{
				if(realTimeStart < 0)
					realTimeStart = curTime;

				if(firstPlay)
				{
					// Default start: resume at the newest packet and send the stream's last key
					// frame explicitly, stamped with the newest packet's timecode.
					AMFPacket firstPacket = packets.get(packets.size()-1);
					AMFPacket keyFrame = inStream.getLastKeyFrame();
					
					if(startOnPreviousKeyFrame)
					{
						long bufferTime = 0;
						long lastAbsTimecode = -1;
						// Walks back through video packets, summing the gaps between consecutive
						// video timecodes; a negative gap counts as 0 and a gap over 1500 ms
						// counts as 33, so a timestamp jump does not use up the window. The first
						// key frame met within the window is chosen; if none is met, the default
						// start stands.
						for(int i=packets.size()-1;i>=0;i--)
						{
							AMFPacket packet = packets.get(i);
							
							// type 9: video
							if(packet != null && packet.getType() == 9)
							{
								long absTimecode = packet.getAbsTimecode();
								if(lastAbsTimecode >= 0)
								{
									long ctc = lastAbsTimecode-absTimecode;
									if(ctc < 0)
										ctc = 0;
									if(ctc > 1500)
										ctc = 33;
									
									bufferTime+=ctc;
									
									if(bufferTime >= startOnPreviousBufferTime)
										break;
								}
								
								lastAbsTimecode = absTimecode;
								
								if(FLVUtils.isVideoKeyFrame(packet))
								{
									// keyFrame is cleared because the chosen key frame is sent by
									// the normal forwarding loop instead.
									firstPacket = packet;
									keyFrame = null;
									
									long lastTC = packet.getAbsTimecode();
									long bufferTimeKeyKrame = lastTC;;
									long lastAbsTimecodeKeyFrame = lastTC;
									// Sums the clamped gaps forward from the key frame to the
									// newest video packet; e.g. video at 1000, 1033 and 1066 gives
									// an offset of 66.
									for(int ii=i+1;ii<packets.size();ii++)
									{
										AMFPacket nextPacket = packets.get(ii);
										
										if(nextPacket != null && nextPacket.getType() == 9)
										{
											long absTimecodeKeyFrame = nextPacket.getAbsTimecode();

											long ctc = absTimecodeKeyFrame - lastAbsTimecodeKeyFrame;
											if(ctc < 0)
												ctc = 0;
											if(ctc > 1500)
												ctc = 33;

											bufferTimeKeyKrame += ctc;
											
											lastAbsTimecodeKeyFrame = absTimecodeKeyFrame;
										}
									}
									
									previousKeyFrameOffset = bufferTimeKeyKrame-lastTC;
									break;
									
								}
							}
						}
						
						
					}
					
					if(firstPacket != null)
					{
						// Setting lastSeq one below the start packet makes the loop below send
						// that packet first; e.g. seq 500 gives lastSeq 499.
						lastSeq = firstPacket.getSeq()-1;
						lastTimecode = firstPacket.getAbsTimecode();
					}

					if(keyFrame != null)
					{
						// send metadata and an empty audio packet first
						sendPacket(inStream, publisher, null, lastTimecode);

						sendPacket(inStream, publisher, keyFrame, lastTimecode);						
					}
					firstPlay = false;
				}

				AMFPacket lastPacket = packets.get(packets.size()-1);
				if(lastPacket.getSeq() != lastSeq)
				{
				
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.substring("", 49 * 25)+packets.size()+""+lastPacket.getSeq()+""+lastSeq);
					// This assumes consecutive sequence numbers: with 100 buffered, newest seq
					// 1050 and lastSeq 1040, firstIndex is 90, so indices 90 to 99 are sent. A
					// negative result means packets were missed, so sending restarts at index 0
					// from a key frame.
					int firstIndex = (int) (packets.size() - (lastPacket.getSeq()-lastSeq));
					if(firstIndex < 0)
					{
						firstIndex = 0;
						waitingForKeyFrame = true;
					}
									
					int maxIndex = packets.size();
					// Holds back trailing packets so output trails the buffer end by about
					// previousKeyFrameOffset. E.g. with offset 66 and video at 2000, 2033 and 2066
					// in indices 97 to 99, index 99 is held back until a later call.
					if(previousKeyFrameOffset > 0)
					{
						long bufferTime = 0;
						long lastAbsTimecode = -1;
						for(int i=packets.size()-1;i>=0;i--)
						{
							AMFPacket packet = packets.get(i);
							
							if(packet != null && packet.getType() == 9)
							{
								long absTimecode = packet.getAbsTimecode();
								if(lastAbsTimecode >= 0)
								{
									long ctc = lastAbsTimecode-absTimecode;
									if(ctc < 0)
										ctc = 0;
									if(ctc > 1500)
										ctc = 33;
									
									bufferTime+=ctc;
									
									if(bufferTime >= previousKeyFrameOffset-1)
										break;
									
									maxIndex=i+1;
								}
								
								lastAbsTimecode = absTimecode;
							}
							
							
						}
					}
					
					for(int i=firstIndex;i<maxIndex;i++)
					{
						AMFPacket packet = packets.get(i);
						if(waitingForKeyFrame && packet.getType() == 9)
						{
							if(!FLVUtils.isVideoKeyFrame(packet))
								continue;
							waitingForKeyFrame = false;
						}
						sendPacket(inStream, publisher, packet, -1);
						// Only packets actually sent advance lastSeq, so held-back packets go out
						// on a later call.
						lastSeq = packet.getSeq();
					}
				}
			}
		}
		
		
				
		return playing;
	}

	private final void sendPacket(IMediaStream inStream, Publisher publisher, AMFPacket packet, long sourceTimecode)
	{
		// have to check for null packet for last key frame metadata packet
		long timecode = sourceTimecode < 0 ? packet.getAbsTimecode() : sourceTimecode;
		long absTimecode = timecode;
		// E.g. lastTimecode 5000, packet at 5040 and startOffset 1000 give 1040; anything before
		// lastTimecode is silently dropped.
		long adjTimecode = absTimecode - lastTimecode;
		if(adjTimecode < 0)
			return;

		adjTimecode += startOffset;

		// Provider metadata is sent once; on an exception it is logged and not retried, since
		// metadataPending is still cleared.
		if(metadataPending)
		{
			if(sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metadataProv = inStream.getMetaDataProvider();
					if(metadataProv != null)
					{
						List<AMFPacket> list = new ArrayList<AMFPacket>();
						metadataProv.onStreamStart(list,sourceTimecode);
						for(AMFPacket dataPacket : list)
						{
							if(dataPacket == null || dataPacket.getSize() <= 0)
								continue;
			
							byte[] data = dataPacket.getData();
							if(data == null)
								continue;
							
							if(debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.regionMatches(1061 / 169, "")+adjTimecode);

							publisher.addDataData(data, data.length, adjTimecode);
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(FileChunk.regionMatches(400 / 117, "")+e.toString());
					e.printStackTrace();
				}
			}
			
			metadataPending = false;
		}

		if(packet == null)
		{
			if(debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.substring("", 68 + 51)+adjTimecode+Base64.substring("", -26 - -10));

			// force send of empty audio packet to get synchronized at start
			publisher.addAudioData(new byte[0], 0, adjTimecode);
			return;
		}
		
		// Packet types other than 8, 9, 15 and 18 are not forwarded.
		switch(packet.getType())
		{
			case 8: // audio
				if(debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.regionMatches(473 / 151, "")+adjTimecode+""+packet.getSeq());
			
				// The audio codec config matching this packet's timecode precedes the first audio
				// packet only; video below works the same way.
				if(sendAudioConfig)
				{
					AMFPacket audioConfigPacket = inStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
					if(audioConfigPacket != null)
						publisher.addAudioData(audioConfigPacket.getData(), audioConfigPacket.getSize(), adjTimecode);
					sendAudioConfig = false;
				}
				
				publisher.addAudioData(packet.getData(), packet.getSize(), adjTimecode);
				break;

			case 9: // video
				if(debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.regionMatches(56 - 2, "")+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+adjTimecode+""+packet.getSeq());

				if(sendVideoConfig)
				{
					AMFPacket videoConfigPacket = inStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
					if(videoConfigPacket != null)
						publisher.addVideoData(videoConfigPacket.getData(), videoConfigPacket.getSize(), adjTimecode);
					sendVideoConfig = false;
				}
				
				publisher.addVideoData(packet.getData(), packet.getSize(), adjTimecode);
				break;

			case 15: // data (AMF3)
			case 18: // data (AMF0)
				if(debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.regionMatches(36 - 26, "")+adjTimecode+""+packet.getSeq());
				publisher.addDataData(packet.getData(), packet.getSize(), adjTimecode);
				break;
		}
	}
	
	/**
	 * Seeking is not supported on a live source; both overloads return false.
	 */
	@Override
	public boolean seek(long time) {
		return false;
	}

	@Override
	public boolean seek(long time, int seekType) {
		return false;
	}

	@Override
	public long getDuration() {
		return duration;
	}

	@Override
	public void setDuration(long duration) {
		this.duration = duration;
	}

	/*
	 * allow the caller to set the real-time start time.
	 */
	public void setRealTimeStartTime(long startTime) {
		this.realTimeStart = startTime;		
	}

	public boolean isStartOnPreviousKeyFrame() {
		return startOnPreviousKeyFrame;
	}

	/**
	 * Takes effect only if set before the first play call, because the start-point search runs
	 * only then.
	 */
	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame) {
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime() {
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime) {
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

}
