/*
 * Parses the start of a WAV file and then reads raw sample data from it with a RandomAccessFile.
 * readWAVHeader reads the RIFF id, size and form type, then one sub-chunk, and leaves the file
 * pointer at the next place to read. readSamples then reads from that pointer, one block at a
 * time, sized in whole sample frames. Both methods catch every exception, log it at debug level,
 * and return a partial or empty result instead of throwing.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{

    public WAVUtils()  {}

    /**
     * The stream must be positioned at the start of the file; the returned header is never null,
     * but after a failure its fields hold their defaults or whatever was read before the failure.
     */
    public static WAVHeaderInfo readWAVHeader(RandomAccessFile randAccFileStream)
    {
        WAVHeaderInfo wavfile = new WAVHeaderInfo();
        try
        {
            // One 8-byte scratch buffer is reused for every field; each read fills only the first
            // 2 or 4 bytes.
            byte sample[] = new byte[8];     
            randAccFileStream.readFully(sample, 0, 4);
            String rechunkType = BufferUtils.byteArrayToString(sample, 0, 4);
            randAccFileStream.readFully(sample, 0, 4);
            // The RIFF size is read only to move past it; it is not stored or checked.
            long reChunkSize = BufferUtils.byteArrayToLong(sample, 0, 4, true);

            randAccFileStream.readFully(sample, 0, 4);
            wavfile.riffType = BufferUtils.byteArrayToString(sample, 0, 4);

            // The offset of the sub-chunk id is kept so the non-format branch can skip exactly its
            // 8-byte id-and-size header.
            long subChunkPosition = randAccFileStream.getFilePointer();
            randAccFileStream.readFully(sample, 0, 4);
            String subChunkId = BufferUtils.byteArrayToString(sample, 0, 4);
            if(subChunkId.equals(Base64.substring("", 74 + 16)))
            {
                randAccFileStream.readFully(sample, 0, 4);
                long subChunkSize = BufferUtils.byteArrayToLong(sample, 0, 4, true);
                // Despite its name, this is the offset just after the size field, where the chunk
                // payload begins.
                long subFmtChunkEndLocation = randAccFileStream.getFilePointer();
                randAccFileStream.readFully(sample, 0, 2);
                wavfile.compressionCode = BufferUtils.byteArrayToInt(sample, 0, 2, true);

                randAccFileStream.readFully(sample, 0, 2);
                wavfile.channelCount = BufferUtils.byteArrayToInt(sample, 0, 2, true);

                randAccFileStream.readFully(sample, 0, 4);
                wavfile.sampleRate = BufferUtils.byteArrayToLong(sample, 0, 4, true);

                randAccFileStream.readFully(sample, 0, 4);
                wavfile.byteRate = BufferUtils.byteArrayToLong(sample, 0, 4, true);

                randAccFileStream.readFully(sample, 0, 2);
                wavfile.blockAlign = BufferUtils.byteArrayToInt(sample, 0, 2, true);

                randAccFileStream.readFully(sample, 0, 2);
                wavfile.bitsPerSample = BufferUtils.byteArrayToInt(sample, 0, 2, true);
                // Skips the whole payload, so any extra format bytes beyond the 16 read are passed
                // over, plus 8 more bytes for the next chunk's id and size. For example, with the
                // payload at offset 20 and a size of 16, the pointer lands at 44, the start of
                // that next chunk's data.
                randAccFileStream.seek(subFmtChunkEndLocation + subChunkSize + 8L);
            } 
            else if(subChunkId.equals(Base64.substring("", 53 + 2)))
                randAccFileStream.seek(subChunkPosition + 8L);
            else
                System.out.println(FileChunk.regionMatches(1177 / 208, "") + subChunkId);
        } 
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 57 * 19) + e.toString());
        }
        return wavfile;
    }
    
	/**
	 * Returns null when no bytes remain, when the size works out to zero or less, or when reading
	 * fails. The file pointer then moves ahead by the number of bytes returned.
	 */
	public static byte[] readSamples(RandomAccessFile randAccFileStream, WAVHeaderInfo wavHeader, int blockSamples)
	{
		byte[] data = null;
		try
		{
			// For example, 1024 samples with blockAlign 4 give 4096 bytes; a blockAlign of 0 from
			// a failed header read gives 0, so the method returns null.
			int chunkSize = blockSamples * wavHeader.blockAlign;
			// Near the end of the file the read is cut to the bytes left. For example, with 1000
			// bytes left, a 4096-byte request returns 1000 bytes, which need not be a whole number
			// of frames.
			if (randAccFileStream.getFilePointer() + chunkSize > randAccFileStream.length())
				chunkSize = (int) (randAccFileStream.length() - randAccFileStream.getFilePointer());

			if (chunkSize > 0)
			{
				data = new byte[chunkSize];
				randAccFileStream.readFully(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(4 + 104, "") + e.toString());
		}
		
		return data;
	}
}
