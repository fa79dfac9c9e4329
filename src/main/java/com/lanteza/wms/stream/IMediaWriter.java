/*
 * Receives a recorded stream's packets in batches once its item and parent are set. writePackets
 * takes raw Lists, so the compiler checks nothing about their elements; audio, video and data each
 * get a buffer list and a timecode list of their own.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

/**
 * Writes the packets of a recorded stream to a file (FLV, MP4, ...). Writers are made by
 * {@link MediaWriterFactory} from the vhost's {@link MediaWriterList}, by name.
 */
public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);

	public void setParent(IMediaStream parent);

	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataPackets, boolean newFile, boolean lastBatch);

	public void putMetaData(String key, AMFData value);

	public void setVersionFile(boolean versionFile);

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);

	public long getDuration();
}
