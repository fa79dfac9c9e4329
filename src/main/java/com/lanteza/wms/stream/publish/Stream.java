/*
 * play can be called from any thread. It edits the item list under the lock and starts a daemon
 * thread on first use. run loops on that thread every 50 ms: it opens a provider for the next
 * item, lets it hand on what is due, and closes it when it reports the end. Items, index, provider
 * and timing are touched only under the lock, but the provider's play call runs outside it, so
 * adding items never waits on reading. closeAndWait stops the loop and unpublishes.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A live stream that server code publishes from a list of items, played one after the other in
 * real time on a thread of its own: files (read through the vhost's media readers) and other live
 * streams of the same application instance. The timecodes go on across items, and the list starts
 * over at its end when it repeats.
 */
public class Stream implements Runnable
{
	private static final long PLAY_INTERVAL = 50;

	/**
	 * start and length are in seconds, since createProvider multiplies them by 1000; a length of
	 * -1 leaves the provider's duration unset.
	 */
	class StreamItem
	{
		String name = null;
		int start = 0;
		int length = -1;

		StreamItem(String name, int start, int length)
		{
			this.name = name;
			this.start = start;
			this.length = length;
		}
	}

	private String name = null;
	private Publisher publisher = null;
	private boolean repeat = false;

	private Object lock = new Object();
	private List<StreamItem> items = new ArrayList<StreamItem>();
	private int itemIndex = -1;
	/**
	 * Set by a reset play, so the loop closes the current provider even if it is not done.
	 */
	private boolean switchPending = false;
	private IPublishingProvider provider = null;
	private long itemStartTime = -1;
	/**
	 * The wall-clock time of all items played so far, passed to each new provider so timecodes
	 * continue. For example, items lasting 30 s and 12 s give the third item an offset of 42000.
	 */
	private long timeOffset = 0;

	private Thread thread = null;
	/**
	 * volatile because run tests it outside the lock at each loop pass while closeAndWait clears
	 * it from another thread.
	 */
	private volatile boolean running = false;

	private Stream(IApplicationInstance appInstance, String name)
	{
		this.name = name;
		this.publisher = Publisher.createInstance(appInstance);
		this.publisher.publish(name);
	}

	/**
	 * Creates a stream of the given name, published at once in the default instance of the
	 * application; null when the vhost has no such application.
	 */
	public static Stream createInstance(IVHost vhost, String applicationName, String name)
	{
		IApplication application = vhost.getApplication(applicationName);
		if (application == null)
			return null;
		IApplicationInstance appInstance = application.getAppInstance("");
		if (appInstance == null)
			return null;
		return new Stream(appInstance, name);
	}

	public String getName()
	{
		return name;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	/**
	 * Adds an item: start -2 plays the live stream of that name if one is published, else the file;
	 * -1 only the live stream; 0 or more the file from that second on. A length of 0 or more plays
	 * that many seconds. With reset the list is cleared and the item plays at once.
	 */
	public boolean play(String itemName, int start, int length, boolean reset)
	{
		synchronized (lock)
		{
			if (reset)
			{
				items.clear();
				itemIndex = -1;
				// The provider still playing is closed by the loop, not here, because its play
				// call may be running outside the lock.
				switchPending = true;
			}
			items.add(new StreamItem(itemName, start, length));

			// Only one play thread at a time; it clears thread when the list runs out, so a later
			// play starts a new one.
			if (thread == null)
			{
				running = true;
				thread = new Thread(this, "PublishStream-" + name);
				thread.setDaemon(true);
				thread.start();
			}
		}
		return true;
	}

	private final IPublishingProvider createProvider(StreamItem item)
	{
		IApplicationInstance appInstance = publisher.getAppInstance();
		boolean isLive = item.start == -1;
		if (item.start == -2)
			isLive = appInstance.getStreams().getStream(item.name) != null;

		IPublishingProvider newProvider = null;
		if (isLive)
			newProvider = new PublishingProviderLive(publisher, timeOffset, item.name);
		else
		{
			newProvider = new PublishingProviderMediaReader(publisher, timeOffset, item.name);
			// A start of 0 needs no seek, and a -2 item that falls back to a file plays from its
			// beginning, because only positive starts seek.
			if (item.start > 0)
				newProvider.seek(item.start * 1000L);
		}
		if (item.length >= 0)
			newProvider.setDuration(item.length * 1000L);
		return newProvider;
	}

	private final void closeProvider(long now)
	{
		if (provider == null)
			return;
		try
		{
			provider.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Stream.class).error("close item: " + e.toString());
		}
		provider = null;
		// An itemStartTime of -1 means no item is being timed, so closing twice adds nothing to
		// the offset.
		if (itemStartTime >= 0)
			timeOffset += now - itemStartTime;
		itemStartTime = -1;
	}

	/**
	 * Moves to the next item; false when the list is done and does not repeat.
	 */
	private final boolean nextItem(long now)
	{
		if (items.size() == 0)
			return false;
		itemIndex++;
		if (itemIndex >= items.size())
		{
			if (!repeat)
			{
				// Held at the last index rather than past it, so an item appended later plays
				// next. With 3 items the index stays 2, and a fourth item added afterwards gets
				// index 3.
				itemIndex = items.size() - 1;
				return false;
			}
			itemIndex = 0;
		}
		StreamItem item = items.get(itemIndex);
		provider = createProvider(item);
		itemStartTime = now;
		provider.setRealTimeStartTime(now);
		return true;
	}

	public void run()
	{
		while (running)
		{
			try
			{
				IPublishingProvider current = null;
				synchronized (lock)
				{
					long now = System.currentTimeMillis();
					if (switchPending)
					{
						closeProvider(now);
						switchPending = false;
					}
					if (provider == null && !nextItem(now))
					{
						running = false;
						thread = null;
						break;
					}
					current = provider;
				}

				boolean more = current.play(publisher);

				synchronized (lock)
				{
					// Closes only if nothing changed meanwhile; if a reset came in during play,
					// the next loop closes the provider instead.
					if (!more && provider == current && !switchPending)
						closeProvider(System.currentTimeMillis());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Stream.class).error("play: " + e.toString());
				synchronized (lock)
				{
					// A failing item is closed, and the next pass moves on to the next item rather
					// than ending the stream.
					closeProvider(System.currentTimeMillis());
				}
			}

			try
			{
				Thread.sleep(PLAY_INTERVAL);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}

		synchronized (lock)
		{
			closeProvider(System.currentTimeMillis());
			// play may already have started another thread after this one cleared thread, so only
			// this thread's own reference is cleared.
			if (thread == Thread.currentThread())
				thread = null;
		}
	}

	/**
	 * Stops playing, waits for the play thread to end, and unpublishes the stream.
	 */
	public void closeAndWait()
	{
		Thread playThread = null;
		synchronized (lock)
		{
			running = false;
			playThread = thread;
		}
		// Joining the current thread would never return, so a call made from the play thread
		// itself skips the wait.
		if (playThread != null && playThread != Thread.currentThread())
		{
			playThread.interrupt();
			try
			{
				playThread.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		synchronized (lock)
		{
			closeProvider(System.currentTimeMillis());
		}
		publisher.close();
	}
}
