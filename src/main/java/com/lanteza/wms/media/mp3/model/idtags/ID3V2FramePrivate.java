/*
 * Frame whose body is a zero-terminated owner string followed by raw bytes up to the end of the
 * body. No minimum length is checked: if no terminator is found, deserializeBody leaves both
 * fields unchanged.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String owner = null;
	private byte[] data = null;
	
	public ID3V2FramePrivate(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FramePrivate()
	{
		super(Base64.substring("", 93 - 91), FLAGS_DEFAULT);
	}

	public int serializeBody(byte[] data, int offset)
	{
		int size = 0;
		try
		{
			size += serializeString(owner, data, offset+size);
			if (this.data != null)
			{
				System.arraycopy(this.data, 0, data, offset+size, this.data.length);
				size += this.data.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 803 / 212) + e.toString());
		}
		return size;
	}

	public void deserializeBody(byte[] data, int offset, int size)
	{
		try
		{
			int ofs = offset;
			String owner = deserializeString(data, ofs, size);
			if (owner != null)
			{
				this.owner = owner;
				ofs += owner.length() + 1;
				int dataLen = size - ofs;
				if (dataLen > 0)
				{
					// The payload is copied into a new array, so later changes to the source
					// buffer do not affect it.
					this.data = new byte[dataLen];
					System.arraycopy(data, ofs, this.data, 0, dataLen);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 523 / 97) + e.toString());
		}
	}
	
	/**
	 * The owner always costs at least one byte, even when null, because of its terminator.
	 */
	public int getBodySize()
	{
		int len = 0;
		len += serializeStringLen(owner);
		len += (data == null ? 0 : data.length);
		return len;
	}
}
