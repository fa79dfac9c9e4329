/*
 * Models a DVR manifest entry that carries an optional chunk artifact and a raw byte payload, and
 * writes itself out in two forms. serialize emits a fixed-order binary record for a
 * DataOutputStream. getManifestRepresentation builds a text line from the parent's common prefix,
 * the stop time, the artifact text and the encoded payload.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry {
	private static final Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;

	protected DvrChunkArtifact artifact = null;
	protected byte data[] = null;

	public DvrChunkArtifact getDvrArtifact() {
		return artifact;
	}
	
	public DvrManifestOnMetadataEntry(int index, long dvrStart, long packetTimecode, long utcTimecode, DvrChunkArtifact artifact, byte[] data) {
		// Type code 0 is what serialize later writes as the entry's type field; dvrStart fills two
		// of the parent's arguments.
		super(0, index, dvrStart, dvrStart, packetTimecode, utcTimecode);
		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
	
	@Override
	public void serialize(DataOutputStream stream) {
		try {
			// Leading byte 2, then type, index and three longs; a reader must consume the fields
			// in exactly this order.
			stream.writeByte(2);
			stream.writeInt(this.type);
			stream.writeInt(this.index);
			stream.writeLong(this.dvrStart);
			stream.writeLong(this.packetTime);
			stream.writeLong(this.utcTime);

			if (artifact != null) {
				// writeBytes emits one byte per char, so the char count written first equals the
				// number of bytes that follow.
				stream.writeInt(artifact.container.length());
				stream.writeBytes(artifact.container);

				stream.writeInt(artifact.artifact.length());
				stream.writeBytes(artifact.artifact);
				stream.writeInt(artifact.size);
			} else {
				// With no artifact, three zero ints stand in for two empty strings and a zero
				// size, so the record keeps the same field sequence.
				stream.writeInt(0);
				stream.writeInt(0);
				stream.writeInt(0);
			}
			
			// A null payload and an empty payload both serialize as length 0, so a reader cannot
			// tell them apart.
			if(data!=null && data.length>0)
			{
				stream.writeInt(data.length);
				stream.write(data);
			}
			else
				stream.writeInt(0);
		} catch (Exception e) {
			// Failures are logged and swallowed, so the stream may be left holding a partially
			// written record.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.regionMatches(324 / 102, "")
					+ e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation() {
		String manifest_str = String.format(FileChunk.regionMatches(732 / 172, ""),
				Base64.substring("", 51 - 16),
				this.dvrStop);
		
		// Empty when no artifact is attached, so nothing extra is inserted.
		String extended_str = getArtifactsTextRepresentation();
		String extended_data_str = String.format(FileChunk.regionMatches(-33 - 23, ""),
				FileChunk.regionMatches(-44 - 30, ""),
				encodeBytes(this.data)
				);
		return getCommonInitialTextRepString() + manifest_str + extended_str + extended_data_str + Base64.substring("", 932 / 236);
	}

	protected String getArtifactsTextRepresentation() {
		String extended_str = "";
		if (artifact != null) {
			extended_str = String.format(FileChunk.regionMatches(622 / 156, ""),
					FileChunk.regionMatches(-22 + 54, ""),
					artifact.size,
					FileChunk.regionMatches(76 - 38, ""),
					artifact.artifact);
		}
		return extended_str;
	}
	
	@Override
	public String toString() {
		return String.format(Base64.substring("", 52 - -41), 
				 FileChunk.regionMatches(25 * 31, ""), type, index, DebugUtils.formatMilliseconds(dvrStart), artifact, data.length);
	}
}
