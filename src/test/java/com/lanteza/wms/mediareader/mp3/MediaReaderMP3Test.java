/*
 * Writes an MP3 file into the test folder: an ID3v2.3 tag holding a TIT2 frame, then 40 frames
 * that share one header but have different payloads. MediaReaderMP3 is made through
 * MediaReaderFactory inside an application instance whose storage is that folder, and it reads the
 * file through MemoryFileReader. MemoryFileReader loads the file in open, so each test must write
 * the file before calling openReader. The tests check the duration, the title metadata, packet
 * timecodes and bytes, and that a seek lands on a whole frame.
 */
package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.RandomAccessReaderBase;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaReaderMP3Test
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final int FRAMES = 40;
	/**
	 * 144 * 128000 / 44100 = 417.96, so an unpadded frame at this rate is 417 bytes.
	 */
	private static final int FRAME_SIZE = 417; // MPEG-1 Layer III, 128 kbps, 44100 Hz, no padding

	/**
	 * The file reader the reader is given. The server's own file reader opens its file in a mode that is a
	 * hidden string, so no file can be opened through it: this one reads the same mapped file into memory.
	 */
	public static class MemoryFileReader extends RandomAccessReaderBase
	{
		/**
		 * Resolved in init from the stream's storage. bytes stays null until open, and isOpen
		 * reports exactly that.
		 */
		private File file = null;
		private byte[] bytes = null;

		public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
		{
			super.init(appInstance, stream, basePath, mediaName, mediaExtension);
			file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		}

		public void open() throws java.io.IOException
		{
			// The whole file is held in memory, and the inherited pos goes back to the start.
			bytes = Files.readAllBytes(file.toPath());
			pos = 0;
		}

		public void close()
		{
			bytes = null;
		}

		public boolean isOpen()
		{
			return bytes != null;
		}

		public int read(byte[] buffer, int offset, int length)
		{
			// Copies from pos whatever is left, up to length, and returns -1 once nothing is left
			// (also when length is 0).
			int len = (int)Math.min(length, bytes.length - pos);
			if (len <= 0)
				return -1;
			System.arraycopy(bytes, (int)pos, buffer, offset, len);
			pos += len;
			return len;
		}

		public String getPath()
		{
			return file.getPath();
		}

		public boolean exists()
		{
			return file.exists();
		}

		public long lastModified()
		{
			return file.lastModified();
		}

		public long length()
		{
			return file.length();
		}
	}

	private static byte[] frame(int n)
	{
		byte[] frame = new byte[FRAME_SIZE];
		frame[0] = (byte)0xFF;
		frame[1] = (byte)0xFB;
		frame[2] = (byte)0x90;
		frame[3] = 0x00;
		// The payload (i + n) % 200 shifts with n, so each frame's bytes pick out its index.
		for (int i = 4; i < FRAME_SIZE; i++)
			frame[i] = (byte)((i + n) % 200);
		return frame;
	}

	/** ID3v2.3 tag with a TIT2 (title) frame, then the frames */
	private File writeMP3(String title) throws Exception
	{
		// A TIT2 frame: 4 ID bytes, 4 size bytes of which only the last is set, 2 flag bytes, then
		// an encoding byte of 0 and the text. The size counts the encoding byte as well as the
		// text.
		ByteArrayOutputStream tit2 = new ByteArrayOutputStream();
		tit2.write("TIT2".getBytes("ISO-8859-1"));
		byte[] text = title.getBytes("ISO-8859-1");
		int size = 1 + text.length;
		tit2.write(new byte[] { 0, 0, 0, (byte)size, 0, 0, 0 });
		tit2.write(text);
		byte[] frames = tit2.toByteArray();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("ID3".getBytes("ISO-8859-1"));
		// Version 3, revision 0, no flags, then a 4-byte synchsafe tag size of which only the last
		// byte is set. The frames must therefore stay under 128 bytes; "Test Song" makes 20.
		out.write(new byte[] { 3, 0, 0, 0, 0, 0, (byte)frames.length });
		out.write(frames);
		for (int i = 0; i < FRAMES; i++)
			out.write(frame(i));

		File file = new File(folder.getRoot(), "song.mp3");
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(out.toByteArray());
		fos.close();
		return file;
	}

	private MediaReaderMP3 openReader() throws Exception
	{
		// Application needs a Server instance, so one is created if none exists yet.
		if (Server.getInstance() == null)
			new Server();
		Application application = new Application("vod", VHostSingleton.getInstance("mediareadermp3test", true));
		IApplicationInstance appInstance = application.getAppInstance("mp3");
		((ApplicationInstance)appInstance).setStreamStorageDir(folder.getRoot().getAbsolutePath());
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(new MediaStreamMap(appInstance), 0, new WMSProperties());

		MediaReaderList readers = new MediaReaderList();
		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		readers.getMediaReaderDefs().put("mp3", item);
		MediaReaderMP3 reader = (MediaReaderMP3)MediaReaderFactory.getInstance(appInstance, readers, "mp3");
		// Makes the reader open its file through the in-memory reader above.
		reader.randomAccessReaderClass = MemoryFileReader.class.getName();
		reader.init(appInstance, stream, "", folder.getRoot().getAbsolutePath(), "song");
		reader.open("song", "mp3");
		return reader;
	}

	/** the packets up to maxTC (0: one packet), the reader at the end when maxTC is past it */
	private static List<AMFPacket> readPackets(MediaReaderMP3 reader, long maxTC)
	{
		// With maxTC 0 only one packet is written, and the assertion then demands that the end was
		// not reached.
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		PlaylistWriteControl control = new PlaylistWriteControl();
		control.setMaxTC(maxTC);
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		reader.writePackets(packets, new PlaylistCursor(), control, results, new long[8], null);
		assertEquals(maxTC == Long.MAX_VALUE, results.isHitEnd());
		return packets;
	}

	@Test
	public void mp3FileGivesDurationFramesAndTitle() throws Exception
	{
		writeMP3("Test Song");
		MediaReaderMP3 reader = openReader();
		try
		{
			assertTrue(reader.isOpen());
			// 1000 * 1152 * 40 / 44100 = 1044.9, which rounds to 1045 ms.
			assertEquals(Math.round(1000.0 * 1152 * FRAMES / 44100), reader.getDuration());

			// the title from the ID3v2 tag, in the metadata ahead of the duration
			List metadata = reader.getMetadata();
			// Two entries. The first is an AMF list whose element 1 is an object holding the TIT2
			// text.
			assertEquals(2, metadata.size());
			AMFDataList tags = new AMFDataList((ByteBuffer)metadata.get(0));
			assertEquals("Test Song", ((AMFDataObj)tags.get(1)).getString("TIT2"));

			List<AMFPacket> packets = readPackets(reader, Long.MAX_VALUE);
			assertEquals(FRAMES, packets.size());
			for (int i = 0; i < FRAMES; i++)
			{
				AMFPacket packet = packets.get(i);
				assertEquals(8, packet.getType());
				// Truncating integer division: frame 1 is at 26 ms and frame 2 at 52 ms.
				assertEquals((i * 1152L * 1000) / 44100, packet.getAbsTimecode());
				// the audio tag byte (MP3, 44 kHz, 16-bit, stereo), then the frame as it is in the file
				byte[] data = packet.getData();
				assertEquals(0x2F, data[0] & 0xFF);
				byte[] frameBytes = new byte[FRAME_SIZE];
				System.arraycopy(data, 1, frameBytes, 0, FRAME_SIZE);
				assertArrayEquals(frame(i), frameBytes);
			}
		}
		finally
		{
			reader.close();
		}
	}

	@Test
	public void seekLandsOnAWholeFrameAtTheTime() throws Exception
	{
		writeMP3("Seek");
		MediaReaderMP3 reader = openReader();
		try
		{
			// Seeking to 500 ms: frame 19 starts at 496 ms and frame 20 at 522 ms. The 27 ms
			// allowance below is a little over one frame (26.1 ms), so either frame passes.
			PlaylistSeekResult seekResult = reader.seek(500, 0);
			reader.setStreamPosition(seekResult.getStreamPos());
			AMFPacket packet = readPackets(reader, 0).get(0);

			// the next packet is a whole frame of the file, the one playing at the asked time
			byte[] data = packet.getData();
			int frame = -1;
			for (int i = 0; i < FRAMES && frame < 0; i++)
			{
				byte[] f = frame(i);
				byte[] got = new byte[FRAME_SIZE];
				// Skips the leading tag byte and compares the payload against every frame built by
				// frame(i).
				System.arraycopy(data, 1, got, 0, FRAME_SIZE);
				if (java.util.Arrays.equals(f, got))
					frame = i;
			}
			long frameStart = frame * 1152L * 1000 / 44100;
			assertTrue("frame " + frame, frame >= 0 && Math.abs(frameStart - 500) <= 27);
			assertTrue(Math.abs(seekResult.getResultTimecode() - 500) <= 27);
		}
		finally
		{
			reader.close();
		}
	}
}
