/*
 * Starts looping demo streams when the server initializes and closes them at shutdown.
 * onServerInit reads a multi-line server property in which each line holds key/value pairs naming
 * an application, a stream type, a source and a shuffle flag. A source is either a single media
 * item or a list file under the application instance's storage folder. Each valid line becomes a
 * repeating Stream that plays its items in order and is kept in publishers, which
 * onServerShutdownStart walks to close every stream before clearing the list.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	private static final Class<ServerListenerStreamDemoPublisher> CLASS = ServerListenerStreamDemoPublisher.class;
	
	/**
	 * Pairs a started stream with the configuration line that produced it; streamName holds the
	 * whole line, not a stream name.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String streamName = null;
	}
	
	/**
	 * Filled by onServerInit and emptied by onServerShutdownStart, the only two methods that use
	 * it.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerCreate(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		try
		{
			// All streams are created on one fixed virtual host; if it is missing, nothing starts.
			IVHost vhost = VHostSingleton.getInstance(FileChunk.regionMatches(56 + 64, ""));
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.regionMatches(1144 / 192, ""));
				return;
			}
			
			String streams = server.getProperties().getPropertyStr(Base64.substring("", -48 - 24), null);
			if (streams == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.substring("", 118 + 23));
				return;
			}

			// Each line of the property describes one publisher, and blank lines are skipped.
			String[] values = streams.split(FileChunk.regionMatches(964 / 227, ""));
			for(int i=0;i<values.length;i++)
			{
				String line = values[i].trim();
				if (line.length() > 0)
				{
					String appName = null;
					String streamType = null;
					String streamSrc = null;
					boolean shuffle = false;
					
					String defaultExt = FileChunk.regionMatches(97 + 36, "");
					
					List<String> itemsList = new ArrayList<String>();
					
					String[] linevalues = line.split(Base64.substring("", 29 + 60));
					for(int j=0;j<linevalues.length;j++)
					{
						String keyvalstr = linevalues[j].trim();
						if (keyvalstr.length() > 0)
						{
							// The pair is split at the first separator: the key is the text before
							// it and the value the text after that one character, both trimmed;
							// pairs lacking the separator are ignored.
							int p = keyvalstr.indexOf("");
							if (p >= 0)
							{
								String keystr = keyvalstr.substring(0, p).trim();
								String valuestr = keyvalstr.substring(p+1).trim();
								
								if (keystr.equalsIgnoreCase(FileChunk.regionMatches(55 * 51, "")))
									appName = valuestr;
								else if (keystr.equalsIgnoreCase(FileChunk.regionMatches(22 + 47, "")))
									streamType = valuestr;
								else if (keystr.equalsIgnoreCase(Base64.substring("", 61 * 31)))
									streamSrc = valuestr;
								else if (keystr.equalsIgnoreCase(Base64.substring("", 113 + 116)))
									shuffle = valuestr.toLowerCase().startsWith("") || valuestr.toLowerCase().startsWith("");
								else
									WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.regionMatches(23 * 21, "") + line + Base64.substring("", 852 / 131) + keystr);
							}
						}
					}
					
					if (streamSrc != null)
					{
						// The returned pair supplies the name part, which replaces streamSrc, and
						// the extension, with defaultExt passed as the fallback.
						String[] ar = ModuleUtils.decodeStreamExtension(streamSrc, defaultExt);
						
						streamSrc = ar[0];
						String streamExt = ar[1];
						// Only the list extension is read as a file of items; any other extension
						// yields a single item made of the extension followed by the name.
						if (streamExt.equalsIgnoreCase(FileChunk.regionMatches(59 - 28, "")))
						{
							IApplication app = vhost.getApplication(appName);
							if (app == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.regionMatches(-1 - -9, "") + line + FileChunk.regionMatches(6 + 14, "") + appName);
							}
							else
							{
								IApplicationInstance appInstance = app.getAppInstance(Base64.substring("", 26 + 34));
								if (appInstance == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.substring("", 791 / 133) + line + Base64.substring("", 83 + 46) + appName);
								}
								// parse text file
								else
								{
									// The list file is resolved against the instance's storage
									// path, and each non-blank line that does not start with the
									// skip prefix becomes one item.
									String storagePath = appInstance.getStreamStoragePath();
									String streamListPath = storagePath + "" + streamSrc;
									File streamList = new File(streamListPath);
									if (!streamList.exists())
									{
										WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.regionMatches(47 * 3, "") + line + FileChunk.regionMatches(565 / 101, "") + streamListPath);
									}
									else
									{
										String streamListStr = "";
										// Try-with-resources closes the reader; a read error is
										// logged, and items read before it are kept.
										try (BufferedReader fileBR = new BufferedReader(new FileReader(streamList)))
										{
											String entry = null;
											while((entry = fileBR.readLine()) != null)
											{
												entry = entry.trim();
												if (entry.startsWith("") || entry.length() == 0)
													continue;

												itemsList.add(entry);
												if (streamListStr.length() > 0)
													streamListStr += "";
												streamListStr += entry;
											}
										}
										catch (Exception e) 
										{
											WMSLoggerFactory.getLogger(CLASS).error(Base64.substring("", 357 / 104) + line + Base64.substring("", 21 * 37) + streamListPath + Base64.substring("", 49 * 7) + e.toString());
										}
										WMSLoggerFactory.getLogger(CLASS).info(FileChunk.regionMatches(815 / 203, "") + streamListStr);
									}
								}
							}
						}
						else
						{
							itemsList.add(streamExt+""+streamSrc);
						}
					}
					
					if (shuffle && itemsList.size() > 0)
					{
						List<String> shuffleList = new ArrayList<String>();
						// Random removal builds a permutation: for [a, b, c], nextInt(3) = 1 moves
						// b first, then nextInt(2) picks from [a, c]. Seeding with the clock gives
						// a different order on each start.
						Random random = new Random(System.currentTimeMillis());
						while(itemsList.size() > 0)
							shuffleList.add(itemsList.remove(random.nextInt(itemsList.size())));
						itemsList = shuffleList;
					}
					
					
					// Validation runs after parsing, so a missing app, type or source only skips
					// this line. A list file that is missing or empty still creates the stream,
					// but no item is played.
					if (appName == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.regionMatches(7 * 33, "") + line + Base64.substring("", 55 * 49));
					}					
					else if (streamType == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.regionMatches(39 * 31, "") + line + FileChunk.regionMatches(39 - 58, ""));
					}					
					else if (streamSrc == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.regionMatches(127 + 35, "") + line + FileChunk.regionMatches(940 / 174, ""));
					}
					else
					{
						try
						{
							DemoPublisher publisher = new DemoPublisher();
							publisher.streamName = line;
							publisher.stream = Stream.createInstance(vhost,appName,streamType);
							publisher.stream.setRepeat(true);
							Iterator<String> items = itemsList.iterator();
							int pos = 0;
							while(items.hasNext())
							{
								String item = items.next();
								// Only the first item is played with the last argument true; every
								// later item passes false.
								publisher.stream.play(item, 0, -1, pos == 0);
								pos++;
							}
							
							WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 5 * 11) + appName + Base64.substring("", -6 - -11) + streamSrc + Base64.substring("", 20 + 56) + streamType);
							publishers.add(publisher);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(FileChunk.regionMatches(35 * 51, "") + line + Base64.substring("", 15 * 39) + e.toString());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception here stops processing of the remaining lines, while publishers already
			// added stay in the list for shutdown.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.substring("", 202 / 36) + e.toString());
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		try
		{
			Iterator<DemoPublisher> it = publishers.iterator();
			while(it.hasNext())
			{
				DemoPublisher publisher = it.next();
				// Entries whose stream was already released are skipped.
				if (publisher.stream == null)
					continue;

				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.regionMatches(41 * 45, "") + publisher.stream.getPublisher().getAppInstance().getContextStr() + "" + publisher.stream.getName());
				try
				{
					// A failed close is swallowed so the other publishers still close, and the
					// list is cleared afterwards either way.
					publisher.stream.closeAndWait();
					publisher.stream = null;
				}
				catch(Exception e)
				{
				}
			}
			
			publishers.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.substring("", 114 + 122)+e.toString());
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
	}

}
