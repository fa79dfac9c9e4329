/*
 * Implementations get the track, the buffer holding the sample, and the sample's offset and size
 * within that buffer.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Turns a sample of an MP4 data track (timed text...) into the AMF data message that is sent for it;
 * null where the sample is sent as it is.
 */
public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(QTAtomtrak trakData, byte[] buffer, int offset, int size);
}
