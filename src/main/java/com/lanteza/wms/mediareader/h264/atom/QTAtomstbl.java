/*
 * Holds one track's sample description types, picture and audio parameters, sample buffers, codec
 * configuration records and an optional sinf atom. Other code fills it through the setters and add
 * methods and reads it back through the getters. addDataType and setSinfAtom both classify a type
 * string by lower-cased substring matching and raise the audio, video or data flags, which are
 * never cleared again. AVCC and ESDS records sit in lists whose index lookups fall back to the
 * nearest earlier non-null entry.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	public final static int DATATRACKTYPE_UNKNOWN = 0;
	public final static int DATATRACKTYPE_AMF = 1;
	public final static int DATATRACKTYPE_TEXT = 2;
	
	public final static int TIMETOSAMPLE_COUNT = 0;
	public final static int TIMETOSAMPLE_DURATION = 1;

	public final static int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public final static int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public final static int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	
	public final static int CTTS_COUNT = 0;
	public final static int CTTS_DURATION = 1;	
	
	/**
	 * Sample description type strings in the order addDataType received them, with duplicates
	 * kept; setSinfAtom can replace the whole list with a single protected-track type.
	 */
	List<String> dataTypes = new ArrayList<String>();
	
	int frameWidth = 0;
	int frameHeight = 0;
	
	int displayWidth = 0;
	int displayHeight = 0;
	
	int horizontalResolution = 0;
	int verticalResolution = 0;
	
	int framesPerSample = 0;
	int audioChannels = 0;
	
	double frameRate = 0.0;
	List<AVCCData> avccDataList=new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList=new ArrayList<ESDSData>();
	
    QTAtomsinf sinfAtom = null;
	
	/**
	 * Defaults to 2 until setAacAOT is called; nothing in this class derives it.
	 */
	int aacAOT = 2;
	
	/**
	 * Set to true by addDataType or setSinfAtom and never reset, so one matching type keeps a flag
	 * set for the life of the object.
	 */
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;

	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	
	long sampleSize = 0;
	/**
	 * Only addDataType changes this, and only when a type matches both the data-track check and
	 * the AMF or text check; otherwise the previous value stays.
	 */
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	
	public QTAtomstbl(String type, long offset, long size, long dataOffset)
	{
		super(type, offset, size, dataOffset);
	}

	/**
	 * Copies the type, offset, size and header size of an already read generic atom; all track
	 * fields start at their defaults.
	 */
	public QTAtomstbl(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	// the following checks match the lower-cased sample description type against known codec names
	private final  boolean isAudioDataType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(Base64.substring("",21*51))>=0||dataType.toLowerCase().indexOf(Base64.substring("",31*55))>=0);
	}
	
	private final  boolean isVideoDataType(String dataType)
	{
		return dataType.toLowerCase().indexOf(FileChunk.regionMatches(-39-35,""))>=0; 
	}
	
	private final  boolean isDataTrackDataType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(FileChunk.regionMatches(1180/211,""))>=0||dataType.toLowerCase().indexOf(Base64.substring("",9*17))>=0||dataType.toLowerCase().indexOf(FileChunk.regionMatches(1028/226,""))>=0);
	}
	
	private final  boolean isAmfDataType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(Base64.substring("",37+125))>=0 || dataType.toLowerCase().indexOf(FileChunk.regionMatches(1547/233,"")) >= 0);
	}

	private final boolean isTextDataType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(FileChunk.regionMatches(80-21,"")) >= 0);
	}
	
	/**
	 * Every type is appended whatever it matches, and one string can raise more than one flag
	 * because the checks are independent. A null string throws NullPointerException from
	 * toLowerCase before anything is recorded.
	 */
	public void addDataType(String dataType)
	{
		if (isAudioDataType(dataType))
			validAudioFormat = true;

		if (isVideoDataType(dataType))
			validVideoFormat = true;

		if (isDataTrackDataType(dataType))
		{
			validDataFormat = true;
			
			// AMF is tested before text, so a type matching both becomes DATATRACKTYPE_AMF; a
			// data-track type matching neither leaves dataTrackType unchanged.
			if (isAmfDataType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if (isTextDataType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
		
		dataTypes.add(dataType);
	}
	
	/**
	 * Returns the live list, so entries added through it skip the format flags that addDataType
	 * would set.
	 */
	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	/**
	 * Uses exact, case-sensitive equality, unlike the lower-cased substring checks used when
	 * adding.
	 */
	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	
	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}
	
	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}
	
	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}
	
	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}
	
	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}
	
	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}
	
	public String toString()
	{
		// Shows only the first data type, or a fixed fallback text when none has been added.
		return Base64.substring("",637/126)+super.type+FileChunk.regionMatches(-24+62,"")+super.offset+Base64.substring("",-10-(-61))+super.size+Base64.substring("",29*63)+frameWidth+Base64.substring("",63-16)+frameHeight+FileChunk.regionMatches(5,"")+framesPerSample+Base64.substring("",22+78)+(dataTypes.size()>0?dataTypes.get(0):(FileChunk.regionMatches(-26-38,"")))+""; 
	}
	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}
	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}
	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}
	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}
	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}
	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}
	
	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}
	
	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData avccData)
	{
		this.avccDataList.add(avccData);
	}
	
	
	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}
	
	/**
	 * Walks down from index to 0 and returns the first non-null entry, skipping indexes past the
	 * end of the list. With the list [A, null], index 1 and index 5 both return A; a negative
	 * index or an empty list returns null.
	 */
	public AVCCData getAVCCData(int index){
		AVCCData foundAvccData= null;
		for(int i=index;i>=0;i--)
		{
			if(i<this.avccDataList.size())
			{
				AVCCData tmp = this.avccDataList.get(i);
				if(tmp!=null)
				{
					foundAvccData = tmp;
					break;
				}
			}
		}
		return foundAvccData;
	}
	
	public void addESDSData(ESDSData esdsData)
	{
		this.esdsDataList.add(esdsData);
	}
	
	public ESDSData getESDSData(){
		return getESDSData(0);
	}
	
	/**
	 * Same fallback search as getAVCCData(int), run over the ESDS list.
	 */
	public ESDSData getESDSData(int index){
		ESDSData foundEsdsData= null;
		for(int i=index;i>=0;i--)
		{
			if(i<this.esdsDataList.size())
			{
				ESDSData tmp  = this.esdsDataList.get(i);
				if(tmp!=null)
				{
					foundEsdsData = tmp;
					break;
				}
			}
		}
		return foundEsdsData;
	}
	
	public List<AVCCData> getAVCCDataList(){
		return this.avccDataList;
	}
	
	public List<ESDSData> getESDSDataList(){
		return this.esdsDataList;
	}
	
	
	/**
	 * Larger of the two list sizes: 2 AVCC entries and 0 ESDS entries give 2. Null entries in
	 * either list are counted too.
	 */
	public long getSampleDescriptionCount()
	{
		return Math.max(this.avccDataList.size(),this.esdsDataList.size());
	}

	/**
	 * Null both when no sinf atom is set and when it carries no PlayReady info;
	 * isPlayReadyProtected relies on this.
	 */
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		if(sinfAtom != null)
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		return playReadyTrackInfo;
	}

	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}

	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	/**
	 * Storing null clears the atom but keeps the flags and data types that an earlier call set.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;	
		
        if (sinfAtom != null)
        {
    		PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
    		if (playReadyTrackInfo != null)
    		{
				String dataType = playReadyTrackInfo.getDataType();
				
				boolean foundDataType = false;

				// Audio is tested first, so a type that also matches the video check sets only the
				// audio flag here, unlike addDataType. Data-track types are not considered, and
				// dataTrackType is not updated.
				if (isAudioDataType(dataType))
				{
					validAudioFormat = true;				
					foundDataType = true;
				}
				else if (isVideoDataType(dataType))
				{
					validVideoFormat = true;
					foundDataType = true;
				}
				
				// Only a recognised audio or video type replaces the list with that single entry;
				// otherwise the types added through addDataType are kept.
				if (foundDataType)
				{
					dataTypes.clear();
					dataTypes.add(dataType);
				}
    		}
        }
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getDataTrackType()
	{
		return dataTrackType;
	}
}
