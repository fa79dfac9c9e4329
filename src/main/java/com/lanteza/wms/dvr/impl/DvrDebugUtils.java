/*
 * Writes a chunk's three channels at one log level: a header line, then, for each channel present,
 * its duration and packet count, then a tree walk of that channel's holders.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import java.util.List;

import org.apache.log4j.Level;

/**
 * Logs the packet holders of a DVR chunk, one line a holder, nested holders indented.
 */
public class DvrDebugUtils
{
	public static void logChunk(WMSLogger logger, Level level, String message, int vChunkDuration, DvrPacketHolder videoHolder, int aChunkDuration, DvrPacketHolder audioHolder, int dataChunkDuration, DvrPacketHolder dataHolder)
	{
		// The level is checked once here so nothing is built when it is off; logChannel relies on
		// this and does not check again.
		if (logger == null || !logger.isEnabledFor(level))
			return;

		logger.log(level, message);
		logChannel(logger, level, "video", vChunkDuration, videoHolder);
		logChannel(logger, level, "audio", aChunkDuration, audioHolder);
		logChannel(logger, level, "data", dataChunkDuration, dataHolder);
	}

	private static void logChannel(WMSLogger logger, Level level, String label, int chunkDuration, DvrPacketHolder holder)
	{
		// A channel without a holder prints no line at all.
		if (holder == null)
			return;
		logger.log(level, "  " + label + " chunkDuration:" + chunkDuration + " packets:" + holder.getPacketCount());
		logPacketHolder(logger, level, "    ", holder);
	}

	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		if (logger == null || holder == null || !logger.isEnabledFor(level))
			return;

		String linePrefix = (prefix == null) ? "" : prefix;
		logger.log(level, linePrefix + holder.toString());

		List<DvrPacketHolder> holders = holder.getHolders();
		if (holders != null)
		{
			for (DvrPacketHolder child : holders)
				logPacketHolder(logger, level, linePrefix + "  ", child);
		}
	}
}
