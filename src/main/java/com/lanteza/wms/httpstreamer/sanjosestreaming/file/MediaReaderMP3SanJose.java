/*
 * Splits an MP3 reader's playable time range into fixed-length index segments, and later fills one
 * packet chunk per segment with the MP3 frames in that time range. loadProperties runs once per
 * reader, at the start of indexFile, and sets the segment length that both indexFile and fillChunk
 * use. indexFile and fillChunk both synchronize on the inherited lock because they share the
 * reader's position state: currentSample, the bitstream and the current frame header.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	/**
	 * Both defaults apply when there is no application context or when neither property set
	 * defines the value.
	 */
	private int pollIntervalMs = 500;
	private int segmentDurationMs =10*1000;
	/**
	 * True until the first loadProperties call; once it is cleared, later calls keep the values
	 * already read.
	 */
	private boolean propertiesLoaded = true;

	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext httpStreamerContext = indexItem.getIndex().getApplicationContext();
			if (httpStreamerContext != null)
			{
				WMSProperties props = httpStreamerContext.getProperties(); 
				WMSProperties appHTTPStreamerProps = httpStreamerContext.getAppInstance().getHTTPStreamerProperties();

				// The application-instance value read on the next line overrides this
				// context-level value, because each read passes the previous result as its
				// default.
				pollIntervalMs = props.getPropertyInt(Base64.substring("", 46 - 1), pollIntervalMs);
				pollIntervalMs = appHTTPStreamerProps.getPropertyInt(FileChunk.regionMatches(43 * 29, ""), pollIntervalMs);

				segmentDurationMs = props.getPropertyInt(Base64.substring("", 41 - -6), segmentDurationMs);
				segmentDurationMs = appHTTPStreamerProps.getPropertyInt(Base64.substring("", 341 / 59), segmentDurationMs);
			}
			propertiesLoaded = false;
		}
	}
	
	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);
		
		synchronized(lock)
		{
			try
            {
				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = Base64.substring("", 25 * 9);
								
				if (metaData != null)
					indexItem.setMetaData(metaData);
				
				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);
				
				// Bits per second, if duration is in milliseconds; for example, 1,000,000 bytes
				// over 100,000 ms gives 1,000,000*8*1000/100,000 = 80,000. The check avoids
				// dividing by zero.
				if (streamSize > 0 && duration > 0)
				{
					indexItem.setCalculatedBitrate((int)(streamSize*8*1000/duration));
				}
				
                long playStart = indexItem.getPlayStart();
                long playDuration = indexItem.getPlayDuration();
                long currentTC = 0;
                long endTC = this.duration;
                int index = 0;

                if (playStart > 0)
                    currentTC = playStart;
				
                // A positive play duration caps the end at the stream duration. Without one, the
                // end is the full duration even when playStart is set.
                if (playDuration > 0)
                    endTC = Math.min(duration, playStart + playDuration);
                
                // With start 0, end 25,000 and 10,000 ms segments, this builds items 1 to 3
                // covering [0,10000], [10000,20000] and [20000,25000]. If start is at or past the
                // end, the first pass breaks and no items are added.
                do 
                {
                    HTTPStreamerSanJoseIndexItemH264 h264IndexItem = null;
                    long segmentDuration = segmentDurationMs;

                    if (currentTC + segmentDuration > endTC)
                        segmentDuration = endTC - currentTC;

                    if (segmentDuration <= 0)
                        break;
            		        	
                    h264IndexItem = new HTTPStreamerSanJoseIndexItemH264();
                    index++;
                    h264IndexItem.setIndex(index);
                    h264IndexItem.setStartTimecode(currentTC);
                    h264IndexItem.setStopTimecode(currentTC+segmentDuration);
                    // The sample fields are set to -1 because the segments come from time alone,
                    // not from video samples.
                    h264IndexItem.setStartVideoSample(-1);
                    h264IndexItem.setLastVideoSample(-1);
  
                    indexItem.addIndexItem(h264IndexItem);
  
					currentTC += segmentDuration;
                } while (currentTC < endTC);

                IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
					httpSession.putFileInfo(indexItem.getStreamName(), new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration/1000.0));
			}
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.substring("", 29 * 15)+e.toString());
            }
		}
	}

	@Override
	public void fillChunk(IHTTPStreamerSanJoseIndexItem indexItems, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized(lock)
		{
			try
            {
				long startTC = indexItems.getStartTimecode();
				long endTC = indexItems.getStopTimecode();
   	                        
				chunk.setStartTimecode(startTC);
				chunk.setDuration(endTC-startTC);
				chunk.setStreamMode(2);

				// Seeks only if the reader is before the chunk start, or half a segment or more
				// past it. With 10,000 ms segments and a start of 20,000, any position from 20,000
				// to 24,999 is read on without seeking.
				long chunkTC = sample2TC(currentSample);
				
				if (chunkTC < startTC || chunkTC >= startTC+segmentDurationMs/2)
				{
					PlaylistSeekResult seekResult = seek(startTC, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						chunkTC = sample2TC(currentSample);
					}
				}
				
				byte nalBuf[] = null;
				
	            // Reads frames until the reader's time reaches the chunk's stop timecode or the
	            // bitstream runs out; the next chunk then continues from currentSample.
	            while ((header = bitstream.readFrame()) != null)
	            {
	            	// A non-positive frame size is logged only once per reader and ends the chunk
	            	// early, leaving the frames added so far in it.
	            	if (header.framesize <= 0)
	            	{
	            		if (!bitrateErrorSent)
	            		{
	            			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.regionMatches(31 * 3, "")+header.framesize+FileChunk.regionMatches(3 + 117, ""));
	            			bitrateErrorSent = true;
	            		}
	            		return;
	            	}
	            	if (header.framesize+5 > 0)
	                { 
	                	// The buffer holds one packet-header byte, then the sync header, then the
	                	// frame. With a 4-byte sync header, a 417-byte frame gives 422 bytes.
	                	nalBuf = new byte[1+syncHeader.length+header.framesize];
	                	int nalBufPos = 0;
	                	BufferUtils.intToByteArray(header.getSyncHeader(), syncHeader, 0, 4);
	        			nalBuf[nalBufPos++] = packetHeader[0];
	        			System.arraycopy(syncHeader, 0, nalBuf,  nalBufPos, syncHeader.length);
	        			nalBufPos += syncHeader.length;
	        			System.arraycopy(frameBytes(header), 0, nalBuf, nalBufPos, header.framesize);
	        			nalBufPos += header.framesize;

	    				// Each frame is framed with type 0x08 and the timestamp of the frame's own
	    				// first sample, which is advanced after every frame.
	    				chunk.addRTMPHeader((byte)0x08, nalBuf.length, chunkTC);
	        			chunk.addBlock(nalBuf, 0, nalBuf.length);
	        			chunk.addRTMPFooter(nalBuf.length);
	                } 
	            	bitstream.closeFrame();
		            currentSample += samplesPerFrame;
		            chunkTC = sample2TC(currentSample);
		            if (chunkTC >= endTC)
		            	break;
	            }
			}
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.regionMatches(16 - 37, "")+e.toString());
            	e.printStackTrace();
            }
		}
	}
 }
