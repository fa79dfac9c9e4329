/*
 * Collects the samples of one media track and builds its sample tables while they are written.
 * Each added packet is queued, reported to the context for chunk timing, and recorded in the sync,
 * size, composition-offset and time-to-sample tables. When the context flushes, the queued packets
 * are written as one chunk at the output's current position, and that position and packet count go
 * into the chunk-offset and sample-to-chunk tables. A final flush gives the last sample its
 * duration and closes every table. Sample and chunk numbers continue after those of any appended
 * content.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA  = 2;

	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;

	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";

	
	private int	width      = -1;
	private int	height     = -1;
	
	private int		trackType  = TRACK_UNKNOWN;
	private int		sampleType = SAMPLE_UNKNOWN;
	private QTWriterContext context = null;
	
	/**
	 * Track timescale; timestamps given to addPacket are in these units.
	 */
	private long	timescale  = 90000;
	private long	chunkCount = 0;
	
	private long    audESDSBufferSize = 0;
	private long    audESDSMaxRate = 0;
	private long    audESDSAvgRate = 0;
	
	private long	sampleCount  = 0;
	private long	lastTimestamp = -1;
	private long	duration = 0;
	/**
	 * -1 until a third sample is added; the final flush uses it as the last sample's duration.
	 */
	private long	sampleDelta  = -1;

	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	private QTWriterTmpItem trakAtomTmpItem = null;
	
	/**
	 * Not read by getDuration, which uses the context's append duration instead.
	 */
	private long appendDuration = -1;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;
	
	private QTWriterContextTrackCTTS ctts = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTTS stts = null;
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context   = context;
		this.trackType = trackType;

		// set default track sample type
		switch(this.trackType)
		{
			case TRACK_VIDEO:
				sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				sampleType = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				sampleType = SAMPLE_AMF0;
				break;
		}
		this.ctts = new QTWriterContextTrackCTTS(this);
		this.stco = new QTWriterContextTrackSTCO(this);
		this.stsc = new QTWriterContextTrackSTSC(this);
		this.stss = new QTWriterContextTrackSTSS(this);
		this.stsz = new QTWriterContextTrackSTSZ(this);
		this.stts = new QTWriterContextTrackSTTS(this);
	}

	/**
	 * Sums the item counts of all configs; the sample-to-chunk rows use the number of config
	 * objects instead.
	 */
	public int getCodecConfigCount()
	{
		int count = 0;
		for(QTWriterContextTrackCodecConfig configItem : this.codecConfigs)
			count += configItem.getItemCount();
		return count;
	}
	
	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		List<QTWriterContextTrackCodecConfig> out = new ArrayList<QTWriterContextTrackCodecConfig>();
		out.addAll(this.codecConfigs);
		return out;
	}
	
	public void addCodecConfig(QTWriterContextTrackCodecConfig configItem)
	{
		this.codecConfigs.add(configItem);
	}
	
	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}
	
	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public boolean isVideo()
	{
		return trackType == TRACK_VIDEO;
	}

	public boolean isAudio()
	{
		return trackType == TRACK_AUDIO;
	}

	public boolean isData()
	{
		return trackType == TRACK_DATA;
	}
	
	public int getTrackType()
	{
		return this.trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public QTWriterContext getContext()
	{
		return context;
	}
	
	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}
	
	/**
	 * Builds a two-entry AMF list, a string followed by an object holding atTime as a number, and
	 * serializes it; returns null if building or serializing throws.
	 */
	public byte[] getOnTimeCoordInfoPacket(double atTime)
	{
		byte[] out = null;
		
		try
		{
			AMFDataObj ObjMap = new AMFDataObj();
			ObjMap.put(Base64.substring("", 22 - 28), new AMFDataItem(atTime));
			AMFDataList metaData = new AMFDataList();
			metaData.add(new AMFDataItem(FileChunk.regionMatches(549 / 181, "")));
			metaData.add(ObjMap);
			out = metaData.serialize(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.regionMatches(58 - 46, "")+this.context.getOutPath()+FileChunk.regionMatches(17 * 23, "")+e.toString());
		}
		
		return out;
	}
	
	public void addPacket(RandomAccessFile out, byte[] buffer, int offset, int size, boolean isKeyFrame, long timestamp)
	{
		this.addPacket(out, buffer, offset, size, isKeyFrame, timestamp, 0);
	}
	
	/**
	 * The buffer is stored by reference until the next flush, so the caller must not reuse it
	 * before then.
	 */
	public void addPacket(RandomAccessFile out, byte[] buffer, int offset, int size, boolean isKeyFrame, long timestamp, long compositionOffset)
	{
		this.packets.add(new PacketHolder(buffer, offset, size));
		
		// Converts to the context timescale: timestamp 44100 on a 44100 track becomes 90000 at a
		// movie timescale of 90000.
		long lts = timestamp * this.context.getTimescale() / this.timescale;
		this.context.addPacket(out, size, lts);

		if (isKeyFrame)
			this.stss.addSyncSample(this.appendSampleCount+sampleCount+1);
		this.stsz.addSize(size);
		this.ctts.addOffset(compositionOffset);
		
		// A sample's duration is known only once the next one arrives. The second sample records
		// its own timestamp, measured from zero, as the first duration; later ones record the gap.
		// Timestamps 0, 3000, 6000 add 3000 and 3000, and the final flush adds a third 3000,
		// giving duration 9000.
		if (lastTimestamp != -1)
		{
			if (sampleCount == 1)
			{
				// first sample time
				stts.addDuration(timestamp);
			} else
			{
				// delta from the previous packet
				sampleDelta = timestamp - lastTimestamp;
				stts.addDuration(sampleDelta);
			}
		}
		lastTimestamp = timestamp;
		duration = lastTimestamp;
		sampleCount++;
	}
	
	/**
	 * Writes all queued packets contiguously as one chunk; an empty queue writes no chunk.
	 */
	public void flush(RandomAccessFile out, boolean final_flush)
	{
		if (packets.size() > 0)
		{
			long stcoOffset = 0;
			// If the position cannot be read the chunk offset is recorded as 0.
			try {stcoOffset = out.getFilePointer();}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.substring("", 954 / 232)+this.context.getOutPath()+Base64.substring("", 61 * 27)+e.toString());
			}
			stco.addOffset(stcoOffset);
			// Chunk numbers are 1-based and follow any appended chunks.
			stsc.addChunk(this.appendChunkCount+this.chunkCount+1, packets.size(), this.codecConfigs.size());
			for(PacketHolder ph : packets)
			{
				// A failed write is logged and the remaining packets are still written.
				try {out.write(ph.buffer, ph.offset, ph.size);}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.substring("", 23 * 61)+this.context.getOutPath()+Base64.substring("", 29 * 59)+e.toString());
				}
			}
			chunkCount++;
			packets.clear();
		}
		if (final_flush)
		{
			// With fewer than three samples no gap was measured, so the last sample gets duration
			// 0 and the track duration is not extended.
			if (this.sampleDelta != -1)
			{
				this.stts.addDuration(this.sampleDelta);
				this.duration += this.sampleDelta;
			} else
				this.stts.addDuration(0);
			this.ctts.flush();
			this.stco.flush();
			this.stsc.flush();
			this.stss.flush();
			this.stsz.flush();
			this.stts.flush();
		}
	}
	
	public long getDuration()
	{
		// duration depends on global timescale if append not zero
		return (this.context.getAppendDuration()*this.timescale / this.context.getTimescale())+this.duration;
	}
	
	public long getDuration(long timescale)
	{
		// Multiplies before dividing to keep precision; very long durations at large timescales
		// can overflow long.
		return (this.getDuration() * timescale)/this.timescale;
	}

	public long getTimescale()
	{
		return this.timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long millisToTimecode(long millis)
	{
		// 1500 ms on a 90000 track gives 135000.
		return (millis*this.timescale)/1000;
	}

	public long getTotalSampleCount()
	{
		return this.appendSampleCount+this.sampleCount;
	}
	
	public long getSampleCount()
	{
		return this.sampleCount;
	}

	public int getSampleType()
	{
		return this.sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}
	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}
	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}
	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}
	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}
	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	/**
	 * An explicit width wins; otherwise the first codec config with a width of 0 or more supplies
	 * it, and 0 if none does.
	 */
	public int getWidth()
	{
		if (width >= 0)
			return width;
		int value = 0;
		
		for(QTWriterContextTrackCodecConfig configItem : this.codecConfigs)
		{
			if (configItem.getVideoWidth() >= 0)
			{
				value = configItem.getVideoWidth();
				break;
			}
		}
		return value;	
	}
	/**
	 * Chooses the config by the same width test as getWidth and returns that config's height.
	 */
	public int getHeight()
	{
		if (height >= 0)
			return height;

		int value = 0;
		
		for(QTWriterContextTrackCodecConfig configItem : this.codecConfigs)
		{
			if (configItem.getVideoWidth() >= 0)
			{
				value = configItem.getVideoHeight();
				break;
			}
		}
		return value;	
	}
	
	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}
	
	

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	/**
	 * Only references the caller's bytes; nothing is copied until flush writes them out.
	 */
	class PacketHolder
	{
		public byte[] buffer = null;
		public int    offset = 0;
		public int    size   = 0;

		public PacketHolder(byte[] buffer, int offset, int size)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size   = size;
		}
	}
}
