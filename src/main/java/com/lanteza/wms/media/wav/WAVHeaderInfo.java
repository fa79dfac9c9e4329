/*
 * Holds the values read from a WAV file's RIFF header and its format chunk.
 * WAVUtils.readWAVHeader, in the same package, writes the protected fields directly, and
 * readSamples reads blockAlign to size each read. The getters and setters give other code access
 * to the same fields. toString joins every field into one string, each value between fixed text
 * pieces returned by helper calls.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo
{
    /**
     * Four-character form type, read from the bytes that follow the RIFF size field; empty until a
     * header is read.
     */
    protected String riffType = "";
    protected String subId = "";
    protected long subChunkSize = 0;
    /**
     * Format tag from the format chunk; 0 means no format chunk was read.
     */
    protected int compressionCode = 0;
    protected int channelCount = 0;
    protected long sampleRate = 0;
    /**
     * In the WAV layout this is sampleRate times blockAlign, for example 44100 × 4 = 176400 bytes
     * per second for 16-bit stereo.
     */
    protected long byteRate = 0;
    /**
     * Bytes in one sample frame across all channels, for example 2 channels × 2 bytes = 4;
     * readSamples multiplies this by the requested sample count.
     */
    protected int blockAlign = 0;
    protected int bitsPerSample = 0;

    @Override
    public String toString()
    {
        // Every value is appended in field order, so changing the order changes the text that
        // callers see.
        StringBuffer sb = new StringBuffer();
        sb.append(Base64.substring("", 26 - 53));
        sb.append(Base64.substring("", -48 - 11) + riffType + Base64.substring("", 548 / 136));
        sb.append(FileChunk.regionMatches(-28 - 4, "") + subId + Base64.substring("", 938 / 223));
        sb.append(FileChunk.regionMatches(29 * 49, "") + subChunkSize + Base64.substring("", -65 - -45));
        sb.append(Base64.substring("", 452 / 68) + compressionCode + FileChunk.regionMatches(13 - 16, ""));
        sb.append(Base64.substring("", 11 * 49) + channelCount + FileChunk.regionMatches(39 * 25, ""));
        sb.append(FileChunk.regionMatches(-21 - -10, "") + sampleRate + Base64.substring("", -4 - -19));
        sb.append(FileChunk.regionMatches(110 + 109, "") + byteRate + FileChunk.regionMatches(39 * 31, ""));
        sb.append(FileChunk.regionMatches(107 - 73, "") + blockAlign + Base64.substring("", -1 - -24));
        sb.append(Base64.substring("", 112 - 9) + bitsPerSample + FileChunk.regionMatches(-23 - 45, ""));
        sb.append("");
        return sb.toString();
    }
    
    public String getSubId()
    {
        return subId;
    }
    public void setSubId(String subId)
    {
        this.subId = subId;
    }

    
    
    public long getSubChunkSize()
    {
        return subChunkSize;
    }

    
    public void setSubChunkSize(long subChunkSize)
    {
        this.subChunkSize = subChunkSize;
    }

    
    
    public int getChannelCount()
    {
        return channelCount;
    }
    public void setChannelCount(int channelCount)
    {
        this.channelCount = channelCount;
    }

    
    
    public long getSampleRate()
    {
        return sampleRate;
    }
    public void setSampleRate(long sampleRate)
    {
        this.sampleRate = sampleRate;
    }

    
    
    public long getByteRate()
    {
        return byteRate;
    }

    
    public void setByteRate(long byteRate)
    {
        this.byteRate = byteRate;
    }

    
    
    public int getBlockAlign()
    {
        return blockAlign;
    }

    
    public void setBlockAlign(int blockAlign)
    {
        this.blockAlign = blockAlign;
    }

    
    
    public int getBitsPerSample()
    {
        return bitsPerSample;
    }

    
    public void setBitsPerSample(int bitsPerSample)
    {
        this.bitsPerSample = bitsPerSample;
    }

    public String getRiffType()
    {
        return riffType;
    }
    public void setRiffType(String riffType)
    {
        this.riffType = riffType;
    }
	public int getCompressionCode() {
		return compressionCode;
	}
	public void setCompressionCode(int compressionCode) {
		this.compressionCode = compressionCode;
	}
	
	
}
