/*
 * Records a published stream to a file through the "record" stream type and the FLV writer, both
 * registered on a vhost of its own. The storage folder is a temporary folder, so the written file
 * is deleted with it. The test feeds one audio packet, one video packet sent in two parts and then
 * nine more pairs, and checks the codec ids the stream reads from the first packets. Closing the
 * publisher ends the recording, and the test checks that no stream remains afterwards.
 */
package com.lanteza.wms.stream.record;

import static org.junit.Assert.*;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class MediaStreamRecordTest
{
	private static final String VHOST = "recordTest";
	private static IApplicationInstance appInstance = null;

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp()
	{
		Logger.getRootLogger().setLevel(Level.INFO);
		if (Server.getInstance() == null)
			new Server();
		IVHost vhost = VHostSingleton.getInstance(VHOST, true);
		vhost.getStreamTypes().getStreamDefs().put("record", new StreamItem("record", MediaStreamRecord.class.getName(), MediaStreamFilePlay.class.getName()));
		vhost.getMediaWriters().getMediaWriterDefs().put("flv", new MediaWriterItem("flv", MediaWriterFLV.class.getName()));
		appInstance = new Application("app", vhost).getAppInstance("_definst_");
		appInstance.setStreamType("record");
		appInstance.setStreamStorageDir(tmp.getRoot().getPath());
	}

	@AfterClass
	public static void tearDown()
	{
		appInstance.getApplication().shutdown(false);
		VHostSingleton.remove(VHOST);
	}

	/**
	 * The timeout fails the test instead of letting it hang if closing waits on the writer
	 * forever.
	 */
	@Test(timeout = 20000)
	public void recordsAPublishedStreamAndEnds() throws Exception
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.publish("show");
		MediaStreamRecord stream = (MediaStreamRecord)publisher.getStream();
		byte[] aac = new byte[]{(byte)0xAF, 1, 0x21, 0x1B};
		byte[] key = new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)0x88};

		publisher.addAudioData(aac, aac.length, 0);
		// The audio codec id is read from the first audio packet: 10 here.
		assertEquals(10, stream.getPublishAudioCodecId());
		// a packet that comes in parts counts once it is whole
		publisher.startVideoData(key.length, 0);
		publisher.addVideoDataInc(key, 0, 5);
		assertEquals(-1, stream.getPublishVideoCodecId());
		// With 5 of the 11 bytes in, 6 are missing and no video codec id has been read yet (-1).
		assertEquals(key.length - 5, stream.getVideoMissing());
		publisher.addVideoDataInc(key, 5, key.length - 5);
		// The last 6 bytes complete the packet, and only then is its codec id, 7, read.
		assertEquals(7, stream.getPublishVideoCodecId());
		for (int i = 1; i < 10; i++)
		{
			// Nine more pairs, with video at 40 … 360 and audio at 23 … 207.
			publisher.addVideoData(key, key.length, i * 40);
			publisher.addAudioData(aac, aac.length, i * 23);
		}

		// unpublishing hands the packets to the FLV writer and waits for it
		publisher.close();
		assertEquals(0, appInstance.getStreams().getCount());
	}
}
