/*
 * Checks that MediaReaderFactory picks a reader class by extension from a vhost's registered
 * reader definitions and builds a new reader on every call. setUp starts a server if none runs and
 * takes a vhost by name. It then fills that vhost's reader list with four entries, one of them
 * naming a class that does not exist, and opens the application instance both tests share. The
 * first test watches reader creation through an application-level listener; the second checks each
 * input for which the factory returns null. tearDown shuts the application down and removes the
 * vhost, so the name can be reused.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.mediareader.smil.MediaListReaderSMIL;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class MediaReaderFactoryTest
{
	/**
	 * Vhost name used only by this class, so its reader definitions stay out of other tests'
	 * vhosts.
	 */
	private static final String VHOST = "mediaReaderFactoryTest";
	private static IApplicationInstance appInstance = null;
	/**
	 * The vhost's own reader list; register writes into it, so setUp must fetch it before the
	 * first register call.
	 */
	private static MediaReaderList readers = null;

	@BeforeClass
	public static void setUp()
	{
		Logger.getRootLogger().setLevel(Level.INFO);
		if (Server.getInstance() == null)
			new Server();
		IVHost vhost = VHostSingleton.getInstance(VHOST, true);
		readers = vhost.getMediaReaders();
		// as MediaReaderUtils.loadConfigFile registers each reader: by name, with its class
		register("mp4", MediaReaderH264.class.getName());
		register("mp3", MediaReaderMP3.class.getName());
		register("smil", MediaListReaderSMIL.class.getName());
		// Registered with a class that cannot be loaded, for the null case in the second test.
		register("gone", "com.lanteza.wms.mediareader.NoSuchReader");
		appInstance = new Application("app", vhost).getAppInstance("_definst_");
	}

	private static void register(String name, String className)
	{
		readers.getMediaReaderDefs().put(name, new MediaReaderItem(name, className));
	}

	@AfterClass
	public static void tearDown()
	{
		appInstance.getApplication().shutdown(false);
		VHostSingleton.remove(VHOST);
	}

	@Test
	public void makesTheReaderOfEachExtension()
	{
		final List<IMediaReader> created = new ArrayList<IMediaReader>();
		// Collects each reader the factory reports as created; the other callbacks stay empty
		// because only creation order is checked.
		IMediaReaderActionNotify listener = new IMediaReaderActionNotify()
		{
			public void onMediaReaderCreate(IMediaReader mediaReader) { created.add(mediaReader); }
			public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream) { }
			public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream) { }
			public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream) { }
			public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream) { }
		};
		// The listener sits on the shared application instance, so it is removed in finally to
		// keep it out of the other test.
		appInstance.addMediaReaderListener(listener);
		try
		{
			IMediaReader mp4 = MediaReaderFactory.getInstance(appInstance, readers, "mp4");
			// Upper-case "MP3" still finds the "mp3" entry, so the extension lookup ignores case.
			IMediaReader mp3 = MediaReaderFactory.getInstance(appInstance, readers, "MP3");
			assertTrue(mp4 instanceof MediaReaderH264);
			assertTrue(mp3 instanceof MediaReaderMP3);
			assertTrue(MediaReaderFactory.getMediaListInstance(appInstance, readers, "smil") instanceof MediaListReaderSMIL);
			// Three readers were made but only two were reported: the list reader from
			// getMediaListInstance does not reach onMediaReaderCreate.
			assertEquals(2, created.size());
			assertSame(mp4, created.get(0));
			assertSame(mp3, created.get(1));
			// each call makes a reader of its own
			assertNotSame(mp4, MediaReaderFactory.getInstance(appInstance, readers, "mp4"));
		}
		finally
		{
			appInstance.removeMediaReaderListener(listener);
		}
	}

	@Test
	public void makesNoReaderForAnUnknownOrWrongKind()
	{
		// Null comes back for an unregistered extension, a null extension and a null reader list
		// alike, rather than an exception.
		assertNull(MediaReaderFactory.getInstance(appInstance, readers, "xyz"));
		assertNull(MediaReaderFactory.getInstance(appInstance, readers, null));
		assertNull(MediaReaderFactory.getInstance(appInstance, null, "mp4"));
		// a registered class that can't be loaded
		assertNull(MediaReaderFactory.getInstance(appInstance, readers, "gone"));
		// a list reader is no media reader, and a media reader no list reader
		assertNull(MediaReaderFactory.getInstance(appInstance, readers, "smil"));
		assertNull(MediaReaderFactory.getMediaListInstance(appInstance, readers, "mp3"));
	}
}
