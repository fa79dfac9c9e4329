/*
 * Builds DVR manifests in memory and checks them from several sides. The first test round-trips
 * every entry kind through the binary form. The second looks up chunks and time map records by
 * DVR, packet and UTC time, and the third purges old chunks from a channel. The last writes and
 * reads chunk files of a DvrDefaultFileSystem under a temporary folder. recordedManifest is the
 * shared fixture: channel 9 holds three 2 s video chunks and two time map entries, the second
 * marking a jump in packet time at chunk 2. The expected numbers below are worked from that
 * fixture.
 */
package com.lanteza.wms.dvr.io.manifest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.impl.io.DvrDefaultChunkReader;
import com.lanteza.wms.dvr.impl.io.DvrDefaultChunkWriter;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.io.DvrChunkReaderFactory;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrChunkWriterFactory;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The manifest of a DVR store: its binary form, its time map, and the chunk files of a store's file system.
 */
public class DvrManifestTest
{
	/**
	 * A new temporary folder for each test, deleted after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Video chunks of 2 s from DVR time 0; the stream's packet time jumps (a reset) at the third chunk. */
	private static DvrInternalManifest recordedManifest()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// Chunk 1 continues chunk 0 (10000 then 12000), but chunk 2 starts at 50000 instead of
		// 14000: that jump is the reset.
		long[] packetStarts = {10000, 12000, 50000};
		for (int i = 0; i < 3; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000L, (i + 1) * 2000L, packetStarts[i], 1000000L + i * 2000L, new DvrChunkArtifact("0", "v" + i, 100 + i)));
		// The arguments are the entry index, the chunk index, then DVR, packet and UTC time. Entry
		// 0 maps DVR 0 to packet 10000, and entry 1 maps chunk 2's DVR 4000 to packet 50000.
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 10000, 1000000, new TimeMapRecord(0, 10000, 1000000)));
		entries.add(new DvrManifestTimeMapEntry(1, 2, 4000, 50000, 1004000, new TimeMapRecord(4000, 50000, 1004000)));
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(entries);
		return manifest;
	}

	@Test
	public void binaryFormReadsBackEveryKindOfEntry()
	{
		DvrInternalManifest manifest = recordedManifest();
		manifest.addToManifest(Arrays.<DvrManifestEntry>asList(
				new DvrManifestCodecEntry(0, 0, 10000, 1000000, null, null),
				new DvrManifestOnMetadataEntry(0, 0, 10000, 1000000, new DvrChunkArtifact("0", "m0", 3), new byte[] {2, 0, 1})));

		DvrInternalManifest read = new DvrInternalManifest();
		// The read-back manifest must rebuild the next index of each kind: three chunks give 3,
		// two time map entries give 2, and one codec and one metadata entry give 1 each.
		read.deserialize(manifest.serialize(false));

		assertEquals(3, read.getNextChunkIndex());
		assertEquals(2, read.getNextTimeMapIndex());
		assertEquals(1, read.getNextCodecIndex());
		assertEquals(1, read.getNextMetadataIndex());

		DvrManifestChunkEntry chunk = (DvrManifestChunkEntry)read.getRecordedEntryByIndex(9, 2);
		assertEquals(4000, chunk.getStartTimecode());
		assertEquals(6000, chunk.getStopTimecode());
		assertEquals(50000, chunk.getPacketStartTime());
		assertEquals(1004000, chunk.getUtcStartTime());
		assertEquals("0", chunk.getDvrArtifact().getContainer());
		assertEquals("v2", chunk.getDvrArtifact().getArtifact());
		assertEquals(102, chunk.getDvrArtifact().getSize());

		// Time map entries are looked up under 998 and codec entries under 999, beside channel 9.
		DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)read.getRecordedEntryByIndex(998, 1);
		assertEquals(2, timeMapEntry.getChunkIndex());
		assertEquals(50000, timeMapEntry.getTimeMapping().packetTimecode);
		assertEquals(4000, timeMapEntry.getTimeMapping().dvrTime);

		assertTrue(read.getRecordedEntryByIndex(999, 0) instanceof DvrManifestCodecEntry);
		DvrManifestOnMetadataEntry metadata = read.getMetadataEntryForTime(1000);
		assertArrayEquals(new byte[] {2, 0, 1}, metadata.getData());
		assertEquals("m0", metadata.getDvrArtifact().getArtifact());

		// time map records with names, one not in ASCII, read back one after another
		byte[] records = new byte[100];
		int end = new TimeMapRecord(0, 10000, 1000000, "a").serialize(records, 0);
		new TimeMapRecord(4000, 50000, 1004000, "b\u00e9").serialize(records, end);
		TimeMapRecord first = new TimeMapRecord();
		assertEquals(end, first.deserialize(records, 0, 0));
		TimeMapRecord second = new TimeMapRecord();
		second.deserialize(records, end, 0);
		assertEquals(4000, second.dvrTime);
		assertEquals("b\u00e9", second.getName());

		// only the channels' settings, no entries
		DvrInternalManifest metaOnly = new DvrInternalManifest();
		// serialize(true) writes only the channels' settings, so channel 9 reads back with no
		// entries.
		metaOnly.deserialize(manifest.serialize(true));
		assertTrue(metaOnly.getRecordedEntries(9).isEmpty());
	}

	@Test
	public void timeMapAnswersTheChunkHoldingATimeAndTheEdges()
	{
		IDvrManifest manifest = recordedManifest();

		// the chunk that holds a time, and the chunk starting exactly there
		assertEquals(1, manifest.getManifestChannel(9).getRecordedEntryStartingBeforeTime(3999, true).getIndex());
		assertEquals(2, manifest.getManifestChannel(9).getRecordedEntryStartingBeforeTime(4000, true).getIndex());
		assertEquals(1, manifest.getManifestChannel(9).getRecordedEntryStartingBeforeTime(4000, false).getIndex());
		assertNull(manifest.getManifestChannel(9).getRecordedEntryStartingBeforeTime(0, false));
		// the chunks that cover a range: its start widened to the chunk holding it
		long start = manifest.expandStartTime(9, 2500);
		assertEquals(2000, start);
		List<DvrManifestEntry> covering = manifest.getRecordedEntries(9, start, 4500);
		assertEquals(2, covering.size());
		assertEquals(2, covering.get(1).getIndex());

		// first and last
		assertEquals(0, manifest.getFirstEntry(9).getIndex());
		assertEquals(2, manifest.getLastRecordedEntry(9).getIndex());
		// The DVR time is the last chunk's stop, 6000. The nearest start to 4900 is chunk 2's
		// 4000, and 5000 widens to the end of chunk 2, 6000.
		assertEquals(6000, manifest.getDvrTime(9));
		assertEquals(4000, manifest.getClosestStartTime(9, 4900));
		assertEquals(6000, manifest.getManifestChannel(9).expandEndTime(5000));

		// packet times across the reset, to DVR time; the last record ends where the recording ends
		IDvrTimeMap timeMap = manifest.getTimeMap();
		assertEquals(2, timeMap.getTimeMap().size());
		// 11500 lies in the first record, giving 0 + (11500 − 10000) = 1500. 50500 lies in the
		// second, giving 4000 + 500 = 4500. UTC 1002500 − 1000000 gives 2500.
		assertEquals(1500, timeMap.toDvr(11500, DvrTimeScale.PACKET_TIME));
		assertEquals(4500, timeMap.toDvr(50500, DvrTimeScale.PACKET_TIME));
		assertEquals(2500, timeMap.toDvr(1002500, DvrTimeScale.UTC_TIME));
		// The second record runs from packet 50000 to the recording's end at DVR 6000, which is
		// packet 52000, inclusive. The first record stops short of 14000, where the second
		// record's DVR 4000 begins. 9999 comes before every record.
		assertTrue(timeMap.containsTime(52000, DvrTimeScale.PACKET_TIME));
		assertFalse(timeMap.containsTime(52001, DvrTimeScale.PACKET_TIME));
		assertFalse(timeMap.containsTime(14000, DvrTimeScale.PACKET_TIME));
		assertFalse(timeMap.containsTime(9999, DvrTimeScale.PACKET_TIME));
		// between the records: the end of the one before; before all: the start
		assertEquals(4000, timeMap.toDvr(20000, DvrTimeScale.PACKET_TIME));
		assertEquals(0, timeMap.toDvr(5000, DvrTimeScale.PACKET_TIME));
		// This looks up the time map's own entries: entry 1, at DVR 4000, is the last one starting
		// at or before 5000.
		assertEquals(1, timeMap.getRecordedEntryStartingBeforeTime(5000, true).getIndex());
	}

	@Test
	public void purgeKeepsTheWindowInFrontOfTheFirstLiveEntry()
	{
		DvrChannelManifest channel = new DvrChannelManifest(9, false, 2, 0);
		for (int i = 0; i < 6; i++)
			channel.addToManifest(new DvrManifestChunkEntry(9, i, i * 2000L, (i + 1) * 2000L, i * 2000L, i * 2000L, new DvrChunkArtifact("0", "v" + i, 100)));
		// With six chunks 0–5, purge(3) removes chunks 0 and 1, so index 2 is the first kept and
		// four entries remain.
		assertEquals(2, channel.purge(3).size());
		assertEquals(Integer.valueOf(2), channel.getIndexMap().keySet().iterator().next());
		// once the window is kept, purging again removes nothing
		assertTrue(channel.purge(3).isEmpty());
		assertEquals(4, channel.getIndexMap().size());

		// a playlist shortened by one leaves out the newest entry, also once the first indexes are purged
		DvrChannelManifest shortened = new DvrChannelManifest(9, true, 2, 1);
		for (int i = 0; i < 6; i++)
			shortened.addToManifest(new DvrManifestChunkEntry(9, i, i * 2000L, (i + 1) * 2000L, i * 2000L, i * 2000L, new DvrChunkArtifact("0", "v" + i, 100)));
		shortened.purge(3);
		List<DvrManifestEntry> live = shortened.getLiveEntries(0);
		assertEquals(4, live.get(live.size() - 1).getIndex());
	}

	@Test
	public void chunkFilesOfAStoreAreWrittenAndReadBack() throws Exception
	{
		String base = tmp.getRoot().getAbsolutePath();
		// The store lives under the temporary folder at live_definst_ then s1. Nothing exists
		// there yet, so the first load fails.
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(null, DvrDefaultFileSystem.class.getName(), base, "live_definst_" + IDvrFileSystem.separator + "s1");

		// a folder that holds no store is not loaded
		assertFalse(new DvrManifestReader(fileSystem, null).loadManifestFromFileSystem());

		// The store and its container "0" must be created before the chunk "0"/"v0" can be written
		// in it.
		assertTrue(fileSystem.createFileSystem());
		assertTrue(fileSystem.createContainer("0"));
		byte[] bytes = new byte[3000];
		// The bytes are not all the same value, so bytes read back out of place fail the
		// comparison.
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte)(i * 7);
		String chunkName = "0" + IDvrFileSystem.separator + "v0";
		IDvrChunkWriter writer = DvrChunkWriterFactory.createInstance(null, null, DvrDefaultChunkWriter.class.getName(), fileSystem, chunkName);
		writer.open();
		writer.write(bytes, 0, bytes.length);
		writer.close();

		// The file's size equals the bytes written, and "0" is the only container listed.
		assertEquals(bytes.length, fileSystem.getSize(chunkName));
		assertArrayEquals(new String[] {"0"}, fileSystem.listContainers());
		DvrChunk chunk = DvrChunkReaderUtils.retrieveChunk(DvrChunkReaderFactory.createInstance(null, null, DvrDefaultChunkReader.class.getName(), fileSystem, chunkName));
		assertArrayEquals(bytes, chunk.getBytes());

		// a missing chunk file reads as nothing
		assertNull(DvrChunkReaderUtils.retrieveChunk(DvrChunkReaderFactory.createInstance(null, null, DvrDefaultChunkReader.class.getName(), fileSystem, "0/missing")));

		// Once the store exists, it loads even with no chunk entries recorded, so the next chunk
		// index is 0.
		DvrManifestReader reader = new DvrManifestReader(fileSystem, null);
		assertTrue(reader.loadManifestFromFileSystem());
		assertNotNull(reader.getMainManifestInfo());
		assertEquals(0, reader.getManifest().getNextChunkIndex());
	}
}
