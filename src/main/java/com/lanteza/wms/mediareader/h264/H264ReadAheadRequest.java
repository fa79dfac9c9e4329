/*
 * Gathers packets from three streams, each keyed by timecode, and reads all their bytes from a
 * random-access reader into one shared buffer. Callers add packets with addPacket, set the file
 * stream and trigger, then call run, possibly on another thread. Other threads call
 * waitForComplete before they use any packet's buffer. run takes packets in ascending file offset
 * and joins adjacent file ranges into single reads. Lookups by timecode go through
 * getReadAheadPacket, which may hand back a converted copy of a data packet.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	public static final int BLOCKSIZE=100;
	/**
	 * Slot i holds the packet whose timecode is videoBaseOffset + i, and videoCount is the number
	 * of packets added. The audio and data fields below follow the same scheme.
	 */
	H264ReadAheadPacket videoPackets[]=null;
	long videoBaseOffset=0;
	int videoCount=0;
	
	H264ReadAheadPacket audioPackets[]=null;
	long audioBaseOffset=0;
	int audioCount=0;
	
	H264ReadAheadPacket dataPackets[]=null;
	long dataBaseOffset=0;
	int dataCount=0;

	/**
	 * One buffer holds the bytes of every packet, and each packet records its own start within it.
	 * It survives clear, so a later run reuses it when it is large enough.
	 */
	private byte buffer[]=null;

	private IRandomAccessReader fileStream=null;
	
	private boolean complete=false;

	/**
	 * A buffer offset. Packets whose bytes start at or past it get isAfterTrigger set during run.
	 */
	private long readAheadTrigger=0;
	private H264CursorPosition cursorPosition = null;
	
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;

	public H264ReadAheadRequest()
	{
		super();
	}
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	/**
	 * Resets offsets, counts and state but keeps the packet arrays and buffer, so the next request
	 * overwrites the old slots.
	 */
	public void clear()
	{
		videoBaseOffset=0;
		videoCount=0;
		
		audioBaseOffset=0;
		audioCount=0;
		
		dataBaseOffset=0;
		dataCount=0;
		
		fileStream = null;
		
		complete=false;
		
		readAheadTrigger=0;		
		cursorPosition = null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}
	
	/**
	 * Type 8 goes to the video arrays, type 9 to audio, and any other value to data. The first
	 * packet of a stream fixes its base timecode. For example, base 500 puts timecode 503 in slot
	 * 3. When the slot is past the end, the array grows by one block of BLOCKSIZE.
	 */
	public void addPacket(int type,long timeCode,long foffset,long size,long timeOffset)
	{		
		H264ReadAheadPacket rpacket = new H264ReadAheadPacket(foffset,size,timeOffset);
		
		if(type == 8)
		{
			if(videoPackets == null)
				videoPackets = new H264ReadAheadPacket[H264ReadAheadRequest.BLOCKSIZE];
			
			if(videoCount==0)
				videoBaseOffset=timeCode;
			
			int location = (int)(timeCode-videoBaseOffset);			
			if(location >= videoPackets.length)
			{
				H264ReadAheadPacket temp[] = new H264ReadAheadPacket[videoPackets.length+H264ReadAheadRequest.BLOCKSIZE];
				System.arraycopy(videoPackets, 0, temp, 0, videoPackets.length);
				videoPackets = temp;
			}
			videoPackets[location]=rpacket;
			videoCount++;
		}
		else if(type == 9)
		{
			if(audioPackets == null)
				audioPackets = new H264ReadAheadPacket[H264ReadAheadRequest.BLOCKSIZE];
			
			if(audioCount==0)
				audioBaseOffset=timeCode;
			
			int location = (int)(timeCode-audioBaseOffset);
			if(location >= audioPackets.length)
			{
				H264ReadAheadPacket temp[] = new H264ReadAheadPacket[audioPackets.length+H264ReadAheadRequest.BLOCKSIZE];
				System.arraycopy(audioPackets, 0, temp, 0, audioPackets.length);
				audioPackets = temp;
			}
			audioPackets[location]=rpacket;
			audioCount++;
		}
		else
		{
			if(dataPackets == null)
				dataPackets = new H264ReadAheadPacket[H264ReadAheadRequest.BLOCKSIZE];
			
			if(dataCount==0)
				dataBaseOffset=timeCode;
			
			int location = (int)(timeCode-dataBaseOffset);			
			if(location >= dataPackets.length)
			{
				H264ReadAheadPacket temp[] = new H264ReadAheadPacket[dataPackets.length+H264ReadAheadRequest.BLOCKSIZE];
				System.arraycopy(dataPackets, 0, temp, 0, dataPackets.length);
				dataPackets = temp;
			}
			dataPackets[location]=rpacket;
			dataCount++;
		}

	}

	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger=readAheadTrigger;
	}

	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}

	/**
	 * The slot is found as timeCode minus the stream's base, and it is checked against the count,
	 * so a timecode outside the added range gives null.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type,long timeCode)
	{
		if(type == 8)
		{
			int location = (int)(timeCode-videoBaseOffset);			
			if(location < 0 || location >= videoCount)
				return null;
			else
				return videoPackets[location];
		}
		else if(type == 9)
		{
			int location = (int)(timeCode-audioBaseOffset);			
			if(location < 0 || location >= audioCount)
				return null;
			else
				return audioPackets[location];
		}
		else
		{
			int location = (int)(timeCode-dataBaseOffset);			
			if(location < 0 || location >= dataCount)
				return null;
			else
			{
				H264ReadAheadPacket packet = dataPackets[location];
				// When the handler returns converted bytes, a clone points at them from offset 0.
				// The stored packet and the shared buffer stay unchanged.
				if (dataDataToAMFHandler != null)
				{
					byte[] code = dataDataToAMFHandler.dataDataToAMF(dataTrack, dataPackets[location].getBuffer(), dataPackets[location].getBufferOffet(), (int)dataPackets[location].getSize());
					if (code != null)
					{
						packet = (H264ReadAheadPacket)packet.clone();
						packet.buffer = code;
						packet.boffset = 0;
						packet.size = code.length;
					}
				}
				return packet;				
			}	
		}
	}

	/**
	 * Blocks until run sets complete and calls notify. If run already finished, it returns at
	 * once.
	 */
	public void waitForComplete() 
	{
		if(complete)
			return;
		
		synchronized(this)
		{
			if(!complete)
				try{wait();}catch(Exception e){WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(FileChunk.regionMatches(703, "")+e.toString());}
		}
	}
	
	public void run()
	{	
		synchronized(this)
		{
			// Three-way merge by the file offset of each stream's next packet, with Long.MAX_VALUE
			// for a used-up stream. Ties go to video, then audio. For example, video at 100 and
			// 300 with audio at 200 gives the order 100, 200, 300.
			H264ReadAheadPacket packets[] = new H264ReadAheadPacket[videoCount+audioCount+dataCount];
			int videoOffset=0;
			int audioOffset=0;
			int dataOffset=0;
			int ii=0;
			long totalSize=0;
			while(true)
			{
				long vFOffset=Long.MAX_VALUE;
				if(videoOffset<videoCount)
					vFOffset = videoPackets[videoOffset].foffset;
	
				long aFOffset=Long.MAX_VALUE;
				if(audioOffset<audioCount)
					aFOffset = audioPackets[audioOffset].foffset;
				
				long dFOffset=Long.MAX_VALUE;
				if(dataOffset<dataCount)
					dFOffset = dataPackets[dataOffset].foffset;
	
				if (vFOffset <= aFOffset && vFOffset <= dFOffset)
				{
					packets[ii] = videoPackets[videoOffset];
					videoOffset++;
				}
				else if (aFOffset <= vFOffset && aFOffset <= dFOffset)
				{
					packets[ii] = audioPackets[audioOffset];
					audioOffset++;
				}
				else
				{
					packets[ii] = dataPackets[dataOffset];
					dataOffset++;
				}
				totalSize+=packets[ii].size;
				ii++;
				if(ii==packets.length)
					break;
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
	
			// The buffer is reallocated only when it is missing or smaller than the summed packet
			// sizes.
			if(buffer==null)
				buffer=new byte[(int)totalSize];
			
			if(buffer.length<totalSize)
				buffer=new byte[(int)totalSize];

			int boffset=0;
			
			// Tracks a run of file-contiguous packets: its file start, its byte length and where
			// it lands in the buffer.
			class LastBlock
			{
				long start = -1;
				long length = 0;
				int bufferOffset = 0;
			}
			
			LastBlock lastBlock = null;
			
			for(int i=0;i<packets.length;i++)
			{
				H264ReadAheadPacket nPacket = packets[i];
				
				if(lastBlock==null)
				{
					lastBlock = new LastBlock();
					lastBlock.start = nPacket.foffset;
					lastBlock.length = nPacket.size;
					lastBlock.bufferOffset = 0;
				}
				else 
				{
					// For example, A at 1000 with size 50 and then B at 1050 with size 30 join
					// into one 80-byte run. C at 2000 then flushes that run with a single seek and
					// read into buffer offset 0. A new run starts at 2000 with buffer offset 80.
					if(nPacket.foffset == lastBlock.start + lastBlock.length)
					{
						lastBlock.length += nPacket.size;	
					}	
					else
					{
						try
						{
							fileStream.seek(lastBlock.start);
							fileStream.read(buffer,lastBlock.bufferOffset,(int)lastBlock.length);
						}
						catch (Exception e)
						{
							logger.error(FileChunk.regionMatches(41, "") + e.toString());
						}
						lastBlock.start = nPacket.foffset;
						lastBlock.bufferOffset += lastBlock.length;
						lastBlock.length = nPacket.size;						
					}
				}
				
				try
				{
					// boffset is the running sum of packet sizes in merged order, which matches
					// where each packet's bytes are read.
					nPacket.boffset = boffset;
					nPacket.isAfterTrigger = (boffset>=readAheadTrigger);					
					nPacket.buffer = buffer;
					boffset += nPacket.size;
				} catch (Exception e){logger.error(FileChunk.regionMatches(2223, "") + e.toString());}
			}
			
			// Reads the last run, which no later non-adjacent packet flushed.
			if(lastBlock!=null)
			{
				try
				{
					fileStream.seek(lastBlock.start);
					fileStream.read(buffer,lastBlock.bufferOffset,(int)lastBlock.length);
				}
				catch (Exception e)
				{
					logger.error(Base64.substring("", 38) + e.toString());
				}						
			}
	
			// Setting complete before notify inside the monitor means a waiter either sees
			// complete or is woken.
			complete=true;
			try{notify();}catch(Exception e){logger.error(FileChunk.regionMatches(159, "")+e.toString());}
		}
	}

	public QTAtomtrak getDataTrack() 
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack) 
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler() 
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler) 
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}


}
