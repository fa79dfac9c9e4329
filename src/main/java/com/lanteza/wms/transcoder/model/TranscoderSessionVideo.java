/*
 * Holds the video state of a transcoder session in three stages, all guarded by one lock. Source
 * packets queue in FIFO order for the decoder. Decoded frames are numbered by decoderSentFrames
 * and decoderCurrentFrame, which bound how many of the decoderTotalFrames buffers are taken, and
 * the frames wait in scalerDecodedFrames for the scaler. The scaler fills numbered encoder buffer
 * sets, bounded the same way by encoderSentFrames, encoderCurrentFrame and encoderTotalFrames, and
 * encoders release each set through a count per set. Key-frame flags, the distinct frame sizes,
 * the decoder's picture settings and the named encode sessions are kept alongside.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The video side of a transcoder session: the queue of source packets, the decoder's ring of
 * decoded frames, the frames waiting for the scaler, the encoders' ring of scaled buffer sets
 * (one buffer a distinct frame size) and the encode sessions.
 *
 * A decoded frame is taken when the decoder sends it (incDecoderSentFrames) and given back when
 * the scaler has moved it on (incDecoderCurrentFrame). A buffer set is taken when the scaler
 * fills it (incEncoderSentFrames) and given back, in order, once every encoder that got it is
 * done with it (markEncoderFrameDone).
 */
public class TranscoderSessionVideo
{
	private Object lock = new Object();

	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * While true, a packet being decoded counts as decoder work even when the queue is empty.
	 */
	private boolean packetInProcess = false;
	private boolean lastDecodeKeyFrame = false;
	/**
	 * Starts true; setDecoderFilter sets it again when it leaves a non-zero filter.
	 */
	private boolean waitForKeyFrame = true;
	private int decoderFilter = 0;

	private int decoderTotalFrames = 1;
	private long decoderSentFrames = 0L;
	private long decoderCurrentFrame = 0L;

	/**
	 * Decoded frames waiting for the scaler, oldest first; markEncoderAllFramesDone treats them as
	 * still taken.
	 */
	private LinkedList<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();

	/**
	 * Defaults to two buffer sets; setEncoderTotalFrames keeps it at 1 or more.
	 */
	private int encoderTotalFrames = 2;
	private long encoderSentFrames = 0L;
	private long encoderCurrentFrame = 0L;
	/**
	 * Maps a buffer set number to the count of encoders still holding it; a missing key means the
	 * set is free.
	 */
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	/**
	 * One entry for each distinct frame size; getEncoderFrameSize decides what counts as the same
	 * size.
	 */
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();

	private int encoderCount = 0;
	private int passThroughCount = 0;

	private Object decoderConfigInfo = null;
	private MediaCodecInfoVideo codecInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;

	private Map<String, TranscoderSessionVideoEncode> encodes = new LinkedHashMap<String, TranscoderSessionVideoEncode>();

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
			// Returns null on an empty queue rather than throwing.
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
			// Decoder work waits when a packet is queued or still being decoded, and a decoder
			// buffer is free.
			return (packetInProcess || packets.size() > 0) && getDecoderNextFrame() >= 0;
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized(lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized(lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized(lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized(lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	/**
	 * Leaving a filter that dropped frames, decoding starts again at a key frame.
	 */
	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			// Going from filter 2 to 0 or to 3 sets waitForKeyFrame. Going from 0 to any value, or
			// setting the same value again, leaves it as it was.
			if (decoderFilter != this.decoderFilter && this.decoderFilter != 0)
				waitForKeyFrame = true;
			this.decoderFilter = decoderFilter;
		}
	}

	/**
	 * The number of the next decoded frame, or -1 while all decoder buffers are taken.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// With decoderTotalFrames 2, sent 7 and current 5, both buffers are out, so the answer
			// is -1; once current reaches 6 the answer is 7.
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
			// Never passes decoderSentFrames, so the count of frames out never goes below zero.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			scalerDecodedFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized(lock)
		{
			// Returns null when no decoded frame waits.
			return scalerDecodedFrames.size() > 0 ? scalerDecodedFrames.removeFirst() : null;
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			// Scaler work needs a decoded frame waiting and a free encoder buffer set.
			return scalerDecodedFrames.size() > 0 && getEncoderNextFrame() >= 0;
		}
	}

	/**
	 * The number of the next encoder buffer set, or -1 while all sets are taken.
	 */
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			// With encoderTotalFrames 2, sent 4 and current 3, one set is out, so the answer is 4.
			if ((encoderSentFrames - encoderCurrentFrame) < encoderTotalFrames)
				return encoderSentFrames;
			return -1L;
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized(lock)
		{
			encoderSentFrames++;
		}
	}

	public void addEncoderFrameCounter(long encoderFrame, int count)
	{
		synchronized(lock)
		{
			// Replaces any earlier count for this set. A count of 0 or 1 is cleared by a single
			// markEncoderFrameDone.
			encoderFrameCounters.put(new Long(encoderFrame), new Integer(count));
		}
	}

	public void markEncoderFrameDone(long encoderFrame)
	{
		synchronized(lock)
		{
			Long key = new Long(encoderFrame);
			Integer count = encoderFrameCounters.get(key);
			if (count != null)
			{
				// The last holder removes the key rather than storing 0, so releaseDoneFrames can
				// pass this set.
				if (count.intValue() <= 1)
					encoderFrameCounters.remove(key);
				else
					encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
			}
			releaseDoneFrames();
		}
	}

	/**
	 * With no encoder to feed, the sent decoded frames and the buffer sets that no encoder holds
	 * are given back.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			// Frames still queued for the scaler stay taken: with sent 9, current 5 and 2 queued,
			// current jumps to 7. The max keeps current from ever moving back.
			decoderCurrentFrame = Math.max(decoderCurrentFrame, decoderSentFrames - scalerDecodedFrames.size());
			releaseDoneFrames();
		}
	}

	/**
	 * Callers must already hold lock; this method takes no lock of its own.
	 */
	private void releaseDoneFrames()
	{
		// Stops at the first set still held, so sets return in order. With sent 5, current 2 and
		// only set 3 held, current becomes 3 and stops there.
		while (encoderCurrentFrame < encoderSentFrames && !encoderFrameCounters.containsKey(new Long(encoderCurrentFrame)))
			encoderCurrentFrame++;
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
			// Values below 1 become 1, so at least one decoded frame can be taken.
			this.decoderTotalFrames = Math.max(1, decoderTotalFrames);
		}
	}

	public int getEncoderTotalFrames()
	{
		synchronized(lock)
		{
			return encoderTotalFrames;
		}
	}

	public void setEncoderTotalFrames(int encoderTotalFrames)
	{
		synchronized(lock)
		{
			// Values below 1 become 1, so the scaler can always fill at least one set.
			this.encoderTotalFrames = Math.max(1, encoderTotalFrames);
		}
	}

	/**
	 * Adds a buffer for this frame size to each encoder buffer set, unless one of the same size
	 * is there already.
	 */
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// The check and the add run under one lock, so two callers cannot both add the same
			// size.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				TranscoderVideoFrameSize size = holder.getVideoFrameSize();
				// A match is the same object, or equal width, height, fitMode and fourcc with crop
				// and srcRect arrays equal by content; Arrays.equals treats two null arrays as
				// equal.
				if (size == frameSize || (size.width == frameSize.width && size.height == frameSize.height && size.fitMode == frameSize.fitMode
					&& size.fourcc == frameSize.fourcc && Arrays.equals(size.crop, frameSize.crop) && Arrays.equals(size.srcRect, frameSize.srcRect)))
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			// Returns a new list, so callers can iterate while sizes are added; the holders in it
			// are shared.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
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

	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized(lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized(lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized(lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized(lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode(name);
			// Adding a name again replaces the earlier encode, and the LinkedHashMap keeps the
			// name's first place in iteration order.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized(lock)
		{
			// A new list of the encodes in insertion order, safe to iterate while encodes are
			// added.
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
		}
	}
}
