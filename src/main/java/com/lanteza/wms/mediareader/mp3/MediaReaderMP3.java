/*
 * Streams an MP3 file frame by frame, reading it through a random access reader wrapped in a
 * read-ahead wrapper and parsing frames with the JLayer Bitstream. init creates the readers, and
 * open opens them, builds a Bitstream and calls readMetadata. readMetadata takes the frequency,
 * bitrate, channels and byte offsets from the first frame, estimates the duration, collects ID3
 * tags into serialized AMF metadata and sets the one-byte flag sent before every frame. seek turns
 * a timecode into a byte position and a sample count, and setStreamPosition applies them. The two
 * writePackets methods then read frames from the current Bitstream and derive each timecode from
 * currentSample, writing either chunked bytes to an OutputStream or AMFPacket objects. The
 * Bitstream, currentSample and the chunk buffers are touched under lock, which is the media stream
 * itself when one is given.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.buffered.MP3BufferedDecoder;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes seek reads from its estimated position to find the next frame header; near
	 * the end of the file it shrinks to the bytes that remain.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
	/**
	 * Underlying reader, used for the length, the existence check, the position and closing;
	 * fileReader wraps it with read-ahead and is what every Bitstream reads from.
	 */
	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	
	/**
	 * Recreated after each seek or rewind, because a Bitstream keeps bytes it read before the
	 * move; null means the reader is closed, and both writePackets then report the end.
	 */
	protected Bitstream bitstream = null;
	/**
	 * Limits logging to the first error; open resets it, so each open logs at most one failure
	 * from opening and from readMetadata together.
	 */
	protected boolean errorReported = false;

    protected IMediaStream stream = null;
	/**
	 * Replaced in init by the media stream when there is one, so this reader shares a monitor with
	 * any code that synchronizes on that stream.
	 */
	protected Object lock = new Object();
	/**
	 * Lowercased in init and then copied into mediaReaderExt.
	 */
	protected String mediaReaderType = Base64.substring("", 870 / 170);
	protected String mediaReaderExt = Base64.substring("", 41 * 17);
    /**
     * The four header bytes of the current frame, rebuilt from the Header for every frame and
     * reused across calls.
     */
    protected byte syncHeader[];
    /**
     * One flag byte written before each frame's sync header; readMetadata sets its value from the
     * channel count and frequency.
     */
    protected byte packetHeader[];
    /**
     * Scratch space for one chunk header of up to 12 bytes, also reused for the extended timecode
     * and the continuation headers.
     */
    protected byte workBuffer[];
    /**
     * Must be set before init, which takes the file extension from it.
     */
    protected MediaReaderItem mediaReaderItem = null;
    protected MediaReaderMP3NodeData nodeData = null;
    
    /**
     * Taken from the first frame header in readMetadata; a nonzero frequency is what allows
     * duration to become positive.
     */
    protected int frequency = 0;
    protected int bitrate = 0;
    protected int samplesPerFrame = 0;

    /**
     * Bytes of audio between headerOffset (where the first frame header starts) and tailOffset
     * (128 when an ID3v1 tag ends the file, else 0).
     */
    protected long streamSize = 0;
    protected long headerOffset = 0;
    protected long tailOffset = 0;
    /**
     * Estimated frame count, taken from the first frame's header or from the average frame size
     * when the frame scan runs.
     */
    protected long maxFrames = 0;

    /**
     * Duration in milliseconds; -1 means not yet computed, which makes getDuration work it out
     * from a temporary reader.
     */
    protected long duration = -1;
    protected long length = 0;
    protected int channels = 0;
    protected int layers = 3;

    /**
     * ByteBuffers, each holding one serialized AMF data list built by decodeID3V2Tags.
     */
    protected List metaData = null;
    /**
     * When set, both writePackets report the end at once, so only the metadata is served.
     */
    protected boolean justID3Tags = false;
    protected boolean readID3Tags = true;
    protected boolean readAttachedPictures = true;
    
    protected String basePath = "";
    protected String mediaName = "";
    protected String mediaExtension = FileChunk.regionMatches(41 - -23, "");
    /**
     * Number of audio samples before the next frame to send; every timecode is computed from it,
     * so it must match the read position of the Bitstream.
     */
    protected long currentSample = 0;
    /**
     * Ensures the frame size error is logged only once per reader.
     */
    protected boolean bitrateErrorSent = false;
    
	/**
	 * Default read-ahead of 16384 bytes, with the read-ahead trigger at half of that, 8192.
	 */
	protected int readAheadSize = 1024*16;
	protected int readAheadTrigger = readAheadSize/2;
	protected String randomAccessReaderClass = FileChunk.regionMatches(607 / 171, "");
	
	protected IApplicationInstance appInstance = null;
	/**
	 * For non-VBR files only, replaces the header estimate with the average size of up to
	 * calculateMoreAccurateFrameWindow + 1 scanned frames.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	protected long saveLastAudioPos = 0L;
	protected int saveLastAudioSize = 0;
	protected Header header = null;
	/**
	 * Pictures from ID3v2 picture frames, keyed by picture type, so a later picture of the same
	 * type replaces an earlier one.
	 */
	protected Map<Integer, com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture>();

    /**
     * The flag byte starts at 47, which readMetadata overwrites after reading the first frame.
     */
    public MediaReaderMP3() {
        syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];
		
		packetHeader[0] = 47;
	}
	
	/**
	 * Each option defaults to its current field value, except justID3Tags, which defaults to
	 * false. Call this before init, because init builds the readers with the read-ahead sizes and
	 * the reader class read here.
	 */
	public void setProperties(WMSProperties properties)
	{
		justID3Tags = properties.getPropertyBoolean(FileChunk.regionMatches(-35 - 1, ""), false);
        readID3Tags = properties.getPropertyBoolean(FileChunk.regionMatches(1296 / 253, ""), readID3Tags);
        readAttachedPictures = properties.getPropertyBoolean(Base64.substring("", 54 + 113), readAttachedPictures);
		readAheadSize = properties.getPropertyInt(FileChunk.regionMatches(163 / 41, ""), readAheadSize);
		// The trigger is recomputed from the new size before its own property can override it; for
		// example, a size of 32768 with no trigger property gives 16384.
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger = properties.getPropertyInt(Base64.substring("", 3 * 27), readAheadTrigger);
		randomAccessReaderClass = properties.getPropertyStr(Base64.substring("", 11 * 35), randomAccessReaderClass);
		calculateMoreAccurateFrameSize = properties.getPropertyBoolean(Base64.substring("", 325 / 81), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = properties.getPropertyInt(FileChunk.regionMatches(59 * 59, ""), calculateMoreAccurateFrameWindow);
		
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.substring("", 35 - -15)+readAheadSize); 
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.regionMatches(113 - 78, "")+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.regionMatches(-48 - -10, "")+justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.substring("", 365 / 99)+readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.regionMatches(42 + 45, "")+readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.regionMatches(80 - 13, "")+randomAccessReaderClass);
		}
	}


	public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
		this.mediaReaderItem = mediaReaderItem;
	}

    /**
     * Needs mediaReaderItem to be set already. The file is not opened here; it only creates the
     * reader through the factory and the read-ahead wrapper around it.
     */
    public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaPath, String basePath, String mediaName)
    {
		this.appInstance = appInstance;
    	this.stream = stream;
    	lock = (stream == null) ? lock : stream;
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();

		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
    	fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);
    	
    	appInstance.notifyMediaReaderInit(this,stream);
    }
    
    /**
     * Failures, including the exception readMetadata throws for a zero duration, are logged once
     * and not rethrown. A file that fails this way may still count as open, but both writePackets
     * then report the end at once.
     */
    public void open(String mediaPath, String mediaType)
    {
    	synchronized(lock)
    	{
        	// Closing first resets the offsets and the duration, so a reopen starts from clean
        	// values.
        	if (fileStream.isOpen())
        		close();
	        	
	    	try
	        {
	    		fileStream.open();
	    		fileReader.open();
	    		
                // The Bitstream reads through the read-ahead wrapper rather than directly from
                // fileStream.
                bitstream = new Bitstream(fileReader);
                
                errorReported = false;

                appInstance.notifyMediaReaderOpen(this,stream);
	    		
	            readMetadata();
		        appInstance.notifyMediaReaderExtractMetaData(this,stream);
	        }
	        catch(Exception e)
	        {
	        	if (!errorReported)
	        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("", 63 * 59)+e.toString());
            	errorReported = true;
	        }		
    	}
    }
	
    /**
     * Closes the Bitstream, then the wrapper, then the underlying reader, each in its own try, so
     * one failure does not stop the others from closing. It resets the values derived from the
     * file; channels, layers, isVBR and currentSample keep their values.
     */
    public void close()
    {
    	try
    	{
    		synchronized(lock)
    		{
    	        if (bitstream != null)
    	        	bitstream.close();
    	        
    	        bitstream = null;
    	        
    	        try
    	        {
    	        	if (fileReader != null)
    	        	{
        	    		WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 92 + 15));
    	        		fileReader.close();
    	        	}
    	        }
    	        catch(Exception e)
    	        {
            		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("", -37 - 62)+e.toString());
    	        }
    	        
    	        try
    	        {
    	        	if (fileStream != null)
    	        	{
        	    		WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 64 + 6));
    	        		fileStream.close();
    	        	}
    	        }
    	        catch(Exception e)
    	        {
            		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.regionMatches(62 + 54, "")+e.toString());
    	        }

                // With duration back at -1, getDuration recomputes from the file instead of
                // returning a stale value.
                frequency = 0;
                samplesPerFrame = 0;
                
                streamSize = 0;
                maxFrames = 0;
                headerOffset = 0;
                tailOffset = 0;
                duration = -1;
                length = 0;
                bitrate = 0;
    		}

            // The close notification goes out after the lock is released.
            appInstance.notifyMediaReaderClose(this,stream);
    	}
        catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("", 100 + 119)+e.toString());
        	e.printStackTrace();
        }
    }
    
    public boolean isOpen()
    {
    	if (fileStream != null)
    		return fileStream.isOpen();
    	return false;
    }
    
    /**
     * Each of the three stages has its own try, so a failure in one is logged and the later stages
     * still run. The final check turns a missing or zero duration into an exception for open to
     * catch.
     */
    protected void readMetadata() throws Exception
    {    	
        try
        {
        	length = fileStream.length();
            // Reads the first frame; if there is none, every derived value keeps its reset value
            // and the method ends in the duration exception.
            Header header = bitstream.readFrame();
            if (header != null)
            {
                frequency = header.frequency();
                bitrate = header.bitrate();
                samplesPerFrame = MP3BufferedDecoder.samples_per_frame(header);

                
                // The position the Bitstream reports for the first frame header; bytes before it,
                // such as a leading tag, are left out of streamSize.
                headerOffset = bitstream.header_pos();
                tailOffset = tailSize(fileStream);
                // Example: a length of 1,000,000 with headerOffset 4096 and a 128-byte tail gives
                // a streamSize of 995,776.
                streamSize = length - headerOffset - tailOffset;
                
                isVBR = header.vbr();
                
                maxFrames = header.max_number_of_frames((int)streamSize);
                // Duration in ms = 1000 * samples per frame * frames / frequency; for example,
                // 2387 frames of 1152 samples at 44100 Hz give 62354 ms.
                if (frequency > 0)
                	duration = Math.round(1000.0 * samplesPerFrame * (long)maxFrames / frequency);
                else
                	duration = 0;
                                
                // Any other mode leaves channels as it was.
                switch(header.mode())
                {
                	case Header.STEREO:
                		channels = 2;
                		break;
                	case Header.JOINT_STEREO:
                		channels = 2;
                		break;
                	case Header.DUAL_CHANNEL:
                		channels = 2;
                		break;
                	case Header.SINGLE_CHANNEL:
                		channels = 1;
                		break;
                }
                
                layers = header.layer();

                // decodeID3V2Tags runs before the frame scan, so the duration it stores in the
                // metadata is the header estimate.
                if (readID3Tags)
                	decodeID3V2Tags();
                
                bitstream.closeFrame();
            }

        }
        catch(Exception e)
        {
        	if (!errorReported)
        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.regionMatches(-33 + 105, "")+e.toString());
        	errorReported = true;
        }
        
        // Frame scan. p0 starts at -1 and is then 0 right after the seek, so the span of the first
        // readFrame (which also covers any leading tag bytes) never enters the average. Each later
        // pass adds how far the file pointer moved during the previous frame.
        if (calculateMoreAccurateFrameSize && !isVBR)
        {
        	// scan frames to get average frame size, recalc duration & max frames
        	try
        	{
        		fileReader.seek(0); bitstream = new Bitstream(fileReader);
        		
        		long p0 = -1;
        		int frameSizeCumulative = 0;
        		int nframes = 0;
        		while(true)
    			{
        			if (p0 > 0)
        			{
        				long p1 = fileReader.getFilePointer();
        				int framesizeTmp = (int)(p1 - p0);
        				frameSizeCumulative += framesizeTmp;
        				nframes++;
        				// With the default window of 100, the loop stops once 101 spans have been
        				// added, or earlier at the end of the file.
        				if (nframes > calculateMoreAccurateFrameWindow)
        					break;
        			}
        			
        			p0 = fileReader.getFilePointer();
        			Header header = bitstream.readFrame();
        			if (header == null)
        				break;
        			
        			bitstream.closeFrame();
    			}
        		
        		if (nframes > 0)
        		{
        			double averageFrameSizeTemp = (double)frameSizeCumulative/nframes;
        			if (averageFrameSizeTemp > 0.0)
        			{
        				// Example: a streamSize of 995,776 over an average of 417.5 bytes gives
        				// 2385 frames, and the duration is then recomputed with the formula above.
        				maxFrames = (int)Math.round(streamSize/averageFrameSizeTemp);
        				if (frequency > 0)
        	                duration = Math.round(1000.0 * samplesPerFrame * (long)maxFrames / frequency);
        			}
        		}
        		
        	}
            catch(Exception e)
            {
            	if (!errorReported)
            		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("", 58 - 20)+e.toString());
            	errorReported = true;
            }
        }
        
        try
        {
        	// Rewinds so that playback starts at the beginning of the file, not after the frames
        	// that were already read.
        	fileReader.seek(0); bitstream = new Bitstream(fileReader);
        	// audio tag flags: codec, sample rate and channel bits
            packetHeader[0] = 34;
            packetHeader[0] += channels-1;
            
            if(frequency >= 32000)
            	packetHeader[0] |= 0xc;
            else if(frequency >= 22050)
            	packetHeader[0] |= 8;
            else if(frequency >= 11025)
            	packetHeader[0] |= 4;
            
            // When the client check passes, the value is replaced by 46, with 1 ORed in for two or
            // more channels, which gives 47 for stereo.
            if (isConfigDecodeCapable(stream))
            {
            	packetHeader[0] = 46;
            	if (channels >= 2)
            		packetHeader[0] |= 1;            	
            }
        }
        catch(Exception e)
        {
        	if (!errorReported)
        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("", 12 + 23)+e.toString());
        	errorReported = true;
        }
        
        // Thrown after the flag byte is set, so open logs it while the reader stays in its current
        // state.
        if (duration <= 0)
        {
    		throw new Exception(Base64.substring("", 48 + 3)+mediaName);
        }
	}
    
    /**
     * True only when the stream has a client and that client's testFlashVersion returns zero or
     * more for the empty array passed here.
     */
    protected boolean isConfigDecodeCapable(IMediaStream stream) {
    	boolean isConfigDecodeCapable = false;
    	if (stream != null) {
    		IClient client = stream.getClient();
    		if (client != null)
    			isConfigDecodeCapable = client.testFlashVersion(new int[] {}) >= 0;
    	}
    	return isConfigDecodeCapable;
    }

	/**
	 * Opens a second reader only to get the file path, because MP3File reads the file by path. All
	 * ID3v2 frames and ID3v1 fields go into one AMFDataObj, with keys renamed through the virtual
	 * host's tag map. It then stores one serialized list for the tags, if there are any, and one
	 * for the duration.
	 */
	protected void decodeID3V2Tags()
    {
        // This local shadows the stream field; the media stream is reached as this.stream within
        // this method.
        IRandomAccessReader stream = null;
        try
        {
			stream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
			stream.open();
			int metaDataCount = 0;
        	AMFDataObj amfObj = new AMFDataObj();
        	MP3File mp3File = new MP3File(new java.io.File(stream.getPath()), false);
        	if (mp3File != null)
        	{
        		// Without a media stream the map is empty, so every tag keeps its own identifier
        		// as its key.
        		Map tagMap = (this.stream != null) ? this.stream.getStreams().getVHost().getMp3TagMap() : new HashMap();
        		
        		//ID3V2 
            	if (mp3File.hasID3v2Tag())
            	{
            		Iterator id3v2It = mp3File.getID3v2Tag().iterator();

            		// Each frame has its own try, so a frame that fails is logged with its key and
            		// value, and the remaining frames are still read.
            		while(id3v2It.hasNext())
            		{
            			String value = FileChunk.regionMatches(-60 - -19, "");
            			String key = FileChunk.regionMatches(55 * 27, "");
            			try
            			{
    						AbstractID3v2Frame abstractID3v2Frame = (AbstractID3v2Frame)id3v2It.next();
    						AbstractMP3FragmentBody body = abstractID3v2Frame.getBody();
    						if (body != null)
    						{
    							key = abstractID3v2Frame.getIdentifier();
    							// Lookups and the picture check use the first four characters of
    							// the identifier, while the full identifier is the fallback key.
    							String key4 = key;
    						    if (key.length() > 4)
    						    	key4 = key.substring(0, 4);
    							value = body.getBriefDescription();
    							if (value != null)
    							{
    								// get attached pictures from ID3V2
    					            if (readAttachedPictures && key4.equals(FileChunk.regionMatches(33 - 52, "")))
    					            {
    					            	// Defaults kept when a field is missing; because the catch
    					            	// is empty, a failing cast leaves all later fields null.
    					            	int textEncoding = 0;
    					            	int pictureType = 16;
    					            	String mimeType = null;
    					            	String description = null;
    					            	byte[] pictureData = null;

    					            	try
    					            	{
    					            		Long intLong = (Long)body.getObject(FileChunk.regionMatches(13 * 15, ""));
        					            	if (intLong != null)
        					            		textEncoding = intLong.intValue();
        					            	
        					            	Long picTypeLong = (Long)body.getObject(Base64.substring("", 33 - 29));
        					            	if (picTypeLong != null)
        					            		pictureType = picTypeLong.intValue();
        					            	
        					            	mimeType = (String)body.getObject(Base64.substring("", 55 * 63));
        					            	description = (String)body.getObject(FileChunk.regionMatches(29 - -17, ""));
        					            	pictureData = (byte[])body.getObject(Base64.substring("", 41 * 51));
    					            	}
    					            	catch (Exception e) {}
    					            	// A picture is stored only when its data is present; the
    					            	// MIME type and description are optional.
    					            	if (pictureData != null)
    					            	{
    					            		com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture attachedPicture = new com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture();
    					            		attachedPicture.setTextEncoding(textEncoding);
    					            		attachedPicture.setPictureType(pictureType);
    					            		attachedPicture.setPictureData(pictureData);
    					            		if (mimeType != null)
    					            			attachedPicture.setMimeType(mimeType);
    					            		if (description != null)
    					            			attachedPicture.setDescription(description);
    					            		attachedPictures.put(new Integer(pictureType), attachedPicture);
    					            	}
    					            	
    					            }
    					            
    								// Each tag map entry is a map whose value under a fixed key
    								// gives the property name; when that name is missing, the
    								// frame identifier is used instead.
    								Map tagMapItem = (Map) tagMap.get(key4);
    								if (tagMapItem != null)
    								{
    									String propName = (String) tagMapItem.get(FileChunk.regionMatches(708 / 109, ""));
    									if (propName != null)
    										amfObj.put(propName, new AMFDataItem(value));
    									else
    										amfObj.put(key, new AMFDataItem(value));
    								}
    								else
    									amfObj.put(key, new AMFDataItem(value));

        							metaDataCount++;
    							}
    						}

            			}
            			catch(UnsupportedOperationException ue)
            			{
    						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.regionMatches(1108 / 233, "")+key+Base64.substring("", 624 / 206)+value+Base64.substring("", 5 * 49)+ue.toString());
            			}
            			catch(Exception e)
            			{
    						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("", 9 * 21)+key+FileChunk.regionMatches(69 - 27, "")+value+Base64.substring("", 239 / 42)+e.toString());            				
            			}
            		}
            	}
            	
            	// Each ID3v1 field is read in its own try and skipped when it is null or empty.
            	// Here a mapped entry supplies the key with no fallback to the field's own key.
            	if (mp3File.hasID3v1Tag())
            	{
            		AbstractID3v1 id3v1Tag = mp3File.getID3v1Tag();
            		
            		try
            		{
	            		if (id3v1Tag.getSongTitle() != null && id3v1Tag.getSongTitle().length() > 0)
	            		{
	            			String key = FileChunk.regionMatches(-48 - -33, "");
	            			String value = id3v1Tag.getSongTitle();
	            			Map tagMapItem = (Map) tagMap.get(key);
	    					if (tagMapItem != null)
	    						amfObj.put((String) tagMapItem.get(FileChunk.regionMatches(64 - 19, "")), new AMFDataItem(value));
	    					else
	    						amfObj.put(key, new AMFDataItem(value));

	    					metaDataCount++;
	            		}
            		}
        			catch(UnsupportedOperationException ue)
        			{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.substring("", 34 - -37)+ue.toString());
        			}
        			catch(Exception e)
        			{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("", 33 + 105)+e.toString());            				
        			}

            		try
            		{
	            		if (id3v1Tag.getLeadArtist() != null && id3v1Tag.getLeadArtist().length() > 0)
	            		{
	            			String key = Base64.substring("", 19 * 39);
	            			String value = id3v1Tag.getLeadArtist();
	            			Map tagMapItem = (Map) tagMap.get(key);
	    					if (tagMapItem != null)
	    						amfObj.put((String) tagMapItem.get(FileChunk.regionMatches(305 / 69, "")), new AMFDataItem(value));
	    					else
	    						amfObj.put(key, new AMFDataItem(value));
	    					
	    					metaDataCount++;
	            		}
            		}
        			catch(UnsupportedOperationException ue)
        			{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.regionMatches(54 + 16, "")+ue.toString());
        			}
            		catch(Exception e)
        			{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("", 48 - 41)+e.toString());
        			}

            		try
            		{
	        			if (id3v1Tag.getAlbumTitle() != null && id3v1Tag.getAlbumTitle().length() > 0)
	            		{
	            			String key = FileChunk.regionMatches(1158 / 182, "");
	        				String value = id3v1Tag.getAlbumTitle();
	        				Map tagMapItem = (Map) tagMap.get(key);
	    					if (tagMapItem != null)
	    						amfObj.put((String) tagMapItem.get(FileChunk.regionMatches(115 / 31, "")), new AMFDataItem(value));
	    					else
	    						amfObj.put(key, new AMFDataItem(value));
	    					
	    					metaDataCount++;
	            		}
            		}
        			catch(UnsupportedOperationException ue)
        			{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.regionMatches(55 * 17, "")+ue.toString());
        			}
            		catch(Exception e)
        			{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.regionMatches(127 + 47, "")+e.toString());            				
        			}
            		
           			try
           			{
	        			if (id3v1Tag.getYearReleased() != null && id3v1Tag.getYearReleased().length() > 0)
	            		{
	            			String key = Base64.substring("", 39 - 13);
	     				    String value = id3v1Tag.getYearReleased();
	     				    Map tagMapItem = (Map) tagMap.get(key);
 	    					if (tagMapItem != null)
	    						amfObj.put((String) tagMapItem.get(FileChunk.regionMatches(58 - -36, "")), new AMFDataItem(value));
	    					else
	    						amfObj.put(key, new AMFDataItem(value));
	    					
							metaDataCount++;
	            		}            			
           			}
        			catch(UnsupportedOperationException ue)
        			{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.substring("", 30 + 21)+ue.toString());
        			}
            		catch(Exception e)
        			{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.regionMatches(48 - 8, "")+e.toString());            				
        			}

           			
           			try
           			{
	        			if (id3v1Tag.getSongComment() != null && id3v1Tag.getSongComment().length() > 0)
	            		{
	            			String key = FileChunk.regionMatches(447 / 67, "");
	     				    String value = id3v1Tag.getSongComment();
	     				    Map tagMapItem = (Map) tagMap.get(key);
 	    					if (tagMapItem != null)
	    						amfObj.put((String) tagMapItem.get(FileChunk.regionMatches(47 * 21, "")), new AMFDataItem(value));
	    					else
	    						amfObj.put(key, new AMFDataItem(value));

	    					metaDataCount++;
	            		}          			
           			}
        			catch(UnsupportedOperationException ue)
        			{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.substring("", 39 * 59)+ue.toString());
        			}
            		catch(Exception e)
        			{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("", 1634 / 249)+e.toString());            				
        			}

           			
           			try
           			{
	        			if (id3v1Tag.getSongGenre() != null && id3v1Tag.getSongGenre().length() > 0)
	            		{
	            			String key = FileChunk.regionMatches(59 * 47, "");
	     				    String value = id3v1Tag.getSongGenre();
    						Map tagMapItem = (Map) tagMap.get(key);
    						if (tagMapItem != null)
    							amfObj.put((String) tagMapItem.get(FileChunk.regionMatches(1415 / 235, "")), new AMFDataItem(value));
    						else
    							amfObj.put(key, new AMFDataItem(value));
    						
	    					metaDataCount++;
	            		}            			
           			}
        			catch(UnsupportedOperationException ue)
        			{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.regionMatches(39 * 27, "")+ue.toString());
        			}
            		catch(Exception e)
        			{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.regionMatches(57 - 61, "")+e.toString());            				
        			}

           			
           			try
           			{
	        			if (id3v1Tag.getTrackNumberOnAlbum() != null && id3v1Tag.getTrackNumberOnAlbum().length() > 0)
	            		{
	            			String key = Base64.substring("", 12 - -49);
	     				    String value = id3v1Tag.getTrackNumberOnAlbum();
	     					Map tagMapItem = (Map) tagMap.get(key);
    						if (tagMapItem != null)
    							amfObj.put((String) tagMapItem.get(FileChunk.regionMatches(73 + 9, "")), new AMFDataItem(value));
    						else
    							amfObj.put(key, new AMFDataItem(value));
    						
	            			metaDataCount++;
	            		}            			
           			}
        			catch(UnsupportedOperationException ue)
        			{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.substring("", 57 - 4)+ue.toString());
        			}
            		catch(Exception e)
        			{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.regionMatches(33 - -35, "")+e.toString());            				
        			}
            		
            	}
            	            	
            	// The logger stays null unless debug is on, so the per-key loop below runs only
            	// when debugging.
            	WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
            	if (!logger.isDebugEnabled())
            		logger = null;
            	
            	// Cleared on each call, so metadata from an earlier open is not carried over.
            	metaData = null;
            	
            	if (metaDataCount > 0)
            	{
            		if (metaData == null)
                		metaData = new ArrayList();

            		if (logger != null)
            		{
	            		// Logs the first metaDataCount keys of amfObj with their values.
	            		for (int i=0;i<metaDataCount;i++)
	            		{
		            		String key = amfObj.getKey(i);
		            		AMFDataItem item = (AMFDataItem)amfObj.get(key);
		            		logger.debug(FileChunk.regionMatches(9 * 9, "")+key+""+item.toString());
	            		}
            		}
            			
        			// Each stored list holds a name item followed by the data object, serialized
        			// to bytes and wrapped without copying.
        			AMFDataList amfDataList = new AMFDataList();
            		amfDataList.add(new AMFDataItem(Base64.substring("", 47 - 8)));
            		amfDataList.add(amfObj);
        			byte[] amfStreamData = amfDataList.serialize();
        			metaData.add(ByteBuffer.wrap(amfStreamData));
            	}

            	if (duration > 0)
            	{
            		if (metaData == null)
                		metaData = new ArrayList();
                	
            		AMFDataObj metaDataObj = new AMFDataObj();
            		// Stored in seconds as a double; for example, 62354 ms becomes 62.354.
            		double duration2 = (double)duration/1000.0;
            		metaDataObj.put(Base64.substring("", 539 / 91), new AMFDataItem(duration2)); 
            		if (logger != null)
           				logger.debug(Base64.substring("", 48 - 1)+duration2);
            		AMFDataList amfDataList = new AMFDataList();
            		amfDataList.add(new AMFDataItem(Base64.substring("", 89 - 50)));
            		amfDataList.add(metaDataObj);
        			byte[] amfStreamData = amfDataList.serialize();
        			metaData.add(ByteBuffer.wrap(amfStreamData));          		
            	}
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("", 1065 / 189)+e.toString());
			e.printStackTrace();
        }
        
        // Closes the second reader in every case, including after a failure above.
        try
        {
            if (stream != null)
            	stream.close();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("", 45 * 51)+e.toString());
        }
    }


	/**
	 * Null until decodeID3V2Tags has found at least one tag or a positive duration.
	 */
	public List getMetadata() 
	{
		return metaData;
	}

	/**
	 * Does nothing when the reader is closed. currentSample is not reset, so a caller that rewinds
	 * should also set the position.
	 */
	public void rewind()
    {
		if (bitstream == null)
			return;
		
		synchronized(lock)
		{
	        fileReader.seek(0); bitstream = new Bitstream(fileReader);
		}
    }
    
    /**
     * Integer milliseconds for a sample count; for example, 1152 samples at 44100 Hz give
     * 1,152,000 / 44100 = 26 ms. Frequency must be nonzero, which holds whenever duration is
     * positive.
     */
    protected long sample2TC(long sample)
    {
    	return sample*1000/frequency;
    }
    
    /**
     * Inverse of sample2TC; for example, 1000 ms at 44100 Hz gives 44100 samples.
     */
    protected long tc2Sample(long tc)
    {
    	return tc*frequency/1000;
    }
    
    /**
     * Called between the slow steps of a seek so the client does not count as idle.
     */
    public void touchClient()
    {
    	if (stream != null)
    	{
    		IClient client = stream.getClient();
    		if (client != null)
    			client.touch();
    	}
    }

	/**
	 * Estimates the byte position in proportion to the timecode, then finds a real frame header
	 * close to it. Returns null only when the file does not exist; any other failure falls back to
	 * the first frame at time zero.
	 */
	public PlaylistSeekResult seek(long seekTC, int seekType)
	{
		PlaylistSeekResult seekResult = null;
		
		// Negative timecodes are clamped to the start.
		if (seekTC <= 0)
			seekTC = 0;
		
        if (!fileStream.exists())
        	return null;
		
        if (duration > 0)
        {
			if (seekTC > duration)
				seekTC = duration;
				
			long filePointer = -1;
			long audioSample = 0;
			
			IRandomAccessReader aFileStream = null;

			// A request for time zero goes straight to the first frame header.
			if (seekTC <= 0)
			{
				filePointer = headerOffset;
				audioSample = 0;
			}
			else
			{
				// Example: headerOffset 4096, streamSize 995,776, duration 62354 and seekTC 31177
				// give 4096 + 497,888 = 501,984.
				long estimatedPos = headerOffset + (streamSize * seekTC/duration);
		
				// Past the audio, the position becomes the end of the audio with every sample
				// counted.
				if (estimatedPos >= headerOffset + streamSize)
				{
					filePointer = headerOffset + streamSize;
					audioSample = maxFrames * samplesPerFrame;
				}
				else
				{					
					// locate the first frame header near the estimated position
					try
					{
						aFileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						aFileStream.open();
						
						long syncBlockSize = SYNCBLOCKSIZE;
						// Near the end of the file, it backs up by one average frame (256 bytes
						// when maxFrames is 0) and reads to the end. Example: a length of
						// 1,000,000 with an estimate of 995,000 and 417-byte frames reads 5,417
						// bytes from 994,583.
						if (estimatedPos + syncBlockSize > aFileStream.length())
						{
							long averageFrameSize = 256;
							if (maxFrames > 0)
								averageFrameSize = streamSize/maxFrames;
							
							if (averageFrameSize > 0 && averageFrameSize < estimatedPos)
								estimatedPos -= averageFrameSize;
							syncBlockSize = aFileStream.length() - estimatedPos;
						}
						
						aFileStream.seek(estimatedPos);
						byte[] sampleBuffer = new byte[(int)syncBlockSize];

						touchClient();
						aFileStream.read(sampleBuffer, 0, sampleBuffer.length);
						touchClient();
						
						// A non-negative result is the offset within the block at which a frame
						// can start.
						int metaSize = MP3Utils.decodeFirstChunkMP3(sampleBuffer, 0, sampleBuffer.length, bitrate);
						touchClient();
						
						if (metaSize >= 0)
						{
							filePointer = estimatedPos + metaSize;
							// Example: 2387 frames * 1152 samples * 31177 / 62354 gives 1,374,912
							// samples, which sample2TC turns back into 31177 ms.
							audioSample = (maxFrames * samplesPerFrame * seekTC/duration);					
						}
						else
						{
							// With no frame found past 95% of the duration, it jumps to the end;
							// otherwise filePointer stays -1 and the fallback at time zero
							// applies.
							if (((seekTC*100.0)/(double)duration) > 95.0)
							{
								filePointer = headerOffset + streamSize;
								audioSample = maxFrames * samplesPerFrame;
							}
						}
					}
					catch(Exception e)
					{
			
					}
				}
			}

			try
			{
				// The temporary reader is closed whether or not a frame was found.
				if (aFileStream != null)
					aFileStream.close();
			}
			catch(Exception e) {}
			
			if (filePointer >= 0)
			{
				seekResult = new PlaylistSeekResult(0);

				MP3StreamPosition mp3StreamPos = new MP3StreamPosition(filePointer, audioSample);
				long audioTC = sample2TC(audioSample);
				// Uses type code 8, the same type writePackets puts on every audio packet.
				seekResult.setResults(mp3StreamPos, audioTC, 8, 0);
				seekResult.setVideoStreamPos(null);
			}
        }
		
		// Reached when the duration is unknown or no position was found; it points at the first
		// frame with timecode zero.
		if (seekResult == null)
		{
			long filePointer = headerOffset;
			long audioSample = 0;
			seekResult = new PlaylistSeekResult(0);
			MP3StreamPosition mp3StreamPos = new MP3StreamPosition(filePointer, audioSample);
			seekResult.setResults(mp3StreamPos, 0, 8, 0);
			seekResult.setVideoStreamPos(null);
		}
		
		return seekResult;
	}
	
	/**
	 * Pairs currentSample with the underlying reader's file pointer; if that fails, the error is
	 * logged and the sample is still returned.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition streamPos = new MP3StreamPosition();

		try
		{
			streamPos.setSample(currentSample);
			if (fileStream != null)
				streamPos.setFilePos(fileStream.getFilePointer());
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.regionMatches(-66 - 16, "")+e.toString());
		}
		return streamPos;
	}

	/**
	 * The position must be an MP3StreamPosition, such as one seek produced. The next timecodes
	 * continue from its sample count.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		MP3StreamPosition readerStreamPos = (MP3StreamPosition)streamPos;
		
		try
		{
			if (fileReader != null)
				fileReader.seek(readerStreamPos.getFilePos());
			if (bitstream != null)
				bitstream = new Bitstream(fileReader); // the served Bitstream buffers what it read before the seek
			currentSample = readerStreamPos.getSample();
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("", 57 - 9)+e.toString());
		}		
	}

	/**
	 * Writes nothing and reports zero bytes.
	 */
	public int rewriteLastPacket(int id, long currentTC, boolean updateTimecode, IMediaStream inStream,
			OutputStream outStream, AMFObj amfObj, PlaylistCursor cursor, long[] outBytes, FastPlaySettings fpSettings) {
		return 0;
	}

	/**
	 * Playback needs no setup here; writePackets reads frames as it is called.
	 */
	public void startPlayback() {
	}

	/**
	 * Writes nothing and reports zero bytes.
	 */
	public int writeGeneratedKeyFrame(IMediaStream inStream,
			OutputStream outStream, AMFObj avcConfigObj, AMFObj amfObj, AMFObj tObj,
			PlaylistCursor cursor, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults writeResult, long[] outBytes,
			FastPlaySettings fpSettings, boolean updateTimecode) {
		return 0;
	}


	/**
	 * Sends frames as chunked bytes. Each frame gets a chunk header and, when needed, an extended
	 * timecode, then the flag byte and the four sync header bytes, then the frame data split at
	 * the chunk size with a continuation header before each further chunk. It returns the number
	 * of bytes written and sets hitEnd only when the file runs out of frames.
	 */
	public int writePackets(IMediaStream inStream, OutputStream outStream, AMFObj amfObj, AMFObj videoObj, AMFObj tObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] outBytes, FastPlaySettings fpSettings, boolean updateTimecode)
	{
		if (justID3Tags)
		{
			writeResult.setHitEnd(true);
			return 0;
		}
		
		if (duration <= 0)
		{
			writeResult.setHitEnd(true);
			return 0;
		}

		synchronized(lock)
		{
			if (bitstream == null)
			{
				writeResult.setHitEnd(true);
				return 0;
			}
		}
		
		Header header = null;
		
		int totalSize = 0;
		
		int numAudioPackets = 0;
		
		long maxTC = writeControl.getMaxTC();
		long lastAudioTC = cursor.getLastAudioTC();
		// Works on a local copy and stores it back after every frame, so an exception keeps the
		// count of frames already sent.
		long currentSample = this.currentSample;
		
		try
		{
			// readFrame runs outside the lock, and the lock is then held for the rest of each
			// frame.
			while((header = bitstream.readFrame()) != null)
			{
				synchronized(lock)
				{
					if (cursor.isBreakLoop())
						break;

					// Read before the absolute timecode flag is cleared below, so the first frame
					// after a reset also gets a full header.
					boolean sendAudioHeader = cursor.isSendAbsAudioTC();

					// A frame with no size cannot be sent, so sending stops there without setting
					// hitEnd.
					int size = header.framesize;
					if (size <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.regionMatches(5 * 33, "")+header.framesize+FileChunk.regionMatches(25 * 17, ""));
							bitrateErrorSent = true;
						}
						
						break;
					}

					int id = amfObj.getId();
					int src = stream.getSrc();
					// frame data plus the tag flag byte and the four byte sync header
					int framesize = size + 5;
					boolean sendHeader = amfObj.isNew() | sendAudioHeader;
					amfObj.setNew(false);
                    long timecode = 0;
                    
                    // Absolute timecode: the sample time plus the start offset; for example,
                    // 1,374,912 samples give 31177 ms plus the offset. A negative result drops the
                    // frame without advancing currentSample.
                    if (cursor.isSendAbsAudioTC()) 
                    {
                    	cursor.setSendAbsAudioTC(false); //send the AudioTC reset only once
                    	timecode = sample2TC(currentSample) + cursor.getStartTCOffset();
                    	if(timecode < 0) 
                    	{
                        	bitstream.closeFrame();//flag this frame data as used
                    		continue;
                    	}
                    }
                    else
                    {            
                    	// The delta is taken from absolute sample time, so lastAudioTC always
                    	// equals sample2TC of the samples before this frame and rounding never
                    	// adds up. For example, frame 16 at 417 ms and frame 17 at 444 ms give a
                    	// delta of 27.
                    	timecode = sample2TC(currentSample) - lastAudioTC;
                    }
                    
            		lastAudioTC += timecode;
            		currentSample += samplesPerFrame;
            		
					cursor.setLastAudioTC(lastAudioTC);
					cursor.incAudioPacketCount();
					
					cursor.setLastTC(lastAudioTC);
					
					this.currentSample = currentSample;

					writeResult.setLastTC(lastAudioTC);
					writeResult.incAudioPackets();
					
					numAudioPackets++;
					
			        int written = 1;
			        boolean extendedTimecode = false;

					// The timecode sent is zeroed, while the cursor and lastAudioTC still advance
					// as usual.
					if (updateTimecode)
						timecode = 0;
					
					// chunk header layout: [0] id, [1..3] timecode, [4..6] size, [7] type, [8..11] stream id
					workBuffer[0] = (byte)(id & 0xFF);
					
					// The four stream id bytes go out, low byte first, only for a full header or a
					// changed source, so written ends at 12 with them and 8 without.
					if (sendHeader || amfObj.getSrc() != src)
					{
						workBuffer[8] = (byte)(src & 0xFF);
						workBuffer[9] = (byte)((src >> 8) & 0xFF);
						workBuffer[10] = (byte)((src >> 16) & 0xFF);
						workBuffer[11] = (byte)((src >> 24) & 0xFF);
    					amfObj.setSrc(src);
						written += 4;
					}

					// Three bytes of size, high byte first; for example, 422 becomes 00 01 A6.
					workBuffer[4] = (byte)((framesize>>16) & 0xFF);
					workBuffer[5] = (byte)((framesize>>8) & 0xFF);
					workBuffer[6] = (byte)((framesize) & 0xFF);
					workBuffer[7] = (byte)8;
					amfObj.setSize(framesize);
					amfObj.setType(8);
					written += 4;

					// Timecodes of 16,777,215 ms or more do not fit in three bytes, so the field
					// holds the all-ones marker and four bytes follow the header.
					if (timecode >= 0xFFFFFF)
					{
						// full timecode follows the header
						workBuffer[1] = (byte)0xFF;
						workBuffer[2] = (byte)0xFF;
						workBuffer[3] = (byte)0xFF;
						extendedTimecode = true;
					}
					else
					{
						workBuffer[1] = (byte)((timecode>>16) & 0xFF);
						workBuffer[2] = (byte)((timecode>>8) & 0xFF);
						workBuffer[3] = (byte)((timecode) & 0xFF);
					}
					amfObj.setTimecode(timecode);
					written += 3;

                    if (AMFObj.AMFDEBUGHEADERSIZE)
                    {
                    	String msg = FileChunk.regionMatches(491 / 138, "")+written;
                    	if (written <= 4)
                    	{
                    		WMSLoggerFactory.getLogger(null).error(msg);
                    	}
                    	else
                    	{
                    		WMSLoggerFactory.getLogger(null).info(msg);
                    	}
                    }
					
					// Ids of 64 and above take a two-byte basic header, with id minus 64 in the
					// second byte (70 gives 6). Below 64, the format bits are ORed into the id
					// byte; for example, id 5 with written 8 gives 0x45.
					if (id >= 64)
					{
						byte[] fullHeaderData = new byte[2];
						switch(written)
						{
						case 1:
							fullHeaderData[0] = (byte)(0xC0);
	    					break;
						case 4:
							fullHeaderData[0] = (byte)(0x80);
	    					break;
						case 8:
							fullHeaderData[0] = (byte)(0x40);
	    					break;
						case 12:
							fullHeaderData[0] = (byte)(0x00);
	    					break;
						}
						fullHeaderData[1] = (byte)((id-64) & 0xFF);
						outStream.write(fullHeaderData, 0, fullHeaderData.length);
						outStream.write(workBuffer, 1, written-1);
                        totalSize += fullHeaderData.length + written - 1;
					}
					else
					{
						switch(written)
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
						outStream.write(workBuffer, 0, written);
                        totalSize += written;
					}

					if (extendedTimecode)
					{
						workBuffer[0] = (byte)((timecode>>24) & 0xFF);
						workBuffer[1] = (byte)((timecode>>16) & 0xFF);
						workBuffer[2] = (byte)((timecode>>8) & 0xFF);
						workBuffer[3] = (byte)((timecode) & 0xFF);
						outStream.write(workBuffer, 0, 4);
		                totalSize += 4;
					}

					// Bitstream has already read the frame header, so it is rebuilt from the
					// Header value.
					BufferUtils.intToByteArray(header.getSyncHeader(), syncHeader, 0, 4);

					// The flag byte and the sync header open the payload, which is why framesize
					// adds 5 and the first chunk starts with len at 5.
					outStream.write(packetHeader, 0, 1);
					totalSize += 1;
					outStream.write(syncHeader, 0, 4);
					totalSize += 4;
					
					// outBytes[1] counts frames, while outBytes[0] receives the byte total at the
					// end.
					outBytes[1]++;
					
					// Example: a chunk size of 128 and 417 bytes of frame data give chunks of 123,
					// 128, 128 and 38 bytes, each after the first preceded by a continuation
					// header.
					if (framesize > 0)
					{
						int bb = header.framesize;
						byte[] frameBytes = frameBytes(header);
						int len = 5;
						int offset3 = 0;
	
						// split the frame data into chunks; the first chunk already holds the five header bytes
						do
						{
							if (len == 0)
							{
								int skipBytes = 2; // two byte basic header
					
								if (id >= 64)
								{
									workBuffer[0] = (byte)(0xC0);
									workBuffer[1] = (byte)((id-64) & 0xFF);
									outStream.write(workBuffer, 0, skipBytes);
									totalSize += skipBytes;
								}
								else
								{
									workBuffer[0] = (byte)(0xC0 | id & 0xFF);
									skipBytes = 1; // one byte basic header
									outStream.write(workBuffer, 0, skipBytes);
									totalSize += skipBytes;
								}
								
								// An extended timecode is repeated after every continuation
								// header.
								if (extendedTimecode)
								{
									int written2 = 0;
									workBuffer[written2] = (byte)((timecode>>24) & 0xFF);
									workBuffer[written2+1] = (byte)((timecode>>16) & 0xFF);
									workBuffer[written2+2] = (byte)((timecode>>8) & 0xFF);
									workBuffer[written2+3] = (byte)((timecode) & 0xFF);
									written2 += 4;
					                totalSize += written2;
									outStream.write(workBuffer, 0, written2);
								}
							}
							
							// len holds the bytes already in this chunk (5 for the first, 0
							// afterwards), so subtracting it gives the room left.
							len = cursor.getWriteControl().getChunkSize() - len;
							if (len > bb - offset3) 
								len = bb - offset3;
							
							try
							{
								outStream.write(frameBytes, offset3, len);
								totalSize += len;
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("", 45 - 44)+offset3+""+len+Base64.substring("", 41 - 20)+e.toString());
							}
	
							// offset3 advances even after a failed write, so the loop still ends
							// once every byte has been tried.
							offset3 += len;
							len = 0;
						} 
						while (offset3 != bb);
					}
					
					// Releases the frame; frameBytes must already have read it before this call.
					bitstream.closeFrame();
					
					// With maxTC at zero, each call sends one frame; otherwise it keeps sending
					// until the audio timecode reaches maxTC.
					if (maxTC == 0)
					{
						// break if we have sent an audio packet
						if (numAudioPackets > 0)
							break;
					}
					else
					{
						if (lastAudioTC >= maxTC)
							break;
					}
				}
			}
			
			// A break leaves header non-null, so only an exhausted file sets hitEnd.
			if (header == null)
				writeResult.setHitEnd(true);
			
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.regionMatches(-34 - -19, "")+e.toString());
			e.printStackTrace();
        }

		writeResult.setTotalSize(totalSize);
		outBytes[0] += totalSize;
		
		return totalSize;
	}
	
	/**
	 * Returns the duration readMetadata stored when there is one. Otherwise it computes the
	 * duration from a temporary reader without changing any field, and returns 0 if that fails.
	 */
	public long getDuration()
	{		
		long resultDuration = 0;
		
		if (duration >= 0)
			return duration;
		
		long durationTemp = 0;
		boolean isVBRTemp = false;
		int frequencyTemp = 0;
		int samplesPerFrameTemp = 0;
		long streamSizeTemp = 0;
		long headerOffsetTemp = 0;
		long tailOffsetTemp = 0;
		Bitstream bitstreamTemp = null;
	    IRandomAccessReader streamTmp = null;
		
		try
	    {
			streamTmp = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			streamTmp.open();
			bitstreamTemp = new Bitstream(new ScheduledRandomAccessReaderWrapper(stream, streamTmp, readAheadSize, readAheadTrigger));
	
			// The same first-frame estimate as readMetadata, applied to temporary values.
			Header header = bitstreamTemp.readFrame();
	        if (header != null)
	        {
	        	frequencyTemp = header.frequency();
	        	samplesPerFrameTemp = MP3BufferedDecoder.samples_per_frame(header);
	
	
	        	headerOffsetTemp = bitstreamTemp.header_pos();
	        	tailOffsetTemp = tailSize(streamTmp);
	        	streamSizeTemp = streamTmp.length() - headerOffsetTemp - tailOffsetTemp;
	        
	        	isVBRTemp = header.vbr();
	        	        
	        	int maxFramesTemp = header.max_number_of_frames((int)streamSizeTemp);
	        	if (frequencyTemp > 0)
	        		durationTemp = Math.round(1000.0 * samplesPerFrameTemp * (long)maxFramesTemp / frequencyTemp);
	        	else
	        		durationTemp = 0;
	
	        	bitstreamTemp.closeFrame();
	        }
	
	        bitstreamTemp.close();
	        streamTmp.close();
	        resultDuration = durationTemp;
	    }
	    catch(Exception e){}
        
        if (calculateMoreAccurateFrameSize && !isVBRTemp)
        {
        	// scan frames to get average frame size, recalc duration & max frames
        	try
        	{
        		streamTmp.seek(0); bitstreamTemp = new Bitstream(new ScheduledRandomAccessReaderWrapper(stream, streamTmp, readAheadSize, readAheadTrigger));
        		
        		long p0 = -1;
        		int frameSizeCumulative = 0;
        		int nframes = 0;
        		while(true)
    			{
        			if (p0 > 0)
        			{
        				long p1 = streamTmp.getFilePointer();
        				int framesizeTmp = (int)(p1 - p0);
        				frameSizeCumulative += framesizeTmp;
        				nframes++;
        				if (nframes > calculateMoreAccurateFrameWindow)
        					break;
        			}
        			
        			p0 = streamTmp.getFilePointer();
        			Header header = bitstreamTemp.readFrame();
        			if (header == null)
        				break;
        			
        			bitstreamTemp.closeFrame();
    			}
        		
        		if (nframes > 0)
        		{
        			double averageFrameSizeTemp = (double)frameSizeCumulative/nframes;
        			if (averageFrameSizeTemp > 0.0)
        			{
        				int maxFramesTemp = (int)Math.round(streamSizeTemp/averageFrameSizeTemp);
        				if (frequencyTemp > 0)
        					durationTemp = Math.round(1000.0 * samplesPerFrameTemp * (long)maxFramesTemp / frequencyTemp);
        				resultDuration = durationTemp;
        			}
        		}
        		
        	}
            catch(Exception e)
            {
            }
        }
        
        try
        {
        	if (streamTmp != null)
        		streamTmp.close();
        }
        catch(Exception e){}
        
        return resultDuration;
	}

	/**
	 * Returns zero before init, when there is no reader.
	 */
	public long getLength() {
		return (fileStream != null) ? fileStream.length() : 0;
	}

	/**
	 * Needs init to have created the reader.
	 */
	public String getPath() {
		return fileStream.getPath();
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Sends nothing and reports zero bytes.
	 */
	public int sendZeroLengthPacket(int streamId, int chunkSize, boolean updateTimecode, IMediaStream inStream,
			OutputStream outStream, AMFObj amfObj, PlaylistCursor cursor,
			PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults writeResult, long[] outBytes,
			boolean allSegments) {
		return 0;
	}

	/**
	 * Same frame loop and timecode bookkeeping as the chunked writePackets, but each frame becomes
	 * an AMFPacket added to packets. The return value is the sum of the packet sizes.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] outBytes, FastPlaySettings fastPlaySettings)
	{
		if (justID3Tags)
		{
			writeResult.setHitEnd(true);
			return 0;
		}
		
		if (duration <= 0)
		{
			writeResult.setHitEnd(true);
			return 0;
		}

		synchronized(lock)
		{
			if (bitstream == null)
			{
				writeResult.setHitEnd(true);
				return 0;
			}
		}
		
		Header header = null;
		
		int totalSize = 0;
		
		int numAudioPackets = 0;
		
		long maxTC = writeControl.getMaxTC();
		long lastAudioTC = cursor.getLastAudioTC();
		long currentSample = this.currentSample;
		
		try
		{
			while((header = bitstream.readFrame()) != null)
			{
				synchronized(lock)
				{
					if (cursor.isBreakLoop())
						break;

					int size = header.framesize;
					if (size <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.substring("", 1245 / 181)+header.framesize+Base64.substring("", 594 / 118));
							bitrateErrorSent = true;
						}
						
						break;
					}

                    long timecode = 0;
                    
                    if (cursor.isSendAbsAudioTC()) 
                    {
                    	cursor.setSendAbsAudioTC(false); //send the AudioTC reset only once
                    	timecode = sample2TC(currentSample) + cursor.getStartTCOffset();
                    	if(timecode < 0) 
                    	{
                        	bitstream.closeFrame();//flag this frame data as used
                    		continue;
                    	}
                    }
                    else
                    {            
                    	timecode = sample2TC(currentSample) - lastAudioTC;
                    }
                    
            		lastAudioTC += timecode;
            		currentSample += samplesPerFrame;
            		
					cursor.setLastAudioTC(lastAudioTC);
					cursor.incAudioPacketCount();
					
					cursor.setLastTC(lastAudioTC);
					
					this.currentSample = currentSample;

					writeResult.setLastTC(lastAudioTC);
					writeResult.incAudioPackets();
					
					numAudioPackets++;
					
					AMFPacket outPacket = createPacket(header);
					// Packets carry the absolute audio timecode rather than the delta the chunked
					// writer sends.
					outPacket.setAbsTimecode(lastAudioTC);
			        packets.add(outPacket);
			        int packetSize = outPacket.getSize();
			        totalSize += packetSize;
					outBytes[1]++;

					bitstream.closeFrame();

					if (maxTC == 0)
					{
						// break if we have sent an audio packet
						if (numAudioPackets > 0)
							break;
					}
					else
					{
						if (lastAudioTC >= maxTC)
							break;
					}
				}
			}
			
			if (header == null)
				writeResult.setHitEnd(true);
			
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.regionMatches(5 * 41, "")+e.toString());
			e.printStackTrace();
        }
		
		writeResult.setTotalSize(totalSize);
		outBytes[0] += totalSize;
		
		return totalSize;
	}
	
	/**
	 * Allocates framesize + 5 bytes for the flag byte, the sync header and the frame data, the
	 * same payload the chunked writePackets sends. A failure is logged and the partly filled
	 * packet is still returned.
	 */
	protected AMFPacket createPacket(Header header)
	{
		AMFPacket outPacket =  new AMFPacket(8, 0, header.framesize+4+1);

		try
        {
			outPacket.getData()[0] = packetHeader[0];
			
			BufferUtils.intToByteArray(header.getSyncHeader(), syncHeader, 0, 4);

			outPacket.addDataEx(syncHeader, 0, 1, 4);
			outPacket.addDataEx(frameBytes(header), 0, 5, header.framesize);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.regionMatches(6 - 43, "")+e.toString());
			e.printStackTrace();
        }
		
		return outPacket;
	}
	
	// the frame data after the 4-byte header of the frame Bitstream.readFrame read last (the served Bitstream
	// keeps it to itself: its checksum, where the frame has one, was already read off into the header)
	protected byte[] frameBytes(Header header)
	{
		byte[] frameBytes = new byte[Math.max(0, header.framesize)];
		int pos = 0;
		// When the frame has a CRC, the Header already holds it, so its two bytes are put back
		// first, high byte first.
		if (header.checksums() && frameBytes.length >= 2)
		{
			frameBytes[pos++] = (byte)((header.checksum >> 8) & 0xFF);
			frameBytes[pos++] = (byte)(header.checksum & 0xFF);
		}
		// The remaining bytes are taken 8 bits at a time from the Bitstream, which must still hold
		// the current frame, so this has to run before closeFrame.
		while (pos < frameBytes.length)
			frameBytes[pos++] = (byte)bitstream.get_bits(8);
		return frameBytes;
	}

	// size of the ID3v1 tag at the end of the file: 128 where the last 128 bytes start with TAG
	protected long tailSize(IRandomAccessReader reader)
	{
		long length = reader.length();
		// A file shorter than 128 bytes cannot hold the tag.
		if (length < 128)
			return 0;
		byte[] tag = new byte[3];
		int got = 0;
		// Holding the reader's monitor keeps the seek, read and restore together for other code
		// that synchronizes on the reader. The caller's file position comes back unchanged.
		synchronized(reader)
		{
			long pos = reader.getFilePointer();
			// Example: a 1,000,000-byte file has its three bytes read from offset 999,872.
			reader.seek(length - 128);
			got = reader.read(tag, 0, 3);
			reader.seek(pos);
		}
		return (got == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') ? 128 : 0;
	}
}
