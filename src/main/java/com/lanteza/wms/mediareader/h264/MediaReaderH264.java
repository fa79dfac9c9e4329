/*
 * Streams the samples of a parsed movie container to a client as chunked audio, video and data
 * packets, or collects them as AMFPacket objects. The caller must call setMediaReaderItem, then
 * init, then open. open parses the movie atom, builds the playback cursor and serializes the
 * metadata; seek and setStreamPosition then place that cursor. Each write method reads the current
 * cursor sample, rewrites its timestamp against state kept in the PlaylistCursor, and sends codec
 * configuration whenever the sample description changes. The payload bytes come from read-ahead
 * requests that are planned with a second cursor and run on the virtual host's IO scheduler. The
 * cursor, the header array, the work buffer and the read-ahead fields are shared, and the loops
 * touch them only under lock.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;

/**
 * MediaReaderH264 Reads a ISO Base Media file format h264 file
 * 
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF {

	/**
	 * Set by setMediaReaderItem; init reads the file extension from it, so it must be set before
	 * init runs.
	 */
	protected MediaReaderItem 			mediaReaderItem = null;
	protected IMediaStream 				stream = null;
	/**
	 * init replaces this with the stream when one is given, so every synchronized block in this
	 * reader uses the stream's monitor.
	 */
	protected Object 					lock = new Object();
	
    /**
     * init lowercases this value and copies it into mediaReaderExt.
     */
    protected String 					mediaReaderType = FileChunk.regionMatches(51 - -58, "");
    protected String 					mediaReaderExt = Base64.substring("", -15 - 4);
    protected String 					basePath = "";
    protected String 					mediaName = "";
    /**
     * The default here is replaced in init by the extension from mediaReaderItem.
     */
    protected String 					mediaExtension = Base64.substring("", 410 / 103);

    /**
     * Null means not open: isOpen tests it, and most public methods return early or write nothing
     * while it is null.
     */
    protected QTMediaContainer 			container = null;
    /**
     * The playback cursor over the selected video, audio and data tracks; the write loops advance
     * it and setStreamPosition places it.
     */
    protected H264Cursor 				cursor = null;
    
    /**
     * A separate cursor that walks ahead of playback to plan read-ahead requests, so planning
     * never moves the playback cursor; it is created on first use.
     */
    protected H264Cursor 				cursorReadAhead = null;
    /**
     * currReadAhead is the request being consumed; nextReadAhead is a prefetched request that is
     * started once a packet past the trigger point has been handed out.
     */
    protected H264ReadAheadRequest 		currReadAhead = null;
    protected H264ReadAheadRequest 		nextReadAhead = null;
    /**
     * When cacheReadAhead is true, finished requests go into readAheadCache and are cleared and
     * reused instead of allocated again.
     */
    protected boolean 					cacheReadAhead = false;
    protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();

    /**
     * Byte budget per read-ahead request; planning stops after the summed sample size first
     * exceeds it, so a request can go over by up to one sample.
     */
    protected int 						readAheadSize = 65536;
    /**
     * Defaults to half the request size and is handed to each request, which uses it to set
     * isAfterTrigger on its packets.
     */
    protected int 						readAheadTrigger = readAheadSize / 2;
    protected int 						indexBufferSize = 8192 * 2;
    /**
     * Chooses whether the main width and height metadata entries take the display size or the
     * coded frame size.
     */
    protected boolean 					useDisplaySize = true;
    
	/**
	 * Two readers open the same file: videoFileStream serves sample bytes, and metaFileStream
	 * serves the parser and any index data it reads later.
	 */
	protected IRandomAccessReader 		videoFileStream = null;
	protected IRandomAccessReader 		metaFileStream = null;

	/**
	 * Holds one ByteBuffer of serialized metadata after readMetadata, or null before open or after
	 * close.
	 */
	protected List 						metaData = null;
	/**
	 * Duration in milliseconds, -1 until readMetadata sets it; getDuration parses the file again
	 * while it is still negative.
	 */
	protected long                   	duration = -1;
	protected long 						length = 0;
	protected long 						videoSampleCount = -1;
	protected long 						audioSampleCount = -1;
	protected long 						dataSampleCount = -1;
	
	/**
	 * Scratch buffer for chunk headers, grown by checkWorkBuffer to the chunk size; the header
	 * code writes indexes 0 to 11, so it relies on a chunk size of at least 12.
	 */
	protected byte[] 					chunkWorkBuffer = null;
	/**
	 * Slots: [0] message type, [1] payload length, [2] timestamp (absolute or delta), [3] first
	 * payload byte; it is refilled for each sample by the write loops.
	 */
	protected int[] 					chunkHeaderValues = null;
	
	protected boolean 					doSendVideoTrakInfo = false;
	protected boolean 					doSendAudioTrakInfo = false;
	/**
	 * startPlayback sets these; writeGeneratedKeyFrame reads doSendEnhanceSeek and clears it, so
	 * the enhanced seek command goes out at most once per playback start.
	 */
	protected boolean 					doSendEnhanceSeek = false;
	
	/**
	 * Stops the same open or parse warning from being logged again until an open succeeds.
	 */
	protected boolean 					errorReported = false;
	
	/**
	 * audioType is the first byte of each audio payload and audioExtraSize is the number of prefix
	 * bytes before the audio sample; readMetadata switches them to 0x2F and 1 for some audio data
	 * types.
	 */
	protected int 						audioType = 0xAF;
	protected int 						audioExtraSize = 2;
	protected String					randomAccessReaderClass = Base64.substring("", -113 + 124);
	protected IApplicationInstance 		appInstance = null;
	/**
	 * While videoCodec stays 0x07, writePackets handles video samples even for a stream that does
	 * not receive video, and sends only their headers.
	 */
	protected int 						videoCodec = 0x07;
	/**
	 * The List form of writePackets sends audio codec configuration only while this stays 0x0A;
	 * readMetadata may change it to 0x02.
	 */
	protected int 						audioCodec = 0x0A;
	
	/**
	 * Passed to the parse context in open to choose which tracks are parsed.
	 */
	protected boolean					openAudioTrack = true;
	protected boolean					openVideoTrack = true;

	/**
	 * Indexes that pick which track of each kind open, readMetadata and the codec lookups use;
	 * changing them affects only later calls.
	 */
	protected int 						trackIndexVideo = 0;
	protected int 						trackIndexAudio = 0;
	protected int 						trackIndexData = 0;

	/**
	 * Charset used by dataDataToAMF to decode text samples.
	 */
	protected String 					trackDataCharSet = FileChunk.regionMatches(39 * 35, "");
	
	/**
	 * Index of the data sample that readMetadata merged into the metadata, or -1; the write loops
	 * skip that sample so it is not sent a second time.
	 */
	protected long 						onMetadataSample = -1;
	
	/**
	 * Defaults to this reader; new read-ahead requests receive it to turn data track samples into
	 * AMF bytes.
	 */
	protected IQTDataDataToAMF			dataDataToAMFHandler = this;
	
	static long noSample = -1L;	
    
    public MediaReaderH264()
    {
    	// Five slots are enough for the four header values used by the write loops.
    	this.chunkHeaderValues = new int[5];
    }

    /**
     * Reads tuning properties, each falling back to its current value when the property is
     * missing.
     */
    public void setProperties(WMSProperties properties)
    {
    	readAheadSize = properties.getPropertyInt(FileChunk.regionMatches(7 * 27, ""), readAheadSize);
    	// The trigger is reset to half of the new size before the explicit trigger property is
    	// read, so an explicit trigger still overrides it.
    	readAheadTrigger = readAheadSize / 2;
    	readAheadTrigger = properties.getPropertyInt(FileChunk.regionMatches(61 * 47, ""), readAheadTrigger);
    	indexBufferSize = properties.getPropertyInt(Base64.substring("", 52 + 81), indexBufferSize);
    	cacheReadAhead = properties.getPropertyBoolean(FileChunk.regionMatches(25 * 37, ""), cacheReadAhead);
    	randomAccessReaderClass = properties.getPropertyStr(FileChunk.regionMatches(548 / 101, ""), randomAccessReaderClass);
    	useDisplaySize = properties.getPropertyBoolean(Base64.substring("", 11 * 7), useDisplaySize);
    	
    	if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
    	{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.substring("", 51 * 39) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.substring("", 5 * 45) + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.substring("", 78 + 28) + indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.substring("", 873 / 223) + randomAccessReaderClass);    	
    	}
    }
    
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
     
	/**
	 * Creates the two readers for one file, so the parser and the sample reads each keep their own
	 * file position. mediaReaderItem must already be set, and nothing is opened here.
	 */
	public void init(IApplicationInstance appInstance,IMediaStream stream,String fileInfo,String basePath,String mediaName) 
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// Sharing the stream as the lock makes this reader's loops exclude other code that
		// synchronizes on the same stream.
		this.lock = stream != null ? stream : lock;
		
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		
		this.mediaName = mediaName;
		this.mediaExtension = this.mediaReaderItem.getFileExtension();
				
		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		
		// The application instance is told about init only after both readers exist.
		this.appInstance.notifyMediaReaderInit(this, stream);
	}
	
	/**
	 * Under lock, opens both readers, parses the container, builds the cursor and the metadata,
	 * and may close the meta reader afterwards. When the open or the parse fails, a warning is
	 * logged once and isOpen stays false.
	 */
	public void open(String fileInfo, String mediaNameQueryStr) 
	{
		synchronized(lock)
		{
			// Reopening goes through close, which resets the counts and cursor and sends the close
			// notification before the new open.
			if (metaFileStream.isOpen())
				close();
			
			try
			{
				metaFileStream.open();
				videoFileStream.open();
				// A successful open re-enables warnings for later failures.
				errorReported = false;
			}
			catch(Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.regionMatches(53 * 15, "") + e.toString(), null, Base64.substring("", 57 * 15), "", 404, mediaName);

				errorReported = true;
			}
			
			// The parse runs only when the meta reader actually opened.
			if (metaFileStream != null && metaFileStream.isOpen())
			{
				try 
				{
					length = metaFileStream.length();
					
					QTParseContext parseContext = new QTParseContext();
					// stream is dereferenced here, so open needs the non-null stream given to
					// init.
					parseContext.setClientId(stream.getClientId());
					parseContext.setIndexBufferSize(indexBufferSize);
					parseContext.setParseAudioTrack(openAudioTrack);
					parseContext.setParseVideoTrack(openVideoTrack);
					
					parseContext.setIndexFilePtr(metaFileStream);
					
					// The whole file length is passed, so the parser can find the movie atom
					// anywhere in the file.
					container = QTUtils.parseQTMediaContainer(metaFileStream, metaFileStream.length(), parseContext);

					if (container != null)
					{
						appInstance.notifyMediaReaderOpen(this, stream);

						// Any of these tracks can be null when the file lacks that kind or index;
						// the cursor is built from whatever is present.
						QTAtomtrak trakVideo = container.getMoovAtom().getVideoTrack(trackIndexVideo);	
						QTAtomtrak trakAudio = container.getMoovAtom().getAudioTrack(trackIndexAudio);	
						QTAtomtrak trakData = container.getMoovAtom().getDataTrack(trackIndexData);						

						cursor = new H264Cursor(trakVideo, trakAudio, trakData, 2);
						if (cursor != null)
						{
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}

						// readMetadata walks the cursor and reads through videoFileStream, so it
						// must run after the cursor is built.
						readMetadata();
						appInstance.notifyMediaReaderExtractMetaData(this, stream);					
						
						// The meta reader stays open while the parsed index still refers to it;
						// once the count is zero it is closed and set to null, which close allows
						// for.
						if (parseContext.getIndexRefCount() <= 0)
						{
							metaFileStream.close();
							metaFileStream = null;
						}
					}

					if (container == null)
					{
						if (!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.substring("", 50 + 38), null, FileChunk.regionMatches(-39 - -57, ""), "", 500, mediaName);
						errorReported = true;
					}
				}
				catch(Exception e) 
				{
					if (!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.substring("", 1169 / 215) + e.toString(), null, Base64.substring("", 27 * 29), "", 404, mediaName);
					errorReported = true;
					container = null;
				}
			}
		}
	}
	
	public boolean isOpen() 
	{
		return container != null; 
	}
	
	/**
	 * Clears the container first, so the reader counts as closed even when closing a reader
	 * throws; reader errors are logged and the counters are still reset.
	 */
	public void close()
	{
		container = null;
		try 
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.regionMatches(17 + 36, "") + e.toString());
		}
		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		
		cursor = null;
		
		length = 0;
		
		onMetadataSample = -1;
		
		// appInstance must have been set by init before close is called.
		appInstance.notifyMediaReaderClose(this, stream);
	}
	
	/**
	 * Builds the metadata as a two-item AMF list: a name string and a mixed array. The array holds
	 * fields from an AMF object found in the first data samples, one object per track, and sizes,
	 * rates and duration. It also sets duration and may switch the audio header settings.
	 */
	protected void readMetadata()
	{
		if (container == null)
		{
			this.metaData = null;
			return;		
		}
		metaData = new ArrayList();
		AMFDataMixedArray amf = new AMFDataMixedArray();
		QTAtommoov atomMoov = this.container.getMoovAtom();

		QTAtomtrak trakVideo = atomMoov.getVideoTrack(trackIndexVideo);
		QTAtomstbl stblVideo = trakVideo == null ? null : trakVideo.getMdiaAtom().getMinfAtom().getStblAtom();
		
		QTAtomtrak trakAudio = atomMoov.getAudioTrack(trackIndexAudio);	
		QTAtomstbl stblAudio = trakAudio == null ? null : trakAudio.getMdiaAtom().getMinfAtom().getStblAtom();
		
		// Data samples are scanned only when the data track has any; the cursor position is saved
		// and restored afterwards, so playback still starts from the same samples.
		if (cursor != null && cursor.getDataSampleCount() > 0)
		{
			IMediaReaderStreamPosition oldPos = getStreamPosition();
			
			// scan the first data samples at time zero for an AMF data packet to merge into the metadata
			for(int tryCount=0;tryCount<10;tryCount++)
			{
				int samType = (int)cursor.getCurrentType();
				long ts = cursor.getTimeMillis();
				if (ts > 0)
					break;
				
				// Only data samples are parsed; audio and video samples in the scan are stepped
				// over.
				if (samType == 18 || samType == 15)
				{
					try 
					{
						long samplePos = cursor.getFileLoc();
						long sampleLength = cursor.getSize();
						
						if (sampleLength > 0)
						{
							// The bytes are read straight from the video reader here, not through
							// read-ahead, because the read-ahead machinery has not been started
							// yet.
							byte[] sampleBuffer = new byte[(int)sampleLength];
							videoFileStream.seek(samplePos);
							
							if (videoFileStream.read(sampleBuffer, 0, (int)sampleLength) == sampleLength)
							{
								AMFDataList amfList = new AMFDataList(sampleBuffer);
								if (amfList != null && amfList.size() > 1)
								{
									// Per the getString calls and the casts below, type 2 is a
									// string, 3 an AMFDataObj and 8 an AMFDataMixedArray; a
									// leading string equal to one fixed name is dropped first, so
									// a list with an extra wrapper name also matches.
									if (amfList.get(0).getType() == 2)
									{
										if (amfList.getString(0).equals(FileChunk.regionMatches(-95 + 117, "")))
										{
											amfList.remove(0);
										}
									}
									
									if (amfList.size() > 1)
									{
										// After any wrapper is removed, the first item must equal
										// a second fixed name (ignoring case) and the second item
										// must be an object or a mixed array.
										if (amfList.get(0).getType() == 2 && amfList.getString(0).equalsIgnoreCase(FileChunk.regionMatches(-31 - -49, "")))
										{
											int valueType = amfList.get(1).getType();
											if (valueType == 3 || valueType == 8)
											{
												if (valueType == 3)
												{
													AMFDataObj amfObj = (AMFDataObj)amfList.get(1);
													List<String> keyList = amfObj.getKeys();
													// Every key is copied into the metadata array, and
													// later puts with the same key in this method
													// replace the copied value.
													for(String key : keyList)
													{
														amf.put(key, amfObj.get(key));
													}
												}
												else if (valueType == 8)
												{
													AMFDataMixedArray amfMixed = (AMFDataMixedArray)amfList.get(1);
													List<String> keyList = amfMixed.getKeys();
													for(String key : keyList)
													{
														amf.put(key, amfMixed.get(key));
													}
												}
												// Recording the sample both ends the scan and marks
												// the sample so the write loops skip it.
												this.onMetadataSample = cursor.getSample();
											}
										}
									}
								}
							}
						}
					} 
					catch (Exception e) {}
				}

				if (this.onMetadataSample >= 0)
				{
					break;
				}
				else
				{
					cursor.moveNextSample();
	
					if (cursor.isAtEnd())
						break;					
				}
			}
			
			// The scan may have moved the cursor by up to ten samples; restoring the saved
			// position undoes that.
			setStreamPosition(oldPos);
		}

		// One object per track, in moov order, with timescale, duration, a fixed string and the
		// list of sample data types, each under a fixed key.
		AMFDataArray traks = new AMFDataArray();
		int cnt = atomMoov.getTrakCount();
		for(int i=0;i<cnt;i++)
		{
			QTAtomtrak trak = atomMoov.getTrak(i);
			if (trak != null)
			{
				AMFDataObj trakObj = new AMFDataObj();
				trakObj.put(FileChunk.regionMatches(50 - 11, ""), new AMFDataItem(trak.getMdiaAtom().getTimescale()));
				trakObj.put(FileChunk.regionMatches(23 * 51, ""), new AMFDataItem(trak.getMdiaAtom().getDuration()));
				trakObj.put(FileChunk.regionMatches(5 * 5, ""), new AMFDataItem(FileChunk.regionMatches(29 * 3, "")));
				
				AMFDataArray amfDataTypes = new AMFDataArray();
				List<String> dataTypes = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
				for(String dataType : dataTypes)
				{
					AMFDataObj amfDataType = new AMFDataObj();
					amfDataType.put(FileChunk.regionMatches(5 * 37, ""), new AMFDataItem(dataType));
					amfDataTypes.add(amfDataType);
				}
				trakObj.put(FileChunk.regionMatches(86 + 28, ""), amfDataTypes);
				
				traks.add(trakObj);					
			}
		}
		amf.put(FileChunk.regionMatches(957 / 154, ""), traks);

		if (stblAudio != null)
		{
			amf.put(Base64.substring("", 473 / 128), new AMFDataItem(stblAudio.getAudioChannels()));
			amf.put(FileChunk.regionMatches(-51 - 41, ""), new AMFDataItem(trakAudio.getMdiaAtom().getTimescale()));
		}
		if (stblVideo != null)
		{
			long videoTS = trakVideo.getMdiaAtom().getTimescale();
			double fps = 0;
			// The rate is the track timescale divided by the first time-to-sample value, e.g.
			// 90000 / 3000 = 30.0.
			if (stblVideo.getTimeToSample() != null)
				fps = (double)videoTS / (long)stblVideo.getTimeToSample().get(0, 1);
			
			amf.put(Base64.substring("", 11 * 13), new AMFDataItem(fps));
		}
		amf.put(Base64.substring("", 46 + 17), new AMFDataItem(2.0));
		
		if (stblVideo != null)
		{
			AVCCData avccData = stblVideo.getAVCCData();
			if (avccData != null)
			{
				amf.put(Base64.substring("", 476 / 154), new AMFDataItem(avccData.getAvcLevel()));
				amf.put(FileChunk.regionMatches(80 + 57, ""), new AMFDataItem(avccData.getAvcProfile()));
			}
		}
		
		if (stblAudio != null)
			amf.put(FileChunk.regionMatches(89 - 1, ""), new AMFDataItem((String)stblAudio.getDataTypes().get(0)));
		if (stblVideo != null)
			amf.put(FileChunk.regionMatches(257 / 39, ""), new AMFDataItem((String)stblVideo.getDataTypes().get(0)));

		if (stblVideo != null)
		{		
			// One pair of keys takes either the display or the frame size; the next lines then
			// store both sizes under their own keys as well.
			if (useDisplaySize)
			{
				amf.put(FileChunk.regionMatches(323 / 80, ""), new AMFDataItem(stblVideo.getDisplayWidth()));
				amf.put(Base64.substring("", 36 + 79), new AMFDataItem(stblVideo.getDisplayHeight()));
			}
			else
			{
				amf.put(Base64.substring("", 694 / 208), new AMFDataItem(stblVideo.getFrameWidth()));
				amf.put(FileChunk.regionMatches(55 * 61, ""), new AMFDataItem(stblVideo.getFrameHeight()));
			}
			
			amf.put(Base64.substring("", 74 + 71), new AMFDataItem(stblVideo.getFrameWidth()));
			amf.put(Base64.substring("", -66 - -44), new AMFDataItem(stblVideo.getFrameHeight()));

			amf.put(Base64.substring("", -5 - 19), new AMFDataItem(stblVideo.getDisplayWidth()));
			amf.put(Base64.substring("", 10 + 33), new AMFDataItem(stblVideo.getDisplayHeight()));
						
			// The sample table's own frame rate is added only when positive, under a different key
			// from the rate computed above.
			double fps = stblVideo.getFrameRate();
			if (fps > 0.0)
				amf.put(FileChunk.regionMatches(61 + 17, ""), new AMFDataItem(fps));
		}
		
		// Stores the movie atom offset plus 8, which skips the size and type fields of a standard
		// box header.
		amf.put(Base64.substring("", 47 * 5), new AMFDataItem(this.container.getMoovAtom().getOffset() + 8));

		// Each duration in seconds is track duration / timescale, e.g. 900000 / 90000 = 10.0; the
		// larger of audio and video wins.
		double durationAudio = 0;
		if (trakAudio != null)
		{
			long ts = trakAudio.getMdiaAtom().getTimescale();
			long dum = trakAudio.getMdiaAtom().getDuration();
			durationAudio = (double)dum / (double)ts;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.regionMatches(-35 - -26, "") + durationAudio + "" + ts + "" + dum);
		}
		double durationVideo = 0;
		if (trakVideo != null)
		{
			long ts = trakVideo.getMdiaAtom().getTimescale();
			long dum = trakVideo.getMdiaAtom().getDuration();
			durationVideo = (double)dum / (double)ts;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.regionMatches(587 / 98, "") + durationVideo + "" + ts + "" + dum);
		}
		
		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.substring("", 101 + 111) + Math.max(durationAudio, durationVideo));
		durationVideo = Math.max(durationAudio, durationVideo);
		// Milliseconds are rounded: 10.0 seconds gives 10000, and a file with neither track gives
		// 0.
		this.duration = (long)Math.round(durationVideo * (double)1000);
		amf.put(Base64.substring("", 737 / 222), new AMFDataItem(durationVideo));
	
		// The serialized list is wrapped without copying and is the only entry in metaData.
		AMFDataList metaDataList = new AMFDataList();
		metaDataList.add(new AMFDataItem(FileChunk.regionMatches(99 + 89, "")));
		metaDataList.add(amf);
		byte[] bytes = metaDataList.serialize(); 
		metaData.add(ByteBuffer.wrap(bytes));
		
		// Audio whose data types include one fixed name, or another fixed name with no codec
		// configuration for description 0, switches to first byte 0x2F, a one-byte prefix and
		// codec 0x02; this changes how audio is written later.
		if (stblAudio != null)
		{
			List<String> dataTypes = stblAudio.getDataTypes();
			byte[] extraData = this.getAudioCodecConfig(0);
			if (dataTypes.contains(FileChunk.regionMatches(35 + 19, "")) || (dataTypes.contains(FileChunk.regionMatches(-41 - -40, "")) && extraData == null))
			{
				audioType = 0x2F;
				audioExtraSize = 1;
				audioCodec = 0x02;
			}
		}
		
	}
	
	/**
	 * Returns the cached duration when readMetadata has set it; otherwise it parses the file with
	 * a temporary reader that never touches the open readers.
	 */
	public long getDuration()
	{
		if (this.duration >= 0)
			return this.duration;
		
		double dumDuration = 0;
		
		// parse the file with a separate reader to get the duration
		IRandomAccessReader tempFileStream = null;
		try
		{
			tempFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			tempFileStream.open();
			QTParseContext parseContext = new QTParseContext();
			parseContext.setClientId(stream.getClientId());
			parseContext.setIndexFilePtr(tempFileStream);
			// A failed parse or a missing movie atom raises an exception that the empty catch
			// absorbs, so the method then returns 0.
			QTMediaContainer tempContainer = QTUtils.parseQTMediaContainer(tempFileStream, tempFileStream.length(), parseContext);

			QTAtomtrak videoTrak = tempContainer.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioTrak = tempContainer.getMoovAtom().getAudioTrack(trackIndexAudio);	
	
			double audiolen = 0;
			if (audioTrak != null)
			{
				long ts = audioTrak.getMdiaAtom().getTimescale();
				long dum = audioTrak.getMdiaAtom().getDuration();
				audiolen = (double)dum / (double)ts;
				
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.substring("", 44 - 28) + audiolen + "" + ts + "" + dum);
			}
			double videolen = 0;
			if (videoTrak != null)
			{
				long ts = videoTrak.getMdiaAtom().getTimescale();
				long dum = videoTrak.getMdiaAtom().getDuration();
				videolen = (double)dum / (double)ts;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.substring("", 30 - -21) + videolen + "" + ts + "" + dum);
			}
			dumDuration = Math.max(audiolen, videolen);
		}
		catch(Exception e)
		{
		}
		// The temporary reader is closed on both paths, and errors from closing it are ignored.
		if (tempFileStream != null)
		{
			try 
			{
				tempFileStream.close();
			} 
			catch (Exception e) {}
			tempFileStream = null;
		}

		return (long)Math.round(dumDuration * (double)1000);
	}
	
	/**
	 * Captures the three sample indexes, with -1 for a data track already at its end, so
	 * setStreamPosition can tell that state apart from sample 0.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();
		
		return new H264StreamPosition(cursor.getAudioSample(),cursor.getVideoSample(), cursor.isAtDataEnd() ? -1 : cursor.getDataSample());
	}

	/**
	 * Negative audio or video indexes leave that track where it is, while a negative data index
	 * marks the data track as finished; position must be an H264StreamPosition.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition position)
	{
		if (container == null)
			return;
		
		H264StreamPosition streamPos = (H264StreamPosition)position;
		
		long audioSample = streamPos.getAudioSample();
		long videoSample = streamPos.getVideoSample();
		long dataSample = streamPos.getDataSample();
		
		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);
		
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}

	/**
	 * Asks the open video reader each time instead of using the length cached in open.
	 */
	public long getLength() 
	{
		return this.videoFileStream != null ? this.videoFileStream.length() : 0;
	}
	
	public String getMediaExtension() 
	{
		return mediaExtension;
	}

	public List getMetadata()
	{
		return metaData;
	}

	public String getPath() 
	{
		return this.basePath;
	}
	
	/**
	 * Puts all three tracks back to sample 0 without clearing their at-end state.
	 */
	public void rewind()
	{
		if (container == null)
			return;
		
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}
	
	/**
	 * Negative times are treated as 0 before the search.
	 */
	public PlaylistSeekResult seek(long millis, int seekMode) 
	{
		if (millis <= 0)
			millis = 0;

		return internalSeek(millis, seekMode);
	}
	
	/**
	 * Works out two positions: the exact sample at millis on each track, and a key-frame position
	 * whose audio and data start at the chosen key frame's time. Only the at-end flags on the
	 * cursor change here; the caller applies the returned positions.
	 */
	protected PlaylistSeekResult internalSeek(long millis, int seekMode) 
	{
		long searchTimecode = millis;
		
		PlaylistSeekResult result = new PlaylistSeekResult(searchTimecode);
		
		if (container == null)
			return result;
		
		long audioSample = -1;
		long videoSample = -1;
		long dataSample = -1;	
		
		long keySample = -1;
		
		long audioTimecode = -1;
		long videoTimecode = -1;
		long dataTimecode = -1;
		
		if (cursor.containsAudio())
		{
			audioTimecode = cursor.audioTimeMillisToTimecode(searchTimecode);
			audioSample = cursor.audioTimecodeToSample(audioTimecode);
		}
		if (cursor.containsData())
		{
			dataTimecode = cursor.dataTimeMillisToTimecode(searchTimecode);
			dataSample = cursor.dataTimecodeToSample(dataTimecode);
	
			if (dataSample >= 0)
			{				
  				// Steps forward up to ten data samples until one starts at or after the target;
  				// e.g. target 5000 with samples at 4800, 4900 and 5100 ends on 5100, and running
  				// out of valid samples gives -1.
  				for(int iter=0;iter<10;iter++)
    			{
    				long dumTimecode = cursor.dataSampleToTimecode(dataSample);
    				long dataTimeMS = cursor.dataTimecodeToTimeMillis(dumTimecode);
    				if (dataTimeMS >= searchTimecode)
    					break;					
    				
    				if (cursor.getDataSampleValid(dataSample+1))
    					dataSample++;
    				else
    				{
    					dataSample = -1;
    					break;
    				}
    			}
			}
		}

		if (cursor.containsVideo())
		{
			videoTimecode = cursor.videoTimeMillisToTimecode(searchTimecode);
			videoSample = cursor.videoTimecodeToSample(videoTimecode);

			// Modes 1 to 3 pick a key frame through videoFindKeySample; any other mode leaves
			// keySample at -1, so the video stream position comes back as all -1.
			switch(seekMode)
			{
				case 1:
					keySample = cursor.videoFindKeySample(videoSample, 1);
					break;
				case 2:
					keySample = cursor.videoFindKeySample(videoSample, 2);
					break;
				case 3:
					keySample = cursor.videoFindKeySample(videoSample, 3);
					break;
			}
		}
		
		if (keySample >= 0)
		{
			// position for the video stream starting at the key frame
			long keyVideoTimecode = cursor.videoSampleToTimecode(keySample);
			long videoTimeMS = cursor.videoTimecodeToTimeMillis(keyVideoTimecode);
			
			// Audio and data positions are taken from the key frame's time in milliseconds, not
			// from the requested time.
			long keyAudioTimecode = cursor.audioTimeMillisToTimecode(videoTimeMS);
			long keyAudioSample = cursor.audioTimecodeToSample(keyAudioTimecode);
			
			long keyDataTimecode = cursor.dataTimeMillisToTimecode(videoTimeMS);
			long keyDataSample = cursor.dataTimecodeToSample(keyDataTimecode);
	
			if (keyDataSample >= 0)
			{				
  				for(int iter=0;iter<10;iter++)
    			{
    				long dumTimecode = cursor.dataSampleToTimecode(keyDataSample);
    				long dataTimeMS = cursor.dataTimecodeToTimeMillis(dumTimecode);
    				if (dataTimeMS >= videoTimeMS)
    					break;					
    				
    				if (cursor.getDataSampleValid(keyDataSample+1))
    					keyDataSample++;
    				else
    				{
    					keyDataSample = -1;
    					break;
    				}
    			}
			}

			keyAudioTimecode = cursor.audioSampleToTimecode(keyAudioSample);
			long dumAudioTimeMS = cursor.audioTimecodeToTimeMillis(keyAudioTimecode);
			// When the matched audio sample starts before the key frame, the next valid audio
			// sample is used, so audio does not begin ahead of video; e.g. audio at 990 ms against
			// a key frame at 1000 moves to the following sample.
			if (dumAudioTimeMS < videoTimeMS)
			{
				if (cursor.getAudioSampleValid(keyAudioSample+1))
				{
					keyAudioSample++;
					keyAudioTimecode = cursor.audioSampleToTimecode(keyAudioSample);
				}
			}
			
			H264StreamPosition resultVideoStreamPos = new H264StreamPosition(keyAudioSample, keySample, keyDataSample);
			
			result.setVideoStreamPos(resultVideoStreamPos);
			// With audio present, the reported video time is the earlier of the aligned audio time
			// and the key frame time.
			if (audioSample >= 0)
				result.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(keyAudioTimecode), videoTimeMS));
			else
				result.setResultVideoTimecode(videoTimeMS);

			this.cursor.resetVideoAtEnd();
		}
		else
		{
			result.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
		}
		
		long resultTimecode = 0;
		
		// The result time is the earlier of the exact audio and video times, or whichever of them
		// exists, or 0 when neither track matched; only the tracks that matched have their at-end
		// flags cleared.
		if (audioSample >= 0 && videoSample >= 0)
		{
			audioTimecode = cursor.audioSampleToTimecode(audioSample);
			long audioMS = cursor.audioTimecodeToTimeMillis(audioTimecode);

			videoTimecode = cursor.videoSampleToTimecode(videoSample);
			long videoMS = cursor.videoTimecodeToTimeMillis(videoTimecode);
			
			resultTimecode = Math.min(audioMS, videoMS);
			
			this.cursor.resetAudioAtEnd();
			this.cursor.resetVideoAtEnd();
		}
		else if (videoSample >= 0)
		{
			videoTimecode = cursor.videoSampleToTimecode(videoSample);
			resultTimecode = cursor.videoTimecodeToTimeMillis(videoTimecode);			
			
			this.cursor.resetVideoAtEnd();
		}
		else if (audioSample >= 0)
		{
			audioTimecode = cursor.audioSampleToTimecode(audioSample);
			resultTimecode = cursor.audioTimecodeToTimeMillis(audioTimecode);			
			
			this.cursor.resetAudioAtEnd();
		}
		
		if (dataSample >= 0)
			this.cursor.resetDataAtEnd();
		
		result.setResults(new H264StreamPosition(audioSample, videoSample, dataSample), resultTimecode, 8, 1);
		result.setResultTimecode(resultTimecode);
		result.setSearchTimecode(searchTimecode);
				
		return result;
	}
	
    /**
     * Grows the work buffer to at least chunkSize and never shrinks it, so the buffer can be
     * larger than the current chunk size.
     */
    protected void checkWorkBuffer(int chunkSize)
    {
    	boolean isNew = false;
    	
    	if (chunkWorkBuffer == null)
    		isNew=true;
    	else if (chunkWorkBuffer.length < chunkSize)
    		isNew=true;
    	
    	if (isNew)
    		chunkWorkBuffer = new byte[chunkSize];
    }

	public void startPlayback()
	{
		// Marks the start of playback so the next generated key frame can send the enhanced seek
		// bracket.
		this.doSendVideoTrakInfo = true;
		this.doSendAudioTrakInfo = true;
		this.doSendEnhanceSeek = true;
	}

	/**
	 * True only when the stream has a client and that client's testFlashVersion against an empty
	 * array returns a non-negative value.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean ret = false;
		
		IClient client = stream.getClient();
		if (client!= null && client.testFlashVersion(new int[]{}) >= 0)
		{
			ret = true;
		}
			
		return ret;
	}
		
	/**
	 * Prefers the sample description recorded in the read-ahead packet for this sample and falls
	 * back to the cursor. This call can block on a read and start new read-ahead requests.
	 */
	protected long getSampleDesc(H264Cursor cursor, long currSample, int h264Type)
	{
		long sampleDesc = 0;
		
		H264ReadAheadPacket readAheadPacket = getReadAheadPacket(h264Type, currSample);
		if (readAheadPacket != null)
			sampleDesc = readAheadPacket.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();
		
		return sampleDesc;
	}
	
	/**
	 * Writes only video samples from the cursor onward: outside seek target 4 it stops after the
	 * first video packet, and with target 4 it goes on until the cursor reaches the requested
	 * video sample. All other samples are stepped over, and with enhanced seek the frames are
	 * bracketed by command 0x57 start and end messages.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream,OutputStream outStream,AMFObj audioTag,AMFObj videoTag,AMFObj dataTag,PlaylistCursor cursorCookie,PlaylistWriteControl control,PlaylistReaderWriteResults writeResults,long[] counters,FastPlaySettings fps, boolean zeroBasedTimecode) 
	{
		if (container == null)
			return 0;
		
		int total = 0;
		int packetCount = 0;

		// Reading and clearing the flag together makes the enhanced bracket a one-time event per
		// startPlayback.
		boolean isEnhancedSeek = doSendEnhanceSeek;
		this.doSendEnhanceSeek = false;
		
		// Without a seek start position the requested sample is -1, so seek target 4 also ends
		// after the first sample.
		long requestedVideoSample = cursorCookie.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition)cursorCookie.getSeekStartStreamPos()).getVideoSample(); 

		int seekMode = cursorCookie.getSeekTarget();
		long keyFrameTimecode = cursorCookie.getForceVideoTC();
		// The forced timecode is used for this call only and cleared so writePackets does not use
		// it again.
		cursorCookie.setForceVideoTC(-1);
		
		boolean tempDoSendEnhxSeek = isEnhancedSeekCapable(stream) && isEnhancedSeek;

		int chunkSize = cursorCookie.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		
		// Reads move forward here; fast play may have set the reader to reverse.
		videoFileStream.setDirecton(1);

		boolean firstPacket = true;
		
		while (true) 
		{
			synchronized (lock) {
				if (cursorCookie.isBreakLoop())
					break;

				if (this.cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}

				// The timestamp, type and first byte must be set before getSampleDesc and
				// directOutput, which both read the current cursor sample.
				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);

				long currSample = this.cursor.getSample();
				
				long sampleDesc = getSampleDesc(cursor, currSample, chunkHeaderValues[0]);

				int dataLen=0;

				switch (chunkHeaderValues[0]) 
				{
					case 0x09:
						if (stream.isReceiveVideo())
						{
							boolean isAbsoluteVideoTC = cursorCookie.isSendAbsVideoTC();
							if (isAbsoluteVideoTC) 
							{
								// The first frame after a seek carries the key frame time plus the
								// start offset as an absolute time; later frames in this call get
								// a delta of 0.
								chunkHeaderValues[2] = (int)(keyFrameTimecode + cursorCookie.getStartTCOffset());
								cursorCookie.setSendAbsVideoTC(false);
							}
							else
								chunkHeaderValues[2] = 0;
							
							cursorCookie.setLastVideoTC(keyFrameTimecode);
							
							cursorCookie.incVideoPacketCount();
							
							if (zeroBasedTimecode)
								chunkHeaderValues[2] = 0;

							// The start command goes out just before the first video frame, using
							// that frame's timestamp and absolute flag.
							if (firstPacket) 
							{
								if (tempDoSendEnhxSeek)
									total += writeEnhancedCmd(0x57, 0, chunkHeaderValues[2], isAbsoluteVideoTC, stream, outStream, videoTag, counters, chunkSize);
								firstPacket = false;
							}

							// Codec configuration is sent when the sample description changes and
							// compareAndSetVideoCodecConfig returns false. A sent configuration
							// takes over the absolute timestamp, so the frame that follows is
							// written as a relative 0.
							if (sampleDesc != cursorCookie.getVideoSampleDesc())
							{
								byte[] codecBytes = getVideoCodecConfig(sampleDesc);
								if (!cursorCookie.compareAndSetVideoCodecConfig(codecBytes))
								{
									int len = sendVideoTrakData(chunkHeaderValues[2], isAbsoluteVideoTC, stream, outStream, videoTag, cursorCookie, control, writeResults, counters, zeroBasedTimecode, codecBytes);
									if (len > 0)
									{
										isAbsoluteVideoTC = false;
										chunkHeaderValues[2] = 0;
									}	
								}
								cursorCookie.setVideoSampleDesc(sampleDesc);
							}

							dataLen = directOutput(chunkHeaderValues, currSample, isAbsoluteVideoTC, stream.getSrc(), outStream, videoTag, chunkWorkBuffer, chunkSize, cursor, false);
							total += dataLen;
							writeResults.incVideoPackets();
							writeResults.setLastTC(keyFrameTimecode);
		
							counters[2] += dataLen;
							counters[3]++;
							packetCount++;
						}
						break;
				}
				
				// Every sample is stepped over, written or not, so the cursor always advances once
				// per pass.
				this.cursor.moveNextSample();

				// seek target 4 keeps writing until the requested video sample is reached
				if (seekMode != 4)
				{
					if (packetCount > 0)
						break;
				}
				else if (this.cursor.getVideoSample() >= requestedVideoSample)
					break;
			}
		}		
			
		// The end command is sent only when a start command was sent before a frame.
		if (!firstPacket && tempDoSendEnhxSeek)
			total += writeEnhancedCmd(0x57, 1, 0, false, stream, outStream, videoTag, counters, chunkSize);
		
		writeResults.setTotalSize(total);
		
		return total;
	}
	    
	/**
	 * Audio gets the current audioType, video gets 0x17 for a key frame and 0x27 otherwise, and
	 * data and unknown types get 0; directOutput uses the same values for the prefix it writes.
	 */
	public byte getFirstByte(H264Cursor cursor) 
	{
		byte firstByte = 0;
		switch(cursor.getCurrentType()) 
		{
			case 0x08:
				firstByte = (byte)audioType;
				break;
			case 0x09:
				firstByte = (byte)(cursor.isKeyFrame() ? 0x17 : 0x27);
				break;
			case 15:
			case 18:
				firstByte = 0;
				break;
			default:
				break;
		}
		return firstByte;
	}

	/**
	 * Sends a two-byte video message holding the command and the start flag (0 for start, 1 for
	 * end) at the given timestamp. When the output supports it, the message is bracketed by
	 * writeControl calls with mode 1 for start and 2 for end; without a client nothing is written.
	 */
	protected int writeEnhancedCmd(int command,int start,int ts,boolean isAbsoluteTC,IMediaStream stream,OutputStream outStream,AMFObj videoTag,long[] counters,int chunkSize) 
	{
		int total = 0;
		
		if (stream.getClient() == null)
			return 0;
		
		IFasterByteArrayWriteControl inf2 = null;
		if (outStream instanceof IFasterByteArrayWriteControl)
			inf2 = (IFasterByteArrayWriteControl)outStream;
		try 
		{
			if (inf2 != null)
				inf2.writeControl(stream.getSrc(), true, start == 0 ? 1 : 2, null);			
			
			int[] innerChunkHeaderValues = new int[5];
			innerChunkHeaderValues[1] = 0;
			innerChunkHeaderValues[2] = ts;
			innerChunkHeaderValues[0] = 0x09;
			
			byte[] innerWorkBuffer = new byte[2];
			innerWorkBuffer[0] = (byte)command;
			innerWorkBuffer[1] = (byte)(0xFF & start);

			innerChunkHeaderValues[1] = innerWorkBuffer.length;
			
			int len = directOutputBuf(innerChunkHeaderValues,isAbsoluteTC,stream.getSrc(),outStream,videoTag,chunkWorkBuffer,chunkSize,innerWorkBuffer);
			total += len;

			counters[2] += len;
			counters[3]++;

			if (inf2 != null)
				inf2.writeControl(stream.getSrc(), false, start == 0 ? 1 : 2, null);						
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.regionMatches(13 + 14, "") + e.toString());
		}
		return total;
	}

	/**
	 * Only tag type 9 writes anything: a five-byte video body 0x17 0x01 0 0 0, a key frame header
	 * with no sample bytes, at the caller's timestamp. Other types return 0.
	 */
	public int sendZeroLengthPacket(int tagType,int ts,boolean isAbsoluteTC,IMediaStream stream,OutputStream outStream,AMFObj videoTag,PlaylistCursor cursorCookie,PlaylistWriteControl control,PlaylistReaderWriteResults writeResults,long[] counters,boolean zeroBasedTimecode)
	{
		int total= 0 ;
		
		switch(tagType)
		{
			case 9:
			{
				byte[] extraData = null;
				QTAtomstbl stblVideo = null;
				
				QTAtommoov atomMoov = this.container.getMoovAtom();
				if (atomMoov != null)
				{
					QTAtomtrak trakVideo = atomMoov.getVideoTrack(trackIndexVideo);
					if (trakVideo != null)
					{
						QTAtommdia atomMdia = trakVideo.getMdiaAtom();
						if (atomMdia != null)
						{
							QTAtomminf atomMinf = atomMdia.getMinfAtom();
							if (atomMinf != null)
							{	
								stblVideo = atomMinf.getStblAtom();
								if (stblVideo != null)
								{
									long sampleDesc = cursorCookie.getVideoSampleDesc();
									// A description that has not been set yet (negative) is looked
									// up as description 0.
									if (sampleDesc < 0)
										sampleDesc = 0;
									
									AVCCData avccData = stblVideo.getAVCCData((int)sampleDesc);
									if (avccData != null)
										extraData = avccData.getAvccBytes();
								}
							}
						}
					}
				}

				int chunkSize = cursorCookie.getWriteControl().getChunkSize();
				checkWorkBuffer(chunkSize);
				
				int dataLen=0;
				
				int[] innerChunkHeaderValues = new int[5];
				innerChunkHeaderValues[1] = 0;
				innerChunkHeaderValues[2] = ts;
				innerChunkHeaderValues[0] = 0x09;
				
				byte[] innerWorkBuffer = null;
				innerWorkBuffer = new byte[5];
				innerWorkBuffer[0] = 0x17;
				innerWorkBuffer[1] = 0x01;
				innerWorkBuffer[2] = 0x00;
				innerWorkBuffer[3] = 0x00;
				innerWorkBuffer[4] = 0x00;
				
				innerChunkHeaderValues[1] = innerWorkBuffer.length;
	
				dataLen = directOutputBuf(innerChunkHeaderValues,isAbsoluteTC,stream.getSrc(),outStream,videoTag,chunkWorkBuffer,chunkSize,innerWorkBuffer);
				total += dataLen;
				
				counters[2] += dataLen;
				counters[3]++;
			}
		}
		return total;
	}

	/**
	 * Follows moov, trak, mdia, minf and stbl with a null check at each step, and returns the
	 * configuration bytes for the given description or null when any step is missing; the
	 * container must not be null.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] extraData = null;
		QTAtomstbl stblVideo = null;
		
		QTAtommoov atomMoov = this.container.getMoovAtom();
		if (atomMoov != null)
		{
			QTAtomtrak trakVideo = atomMoov.getVideoTrack(trackIndexVideo);
			if (trakVideo != null)
			{
				QTAtommdia atomMdia = trakVideo.getMdiaAtom();
				if (atomMdia != null)
				{
					QTAtomminf atomMinf = atomMdia.getMinfAtom();
					if (atomMinf != null)
					{	
						stblVideo = atomMinf.getStblAtom();
						if (stblVideo != null)
						{
							AVCCData avccData = stblVideo.getAVCCData((int)sampleDesc);
							if (avccData != null)
								extraData = avccData.getAvccBytes();
						}
					}
				}
			}
		}
		return extraData;
	}
	
	/**
	 * Builds a five-byte header 0x17 0x00 0 0 0 followed by the configuration bytes and writes it
	 * at timestamp 0 as a relative packet. Nothing is written and 0 is returned when extraData is
	 * null.
	 */
	public int sendVideoTrakData(int ts,boolean isAbsoluteTC,IMediaStream stream,OutputStream outStream,AMFObj videoTag,PlaylistCursor cursorCookie,PlaylistWriteControl control,PlaylistReaderWriteResults writeResults,long[] counters,boolean zeroBasedTimecode,byte[] extraData)
	{
		int total= 0 ;

		boolean sendLastPacket = false;

		int chunkSize = cursorCookie.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		
		int dataLen=0;
		
		int[] innerChunkHeaderValues = new int[5];
		innerChunkHeaderValues[1] = 0;
		innerChunkHeaderValues[2] = ts;
		innerChunkHeaderValues[0] = 0x09;
		
		byte[] innerWorkBuffer = null;
		innerWorkBuffer = new byte[5 + (extraData != null ? extraData.length : 0)];
		
		if (extraData != null)
		{
			innerWorkBuffer[0] = 0x17;
			innerWorkBuffer[1] = 0x00;	// header ID
			innerWorkBuffer[2] = 0x00;
			innerWorkBuffer[3] = 0x00;
			innerWorkBuffer[4] = 0x00;

			System.arraycopy(extraData, 0, innerWorkBuffer, 5, extraData.length);

			innerChunkHeaderValues[1] = innerWorkBuffer.length;

			// The configuration always goes out at 0, whatever timestamp the caller passed.
			ts = 0;
			innerChunkHeaderValues[2] = ts;
			
			// sendLastPacket is false here, so the loop writes the packet once.
			for(int tryCount=0;tryCount<(sendLastPacket ? 2 : 1);tryCount++)
			{
				isAbsoluteTC = false;
				dataLen = directOutputBuf(innerChunkHeaderValues,isAbsoluteTC,stream.getSrc(),outStream,videoTag,chunkWorkBuffer,chunkSize,innerWorkBuffer);
				total += dataLen;
				
				counters[2] += dataLen;
				counters[3]++;
			}
		}
		
		return total;
	}

	/**
	 * Looks up the ESDS configuration bytes for the given description on the selected audio track,
	 * or returns null when any atom on the way is missing.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] extraData = null;
		QTAtomstbl stblAudio = null;
		
		QTAtommoov atomMoov = this.container.getMoovAtom();
		if (atomMoov != null)
		{
			QTAtomtrak trakAudio = atomMoov.getAudioTrack(trackIndexAudio);
			if (trakAudio != null)
			{
				QTAtommdia atomMdia = trakAudio.getMdiaAtom();
				if (atomMdia != null)
				{
					QTAtomminf atomMinf = atomMdia.getMinfAtom();
					if (atomMinf != null)
					{	
						stblAudio = atomMinf.getStblAtom();
						if (stblAudio != null)
						{
							ESDSData espsData = stblAudio.getESDSData((int)sampleDesc);
							if (espsData != null)
								extraData = espsData.specData;
						}
					}
				}
			}

		}
		return extraData;
	}
	
	/**
	 * Writes 0xAF 0x00 followed by the configuration bytes. Unlike the video version, it keeps the
	 * caller's timestamp and absolute flag and counts into the audio slots.
	 */
	public int sendAudioTrakData(int ts,boolean isAbsoluteTC,IMediaStream stream,OutputStream outStream,AMFObj audioTag,PlaylistCursor cursorCookie,PlaylistWriteControl control,PlaylistReaderWriteResults writeResults,long[] counters,boolean zeroBasedTimecode,byte[] extraData)
	{
		int total= 0 ;

		if (extraData != null)
		{
			int chunkSize = cursorCookie.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);
			
			int dataLen=0;
			
			int[] innerChunkHeaderValues = new int[5];
			innerChunkHeaderValues[1] = 0;
			innerChunkHeaderValues[2] = ts;
			innerChunkHeaderValues[0] = 0x08;
			
			byte[] innerWorkBuffer = null;
			innerWorkBuffer = new byte[2 + extraData.length];
			innerWorkBuffer[0] = (byte)0xAF;
			innerWorkBuffer[1] = 0x00;	// header ID
			
			System.arraycopy(extraData, 0, innerWorkBuffer, 2, extraData.length);
	
			innerChunkHeaderValues[1] = innerWorkBuffer.length;
	
			dataLen = directOutputBuf(innerChunkHeaderValues,isAbsoluteTC,stream.getSrc(),outStream,audioTag,chunkWorkBuffer,chunkSize,innerWorkBuffer);
			total += dataLen;
			
			counters[0] += dataLen;
			counters[1]++;
		}
		
		return total;
	}
	
	/**
	 * A multiplier above zero selects fast play; a null setting or a multiplier of zero or less
	 * selects normal writing.
	 */
	public int writePackets(IMediaStream stream,OutputStream outStream,AMFObj audioTag,AMFObj videoTag,AMFObj dataTag,PlaylistCursor cursorCookie,PlaylistWriteControl control,PlaylistReaderWriteResults writeResults,long[] counters,FastPlaySettings fps, boolean zeroBasedTimecode) 
	{
		if (container == null)
			return 0;
		
		int ret = 0;
		
		if (fps != null)
		{
			if (fps.getMultiplier() <= 0)
				ret = writePackets(stream, outStream, audioTag, videoTag, dataTag, cursorCookie, control, writeResults, counters, zeroBasedTimecode);
			else
				ret = writePacketsFastPlay(stream, outStream, audioTag, videoTag, dataTag, cursorCookie, control, writeResults, counters, fps, zeroBasedTimecode);
		}
		else
			ret = writePackets(stream, outStream, audioTag, videoTag, dataTag, cursorCookie, control, writeResults, counters, zeroBasedTimecode);
		
		return ret;
	}
	
	/**
	 * Writes one batch of samples from the cursor, rewriting each timestamp as a delta from the
	 * last one sent on the same track, except for the first absolute packet after a start. A batch
	 * ends at the end of the file, on the break flag, at the max timecode, or by the rules after
	 * each sample.
	 */
	public int writePackets(IMediaStream stream,OutputStream outStream,AMFObj audioTag,AMFObj videoTag,AMFObj dataTag,PlaylistCursor cursorCookie,PlaylistWriteControl control,PlaylistReaderWriteResults writeResults,long[] counters, boolean zeroBasedTimecode) 
	{
		int total = 0;

		int packetCount = 0;
		boolean firstPacket = true;
		
		// A max timecode of 0 means no time limit; the batch then ends by packet count.
		long finalTimecode = control.getMaxTC();
		
		videoFileStream.setDirecton(1);
		
		int chunkSize = cursorCookie.getWriteControl().getChunkSize();		
		checkWorkBuffer(chunkSize);

		while (true) 
		{
			synchronized(lock)
			{
				if (cursorCookie.isBreakLoop())
					break;

				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}
				
				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				long currSample = this.cursor.getSample();

				long sampleDesc = getSampleDesc(cursor, currSample, chunkHeaderValues[0]);

				int dataLen=0;
				
				long dumAbs = 0;
				
				// Masking reads the int timestamp as unsigned 32 bits; e.g. -1 becomes 4294967295.
				dumAbs = (long)((long)chunkHeaderValues[2] & 0x0FFFFFFFFl);
				
				// The sample at or past the limit is left under the cursor, so the next batch
				// starts with it.
				if (finalTimecode > 0 && dumAbs >= finalTimecode)
					break;
				
				switch (chunkHeaderValues[0]) 
				{
					case 0x08:
						// Audio that is not wanted still falls through to the bookkeeping below,
						// so it is counted in packetCount and stepped over.
						if (stream.isReceiveAudio() && !control.isSkipAudio() && !control.isAudioFilter())
						{				
							boolean isAbsoluteAudioTC = cursorCookie.isSendAbsAudioTC();
							// The first audio packet after a start gets its own time plus the
							// start offset; a negative sum means the sample lies before the start,
							// and it is skipped.
							if (cursorCookie.isSendAbsAudioTC()) 
							{
								chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursorCookie.getStartTCOffset());
								if (chunkHeaderValues[2]<0)
									break;
								
								cursorCookie.setSendAbsAudioTC(false);
							}
							else
								chunkHeaderValues[2] = (int)((long)(dumAbs - cursorCookie.getLastAudioTC()) & 0x0FFFFFFFFl);
							
							if (chunkHeaderValues[2] < 0)
								break;
							
							if (zeroBasedTimecode)
								chunkHeaderValues[2] = 0;
							
							if (sampleDesc != cursorCookie.getAudioSampleDesc())
							{
								byte[] codecBytes = getAudioCodecConfig(sampleDesc);
								
								if (!cursorCookie.compareAndSetAudioCodecConfig(codecBytes))
								{
									int len = sendAudioTrakData(chunkHeaderValues[2], isAbsoluteAudioTC, stream, outStream, audioTag, cursorCookie, control, writeResults, counters, zeroBasedTimecode, codecBytes);
									if (len > 0)
									{
										isAbsoluteAudioTC = false;
										chunkHeaderValues[2] = 0;
									}
								}
								cursorCookie.setAudioSampleDesc(sampleDesc);
							}
							
							// The last audio time is updated before writing, so the next delta
							// counts from this sample.
							cursorCookie.setLastAudioTC(dumAbs);
							
							cursorCookie.incAudioPacketCount();
							
							dataLen = directOutput(chunkHeaderValues, currSample, isAbsoluteAudioTC, stream.getSrc(), outStream, audioTag, chunkWorkBuffer, chunkSize, cursor, false);
							total += dataLen;
							writeResults.incAudioPackets();
							
							counters[0] += dataLen;
							counters[1]++;
						}
						break;
					case 0x09:
						if (stream.isReceiveVideo() || videoCodec == 0x07)
						{
							// While waiting for a key frame, frames whose type from
							// FLVUtils.getFrameType is not 1 are dropped, and the first one that
							// is 1 ends the wait.
							if (cursorCookie.isWaitForKeyFrame())
							{
								if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
									break;
								
								cursorCookie.setWaitForKeyFrame(false);
							}

							boolean isAbsoluteVideoTC = cursorCookie.isSendAbsVideoTC();
							if (cursorCookie.isSendAbsVideoTC()) 
							{
								// A forced timecode replaces both the sent time and dumAbs, so
								// later deltas are measured from the forced value.
								long forceVideoTC = cursorCookie.getForceVideoTC(); 
								if (forceVideoTC>=0)
								{
									chunkHeaderValues[2] = (int)(forceVideoTC + cursorCookie.getStartTCOffset());
									dumAbs = forceVideoTC;
								}
								else
									chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursorCookie.getStartTCOffset());
	
								if (chunkHeaderValues[2]<0)
									break;

								cursorCookie.setForceVideoTC(-1);
								cursorCookie.setSendAbsVideoTC(false);
							}
							else
								chunkHeaderValues[2] = (int)((long)(dumAbs - cursorCookie.getLastVideoTC()) & 0x0FFFFFFFFl);
							
							// A frame that testVideoFrame rejects is counted in slots 6 and 7,
							// while a frame with a negative delta is dropped without being
							// counted.
							boolean testVideoFrameResult = control.testVideoFrame(chunkHeaderValues[3]);
							if (chunkHeaderValues[2] >= 0 && testVideoFrameResult)
							{		
								if (zeroBasedTimecode)
									chunkHeaderValues[2] = 0;
								
								if (sampleDesc != cursorCookie.getVideoSampleDesc())
								{
									byte[] codecBytes = getVideoCodecConfig(sampleDesc);
									if (!cursorCookie.compareAndSetVideoCodecConfig(codecBytes))
									{
										int len = sendVideoTrakData(chunkHeaderValues[2], isAbsoluteVideoTC, stream, outStream, videoTag, cursorCookie, control, writeResults, counters, zeroBasedTimecode, codecBytes);
										if (len > 0)
										{
											isAbsoluteVideoTC = false;
											chunkHeaderValues[2] = 0;
										}
										// Unlike writeGeneratedKeyFrame, this loop adds the
										// configuration bytes to its total.
										total += len;
									}								
									cursorCookie.setVideoSampleDesc(sampleDesc);
								}
								
								cursorCookie.setLastVideoTC(dumAbs);
								cursorCookie.incVideoPacketCount();
								
								// without video reception only the frame header is sent
								boolean isAudioAndVideo = !stream.isReceiveVideo() && videoCodec == 0x07;

								dataLen = directOutput(chunkHeaderValues, currSample, isAbsoluteVideoTC, stream.getSrc(), outStream, videoTag, chunkWorkBuffer, chunkSize, cursor, isAudioAndVideo);
								total += dataLen;
			
								writeResults.incVideoPackets();
								
								// on the last video sample also send a header only video packet
								if (videoSampleCount > 0 && currSample == videoSampleCount - 1)
								{
									total += directOutput(chunkHeaderValues, currSample, isAbsoluteVideoTC, stream.getSrc(), outStream, videoTag, chunkWorkBuffer, chunkSize, cursor, true);
									writeResults.incVideoPackets();
								}
								
								// Once a video frame is sent, a batch without a time limit can end
								// after this sample.
								firstPacket = false;
								
								counters[2] += dataLen;
								counters[3]++;
							}
							else
							{
								if (!testVideoFrameResult)
								{
									counters[6] += chunkHeaderValues[1];
									counters[7]++;
								}
							}
						}
						break;
					// The data sample merged into the metadata is not sent again.
					case 15:
					case 18:
						if (onMetadataSample >= 0 && currSample == onMetadataSample)
							break;
						
						boolean isAbsoluteBroadcastTC = cursorCookie.isSendAbsBroadcastTC();
						if (cursorCookie.isSendAbsBroadcastTC()) 
						{
							// Data timestamps follow the same absolute-then-delta scheme as audio
							// and video, with their own last-time slot.
							chunkHeaderValues[2] = (int)((long)chunkHeaderValues[2] + cursorCookie.getStartTCOffset());
							if (chunkHeaderValues[2]<0)
								break;
							
							cursorCookie.setSendAbsBroadcastTC(false);						
						}
						else
							chunkHeaderValues[2] = (int)((long)(dumAbs - cursorCookie.getLastBroadcastTC()) & 0x0FFFFFFFFl);
						
						cursorCookie.setLastBroadcastTC(dumAbs);					
						cursorCookie.incDataPacketCount();
						
						if (zeroBasedTimecode)
							chunkHeaderValues[2] = 0;
						
						dataLen = directOutput(chunkHeaderValues, currSample, isAbsoluteBroadcastTC, stream.getSrc(), outStream, dataTag, chunkWorkBuffer, chunkSize, cursor, false);
						total += dataLen;
						counters[4] += dataLen;
						counters[5]++;
						break;
				}
				
				// packetCount counts every sample processed, including skipped ones, and is not
				// limited to written packets.
				writeResults.setLastTC(dumAbs);
				
				packetCount++;
	
				this.cursor.moveNextSample();
	
				// Without a limit, the loop goes on until a video frame has been sent or more than
				// 20 samples have been processed; with a limit, it goes on while this sample's
				// time is below it.
				if (finalTimecode == 0)
				{
					if (firstPacket && packetCount <= 20)
						continue;
				}
				else
				{
					if (dumAbs < finalTimecode)
						continue;
				}
				
				break;
			}
		}		
		writeResults.setTotalSize(total);

		return total;
	}
    
	/**
	 * Writes key frames for trick play in the direction the settings give, with timestamps shrunk
	 * by the multiplier. Data samples go out with adjusted absolute times, and audio samples fall
	 * through the switch and are only stepped over.
	 */
	public int writePacketsFastPlay(IMediaStream stream,OutputStream outStream,AMFObj audioTag,AMFObj videoTag,AMFObj dataTag,PlaylistCursor cursorCookie,PlaylistWriteControl control,PlaylistReaderWriteResults writeResults,long[] counters,FastPlaySettings fps, boolean zeroBasedTimecode)
	{
		int total = 0;

		double multiplier = fps.getMultiplier();
		int direction = fps.getDirection();
		double fpsDefault = fps.getFps();
		long interval = Math.round((double)1000 / fpsDefault);
		long fromTC = fps.getStartTC();
		
		videoFileStream.setDirecton(direction);
		
		// Playing in reverse turns off the cookie's P and D frame permissions before any frame is
		// written.
		if (direction < 0)
		{
			cursorCookie.setVideoCanDFrame(false);					
			cursorCookie.setVideoCanPFrame(false);
		}

		int chunkSize = cursorCookie.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		
		boolean videoWritten = false;
		
		long finalTimecode = control.getMaxTC();
		
		while (true) 
		{
			synchronized(lock)
			{
				if (cursorCookie.isBreakLoop())
					break;
				
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}
					
				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);

				long currSample = this.cursor.getSample();

				long sampleDesc = getSampleDesc(cursor, currSample, chunkHeaderValues[0]);

				boolean isAbsoluteDataTC;
				boolean isAbsoluteVideoTC;

				int dataLen=0;
				
				long dumAbs = 0;
				
				dumAbs = (long)((long)chunkHeaderValues[2] & 0x0FFFFFFFFl);
				
				if (finalTimecode > 0 && dumAbs >= finalTimecode)
					break;
				
				switch (chunkHeaderValues[0]) 
				{
					case 0x09:
						int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);

						if (cursorCookie.isWaitForKeyFrame())
						{
							if (frameType != 1)
								break;							
							cursorCookie.setWaitForKeyFrame(false);
						}

						boolean frameAccepted = true;

						isAbsoluteVideoTC = cursorCookie.isSendAbsVideoTC();

						// The first frame is sent as absolute and sets the fast-play base time to
						// its own time.
						if (isAbsoluteVideoTC) 
						{
							long forceVideoTC = cursorCookie.getForceVideoTC();
							if (forceVideoTC>=0)
							{
								chunkHeaderValues[2] = (int)(forceVideoTC + cursorCookie.getStartTCOffset());
								dumAbs = forceVideoTC;
							}
							else
								chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursorCookie.getStartTCOffset());

							if (chunkHeaderValues[2]<0)
								break;

							cursorCookie.setForceVideoTC(-1);
							cursorCookie.setSendAbsVideoTC(false);
							
							cursorCookie.setLastVideoFastTC(dumAbs);
						}
						else
						{
							// Later frames get the scaled distance from the start minus the base
							// time's offset from the start; e.g. start 0, multiplier 4, base 0 and
							// a key frame at 4000 gives round(4000 / 4) - 0 = 1000.
							long lastTime = cursorCookie.getLastVideoFastTC();
							long currTime = dumAbs;
							long timeElapsed = lastTime - fromTC;
							long timeNow = Math.abs(fromTC - currTime);
							timeNow = Math.round((double)timeNow / multiplier);
							long timePlay = (timeNow - timeElapsed);
							
							// only key frames are sent after the first frame
							frameAccepted = frameType == 1;
							if (frameAccepted)
							{
								chunkHeaderValues[2] = (int)((long)timePlay & 0x0FFFFFFFFl);
								cursorCookie.incLastVideoFastTC(timePlay);
							}
						}

						if (frameAccepted)
						{
							if (zeroBasedTimecode)
								chunkHeaderValues[2] = 0;
	
							if (sampleDesc != cursorCookie.getVideoSampleDesc())
							{
								byte[] codecBytes = getVideoCodecConfig(sampleDesc);
								if (!cursorCookie.compareAndSetVideoCodecConfig(codecBytes))
								{
									int len = this.sendVideoTrakData(chunkHeaderValues[2], isAbsoluteVideoTC, stream, outStream, videoTag, cursorCookie, control, writeResults, counters, zeroBasedTimecode, codecBytes);
									if (len > 0)
									{
										isAbsoluteVideoTC = false;
										chunkHeaderValues[2] = 0;
									}										
								}
								cursorCookie.setVideoSampleDesc(sampleDesc);
							}
							cursorCookie.setLastVideoTC(dumAbs);
							cursorCookie.incVideoPacketCount();
							
							dataLen = directOutput(chunkHeaderValues, currSample, isAbsoluteVideoTC, stream.getSrc(), outStream, videoTag, chunkWorkBuffer, chunkSize, cursor, false);
							total += dataLen;
							videoWritten = true;
		
							counters[2] += dataLen;
							counters[3]++;
							
							writeResults.incVideoPackets();
							
							boolean frameIsKey = frameType == 1;
							if (direction > 0)
							{
								cursorCookie.setVideoCanPFrame(true);
								if (frameIsKey)
									cursorCookie.setVideoCanDFrame(true);
							}
						}
						else
						{
							if (direction > 0)
							{
								cursorCookie.setVideoCanPFrame(false);
								if (frameType == 1)
									cursorCookie.setVideoCanDFrame(false);
							}
						}
						break;
					case 15:
					case 18:
						if (onMetadataSample >= 0 && currSample == onMetadataSample)
							break;
						
						isAbsoluteDataTC = true;
						
						// Data timestamps are sent as absolute: the sample time plus the start
						// offset, adjusted by calcTCAdj; a negative sum skips the sample.
						long deltaAbs = (long)(chunkHeaderValues[2] & 0x0FFFFFFFFl);
						long dataAbs = (long)(deltaAbs) + cursorCookie.getStartTCOffset();
						
						if (dataAbs<0)
							break;
						chunkHeaderValues[2] = (int)(long)(cursorCookie.calcTCAdj(dataAbs) & 0x0FFFFFFFFl);
						
						if (zeroBasedTimecode)
							chunkHeaderValues[2] = 0;
						
						dataLen = this.directOutput(chunkHeaderValues, currSample, isAbsoluteDataTC, stream.getSrc(), outStream, dataTag, chunkWorkBuffer, chunkSize, cursor, false);
						total += dataLen;
						
						cursorCookie.setLastBroadcastTC(dumAbs);
						cursorCookie.incDataPacketCount();
		
						counters[4] += dataLen;
						counters[5]++;
						break;
				}

				writeResults.setLastTC(dumAbs);

				// The cursor direction follows playback direction, so reverse play walks back
				// through the samples.
				if (direction < 0)
					this.cursor.movePrevSample();
				else
					this.cursor.moveNextSample();

				// The batch goes on until a video frame has been sent and, when a limit is set,
				// while the adjusted time is still below it.
				if (!videoWritten || (finalTimecode != 0 && cursorCookie.calcTCAdj(dumAbs) < finalTimecode))
					continue;

				break;
			}
		}
		writeResults.setTotalSize(total);
		return total;
	}

	/**
	 * Writes one sample as a chunk header plus payload split into chunkSize pieces. The payload
	 * comes from the read-ahead packet for currSample, and audio and video get a prefix built from
	 * the cursor's current sample, so the cursor must not move before this call. Returns the
	 * running count of bytes it adds up.
	 */
	protected int directOutput(int[] chunkHdrValues, long currSample, boolean isAbsoluteTC, int res, OutputStream outStream, AMFObj amfObj, byte[] workBuffer, int chunkSize, H264Cursor cursor, boolean isAudioAndVideo)
	{
		int total= 0 ;
		try
		{
			long absDeltaTime2 = ((long)(chunkHdrValues[2] & 0x0FFFFFFFFl));
			int type = chunkHdrValues[0];

			byte[] data = null;
			int boffset = 0;
			int dataLen = 0;
			
			// With no read-ahead packet the payload length stays 0, and only the header and any
			// prefix are written.
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(type, currSample);
			if (readAheadPacket != null)
			{
	  			data = readAheadPacket.getBuffer();
	  			boffset = readAheadPacket.getBufferOffet();
	  			int sz = (int)readAheadPacket.getSize();

	  			// a data sample starting with a zero byte is sent as type 0x0F
	  			if (sz > 0 && (type == 18 || type == 15) && data[boffset] == 0)
	  				type = 0x0F;
	  			
	  			dataLen = sz;
			}
			
			// A header-only call sends the prefix with no sample bytes.
			if (isAudioAndVideo)
				dataLen = 0;
			
			chunkHdrValues[1] = dataLen;

			// The prefix is audioExtraSize bytes for audio and 5 for video (first byte, 0x01, a
			// three-byte composition offset); data has none.
			int chunkBytesLeft = 0;
			if (type == 0x08)
				chunkBytesLeft = audioExtraSize;
			else if (type == 0x09)
				chunkBytesLeft = 5;
			
			dataLen += chunkBytesLeft;

			// The length in the header includes the prefix; e.g. a 1000-byte video sample declares
			// 1005.
			int hdrSize = dataLen;

			int newStreamId = amfObj.getId();
			
			// The non-short-circuit OR still evaluates isNew before setNew(false) clears it; an
			// absolute timestamp also forces the full header.
			boolean isNewPacket =  amfObj.isNew() | isAbsoluteTC;
			amfObj.setNew(false);
			
			// hdrLen ends as 8 or 12: one id byte, four for length and type, three for the
			// timestamp, plus four for the source id when the header must be full.
			int hdrLen = 1;
			workBuffer[0] = (byte)(0xFF & newStreamId);

			if (isNewPacket || amfObj.getSrc() != res)
			{
				// The source id is stored low byte first in bytes 8 to 11.
				workBuffer[8] = (byte)(0xFF & res);
				workBuffer[9] = (byte)(0xFF & (res>>8));
				workBuffer[10] = (byte)(0xFF & (res>>16));
				workBuffer[11] = (byte)(0xFF & (res>>24));
				amfObj.setSrc(res);
				isNewPacket = true;
				hdrLen += 4;
			}
			
			// The length is stored high byte first in three bytes; e.g. 70000 becomes 0x01 0x11
			// 0x70.
			workBuffer[4] = (byte)(0xFF & (hdrSize>>16));
			workBuffer[5] = (byte)(0xFF & (hdrSize>>8));
			workBuffer[6] = (byte)(0xFF & hdrSize);
			workBuffer[7] = (byte)type;
			amfObj.setSize(hdrSize);
			amfObj.setType(type);
			hdrLen += 4;
			
			boolean isExtTime = false;

			// Times of 0xFFFFFF or more put three 0xFF bytes in the header and send the full
			// four-byte time after it.
			if (absDeltaTime2>=0x00FFFFFFl)
			{
				workBuffer[1] = (byte)(0xFF);
				workBuffer[2] = (byte)(0xFF);
				workBuffer[3] = (byte)(0xFF);
				isExtTime = true;
			}
			else
			{
				workBuffer[1] = (byte)((int)(0xFF & (absDeltaTime2 >> 16)));
				workBuffer[2] = (byte)((int)(0xFF & (absDeltaTime2 >> 8)));
				workBuffer[3] = (byte)(int)(0xFF & absDeltaTime2);
			}
			amfObj.setTimecode(absDeltaTime2);
			hdrLen += 3;

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String foo = FileChunk.regionMatches(630 / 103, "") + hdrLen;
				if (hdrLen <= 4)
					WMSLoggerFactory.getLogger(null).error(foo);
				else
					WMSLoggerFactory.getLogger(null).info(foo);
			}
			
			// Ids of 64 or more use a two-byte (id - 64 up to 255) or three-byte id field; e.g. id
			// 70 with an 8-byte header writes 0x40 then 6, followed by header bytes 1 to 7.
			if (newStreamId >= 64)
			{
				int dum = newStreamId - 64;
				int hlen = dum > 0xFF ? 3 : 2;
				byte[] buf = new byte[hlen];

				switch(hdrLen)
				{
					case 1:
						buf[0] = (byte)(0xC0 + (hlen - 2));
						break;
					case 4:
						buf[0] = (byte)(0x80 + (hlen - 2));
						break;
					case 8:
						buf[0] = (byte)(0x40 + (hlen - 2));
						break;
					case 12:
						buf[0] = (byte)(0x00 + (hlen - 2));
						break;
				}
				
				buf[1] = (byte)(0xFF & dum);
				if (hlen == 3) 
					buf[2] = (byte)(0xFF & (dum>>8));

				// write multibyte offset field
				outStream.write(buf, 0, hlen);
				// write packet header data
				outStream.write(workBuffer, 1, hdrLen-1);
				total+=(hdrLen + 1);
			}
			else
			{
				// Small ids keep the id in the low bits and OR in the header form: an 8-byte
				// header adds 0x40 and a 12-byte header adds nothing, so id 6 gives 0x46 or 0x06.
				switch(hdrLen)
				{
					case 1:
						workBuffer[0] |= 0xC0;
						break;
					case 4:
						workBuffer[0] |= 0x80;
						break;
					case 8:
						workBuffer[0] |= 0x40;
						break;
				}
				
				// write packet header data
				outStream.write(workBuffer, 0, hdrLen);
				total+=hdrLen;
			}

			if (isExtTime)
			{
				workBuffer[0] = (byte)(0xFF &(long)(absDeltaTime2 >> 24));
				workBuffer[1] = (byte)(0xFF &(long)(absDeltaTime2 >> 16));
				workBuffer[2] = (byte)(0xFF &(long)(absDeltaTime2 >> 8));
				workBuffer[3] = (byte)(0xFF &(long)absDeltaTime2);
				// write extended timestamp
				outStream.write(workBuffer, 0, 4);
				total+=4;
			}

			boolean first = true;
			// Each piece is at most chunkSize bytes, counting the prefix in the first piece; e.g.
			// chunk size 128 and length 300 give pieces of 128, 128 and 44, with a one-byte
			// continuation header (0xC0 form) and any extended time before the second and third.
			if (dataLen > 0)
			{
				byte[] chunkData = null;
				int chunkOffset = 0;
				int videoChunkOffset = 0;

				chunkData = data;
				chunkOffset = boffset;

				for (;;)
				{
					if (videoChunkOffset > 0 && (newStreamId >= 64))
					{
						int dum = newStreamId - 64;
						int hlen = dum > 0xFF ? 3 : 2;
						workBuffer[0] = (byte)(0xC0 + (hlen - 2));
						workBuffer[1] = (byte)(0xFF & dum);
						if (hlen == 3) 
							workBuffer[2] = (byte)(0xFF & (dum>>8));
		
						// write multibyte offset field
						outStream.write(workBuffer, 0, hlen);
						total+=hlen;

						if (isExtTime)
						{
							workBuffer[0] = (byte)(0xFF &(long)(absDeltaTime2 >> 24));
							workBuffer[1] = (byte)(0xFF &(long)(absDeltaTime2 >> 16));
							workBuffer[2] = (byte)(0xFF &(long)(absDeltaTime2 >> 8));
							workBuffer[3] = (byte)(0xFF &(long)absDeltaTime2);
							// write extended timestamp
							outStream.write(workBuffer, 0, 4);
							total+=4;
						}
					}
					else if (videoChunkOffset > 0)
					{
						workBuffer[0] = (byte)(0xFF & newStreamId | 0xC0);
						// write packet header data
						outStream.write(workBuffer, 0, 1);
						total++;
						
						if (isExtTime)
						{
							workBuffer[0] = (byte)(0xFF &(long)(absDeltaTime2 >> 24));
							workBuffer[1] = (byte)(0xFF &(long)(absDeltaTime2 >> 16));
							workBuffer[2] = (byte)(0xFF &(long)(absDeltaTime2 >> 8));
							workBuffer[3] = (byte)(0xFF &(long)absDeltaTime2);
							// write extended timestamp
							outStream.write(workBuffer, 0, 4);
							total+=4;
						}
					}
					
					int len = chunkSize;
					if (len > dataLen - videoChunkOffset)
						len = dataLen - videoChunkOffset;

					try 
					{
						if (chunkBytesLeft > 0 && first)
						{
							// The prefix is rebuilt from the cursor's current sample: its first
							// byte, 0x01, and for video the composition time offset in three
							// bytes, high byte first.
							workBuffer[0] = getFirstByte(cursor);							
							workBuffer[1] = (byte)0x01;

							if (chunkBytesLeft >= 5 && cursor.getCurrentType() == 0x09)
							{
								int cts = cursor.getCTTSMillis();
								workBuffer[2] = (byte)((cts >> 16) & 0xFF);						
								workBuffer[3] = (byte)((cts >> 8) & 0xFF);						
								workBuffer[4] = (byte)(cts & 0xFF);						
							}
							
							outStream.write(workBuffer, 0, chunkBytesLeft);
						}

						if (chunkData != null)
						{			
							// The first piece carries the prefix, so it takes that many fewer
							// sample bytes.
							int localLen = first ? len - chunkBytesLeft : len;
							outStream.write(chunkData,chunkOffset,localLen);
							chunkOffset += localLen;
						}
						first = false;
					} 
					catch (Exception e) 
					{
						// A failed piece write is logged and the loop still advances by the full
						// piece length, so it cannot spin.
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.regionMatches(503 / 102, "") + e.toString());
						e.printStackTrace();
					}
					
					total += len;
					videoChunkOffset+=len;
					if (videoChunkOffset == dataLen)
						break;
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.substring("", 8 + 125) + e.toString());
			e.printStackTrace();
		}

		return total;
	}

	/**
	 * Same header and chunking as directOutput, but the caller supplies the whole body, prefix
	 * included, and its length in slot 1; no read-ahead lookup and no cursor access take place.
	 */
	protected int directOutputBuf(int[] chunkHdrValues,boolean isAbsoluteTC,int res, OutputStream outStream,AMFObj amfObj,byte[] workBuffer, int chunkSize, byte[] dataBuffer)
	{
		int total= 0 ;
		try
		{
			long absDeltaTime2 = ((long)(chunkHdrValues[2] & 0x0FFFFFFFFl));
			int dataLen = chunkHdrValues[1];
			int type = chunkHdrValues[0];

			int hdrSize = dataLen;

			int newStreamId = amfObj.getId();
			
			boolean isNewPacket =  amfObj.isNew() | isAbsoluteTC;
			amfObj.setNew(false);

			int hdrLen = 1;
			
			workBuffer[0] = (byte)(0xFF & newStreamId);

			if (isNewPacket || amfObj.getSrc() != res)
			{
				workBuffer[8] = (byte)(0xFF & res);
				workBuffer[9] = (byte)(0xFF & (res>>8));
				workBuffer[10] = (byte)(0xFF & (res>>16));
				workBuffer[11] = (byte)(0xFF & (res>>24));
				amfObj.setSrc(res);
				isNewPacket = true;
				hdrLen += 4;
			}
			
			workBuffer[4] = (byte)(0xFF & (hdrSize>>16));
			workBuffer[5] = (byte)(0xFF & (hdrSize>>8));
			workBuffer[6] = (byte)(0xFF & hdrSize);
			workBuffer[7] = (byte)type;
			amfObj.setSize(hdrSize);
			amfObj.setType(type);
			hdrLen += 4;
			
			boolean isExtTime = false;

			if (absDeltaTime2>=0x00FFFFFFl)
			{
				workBuffer[1] = (byte)(0xFF);
				workBuffer[2] = (byte)(0xFF);
				workBuffer[3] = (byte)(0xFF);
				isExtTime = true;
			}
			else
			{
				workBuffer[1] = (byte)((int)(0xFF & (absDeltaTime2 >> 16)));
				workBuffer[2] = (byte)((int)(0xFF & (absDeltaTime2 >> 8)));
				workBuffer[3] = (byte)(int)(0xFF & absDeltaTime2);
			}
			amfObj.setTimecode(absDeltaTime2);
			hdrLen += 3;

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String foo = FileChunk.regionMatches(59 * 13, "") + hdrLen;
				if (hdrLen <= 4)
					WMSLoggerFactory.getLogger(null).error(foo);
				else
					WMSLoggerFactory.getLogger(null).info(foo);
			}
			
			if (newStreamId >= 64)
			{
				int dum = newStreamId - 64;
				int hlen = dum > 0xFF ? 3 : 2;
				byte[] buf = new byte[hlen];

				switch(hdrLen)
				{
					case 1:
						buf[0] = (byte)(0xC0 + (hlen - 2));
						break;
					case 4:
						buf[0] = (byte)(0x80 + (hlen - 2));
						break;
					case 8:
						buf[0] = (byte)(0x40 + (hlen - 2));
						break;
					case 12:
						buf[0] = (byte)(0x00 + (hlen - 2));
						break;
				}
				
				buf[1] = (byte)(0xFF & dum);
				if (hlen == 3) 
					buf[2] = (byte)(0xFF & (dum>>8));

				// write multibyte offset field
				outStream.write(buf, 0, hlen);
				// write packet header data
				outStream.write(workBuffer, 1, hdrLen-1);
				total+=(hdrLen + 1);
			}
			else
			{
				switch(hdrLen)
				{
					case 1:
						workBuffer[0] |= 0xC0;
						break;
					case 4:
						workBuffer[0] |= 0x80;
						break;
					case 8:
						workBuffer[0] |= 0x40;
						break;
				}
				
				// write packet header data
				outStream.write(workBuffer, 0, hdrLen);
				total+=hdrLen;
			}

			if (isExtTime)
			{
				workBuffer[0] = (byte)(0xFF &(long)(absDeltaTime2 >> 24));
				workBuffer[1] = (byte)(0xFF &(long)(absDeltaTime2 >> 16));
				workBuffer[2] = (byte)(0xFF &(long)(absDeltaTime2 >> 8));
				workBuffer[3] = (byte)(0xFF &(long)absDeltaTime2);
				// write extended timestamp
				outStream.write(workBuffer, 0, 4);
				total+=4;
			}

			if (dataLen > 0)
			{
				int videoChunkOffset = 0;

				for (;;)
				{
					if (videoChunkOffset > 0 && (newStreamId >= 64))
					{
						int dum = newStreamId - 64;
						int hlen = dum > 0xFF ? 3 : 2;
						
						workBuffer[0] = (byte)(0xC0 + (hlen - 2));
						workBuffer[1] = (byte)(0xFF & dum);
						if (hlen == 3) 
							workBuffer[2] = (byte)(0xFF & (dum>>8));
		
						// write multibyte offset field
						outStream.write(workBuffer, 0, hlen);
						total+=hlen;

						if (isExtTime)
						{
							workBuffer[0] = (byte)(0xFF &(long)(absDeltaTime2 >> 24));
							workBuffer[1] = (byte)(0xFF &(long)(absDeltaTime2 >> 16));
							workBuffer[2] = (byte)(0xFF &(long)(absDeltaTime2 >> 8));
							workBuffer[3] = (byte)(0xFF &(long)absDeltaTime2);
							// write extended timestamp
							outStream.write(workBuffer, 0, 4);
							total+=4;
						}
					}
					else if (videoChunkOffset > 0)
					{
						workBuffer[0] = (byte)(0xFF & newStreamId | 0xC0);
						// write packet header data
						outStream.write(workBuffer, 0, 1);
						total++;
						
						if (isExtTime)
						{
							workBuffer[0] = (byte)(0xFF &(long)(absDeltaTime2 >> 24));
							workBuffer[1] = (byte)(0xFF &(long)(absDeltaTime2 >> 16));
							workBuffer[2] = (byte)(0xFF &(long)(absDeltaTime2 >> 8));
							workBuffer[3] = (byte)(0xFF &(long)absDeltaTime2);
							// write extended timestamp
							outStream.write(workBuffer, 0, 4);
							total+=4;
						}
					}
					
					int len = chunkSize;
					if (len > dataLen - videoChunkOffset)
						len = dataLen - videoChunkOffset;
	
					try 
					{
						// Pieces are taken from dataBuffer at the running offset, since the body
						// here has no separate prefix.
						outStream.write(dataBuffer,videoChunkOffset,len);
					} 
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.regionMatches(696 / 197, "") + e.toString());
					}
					total += len;
					videoChunkOffset+=len;
					if (videoChunkOffset == dataLen)
						break;
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.substring("", 624 / 100) + e.toString());
			e.printStackTrace();
		}
		return total;
	}

	/**
	 * Walks a fresh cursor over every sample without touching playback, logs each sample whose
	 * size is not between 1 and maxPacketSize - 1, and logs the count at the end; it needs an open
	 * container.
	 */
	public void debugPackets(int maxPacketSize)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		int count = 0;

		QTAtomtrak trakVideo = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak trakAudio = container.getMoovAtom().getAudioTrack(trackIndexAudio);	
		QTAtomtrak trakData = container.getMoovAtom().getDataTrack(trackIndexData);						

		H264Cursor debugCursor = new H264Cursor(trakVideo, trakAudio, trakData, 1);
		
		while(true)
		{
			int size = (int)debugCursor.getSize();
			int ts = (int)debugCursor.getTimeMillis();

			if (size > 0 && size < maxPacketSize)
			{}
			else
			{
				logger.info(FileChunk.regionMatches(-5 - 28, "") + size + "" + maxPacketSize);
			}

			debugCursor.moveNextSample();
			if (debugCursor.isAtEnd())
			{
				logger.info(FileChunk.regionMatches(131 / 38, "") + count);
				break;
			}
			count++;
		}
	}
	
	/**
	 * Plans the next read-ahead request from the end of currRequest, or from the playback cursor
	 * when null. It gathers consecutive samples until their sizes add up past readAheadSize or the
	 * tracks end, then schedules the read. Returns null when the planning cursor is already at the
	 * end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest currRequest)
	{
		H264ReadAheadRequest ret = null;
		
		QTAtomtrak trakVideo = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak trakAudio = container.getMoovAtom().getAudioTrack(trackIndexAudio);	
		QTAtomtrak trakData = container.getMoovAtom().getDataTrack(trackIndexData);						
				
		// The planning cursor is built on first use from the tracks selected at that moment.
		if (cursorReadAhead == null)
			cursorReadAhead = new H264Cursor(trakVideo, trakAudio, trakData);
		if (currRequest != null)
			cursorReadAhead.setCurrentPosition(currRequest.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
		
		if (!cursorReadAhead.isAtEnd())
		{
			if (readAheadCache.size() > 0)
			{
				// A cached request is cleared before reuse and keeps the data track and handler
				// set when it was first created.
				ret = readAheadCache.remove(0);
				ret.clear();
			}
			else
			{
				ret = new H264ReadAheadRequest();
				ret.setDataTrack(trakData);
				ret.setDataDataToAMFHandler(dataDataToAMFHandler);
			}
			
			ret.setFileStream(this.videoFileStream);
			ret.setReadAheadTrigger(readAheadTrigger);

			long dumFileSize = 0;
			
			while(true)
			{
				long packetSize = cursorReadAhead.getSize();
				int type = cursorReadAhead.getCurrentType();
				long currSample = cursorReadAhead.getSample();
				long sampleDesc = cursorReadAhead.getSampleDesc();
				
				ret.addPacket(type, currSample, cursorReadAhead.getFileLoc(), packetSize, sampleDesc);

				dumFileSize += packetSize;
				
				cursorReadAhead.moveNextSample();

				// The size check follows the add, so a request holds at least one sample; e.g.
				// sizes 40000 and 30000 stop after the second, at 70000 bytes.
				if (dumFileSize > this.readAheadSize)
					break;
				
				if (cursorReadAhead.isAtEnd())
					break;
			}	
			
			if (ret != null)
			{
				ret.setCursorPosition(cursorReadAhead.getCurrentPosition());
				// Execution is handed to the virtual host's IO scheduler; consumers block in
				// waitForComplete until the bytes are read.
				if (this.stream != null)
					this.stream.getStreams().getVHost().getIOScheduler().executeRaw(ret);
			}
		}

		return ret;
	}
	
	/**
	 * Finds the read-ahead packet for a sample: first in the current request, then in the
	 * prefetched one, then in a request planned from the playback cursor, waiting for each read to
	 * finish. A request that lacks the sample is dropped or cached, and handing out a packet past
	 * the trigger prefetches the following request.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int type, long currSample)
	{
		H264ReadAheadPacket ret = null;
	
		if (currReadAhead != null)
		{
			this.currReadAhead.waitForComplete();
			ret = this.currReadAhead.getReadAheadPacket(type, currSample);		
			if (ret == null)
			{
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				this.currReadAhead = null;
			}
		}
		
		if (ret == null)
		{
			this.currReadAhead = this.nextReadAhead;
			this.nextReadAhead = null;
			
			if (this.currReadAhead != null)
			{
				this.currReadAhead.waitForComplete();
				ret = this.currReadAhead.getReadAheadPacket(type, currSample);		
				if (ret == null)
				{
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					this.currReadAhead = null;
				}
			}
		}
			
		if (ret == null)
		{
			this.currReadAhead = tiggerNextReadAhead(null);
			
			if (this.currReadAhead != null)
			{
				this.currReadAhead.waitForComplete();
				ret = this.currReadAhead.getReadAheadPacket(type, currSample);		

				if (ret == null)
				{
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					this.currReadAhead = null;
				}
			}
		}
		
		// Only one prefetch is outstanding at a time; it starts where the current request ends.
		if (ret != null && this.nextReadAhead == null && ret.isAfterTrigger)
		{
			this.nextReadAhead = tiggerNextReadAhead(this.currReadAhead);
		}

		return ret;
	}
	
	/**
	 * Collects one batch as AMFPacket objects that keep their absolute times instead of writing
	 * delta-timed chunks. A batch without a time limit ends right after a video packet, or after
	 * more than 20 packets have been added.
	 */
	public int writePackets(List<AMFPacket> amfPackets,PlaylistCursor cursorCookie,PlaylistWriteControl control,PlaylistReaderWriteResults writeResults,long[] counters,FastPlaySettings fps)
	{
		int total = 0;

		int packetCount = 0;
		boolean videoWritten = false;

		long finalTimecode = control.getMaxTC();
		
		videoFileStream.setDirecton(1);

		while (true) 
		{
			synchronized(lock)
			{
				if (cursorCookie.isBreakLoop())
					break;
				// A closed reader has no cursor, and the loop then ends without a result.
				if (cursor == null)
					break;
				
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				long currSample = this.cursor.getSample();

				long sampleDesc = getSampleDesc(cursor, currSample, chunkHeaderValues[0]);

				long dumAbs = 0;
				
				dumAbs = (long)((long)chunkHeaderValues[2] & 0x0FFFFFFFFl);
				
				if (finalTimecode > 0 && dumAbs >= finalTimecode)
					break;
				
				switch (chunkHeaderValues[0]) 
				{
					case 0x08:
						if (stream.isReceiveAudio() && !control.isSkipAudio() && !control.isAudioFilter())
						{				
							cursorCookie.setLastAudioTC(dumAbs);
							cursorCookie.incAudioPacketCount();
							// Audio codec configuration is added only while audioCodec is still
							// 0x0A, and the cookie's description is updated only when a packet was
							// built.
							if (this.audioCodec == 0x0A && sampleDesc != cursorCookie.getAudioSampleDesc()) 
							{
								byte[] codecBytes = getAudioCodecConfig(sampleDesc);
								if (!cursorCookie.compareAndSetAudioCodecConfig(codecBytes))
								{
									AMFPacket amfPacket = buildAudioConfigPacket(chunkHeaderValues[2], codecBytes);
									if (amfPacket != null)
									{
										amfPacket.setAbsTimecode(dumAbs);
										amfPackets.add(amfPacket);
										packetCount++;
										total += amfPacket.getSize();
										counters[0] += amfPacket.getSize();
										counters[1]++;
										cursorCookie.setAudioSampleDesc(sampleDesc);
									}
								}
							}

							AMFPacket amfPacket = getFramePacket(chunkHeaderValues, currSample);
							if (amfPacket != null)
							{
								amfPacket.setAbsTimecode(dumAbs);
								amfPackets.add(amfPacket);
								packetCount++;
								total += amfPacket.getSize();
								writeResults.incAudioPackets();
								// Audio and data packets clear videoWritten, so a batch without a
								// limit ends only when the latest packet added is video.
								videoWritten = false;
								
								counters[0] += amfPacket.getSize();
								counters[1]++;
							}
						}
						break;
					case 0x09:
						if (stream.isReceiveVideo())
						{
							if (cursorCookie.isWaitForKeyFrame())
							{
								if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
									break;							
								cursorCookie.setWaitForKeyFrame(false);
							}
							
							boolean isWritePacket = control.testVideoFrame(chunkHeaderValues[3]);

							if (isWritePacket)
							{		
								if (sampleDesc != cursorCookie.getVideoSampleDesc())
								{
									byte[] codecBytes = getVideoCodecConfig(sampleDesc);
									if (!cursorCookie.compareAndSetVideoCodecConfig(codecBytes))
									{
										AMFPacket amfPacket = buildVideoConfigPacket(chunkHeaderValues[2], codecBytes);
										if (amfPacket != null)
										{
											amfPacket.setAbsTimecode(dumAbs);
											amfPackets.add(amfPacket);
											packetCount++;
											total += amfPacket.getSize();
											writeResults.incVideoPackets();
											counters[2] += amfPacket.getSize();
											counters[3]++;
											cursorCookie.setVideoSampleDesc(sampleDesc);
										}
									}
								}
							
								cursorCookie.setLastVideoTC(dumAbs);
								cursorCookie.incVideoPacketCount();

								AMFPacket amfPacket = getFramePacket(chunkHeaderValues, currSample);
								if (amfPacket != null)
								{
									amfPacket.setAbsTimecode(dumAbs);
									amfPackets.add(amfPacket);
									packetCount++;
									total += amfPacket.getSize();
									writeResults.incVideoPackets();
									
									counters[2] += amfPacket.getSize();
									counters[3]++;
									
									videoWritten = true;
								}
							}
							else
							{
								counters[6] += chunkHeaderValues[1];
								counters[7]++;
							}
						}						
						break;
					case 15:
					case 18:
						if (onMetadataSample >= 0 && currSample == onMetadataSample)
							break;
					
						cursorCookie.incDataPacketCount();

						AMFPacket amfPacket = getFramePacket(chunkHeaderValues, currSample);
						if (amfPacket != null)
						{
							amfPacket.setAbsTimecode(dumAbs);
							amfPackets.add(amfPacket);
							packetCount++;
							total += amfPacket.getSize();
							writeResults.incDataPackets();
							videoWritten = false;
							
							counters[4] += amfPacket.getSize();
							counters[5]++;
						}
						break;
				}
				
				writeResults.setLastTC(dumAbs);
				
				cursor.moveNextSample();
	
				if (finalTimecode == 0)
				{
					if (!videoWritten && packetCount <= 20)
						continue;
				}
				else
				{
					if (dumAbs < finalTimecode)
						continue;
				}
				
				break;
			}
		}
		writeResults.setTotalSize(total);
		return total;
	}
	
	/**
	 * Builds a video configuration packet: 0x17 0x00 0 0 0 followed by the configuration bytes at
	 * offset 5, or null when there is no configuration.
	 */
	private final AMFPacket buildVideoConfigPacket(int timecode, byte[] extraData)
	{
		AMFPacket amfPacket = null;
		
		if (extraData != null)
		{
			amfPacket = new AMFPacket(0x09, 0, 5 + extraData.length);
			byte[] amfData = amfPacket.getData();
			amfData[0] = 0x17;
			amfData[1] = 0x00;	// header ID
			amfData[2] = 0x00;
			amfData[3] = 0x00;
			amfData[4] = 0x00;
			
			amfPacket.addDataEx(extraData, 0, 5, extraData.length);
		}
		return amfPacket;
	}

	/**
	 * Builds an audio configuration packet: 0xAF 0x00 followed by the configuration bytes at
	 * offset 2, or null when there is no configuration.
	 */
	private final AMFPacket buildAudioConfigPacket(int timecode, byte[] extraData)
	{
		AMFPacket amfPacket = null;
		
		if (extraData != null)
		{
			amfPacket = new AMFPacket(0x08, 0, 2 + extraData.length);
			byte[] amfData = amfPacket.getData();
			amfData[0] = (byte)0xAF;
			amfData[1] = 0x00;	// header ID
			
			amfPacket.addDataEx(extraData, 0, 2, extraData.length);
		}
		
		return amfPacket;
	}

	/**
	 * Builds one packet for the current sample: a five-byte prefix for video, audioExtraSize bytes
	 * for audio, none for data, then the read-ahead bytes. It returns null when there is no
	 * read-ahead packet or the sample is empty.
	 */
	protected AMFPacket getFramePacket(int[] chunkHdrValues, long currSample)
	{
		AMFPacket amfPacket = null;
		
		try
		{
			int type = chunkHdrValues[0];
			int dataLen = 0;

			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(type, currSample);
			if (readAheadPacket != null)
				dataLen = (int)readAheadPacket.getSize();
			
			if (dataLen > 0)
			{
				int chunkBytesLeft = 5;
  				if (type == 0x08)
  				{
  					chunkBytesLeft = audioExtraSize;
  				}
  				else if (type == 18 || type == 15)
  				{
  					chunkBytesLeft = 0;
  				}
									
  				amfPacket = new AMFPacket(chunkHdrValues[0], 0, dataLen + chunkBytesLeft);
  				
  				byte[] amfData = amfPacket.getData();
				// The first byte comes from the instance header array, which the loops fill for
				// the current sample and pass in as chunkHdrValues.
				amfData[0] = (byte)this.chunkHeaderValues[3];
				if (chunkBytesLeft > 1)
					amfData[1] = (byte)0x01;

				if (chunkBytesLeft == 5)
				{
					// The composition offset is read from the playback cursor, so it belongs to
					// currSample only while the cursor has not moved.
					int cts = cursor.getCTTSMillis();
					amfData[2] = (byte)((cts >> 16) & 0xFF);						
					amfData[3] = (byte)((cts >> 8) & 0xFF);						
					amfData[4] = (byte)(cts & 0xFF);						
				}
				
  				byte[] data = null;
  				int boffset = 0;
  				if (readAheadPacket != null)
  				{
  		  			data = readAheadPacket.getBuffer();
  		  			boffset = readAheadPacket.boffset;
  		  		}

  				amfPacket.addDataEx(data, boffset, chunkBytesLeft, dataLen);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.substring("", 1429 / 224) + e.toString());
			e.printStackTrace();
		}		
		return amfPacket;
	}

	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	/**
	 * The new index takes effect at the next open; the cursor and metadata already built keep the
	 * earlier track.
	 */
	public void setTrackIndexVideo(int trackIndex)
	{
		this.trackIndexVideo = trackIndex;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndex)
	{
		this.trackIndexAudio = trackIndex;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndex)
	{
		this.trackIndexData = trackIndex;
	}

	/**
	 * Track counts are 0 while the reader is closed.
	 */
	public int getTrackCountVideo()
	{
		int ret = 0;
		
		if (container != null)
			ret = container.getMoovAtom().getVideoTrackCount();
		
		return ret;
	}

	public int getTrackCountAudio()
	{
		int ret = 0;
		
		if (container != null)
			ret = container.getMoovAtom().getAudioTrackCount();
		
		return ret;
	}

	public int getTrackCountData()
	{
		int ret = 0;
		
		if (container != null)
			ret = container.getMoovAtom().getDataTrackCount();
		
		return ret;
	}

	/**
	 * The language is an empty string while the reader is closed.
	 */
	public String getTrackLanguageAudio(int trackIndex)
	{
		String ret = "";
		if (container != null)
			ret = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		return ret;
	}
	
	public String getTrackLanguageData(int trackIndex)
	{
		String ret = "";
		if (container != null)
			ret = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		return ret;
	}

	/**
	 * Track ids are -1 while the reader is closed or when no track of that kind has that index.
	 */
	public long getTrackDataTrackId(int trackIndex)
	{
		long ret = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if (trak != null)
				ret = trak.getTkhdAtom().getTrackId();
		}
		return ret;
	}

	public long getTrackAudioTrackId(int trackIndex)
	{
		long ret = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if (trak != null)
				ret = trak.getTkhdAtom().getTrackId();
		}
		return ret;
	}
	
	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak ret = null;
		if (container != null)
			ret = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
		return ret;
	}

	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak ret = null;
		if (container != null)
			ret = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
		return ret;
	}

	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak ret = null;
		if (container != null)
			ret = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
		return ret;
	}

	public long getTrackVideoTrackId(int trackIndex)
	{
		long ret = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
			{
				ret = trak.getTkhdAtom().getTrackId();
			}
		}
		return ret;
	}

	/**
	 * Width and height come from the track header and are -1 when the reader is closed or the
	 * track is missing.
	 */
	public long getTrackVideoWidth(int trackIndex)
	{
		long ret = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
			{
				ret = trak.getTkhdAtom().getTrackWidth();
			}
		}
		return ret;
	}

	public long getTrackVideoHeight(int trackIndex)
	{
		long ret = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
			{
				ret = trak.getTkhdAtom().getTrackHeight();
			}
			
		}
		return ret;
	}

	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String charSet)
	{
		this.trackDataCharSet = charSet;
	}

	/**
	 * Converts a sample from a data track of type 2 into a serialized AMF list: a name string and
	 * an object with three fixed fields plus, when present, the decoded text. Any other track type
	 * returns null.
	 */
	public byte[] dataDataToAMF(QTAtomtrak trakData, byte[] buffer, int offset, int size)
	{
		byte[] amfBuffer = null;
		AMFDataList amfDataList = null;
		
		QTAtomstbl stblData = trakData == null ? null : trakData.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stblData != null && stblData.getDataTrackType() == 2)
		{
			amfDataList = new AMFDataList();
			AMFDataObj amfDataObj = new AMFDataObj();
			amfDataList.add(new AMFDataItem(Base64.substring("", 43 * 61)));
			amfDataList.add(amfDataObj);

			String lang = trakData.getLanguageStr();
			amfDataObj.put(Base64.substring("", 29 * 19), new AMFDataItem(""));
			amfDataObj.put(FileChunk.regionMatches(611 / 126, ""), new AMFDataItem(getTrackDataTrackId(trackIndexData)));
			amfDataObj.put(FileChunk.regionMatches(80 + 67, ""), new AMFDataItem(lang));

			// A sample needs at least a two-byte length before any text is read; e.g. size 7 with
			// a length of 5 passes, since 5 is no more than 7 - 2.
			if (size >= 2)
			{
				int pos = 0;
				int dataLen = BufferUtils.byteArrayToInt(buffer, offset, 2);
				pos += 2;
				if (dataLen > 0 && dataLen <= size-pos)
				{
					String str = "";
					try {
						str = new String(buffer,offset+pos,size-pos,trackDataCharSet);
					} catch (Exception e) {}
					amfDataObj.put(FileChunk.regionMatches(212 / 36, ""), new AMFDataItem(str));
				}
			}
		}

		if (amfDataList != null)
			amfBuffer = amfDataList.serialize(0);
		
		return amfBuffer;
	}
	
}
