/*
 * An inclusive range of datagram port numbers that can test whether a port lies inside it.
 */
package com.lanteza.wms.application;

public class DatagramPortRange
{
	private int portMin = 0;
	private int portMax = 65535;

	public DatagramPortRange(int portMin, int portMax)
	{
		// The bounds may be passed in either order: (9000, 8000) is stored as 8000..9000, so
		// isValid(8500) is true.
		this.portMin = Math.min(portMin, portMax);
		this.portMax = Math.max(portMin, portMax);
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		return port >= portMin && port <= portMax;
	}
}
