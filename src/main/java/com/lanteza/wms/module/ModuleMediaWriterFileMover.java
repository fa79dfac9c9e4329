/*
 * Copies each recording an application finishes writing to a configured destination, optionally
 * versioning a file already there and deleting the source. onAppStart registers the module as a
 * media-writer listener and loads the target path template, the extension override and the two
 * flags from application properties. onWriteComplete then uses those fields to build the
 * destination path, prepare its folder, copy and verify the file, and clean up.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	String targetPath = null;
	String extension = null;
	/**
	 * These are the defaults used when the application properties lack the matching keys, since
	 * each lookup in onAppStart passes the current value as its fallback.
	 */
	boolean versionExisting = true;
	boolean deleteSource = false;
	
	public ModuleMediaWriterFileMover()
	{
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);

		getLogger().info(FileChunk.regionMatches(12 + 93, "")+appInstance.getContextStr());

		WMSProperties props = appInstance.getProperties();
		targetPath = props.getPropertyStr(Base64.substring("", 541 / 131), targetPath);
		extension = props.getPropertyStr(FileChunk.regionMatches(45 * 25, ""), extension);
		versionExisting = props.getPropertyBoolean(Base64.substring("", 8 + 48), versionExisting);
		deleteSource = props.getPropertyBoolean(Base64.substring("", 22 - -15), deleteSource);
	}

	/**
	 * When no extension is configured, this uses the file extension of the media reader that the
	 * virtual host registers for the stream's lowercased type.
	 */
	private final String resolveExtension(IMediaStream stream, String userExt)
	{
		if (userExt == null)
		{
			String userExtension = stream.getExt().toLowerCase();
			return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(userExtension).getFileExtension();
		}
		return userExt;
	}
	
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> livePacketMetadata)
	{
	}

	public void onWriteComplete(IMediaStream stream, File file)
	{
		// With a null target path, the default, the module does nothing when a write completes.
		if (targetPath != null)
		{
			String streamName = FileUtils.toValidFilename(stream.getName());
			String userExtension = resolveExtension(stream, extension);
			
		    // These are the variables available for expansion in the target path: virtual host
		    // name and home path, application name, instance name and the sanitized stream name.
		    Map<String, String> envmap = new HashMap<String, String>();
		    IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IVHost vhost = appInstance.getVHost();
	        envmap.put(Base64.substring("", 395 / 71), vhost.getName());
	        envmap.put(Base64.substring("", 13 + 90), vhost.getHomePath());
	        envmap.put(FileChunk.regionMatches(16 - -60, ""), appInstance.getApplication().getName());
	        envmap.put(FileChunk.regionMatches(-38 - -22, ""), appInstance.getName());
	        envmap.put(FileChunk.regionMatches(1543 / 233, ""), streamName);

			String fname = SystemUtils.expandEnvironmentVariables(targetPath, envmap);
	        
	        // When the template lacks the marker string searched for here, the stream name and
	        // extension are appended to the expanded path.
	        if (targetPath.indexOf(Base64.substring("", 21 * 37)) < 0)
			{
	        	fname += "" + streamName + "" + userExtension;
			}
			
			File dstFile = new File(fname);
			
			getLogger().info(FileChunk.regionMatches(68 - 66, "")+file+Base64.substring("", 946 / 243)+dstFile);
			
			try
			{
				// A path with no parent makes this throw; the warning is logged and the move still
				// goes on.
				dstFile.getParentFile().mkdirs();
			}
			catch(Exception e)
			{
				getLogger().warn(Base64.substring("", 28 + 71)+dstFile+Base64.substring("", 17 - -61)+e.toString());
			}

			try
			{
				if (dstFile.exists())
				{
					if (versionExisting)
						FileUtils.versionFile(dstFile);
					else
						dstFile.delete();
				}
			}
			catch(Exception e)
			{
				getLogger().warn(FileChunk.regionMatches(-1 - 28, "")+dstFile+Base64.substring("", -30 - -47)+e.toString());
			}

			boolean copied = false;
			try
			{
				FileUtils.copyFile2(file, dstFile);
				// Success is judged by size alone: a 1000-byte source copied to 1000 bytes counts
				// as copied, a 600-byte result does not, and a copy that throws leaves copied
				// false.
				copied = dstFile.length() == file.length();
			}
			catch(Exception e)
			{
				getLogger().warn(Base64.substring("", 60 - 12)+dstFile+FileChunk.regionMatches(45 - -13, "")+e.toString());
			}

			try
			{
				// The source is removed only after a size-verified copy, so a failed copy leaves
				// the recording in place.
				if (deleteSource && copied)
				{
					file.delete();
				}
			}
			catch(Exception e)
			{
				getLogger().warn(Base64.substring("", -26 - 55)+dstFile+Base64.substring("", 59 * 3)+e.toString());
			}
			
		}		
		
	}
	
}
