/*
 * Two sets under one lock track ports in use: usedPorts holds every pair handed out, and
 * autoAssignedPorts holds only the pairs found by the search. The no-argument acquire walks even
 * ports from a rotating cursor and probes the OS before taking a pair. The port-argument acquire
 * checks only the sets, and release clears a pair from both. Bound socket addresses live in a
 * separate set with plain add/remove semantics.
 */
package com.lanteza.wms.transport.udp;

import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * The server's UDP ports for RTP: hands out even/odd port pairs (RTP on the even port, RTCP on the
 * next, RFC 3550 section 11) from the datagram starting port up, and keeps the local socket
 * addresses bound by the transports so that no two bind the same one.
 */
public class UDPPortManager
{
	/**
	 * The search never goes past this: the last pair it can hand out is 65532/65533.
	 */
	public static final int MAX_PORT = 65534;

	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;

	private Object lock = new Object();
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<SocketAddress> usedAddresses = new HashSet<SocketAddress>();
	/**
	 * Search cursor; -1 means unset, so the next search begins at the even starting port.
	 */
	private int nextPort = -1;

	/**
	 * Exposed so callers can hold this same lock across several calls.
	 */
	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized(lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			// Resetting the cursor makes the next search start from the new port instead of
			// carrying on from the old position.
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	// the RTP/RTCP pair that holds the port: {even, even+1}
	public int[] expandToPortPair(int port)
	{
		// 6973 gives {6972, 6973}; 6970 gives {6970, 6971}.
		int base = port - (port % 2);
		return new int[]{base, base+1};
	}

	// the next free pair from the starting port up; -1 when none is left
	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			// Rounds an odd starting port up to the next even one: 6971 becomes 6972.
			int start = datagramStartingPort + (datagramStartingPort % 2);
			if (nextPort < start || nextPort > MAX_PORT - 1)
				nextPort = start;
			// Number of pairs from start to MAX_PORT. From 6970 that is (65534 - 6970) / 2 + 1 =
			// 29283, so each pair is tried at most once per call before -1 is returned.
			int range = (MAX_PORT - start) / 2 + 1;
			for (int i = 0; i < range; i++)
			{
				int port = nextPort;
				// The cursor moves on before the checks. The next call therefore resumes after
				// this pair, whether the pair was taken or skipped.
				nextPort += 2;
				if (nextPort > MAX_PORT - 1)
					nextPort = start;
				if (usedPorts.contains(port) || usedPorts.contains(port+1))
					continue;
				// A pair free in the sets may still be bound by some other socket, so each port is
				// probed with a real bind.
				if (!isPortFree(port) || !isPortFree(port+1))
					continue;
				usedPorts.add(port);
				usedPorts.add(port+1);
				autoAssignedPorts.add(port);
				autoAssignedPorts.add(port+1);
				return port;
			}
		}
		return -1;
	}

	// takes the pair that holds the given port; gives the port, or -1 when the pair is taken
	public int acquireUDPPortPair(int port)
	{
		synchronized(lock)
		{
			int[] pair = expandToPortPair(port);
			// With sharing on, a pair already taken is granted again. The sets hold no count, so a
			// single release frees the pair for every holder.
			if (!datagramPortSharing && (usedPorts.contains(pair[0]) || usedPorts.contains(pair[1])))
				return -1;
			usedPorts.add(pair[0]);
			usedPorts.add(pair[1]);
			// Gives back the argument as passed, which may be the odd port of the pair.
			return port;
		}
	}

	public void releaseUDPPortPair(int port)
	{
		synchronized(lock)
		{
			// Either port of the pair releases both ports, from both sets.
			for (int p : expandToPortPair(port))
			{
				usedPorts.remove(p);
				autoAssignedPorts.remove(p);
			}
		}
	}

	/**
	 * True only for ports the search handed out that have not been released since.
	 */
	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			return autoAssignedPorts.contains(port);
		}
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			// False when the address is already held.
			return usedAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			// False when the address was not held.
			return usedAddresses.remove(socketAddress);
		}
	}

	private static boolean isPortFree(int port)
	{
		DatagramSocket socket = null;
		try
		{
			// The bind succeeds only if no socket holds the port. Any exception counts as busy,
			// and the probe socket is closed at once in finally.
			socket = new DatagramSocket(port);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}
}
