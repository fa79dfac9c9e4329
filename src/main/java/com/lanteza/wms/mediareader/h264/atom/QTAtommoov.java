package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Class QTAtommoov.
 */
public class QTAtommoov extends QTAtom
{
	
	/** The minftypes audio. */
	public static final String MINFTYPES_AUDIO[] = {FileChunk.regionMatches(90, ")649")};
	
	/** The minftypes video. */
	public static final String MINFTYPES_VIDEO[] = {Base64.substring("", 1225)};
	
	/** The minftypes data. */
	public static final String MINFTYPES_DATA[] = {Base64.substring("", -85), FileChunk.regionMatches(3, "dimb")};
	
	/** The tracks. */
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	
	/** The tracks by id. */
	Map<Integer,QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	
	/** The udta atom. */
	QTAtomudta udtaAtom = null;
	
	/** The play ready info. */
	PlayReadyMediaInfo playReadyInfo = null;

	/**
	 * Instantiates a new QT atommoov.
	 *
	 * @param type the type
	 * @param offset the offset
	 * @param size the size
	 * @param headerSize the header size
	 */
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	/**
	 * Instantiates a new QT atommoov.
	 *
	 * @param obj the obj
	 */
	public QTAtommoov(QTAtom obj)
	{
		super(obj.getType(),obj.getOffset(),obj.getSize(),obj.getHeaderSize());
	}
	
	/**
	 * Put track.
	 *
	 * @param id the id
	 * @param trakAtom the trak atom
	 */
	public void putTrack(int id,QTAtomtrak trakAtom)
	{
		tracksById.put(new Integer(id),trakAtom);
	}
	
	/**
	 * Gets the track by id.
	 *
	 * @param id the id
	 * @return the track by id
	 */
	public QTAtomtrak getTrackById(int id)
	{
		return tracksById.get(new Integer(id));
	}
	
	/**
	 * Adds the trak.
	 *
	 * @param trakAtom the trak atom
	 */
	public void addTrak(QTAtomtrak trakAtom)
	{
		tracks.add(trakAtom);
	}

	/**
	 * Removes the trak.
	 *
	 * @param trackNumber the track number
	 * @return the QTAtomtrak
	 */
	public QTAtomtrak removeTrak(int trackNumber)
	{
		return tracks.remove(trackNumber);
	}
	
	/**
	 * Gets the trak.
	 *
	 * @param trackNumber the track number
	 * @return the trak
	 */
	public QTAtomtrak getTrak(int trackNumber)
	{
		if(trackNumber < tracks.size())
			return tracks.get(trackNumber);
		return null;
	}
	
	/**
	 * Gets the trak count.
	 *
	 * @return the trak count
	 */
	public int getTrakCount()
	{
		return tracks.size();
	}
	
	/**
	 * Gets the udta atom.
	 *
	 * @return the udta atom
	 */
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}
	
	/**
	 * Sets the udta atom.
	 *
	 * @param udtaAtom the new udta atom
	 */
	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	/**
	 * Gets the track by minf.
	 *
	 * @param minfTypes the minf types
	 * @param trackNumber the track number
	 * @return the track by minf
	 */
	public QTAtomtrak getTrackByMinf(String minfTypes[],int trackNumber)
	{
		Set<String> minfTypesSet = new HashSet<String>();
		for(int i=0;i<minfTypes.length;i++)
			minfTypesSet.add(minfTypes[i]);
		QTAtomtrak trackAtom = null;
		int iTrackCount = 0;
		for(QTAtomtrak trakAtom : tracks)
		{			
			if(trakAtom!=null)
			{
				if(minfTypesSet.contains(trakAtom.getMinfType()))
				{
					trackAtom = trakAtom;
					if(trackNumber==iTrackCount)
						break;
					iTrackCount++;
				}
			}
		}
		return trackAtom;
	}
	
	/**
	 * Gets the track count by minf.
	 *
	 * @param minfTypes the minf types
	 * @return the track count by minf
	 */
	public int getTrackCountByMinf(String minfTypes[])
	{
		Set<String> minfTypesSet = new HashSet<String>();
		for(int i=0;i<minfTypes.length;i++)
			minfTypesSet.add(minfTypes[i]);
		int iTrackCount = 0;
		for(QTAtomtrak trakAtom : tracks)
			if(trakAtom!=null)
				if(minfTypesSet.contains(trakAtom.getMinfType()))
					iTrackCount++;
		return iTrackCount;
	}
	
	/**
	 * Gets the video track count.
	 *
	 * @return the video track count
	 */
	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}
	
	/**
	 * Gets the audio track count.
	 *
	 * @return the audio track count
	 */
	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}

	/**
	 * Gets the data track count.
	 *
	 * @return the data track count
	 */
	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}
	
	/**
	 * Gets the audio track language.
	 *
	 * @param audioTrack the audio track
	 * @return the audio track language
	 */
	public String getAudioTrackLanguage(int audioTrack)
	{
		QTAtomtrak trackAtom = getTrackByMinf(MINFTYPES_AUDIO, audioTrack);
		try
		{
			QTAtomstbl stblAtom = null;
			if(trackAtom!=null)
			{
				stblAtom = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
				if(!stblAtom.isValidAudioFormat())
					trackAtom = null;
			}
		}
		catch(Exception e) {}
		if (trackAtom == null)
			return "";
		else
			return trackAtom.getLanguageStr();
	}
	
	/**
	 * Gets the data track language.
	 *
	 * @param dataTrack the data track
	 * @return the data track language
	 */
	public String getDataTrackLanguage(int dataTrack)
	{
		QTAtomtrak trackAtom = getTrackByMinf(MINFTYPES_DATA, dataTrack);
		try
		{
			QTAtomstbl stblAtom = null;
			if(trackAtom!=null)
			{
				stblAtom = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
				if(!stblAtom.isValidDataFormat())
					trackAtom = null;
			}
		}
		catch(Exception e) {}
		if (trackAtom == null)
			return "";
		else
			return trackAtom.getLanguageStr();
	}

	/**
	 * Gets the video track.
	 *
	 * @param trackNumber the track number
	 * @return the video track
	 */
	public QTAtomtrak getVideoTrack(int trackNumber)
	{
		QTAtomtrak trackAtom = getTrackByMinf(MINFTYPES_VIDEO, trackNumber);
		try
		{
			QTAtomstbl stblAtom = null;
			if(trackAtom!=null)
			{
				stblAtom = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
				if(!stblAtom.isValidVideoFormat())
					trackAtom = null;
			}
		}
		catch(Exception e) {}
		return trackAtom;
	}

	/**
	 * Gets the audio track.
	 *
	 * @param trackNumber the track number
	 * @return the audio track
	 */
	public QTAtomtrak getAudioTrack(int trackNumber)
	{
		QTAtomtrak trackAtom = getTrackByMinf(MINFTYPES_AUDIO, trackNumber);
		try
		{
			QTAtomstbl stblAtom = null;
			if(trackAtom!=null)
			{
				stblAtom = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
				if(!stblAtom.isValidAudioFormat())
					trackAtom = null;
			}
		}
		catch(Exception e) {}
		return trackAtom;
	}

	/**
	 * Gets the data track.
	 *
	 * @param trackNumber the track number
	 * @return the data track
	 */
	public QTAtomtrak getDataTrack(int trackNumber)
	{
		QTAtomtrak trackAtom = getTrackByMinf(MINFTYPES_DATA, trackNumber);
		try
		{
			QTAtomstbl stblAtom = null;
			if(trackAtom!=null)
			{
				stblAtom = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
				if(!stblAtom.isValidDataFormat())
					trackAtom = null;
			}
		}
		catch(Exception e) {}
		return trackAtom;
	}
	
	/**
	 * Gets the play ready info.
	 *
	 * @return the play ready info
	 */
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}
	
	/**
	 * Sets the play ready info.
	 *
	 * @param _playReadyInfo the new play ready info
	 */
	public void setPlayReadyInfo(PlayReadyMediaInfo _playReadyInfo)
	{
		playReadyInfo = _playReadyInfo;
	}
}
