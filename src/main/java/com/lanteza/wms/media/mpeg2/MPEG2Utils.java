/*
 * Finds MPEG-2 video start codes (00 00 01 xx) in the bytes of RTP packets and acts on them.
 * decodeConfigBytes parses a sequence header and the extension that follows it into an
 * MPEG2CodecConfigInfo. extractCodecBytes copies the sequence header and the extension segment
 * right after it out of a packet as codec configuration bytes. The list-returning formatPacket
 * splits a packet into one packet per picture, with FLV frame types and timecodes. The byte-array
 * overload only tags the frame type of the first picture. debugPacket prints the start codes it
 * finds. The aspect and frame rate tables are shared by these methods.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	/**
	 * Keeping only the upper nibble lets one test match every 0x000001bx start code.
	 */
	private final static int BSSL_BLOCK_TYPE_MASK = 0xf0;
	
	private final static int PPSTART_START_CODE = 0x00000100;
	private final static int SSTART_START_CODE = 0x000001b3;
	private final static int EXT_START_CODE = 0x000001b5;
	private final static int USESR_START_CODE = 0x000001b2;
	private final static int GOP_START_CODE = 0x000001b8;

	// display aspect ratio by aspect_ratio_information; code 1 (square samples) keeps the frame width
	public static final int[][] ff_mpeg2_aspect = {{0,1},{0,1},{4,3},{16,9},{221,100}};
	public static final double[] ff_mpeg1_aspect = {0,1,0.6735,0.7031,0.7615,
			   				            		    0.8055,0.8437,0.8935,0.9157,0.9815,
			   				            		    1.0255,1.0695,1.0950,1.1575,1.2015};
	
	/**
	 * Indexed by the 4-bit frame_rate_code as {numerator, denominator}. Index 0 is 0/0, and codes
	 * 9 to 15 lie outside the table, so callers check the length first.
	 */
	public static final int[][] ff_frame_rate_tab = {{0,0},{24000,1001},{24,1},{25,1},{30000,1001},{30,1},{50,1},{60000,1001},{60,1}};
	
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] data, int offset, int len)
	{
		MPEG2CodecConfigInfo mpeg2CodecConfigInfo = new MPEG2CodecConfigInfo();
		// The scan does not stop at a match, so a later sequence header in the range overwrites
		// the values taken from an earlier one.
		for(int i=0; i<(len-5); i++)
		{
			if(data[i+offset+0] == 0x00 && data[i+offset+1] == 0x00 && data[i+offset+2] == 0x01 && data[i+offset+3] == ((byte)0xb3))
			{
				// Bytes from just after the start code to the end of the range; the BitReader
				// works on this copy.
				int seq_len = len - (i+4);
				if(seq_len <= 0)
					break;
				
				byte block[] = new byte[seq_len];
				System.arraycopy(data, i+offset+4, block, 0, block.length);
				
				BitReader br = new BitReader(block);
				
				// Sequence header order: 12-bit width, 12-bit height, 4-bit aspect code, 4-bit
				// frame rate code.
				mpeg2CodecConfigInfo.frameWidth = br.getInt(12);
				mpeg2CodecConfigInfo.frameHeight = br.getInt(12);
				mpeg2CodecConfigInfo.aspect_ratio_info = br.getInt(4);
				if(mpeg2CodecConfigInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					mpeg2CodecConfigInfo.aspect_num = ff_mpeg2_aspect[mpeg2CodecConfigInfo.aspect_ratio_info][0];
					mpeg2CodecConfigInfo.aspect_den = ff_mpeg2_aspect[mpeg2CodecConfigInfo.aspect_ratio_info][1];
				}
				mpeg2CodecConfigInfo.frame_rate_index = br.getInt(4);
				if(mpeg2CodecConfigInfo.frame_rate_index<ff_frame_rate_tab.length)
				{
					if(ff_frame_rate_tab[mpeg2CodecConfigInfo.frame_rate_index][1] > 0)
					{
						mpeg2CodecConfigInfo.frameRate = (double)ff_frame_rate_tab[mpeg2CodecConfigInfo.frame_rate_index][0]/ff_frame_rate_tab[mpeg2CodecConfigInfo.frame_rate_index][1];
					}
				}
				
				// Skips bit_rate (18), marker (1) and vbv_buffer_size (10), then
				// constrained_parameters_flag; each quantiser matrix flag that is set is followed
				// by 64 bytes.
				br.skip(29);
				
				br.skip(1);
				if(br.getInt(1)>0)
					br.skip(64*8);
				if(br.getInt(1)>0)
					br.skip(64*8);
				
				if(br.remaining() <= 0)
					break;
				// The next 32 bits are read as two halves. The first discards the 0x0000 prefix
				// and the second yields 0x01B5 when an extension follows directly; any other bytes
				// here leave profile, level and the size extensions unset.
				br.getInt(16);
				if(br.getInt(16) == EXT_START_CODE)
				{
					// Skips the 4-bit extension identifier; the next 8 bits are split into escx,
					// profile and level.
					br.skip(4);
					mpeg2CodecConfigInfo.escx = br.getInt(1);
					mpeg2CodecConfigInfo.profile = br.getInt(3);
					mpeg2CodecConfigInfo.level = br.getInt(4);
					mpeg2CodecConfigInfo.progressive = br.getInt(1)>0?true:false; // progressive
					br.skip(2); // chroma_format
					// Two extension bits placed above the 12-bit size: hdb 1 adds 4096.
					int hdb = br.getInt(2); //  h_size_ext
					if(hdb > 0)
						mpeg2CodecConfigInfo.frameWidth |= (hdb << 12);
					hdb = br.getInt(2); //  v_size_ext
					if(hdb > 0)
						mpeg2CodecConfigInfo.frameHeight |= (hdb << 12);
				}
			}
		}
		
		mpeg2CodecConfigInfo.displayWidth = mpeg2CodecConfigInfo.frameWidth;
		mpeg2CodecConfigInfo.displayHeight = mpeg2CodecConfigInfo.frameHeight;
		
		// Width is recomputed from height and display aspect: 720x576 with code 2 (4:3) gives
		// 576*4/3 = 768, and code 3 (16:9) gives 1024.
		if(mpeg2CodecConfigInfo.aspect_num > 0 && mpeg2CodecConfigInfo.aspect_den > 0)
			mpeg2CodecConfigInfo.displayWidth = (mpeg2CodecConfigInfo.displayHeight*mpeg2CodecConfigInfo.aspect_num)/mpeg2CodecConfigInfo.aspect_den;
		
	    return mpeg2CodecConfigInfo;
	}
	
	/**
	 * Segments run from one recognised start code (0xbx, 0x00, 0x01, 0xaf) to the next. A 0xb3
	 * segment is always kept, and a 0xb5 segment only when it directly follows a 0xb3 one, so for
	 * b3, b5, b5, 00 the second b5 is dropped. Returns the kept segments joined together, or null
	 * when no sequence header was found. Start codes in the last five bytes are not detected.
	 */
	public static byte[] extractCodecBytes(RTPPacket packet)
	{		
		int len2 = packet.getSize();
	    byte[] data = packet.toArray();
	    if(data == null)
	    	return null;
	    
	    int i;  
	    int curpos = -1;
	    boolean foundSequence = false;
	    
	    List<RTPPacketFragment> fragList = new ArrayList<RTPPacketFragment>();
	    
	    int codecLen = 0;
	    boolean lastOk = false;
	    for (i = 0;  i < len2 -5; i++) 
	    {
	    	// look for start codes 0000 01bx, 0000 0100, 0000 0101 and 0000 01af
	        if(
		            (data[i+0] == 0 && data[i+1] == 0 && (data[i+2] == 1 && ( 
		                    (data[i+3] & BSSL_BLOCK_TYPE_MASK) == 0xb0 ||
		                    (data[i+3] == (byte)0x00) ||
		                    (data[i+3] == (byte)0x01) ||
		                    (data[i+3] == (byte)0xaf)
		        ))))
	        {
	        	// The first start code only opens a segment; each later one closes the segment
	        	// that began at curpos.
	        	if(curpos >= 0)
			    {
	        		// look for only sequence_header_code 0000 01b3 and extension_start_code 0000 01b5
	        		if(
	        				(data[curpos+0] == 0 && data[curpos+1] == 0 && (data[curpos+2] == 1 && (
	        			                    (data[curpos+3] == (byte)0xb3) ||
	        			                    (data[curpos+3] == (byte)0xb5))))
	        		)
	        		{
				        if(data[curpos+3] == (byte)0xb3)
				        {
						      foundSequence = true;
				        }
					        if((data[curpos+3] == (byte)0xb3) || lastOk)
					        {
					            fragList.add(new RTPPacketFragment(data, curpos, i-curpos));
					            codecLen += i-curpos;
					        }
					      // Only a sequence header segment allows the next 0xb5 segment to be
					      // kept.
					      lastOk = data[curpos+3] == (byte)0xb3;
	        		}
	        		else
	        		{
	        			lastOk = false;
	        		}
			    }
		      curpos = i;
	        }
	    }
	        
	    // last start code segment runs to the end of the packet
	    if(
	    		curpos >= 0 &&
		        (data[curpos+0] == 0 && data[curpos+1] == 0 && 
			    		(data[curpos+2] == 1 && 
			    				(data[curpos+3] == (byte)0xb3 ||
			    	                data[curpos+3] == (byte)0xb5 )))
	    )
	    {
		    // Checks the last open segment the same way, with its end at the packet length.
		    if(data[curpos+3] == (byte)0xb3)
		    {
				      foundSequence = true;
		    }
			      if((data[curpos+3] == (byte)0xb3) || lastOk)
			      {
			          fragList.add(new RTPPacketFragment(data, curpos, len2-curpos));
			          codecLen += len2-curpos;
			      }
	    }

	    if(foundSequence && fragList.size()>=1)
	    {
	    	byte[] codecConfig = new byte[codecLen];
	    	
	    	int dstPos = 0;
	        for(RTPPacketFragment f : fragList)            
	        {            
	      	  System.arraycopy(f.getBuffer(), f.getOffset(), codecConfig, dstPos, f.getLen());
	      	  dstPos += f.getLen();
	        }
	    	
	    	return codecConfig;
	    }
	    
	    return null;
	}
	
	/**
	 * Prints the packet timecode and offset, then the name and offset of each known start code.
	 * The frame type of the last picture header seen is placed into the text in place of a marker
	 * string.
	 */
	public static void debugPacket(RTPPacket packet)
	{		
		int len = packet.getSize();
	    byte[] data = packet.toArray();
	    if(data == null)
	    	return;
	    
	    Map<Long,String> spsMap = new HashMap<Long,String>();
	    spsMap.put(Long.valueOf(PPSTART_START_CODE),Base64.substring("", 23 * 11));
	    spsMap.put(Long.valueOf(0x000001b7),FileChunk.regionMatches(31 * 15, ""));
	    spsMap.put(Long.valueOf(GOP_START_CODE),Base64.substring("", 25 * 5));
	    spsMap.put(Long.valueOf(SSTART_START_CODE),FileChunk.regionMatches(19 + 5, ""));
	    spsMap.put(Long.valueOf(EXT_START_CODE),Base64.substring("", 59 * 49));
	    spsMap.put(Long.valueOf(0x00000101),Base64.substring("", 19 * 3));
	    spsMap.put(Long.valueOf(0x000001af),Base64.substring("", -43 - 31));
	    spsMap.put(Long.valueOf(USESR_START_CODE),Base64.substring("", 63 - -29));

	    StringBuffer sb = new StringBuffer();
	    sb.append(FileChunk.regionMatches(1552 / 231, ""));
	    sb.append(packet.getTimecode());
	    sb.append(Base64.substring("", 209 / 41));
	    sb.append(packet.getTimeoffset());
	    sb.append(Base64.substring("", 548 / 92));
	    
	    // FLV frame types: 1 key, 2 inter, 3 disposable inter
	    int frameType = 2;
	    
	    int i;  
	    for (i = 0;  i < len -3; i++)
	    {
	    	// The four bytes at i are looked up in the start-code map; a match appends its name
	    	// and position.
	    	long start_code = BufferUtils.byteArrayToLong(data, i, 4);
	    	String spsName = spsMap.get(Long.valueOf(start_code));
	    	if(spsName != null)
	    	{
	    		sb.append(spsName);
	    		sb.append(Base64.substring("", 55 - 10));
	    		sb.append(i);
	    		sb.append("\n");
	    	}
	        if(data[i+0] == 0 && 
	        		   data[i+1] == 0 && 
	        		   data[i+2] == 1 &&
	        		   data[i+3] == 0)
	        {
	        	int size = data.length - (i+4);
	            BitReader br = new BitReader(data, i+4, size);
	            // After the picture start code comes a 10-bit temporal_reference, then a 3-bit
	            // picture_coding_type: 1 I, 2 P, 3 B, 4 D.
	            br.skip(10); // tmp_ref
	            int type = br.getInt(3);
	            if(type == 1)
	            {
	                frameType = 1;	
	            }
	            else if(type == 3 || type == 4)
	            {
	                frameType = 3;
	            }
	    
	        }
	    }
	    sb.append(FileChunk.regionMatches(27 - 13, ""));
	    
	    sb = new StringBuffer(sb.toString().replace(Base64.substring("", 29 * 53),FLVUtils.frameTypeToString(frameType)));
	    
	    System.out.println(sb.toString());	    
	}
	
	/**
	 * Splits the packet at each picture start code into clones, each holding one picture's bytes
	 * and its FLV frame type, and spaces their timecodes one frame apart. Returns an empty list
	 * when there is no picture, and the original packet unsplit when there is one.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket packet, long packetTimecode)
	{
		List<RTPPacket> rtpPackets = new ArrayList<RTPPacket>();
		
		int len = packet.getSize();
	    byte[] data = packet.toArray();
	    if(data == null)
	    	return rtpPackets;
	    
	    int seqHeaderPos = -1;
	    int curpos = 0;
	    // FLV frame types: 1 key, 2 inter, 3 disposable inter
	    int curbssl = 2;
	    
	    int nfound = 0;

	    int vfps = 0;
	    int vfpsd = 0;
	
	    // A 3-byte start code always puts one of its bytes on a multiple of 3, and that byte is 0
	    // or 1. Only those positions are checked, then j backs up to the real start.
	    for (int i = 0; i < len - 3; i+=3) 
	    {
	    	int scode = data[i]&0xff;
	    	if(scode <= 1)
	    	{
		        boolean foundStartCode = false;
		        for (int j = 0; j <= 2 && i >= j; j++) 
		        {
		        	if (data[i - j + 0] == 0 && data[i - j + 1] == 0 && data[i - j + 2] == 1)
		            {
		                foundStartCode = true;
		                i -= j;
		                break;
		            }
		        }

				if(foundStartCode)
				{
			        // now we are sure we are on start code
			        // look for only sequence_header_code 0000 01b3
		            if(data[i+0] == 0 && data[i+1] == 0 && data[i+2] == 1 && data[i+3] == (byte)0xb3)
		            {
		            	if(len - i >= 8)
		            	{
		            		// The low nibble of byte 7 is frame_rate_code: 4 start code bytes,
		            		// then 12+12 bits of size and 4 bits of aspect.
		            		int framerate = data[i+7]&0xf;
		            		if(framerate<ff_frame_rate_tab.length)
		            		{
		            			vfps = ff_frame_rate_tab[framerate][0];
		            			vfpsd = ff_frame_rate_tab[framerate][1];
		            		}
		            	}
		            	// Lets the next emitted segment begin at the sequence header. For a header
		            	// at 0 and pictures at 12 and 200, the first piece covers bytes 0 to 199.
		            	seqHeaderPos = i;
		            }
		            
		            // look for only picture_start_code 0000 0100
		            if(data[i+0] == 0 && data[i+1] == 0 && data[i+2] == 1 && data[i+3] == 0)
		            {
		            	int bssl = 2;
		            	if(len - i >= 6)
		            	{
	    					// picture_coding_type is bits 5 to 3 of byte 5, after the 10-bit
	    					// temporal_reference.
	    					int type = (data[i+5]>>3)&7;
				            if(type == 1)
				            {
				            	bssl = 1;	
				            }
				            else if(type == 3 || type == 4)
				            {
				            	bssl = 3;
				            }
		            	}
		            	
		                nfound++;
		                // A picture is emitted only when the next one is found, so it carries the
		                // frame type saved from its own header in curbssl.
		                if(nfound > 1)
		                {
		                	RTPPacket sp = packet.clone();
		        			if(seqHeaderPos >= 0)
		        			{
		        				curpos = seqHeaderPos;
		        			}
		        			seqHeaderPos = -1;

		        			sp.setFrameType(curbssl);
		        			sp.clearFragments();
		        			sp.addFragment(new RTPPacketFragment(data, curpos, i-curpos));
		        			
				            rtpPackets.add(sp);
		                }
		            	
		                curbssl = bssl;
		        		curpos = i;
		            }
				}
	        }
	    }
	    
	    if (nfound == 1) 
	    {
	    	packet.setFrameType(curbssl);
	    	packet.clearFragments();
	    	packet.addFragment(new RTPPacketFragment(data, 0, len));
			rtpPackets.add(packet);
	    } 
	    else if (nfound > 1) 
	    {
	        RTPPacket sp = packet.clone();
	        sp.setFrameType(curbssl);
	        sp.clearFragments();
	        sp.addFragment(new RTPPacketFragment(data, curpos, len - curpos));
	                
	        rtpPackets.add(sp);
	        
	        // Falls back to 25 fps when no sequence header gave a usable rate.
	        if(vfps <= 0 || vfpsd <= 0)
	        {
	        	vfps = 25;
	        	vfpsd = 1;
	        }
	        
	        int idr = 0;
			for (int i = rtpPackets.size() - 1; i >= 1; i--) 
			{
				RTPPacket p = rtpPackets.get(i);
				int frameType = p.getFrameType();
	            long timecode = packetTimecode + (i*vfpsd*1000)/vfps;
	            long timestamp = timecode; 
			    if (frameType == 3)
				{
					idr++;
				}
				else
				{
	                timestamp = packetTimecode + (i+(idr>0?idr+1:0))*vfpsd*1000/vfps;
					idr = 0;
				}

				p.setTimecodeMillis(timecode);
				p.setTimeoffset(timestamp-timecode);
			}
	    }
	    
	    return rtpPackets;
	}
	
	/**
	 * Keeps the packet whole as one fragment and sets its frame type from the first picture
	 * header, or 2 when there is none. Returns false only when the packet has no byte array. The
	 * obuffer argument is not read.
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] obuffer)
	{
		int len = packet.getSize();
	    byte[] data = packet.toArray();
	    if(data == null)
	    	return false;
	    
	    // FLV frame types: 1 key, 2 inter, 3 disposable inter
	    int curbssl = 2;
	
		int i;
	    for (i = 0;  i < len -5; i++) 
	    {
	        // look for the first picture_start_code 0000 0100
            if(data[i+0] == 0 && data[i+1] == 0 && data[i+2] == 1 && 
            		   data[i+3] == 0)
            {
            	if(len - i >= 6)
            	{
					int type = (data[i+5]>>3)&7;
		            if(type == 1)
		            {
		            	curbssl = 1;	
		            }
		            else if(type == 3 || type == 4)
		            {
		            	curbssl = 3;
		            }
            	}
            	break;
            }
	    }

    	packet.setFrameType(curbssl);
    	packet.clearFragments();
    	packet.addFragment(new RTPPacketFragment(data, 0, len));

	    return true;
	}

}
