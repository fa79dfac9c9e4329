/*
 * Checks how stream names turn into files under the application's storage folder. setUp registers
 * a "record" stream type with no play class and points the storage folder at a temporary folder
 * that JUnit deletes after the class. The test makes one clientless stream, then asks both the
 * stream and the application's file mapper for files to write and to read. Asking for a file to
 * write creates its parent folders, while a read lookup creates none, and a name that climbs out
 * of the folder yields null.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class MediaStreamFileMapperTest
{
	private static final String VHOST = "fileMapperTest";
	private static IApplicationInstance appInstance = null;

	/**
	 * A class rule, so the folder lives for the whole class and outlasts the storage-folder
	 * setting made in setUp.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp()
	{
		Logger.getRootLogger().setLevel(Level.INFO);
		if (Server.getInstance() == null)
			new Server();
		IVHost vhost = VHostSingleton.getInstance(VHOST, true);
		vhost.getStreamTypes().getStreamDefs().put("record", new StreamItem("record", MediaStreamRecord.class.getName(), null));
		appInstance = new Application("app", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(tmp.getRoot().getPath());
	}

	@AfterClass
	public static void tearDown()
	{
		appInstance.getApplication().shutdown(false);
		VHostSingleton.remove(VHOST);
	}

	@Test
	public void streamNamesMapToFilesInTheStorageFolder()
	{
		MediaStreamMap streams = appInstance.getStreams();
		// Taking the next free index keeps the new stream from colliding with any stream already
		// in the map.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "record");
		try
		{
			stream.setName("shows/today", "flv");
			// a file to write gets the stream's extension, and its folders are made
			File write = stream.getStreamFileForWrite();
			assertEquals(new File(tmp.getRoot(), "shows/today.flv"), write);
			assertTrue(write.getParentFile().isDirectory());

			IMediaStreamFileMapper mapper = appInstance.getStreamFileMapper();
			// a name that has an extension keeps it
			assertEquals(new File(tmp.getRoot(), "clip.mov"), mapper.streamToFileForRead(stream, "clip.mov", "mp4", null));
			// a dot in a folder name is no extension
			assertEquals(new File(tmp.getRoot(), "v1.0/clip.mp4"), mapper.streamToFileForRead(stream, "v1.0/clip", "mp4", null));
			assertFalse(new File(tmp.getRoot(), "v1.0").exists());
			// a name with a leading slash stays in the folder; one that leads out of it gives no file, and no folder is made
			assertEquals(new File(tmp.getRoot(), "clip.mp4"), mapper.streamToFileForRead(stream, "/clip", "mp4", null));
			stream.setName("../outsideTheStorage/today", "flv");
			assertNull(stream.getStreamFileForWrite());
			// Checked against the temporary folder's parent, which is where "../outsideTheStorage"
			// would land if the name were followed.
			assertFalse(new File(tmp.getRoot().getParentFile(), "outsideTheStorage").exists());
		}
		finally
		{
			// Removed by its index in finally so the shared application keeps no leftover stream.
			streams.removeStream(stream.getSrc());
		}
	}
}
