/*
 * Holds the socket options for RTP datagram sockets. configureSessionConfig copies the
 * address-reuse flag, the buffer sizes and the traffic class onto a MINA DatagramSessionConfig.
 * The multicast fields and the maximum packet size are only held here, for code that reads them
 * through the getters.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

// socket settings of the vhost's RTP datagram sockets, one set for incoming and one for outgoing
public class RTPUDPDatagramConfig
{
	private boolean reuseAddress = true;
	private boolean multicastBindToAddress = false;
	private String multicastInterfaceAddress = null;
	/**
	 * Buffer sizes in bytes. A value of 0 or below leaves the socket's own default, because
	 * configureSessionConfig then skips the setter.
	 */
	private int receiveBufferSize = 65000;
	private int sendBufferSize = 65000;
	/**
	 * Passed to setTrafficClass unchanged, so 0 sets no type-of-service bits.
	 */
	private int trafficClass = 0;
	private int multicastTimeout = 50;
	/**
	 * configureSessionConfig never applies this; it is read only through
	 * getDatagramMaximumPacketSize.
	 */
	private int datagramMaximumPacketSize = 4096;

	public void configureSessionConfig(DatagramSessionConfig sessionConfig)
	{
		// Address reuse is always applied, true or false, unlike the buffer sizes below, which are
		// applied only when positive.
		sessionConfig.setReuseAddress(reuseAddress);
		if (receiveBufferSize > 0)
			sessionConfig.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			sessionConfig.setSendBufferSize(sendBufferSize);
		sessionConfig.setTrafficClass(trafficClass);
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}
}
