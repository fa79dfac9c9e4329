/*
 * Holds the recording, paused, live, can-record and can-play flags of a DVR stream store and
 * converts them to and from a two-byte form. serialize writes a version byte of 1 and then a flags
 * byte with one bit per flag. deserialize reads the same two bytes back, from a byte array or from
 * a buffer's current position.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
    private static final Class<DvrStreamStoreState> logClass = DvrStreamStoreState.class;

	private boolean recording;
	private boolean recordingPaused;
	private boolean live;
	private boolean canRecord;
	private boolean canPlay;
	
	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}
	
	public boolean isCanRecord()
    {
    	return canRecord;
    }
	
	public void setCanRecord(boolean canRecord)
    {
    	this.canRecord = canRecord;
    }
	
	public boolean isCanPlay()
    {
    	return canPlay;
    }
	
	public void setCanPlay(boolean canPlay)
    {
    	this.canPlay = canPlay;
    }

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}
	
	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}
	
	public void setLive(boolean live)
	{
		this.live = live;
	}
	
	public boolean isRecording()
	{
		return recording;
	}
	
	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}
	
	public boolean isLive()
	{
		return live;
	}
	
	/**
	 * Returns the same field as isCanRecord; canPlay likewise matches isCanPlay.
	 */
	public boolean canRecord()
	{
		return canRecord;
	}
	
	public boolean canPlay()
	{
		return canPlay;
	}
	
	/**
	 * Serializes the state of the store as a version byte followed by a flags byte.
	 */
    public byte[] serialize()
    {
        byte data[] = null;
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bas);
        serialize(out);
        data = bas.toByteArray();
        return data;
    }
    
    public void serialize(DataOutputStream out)
    {
        try
        {
        	out.writeByte(1); // version
            // Each flag has its own bit (recording 0x1, paused 0x2, live 0x4, canRecord 0x8,
            // canPlay 0x10), so the additions act as a bitwise OR. For example, recording and
            // canPlay alone give 0x11, which is 17.
            byte state = (byte) ((this.recording ? 0x1 : 0)
            		           +(this.recordingPaused ? 0x2 : 0)
            		           +(this.live ? 0x4 : 0)
            		           +(this.canRecord? 0x8 : 0)
            		           +(this.canPlay? 0x10 : 0));
            out.writeByte(state);
        }
        catch (Exception ex)
        {
            // A write error is logged and not thrown, so the caller may get fewer than two bytes.
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.regionMatches(23 * 63, "") + ex.toString());
            ex.printStackTrace();
        }
    }
    
    public static DvrStreamStoreState deserialize(byte[] state)
    {
        // Wrapping starts reading at index 0 of the array.
        return deserialize(ByteBuffer.wrap(state));
    }
    
    public static DvrStreamStoreState deserialize(ByteBuffer state)
    {
        // This stays null if the read fails, for example when fewer than two bytes remain and get
        // throws BufferUnderflowException.
        DvrStreamStoreState ssState = null;
        try
        {
            // The version byte is read to move on to the flags byte, and each get advances the
            // buffer position by one.
            byte version = state.get();
            byte booleans = state.get();
            // The bit masks here must match the ones serialize uses, or the flags would come back
            // under the wrong names.
            boolean recording = (booleans & 0x1) != 0;
            boolean recordingPaused = (booleans & 0x2) != 0;
            boolean live = (booleans & 0x4) != 0;
            boolean canRecord = (booleans & 0x8) != 0;
            boolean canPlay = (booleans & 0x10) != 0;
            ssState = new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.regionMatches(51 + 56, "") + ex.toString());
            ex.printStackTrace();
        }
        return ssState;
    }

    @Override
    public String toString()
    {
        return String.format(FileChunk.regionMatches(49 * 15, ""), recording, recordingPaused, live, canRecord, canPlay);
    }
}
