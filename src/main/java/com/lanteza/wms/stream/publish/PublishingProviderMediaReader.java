/*
 * Plays a stored media file into a Publisher, paced by wall-clock time. The constructor splits the
 * stream name into a file name and an extension, then opens an IMediaReader for that extension
 * from the instance's stream storage path. seek repositions the reader and records the reached
 * timecode in startTimecode. Each play call asks the reader for packets up to startTimecode plus
 * the elapsed wall time, then rebases them onto timeOffset. It sends metadata once and forwards
 * audio, video and data packets. play returns false at end of file, past duration, when the reader
 * is not open, or on any exception.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{

	private String fileName = Base64.substring("", 7 * 51);
	private String fileExtension = Base64.substring("", 1222 / 212);
	private long timeOffset = 0;
	private long startWallTime= -1;
	private Publisher publisher = null;
	/**
	 * The media timecode that maps to output time timeOffset; it is also the origin for wall-clock
	 * pacing.
	 */
	private long startTimecode = 0;

	private IMediaReader mediaReader = null;
	private PlaylistCursor playlistCursor = null;
	/**
	 * Allocated with 8 entries and handed to the reader on every writePackets call.
	 */
	private long readerPositions[];
	
	private boolean debugEnabled = false;

	private long duration = 0;
	private boolean metadataPending = true;

	/**
	 * Any exception during setup is logged and not rethrown, which leaves mediaReader unset.
	 */
	public PublishingProviderMediaReader(Publisher publisher,long timeOffset,String playStreamName)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		try
		{
			String inPath = "";
			String fileExtension = "";
			String decodedName = playStreamName;
			
			// The returned array holds the name without its extension at index 0 and the extension
			// at index 1.
			String[] nameParts = ModuleUtils.decodeStreamExtension(decodedName, FileChunk.regionMatches(-64 - 62, ""));
			decodedName = nameParts[0];
			fileExtension = nameParts[1];
	
			boolean hasSourcePrefix = decodedName.indexOf(Base64.substring("", 89 + 22)) >= 0;
			
			int posSource = decodedName.indexOf("");
			if(!hasSourcePrefix && posSource >= 0)
			{
				inPath = decodedName.substring(posSource + 1);
				decodedName = decodedName.substring(0, posSource);
			}
					
			fileName = decodedName;
			this.fileExtension = fileExtension;
			mediaReader = openMediaReader(publisher.getAppInstance());
			playlistCursor = new PlaylistCursor();
			readerPositions = new long[8];
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.substring("", 117 + 40)+e.toString());
		}
	}
	
	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
	{
		String extension = fileExtension.toLowerCase();
		// The reader is chosen by the lowercased extension from the virtual host's reader list; if
		// none matches, null is returned and nothing is opened.
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance,appInstance.getVHost().getMediaReaders(), extension);
		if (reader != null)
		{
			String storageDir = appInstance.getStreamStoragePath();

			reader.init(appInstance, publisher.getStream(), fileExtension, storageDir, fileName);
			reader.open(storageDir, fileName);
		}

		return reader;
	}

	@Override
	public boolean seek(long time) {
		// The single-argument form uses seek type 3.
		return seek(time, 3);
	}

	@Override
	public boolean seek(long time, int seekType) {

		boolean res = false;
		if(mediaReader.isOpen())
		{

			PlaylistSeekResult playlistSeekResult = mediaReader.seek(time, seekType);
			if(playlistSeekResult != null)
			{
				long newTC = 0;
				// the video position is preferred regardless of seekType
				switch(1)
				{
	                case 1:
	                	// The general stream position is used only when the seek result carries no
	                	// valid video position.
	                	if(playlistSeekResult.getVideoStreamPos() == null ? false : playlistSeekResult.getVideoStreamPos().isValid())
	                	{
		                    newTC = playlistSeekResult.getResultVideoTimecode();
		                    mediaReader.setStreamPosition(playlistSeekResult.getVideoStreamPos());
		                    break;
	                	}
	                	else
	                	{
		                    newTC = playlistSeekResult.getResultTimecode();
		                    mediaReader.setStreamPosition(playlistSeekResult.getStreamPos());
	                	}
	                	break;
	                	
	
	                case 3:
	                case 4:
	                	newTC = playlistSeekResult.getResultTimecode();
	                    mediaReader.setStreamPosition(playlistSeekResult.getStreamPos());
	                    break;

	                default:
	                	break;
				}
				
				// Later play calls subtract this timecode, so output restarts at timeOffset from
				// the seek point; a null seek result returns false and leaves startTimecode
				// unchanged.
				startTimecode = newTC;
				res = true;
			}
		}
		
		return res;
	}
	
	public boolean play(Publisher publisher)
	{
		boolean result = true;
		
		if(startWallTime == -1)
			startWallTime = System.currentTimeMillis();
		try
		{
			long curWallTime = System.currentTimeMillis();
			// E.g. startTimecode 20000 and 1500 ms since the first play call: the reader is asked
			// for packets up to 21500.
			long endTimeCode = startTimecode + (curWallTime - startWallTime);
			
			if(mediaReader.isOpen())
			{
				PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
				writeControl.setMaxTC(endTimeCode);
				List<AMFPacket> packets = new ArrayList<AMFPacket>();
				
				mediaReader.writePackets(packets, playlistCursor, writeControl, writeResults, readerPositions, null);
				// Reaching the end returns false, but packets already read in this call are still
				// forwarded.
				result = !writeResults.isHitEnd();
				
				for(AMFPacket packet : packets)
				{
					long absTimecode = packet.getAbsTimecode();
					// E.g. packet 21000, startTimecode 20000 and timeOffset 500 give output time
					// 1500. Packets before the start point are skipped.
					long adjTimecode = absTimecode - startTimecode;
					if(adjTimecode < 0)
						continue;
	
					// The first packet past duration ends playback at once; the rest of this batch
					// is not sent.
					if(duration> 0 && adjTimecode > duration)
					{
						return false;
					}
	
					adjTimecode += timeOffset;
	
					if(metadataPending)
					{
						if(sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metaList = mediaReader.getMetadata();
								for(ByteBuffer metaBuf : metaList)
								{
									// The buffer's whole backing array is sent, regardless of its
									// position or limit.
									byte[] data = metaBuf.array();
									
									if(data == null)
										continue;
									
									if(debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.regionMatches(61 * 53, "")+adjTimecode);
	
									publisher.addDataData(data, data.length, adjTimecode);
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.substring("", 106 + 123)+e.toString());
								e.printStackTrace();
							}
						}
						
						metadataPending = false;
					}
	
					// Unlike the live provider, no separate codec config packets are sent; other
					// packet types are dropped.
					switch(packet.getType())
					{
						case 8: // audio
							if(debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.substring("", 33 * 21)+adjTimecode);
						
							publisher.addAudioData(packet.getData(), packet.getSize(), adjTimecode);
							break;
							
						case 9: // video
							if(debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.substring("", 29 * 45)+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+adjTimecode);						
							
							publisher.addVideoData(packet.getData(), packet.getSize(), adjTimecode);
							break;
	
						case 15: // data (AMF3)
						case 18: // data (AMF0)
							if(debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.substring("", 58 - -17)+adjTimecode);						
							publisher.addDataData(packet.getData(), packet.getSize(), adjTimecode);
							break;
					}
				}			
			}
			else
				result = false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.substring("", 109 - 90)+e.toString());
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	@Override
	public void close() {

		try
		{
			// After close, play hits the cleared reader, catches the exception and returns false.
			if(mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.substring("", -28 - 2)+e.toString());
		}
	}

	@Override
	public long getDuration() {
		return duration;
	}

	@Override
	public void setDuration(long duration) {
		this.duration = duration;
	}

	/*
	 * allow the caller to set the real-time start time.
	 */
	public void setRealTimeStartTime(long startTime) {
		// play only sets this origin while it is still -1, so a value set before the first play
		// call fixes the pacing start.
		this.startWallTime = startTime;		
	}

}
