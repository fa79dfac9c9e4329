/*
 * Holds the state shared by every track while one QuickTime-style movie is written: the tracks,
 * the movie timescale, the creation time, the append offsets and a stack of file positions. Tracks
 * report each packet through addPacket, which decides when a chunk is complete and then flushes
 * every track so their buffered samples go to the output together. The context also hands each
 * track's sample tables the temporary file they spill into and the timescale they convert to. In
 * append mode it keeps where the existing mdat and moov atoms sit and how long the existing
 * content already runs.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext
{
	/**
	 * 2^32, the first value that no longer fits in an unsigned 32-bit field.
	 */
	public static final long MAXVERSIONZERO_VALUE = 1L << 32;

	/**
	 * Returned without copying, so every caller of getWorkBuffer writes into the same 64 bytes.
	 */
	private byte         workBuffer[]     = new byte[64];

	private String       majorBrand       = FileChunk.regionMatches(51 * 63, "");
	private int          majorBrandVersion= 0;
	private String[]     compatibleBrands = {
		FileChunk.regionMatches(-44 + 51, ""),
		Base64.substring("", 1034 / 161),
		FileChunk.regionMatches(624 / 168, "")
	};
	
	private Map<Integer, QTWriterContextTrack> tracksByType	 = new HashMap<Integer, QTWriterContextTrack>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();

	/**
	 * Positions are popped in reverse order of pushing, so nested pushes and pops must be
	 * balanced.
	 */
	private Stack<Long>	 startLocStack	  = new Stack<Long>();

	/**
	 * Movie timescale in ticks per second; getDuration and getAppendDurationMillis use it.
	 */
	private long         timescale        = 90000;

	private long         creationTime     = 0;	
	private long         mdatLocation     = -1;

	private long         chunkStartTime   = -1;
	/**
	 * Set once from the initial 90000, so setTimescale does not change the chunk length.
	 */
	private long         chunkDuration    = timescale; // will flush every second

	private RandomAccessFile tmpOut = null;
	
	private boolean append = false;
	
	private QTWriterTmpItem moovAtomTmpItem = null;
	
	/**
	 * -1 means no existing file has been loaded; isAppendLoaded and isMoovAboveMDat test for it.
	 */
	private long mdatAppendOffset = (long)-1;
	private long moovAppendOffset = (long)-1;
	private long appendDuration = 0;
	
	private QTAtom mdatAppendAtom = null;
	
	private boolean debugLog = false;
	private String outPath = "";
	private int highestAtomVersion=0;
	
	public QTWriterContext()
	{
		this.debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		this.creationTime = new Date().getTime();
		// Whole Unix seconds plus 2082844800 gives seconds since 1904; Unix time 0 becomes
		// 2082844800.
		this.creationTime = ((int)(this.creationTime / 1000)) + 2082844800L;			// seconds since Jan 1, 1904.
	}
	
	public void updateHighestAtomVersion(int version)
	{
		if (version>highestAtomVersion)
			highestAtomVersion=version;
	}
	
	public void setIsAppend(boolean append)
	{
		this.append = append;
	}
	
	public boolean isAppend()
	{
		return append;
	}
	
	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}
	
	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}
	
	public long getTime()
	{
		return this.creationTime;
	}
	
	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}
	
	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}
	
	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}
	
	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}
	
	public List<QTWriterContextTrack> getTracks()
	{
		return new ArrayList<QTWriterContextTrack>(tracks);
	}
	
	/**
	 * A second track of the same type replaces the first in the map but both stay in the list, so
	 * flush, getDuration and getNextTrackId only see the newer one.
	 */
	public void addTrack(QTWriterContextTrack track)
	{
		Integer tko = Integer.valueOf(track.getTrackType());
		tracksByType.put(tko, track);
		tracks.add(track);
	}

	
	/**
	 * Creates and registers a track of the requested type the first time it is asked for, so later
	 * calls return that same instance.
	 */
	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer tko = Integer.valueOf(trackType);
		QTWriterContextTrack track = tracksByType.get(tko);
		if (track == null)
		{
			track = new QTWriterContextTrack(this, trackType);
			tracksByType.put(tko, track);
			tracks.add(track);
		}
		return track;
	}
	
	/**
	 * Only timecode is used here. The calling track has already queued its packet, so the packet
	 * that crosses the boundary ends the old chunk: with the first packet at 0, a packet at 90000
	 * flushes every track and starts the next chunk at 90000.
	 */
	public void addPacket(RandomAccessFile out, long location, long timecode)
	{
		if (chunkStartTime < 0)
			chunkStartTime = timecode;
		
		if ((timecode - chunkStartTime) >= chunkDuration)
		{
			// flush after passing second marker
			// will not result in exactly 1 second chunks but will be close
			flush(out, false);
			chunkStartTime = timecode;
		}
	}

	public void flush(RandomAccessFile out)
	{
		flush(out, true);
	}
	
	/**
	 * Passing false writes the buffered packets but leaves the sample tables open; flush(out)
	 * passes true to finish them.
	 */
	public void flush(RandomAccessFile out, boolean complete)
	{
		for(QTWriterContextTrack track : tracksByType.values())
			track.flush(out, complete);
	}
	
	public void pushStartLoc(long startLoc)
	{
		this.startLocStack.push(Long.valueOf(startLoc));
	}
	
	/**
	 * Throws EmptyStackException if nothing was pushed.
	 */
	public long popStartLoc()
	{
		return this.startLocStack.pop().longValue();
	}
	
	public long getTimescale()
	{
		return this.timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	/**
	 * Longest track duration, each converted to the movie timescale; 0 with no tracks.
	 */
	public long getDuration()
	{
		long duration = 0;
    	for(QTWriterContextTrack track : tracksByType.values())
    	{
    		long thisDur = track.getDuration(this.timescale);
    		if (thisDur > duration)
    			duration = thisDur;
    	}
		return duration;
	}
	
	/**
	 * With video and audio tracks registered this returns 3.
	 */
	public int getNextTrackId()
	{
		return tracksByType.size()+1;
	}
	
	public long getMdatLocation()
	{
		return this.mdatLocation;
	}
	
	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
	
	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}
	
	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}
	
	
	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}
	
	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}
	
	public boolean isAppendLoaded()
	{
		// True only after both existing atom offsets have been set.
		return this.moovAppendOffset != (long)-1 && this.mdatAppendOffset != (long)-1;
	}
	
	public boolean isMoovAboveMDat()
	{
		// True when the existing moov atom starts before the mdat atom.
		return this.moovAppendOffset != (long)-1 && this.mdatAppendOffset != (long)-1 && this.moovAppendOffset < this.mdatAppendOffset;
	}

	public long getAppendDuration()
	{
		return this.appendDuration;
	}
	
	public long getAppendDurationMillis()
	{
		// 180000 ticks at 90000 gives 2000 ms; a zero timescale returns 0 rather than dividing.
		if (timescale != 0)
			return (this.appendDuration*1000)/timescale;
		return 0;
	}
	
	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}
	
	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public String getOutPath()
	{
		return outPath;
	}
	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}
}
