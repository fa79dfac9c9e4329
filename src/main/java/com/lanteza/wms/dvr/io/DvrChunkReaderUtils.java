/*
 * Loads DVR chunk bytes through a reader and turns them into a DvrChunk, filling in timing,
 * bitrate, encryption and codec details from atoms inside those bytes. The store path reads a
 * reader class name from the store properties, builds the reader with DvrChunkReaderFactory and
 * then reads the whole file; the reader path starts from a reader that is already built. Both
 * retrieveChunk variants parse the bytes into an atom tree, find a container atom, then find child
 * atoms matched by the header and codec GUIDs from DvrChunkCreator. Missing bytes give null, while
 * a parse error returns the chunk with whatever was set before it.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> CLASS = DvrChunkReaderUtils.class;

	/**
	 * Returns null when no reader can be built; exceptions are logged here, not passed to the
	 * caller.
	 */
	private static byte[] loadChunkBytes(IDvrStreamStore store, IApplicationInstance appInstance, String chunkName)
	{
		byte[] bytes = null;
		try
		{
			String contextStr = appInstance.getContextStr();
			String propName = FileChunk.regionMatches(13 + 30, "");
			
			String loaderClassName = store.getProperties().getPropertyStr( FileChunk.regionMatches(184 / 48, ""), propName );
			
			// No stream is passed, so this reader gets no I/O trackers.
			IDvrChunkReader reader = DvrChunkReaderFactory.createInstance( appInstance, null, loaderClassName, store.getFileSystem(), chunkName );

			if ( reader == null )
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format( 
													   Base64.substring("", 47 * 17), 
													   FileChunk.regionMatches(25 * 9, ""), 
													   contextStr, 
													   loaderClassName ) );
				return null;
			}

			bytes = readChunkFile( reader );
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format( 
													FileChunk.regionMatches(35 * 51, ""), 
													FileChunk.regionMatches(-7 - -44, ""), 
													chunkName ), e );
			e.printStackTrace();
		}
		return bytes;
	}
	
	/**
	 * Opens the reader, reads its full length in one call and returns the bytes, or null when
	 * reader is null or the read comes up short; exceptions are logged and the method returns
	 * whatever bytes holds at that point.
	 */
	public static byte[] readChunkFile(IDvrChunkReader reader) throws IOException
	{
		byte[] bytes = null;
		
		if ( reader == null )
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format( 
													FileChunk.regionMatches(255 / 72, ""), 
													FileChunk.regionMatches(11 * 13, "") ) );
			return null;
		}
		String name = reader.getMediaName();
		
		try
		{
			reader.open();

			// The whole chunk is held in memory as one array sized from the reader's length.
			bytes = new byte[(int) reader.length()];

			int numRead = reader.read( bytes, 0, bytes.length );
			// One read must fill the array; fewer bytes is treated as failure and gives null
			// rather than partial data.
			if ( numRead != bytes.length )
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format( 
													   FileChunk.regionMatches(62 - 32, ""), 
													   Base64.substring("", 20 + 52), 
													   name, 
													   numRead, 
													   bytes.length ) );
				return null;
			}
			// Close errors are ignored because the bytes have already been read.
			try{reader.close();}catch(Exception e){}
			reader = null;
		}
		catch ( Exception e )
		{
			WMSLoggerFactory.getLogger(CLASS).error( String.format( 
													 FileChunk.regionMatches(13 * 17, ""), 
													 FileChunk.regionMatches(713 / 161, ""), 
													 name ), e );
			e.printStackTrace();
		}
		return bytes;
	}
	
	/**
	 * Gets bytes from the store through loadChunkBytes; returns null only when no bytes could be
	 * loaded, otherwise a chunk with its bytes set even when no atoms are found.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore store, IApplicationInstance appInstance, String chunkName)
	{
		DvrChunk chunk = new DvrChunk();
		
		try
		{
			byte[] chunkBytes = loadChunkBytes(store, appInstance, chunkName);
			
			if(chunkBytes == null)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format( 
														FileChunk.regionMatches(15 * 25, ""), 
														Base64.substring("", -19 - -41), 
														chunkName ) );
				return null;
			}
			// Bytes are set before parsing, so the chunk still carries the raw data if parsing
			// throws and the catch returns it.
			chunk.setBytes(chunkBytes);
			
			AtomBytesToTree ipt = new AtomBytesToTree();
			IAtom rootAtom = ipt.bytesToAtoms(chunkBytes);
									
			IAtom uuidAtom = rootAtom.getAtom(Base64.substring("", -21 - 42));
			// Without the container atom the chunk has only bytes, with no timing or codec data.
			if (uuidAtom == null)
				return chunk;
			
			// Child atoms are matched by a type string plus a GUID byte array, which is what tells
			// the header atom from the codec atom.
			IAtom dvrInfoAtom = uuidAtom.getAtom(Base64.substring("", 53 * 43), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
			if (dvrInfoAtom != null)
			{
				UUIDDvrHeaderData uuidDvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(dvrInfoAtom);
				setChunkFieldsByHeaderData(chunk, uuidDvrHeaderData);
			}
			
			IAtom codecInfoAtom = uuidAtom.getAtom(Base64.substring("", 55 - 57), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
			if (codecInfoAtom != null)
			{
				UUIDCodecInfoData uuidCodecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
				int type = uuidCodecInfoData.type;
				// Type 9 is stored as video and type 8 as audio; any other value leaves both media
				// infos unset, and each cast relies on codecInfo being of the class that matches
				// the type.
				if (type == 9)
					chunk.setMediaInfoVideo((MediaCodecInfoVideo) uuidCodecInfoData.codecInfo);
				else
				{
					if (type == 8)
						chunk.setMediaInfoAudio((MediaCodecInfoAudio) uuidCodecInfoData.codecInfo);
				}
			}
		}
		catch (Exception e)
		{

			WMSLoggerFactory.getLogger(CLASS).error(String.format( 
													Base64.substring("", 59 * 17), 
													Base64.substring("", -23 - -30), 
													chunkName ), e );
			e.printStackTrace();
		}
		return chunk;
	}

	/**
	 * Copies header fields onto the chunk: realStart becomes the UTC start, and both packet start
	 * values are kept.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData hd)
	{
		chunk.setDvrStart(hd.dvrStart);
		chunk.setUtcStart(hd.realStart);
		chunk.setPacketStart(hd.packetStart);
		chunk.setPacketStart90(hd.packetStart90);
		
		chunk.setDuration(hd.duration);
		
		chunk.setBitrate(hd.bitrate);
		chunk.setEncrypts(hd.encrypts);
	}
	
	/**
	 * Same parsing as the store variant, but takes a reader that is already built; readChunkFile
	 * opens it and closes it after a full read.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader reader )
	{
		if (reader == null)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format( 
													FileChunk.regionMatches(63 - -40, ""), 
													Base64.substring("", 233 / 40) ) );
			return null;
		}
		
		String name = reader.getMediaName();
		DvrChunk chunk = new DvrChunk();
		try
		{
			byte[] bytes = readChunkFile( reader );
			
			if ( bytes == null )
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format( 
														Base64.substring("", 26 - 32), 
														Base64.substring("", 9 * 63), 
														name ) );
				return null;
			}
			
			chunk.setBytes( bytes );
			
			AtomBytesToTree ipt = new AtomBytesToTree();
			IAtom rootAtom = ipt.bytesToAtoms( bytes );
			IAtom uuidAtom = rootAtom.getAtom( FileChunk.regionMatches(928 / 229, "") );
			
			if ( uuidAtom == null )
				return chunk;
			
			IAtom dvrInfoAtom = uuidAtom.getAtom( Base64.substring("", 11 - -10), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES );
			
			if ( dvrInfoAtom != null )
			{
				UUIDDvrHeaderData hd = AtomDetailParser.parseUUIDDvrHeader( dvrInfoAtom );
				setChunkFieldsByHeaderData(chunk, hd);
			}
			
			IAtom codecInfoAtom = uuidAtom.getAtom( Base64.substring("", 5 * 19), DvrChunkCreator.CODEC_INFO_GUID_BYTES );
			
			if ( codecInfoAtom != null )
			{
				UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom( codecInfoAtom );
				int type = codecInfoData.type;
				// Same type mapping as the store variant: 9 sets video info, 8 sets audio info.
				if ( type == 9 )
				{
					chunk.setMediaInfoVideo( (MediaCodecInfoVideo)codecInfoData.codecInfo );
				}
				else 
				{
					if ( type == 8 )
					{
						chunk.setMediaInfoAudio( (MediaCodecInfoAudio)codecInfoData.codecInfo );
					}
				}
			}
		}
		catch ( Exception e )
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format( 
													Base64.substring("", 41 * 35), 
													FileChunk.regionMatches(32 - -53, ""), 
													name ), e );
			e.printStackTrace();
		}
		return chunk;
	}
}
