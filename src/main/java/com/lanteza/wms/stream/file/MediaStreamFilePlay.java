/*
 * Plays file-based streams by keeping a Playlist of PlaylistNode entries and handing almost every
 * playback call to a PlaylistPlayer built over that playlist and the stream. init must run first.
 * Until then, and again after shutdown, both fields are null, and the delegating methods do
 * nothing or return 0, false or 0.0. setName is the entry point: it turns a requested name into a
 * file URL under the application's stream storage path and queues it, starting the player when the
 * first entry arrives.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;

public class MediaStreamFilePlay extends MediaStreamPlay {

	private Playlist playlist = null;
	private PlaylistPlayer playlistPlayer = null;
	/**
	 * Only stored and returned here; nothing in this class reads it during playback.
	 */
	private boolean throttled = true;

	public Playlist getPlaylist() {
		return playlist;
	}

	public MediaStreamFilePlay() {}

	@Override
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap) {
		super.init(stream, mediaStreamMap);
		playlist = new Playlist();
		// The player shares this playlist instance, so entries added later by setName are seen by
		// the player without any further call.
		playlistPlayer = new PlaylistPlayer(playlist, stream);
	}

	public void switchName(String name, String fileId, String streamExt, String queryStr, double playStart, double playLen, int playReset) {
		
		if (playlistPlayer != null)
			playlistPlayer.switchName(name, fileId, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void stopName(String name, String fileId, String streamExt, String queryStr, double playStart, double playLen, int playReset) {
	}

	/**
	 * Both paths are made canonical, so "..", "." and symbolic links are resolved before the
	 * prefix test; for example, child "../a.flv" resolves to the parent of base and gives false. A
	 * null basePath is treated as an empty path, which resolves against the working directory.
	 * Path.startsWith compares whole name elements, so a sibling folder "media2" does not count as
	 * inside "media".
	 */
	private static boolean isInsideFolder(String basePath, String child) throws IOException {
		File base = new File(basePath == null ? "" : basePath).getCanonicalFile();
		File target = new File(base, child).getCanonicalFile();
		return target.toPath().startsWith(base.toPath());
	}

	public void setName(String name, String fileId, String streamExt, String queryStr, double playStart, double playLen, int playReset) {
		
		if (playlist == null)
			return;
		
		try
		{
			// Reset values 1 and 3 reset the player and drop all queued entries before the new one
			// is added; any other value appends to the current playlist.
			if (playReset == 3 || playReset == 1)
			{
				reset(true);
				playlist.clear();
			}
			
			PlaylistNode e = new PlaylistNode();
			e.setName(name);
			e.setPlayStart(playStart);
			e.setPlayLen(playLen);
			e.setPlayReset(playReset);
			e.setStreamExt(streamExt);
			e.setQueryStr(queryStr);
			
			String storagePath = parent.getStreams().getAppInstance().getStreamStoragePath();
			String fileName = name+""+e.getStreamExt();
			// The name is checked both as given and URL-decoded, so an encoded form such as
			// "%2e%2e/" is caught as well. A name that resolves outside the folder is dropped
			// silently, with nothing logged and nothing added.
			if (!isInsideFolder(storagePath, fileName) || !isInsideFolder(storagePath, URLDecoder.decode(fileName, "UTF-8")))
				return;
			String urlPrefix = URLUtils.pathToFileURL(storagePath);
			String url = urlPrefix+""+name+""+e.getStreamExt();
			e.setURL(new URL(url));
			// Playback is started only when the playlist is empty, and before the entry is added;
			// later entries just queue behind it.
			if (playlist.size() == 0)
				playlistPlayer.playStart();
	
			playlist.add(e);
		}
		catch(Exception e)
		{
			// Any failure, such as a malformed URL or an unsupported encoding, ends up here; it is
			// logged and the entry is not added.
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(FileChunk.regionMatches(30+10, "")+e.toString());		
		}

	}

	public void seek(int offset) {
		if (playlistPlayer != null)
			playlistPlayer.seek(offset);
	}

	public void pause(int startOrStop, long location) {
		if (playlistPlayer != null)
			playlistPlayer.pause(startOrStop, location);
	}

	public void pauseRaw(int startOrStop, long location) {
		if (playlistPlayer != null)
			playlistPlayer.pauseRaw(startOrStop, location);
	}

	public int play(OutputStream out, AMFObj infoObj, AMFObj argsObj, AMFObj userCtx, long[] timeout) {
		// A closed parent stream yields 0 without touching the player.
		if (!parent.isOpen())
			return 0;

		if (playlistPlayer != null)
			return playlistPlayer.play(parent, out, infoObj, argsObj, userCtx, timeout);

		return 0;
	}

	public boolean play() {
		if (!parent.isOpen())
			return false;

		return playlistPlayer != null;
	}

	@Override
	public void setBufferTime(int time) {
		super.setBufferTime(time);
		if (playlistPlayer != null)
			playlistPlayer.setBufferTime(time);
	}

	/**
	 * Here this is the same as reset(true).
	 */
	public void resetNoLookup() {
		reset(true);
	}

	public void reset(boolean notify) {
		if (playlistPlayer != null)
			playlistPlayer.reset(notify);
	}

	/**
	 * The player is shut down before the playlist is cleared. Afterwards the nulled fields turn
	 * every delegating method into a no-op, and setName returns at once.
	 */
	public void shutdown() {
		if (playlistPlayer != null)
			playlistPlayer.shutdown();
		playlistPlayer = null;
		if (playlist != null)
			playlist.clear();
		playlist = null;
	}

	public void close() {
		// nop
	}

	public void interruptPlay() {
		if (playlistPlayer != null)
			playlistPlayer.interruptPlay();
	}

	public void startPlay() {
		if (playlistPlayer != null)
			playlistPlayer.startPlay();
	}

	public void switchPlay() {
		if (playlistPlayer != null)
			playlistPlayer.switchPlay();
	}

	public boolean isThrottled() {
		return throttled;
	}

	public void setThrottled(boolean throttled) {
		this.throttled = throttled;
	}
	

	public void updateLoggingValues() {
		if (playlistPlayer != null)
			playlistPlayer.updateLoggingValues();
	}

	public double length()
	{
		double len = 0;
		
		if (playlistPlayer != null)
			len = playlistPlayer.length();
		
		return len;
	}

	public long size()
	{
		long size = 0;
		
		if (playlistPlayer != null)
			size = playlistPlayer.size();
		
		return size;
	}

}
