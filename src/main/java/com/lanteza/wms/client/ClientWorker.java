/*
 * Both paths go through process, which parses the bytes into a function list, touches the client
 * and then runs the functions. run keeps taking requests from the client until none is left. It
 * clears running and thread under the worker's own lock, the same lock that setRunning, isRunning
 * and getThread use, so these accessors always see a consistent pair.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Turns a client's received RTMP bytes into functions and runs them: processNextReq does it at
 * once, on the caller's thread; run drains the requests queued on the client, on a vhost
 * thread pool thread.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	public static void processNextReq(IVHost vhost, Client client, ByteBuffer buffer, int offset, int size)
	{
		// A fresh list is made for each call, so the immediate path shares no list with queued
		// requests.
		process(vhost, client, buffer, offset, size, new ArrayList());
	}

	private static void process(IVHost vhost, Client client, ByteBuffer buffer, int offset, int size, List functions)
	{
		RequestProcessData.processNextRequest(vhost, client, buffer, offset, size, functions);
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, functions);
	}

	public void run()
	{
		synchronized(this)
		{
			this.thread = Thread.currentThread();
		}

		try
		{
			while (true)
			{
				RequestData requestData = null;
				// Fetching the next request and clearing running on an empty queue happen under
				// one lock, so setRunning cannot interleave between that decision and the flag
				// change.
				synchronized(this)
				{
					requestData = client.getNextRequestData();
					if (requestData == null)
					{
						this.running = false;
						this.thread = null;
						return;
					}
				}

				List functions = requestData.getChunks();
				// A request that carries no chunk list gets an empty list to fill.
				if (functions == null)
					functions = new ArrayList();
				process(client.getVHost(), client, requestData.getBuffer(), requestData.getOffset(), requestData.getSize(), functions);
			}
		}
		catch (Exception e)
		{
			// Any exception ends this run after it is logged; the flags are then cleared below, so
			// isRunning reports false.
			WMSLoggerFactory.getLogger(ClientWorker.class).error("run: " + client.getClientId() + ": " + e.toString());
		}

		synchronized(this)
		{
			this.running = false;
			this.thread = null;
		}
	}

	public synchronized boolean isRunning()
	{
		return this.running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return this.thread;
	}
}
