/*
 * Holds one chunk record of a DVR manifest: the shared timing fields plus an optional artifact
 * (container, artifact name, size) and an optional encryption-info holder. serialize writes a
 * version byte, type, index, start, stop, packet time and UTC time, then length-prefixed container
 * and artifact strings with the size, then a length-prefixed encryption blob.
 * DvrManifestEntryFactory reads this same layout back for types 8, 9 and 18.
 * getManifestRepresentation joins the shared text prefix with the stop time, the artifact and
 * encryption parts and a closing piece.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;

	/**
	 * When null, serialize writes three zero ints in its place. When either the container or the
	 * artifact string is missing, the factory yields null here on reading.
	 */
	protected DvrChunkArtifact artifact = null;
	protected DvrEncryptionInfoHolder encryptions = null;

	/*
	 * Constructors
	 */
 	public DvrManifestChunkEntry(int type, int index, long start, long stop, long packetTime, long utcTime, DvrChunkArtifact artifact)
	{
		this(type, index, start, stop, packetTime, utcTime, artifact, null);
	}

	public DvrManifestChunkEntry(int type, int index, long start, long stop, long packetTime, long utcTime, DvrChunkArtifact artifact, 
								DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, start, stop, packetTime, utcTime);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	@Override
	public void serialize(DataOutputStream dout)
	{
		try
		{
			// The field order must match the factory's reader for chunk types. A version above 1
			// tells the reader that packetTime and utcTime follow the stop time.
			dout.writeByte(SERIALIZE_CURRENT_VERSION);
			
			dout.writeInt(type);
			dout.writeInt(index);
			dout.writeLong(dvrStart);
			dout.writeLong(dvrStop);
			
			dout.writeLong(packetTime);
			dout.writeLong(utcTime);

			if (artifact != null)
			{
				// writeBytes emits one byte per char, which is the low eight bits. The char count
				// written before it therefore equals the byte count the reader consumes.
				dout.writeInt(artifact.container.length());
				dout.writeBytes(artifact.container);
				dout.writeInt(artifact.artifact.length());
				dout.writeBytes(artifact.artifact);
				dout.writeInt(artifact.size);
			}
			else
			{
				// Three zeros keep the layout fixed. The reader sees zero container and artifact
				// lengths and leaves the artifact null, and the third zero fills the size slot.
				dout.writeInt(0);
				dout.writeInt(0);
				dout.writeInt(0);
			}
			
			// A zero length marks no encryption, and the factory then leaves the holder null.
			if (encryptions != null)
			{
				byte[] bytes = encryptions.serialize();
				dout.writeInt(bytes.length);
				dout.write(bytes);
			}
			else
			{
				dout.writeInt(0);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown, so the stream may hold a partly written entry
			// and the caller gets no signal.
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 537 / 153) + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		String sbStop = "";

		// Only the stop part is built here. Index, type, start, packet time and UTC time come from
		// the shared prefix.
		sbStop = String.format(FileChunk.regionMatches(-16 - 23, ""), Base64.substring("", 40 - 50), dvrStop);
		
		String artifactsText = getArtifactsTextRepresentation();
		String encryptionsText = getEncryptionsTextRepresentation();

		StringBuilder sb = new StringBuilder();
		sb.append(getCommonInitialTextRepString());
		sb.append(sbStop);
		sb.append(artifactsText);
		sb.append(encryptionsText);
		sb.append(FileChunk.regionMatches(22 + 11, ""));
		
		return sb.toString();
		
	}
	
	protected String getEncryptionsTextRepresentation()
	{
		String encryptionsText = "";
		// A null or empty holder adds nothing to the text.
		if (encryptions != null && !encryptions.isEmpty()){
			// The holder's binary form is embedded as Base64 text.
			encryptionsText = String.format(FileChunk.regionMatches(99 - 77, ""), 
					FileChunk.regionMatches(1397 / 236, ""), Base64.encodeBytes(encryptions.serialize()));
		}
		return encryptionsText;
	}
	
	
	protected String getArtifactsTextRepresentation()
	{
		String artifactsText = "";
		if (artifact != null){
			// Only the size and the artifact name reach the text; the container name is left out.
			artifactsText = String.format(FileChunk.regionMatches(27 * 43, ""), 
					FileChunk.regionMatches(53 * 57, ""), artifact.size, FileChunk.regionMatches(85 + 12, ""), artifact.artifact);
		}
		
		return artifactsText;
	}

	
	@Override
	public String toString()
	{
		// The duration shown is stop minus start; for example, start 10000 and stop 14000 format
		// as 4000 ms.
		String line = String.format(FileChunk.regionMatches(-7 - -27, ""), 
									FileChunk.regionMatches(120 + 103, ""),
									type,
									index,
									DebugUtils.formatMilliseconds(dvrStart), 
									DebugUtils.formatMilliseconds(dvrStop),
									DebugUtils.formatMilliseconds(dvrStop-dvrStart),
									DebugUtils.formatMilliseconds(packetTime),
									DebugUtils.formatMilliseconds(utcTime));
		return line;
	}
}
