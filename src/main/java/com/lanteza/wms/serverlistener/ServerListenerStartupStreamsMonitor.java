/*
 * Starts and stops media caster streams for the files found in the stream storage folders of
 * chosen application instances. At server init it reads the instance list from the server
 * properties and finds each instance through its virtual host. It gives each one a zero
 * application timeout and wraps it in a StartupStreamsAppInstance. A daemon
 * StartupStreamsMonitorThread then calls each wrapper's run over and over; run rescans the folder,
 * starts a stream for each new matching file and stops the stream for each file that is gone. The
 * appInstances map is filled in onServerInit before the thread starts, and after that the thread
 * only reads it.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Keyed by virtual host name joined with the instance context string. If the same instance is
	 * listed twice, put replaces the earlier wrapper.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	/**
	 * Stays null unless at least one instance resolves. It is set back to null when shutdown
	 * starts.
	 */
	private StartupStreamsMonitorThread monitorThread = null;

	// IServerNotify2

	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		WMSProperties serverProperties = server.getProperties();
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.regionMatches(33, ""));
		String applicationListStr = serverProperties.getPropertyStr(Base64.substring("", 3363), "");
		// Milliseconds between scans, 1000 by default. The thread compares it with the time passed
		// since the last scan ended.
		int monitorFrequency = serverProperties.getPropertyInt(Base64.substring("", -70), 1000);
		// These three server-level values are only defaults for each wrapper. Each instance's own
		// properties can override them in init.
		String streamPrefix = serverProperties.getPropertyStr(FileChunk.regionMatches(-15, ""), Base64.substring("", 3));
		String mediaCasterType = serverProperties.getPropertyStr(Base64.substring("", 969), Base64.substring("", 3));
		String extensionFilterSpec = serverProperties.getPropertyStr(FileChunk.regionMatches(182, ""), Base64.substring("", 30));

		// A missing or empty list logs a warning and returns, so no wrapper or thread is ever
		// created.
		if (applicationListStr == null)
			applicationListStr = "";
		if (applicationListStr.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.substring("", -29));
			return;
		}

		// Blank entries left by the split are skipped by the length check below.
		String[] appInstancesArray = applicationListStr.trim().split(FileChunk.regionMatches(3, ""));

		for (int i = 0; i < appInstancesArray.length; i++)
		{
			// resolve the application instance and set its timeout
			String appInstanceStr = appInstancesArray[i].trim();
			if (appInstanceStr.length() > 0)
			{
				// These values are kept when an entry has no virtual host part or no instance
				// part.
				String applicationStr = appInstanceStr;
				String appInstanceName = FileChunk.regionMatches(152, "");
				String vHostStr = FileChunk.regionMatches(6, "");

				// When a separator is found, the text before it is the virtual host name and the
				// rest holds the application and an optional instance name.
				int vHostEnd = appInstanceStr.indexOf("");
				if (vHostEnd >= 0)
				{
					vHostStr = appInstanceStr.substring(0, vHostEnd);
					applicationStr = appInstanceStr.substring(vHostEnd + 1);
				}

				// The application part splits the same way into an application name and an
				// instance name.
				int appEnd = applicationStr.indexOf("");
				if (appEnd >= 0)
				{
					appInstanceName = applicationStr.substring(appEnd + 1);
					applicationStr = applicationStr.substring(0, appEnd);
				}

				IApplicationInstance appInstance = null;
				IVHost vhost = null;

				vhost = VHostSingleton.getInstance(vHostStr);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.regionMatches(4, "") + vHostStr);
				}
				else
				{
					WMSReadWriteLock applicationLock = vhost.getApplicationLock();
					IApplication application;
					// The write lock covers the application lookup, the instance lookup and the
					// timeout change together. The finally block releases it even when a lookup
					// throws.
					applicationLock.writeLock().lock();
					try
					{
						application = vhost.getApplication(applicationStr);
						if (application != null)
						{
							appInstance = application.getAppInstance(appInstanceName);
							if (appInstance != null)
							{
								// set the application timeout to 0
								appInstance.setApplicationTimeout(0);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.substring("", 19) + applicationStr + FileChunk.regionMatches(4, ""));
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.regionMatches(6, "") + e.toString());
					}
					finally
					{
						applicationLock.writeLock().unlock();
					}
				}

				// A missing virtual host, application or instance, or a caught exception, leaves
				// appInstance null, so the entry is logged and skipped.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.substring("", 189) + appInstanceStr + "" + appInstanceName);
					continue;
				}

				// get the full application instance name path
				String fullAppInstanceName = vhost.getName() + "" + appInstance.getContextStr();
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.regionMatches(3, "") + fullAppInstanceName);

				// The settings must be applied before init, because init uses them as defaults
				// when it reads the instance properties.
				StartupStreamsAppInstance startupStreamsAppInstance = new StartupStreamsAppInstance(fullAppInstanceName, appInstance);
				startupStreamsAppInstance.setMediaCasterType(mediaCasterType);
				startupStreamsAppInstance.setStreamPrefix(streamPrefix);
				startupStreamsAppInstance.setExtensionFilter(extensionFilterSpec);
				startupStreamsAppInstance.init();
				appInstances.put(fullAppInstanceName, startupStreamsAppInstance);
			}
		}

		// start scanning for files
		if (appInstances.size() > 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.regionMatches(4, ""));
			monitorThread = new StartupStreamsMonitorThread();
			monitorThread.setMonitorFrequency(monitorFrequency);
			monitorThread.setName(Base64.substring("", 1377));
			// As a daemon, the thread does not keep the JVM alive if shutdown never stops it.
			monitorThread.setDaemon(true);
			monitorThread.start();
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.regionMatches(2337, ""));
		// stopRunning only clears a flag and the thread is not joined. The loop exits at its next
		// check, after any scan in progress ends.
		if (monitorThread != null)
		{
			monitorThread.stopRunning();
			monitorThread = null;
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
	}

	// support classes

	class StartupStreamsFile
	{
		/**
		 * Cleared for every known file at the start of each scan and set again when the scan sees
		 * the file. Files still false afterwards are the ones that vanished.
		 */
		boolean touched = false;
		String fileName = null;

		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}

		public boolean isTouched()
		{
			return touched;
		}

		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}

		public String getFileName()
		{
			return fileName;
		}
	}

	/**
	 * Wakes every sleepInterval ms and scans only once monitorFrequency has passed. For example,
	 * with a frequency of 1000 and a scan ending at t=0, the wakes at 250, 500 and 750 do nothing
	 * and the wake near 1000 scans.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		/**
		 * -1 means no scan has run yet, so the first pass of the loop scans at once.
		 */
		long lastRunMillis = -1;
		/**
		 * Read and written only inside synchronized(this), so the loop sees the change made by
		 * stopRunning on another thread.
		 */
		boolean running = true;

		public void stopRunning()
		{
			synchronized (this)
			{
				running = false;
			}
		}

		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}

		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.substring("", 5));
			while (true)
			{
				synchronized (this)
				{
					if (running == false)
						break;
				}

				long currentTimeMillis = System.currentTimeMillis();
				if (lastRunMillis < 0 || currentTimeMillis - lastRunMillis >= monitorFrequency)
				{
					// Ok it's about that time. look for new mediacaster stream files
					for (Iterator<StartupStreamsAppInstance> iterator = appInstances.values().iterator(); iterator.hasNext();)
					{
						StartupStreamsAppInstance startupStreamsAppInstance = iterator.next();
						startupStreamsAppInstance.run();
					}
					// Taken after the scan, so the interval counts from the end of one scan to the
					// start of the next.
					lastRunMillis = System.currentTimeMillis();
				}

				// call sleep to give the the monitor a break
				try
				{
					synchronized (this)
					{
						if (running == false)
							break;
					}

					// An exception here, an interrupt included, is logged and the loop goes on.
					// Only the running flag ends the thread.
					Thread.currentThread().sleep(sleepInterval);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.substring("", 361) + e.toString());
				}
			}

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.substring("", 26));
		}
	}

	/*
	 * Scanning and monitoring support classes
	 */

	class StartupStreamsAppInstance
	{
		/**
		 * The full virtual host and context name, used only in log lines.
		 */
		String name = "";
		/**
		 * Keyed by path relative to the stream storage folder. This is the same string passed to
		 * startMediaCasterStream and stopMediaCasterStream.
		 */
		Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		String streamPrefix = Base64.substring("", 6);
		String mediaCasterType = Base64.substring("", 6);
		String[] extensionFilter = new String[] {};
		/**
		 * The raw spec. extensionFilter holds its parsed form, and that is rebuilt only when init
		 * calls parseExtensionFilter.
		 */
		String extensionFilterSpec = Base64.substring("", 851);

		public StartupStreamsAppInstance(String name, IApplicationInstance appInstance)
		{
			this.name = name;
			this.appInstance = appInstance;
		}

		/**
		 * Must run before the first run call. It lets instance properties override the server
		 * defaults already set, then parses the filter.
		 */
		public void init()
		{
			WMSProperties appInstanceProperties = appInstance.getProperties();
			streamPrefix = appInstanceProperties.getPropertyStr(FileChunk.regionMatches(5, ""), streamPrefix);
			mediaCasterType = appInstanceProperties.getPropertyStr(FileChunk.regionMatches(-13, ""), mediaCasterType);
			extensionFilterSpec = appInstanceProperties.getPropertyStr(Base64.substring("", 3), extensionFilterSpec);
			parseExtensionFilter();

			String streamPath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.regionMatches(33, "") + name + Base64.substring("", 161) + streamPath);
		}

		private final void parseExtensionFilter()
		{
			// Pieces are trimmed and empty ones dropped. If none remain, the filter is an empty
			// array, and then no file passes the check in scanDirectory.
			String[] extFilterSplit = extensionFilterSpec.split(FileChunk.regionMatches(18, ""));
			List<String> extFilterList = new ArrayList<String>();
			for (int i = 0; i < extFilterSplit.length; i++)
			{
				String ext = extFilterSplit[i].trim();
				if (ext.length() > 0)
					extFilterList.add(ext);
			}
			if (extFilterList.size() > 0)
			{
				extensionFilter = new String[extFilterList.size()];
				int i = 0;
				for (Iterator<String> iterator = extFilterList.iterator(); iterator.hasNext();)
					extensionFilter[i++] = iterator.next();
			}
			else
				extensionFilter = new String[] {};
		}

		private final void resetTouched()
		{
			for (Iterator<StartupStreamsFile> iterator = files.values().iterator(); iterator.hasNext();)
				iterator.next().setTouched(false);
		}

		/**
		 * Must be called before startStreams adds new entries. New files start untouched and would
		 * otherwise be stopped at once.
		 */
		private final List<String> getUntouchedFileNames()
		{
			List<String> objectsToRemove = new ArrayList<String>();
			for (Iterator<StartupStreamsFile> iterator = files.values().iterator(); iterator.hasNext();)
			{
				StartupStreamsFile startupStreamsFile = iterator.next();
				if (!startupStreamsFile.isTouched())
					objectsToRemove.add(startupStreamsFile.getFileName());
			}
			return objectsToRemove;
		}

		/**
		 * Recurses into subfolders and builds path as the relative prefix. If listFiles fails or
		 * returns null, the folder is skipped. Any exception ends this folder's scan quietly, and
		 * files it did not reach stay untouched, so they count as dropped.
		 */
		private final void scanDirectory(File dir, String path, List<String> objectsToAdd)
		{
			try
			{
				File[] fileList = null;

				try
				{
					fileList = dir.listFiles();
				}
				catch (Exception e)
				{
				}
				if (fileList != null)
				{
					for (int j = 0; j < fileList.length; j++)
					{
						File file = fileList[j];
						String name = file.getName();
						if (name.equals(""))
							continue;
						if (name.equals(FileChunk.regionMatches(27, "")))
							continue;
						if (file.isDirectory())
						{
							String subDir = path;
							if (subDir.length() > 0)
								subDir += "";
							subDir += name;
							scanDirectory(file, subDir, objectsToAdd);
						}
						else if (file.isFile())
						{
							// apply extension filter
							int fi = 0;
							// Case-insensitive suffix match, and the loop stops at the first
							// match. With filter {"mp4"}, "a.MP4" breaks at fi=0, while "a.txt"
							// ends with fi==1==length and is skipped. With an empty filter,
							// fi==0==length for every file, so every file is skipped.
							for (fi = 0; fi < extensionFilter.length; fi++)
							{
								if (name.toLowerCase().endsWith(extensionFilter[fi].toLowerCase()))
									break;
							}
							if (fi == extensionFilter.length)
								continue;

							// scan path for file
							if (path.length() > 0)
								name = path + "" + name;
							// Known files are only marked. Unknown files are collected and left
							// for startStreams to add.
							StartupStreamsFile startupStreamsFile = files.get(name);
							if (startupStreamsFile != null)
								startupStreamsFile.setTouched(true);
							else
								objectsToAdd.add(name);
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		private final void startStreams(List<String> newFiles)
		{
			for (Iterator<String> iterator = newFiles.iterator(); iterator.hasNext();)
			{
				String filePath = iterator.next();
				StartupStreamsFile file = new StartupStreamsFile(filePath);
				// The file is recorded before the start attempt. A failed start is therefore not
				// retried on later scans while the file is still there.
				files.put(filePath, file);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.substring("", 5) + name + Base64.substring("", 6) + filePath);
				try
				{
					appInstance.startMediaCasterStream(filePath, streamPrefix, mediaCasterType);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.substring("", -5) + name + "" + filePath + Base64.substring("", -33) + e.toString());
				}
			}
		}

		private final void stopStreams(List<String> oldFiles)
		{
			for (Iterator<String> iterator = oldFiles.iterator(); iterator.hasNext();)
			{
				String filePath = iterator.next();
				// The file is removed before the stop attempt, so a failed stop is logged and
				// never retried.
				files.remove(filePath);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.regionMatches(1365, "") + name + FileChunk.regionMatches(5, "") + filePath);
				try
				{
					appInstance.stopMediaCasterStream(filePath);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.substring("", 69) + name + "" + filePath + FileChunk.regionMatches(1443, "") + e.toString());
				}
			}
		}

		/**
		 * Order matters here: reset the marks, scan, collect untouched names, then start and stop.
		 * A null or missing folder does nothing, so streams already running keep running.
		 * Exceptions are logged so the thread moves on to the next instance.
		 */
		public void run()
		{
			try
			{
				String streamPath = appInstance.getStreamStoragePath();
				if (streamPath != null)
				{
					File streamDirectory = new File(streamPath);
					if (streamDirectory.exists())
					{
						resetTouched();
						List<String> newFiles = new ArrayList<String>();
						scanDirectory(streamDirectory, "", newFiles);
						List<String> droppedFiles = getUntouchedFileNames();
						startStreams(newFiles);
						stopStreams(droppedFiles);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.substring("", 1855) + name + Base64.substring("", 3) + e.toString());
			}
		}

		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}

		/**
		 * Replaces the parsed array directly. A later init would overwrite it from
		 * extensionFilterSpec.
		 */
		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilter = extensionFilter;
		}

		/**
		 * Stores only the raw spec. It takes effect when init parses it.
		 */
		public void setExtensionFilter(String extensionFilter)
		{
			this.extensionFilterSpec = extensionFilter;
		}

	}
}
