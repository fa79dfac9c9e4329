/*
 * Static helpers for MPEG audio frames, built on the javazoom buffered decoder.
 * decodeFirstChunkMP3 scans a byte range for frame headers and groups them. It returns the offset
 * of the first frame whose successor header lies where the frame size predicts.
 * mp3FrameToWaveFormatEX turns one frame header into an 18-byte WAVEFORMATEX block matching the
 * struct comment above it, and layerToObjectType and getLayer map between layer numbers, object
 * type constants and raw header bits. The class holds no mutable state, so the methods can be
 * called in any order.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{

	/**
	 * Upper bound on a plausible frame size; headers whose computed size exceeds it are discarded
	 * while scanning.
	 */
	public final static int LARGEST_FRAMESIZE = 2889;

	public final static int OBJECTTYPE_MPEG1_LAYER1 = 32;
	public final static int OBJECTTYPE_MPEG1_LAYER2 = 33;
	public final static int OBJECTTYPE_MPEG1_LAYER3 = 34;
	
	public final static String CODECSTR_MPEG1_LAYER1 = "";
	public final static String CODECSTR_MPEG1_LAYER2 = "";
	public final static String CODECSTR_MPEG1_LAYER3 = "";

	public static int layerToObjectType(int layer)
	{
		// Any layer other than 1 or 2, including out-of-range values, maps to the layer 3 object
		// type.
		int ot = OBJECTTYPE_MPEG1_LAYER3;
		switch (layer)
		{
		case 1:
			ot = OBJECTTYPE_MPEG1_LAYER1;
			break;
		case 2:
			ot = OBJECTTYPE_MPEG1_LAYER2;
			break;
		case 3:
			ot = OBJECTTYPE_MPEG1_LAYER3;
			break;
		}
		return ot;
	}

	public static int decodeFirstChunkMP3(byte[] audioBuffer, int absAudioStart, long audioLength, int id)
	{
		// Stays -1 when no header group has a chained frame; otherwise it holds an offset relative
		// to absAudioStart. id is used only in the debug log line.
		int mp3offset = -1;
		
		byte[] mp3headbuf = new byte[4];
		MP3HeaderData mp3data = new MP3HeaderData();
		Map<String, Object> framesize_list = new HashMap<String, Object>();
		
		class FrameInfo 
		{
			/**
			 * Per-group record: offset is where a header of the group was first seen, offsets and
			 * framesizes are parallel lists in scan order, offsetMap allows lookup by offset,
			 * count tallies chained frames and offsetGood keeps the first chained offset.
			 */
			public int count = 0; 
			public int offset = 0;
			public int offsetGood = -1;
			public List offsets = new ArrayList();
			public Map offsetMap = new HashMap();
			public List framesizes = new ArrayList();
			public String info;
			
			public FrameInfo(int offset)
			{
				this.offset = offset;
			}
			
			public void addFrame(int fo,int framesize)
			{
				Integer offset = new Integer(fo);
				offsets.add(offset);
				offsetMap.put(offset,offset);
				framesizes.add(new Integer(framesize));				
			}
		}
		
		FrameInfo testFrameInfo = null; 
 		// Tries every byte position as a header start, up to audioLength-5; audioBuffer must hold
 		// audioLength bytes from absAudioStart.
 		for(int t=0; t<((audioLength - 4)); t++)
		{
			System.arraycopy(audioBuffer, t + absAudioStart, mp3headbuf, 0, 4);
			
			String offsetKey;
			int headerCode = MP3BufferedDecoder.syncHeader((byte)0, mp3headbuf, mp3data);
			if (headerCode != 0)
			{
				MP3BufferedDecoder.decodeHeader(headerCode, 0, mp3data);
				int framesize 	 = MP3BufferedDecoder.calculateFrameSize(mp3data);
				int samplePerSec = MP3BufferedDecoder.samples_per_frame(mp3data);
				int bitrate = mp3data.bitrate_instant();

				// Rejects false syncs: the frame size must lie between 1 and LARGEST_FRAMESIZE,
				// and both bitrate and samples per frame must be positive.
				if (framesize > 0 && framesize <= MP3Utils.LARGEST_FRAMESIZE && bitrate>0 && samplePerSec>0)
				{
					// Groups headers by the hex of headerCode with the 0x7f3ff bits cleared, so
					// headers that differ only in those bits share one FrameInfo.
					offsetKey = Integer.toHexString(headerCode & ~0x7f3ff);
			        FrameInfo fi = null;
			        if (framesize_list.containsKey(offsetKey))
			        	fi = (FrameInfo)framesize_list.get(offsetKey);
			        else
			        {
			        	// A new group records its first offset and a description string that is
			        	// used only for logging.
			        	fi = new FrameInfo(t);
			        	
			        	fi.info =
			        		FileChunk.regionMatches(49-32, "")+framesize+
			        		FileChunk.regionMatches(51*29, "")+samplePerSec+
			        		FileChunk.regionMatches(94/31, "")+bitrate;
			        	framesize_list.put(offsetKey,fi);
			        }
			        if (fi != null)
			        	fi.addFrame(t, framesize);
				}
			}
		}
		
		// check for framesize duplicates
		
		Iterator<String> it = framesize_list.keySet().iterator();
		
		int maxCount = 0;

		String offsetKey;

		Integer tmpOffset;
		int actualOffset,framesize;
		
		while(it.hasNext())
		{
			offsetKey = it.next();
			FrameInfo fi = (FrameInfo)framesize_list.get(offsetKey);
			
			// Skips the last entry of each group; a frame counts as chained when
			// offset+framesize+4 is another recorded offset in the group, so a frame at 100 with
			// size 417 needs a header at 521.
			for(int j=0; j<fi.offsets.size()-1; j++)
			{
				actualOffset = ((Integer)fi.offsets.get(j));
				framesize = ((Integer)fi.framesizes.get(j));
	            tmpOffset = new Integer(actualOffset+framesize+4);
	            if (fi.offsetMap.containsValue(tmpOffset))
	            {
	            	fi.count++;
	            	if (fi.offsetGood == -1)
	            		fi.offsetGood = actualOffset;
	            }
			}			
		}

		// pick the header group with the most chained frames
		FrameInfo bestFrameInfo = testFrameInfo;
		if (bestFrameInfo == null)
		{
			it = framesize_list.keySet().iterator();
			while(it.hasNext())
			{
				offsetKey = it.next();
				FrameInfo fi = (FrameInfo)framesize_list.get(offsetKey);
				// A group wins only with a strictly higher count, so groups with count 0 are never
				// picked, and ties go to whichever group HashMap iteration reaches first.
				if (fi.count > maxCount)
				{
					bestFrameInfo = fi;
					maxCount = fi.count;
				}
			}
		}

		if (bestFrameInfo != null)
		{
			int good = bestFrameInfo.offsetGood;
			// Uses the winning group's first chained offset, or its first header offset if none
			// was recorded.
			mp3offset = good == -1 ? bestFrameInfo.offset : good;
			
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug
			(
				Base64.substring("", 25*43)+bestFrameInfo.info+
				FileChunk.regionMatches(55*17, "")+id+
				FileChunk.regionMatches(1024/193, "")+mp3offset+
				Base64.substring("", 547/111)+bestFrameInfo.count+
				FileChunk.regionMatches(3*45, "")+testFrameInfo
			);
		}
		return mp3offset;
	}
	
	/*
	After all mplayers format description:
	WAVEFORMATEX
	{
	  WORD  wFormatTag;
	  WORD  nChannels;
	  DWORD nSamplesPerSec;
	  DWORD nAvgBytesPerSec;
	  WORD  nBlockAlign;
	  WORD  wBitsPerSample;
	  WORD  cbSize;
	}
	
	typedef struct mpeg1waveformat_tag
	{
	  WAVEFORMATEX wfx;
	  WORD  fwHeadLayer;
	  DWORD dwHeadBitrate;
	  WORD  fwHeadMode;
	  WORD  fwHeadModeExt;
	  WORD  wHeadEmphasis;
	  WORD  fwHeadFlags;
	  DWORD dwPTSLow;
	  DWORD dwPTSHigh;
	} MPEG1WAVEFORMAT;

	typedef struct mpegLayer3waveformat_tag {
	  WAVEFORMATEX wfx;
	  WORD  wID;
	  DWORD fdwFlags;
	  WORD  nBlockSize;
	  WORD  nFramesPerBlock;
	  WORD  nCodecDelay;
	} MPEGLAYER3WAVEFORMAT;
	*/
	
	public static byte[] mp3FrameToWaveFormatEX(byte[] audioMediaChunk)
	{
		// Returned as null when no sync header is found at the start of audioMediaChunk.
		byte[] audioCodecSetupBuffer = null;
		MP3HeaderData hdr = new MP3HeaderData();
		
		int headerCode = MP3BufferedDecoder.syncHeader((byte)0, audioMediaChunk, hdr);
		if (headerCode != 0)
		{
			// 18 bytes covers exactly the WAVEFORMATEX fields (2+2+4+4+2+2+2); none of the MPEG
			// extension fields are appended, and cbSize is written as 0.
			audioCodecSetupBuffer = new byte[18];
			MP3BufferedDecoder.decodeHeader(headerCode, 0, hdr);
			
			int pos = 0;
			
			// wFormatTag 
			audioCodecSetupBuffer[pos++] = (byte) (hdr.h_layer < 3 ? 0x50 : 0x55);
			// High byte of the format tag; the low byte before it takes one value for layers 1 and
			// 2 and another for layer 3.
			audioCodecSetupBuffer[pos++] = 0x00;
			
			// Every multi-byte field below is written with the final argument true, matching the
			// low-byte-first order of the hand-written tag bytes.
			int sr = MP3BufferedDecoder.frequency(hdr);
			MP3BufferedDecoder.samples_per_frame(hdr);
			
			int channels = 2;
			// Only mode 3 gives one channel; every other mode, including unexpected values, gives
			// two.
			switch(hdr.h_mode)
			{
			case 0: // stereo
				channels = 2;
				break;
			case 1: // joint stereo
				channels = 2;
				break;
			case 2: // dual channel
				channels = 2;
				break;
			case 3: // single channel
				channels = 1;
				break;
			}
			
			// nChannels
			BufferUtils.intToByteArray( channels, audioCodecSetupBuffer, pos, 2, true);
			pos += 2;
			// nSamplesPerSec;
			BufferUtils.intToByteArray( sr, audioCodecSetupBuffer, pos, 4, true);
			// Average bytes per second is written as 0 and is not derived from the bitrate.
			pos += 4;
			// nAvgBytesPerSec;
			BufferUtils.intToByteArray( 0, audioCodecSetupBuffer, pos, 4, true);
			pos += 4;
			// nBlockAlign
			audioCodecSetupBuffer[pos++] = 0x01;
			audioCodecSetupBuffer[pos++] = 0x00;
			// wBitsPerSample
			audioCodecSetupBuffer[pos++] = 0x00;
			audioCodecSetupBuffer[pos++] = 0x00;
			// cbSize
			BufferUtils.intToByteArray( 0, audioCodecSetupBuffer, pos, 2, true);
			pos += 2;
		}
		return audioCodecSetupBuffer;
	}

	public static int getLayer(byte[] inbuffer,int offset,int length)
	{
		int layerId = -1;
		// Needs at least two bytes; with fewer, -1 is returned.
		if (length>=2)
		{
			// Takes bits 1–2 of the second header byte and maps them as 4 - id: 0xFB gives id 1
			// and layer 3, and id 0 yields 4.
			int h = inbuffer[offset+1];
			int id = (h >> 1) & 3;
			layerId = 4 - id;
		}
		return layerId;
	}
}
