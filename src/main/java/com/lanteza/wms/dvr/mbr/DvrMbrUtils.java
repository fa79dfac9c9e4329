/*
 * Chooses the time scale for aligning stores: packet time unless some store's time map has packet
 * timecodes that are not strictly increasing, in which case UTC time is used.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		IDvrConstants.DvrTimeScale scale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		// Null stores are skipped, and a single failing store is enough to switch to UTC.
		for (IDvrStreamStore store : stores)
		{
			if (store == null)
				continue;

			if (!arePacketTimesIncreasing(store))
				scale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		return scale;
	}

	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		// A missing store, manifest, time map, empty map or single record counts as increasing.
		if (store == null)
			return true;

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return true;

		return isTimeMapIncreasing(manifest.getTimeMap());
	}

	private static boolean isTimeMapIncreasing(IDvrTimeMap timeMap)
	{
		if (timeMap == null)
			return true;

		List<TimeMapRecord> records = timeMap.getTimeMap();
		if (CollectionUtils.isEmpty(records))
			return true;

		if (records.size() < 2)
			return true;

		long ptime = records.get(0).packetTimecode;
		for (int i = 1; i < records.size(); i++)
		{
			long cptime = records.get(i).packetTimecode;
			// Equal neighbours also fail; for example 100, 200, 200 is not increasing.
			if (cptime <= ptime)
				return false;
			ptime = cptime;
		}
		return true;
	}
}
