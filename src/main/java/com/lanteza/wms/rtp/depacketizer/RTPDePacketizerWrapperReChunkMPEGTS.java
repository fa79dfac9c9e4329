/*
 * Re-aligns RTP payloads to 188-byte MPEG-TS packets before the wrapped depacketizer sees them,
 * carrying leftover bytes into the next call through pendingBytes. Each call prepends any held
 * bytes and then searches for a 'G' sync byte that repeats at 188-byte spacing. It forwards only
 * whole packets and holds the remainder. All other methods pass straight through.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * <p>This class can be wrapped around an MPEG-TS packet depacketizer to re-chunk payloads on MPEG-TS packet boundaries</p>
 */
public class RTPDePacketizerWrapperReChunkMPEGTS implements IRTPDePacketizerWrapper {

	private IRTPDePacketizer depacketizer = null;
	/**
	 * Bytes carried over from the previous call, or null when none are held.
	 */
	private byte[] pendingBytes = null;

	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	public boolean canHandle(RTPTrack track)
	{
		return this.depacketizer.canHandle(track);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len) {
		this.depacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len) {

		// Merges held bytes with the new payload into a fresh array, which is why offset resets to
		// 0.
		if (pendingBytes != null)
		{
			byte[] newBytes = new byte[len+pendingBytes.length];
			System.arraycopy(pendingBytes, 0, newBytes, 0, pendingBytes.length);
			System.arraycopy(bytes, offset, newBytes, pendingBytes.length, len);
			bytes = newBytes;
			offset = 0;
			len = bytes.length;
			pendingBytes = null;

		}

		boolean syncFound = false;
		for(int p=0;p<len;p++)
		{
			if (bytes[offset+p] == 'G')
			{
				// Example: len 600 with 'G' at p 10 gives 590 / 188 = 3 candidate packets.
				int possibleSyncPackets = (int)((len-p)/188);
				// only use the sync offset if it is at zero offset with whole packets or at least 3 packets follow
				if ((p == 0 && (len%188 == 0)) || (possibleSyncPackets >= 3))
				{
					boolean allSyncFound = true;
					int pos = 0;
					for(int i=0;i<possibleSyncPackets;i++)
					{
						if (bytes[offset+p+pos] != 'G')
						{
							allSyncFound = false;
							break;
						}
						pos += 188;
					}

					if (allSyncFound)
					{
						offset += p;
						len -= p;
						syncFound = true;
						break;
					}
				}
				else
				{
					syncFound = true;
					pendingBytes = new byte[len];
					System.arraycopy(bytes, offset, pendingBytes, 0, pendingBytes.length);
					len = 0;
				}
			}
		}

		// With no sync byte at all, every byte is held and nothing is forwarded.
		if (!syncFound)
		{
			pendingBytes = new byte[len];
			System.arraycopy(bytes, offset, pendingBytes, 0, pendingBytes.length);
			len = 0;
		}

		if (len >= 188)
		{
			// Example: len 400 leaves rem 24, which is held, while 376 bytes (two packets) are
			// forwarded.
			int rem = len % 188;
			if (rem > 0)
			{
				pendingBytes = new byte[rem];
				System.arraycopy(bytes, offset+(len-pendingBytes.length), pendingBytes, 0, pendingBytes.length);
				len -= pendingBytes.length;
			}

			this.depacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);
		}
		else if (len > 0)
		{
			pendingBytes = new byte[len];
			System.arraycopy(bytes, offset, pendingBytes, 0, pendingBytes.length);
		}

		if (pendingBytes != null)
		{
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		depacketizer.init(rtpContext, item);
	}

	public void setProperties(WMSProperties properties)
	{
		depacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		depacketizer.shutdown(rtpTrack);
	}

	public void startup(RTPTrack rtpTrack)
	{
		depacketizer.startup(rtpTrack);
	}

	public RTPReceiverReportHandler getReceiverReportHandler() {
		return depacketizer.getReceiverReportHandler();
	}

}
