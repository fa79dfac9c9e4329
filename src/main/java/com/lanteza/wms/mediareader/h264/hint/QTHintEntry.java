/*
 * Represents one RTP packet described by a hint sample and writes it into a caller's buffer.
 * Parsed header fields feed a 12-byte RTP header in fillPacket, after which each data entry
 * appends its payload in order. getPacketSize returns the number of bytes that layout takes.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry {

	public static final byte DATAMODE_NOOP			= 0; // no data
	public static final byte DATAMODE_IMMEDIATE		= 1; // immediate data
	public static final byte DATAMODE_SAMPLE		= 2; // sample data
	public static final byte DATAMODE_SAMPLEDESCRIPTION	= 3; // sample description data

	/**
	 * Starts with eight reusable entries; only the first dataCount are valid.
	 */
	public QTHintDataEntry dataEntries[] = null;
	public int dataCount = 0;
	
	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	/**
	 * The first two RTP header bytes as stored, with the high bit forced on by the parser.
	 */
	public byte[] headerInfo = new byte[2];
	public int seqNum = 0;
	public byte[] flags = new byte[2];
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;

	
	public QTHintEntry() {
		dataEntries = new QTHintDataEntry[8];
		for(int i=0;i<dataEntries.length;i++)
			dataEntries[i] = new QTHintDataEntry();
	}

	/**
	 * Grows only, keeping existing objects, so entries past dataCount may hold values from earlier
	 * parses.
	 */
	private final void resizeDataEntries() {
		if (dataCount>dataEntries.length) {
			QTHintDataEntry[] newDataEntries = new QTHintDataEntry[dataCount];
			for(int e=0;e<newDataEntries.length;e++) {
				if (e<dataEntries.length)
					newDataEntries[e] = dataEntries[e];
				else
					newDataEntries[e] = new QTHintDataEntry();
			}
			
			dataEntries = newDataEntries;
		}
	}
	
	public void setDataCount(int count) {
		dataCount = count;
		resizeDataEntries();
	}

	public int getPacketSize() {
		// Twelve bytes cover the header fillPacket writes: 2 header bytes, 2 sequence bytes, 4
		// timestamp bytes and 4 SSRC bytes. Two 5-byte immediate entries and one 1000-byte sample
		// entry give 12 + 5 + 5 + 1000 = 1022.
		int size = 12;
		for(int i=0;i<dataCount;i++)
		{
			QTHintDataEntry dEntry = dataEntries[i];
			size+=dEntry.getPacketSize();
		}

		return size;
	}

	/**
	 * Returns zero when no entry has a positive offset, so a real offset of zero looks the same as
	 * none.
	 */
	public int getPacketOffset() {
		
		int offset = 0;
		for(int i=0;i<dataCount;i++)
		{
			QTHintDataEntry dEntry = dataEntries[i];
			int packetOffset = dEntry.getPacketOffset();
			
			// find the first non-zero offset
			if (packetOffset>0) {
				offset = packetOffset;
				break;
			}
		}

		return offset;
	}


	/**
	 * Fields are written most significant byte first, and only the low 32 bits of timestamp are
	 * kept.
	 */
	public void fillPacket(byte[] data, byte[] mdat, int offset, long timestamp, int ssrc, RandomAccessFile fs, QTMediaCursor mediaCursor) {
		int pos = offset;
		System.arraycopy(headerInfo, 0, data, pos, headerInfo.length);
		pos+=headerInfo.length;
		data[pos+0] = (byte)((seqNum >> 8) & 0xFF);
		data[pos+1] = (byte)((seqNum) & 0xFF);
		pos+=2;
		data[pos+0] = (byte)((timestamp >> 24) & 0xFF);
		data[pos+1] = (byte)((timestamp >> 16) & 0xFF);
		data[pos+2] = (byte)((timestamp >> 8) & 0xFF);
		data[pos+3] = (byte)((timestamp >> 0) & 0xFF);
		pos+=4;
		data[pos+0] = (byte)((ssrc >> 24) & 0xFF);
		data[pos+1] = (byte)((ssrc >> 16) & 0xFF);
		data[pos+2] = (byte)((ssrc >> 8) & 0xFF);
		data[pos+3] = (byte)((ssrc) & 0xFF);
		pos+=4;
		for(int i=0;i<dataCount;i++) {
			QTHintDataEntry entry = dataEntries[i];
			try {
				// If an entry throws, the message is printed and pos does not move, so the next
				// entry writes where this one would have started.
				int size = entry.fillPacket(data, mdat, pos, fs, mediaCursor);
				pos+=size;
			} catch (Exception e) {
				System.out.println(FileChunk.regionMatches(27 - 43, "")+e.toString());
			}
		}
	}    

	@Override	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.substring("", 60 + 93)+relativeTransmissionTime+"\n");
		sb.append(Base64.substring("", 446 / 109)+DebugUtils.formatBytesShort(headerInfo)+"\n");
		sb.append(FileChunk.regionMatches(88 + 62, "")+seqNum+"\n");
		sb.append(Base64.substring("", 637 / 144)+DebugUtils.formatBytesShort(flags)+"\n");
		sb.append(FileChunk.regionMatches(17 - 9, "")+hasTLV+"\n");
		sb.append(Base64.substring("", -46 - 23)+isBFrame+"\n");
		sb.append(Base64.substring("", 39 * 59)+isRFrame+"\n");
		sb.append(Base64.substring("", 629 / 131)+timecodeOffset+"\n");
		sb.append(FileChunk.regionMatches(-33 - -14, "")+dataCount+"\n");
		for(int i=0;i<dataCount;i++) {
	    	sb.append(FileChunk.regionMatches(113 - 111, "")+i+"\n");
			QTHintDataEntry dEntry = dataEntries[i];
			sb.append(dEntry.toString());
		}
		return sb.toString();
	}

}
