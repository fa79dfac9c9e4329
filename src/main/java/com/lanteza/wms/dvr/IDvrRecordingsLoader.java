package com.lanteza.wms.dvr;

import java.util.SortedSet;

/**
 * Mounts the recordings a DVR stream manager finds in its storage.
 */
public interface IDvrRecordingsLoader
{
	/**
	 * init binds the loader to a manager. The two should-load checks filter by base stream name
	 * and by single version, and each sees the full set of versions found.
	 */
	public void init(IDvrStreamManager dvrMgr);

	public void loadArchivedRecordings();

	public boolean shouldLoadStream(String baseStreamName, SortedSet<Integer> versions);

	public boolean shouldLoadStreamVersion(String streamName, Integer version, SortedSet<Integer> versions);
}
