/*
 * Holds the fields of a track header atom: id, times, duration, layer, alternate group, volume,
 * size and a flags word. Setters store raw values, and the two time setters also derive the Date
 * objects that the ...Date getters return. The flag tests each read one bit of flags.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * Stays -1 until setTrackId is called.
	 */
	private long trackId = -1;
	
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;

	private long trackWidth = 0;
	private long trackHeight = 0;
	
	private int flags = 0;
	
	/**
	 * Both start as the time the object was built, not a time read from the atom, and change only
	 * when the matching setter runs.
	 */
	private Date creationDate = new Date();
	private Date modificationDate = new Date();

	public QTAtomtkhd(String type, long offset, long size, long dataOffset)
	{
		super(type, offset, size, dataOffset);
	}

	public QTAtomtkhd(QTAtom qtAtom)
	{
		super(qtAtom.type, qtAtom.offset, qtAtom.size, qtAtom.headerSize);
	}

	public String toString()
	{
		return Base64.substring("",396/74)+super.type+FileChunk.regionMatches(39*15,"")+super.offset+Base64.substring("",-17-30)+super.size+Base64.substring("",434/64)+trackId+Base64.substring("",25*31)+duration+Base64.substring("",4-(-41))+creationDate+Base64.substring("",25*13)+modificationDate+Base64.substring("",38+115)+trackWidth+Base64.substring("",85-56)+trackHeight+""; 	
	}
	
	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public Date getCreationTimeDate()
	{
		return creationDate;
	}

	public void setCreationTime(long creationTime)
	{
		// The raw value is kept as given. For example, 2082844801 seconds yields a Date 1000 ms
		// after the Java epoch, while 0 yields a negative millisecond value.
		this.creationTime = creationTime;
		// seconds since 1904-01-01 converted to milliseconds since 1970-01-01
		this.creationDate = new Date((creationTime-2082844800)*1000); 
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationDate;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		// Uses the same offset and scaling as setCreationTime, so a modificationTime of 2082844800
		// gives new Date(0).
		this.modificationDate = new Date((modificationTime-2082844800)*1000); 
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	/**
	 * The four tests are independent: flags 3 reports enabled and in movie, but not in preview or
	 * poster.
	 */
	public boolean isTrackEnabled()
	{
		return ((flags & 0x0000001) == 0x0000001);
	}

	public boolean isTrackInMovie()
	{
		return ((flags & 0x0000002) == 0x0000002);
	}

	public boolean isTrackInPreview()
	{
		return ((flags & 0x0000004) == 0x0000004);
	}

	public boolean isTrackInPoster()
	{
		return ((flags & 0x0000008) == 0x0000008);
	}	
}
