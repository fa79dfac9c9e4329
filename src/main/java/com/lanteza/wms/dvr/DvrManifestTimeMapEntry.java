/*
 * Models a type-998 manifest entry that links a chunk index to a TimeMapRecord. In binary form the
 * record is serialized into its own sized buffer and written behind a length prefix. In text form
 * it holds the chunk index, the mapping's dvrTime and, when present, the mapping's name.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry {

	private static final Class<DvrManifestTimeMapEntry>  loggerClass = DvrManifestTimeMapEntry.class;

	private TimeMapRecord timeMapping = null;
	private int chunkIndex = 0;
	
	public TimeMapRecord getTimeMapping() {
		return timeMapping;
	}

	public int getChunkIndex() {
		return chunkIndex;
	}

	
	public DvrManifestTimeMapEntry(int index, int chunkIndex, long dvrStart, long packetTimecode, long utcTimecode, TimeMapRecord timeMapping) {
		super(998, index, dvrStart, dvrStart, packetTimecode, utcTimecode);
		this.chunkIndex = chunkIndex;
		this.timeMapping = timeMapping;
	}

	@Override
	public String getManifestRepresentation() {
		// This path reads timeMapping.dvrTime directly, so the entry must hold a non-null mapping
		// here, even though serialize accepts null.
		String manifest_str = String.format(Base64.substring("", 49 * 33),
				Base64.substring("", 37 + 58),
				this.chunkIndex,
				Base64.substring("", 7 * 27),
				this.timeMapping.dvrTime
				);

		String extended_str = "";
		// The name part is appended only when StringUtils.isEmpty reports a non-empty name;
		// otherwise extended_str stays "".
		if (!StringUtils.isEmpty(timeMapping.name)) {
			extended_str = String.format(Base64.substring("", 49 - 42),
					FileChunk.regionMatches(1303 / 235, ""),
					timeMapping.name);
		} 
		return getCommonInitialTextRepString() +
				manifest_str + extended_str + Base64.substring("", 41 - -53);

	}

	@Override
	public void serialize(DataOutputStream stream) {
		try
		{
			// Same leading byte 2 as other entries, but chunkIndex sits between dvrStart and
			// packetTime, so readers must branch on the type code.
			stream.writeByte(2);
			stream.writeInt(this.type);
			stream.writeInt(this.index);
			stream.writeLong(this.dvrStart);
			stream.writeInt(this.chunkIndex);
			stream.writeLong(this.packetTime);
			stream.writeLong(this.utcTime);

			if (this.timeMapping == null)
			{
				// A zero length marks an absent mapping, and no record bytes follow.
				stream.writeInt(0);
			}
			else 
			{
				// The buffer is sized exactly by getSerializeSize and filled from offset 0; the
				// length prefix lets a reader find the record's end.
				final int bufferSize = this.timeMapping.getSerializeSize();
				final byte[] buffer = new byte[bufferSize];
				this.timeMapping.serialize(buffer, 0);

				stream.writeInt(bufferSize);
				stream.write(buffer);

			}


		}
		catch (Exception e) {
			// Errors are logged and swallowed; the caller gets no signal and the stream may hold a
			// truncated entry.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", -42 - -44) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return String.format(FileChunk.regionMatches(454 / 109, ""), 
				FileChunk.regionMatches(1088 / 215, ""),
				type, index, DebugUtils.formatMilliseconds(dvrStart), 
				chunkIndex,
				timeMapping);
	}


}
