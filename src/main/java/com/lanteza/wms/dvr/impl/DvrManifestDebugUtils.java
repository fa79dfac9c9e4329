/*
 * Logs the entries of DVR manifest channels at info level for debugging. dumpManifest visits a
 * fixed list of channel ids (0, 999, 998, 9, 8) in that order. For each channel,
 * dumpChannelManifest walks the index map and passes each value to dumpManifestEntry, which
 * formats it with the caller's prefix. The overloads without a flag turn collapsing on.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class DvrManifestDebugUtils
{
	private static final Class<DvrManifestDebugUtils> logClass = DvrManifestDebugUtils.class;
	
	public static void dumpManifest(String prefix, IDvrManifest manifest, boolean collapse)
	{
		dumpChannelManifest(prefix, manifest.getManifestChannel(0), collapse);
		dumpChannelManifest(prefix, manifest.getManifestChannel(999), collapse);
		dumpChannelManifest(prefix, manifest.getManifestChannel(998), collapse);
		dumpChannelManifest(prefix, manifest.getManifestChannel(9), collapse);
		dumpChannelManifest(prefix, manifest.getManifestChannel(8), collapse);
	}
	
	public static void dumpManifest(String prefix, IDvrManifest manifest)
	{
		dumpManifest(prefix, manifest, true);
	}
	
	public static void dumpChannelManifest(String prefix, IDvrChannelManifest channelManifest)
	{
		dumpChannelManifest(prefix, channelManifest, true);
	}
	
	public static void dumpChannelManifest(String prefix, IDvrChannelManifest channelManifest, boolean collapse)
	{
		// Every value in the index map must be a DvrManifestEntry, or the cast before logging
		// throws ClassCastException.
		Set<? extends Entry<?, ?>> set=channelManifest.getIndexMap().entrySet();
		
		int sz=set.size();
		
		// when collapsing, only the first and last entries are dumped
		boolean isCollapse = collapse && sz>2;
		// i starts at -1 so the first entry gets index 0. With collapsing and sz=5: index 0 is
		// logged, index 1 logs a single marker line, indexes 2 and 3 are skipped and index 4 is
		// logged. When sz is 2 or less, every entry is logged.
		int i=-1;
		Iterator<? extends Entry<?, ?>> keys = set.iterator();
		while(keys.hasNext())
		{
			i++;
            Entry<?, ?> me = keys.next();
            
            if (isCollapse)
            {
            	if (i==1)
            	{
            		WMSLoggerFactory.getLogger(logClass).info(prefix+FileChunk.regionMatches(21*39, ""));
            		continue;
            	}
            	else if (i>=1 && i<sz-1)
            		continue;
            }
            dumpManifestEntry(prefix, (DvrManifestEntry)me.getValue());
        }
	}
	
	public static void dumpManifestEntry(String prefix, DvrManifestEntry entry)
	{
		// The entry is rendered through its own toString inside the format pattern.
		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.regionMatches(17*55, ""), prefix, entry));
	}
}
