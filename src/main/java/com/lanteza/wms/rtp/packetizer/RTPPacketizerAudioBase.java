/*
 * Only sets baseType to audio; everything else comes from RTPPacketizerBase.
 */
package com.lanteza.wms.rtp.packetizer;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		this.baseType = "audio";
	}
}
