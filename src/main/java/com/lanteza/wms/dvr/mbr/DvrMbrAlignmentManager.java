/*
 * Caches alignments in one static map keyed by an id made from the stores' context strings, so the
 * same set of stores in any order shares one alignment. The first request builds it, runs a
 * resolver over it and caches it, all while holding the map's lock.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the multi-bitrate playlist alignments by id; the id names the set of stores aligned. An alignment
 * is created and resolved the first time its set of stores is asked for.
 */
public class DvrMbrAlignmentManager
{
	private static final Class<DvrMbrAlignmentManager> logClass = DvrMbrAlignmentManager.class;

	private static final Map<String, IDvrMbrPlaylistAlignment> alignments = new HashMap<String, IDvrMbrPlaylistAlignment>();

	/**
	 * @return an id that is the same for the same stores in any order
	 */
	public static String determineId(Collection<IDvrStreamStore> stores)
	{
		if (stores == null)
			return null;

		// Null stores are skipped, and sorting makes the id independent of order: context strings
		// b and a give a|b either way; an empty collection gives an empty id.
		List<String> names = new ArrayList<String>();
		for (IDvrStreamStore store : stores)
		{
			if (store != null)
				names.add(store.getContextStr());
		}
		Collections.sort(names);

		StringBuilder id = new StringBuilder();
		for (String name : names)
		{
			if (id.length() > 0)
				id.append('|');
			id.append(name);
		}
		return id.toString();
	}

	public static IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		if (id == null)
			return null;
		synchronized (alignments)
		{
			return alignments.get(id);
		}
	}

	public static IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appContext, List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		// Bitrates pair with stores by position, so both lists must be the same non-empty length.
		if (bitRates == null || stores == null || stores.isEmpty() || bitRates.size() != stores.size())
			return null;

		String id = determineId(stores);
		synchronized (alignments)
		{
			IDvrMbrPlaylistAlignment alignment = alignments.get(id);
			if (alignment != null)
				return alignment;

			alignment = new DvrMbrPlaylistAlignment(bitRates, stores);
			IDvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(alignment);

			// A resolver failure is only logged; the alignment is cached and returned anyway and
			// is not resolved again by later calls.
			try
			{
				resolver.createAlignment();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("DvrMbrAlignmentManager.createAlignment[" + id + "]: " + e.toString(), e);
			}

			alignments.put(id, alignment);
			return alignment;
		}
	}
}
