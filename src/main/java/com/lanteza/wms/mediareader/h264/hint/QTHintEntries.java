/*
 * Parses the packet table of one RTP hint sample into reusable QTHintEntry objects, each with its
 * own QTHintDataEntry list. parseEntry walks the byte array once with a single position: for every
 * packet it reads the header fields and flags, optionally scans a TLV block for a timecode offset,
 * then reads one fixed-size record per data entry. Entry arrays only grow, so objects are reused
 * across calls and entryCount, not the array length, tells how many are valid.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries {

	/**
	 * Bit masks tested against the second flags byte of each packet entry.
	 */
	public static final int FLAG_HASTLV		= 0x04;
	public static final int FLAG_ISBFRAME	= 0x02;
	public static final int FLAG_ISRFRAME	= 0x01;
	
	public int entryCount = 0;
	public QTHintEntry hintEntries[] = null;
	
	public QTHintEntries() {
		hintEntries = new QTHintEntry[8];
		for(int i=0;i<hintEntries.length;i++)
			hintEntries[i] = new QTHintEntry();
	}

	/**
	 * Grows the array to exactly entryCount, keeping the existing objects and creating new ones
	 * for added slots; it never shrinks, so slots past entryCount keep values from earlier parses.
	 */
	private final void resizeEntries() {
		if (entryCount>hintEntries.length) {
			QTHintEntry newHintEntries[] = new QTHintEntry[entryCount];
			for(int e=0;e<newHintEntries.length;e++) {
				if (e<hintEntries.length)
					newHintEntries[e] = hintEntries[e];
				else
					newHintEntries[e] = new QTHintEntry();
			}
			
			hintEntries = newHintEntries;
		}	
	}
	
	public void setEntryCount(int count) {
		entryCount = count;
		resizeEntries();
	}
	

	public void parseEntry(byte[] data, int offset, int length)
	{
		QTHintEntry hEntry = null;
		
		int pos = offset;
		// The count comes from the first two bytes but four are skipped, so the two bytes after
		// the count are not read.
		int count = BufferUtils.byteArrayToInt(data, offset, 2);
		pos+=4;
        
        setEntryCount(count);
         
        for(int e=0;e<count;e++)
        {
        	hEntry = hintEntries[e];
			hEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(data, pos, 4);
			pos+=4;
			
			// force the high bit of the first RTP header byte
			System.arraycopy(data, pos, hEntry.headerInfo, 0, 2);
			pos+=2;
			hEntry.headerInfo[0] |= (byte) 0x80;

			hEntry.seqNum = BufferUtils.byteArrayToInt(data, pos, 2);
			pos+=2;

			System.arraycopy(data, pos, hEntry.flags, 0, 2);
			pos+=2;

			int dataCount = BufferUtils.byteArrayToInt(data, pos, 2);
			pos+=2;
			
			// Must run before the loop below indexes dataEntries, since it grows the array when a
			// packet has more than eight data entries.
			hEntry.setDataCount(dataCount);

			hEntry.hasTLV = (hEntry.flags[1] & FLAG_HASTLV)==FLAG_HASTLV;
			hEntry.isBFrame = (hEntry.flags[1] & FLAG_ISBFRAME)==FLAG_ISBFRAME;
			hEntry.isRFrame = (hEntry.flags[1] & FLAG_ISRFRAME)==FLAG_ISRFRAME;
			
			hEntry.timecodeOffset = 0;
			
			if (hEntry.hasTLV) {
				int totalTLVLength = BufferUtils.byteArrayToInt(data, pos, 4);
				pos+=4;
				
				byte[] idBytes = new byte[4];
				
				// Starts at four to count the total-length field itself. For example, a total of
				// 16 holding one TLV of length 12 gives 4 + 4 + 4 + 4 = 16 and ends the loop after
				// one pass.
				int totalTLVRead = 4;
				
				for(;;) {
					int tlvLength = BufferUtils.byteArrayToInt(data, pos, 4);
					pos+=4;
					totalTLVRead+=4;
					
					// A length under eight cannot hold its own length and id fields, and the
					// second test catches a TLV that would run past the array; either one ends the
					// scan.
					if (tlvLength < 8 || (long)pos + tlvLength - 4 > data.length)
						break;
					
					System.arraycopy(data, pos, idBytes, 0, 4);
					pos+=4;
					totalTLVRead+=4;
					
					String idString = new String(idBytes);
					if (idString.equals(Base64.substring("", 21 * 5))) {
						// Only this id is read, from the four bytes after it; any other TLV is
						// skipped by its length.
						hEntry.timecodeOffset = BufferUtils.byteArrayToInt(data, pos, 4);
					}
					
					totalTLVRead+=(tlvLength-8);
					pos+=(tlvLength-8);					
					
					if (totalTLVRead >= totalTLVLength)
						break;
				}
				
			}
			
			
			for(int i=0;i<dataCount;i++)
			{
				QTHintDataEntry dEntry = hEntry.dataEntries[i];
				
				dEntry.dataSource = data[pos];
				pos++;
				
				switch (dEntry.dataSource) {
					case QTHintEntry.DATAMODE_NOOP: // no data
						break;
					case QTHintEntry.DATAMODE_IMMEDIATE: // immediate
						// The size byte is clamped to 0 through 14, yet fourteen bytes are always
						// consumed, so each immediate record takes 16 bytes counting its mode
						// byte.
						dEntry.dataSize = (int)BufferUtils.byteArrayToShort(data, pos, 1);
						if (dEntry.dataSize < 0)
							dEntry.dataSize = 0;
						else if (dEntry.dataSize > dEntry.data.length)
							dEntry.dataSize = dEntry.data.length;
						pos+=1;
						System.arraycopy(data, pos, dEntry.data, 0, 14);
						pos+=14;
						break;
					case QTHintEntry.DATAMODE_SAMPLE: // sample data
						// Sample records also take 16 bytes: mode, track reference, 2-byte length,
						// 4-byte sample number, 4-byte offset and two 2-byte block fields.
						dEntry.trackRefIndex = data[pos];
						pos++;
						
						dEntry.length = BufferUtils.byteArrayToInt(data, pos, 2);
						pos+=2;
						
						dEntry.sampleNumber = BufferUtils.byteArrayToInt(data, pos, 4);
						pos+=4;
				        // A stored 1 becomes 0, while a stored 0 stays 0 instead of becoming -1.
				        if (dEntry.sampleNumber>0)
				        	dEntry.sampleNumber -= 1; // convert to zero-based index
				                
						dEntry.offset = BufferUtils.byteArrayToInt(data, pos, 4);
						pos+=4;
						                
						dEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data, pos, 2);
						pos+=2;
						                
						dEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data, pos, 2);
						pos+=2;
						break;
					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION: // sample description
						// Sample description records take 16 bytes too: mode, track reference,
						// 2-byte length and three 4-byte fields.
						dEntry.trackRefIndex = data[pos];
						pos++;
						
						dEntry.length = BufferUtils.byteArrayToInt(data, pos, 2);
						pos+=2;
						
						dEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
						pos+=4;
						                
						dEntry.offset = BufferUtils.byteArrayToInt(data, pos, 4);
						pos+=4;
						                
						dEntry.reserved = BufferUtils.byteArrayToInt(data, pos, 4);
						pos+=4;
						break;
					// An unknown mode consumes only its mode byte, so the next record is read from
					// the following byte.
					default:
						break;
				}
			}
        }
    }

	@Override	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.regionMatches(805 / 241, "")+entryCount+"\n");
		for(int i=0;i<entryCount;i++) {
			sb.append(Base64.substring("", 780 / 225)+i+"\n");
			sb.append(hintEntries[i].toString());
		}
		return sb.toString();
	}


}
