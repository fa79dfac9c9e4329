/*
 * The provider fills it through setters; only the description text decides validity, and the port
 * flags play no part in it.
 */
package com.lanteza.wms.mediacaster.rtp;

/**
 * The session description (SDP text) of an RTP source as a data provider found it, and how its ports are set up.
 */
public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private boolean portsNegotiated = false;
	private boolean singlePort = false;

	public boolean isValid()
	{
		// Blank text is invalid: null, an empty string and a string of only whitespace all fail,
		// because trimming leaves length 0.
		return sessionDescriptionData != null && sessionDescriptionData.trim().length() > 0;
	}

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}
}
