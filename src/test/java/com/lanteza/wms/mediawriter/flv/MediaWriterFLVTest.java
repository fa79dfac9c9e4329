/*
 * Writes audio and video packets through MediaWriterFLV into clip.flv in the test folder, reads
 * the file back with FLVUtils, and checks tag order, timecodes, bytes and the writer's duration.
 * writePackets takes audio, video and data lists of ByteBuffers, matching lists of timecode
 * deltas, one more list, and two flags. The first call passes true for the first flag and the last
 * call passes true for the second, while a single call passes true for both. Every stream is
 * created with the same name, so each test writes and reads the same file in its own folder.
 */
package com.lanteza.wms.mediawriter.flv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaWriterFLVTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final byte[] AAC_CONFIG = { (byte)0xAF, 0, 0x12, 0x10 };
	private static final byte[] AAC_FRAME1 = { (byte)0xAF, 1, 0x21, 0x10, 0x05 };
	private static final byte[] AAC_FRAME2 = { (byte)0xAF, 1, 0x21, 0x10, 0x06 };
	private static final byte[] AVC_CONFIG = { 0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE0, 0 };
	private static final byte[] AVC_INTER = { 0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, (byte)0x9A };
	private static final byte[] AVC_KEY = { 0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)0x88 };

	/** the stream a recording is written for, in an application instance whose storage is the test's folder */
	private MediaStreamDisconnected newStream() throws Exception
	{
		// Application needs a Server instance, so one is created if none exists yet.
		if (Server.getInstance() == null)
			new Server();
		Application application = new Application("record", VHostSingleton.getInstance("mediawriterflvtest", true));
		IApplicationInstance appInstance = application.getAppInstance("rec");
		((ApplicationInstance)appInstance).setStreamStorageDir(folder.getRoot().getAbsolutePath());
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(new MediaStreamMap(appInstance), 0, new WMSProperties());
		// The name and extension give the written file its name, clip.flv.
		stream.setName("clip", "flv");
		return stream;
	}

	private static List<Object> list(Object... items)
	{
		// A mutable ArrayList, not the fixed-size view that Arrays.asList returns.
		return new ArrayList<Object>(Arrays.asList(items));
	}

	private static ByteBuffer buf(byte[] b)
	{
		return ByteBuffer.wrap(b);
	}

	/** the file's audio and video tags with a payload, as FLVUtils reads them */
	private static List<AMFPacket> readTags(File file) throws Exception
	{
		List<AMFPacket> tags = new ArrayList<AMFPacket>();
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try
		{
			assertTrue(FLVUtils.readHeader(in));
			AMFPacket packet;
			while ((packet = FLVUtils.readChunk(in)) != null)
			{
				// Only audio (8) and video (9) tags with a payload are kept, so other tags and
				// empty ones do not change the counts.
				if ((packet.getType() == 8 || packet.getType() == 9) && packet.getSize() > 0)
					tags.add(packet);
			}
		}
		finally
		{
			in.close();
		}
		return tags;
	}

	private static void assertTag(AMFPacket tag, int type, long timecode, byte[] data)
	{
		assertEquals(type, tag.getType());
		assertEquals(timecode, tag.getTimecode());
		assertArrayEquals(data, tag.getData());
	}

	@Test
	public void writtenPacketsReadBackAsSameTags() throws Exception
	{
		MediaStreamDisconnected stream = newStream();
		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(stream);

		// audio, video and data packets with their timecode deltas
		writer.writePackets(list(buf(AAC_CONFIG), buf(AAC_FRAME1), buf(AAC_FRAME2)), list(buf(AVC_CONFIG), buf(AVC_KEY)), list(),
				list(0L, 0L, 23L), list(0L, 33L), list(), list(), true, false);
		writer.writePackets(list(buf(AAC_FRAME1)), list(buf(AVC_INTER)), list(), list(23L), list(33L), list(), list(), false, true);

		File file = new File(folder.getRoot(), "clip.flv");
		List<AMFPacket> tags = readTags(file);
		// Sorted by time: video config at 0, the three audio tags at 0, 0 and 23, video key at 33,
		// audio at 46, video inter at 66. The duration is the last timecode, 66.
		assertEquals(7, tags.size());
		assertTag(tags.get(0), 9, 0, AVC_CONFIG);
		assertTag(tags.get(1), 8, 0, AAC_CONFIG);
		assertTag(tags.get(2), 8, 0, AAC_FRAME1);
		assertTag(tags.get(3), 8, 23, AAC_FRAME2);
		assertTag(tags.get(4), 9, 33, AVC_KEY);
		assertTag(tags.get(5), 8, 46, AAC_FRAME1);
		assertTag(tags.get(6), 9, 66, AVC_INTER);
		assertEquals(66, writer.getDuration());
	}

	@Test
	public void waitForKeyFrameDropsWhatComesBeforeIt() throws Exception
	{
		MediaStreamDisconnected stream = newStream();
		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(stream);
		writer.setWaitForVideoKeyFrame(true);

		// video at 0 (config), 10 (inter), 40 (key); audio at 0 (config), 20, 50
		writer.writePackets(list(buf(AAC_CONFIG), buf(AAC_FRAME1), buf(AAC_FRAME2)), list(buf(AVC_CONFIG), buf(AVC_INTER), buf(AVC_KEY)), list(),
				list(0L, 20L, 30L), list(0L, 10L, 30L), list(), list(), true, true);

		List<AMFPacket> tags = readTags(new File(folder.getRoot(), "clip.flv"));
		// the configurations are kept and written with the first frames after the key frame, timecodes from the key frame on
		assertEquals(4, tags.size());
		assertTag(tags.get(0), 9, 0, AVC_CONFIG);
		assertTag(tags.get(1), 9, 0, AVC_KEY);
		assertTag(tags.get(2), 8, 10, AAC_CONFIG);
		assertTag(tags.get(3), 8, 10, AAC_FRAME2);
		assertEquals(10, writer.getDuration());
	}
}
