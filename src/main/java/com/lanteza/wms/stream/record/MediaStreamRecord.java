/*
 * Records a published stream by handing each incoming audio, video and data chunk, and each
 * publish-lifecycle call, to a RecordReceiver built in the constructor. init must run before the
 * add methods: it sets up the base stream, reads two boolean properties (both false when absent)
 * into the receiver, and only then calls receiver.init(). The add and missing methods pass the
 * inherited per-track size and timecode fields along, so the receiver works from the base stream's
 * current counters. length and size report the base stream while playing and the receiver's
 * figures otherwise.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	private RecordReceiver receiver = null;

	public MediaStreamRecord()
	{
		super();
		// The receiver gets this stream as its owner and is assigned only here, so every
		// forwarding method below relies on the constructor having run.
		receiver = new RecordReceiver(this);
	}

	@Override
	public void init(MediaStreamMap mediaStreamMap, int uniqueId,  WMSProperties properties)
	{
		super.init(mediaStreamMap, uniqueId, properties);
		
		// Each flag defaults to false when its property is missing, and both reach the receiver
		// before its init() call.
		boolean isVersionFile = getProperties().getPropertyBoolean(Base64.substring("", -6+81), false);
		boolean writeFrameWithKeyFrame = getProperties().getPropertyBoolean(Base64.substring("", 27*43), false);
		
		receiver.setVersionFile(isVersionFile);
		receiver.setWaitForVideoKeyFrame(writeFrameWithKeyFrame);
		receiver.init();
	}
	
	public void resetRecord() {
		receiver.resetRecord();
	}
	
	public void addVideoData(byte[] dataBuffer, int offset, int len) {
		receiver.addVideoData(dataBuffer, offset, len, videoSize, videoTC);
	}

	public void addDataData(byte[] dataBuffer, int offset, int len) {
		receiver.addDataData(dataBuffer, offset, len, dataSize, dataTC);
	}

	public void addAudioData(byte[] dataBuffer, int offset, int len) {
		receiver.addAudioData(dataBuffer, offset, len, audioSize, audioTC);
	}
	
	public int getAudioMissing() {
		return receiver.getAudioMissing(audioSize);
	}

	public int getVideoMissing() {
		return receiver.getVideoMissing(videoSize);
	}

	public int getDataMissing() {
		return receiver.getDataMissing(dataSize);
	}

	/**
	 * Base-stream state is cleared only here, through super.reset(), after the receiver has
	 * published; the reset() override below does nothing, so outside reset calls leave both the
	 * base stream and the receiver as they are.
	 */
	public void publish() {
		receiver.publish();
		super.reset();
	}

	public void trim() {
	}
	
	public boolean play() {
		return false;
	}
	
	public void resetNoLookup() {
	}

	@Override
	public void reset() {
	}
	
	@Override
	public void updateLoggingValues() {
		super.updateLoggingValues();
		
		if(!isPlay())
			receiver.updateLoggingValues();
	}
	
	@Override
	public double length() {
		double duration = 0;
		if(isPlay())
			duration = super.length();
		else
			duration = receiver.length();
		return duration;
	}
	
	@Override
	public long size() {
		long filesize = 0;
		if(isPlay())
			filesize = super.size();
		else
			filesize = receiver.size();
		return filesize;
	}

	public void startPublishing() {
		receiver.startPublishing();
	}
	
	public void stopPublishing() {
		receiver.stopPublishing();
	}
	
	public void setVersionFile(boolean versionFile) {
		receiver.setVersionFile(versionFile);
	}

	public void startAudioPacket() {
		receiver.startAudioPacket();
	}
	
	public void startVideoPacket() {
		receiver.startVideoPacket();
	}
	
	public void startDataPacket() {
		receiver.startDataPacket();
	}
	
	public int getPublishVideoCodecId()
	{
		return receiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return receiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
		receiver.setVideoCodecId(publishVideoCodecId);
	}
	
	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
		receiver.setAudioCodecId(publishAudioCodecId);
	}
}
