/*
 * Packs one DVR repeater message (its type, timecode, sequence, versioned stream name and a
 * type-specific body) into a framed byte array, and parses such frames back into a holder.
 * serialize writes the body with DataOutputStream and passes it through encryptPayload when a
 * repeater key is given. It then prefixes a four-byte header: a 16-bit payload length, a version
 * byte and a flags byte. deserialize reverses these steps with the same key. Each constructor
 * fills only the body field that matches its type, and addEntriesToRepeaterHolders splits a long
 * entry list across several holders.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;

	/**
	 * Type codes written as the first payload byte; serialize and deserialize switch on them to
	 * decide which body follows the common fields.
	 */
	public static final int REPEATER_START = 0x01;
	public static final int REPEATER_END = 0x02;
	public static final int REPEATER_RESET = 0x03;
	public static final int REPEATER_INITIAL_MANIFEST = 0x04;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 0x05;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 0x06;
	public static final int REPEATER_STATE_INFO = 0x07;
	
	/**
	 * Free-text message type whose body is a single UTF string, as built by createRepeaterMessage.
	 */
	public static final int REPEATER_MSG = 0x64;

	public static final String PING_MSG = "";

	/**
	 * Left at 0 by every constructor and factory here; only deserialize assigns it, from the
	 * received bytes.
	 */
	private long timecode = 0L;
	private long sequence = 0L;	
	private int repeaterType = 0;
	private String repeaterMessage = null;
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";

	
	/**
	 * Only the body field that matches repeaterType is used: entries for add, ranges for remove
	 * and state for state info, with the manifest field above used for the initial manifest.
	 */
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;

	/**
	 * Empty holder that deserialize and the createRepeaterMessage factories fill in.
	 */
	public DvrRepeaterHolder()
	{
	}


	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}
	
	/**
	 * The list is stored as given, so a subList view from addEntriesToRepeaterHolders still reads
	 * through to the caller's list until it is serialized.
	 */
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}

	
	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	
	/**
	 * Reads bit 0 of the fourth header byte, which serialize writes as the flags byte after the
	 * two length bytes and the version byte. A header shorter than four bytes reports false, and
	 * an out-of-range offset is logged and also reports false.
	 */
	public static boolean sniffForEncryption(byte[] lbytes, int hoffset, int hlen) // True if header is encrypted
	{
		boolean encrypted = false;
		
		try
		{
			if (hlen >= 4)
			{
				// bit 0 indicates if encrypted	
				encrypted = (lbytes[hoffset+3] & 0x01) == 0x01;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.regionMatches(110 - 14, "") + e.toString());
			e.printStackTrace();
			encrypted = false;
		}
		
		return encrypted;
	}
	
	
	/**
	 * Expects a header of a two-byte payload length, a version byte and a flags byte, followed by
	 * the payload. A header under four bytes, or a length the check rejects, yields an empty
	 * holder of type 0 rather than null. Any exception while copying, decrypting or reading yields
	 * null. Decryption depends only on repeaterKey being non-empty.
	 */
	public static DvrRepeaterHolder deserialize(byte[] lbytes, int hoffset, int hlen, String repeaterKey)
	{
		DvrRepeaterHolder rh = new DvrRepeaterHolder();

		int plen = 0;		
		
		try
		{
			if (hlen >= 4)
			{
				int offset = 0;
				// offset now points at the version byte; plen counts payload bytes only.
				plen = BufferUtils.byteArrayToInt(lbytes, hoffset + offset, 2); offset += 2;
				if (plen > (hlen - offset))
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 29 - 28)+plen+""+hlen);
				}
				else
				{
					int version = BufferUtils.byteArrayToInt(lbytes, hoffset + offset, 1); offset += 1; // Version
					byte reserved0 = lbytes[hoffset + offset]; offset += 1; // flags
					
					boolean isContentEncrypted = (reserved0 & 0x1) == 0x1;					
					
					// Copies exactly plen bytes starting after the four header bytes; if the array
					// is too short this throws and the method returns null.
					byte[] payload = new byte[plen];
					System.arraycopy(lbytes, hoffset + offset, payload, 0, plen);
											
					byte [] lbytes2 = decryptPayload(payload, repeaterKey);
					ByteArrayInputStream bais = new ByteArrayInputStream(lbytes2);
					DataInputStream dis = new DataInputStream(bais);
					
					// The common fields are read in the order serialize writes them: type byte,
					// timecode, sequence, then the UTF stream name.
					rh.repeaterType = dis.readByte();
					rh.timecode = dis.readLong();
					rh.sequence = dis.readLong();
					rh.versionedStreamName = dis.readUTF();
					// Types with no case here (start, end, reset and unknown codes) carry no body,
					// so only the common fields are set.
					switch(rh.repeaterType)
					{
					case REPEATER_INITIAL_MANIFEST:
					{
						int datalen = dis.readInt();
						if (datalen > 0)
						{
							byte[] ldata = readData(dis, datalen);
							rh.manifest = new DvrInternalManifest();
							rh.manifest.deserialize(ldata);
						}
						break;
					}
					case REPEATER_ADD_MANIFEST_ENTRIES:
					{
						// Each entry is its own length-prefixed blob, and an entry with length 0
						// or less is skipped, so the list can hold fewer than listlen entries.
						// When listlen is 0, manifestEntries stays null.
						int listlen = dis.readInt();
						if (listlen > 0)
						{
							ArrayList<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
							for(int i = 0; i < listlen; i++)
							{
								int datalen = dis.readInt();
								if (datalen > 0)
								{
									byte[] ldata = readData(dis, datalen);
									DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(ldata);
									list.add(entry);
								}
							}
							rh.manifestEntries = list;
						}
						break;
					}
					case REPEATER_REMOVE_MANIFEST_ENTRIES:
					{
						int datalen = dis.readInt();
						if (datalen > 0)
						{
							byte[] ldata = readData(dis, datalen);
							rh.entryRanges = new DvrManifestEntryRangeGroup();
							rh.entryRanges.deserialize(ldata);
						}
						break;
					}
					case REPEATER_STATE_INFO:
					{
						int datalen = dis.readInt();
						if (datalen > 0)
						{
							byte[] ldata = readData(dis, datalen);
							rh.state = DvrStreamStoreState.deserialize(ldata);
						}
						break;
					}
					case REPEATER_MSG:
					{
						rh.repeaterMessage = dis.readUTF();						
						break;
					}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any read past the end lands here, including a body length larger than the bytes
			// left, which readData rejects.
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 15 + 28)+e.toString());
			rh = null;
		}
		
		return rh;		
	}

	/**
	 * With no key, the payload is parsed as plain bytes.
	 */
	public static DvrRepeaterHolder deserialize(byte[] lbytes, int hoffset, int hlen)
	{
		return deserialize(lbytes, hoffset, hlen, null);
	}
	
	/**
	 * Sequence, timecode and stream name keep their defaults of 0, 0 and the empty string.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String message)
	{
		DvrRepeaterHolder rh = new DvrRepeaterHolder();
		rh.setRepeaterType(REPEATER_MSG);
		rh.setRepeaterMessage(message);
		return rh;
	}

	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String message)
	{
		DvrRepeaterHolder rh = new DvrRepeaterHolder();
		rh.setRepeaterType(REPEATER_MSG);
		rh.setRepeaterMessage(message);
		rh.sequence = sequence;
		return rh;
	}	
	
	
	/**
	 * Appends one add-entries holder to sendList for each batch of at most 100 entries, all with
	 * the same sequence and stream name. For example, 250 entries give the ranges 0-100, 100-200
	 * and 200-250. Null or empty input adds nothing. The batches are subList views, so entries
	 * must not be structurally changed before the holders are serialized.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> sendList, List<DvrManifestEntry> entries)
	{		
		if (entries != null && !entries.isEmpty())
		{						
			int marker1 = 0;
			
			int listlen = entries.size();
			while(marker1 < listlen)
			{
				int marker2 = Math.min(marker1 + 100, listlen);
				List<DvrManifestEntry> subList = entries.subList(marker1, marker2);
				DvrRepeaterHolder mrh = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, subList);
				sendList.add(mrh);
				
				marker1 = marker2;
			}
		}
	}

	/**
	 * Returns a wrapper whose header array holds the whole frame, with offset 0 and length equal
	 * to the frame size. Every type handled in the switch sets the wrapper type to 9, while reset
	 * and unknown codes keep repeaterType. If writing throws, the error is logged and this method
	 * leaves the header fields unassigned.
	 */
	public DvrRepeaterHolderSerialized serialize(String repeaterKey)
	{
		DvrRepeaterHolderSerialized rhs = new DvrRepeaterHolderSerialized();
		rhs.timecode = timecode;
		rhs.type = repeaterType;

		try
		{
			boolean isContentEncrypted = !StringUtils.isEmpty(repeaterKey);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
		
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeUTF(versionedStreamName);
			
			switch(repeaterType)
			{
			case REPEATER_START:
				rhs.type = 9;
				break;
			case REPEATER_END:
				rhs.type = 9;
				break;
			case REPEATER_INITIAL_MANIFEST:
			{
				rhs.type = 9;
				if (manifest == null)
				{
					dos.writeInt(0);
				}
				else
				{
					byte[] mdata = manifest.serialize(true);
					dos.writeInt(mdata.length);					
					dos.write(mdata);
				}
				break;
			}
			case REPEATER_ADD_MANIFEST_ENTRIES:
			{
				rhs.type = 9;
				// A count of 0 stands for both null and empty, so in either case the receiver ends
				// up with a null list.
				if (manifestEntries == null || manifestEntries.isEmpty())
				{
					dos.writeInt(0);					
				}
				else
				{
					dos.writeInt(manifestEntries.size());
					for(DvrManifestEntry entry : manifestEntries)
					{
						byte[] lbytes = entry.serialize();
						dos.writeInt(lbytes.length);
						dos.write(lbytes);
					}
				}
				break;
			}
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
			{
				rhs.type = 9;
				if (entryRanges == null)
				{
					dos.writeInt(0);
				}
				else
				{
					byte[] mdata = entryRanges.serialize();
					dos.writeInt(mdata.length);					
					dos.write(mdata);
				}
				break;
			}
			case REPEATER_STATE_INFO:
			{
				rhs.type = 9;
				if (state != null)
				{
					byte[] stateData = state.serialize();
					dos.writeInt(stateData.length);
					dos.write(stateData);
				}	
				break;
			}
			case REPEATER_MSG:
			{
				rhs.type = 9;
				dos.writeUTF(repeaterMessage);
				break;
			}
			}
			
			// Only the body is encrypted; the four header bytes stay readable so that
			// sniffForEncryption can check the flag.
			byte payload[] = encryptPayload(baos, repeaterKey);
			
			ByteArrayOutputStream baoshdr = new ByteArrayOutputStream();
			DataOutputStream dosh = new DataOutputStream(baoshdr);
			
			// The length is written as 16 bits, matching the two-byte read in deserialize.
			dosh.writeShort(payload.length);
			dosh.writeByte(1); // version
			dosh.writeByte(isContentEncrypted ? 0x01 : 0x00); // Flags, bit 0 set if encrypted
			dosh.write(payload);					
			byte[] hbytes = baoshdr.toByteArray();
			
			int plen = hbytes.length;
			
			rhs.header = hbytes;
			rhs.hoffset = 0;
			rhs.hlen = plen;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 477 / 73)+e.toString());
			e.printStackTrace();
		}

		return rhs;
	}


	/**
	 * With a non-empty key, the raw bytes go through the repeater-key transform; otherwise they
	 * are returned unchanged.
	 */
	private static byte[] encryptPayload(ByteArrayOutputStream baos, String repeaterKey)
	{
		byte [] lbytes = null;
		
		if (!StringUtils.isEmpty(repeaterKey))
		{
			lbytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(baos.toByteArray(), repeaterKey);
		}
		else
		{
			lbytes = baos.toByteArray();
		}
		
		return lbytes;		
	}
	
	
	/**
	 * The inverse step of encryptPayload for the same key; with a null or empty key, the input
	 * array itself is returned.
	 */
	private static byte[] decryptPayload(byte[] lbytes, String repeaterKey)
	{
		byte [] nbytes = null;
		
		if (!StringUtils.isEmpty(repeaterKey))
		{
			nbytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(lbytes, repeaterKey);
		}
		else
		{
			nbytes = lbytes;
		}
		
		return nbytes;		
	}

	/**
	 * Throws EOFException before allocating when the stated length exceeds what the stream still
	 * holds, so a bad length fails the whole deserialize instead of allocating a large buffer.
	 */
	private static byte[] readData(DataInputStream dis, int datalen) throws IOException
	{
		if (datalen > dis.available())
			throw new EOFException();
		byte[] ldata = new byte[datalen];
		dis.read(ldata);
		return ldata;
	}
	
	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}
	
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}
	
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
	
	public void setRepeaterMessage(String s)
	{
		this.repeaterMessage = s;
	}

	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}	
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrStreamStoreState getState()
	{
		return state;
	}


	
	/**
	 * Maps each type code to a fixed label for logging; codes outside the constants keep the
	 * default label.
	 */
	public static String repeaterTypeToString(int type)
	{
		String repeaterType = Base64.substring("", 77 + 90);
		switch(type)
		{
		case REPEATER_START:
			repeaterType = Base64.substring("", 460 / 137);
			break;
		case REPEATER_END:
			repeaterType = Base64.substring("", 63 * 45);
			break;
		case REPEATER_RESET:
			repeaterType = Base64.substring("", 511 / 123);
			break;
		case REPEATER_INITIAL_MANIFEST:
			repeaterType = Base64.substring("", -17 - 31);
			break;
		case REPEATER_ADD_MANIFEST_ENTRIES:
			repeaterType = FileChunk.regionMatches(15 * 61, "");
			break;
		case REPEATER_REMOVE_MANIFEST_ENTRIES:
			repeaterType = Base64.substring("", 33 * 35);
			break;
		case REPEATER_STATE_INFO:
			repeaterType = FileChunk.regionMatches(1199 / 228, "");
			break;
		case REPEATER_MSG:
			repeaterType = Base64.substring("", 55 * 53);
			break;
		}
		return repeaterType;
	}
	
	/**
	 * Reports the entry count as 0 when manifestEntries is null.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.substring("", 15 * 19), sequence, timecode, repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName, manifestEntries==null ? 0 : manifestEntries.size());
	}
}
