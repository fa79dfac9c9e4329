/*
 * Frame whose body is a 4-byte frame identifier, a zero-terminated URL, and then arbitrary
 * trailing bytes. getDescription and setDescription read and write the same url field as getURL
 * and setURL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	private long frameIdentifier = 0;
	private String url = null;
	private byte[] data = null;
	
	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		super(Base64.substring("", 7 * 29), FLAGS_DEFAULT);
	}

	public int serializeBody(byte[] data, int offset)
	{
		int size = 0;
		try
		{
			// Only the low 4 bytes of the long are written, matching the 4 bytes read back in
			// deserializeBody.
			BufferUtils.longToByteArray(frameIdentifier, data, offset+size, 4);
			size += 4;
			size += serializeString(url, data, offset+size);
			// this.data is the frame's payload, while the parameter data is the output buffer.
			if (this.data != null)
			{
				System.arraycopy(this.data, 0, data, offset+size, this.data.length);
				size += this.data.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 35 * 13) + e.toString());
		}
		return size;
	}

	public void deserializeBody(byte[] data, int offset, int size)
	{
		try
		{
			int ofs = offset;
			// The body must be at least 5 bytes long: 4 for the identifier and 1 for the URL
			// terminator.
			if (ofs+4 < size)
			{
				frameIdentifier = BufferUtils.byteArrayToLong(data, ofs, 4);
				ofs += 4;
				String url = deserializeString(data, ofs, size);
				if (url != null)
				{
					this.url = url;
					ofs += url.length() + 1;
					int dataLen = size - ofs;
					if (dataLen > 0)
					{
						this.data = new byte[dataLen];
						System.arraycopy(data, ofs, this.data, 0, dataLen);
						ofs += dataLen;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 85 + 86) + e.toString());
		}
	}
	
	/**
	 * Example: URL "ab" in a one-byte encoding and 3 data bytes give 4 + 3 + 3 = 10.
	 */
	public int getBodySize()
	{
		int len = 4;
		len += serializeStringLen(url);
		len += (data == null ? 0 : data.length);
		return len;
	}

	public String getDescription()
	{
		return url;
	}
	public void setDescription(String url)
	{
		this.url = url;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}
	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}
	
	public String getURL()
	{
		return url;
	}
	public void setURL(String url)
	{
		this.url = url;
	}
	
	public byte[] getData()
	{
		return data;
	}
	/**
	 * The given array is stored as the payload, and getData returns that same field.
	 */
	public void setData(byte[] data)
	{
		this.data = data;
	}
}
