/*
 * Checks a recordable DVR store of stream s1 in the live application: its recording state and the
 * playlist requests answered from the chunks it records. startManager builds a server, a vhost on
 * a temporary folder and a DVR live stream manager for s1; DvrMbrAlignmentTest uses it too. One
 * manager is made for the whole class and the vhost is shut down at the end. The test adds a time
 * map record and three 2 s video chunks on channel 9. It then asks a playlist delegate for the
 * default request, both live and stopped, and maps a packet-time request onto DVR time to find the
 * chunks that cover it.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A recordable DVR store of a live stream's DVR manager: its recording state and the playlist requests
 * answered from what it recorded.
 */
public class DvrRecordableStreamStoreTest
{
	private static final String VHOST = "dvrRecordableStreamStoreTest";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static DvrLiveStreamManager manager;

	@BeforeClass
	public static void startApplication() throws Exception
	{
		// The class rule's temporary folder already exists when @BeforeClass runs, so its root can
		// be used here.
		manager = startManager(VHOST, tmp.getRoot());
	}

	/** The DVR manager of stream s1 in application live of a new vhost in the given folder (also of DvrMbrAlignmentTest). */
	public static DvrLiveStreamManager startManager(String vhostName, File root) throws Exception
	{
		new Server();
		// The "live" folder under the root is what lets the vhost find the live application.
		new File(root, "live").mkdirs();
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		vhost.init(root.getAbsolutePath() + File.separator);
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		DvrLiveStreamManager manager = new DvrLiveStreamManager();
		// The manager is set up for stream s1, under a packetizer item that names the manager's
		// own class.
		manager.init("s1", "dvrstreamingpacketizer", appInstance, new LiveStreamPacketizerItem("dvrstreamingpacketizer", DvrLiveStreamManager.class.getName()));
		return manager;
	}

	@AfterClass
	public static void stopApplication()
	{
		// Only the vhost is shut down; the Server made in startManager is not stopped here.
		VHostSingleton.shutdown(VHOST);
	}

	@Test
	public void playlistRequestsAreAnsweredFromTheRecordedChunks()
	{
		DvrRecordableStreamStore store = new DvrRecordableStreamStore(manager, "s1_0");
		store.init();
		assertTrue(store.startRecording());
		// A second start while recording returns false.
		assertFalse(store.startRecording());
		assertTrue(store.isLive());

		// 3 video chunks of 2 s, packet times from 10000
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// The record maps DVR time 0 to packet time 10000 and UTC time 1000000.
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 10000, 1000000, new TimeMapRecord(0, 10000, 1000000)));
		for (int i = 0; i < 3; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000L, (i + 1) * 2000L, 10000 + i * 2000L, 1000000 + i * 2000L, new DvrChunkArtifact("0", "v" + i, 500)));
		store.addManifestEntries(entries);
		assertTrue(store.hasVideo());
		// The next chunk index equals the number of chunks added, 3.
		assertEquals(3, store.getManifest().getNextChunkIndex());

		// while live the default request is open ended; once stopped it ends with the last chunk
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		// An empty parameter map gives the default request.
		DvrPlaylistRequest live = delegate.getDvrPlaylistRequest(null, (IDvrStreamStore)store, new HashMap<String, String>());
		assertEquals(0, live.getPlaylistStart());
		assertTrue(live.isLiveRequest());
		assertTrue(store.stopRecording());
		DvrPlaylistRequest recorded = delegate.getDvrPlaylistRequest(null, (IDvrStreamStore)store, new HashMap<String, String>());
		// 6000 is the stop time of the last chunk, index 2.
		assertEquals(6000, recorded.getPlaylistEnd());

		// a request in packet time maps onto the store's DVR time line, and the chunks that cover it are found
		DvrPlaylistRequest packetRequest = new DvrPlaylistRequest(DvrTimeScale.PACKET_TIME);
		packetRequest.setPlaylistStart(12500);
		packetRequest.setPlaylistEnd(14500);
		// With the one record at packet 10000 and DVR 0, 12500 becomes 2500 and 14500 becomes
		// 4500.
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store, packetRequest);
		assertEquals(2500, dvrRequest.getPlaylistStart());
		assertEquals(4500, dvrRequest.getPlaylistEnd());
		// The start 2500 is widened to 2000, the start of chunk 1, so chunks 1 (2000 to 4000) and
		// 2 (4000 to 6000) cover up to 4500.
		long start = store.getManifest().expandStartTime(9, dvrRequest.getPlaylistStart());
		List<DvrManifestEntry> covering = store.getManifest().getRecordedEntries(9, start, dvrRequest.getPlaylistEnd());
		assertEquals(2, covering.size());
		assertEquals(1, covering.get(0).getIndex());
		assertEquals(2, covering.get(1).getIndex());

	}
}
