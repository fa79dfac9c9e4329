/*
 * Holds the audio state of a transcoder session, and every method takes one lock. Source packets
 * wait in a FIFO queue for the decoder. Decoded buffers are numbered by two counters that form a
 * ring: decoderSentFrames counts buffers handed out and decoderCurrentFrame counts buffers given
 * back, and another may be taken while fewer than decoderTotalFrames are out. Encoders register
 * how many of them hold a buffer with addEncoderFrameCounter and release it with
 * markEncoderFrameDone, and buffers return strictly in number order once no count holds them.
 * Codec info, the decoder's channel settings and the named encode sessions are kept alongside.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The audio side of a transcoder session: the queue of source packets, the decoder's ring of
 * decoded sample buffers and the encode sessions. Decoded buffers are counted: a buffer is taken
 * when the decoder sends it (incDecoderSentFrames) and given back once every encoder that got
 * it is done with it (markEncoderFrameDone), in order; the decoder only decodes into a free one.
 */
public class TranscoderSessionAudio
{
	/**
	 * getLock hands this object out. Java locks are re-entrant, so a caller holding it can call
	 * the methods here and make several of them one atomic step.
	 */
	private Object lock = new Object();

	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private int decoderFilter = 0;

	/**
	 * The ring size; setDecoderTotalFrames keeps it at 1 or more.
	 */
	private int decoderTotalFrames = 1;
	private long decoderSentFrames = 0L;
	private long decoderCurrentFrame = 0L;
	/**
	 * Maps a buffer number to the count of encoders still holding it; a missing key means no
	 * encoder holds that buffer.
	 */
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	private int encoderCount = 0;
	private int passThroughCount = 0;

	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	private Map<String, TranscoderSessionAudioEncode> encodes = new LinkedHashMap<String, TranscoderSessionAudioEncode>();

	public Object getLock()
	{
		return lock;
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			// Returns null on an empty queue, where removeFirst alone would throw.
			return packets.size() > 0 ? packets.removeFirst() : null;
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.size() > 0 ? packets.getFirst() : null;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Decoder work waits only when a packet is queued and a buffer is free.
			return packets.size() > 0 && getDecoderNextFrame() >= 0;
		}
	}

	/**
	 * The number of the next decoded buffer, or -1 while all buffers are taken.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// With decoderTotalFrames 3, sent 5 and current 2, three buffers are out, so the
			// answer is -1; once current reaches 3 the answer is 5.
			if ((decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames)
				return decoderSentFrames;
			return -1L;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			// Never passes decoderSentFrames, so the count of buffers out never goes below zero.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public void addEncoderFrameCounter(long decoderFrame, int count)
	{
		synchronized(lock)
		{
			// Replaces any count already set for this buffer. A count of 0 or 1 still adds the
			// key, and a single markEncoderFrameDone removes it.
			encoderFrameCounters.put(new Long(decoderFrame), new Integer(count));
		}
	}

	public void markEncoderFrameDone(long decoderFrame)
	{
		synchronized(lock)
		{
			Long key = new Long(decoderFrame);
			Integer count = encoderFrameCounters.get(key);
			if (count != null)
			{
				// The last holder removes the key rather than storing 0, so releaseDoneFrames sees
				// the buffer as free.
				if (count.intValue() <= 1)
					encoderFrameCounters.remove(key);
				else
					encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
			}
			// Runs after every release, even for a buffer number with no count.
			releaseDoneFrames();
		}
	}

	/**
	 * Gives back the sent buffers that no encoder holds.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			releaseDoneFrames();
		}
	}

	/**
	 * Callers must already hold lock; this method takes no lock of its own.
	 */
	private void releaseDoneFrames()
	{
		// Stops at the first buffer still held. With sent 4, current 1 and only buffer 2 held,
		// buffer 1 is given back and current stops at 2, even though buffer 3 is free.
		while (decoderCurrentFrame < decoderSentFrames && !encoderFrameCounters.containsKey(new Long(decoderCurrentFrame)))
			decoderCurrentFrame++;
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public int getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		synchronized(lock)
		{
			// Values below 1 become 1, so at least one buffer can always be taken.
			this.decoderTotalFrames = Math.max(1, decoderTotalFrames);
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			this.decoderChannels = channels;
			this.decoderSampleRate = sampleRate;
		}
	}

	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode(name);
			// Adding a name again replaces the earlier encode, and the LinkedHashMap keeps the
			// name's first place in iteration order.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized(lock)
		{
			// Null when no encode has that name.
			return encodes.get(name);
		}
	}
}
