/*
 * Passes every RTP and RTCP packet on to the wrapped depacketizer. When startup has opened a
 * record file, it also appends each packet to that file as a record made of a label string, the
 * length and the milliseconds since the first recorded packet (both written through
 * BufferUtils.longToByteArray), and then the payload bytes. startup chooses the file through the
 * app instance's stream file mapper and versions any existing file first. shutdown closes the
 * file. writeLock serializes writes from both packet paths, as well as the close, so records never
 * interleave.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

/**
 * <p>A wrapper for RTP depacketizers that records the RTP and RTCP packets of each track to a file</p>
 *
 */
public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper {

	private IRTPDePacketizer depacketizer = null;

	private File recordFile = null;
	/**
	 * Null whenever recording is inactive, in which case the packet handlers only forward.
	 */
	private RandomAccessFile recordWriter = null;

	private Object writeLock = new Object();

	/**
	 * Set by the first recorded packet of either kind, so RTP and RTCP records share one time
	 * origin.
	 */
	private long startTimeMillis = -1;

	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}

	public boolean canHandle(RTPTrack track)
	{
		return this.depacketizer.canHandle(track);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len) {
		// Forwarding happens before recording, so a failed write never blocks delivery.
		this.depacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);

		if (recordWriter != null)
		{
			synchronized(writeLock)
			{
				try
				{
					long nowTimeMillis = System.currentTimeMillis();

					if (startTimeMillis == -1)
						startTimeMillis = nowTimeMillis;

					// Example: a first packet at 5000 is recorded at 0, and a later one at 5250 at
					// 250.
					long packetTimecode = nowTimeMillis - startTimeMillis;

					String label = Base64.substring("", 68 - 14);
					recordWriter.write(label.getBytes());
					recordWriter.write(BufferUtils.longToByteArray(len));
					recordWriter.write(BufferUtils.longToByteArray(packetTimecode));
					recordWriter.write(bytes,offset,len);
				}
				catch(Exception e)
				{
					// A write error is logged per packet, and recording is attempted again on the
					// next packet.
					WMSLoggerFactory.getLogger(null).error(Base64.substring("", 26 - -45)+this.recordFile+FileChunk.regionMatches(23 * 29, "")+e.toString());
				}
			}
		}
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len) {
		this.depacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);

		if (recordWriter != null)
		{
			synchronized(writeLock)
			{
				try
				{
					// calculate the packet timecode
					long nowTimeMillis = System.currentTimeMillis();

					if (startTimeMillis == -1)
						startTimeMillis = nowTimeMillis;

					// The timecode reflects arrival time, not the RTP timestamp in the packet.
					long packetTimecode = nowTimeMillis - startTimeMillis;

					// write the packet header
					String label = Base64.substring("", 733 / 185);
					recordWriter.write(label.getBytes());
					recordWriter.write(BufferUtils.longToByteArray(len));
					recordWriter.write(BufferUtils.longToByteArray(packetTimecode));
					recordWriter.write(bytes,offset,len);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.substring("", 854 / 142)+this.recordFile+Base64.substring("", 111 - 98)+e.toString());
				}
			}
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

	/**
	 * The writer is set to null under the lock even if close fails, so later packets are only
	 * forwarded.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		depacketizer.shutdown(rtpTrack);
		if (recordWriter != null)
		{
			synchronized(writeLock)
			{
				try
				{
					recordWriter.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.substring("", 548 / 178)+this.recordFile+Base64.substring("", 24 - -34)+e.toString());
				}
				recordWriter = null;
			}
			WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(21 - -51, "")+this.recordFile);
		}
	}

	/**
	 * Recording starts only when the stream and its app instance are available.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		depacketizer.startup(rtpTrack);

		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();
				// The stream name is joined with the RTP input port, so each port gets its own
				// file.
				String path = rtpStream.getStreamName()+""+rtpTrack.getRTPInPortNum();
				recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, path, FileChunk.regionMatches(115 + 106, ""), null);
				if (recordFile != null)
				{
					try
					{
						// An existing file is versioned aside so that it is not overwritten.
						if (recordFile.exists())
							FileUtils.versionFile(recordFile);
						synchronized(writeLock)
						{
							recordWriter = new WowzaRandomAccessFile(recordFile, FileChunk.regionMatches(5 * 29, ""));
						}
					}
					catch (Exception e)
					{
						// If the open fails, the writer stays null and packets are only forwarded.
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 12 + 27)+this.recordFile+FileChunk.regionMatches(725 / 138, "")+e.toString());
					}

					WMSLoggerFactory.getLogger(null).info(Base64.substring("", 44 - 2)+this.recordFile);
				}
			}
		}
	}

	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	public RTPReceiverReportHandler getReceiverReportHandler() {
		return depacketizer.getReceiverReportHandler();
	}


}
