/*
 * Forwards depacketized audio frames into their track once RTCP timing is known. sendPacket drops
 * each frame until the RTCP handler reports time sync as ready for that frame's timecode. It then
 * maps the timecode onto the synced timeline, writes the AAC config ahead of the first frame that
 * gets through, and writes the frame. Any exception is logged and the frame is lost.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first synced frame whatever its codec, so only that frame can bring the
	 * AAC config out.
	 */
	protected boolean isFirstPacket = true;

	public RTPDePacketizerAudioBase()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext, packetizerItem);
	}

	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean force)
	{
		try
		{
			boolean ready = this.rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
			if (!ready)
			{
				this.checkRTCPMissingWarning();
				return;
			}

			long adjTime = this.rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), track.getTimescale());

			if (this.isFirstPacket)
			{
				// codec 10 is AAC: its decoder config goes ahead of the first frame
				byte[] config = track.getCodecConfig();
				if (packet.getCodec() == 10 && config != null)
					RTPUtils.writeCodecConfig(track, adjTime, config);
				this.isFirstPacket = false;
			}

			if (debugLog)
				packet.setDebugLog(true);

			packet.write(track, adjTime, force);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerAudioBase.class).error("RTPDePacketizerAudioBase.sendPacket: " + ex.toString());
		}
	}
}
