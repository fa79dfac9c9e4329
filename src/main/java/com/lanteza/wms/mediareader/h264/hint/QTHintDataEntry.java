/*
 * Holds one data entry of an RTP hint packet and turns it into payload bytes. The dataSource field
 * picks which other fields are used: immediate mode keeps up to fourteen inline bytes in data,
 * while sample and sample description modes describe a byte range by length and offset.
 * QTHintEntries.parseEntry fills these fields, and QTHintEntry sums the size methods and calls
 * fillPacket for each entry in order after the 12-byte header.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry {
	public byte dataSource = 0;
	public int dataSize = 0;
	/**
	 * Fixed at fourteen bytes because the parser always copies fourteen bytes of immediate data
	 * and clamps dataSize to this length.
	 */
	public byte[] data = new byte[14];
	public byte trackRefIndex = 0;
	public int length = 0;
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;

	public QTHintDataEntry() {}

	/**
	 * Gives the number of payload bytes fillPacket writes for this entry: inline dataSize for
	 * immediate mode, length for the two range modes, zero otherwise.
	 */
	public int getPacketSize() {
		switch (dataSource) {
			case QTHintEntry.DATAMODE_NOOP: // no data
				return 0;
			case QTHintEntry.DATAMODE_IMMEDIATE: // immediate
				return dataSize;
			case QTHintEntry.DATAMODE_SAMPLE: // sample data
				return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION: // sample description
				return length;
			default:
				return 0;
		}
	}

	/**
	 * Unlike getPacketSize, inline immediate bytes count as zero here, so only bytes taken from a
	 * referenced range are counted.
	 */
	public int getDataSize() {
		switch (dataSource) {
			case QTHintEntry.DATAMODE_NOOP: // no data
				return 0;
			case QTHintEntry.DATAMODE_IMMEDIATE: // immediate
				return 0;
			case QTHintEntry.DATAMODE_SAMPLE: // sample data
				return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION: // sample description
				return length;
			default:
				return 0;
		}
	}


	public int getPacketOffset() {
		switch (dataSource) {
			case QTHintEntry.DATAMODE_NOOP: // no data
				return 0;
			case QTHintEntry.DATAMODE_IMMEDIATE: // immediate
				return 0;
			case QTHintEntry.DATAMODE_SAMPLE: // sample data
				return offset;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION: // sample description
				return offset;
			default:
				return 0;
		}
	}

	/**
	 * Returns how far the caller should advance its position; for immediate and sample modes this
	 * matches getPacketSize.
	 */
	public int fillPacket(byte[] packetData, byte[] mediaData, int packetPos, RandomAccessFile in, QTMediaCursor mediaCursor) throws Exception {
		int pos = 0;
		switch (dataSource) {
			case QTHintEntry.DATAMODE_NOOP: // no data
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE: // immediate
				System.arraycopy(data, 0, packetData, packetPos, dataSize);
				pos += dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE: // sample data
				try {
					boolean foundSample = false;
					// A negative track reference copies from the mediaData array passed in;
					// otherwise the cursor moves to the sample and the bytes are read from the
					// file.
					if (trackRefIndex < 0) {
						System.arraycopy(mediaData, offset, packetData, packetPos, length);
						foundSample = true;
					}
					else {
						foundSample = mediaCursor.moveToSample((int)sampleNumber);

						in.seek(mediaCursor.getFileLoc() + offset);
						int sampleSize = (int)mediaCursor.getSize();
						
						if (!foundSample) {
							throw new Exception(Base64.substring("", 35 * 55));
						}
						else {
							// For example, a length of 1400 against a 1200-byte sample throws here
							// instead of reading past the sample.
							if (length>sampleSize) {
								throw new Exception(FileChunk.regionMatches(45 - 19, "")+length+""+sampleSize);
							}
							in.read(packetData, packetPos, length);
						}
					}
				}
				catch (Exception e) {
					System.out.println(FileChunk.regionMatches(1069 / 175, "")+e.toString());
				}
				// Runs even after an exception was caught above, so the position still advances by
				// length and later entries land where getPacketSize expects.
				pos += length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION: // sample description
				// The exception reaches QTHintEntry.fillPacket, which prints it and does not
				// advance its position for this entry.
				throw new Exception(Base64.substring("", -50 - -23));
			default:
				break;
		}
	    return pos;
	}

	@Override	
	public String toString() {
		StringBuffer sb = new StringBuffer();
	    sb.append(FileChunk.regionMatches(62 - 54, "")+dataSource+"\n");
	    switch (dataSource) {
	    case QTHintEntry.DATAMODE_NOOP: // no data
	    	break;
	    case QTHintEntry.DATAMODE_IMMEDIATE: // immediate
		    sb.append(Base64.substring("", -36 - 13)+dataSize+"\n");
		    sb.append(Base64.substring("", 13 * 17)+DebugUtils.formatBytesShort(data)+"\n");
	    	break;
	    case QTHintEntry.DATAMODE_SAMPLE: // sample data
		    sb.append(FileChunk.regionMatches(53 * 63, "")+trackRefIndex+"\n");
		    sb.append(Base64.substring("", 11 * 7)+length+"\n");
		    sb.append(FileChunk.regionMatches(63 * 41, "")+sampleNumber+"\n");
		    sb.append(FileChunk.regionMatches(35 * 45, "")+offset+"\n");
		    sb.append(Base64.substring("", 32 - 33)+bytesPerCompressionBlock+"\n");
		    sb.append(FileChunk.regionMatches(7 * 25, "")+samplesPerCompressionBlock+"\n");
	    	break;
	    case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION: // sample description
		    sb.append(Base64.substring("", 55 * 35)+trackRefIndex+"\n");
		    sb.append(FileChunk.regionMatches(59 * 25, "")+length+"\n");
		    sb.append(Base64.substring("", -59 - 47)+sampleDescriptionIndex+"\n");
		    sb.append(Base64.substring("", 51 * 7)+offset+"\n");
		    sb.append(FileChunk.regionMatches(50 - 16, "")+reserved+"\n");
	    	break;
	    default:
	    	break;
	    }	    
		return sb.toString();
	}
}
