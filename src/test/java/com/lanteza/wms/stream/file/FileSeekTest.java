/*
 * Covers two parts of file seeking. A cloned MediaStreamIndex keeps all three entries and answers
 * lookups with the last one. A PlaylistSeeker run on its own thread gets a second seek while the
 * proxy reader holds the first one open; both reach the reader in order and the cursor ends at the
 * later location.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * Seeking in a file: the seek index of a file keeps the entries set, also in its copies, and a
 * seek asked for while another one runs is where play starts once both are done.
 */
public class FileSeekTest
{
	@Test
	public void aCopiedIndexKeepsItsLastEntry()
	{
		MediaStreamIndex index = new MediaStreamIndex();
		for (int i = 0; i < 3; i++)
			index.indexFileSet(i, 100 * (i + 1));
		MediaStreamIndex copy = index.clone();
		assertEquals(3, copy.getLength());
		assertEquals(300, copy.indexFileLast());
		// A lookup far past the last entry gives the last entry's value, 300.
		assertEquals(300, copy.indexFileGet(60000));
	}

	@Test(timeout = 10000)
	public void aSeekAskedForDuringASeekIsWherePlayStarts() throws Exception
	{
		final List<Object> seeks = new ArrayList<Object>();
		final CountDownLatch seeking = new CountDownLatch(1);
		final CountDownLatch secondAsked = new CountDownLatch(1);
		// Every reader call records its first argument, signals that a seek is running, waits
		// until the second seek is asked for, and returns a result at the asked location.
		IMediaReader reader = (IMediaReader)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMediaReader.class }, (proxy, method, args) -> {
			seeks.add(args[0]);
			seeking.countDown();
			secondAsked.await();
			return new PlaylistSeekResult((Long)args[0]);
		});
		// A stream whose every method returns null, enough for the seeker here.
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMediaStream.class }, (proxy, method, args) -> null);
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistSeeker seeker = new PlaylistSeeker(stream, reader, cursor);

		// Asked for before the thread starts, so run finds it waiting.
		seeker.seek(1000, 1);
		Thread thread = new Thread(seeker);
		thread.start();
		seeking.await();
		// Asked for while the reader is blocked inside the first seek.
		seeker.seek(5000, 1);
		secondAsked.countDown();
		thread.join();

		assertEquals("[1000, 5000]", seeks.toString());
		// The later request wins: play starts at 5000, not 1000.
		assertEquals(5000, cursor.getSeekResLocation());
	}
}
