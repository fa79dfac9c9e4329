/*
 * Static file helpers that read a whole file into memory, turn stream names into file names, copy
 * files through channels, delete directory trees, rename a file to the first free numbered name
 * and walk a tree with a callback. Errors are mostly logged and turned into null returns or
 * skipped steps. The exception is copyFile2, which rethrows the IOException after closing both
 * channels.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileUtils
{
	/**
	 * Returns null for a null file, a missing file or one longer than Integer.MAX_VALUE bytes, and
	 * also when opening or reading fails.
	 */
	public static byte[] fileToByteArray(File file)
	{
		byte[] buffer = null;
		RandomAccessFile rfile = null;

		try
		{
			if (file != null)
			{
				if (file.exists() && file.length() <= Integer.MAX_VALUE)
				{
					rfile = new RandomAccessFile(file, "");
					buffer = new byte[(int) file.length()];
					rfile.read(buffer);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.regionMatches(51 * 27, "") + file + Base64.substring("", 672 / 129) + e.toString());
		}

		// Closing sits in its own try block, so a close failure is logged separately and the
		// buffer read so far is still returned.
		try
		{
			if (rfile != null)
				rfile.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.substring("", 8 - -28) + file + FileChunk.regionMatches(407 / 72, "") + e.toString());
		}

		return buffer;
	}

	/**
	 * The directory part, up to and including the last separator match, is kept as is; only the
	 * remaining name is passed to toValidFilename.
	 */
	public static String streamNameToValidFilename(String streamName)
	{
		String dirPath = "";
		
		String fileName = streamName;

		int p = streamName.lastIndexOf("");
		if (p >= 0)
		{
			dirPath = streamName.substring(0, p + 1);
			fileName = streamName.substring(p + 1);
		}

		return dirPath+toValidFilename(fileName);
	}
	
	public static String toValidFilename(String fileName)
	{
		return fileName.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
	}

	/**
	 * transferTo may move fewer bytes than asked for, so each call resumes at size - amount. For a
	 * 1000-byte file that moves 600 first, the next call starts at 600 with a count of 400. A zero
	 * transfer ends the loop.
	 */
	public static void copyFile(File source, File dest)
	{
		FileChannel in = null, out = null;
		try
		{
			in = new FileInputStream(source).getChannel();
			out = new FileOutputStream(dest).getChannel();

			long size = in.size();
			long amount = size;
			do
			{
				long numTransferred = in.transferTo(size - amount, amount, out);
				if (numTransferred == 0)
					break;
				amount -= numTransferred;
			}
			while (amount > 0);

			// Forces both content and metadata of the destination to storage.
			out.force(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.regionMatches(7 *59 , "") + e.toString());
		}
	}
	
	/**
	 * Makes a single transferTo call for the whole size; the finally block closes both channels
	 * whether or not it fails.
	 */
	public static void copyFile2(File sourceFile, File destFile) throws IOException
	{
		FileChannel in = new FileInputStream(sourceFile).getChannel();
		FileChannel out = new FileOutputStream(destFile).getChannel();
		try
		{
			in.transferTo(0, in.size(), out);
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}
	
	/**
	 * Children are removed depth-first because File.delete fails on a non-empty directory. The
	 * result is that of deleting path itself, which is false when it did not exist.
	 */
	public static boolean deleteDirectory(File path)
	{
		if (path.exists())
		{
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
					deleteDirectory(files[i]);
				else
					files[i].delete();
			}
		}

		return (path.delete());
	}
	
	/**
	 * Tries counters from 0 upward until a name is free, renames srcFile to it and returns it. If
	 * counter 0 is taken and 1 is free, the name with 1 is used. Returns null if an exception
	 * occurs first.
	 */
	public static File versionFile(File srcFile)
	{	
		File dstFile = null;
		try
		{
			String fileParent = srcFile.getParent();
			String fileName = srcFile.getName();
			String fileExtension = "";
			int p = fileName.lastIndexOf("");
			if (p >= 0)
			{
				fileExtension = fileName.substring(p);
				fileName = fileName.substring(0,p);
			}
			
			int i = 0;
			do
			{
				File vFile = new File(fileParent+""+fileName+""+i+fileExtension);
				i++;
				if (!vFile.exists())
				{
					dstFile = vFile;
					break;
				}
			}
			while(true);
			srcFile.renameTo(dstFile);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.regionMatches(51+25, "") + e.toString());
		}
		
		return dstFile;
	}
	
	/**
	 * Pre-order walk: the callback sees srcDir first, then each child recursively. Exceptions are
	 * logged per entry, so one failure does not stop the rest.
	 */
	public static void traverseDirectory(File srcDir, IFileProcess fileProcess)
	{
		try
		{
			fileProcess.onFile(srcDir);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.regionMatches(53+19, "") + e.toString());
		}

		if (srcDir.isDirectory())
		{
			String[] files = srcDir.list();
			for (int i = 0; i < files.length; i++)
			{
				try
				{
					FileUtils.traverseDirectory(new File(srcDir, files[i]), fileProcess);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.substring("", 51 * 19) + e.toString());
				}
			}
		}
	}
	
}
