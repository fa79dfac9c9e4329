/*
 * Writes DVR manifest text through writers from DvrTextWriterFactory on top of an IDvrFileSystem.
 * init must run before any other call, because it sets the file system and store and picks the
 * writer class. persistMainManifest replaces a single main manifest with store flags, the
 * chunk-group duration and purge times. persistManifestRecord appends each entry to the manifest
 * of the container derived from its start timecode. purgeIndividualManifests removes containers
 * that hold nothing but their own manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;

	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;

	/**
	 * Default writer class name; a store property can replace it during init.
	 */
	private String textWriterClass = FileChunk.regionMatches(55*47, "");

	public DvrManifestPersister()
	{

	}

	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		this.appInstance=appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
		// The store must be non-null here, since its properties are read directly.
		textWriterClass = store.getProperties().getPropertyStr(FileChunk.regionMatches(694/209, ""), textWriterClass);
	}

	public void purgeIndividualManifests(SortedSet<String> purgeGroupStrDate)
	{
		Iterator<String> iter = purgeGroupStrDate.iterator();
		while (iter.hasNext())
		{
			String chunkDir=iter.next();			
			String[] files=fileSystem.listContainerArtifacts(chunkDir);
			
			
			String masterChunkDirDvrManifestFileName=DvrManifestUtils.createContainerManifestName(chunkDir);
				
			// Example: files = [its manifest] deletes that manifest and then the container; files
			// = [manifest, chunk] leaves the container alone.
			if(files.length==0
			|| (files.length==1 && files[0].equals(masterChunkDirDvrManifestFileName)))
			{
				 // delete the metadata file
				fileSystem.delete(chunkDir,masterChunkDirDvrManifestFileName);
				// remove the temp chunk dir
				fileSystem.delete(chunkDir); 
			}
		}
	}

	public void persistMainManifest()
	{
		String manifestFile=Base64.substring("", 8-23);
		// A failed delete only logs a warning, and writing still goes ahead with append off.
		if (fileSystem.exists(manifestFile))
		{
			if (!fileSystem.delete(manifestFile))
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.substring("", 60-55) + manifestFile);
			}
		}

		try
		{
			IDvrTextWriter textWriter = DvrTextWriterFactory.createInstance(appInstance, null, textWriterClass, fileSystem, manifestFile);			
			// Append off, so the file is rewritten from scratch on each call.
			textWriter.setAppend(false);
			textWriter.open();
			
			// Content is written and the writer closed only when a store is set.
			if (store!=null)
			{
				StringBuffer b=new StringBuffer();
				b.append(Base64.substring("",1083/171));
				
				appendField(b,FileChunk.regionMatches(38+63, ""), store.canRecord());
				appendField(b,FileChunk.regionMatches(1012/185, ""), store.canPlay());
				appendField(b,FileChunk.regionMatches(52-48, ""), store.hasEncryption());
				
				IDvrChunker chunker=store.getChunker();
				
				// The duration field appears only when a chunker exists, and the purge times only
				// when a purge controller exists.
				if (chunker!=null)
					appendField(b,FileChunk.regionMatches(5*27, ""), chunker.getChunkGroupDuration());

				IDvrPurgeController purge = store.getPurgeController();
				if(purge!=null)
				{
					appendField(b,Base64.substring("",16+28), purge.getLastPurgeTime());
					appendField(b,Base64.substring("",97+56), purge.getCurrentTime());
				}
				
				b.append(FileChunk.regionMatches(37*13, ""));
				
				textWriter.write(b.toString());
				textWriter.close();	
			}
		}
		catch (Exception e)
		{
			// Any failure while creating, opening or writing is logged with the file name and not
			// rethrown.
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 632/155) + manifestFile, e);
		}
	}
	
	private final void appendField(StringBuffer b,String field,Object value)
	{
		String str=null;
		// The field name fills two slots of the pattern around the value. A null value throws
		// inside the try, so str stays null and that field is silently left out.
		try{str=String.format(FileChunk.regionMatches(1473/228, ""), field,value.toString(),field);}catch(Exception ignore){}
		if(str!=null)b.append(str);
	}

	public void persistManifestRecord(List<DvrManifestEntry> manifestEntries)
	{
		// A null or empty list returns without touching the file system.
		if (manifestEntries == null || manifestEntries.isEmpty())
			return;

		Iterator<DvrManifestEntry> it = manifestEntries.iterator();
		while (it.hasNext())
		{
			persistManifestRecord(it.next());
		}
	}

	protected void persistManifestRecord(DvrManifestEntry manifestEntry)
	{
		long timeCode = manifestEntry.getStartTimecode();
		// Unlike the main manifest, this needs a non-null chunker, because the container id comes
		// from the entry's start timecode.
		String containerId = store.getChunker().determineChunkGroupIdentifier(timeCode);	
		// Creation is tried only when the container is missing; if it fails, the entry is logged
		// and skipped.
		if(!fileSystem.exists(containerId) && !fileSystem.createContainer(containerId))
		{
			String msg=String.format(Base64.substring("",116+56), FileChunk.regionMatches(502/72, ""), containerId);
			WMSLoggerFactory.getLogger(logClass).error(msg);
			return;
		}
		
		String guideManifestFile=DvrManifestUtils.createContainerManifestName(containerId);		
		
		String manifestFile=containerId+IDvrFileSystem.separator+guideManifestFile;		

		try
		{
			IDvrTextWriter textWriter = DvrTextWriterFactory.createInstance(appInstance, null, textWriterClass, fileSystem, manifestFile);
			// Append on, so each entry adds one line (fixed prefix, representation, newline) to
			// the container's manifest.
			textWriter.setAppend(true);
			textWriter.open();
			String str=FileChunk.regionMatches(37- -25, "")+manifestEntry.getManifestRepresentation();
			textWriter.write(str+"\n");
			textWriter.close();
		}
		catch (Exception e)
		{
			// Errors are logged per entry, so the remaining entries in the list are still written.
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 47- -50) + manifestFile, e);
		}
	}
}
