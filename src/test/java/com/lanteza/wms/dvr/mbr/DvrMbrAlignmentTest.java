package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.DvrRecordableStreamStore;
import com.lanteza.wms.dvr.impl.DvrRecordableStreamStoreTest;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two renditions of a live stream whose recordings start and end at shifted times, lined up by the
 * multi-bitrate alignment onto common playlist boundaries.
 */
public class DvrMbrAlignmentTest
{
	private static final String VHOST = "dvrMbrAlignmentTest";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static DvrLiveStreamManager manager;

	@BeforeClass
	public static void startApplication() throws Exception
	{
		manager = DvrRecordableStreamStoreTest.startManager(VHOST, tmp.getRoot());
	}

	@AfterClass
	public static void stopApplication()
	{
		VHostSingleton.shutdown(VHOST);
	}

	/** A store of video chunks of 2 s, the first starting at the given packet time, with a time map entry there. */
	private static IDvrStreamStore store(String name, long firstPacketTime, int chunks)
	{
		DvrRecordableStreamStore store = new DvrRecordableStreamStore(manager, name);
		store.init();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, firstPacketTime, firstPacketTime, new TimeMapRecord(0, firstPacketTime, firstPacketTime)));
		for (int i = 0; i < chunks; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000L, (i + 1) * 2000L, firstPacketTime + i * 2000L, firstPacketTime + i * 2000L, new DvrChunkArtifact("0", name + i, 1000)));
		store.addManifestEntries(entries);
		return store;
	}

	@Test
	public void shiftedRenditionsAreAlignedOntoCommonBoundaries()
	{
		// low starts one chunk before high; high records one chunk past low
		IDvrStreamStore low = store("s1_300", 10000, 3);
		IDvrStreamStore high = store("s1_600", 12000, 3);

		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(null, Arrays.asList(300000L, 600000L), Arrays.asList(low, high));
		assertNotNull(alignment);
		assertSame(alignment, DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(null, Arrays.asList(600000L, 300000L), Arrays.asList(high, low)));
		assertEquals(DvrTimeScale.PACKET_TIME, alignment.getTimeScale());
		assertEquals(9, alignment.getAlignmentType());

		// every playlist index plays the same packet time in both renditions
		for (int playlistIndex = 0; playlistIndex < 4; playlistIndex++)
		{
			long packetTime = 10000 + playlistIndex * 2000L;
			for (IDvrStreamStore store : Arrays.asList(low, high))
			{
				DvrMbrAlignedEntry aligned = alignment.getAlignedEntryByIndex(store, playlistIndex);
				assertNotNull(store.getStreamName() + " " + playlistIndex, aligned.actualStore);
				DvrManifestEntry entry = aligned.actualStore.getManifest().getRecordedEntryByIndex(9, (int)aligned.actualStoreIndex);
				assertEquals(store.getStreamName() + " " + playlistIndex, packetTime, entry.getPacketStartTime());
				// a rendition plays its own chunks where it has them
				boolean own = (store == low) ? playlistIndex < 3 : playlistIndex > 0;
				assertSame(store.getStreamName() + " " + playlistIndex, own ? store : (store == low ? high : low), aligned.actualStore);
			}
		}
	}

	@Test
	public void aSpanWhoseFirstChunkIsNotRecordedIsLeftOut()
	{
		// the second time map entry names a chunk index the store holds no chunk for
		DvrRecordableStreamStore gapped = new DvrRecordableStreamStore(manager, "s1_900");
		gapped.init();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 1, 2000, 12000, 12000, new TimeMapRecord(2000, 12000, 12000)));
		entries.add(new DvrManifestTimeMapEntry(1, 7, 4000, 14000, 14000, new TimeMapRecord(4000, 14000, 14000)));
		for (int i = 1; i < 4; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000L, (i + 1) * 2000L, 10000 + i * 2000L, 10000 + i * 2000L, new DvrChunkArtifact("0", "g" + i, 1000)));
		gapped.addManifestEntries(entries);
		IDvrStreamStore other = store("s1_1200", 12000, 3);

		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(null, Arrays.asList(900000L, 1200000L), Arrays.asList((IDvrStreamStore)gapped, other));
		assertNotNull(alignment);
		assertSame(gapped, alignment.getAlignedEntryByIndex(gapped, 0).actualStore);
	}
}
