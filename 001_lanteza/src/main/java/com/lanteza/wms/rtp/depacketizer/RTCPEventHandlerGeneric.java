package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

/**
 * Hands the source descriptions (RTCP SDES) of a published RTP stream on to the stream as an
 * onRTCPSDES data event, at the track's current timecode, when the stream sends SDES events.
 */
public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	public static final String EVENT_NAME = "onRTCPSDES";

	private IRTPTimecodeProvider timecodeProvider = null;

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	public void onSDES(RTPTrack rtpTrack, long reportId, Map<String, String> sdes)
	{
		try
		{
			RTPStream rtpStream = rtpTrack.getRTPStream();
			if (rtpStream == null || !rtpStream.isSendSDESEvents() || timecodeProvider == null)
				return;

			IMediaStream stream = rtpStream.getStream();
			long timecode = timecodeProvider.getAdjTimecode(rtpTrack);
			if (stream == null || timecode == -1)
				return;

			AMFDataMixedArray values = new AMFDataMixedArray();
			values.put("reportId", new AMFDataItem(Long.toHexString(reportId)));
			values.put("trackId", new AMFDataItem(rtpTrack.getTrackId()));
			for (Map.Entry<String, String> entry : sdes.entrySet())
				values.put(entry.getKey(), new AMFDataItem(entry.getValue()));

			AMFDataList event = new AMFDataList();
			event.add(new AMFDataItem(EVENT_NAME));
			event.add(values);
			byte[] data = event.serialize();

			synchronized(rtpStream.getStreamLock())
			{
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(data.length);
				stream.startDataPacket();
				stream.addDataData(data, 0, data.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error("RTCPEventHandlerGeneric.onSDES: " + e.toString());
		}
	}
}
