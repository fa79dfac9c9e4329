/*
 * Reads and writes tag frames that each have a 10-byte header (4-byte id, 4-byte body size, 2-byte
 * flags) followed by a body whose layout depends on the frame kind. deserializeFrame parses the
 * header, uses the id string to choose a concrete subclass, and hands the body range to that
 * subclass's deserializeBody. serialize writes the header and then calls serializeBody. The size
 * field in the header comes from getBodySize, so every subclass must make getBodySize return
 * exactly the byte count its serializeBody writes. The static string helpers read and write
 * zero-terminated strings inside those bodies.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Base type for all frame kinds: it holds the id and flags, and subclasses supply the body format
 * through the three abstract methods.
 */
public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * Bytes before the body: 4 for the id, 4 for the size and 2 for the flags, matching the steps
	 * in serialize and deserializeFrame.
	 */
	public static final int HEADERSIZE = 10;

	/**
	 * Encoding codes written as the first body byte by frames that carry text, such as the comment
	 * frame.
	 */
	public static final int TEXTENCODING_ISO_8859_1 = 0;
	public static final int TEXTENCODING_UTF16 = 1;
	public static final int TEXTENCODING_UTF16BE = 2;
	public static final int TEXTENCODING_UTF8 = 3;

	public static final String TAG_UNKN = "UNKN";
	public static final String TAG_PRIV = "PRIV";
	public static final String TAG_APIC = "APIC";
	public static final String TAG_LINK = "LINK";
	public static final String TAG_SYLT = "SYLT";
	public static final String TAG_RBUF = "RBUF";
	public static final String TAG_TALB = "TALB";
	public static final String TAG_TBPM = "";
	public static final String TAG_TCOM = "TCOM";
	public static final String TAG_TCON = "TCON";
	public static final String TAG_TCOP = "TCOP";
	public static final String TAG_TDEN = "TDEN";
	public static final String TAG_TDLY = "TDLY";
	public static final String TAG_TDOR = "TDOR";
	public static final String TAG_TDRC = "";
	public static final String TAG_TDRL = "";
	public static final String TAG_TDTG = "";
	public static final String TAG_TENC = "TENC";
	public static final String TAG_TEXT = "TEXT";
	public static final String TAG_TFLT = "";
	public static final String TAG_TIPL = "TIPL";
	public static final String TAG_TIT1 = "";
	public static final String TAG_TIT2 = "";
	public static final String TAG_TIT3 = "";
	public static final String TAG_TKEY = "TKEY";
	public static final String TAG_TLAN = "TLAN";
	public static final String TAG_TLEN = "TLEN";
	public static final String TAG_TMCL = "";
	public static final String TAG_TMED = "TMED";
	public static final String TAG_TMOO = "TMOO";
	public static final String TAG_TOAL = "TOAL";
	public static final String TAG_TOFN = "";
	public static final String TAG_TOLY = "TOLY";
	public static final String TAG_TOPE = "TOPE";
	public static final String TAG_TOWN = "TOWN";
	public static final String TAG_TPE1 = "";
	public static final String TAG_TPE2 = "";
	public static final String TAG_TPE3 = "";
	public static final String TAG_TPE4 = "";
	public static final String TAG_TPOS = "TPOS";
	public static final String TAG_TPRO = "TPRO";
	public static final String TAG_TPUB = "TPUB";
	public static final String TAG_TRCK = "";
	public static final String TAG_TRSN = "";
	public static final String TAG_TRSO = "TRSO";
	public static final String TAG_TSOA = "TSOA";
	public static final String TAG_TSOP = "TSOP";
	public static final String TAG_TSOT = "TSOT";
	public static final String TAG_TSRC = "";
	public static final String TAG_TSSE = "TSSE";
	public static final String TAG_TSST = "";

	public static final String[] TAGS_TEXTINFORMATION = new String[]{
		FileChunk.regionMatches(44 - 28, ""),
		Base64.substring("", 25 * 39),
		FileChunk.regionMatches(1004 / 207, ""),
		FileChunk.regionMatches(63 * 5, ""),
		FileChunk.regionMatches(72 - 19, ""),
		FileChunk.regionMatches(40 - -59, ""),
		FileChunk.regionMatches(79 + 70, ""),
		FileChunk.regionMatches(49 * 57, ""),
		Base64.substring("", 36 - -19),
		FileChunk.regionMatches(6 - 36, ""),
		Base64.substring("", 19 * 3),
		FileChunk.regionMatches(466 / 89, ""),
		FileChunk.regionMatches(455 / 75, ""),
		FileChunk.regionMatches(-42 + 90, ""),
		Base64.substring("", 152 / 50),
		FileChunk.regionMatches(-34 + 44, ""),
		FileChunk.regionMatches(16 - 34, ""),
		FileChunk.regionMatches(-29 - -13, ""),
		FileChunk.regionMatches(3 * 49, ""),
		FileChunk.regionMatches(60 - 27, ""),
		FileChunk.regionMatches(59 * 37, ""),
		Base64.substring("", 77 - 43),
		Base64.substring("", -7 - 56),
		FileChunk.regionMatches(8 + 103, ""),
		Base64.substring("", -5 - -51),
		Base64.substring("", -13 - 21),
		FileChunk.regionMatches(63 * 13, ""),
		FileChunk.regionMatches(117 - 110, ""),
		Base64.substring("", 40 - 6),
		Base64.substring("", 41 * 49),
		Base64.substring("", 1437 / 223),
		Base64.substring("", 57 + 37),
		FileChunk.regionMatches(-28 - 4, ""),
		FileChunk.regionMatches(428 / 103, "PUIT"),
		FileChunk.regionMatches(865 / 154, ""),
		Base64.substring("", 58 + 124),
		Base64.substring("", 1633 / 242),
		FileChunk.regionMatches(41 * 41, ""),
		FileChunk.regionMatches(53 * 17, ""),
		Base64.substring("", 8 + 31),
		Base64.substring("", 90 + 64),
		Base64.substring("", -16 - 15),
		FileChunk.regionMatches(60 - 31, ""),
		Base64.substring("", 29 * 45),
		FileChunk.regionMatches(91 + 44, ""),
	};
	
	public static final String TAG_WCOM = "WCOM";
	public static final String TAG_WCOP = "WCOP";
	public static final String TAG_WOAF = "";
	public static final String TAG_WOAR = "WOAR";
	public static final String TAG_WOAS = "WOAS";
	public static final String TAG_WORS = "WORS";
	public static final String TAG_WPAY = "WPAY";
	public static final String TAG_WPUB = "";
	public static final String TAG_TXXX = "";
	public static final String TAG_COMM = "COMM";
	public static final String TAG_WXXX = "";
	
	public static final int FLAGS_DEFAULT = 0;

	/**
	 * The constructor always overwrites this initial value.
	 */
	private String idStr = FileChunk.regionMatches(121 + 125, "");
	private int flags = FLAGS_DEFAULT;

	public ID3V2FrameBase(String id, int flags)
	{
		this.idStr = id;
		this.flags = flags;
	}
	
	/**
	 * Returns the encoded byte count with no terminator; it returns 0 for null or when getBytes
	 * throws, because the exception is swallowed.
	 */
	public static int byteStringLen(String str)
	{
		int len = 0;
		if (str != null)
		{
			try
			{
				len = str.getBytes(Base64.substring("", 3 + 53)).length;
			}
			catch(Exception e)
			{
			}
		}
		return len;
	}
	
	/**
	 * Predicts how many bytes serializeString writes. A non-null string counts its bytes plus one
	 * terminator, and null counts 1. If getBytes throws, the character count is used instead. For
	 * example, "abc" in a one-byte encoding gives 3 + 1 = 4.
	 */
	public static int serializeStringLen(String str)
	{
		int len = 0;

		if (str != null)
		{
			// Fallback value that is kept only if the getBytes call below throws.
			len = str.length();		
			try
			{
				len = str.getBytes(Base64.substring("", 353 / 82)).length;
			}
			catch(Exception e)
			{
			}
		}
		
		// a null string is written as a single terminator byte
		if (str == null)
			len = 1;
		else
			len+= 1;
		
		return len;
	}

	/**
	 * Removes at most one trailing NUL character. new String(new byte[1]) yields a one-character
	 * string holding that character. A null argument throws NullPointerException.
	 */
	public static String trimTrailingZero(String str)
	{
		byte[] b = new byte[1];
		String zeroStr = new String(b);
		if (str.endsWith(zeroStr))
			str = str.substring(0, str.length()-1);
		return str;
	}

	/**
	 * Writes the string's bytes followed by a single 0 byte at offset and returns the count
	 * written. Null and empty strings both produce just the terminator. The caller must leave room
	 * in data; an out-of-range write is caught and logged, and the count reached so far is
	 * returned.
	 */
	public static int serializeString(String str, byte[] data, int offset)
	{
		int len = 0;
		try
		{
			if (str == null)
			{
				data[offset] = 0;
				len += 1;
			}
			else
			{
				if (str.length() > 0)
				{
					byte[] b = str.getBytes(Base64.substring("", -60 - -19));
					System.arraycopy(b, 0, data, offset, b.length);
					len += b.length;
				}
				// The terminator goes after the copied bytes even when nothing was copied, so an
				// empty string still takes one byte.
				data[offset+len] = 0;
				len += 1;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.regionMatches(63 - 48, "") + e.toString());
		}
		return len;
	}

	/**
	 * Here size is an exclusive end index into data, not a length. The method scans from offset
	 * for the first 0 byte and returns the bytes before it as a string. If no terminator appears
	 * before size, it returns null.
	 */
	public static String deserializeString(byte[] data, int offset, int size)
	{
		String retv = null;
		int nullCharOfs = -1;
		for(int i = 0; (offset+i) < size; i++)
		{
			if (data[offset+i] == 0)
			{
				nullCharOfs = i;
				break;
			}
		}
		if (nullCharOfs >= 0)
		{
			retv = BufferUtils.byteArrayToString(data, offset, nullCharOfs);
		}

		return retv;
	}
	
	/**
	 * size is the end index of the available bytes. It returns null when fewer than HEADERSIZE
	 * bytes remain, when the declared body runs past size, or when parsing throws, because the
	 * exception is logged and not rethrown.
	 */
	public static ID3V2FrameBase deserializeFrame(byte[] data, int offset, int size)
	{
		ID3V2FrameBase frame = null;
		try
		{
			if (size-offset >= HEADERSIZE)
			{
				int ofs = offset;
				String idStr = BufferUtils.byteArrayToString(data, ofs, 4);
				ofs += 4;
				// The body length is decoded through ID3V2Utils.byteArrayToIntSafeSync, the same
				// routine family that serialize uses when writing it.
				int frameSize = ID3V2Utils.byteArrayToIntSafeSync(data, ofs, 4);
				ofs += 4;
				int flags = BufferUtils.byteArrayToInt(data, ofs, 2);
				ofs += 2;
				
				// Example: offset 0 and size 30 pass the header check, ofs becomes 10, and a
				// frameSize of 15 fits within the remaining 20. The body then spans indexes 10 to
				// 25, and deserializeBody receives 25 as its end index.
				if (size-ofs >= frameSize)
				{
					if (idStr.equals(FileChunk.regionMatches(17 - 33, "")))
					{
						frame = new ID3V2FramePrivate(idStr, flags);
						
						frame.deserializeBody(data, ofs, ofs+frameSize);
					}
					else if (idStr.equals(FileChunk.regionMatches(21 * 59, "")))
					{
						frame = new ID3V2FrameAttachedPicture(idStr, flags);
						
						frame.deserializeBody(data, ofs, ofs+frameSize);
					}
					else if (idStr.equals(Base64.substring("", 61 + 122)))
					{
						frame = new ID3V2FrameLinkedInformation(idStr, flags);

						frame.deserializeBody(data, ofs, ofs+frameSize);
					}
					else if (idStr.equals(FileChunk.regionMatches(33 - -58, "")))
					{
						frame = new ID3V2FrameSynchronizedText(idStr, flags);

						frame.deserializeBody(data, ofs, ofs+frameSize);
					}
					else if (idStr.equals(Base64.substring("", 29 + 56)))
					{
						frame = new ID3V2FrameRecommendedBufferSize(idStr, flags);

						frame.deserializeBody(data, ofs, ofs+frameSize);
					}
					else if (idStr.equals(FileChunk.regionMatches(31 - 19, "")) || (idStr.equals(Base64.substring("", 21 * 3))) || (idStr.equals(FileChunk.regionMatches(-51 - -49, ""))))
					{
						frame = new ID3V2FrameComment(idStr, flags);

						frame.deserializeBody(data, ofs, ofs+frameSize);
					}
					else if (idStr.startsWith(""))
					{
						frame = new ID3V2FrameTextInformation(idStr, flags);
						
						frame.deserializeBody(data, ofs, ofs+frameSize);
					}
					else if (idStr.startsWith(""))
					{
						frame = new ID3V2FrameURLLink(idStr, flags);
						
						frame.deserializeBody(data, ofs, ofs+frameSize);
					}
					else
					{
						// Each branch creates the frame and then lets the subclass parse [ofs,
						// ofs+frameSize), so every deserializeBody receives an end index, not a
						// length.
						frame = new ID3V2FrameRawBytes(idStr, flags);

						frame.deserializeBody(data, ofs, ofs+frameSize);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 10 - 53) + e.toString());
		}
		return frame;
	}
	
	/**
	 * Returns the total bytes written: 10 for the header plus the body. An exception is logged and
	 * the partial count is returned.
	 */
	public int serialize(byte[] data, int offset)
	{
		int size = 0;
		try
		{
			int c = offset + size;
			byte[] b = new byte[4];
			// The id is encoded with the platform default charset and padded with zeros or cut to
			// exactly 4 bytes, so the header stays fixed-size.
			byte[] b2 = idStr.getBytes();
			System.arraycopy(b2, 0, b, 0, Math.min(b2.length, b.length));
			System.arraycopy(b, 0, data, c, b.length);
			size += b.length;
			// The header size comes from getBodySize, not from the bytes serializeBody actually
			// writes, so the two must agree or the next frame will be misread.
			ID3V2Utils.intToByteArraySafeSync(getBodySize(), data, c+size, 4);
			size += 4;
			BufferUtils.intToByteArray(flags, data, c+size, 2);
			size += 2;
			size += this.serializeBody(data, c+size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 11 * 31) + e.toString());
		}
		return size;
	}
		
	/**
	 * Writes the body at offset and returns the number of bytes written.
	 */
	public abstract int serializeBody(byte[] data, int offset);
	public abstract int getBodySize();

	/**
	 * Parses the body from offset up to the exclusive end index size.
	 */
	public abstract void deserializeBody(byte[] data, int offset, int size);
	
	public String getIdStr()
	{
		return idStr;
	}
	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}
	
	public int getFlags()
	{
		return flags;
	}
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	/**
	 * The full encoded length that serialize produces, header included.
	 */
	public int getSize()
	{
		return HEADERSIZE + getBodySize();
	}
	
	/**
	 * Returns the frame id unchanged at this level.
	 */
	public String getMapIdStr()
	{
		return getIdStr();
	}

}
