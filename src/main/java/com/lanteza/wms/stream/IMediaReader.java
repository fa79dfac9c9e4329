/*
 * Contract for a file reader that feeds a stream. It is configured through properties, an item and
 * init, and then opened, queried for duration, length and metadata, repositioned by rewind, seek
 * or saved position, and drained through the write methods. Those methods all share the cursor,
 * write control, write results, a caller-owned long[] of counters and the fast-play settings, and
 * each returns an int.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

/**
 * Reads a media file (MP4, MP3, ...) and writes its packets to a stream. Readers are made by
 * {@link MediaReaderFactory} from the vhost's {@link MediaReaderList}, by file extension.
 */
public interface IMediaReader
{
	public void setProperties(WMSProperties properties);

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);

	/**
	 * Receives the media path along with a separate base path and media name; open below takes a
	 * path again together with the query string of the media name.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaPath, String basePath, String mediaName);

	public void open(String mediaPath, String mediaNameQueryStr);

	public boolean isOpen();

	public void close();

	public long getDuration();

	public long getLength();

	public String getPath();

	public String getMediaExtension();

	public List getMetadata();

	public void rewind();

	/**
	 * Takes a target in milliseconds and a seek mode, and returns the outcome as a
	 * PlaylistSeekResult rather than a flag.
	 */
	public PlaylistSeekResult seek(long millis, int seekMode);

	public IMediaReaderStreamPosition getStreamPosition();

	/**
	 * Accepts a position got earlier from getStreamPosition, which lets a caller save a read point
	 * and later return to it.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition position);

	public void startPlayback();

	/**
	 * Has the same parameters as the stream form of writePackets; the separate name marks a key
	 * frame that the reader generates itself rather than reads from the file.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj audioTag, AMFObj videoTag, AMFObj dataTag, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings fastPlaySettings, boolean zeroBasedTimecode);

	/**
	 * Writes to the stream's output, with separate AMFObj tags for audio, video and data;
	 * zeroBasedTimecode chooses the timecode base.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj audioTag, AMFObj videoTag, AMFObj dataTag, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings fastPlaySettings, boolean zeroBasedTimecode);

	/**
	 * This form writes into a list of AMFPacket objects, with no stream, output stream, tags or
	 * timecode flag.
	 */
	public int writePackets(List<AMFPacket> amfPackets, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings fastPlaySettings);

	/**
	 * Sends one empty packet of tagType at timecode, where isAbsoluteTC says whether that timecode
	 * is absolute.
	 */
	public int sendZeroLengthPacket(int tagType, int timecode, boolean isAbsoluteTC, IMediaStream stream, OutputStream outStream, AMFObj tag, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults writeResults, long[] counters, boolean zeroBasedTimecode);
}
