/*
 * Messages are added from any thread and drained by output. output takes them off the front under
 * the list lock and writes them outside it, so messages added during writing wait for the next
 * call.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Queue of messages waiting for a connection's next write.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public void add(ResponseFunction function)
	{
		synchronized (functions)
		{
			functions.add(function);
		}
	}

	public int size()
	{
		synchronized (functions)
		{
			return functions.size();
		}
	}

	public boolean isPending()
	{
		return size() > 0;
	}

	public void clear()
	{
		synchronized (functions)
		{
			functions.clear();
		}
	}

	/**
	 * Writes the queued messages up to the first break in chunks of chunkSize; returns the count of bytes written.
	 */
	public int output(OutputStream out, int chunkSize)
	{
		List<ResponseFunction> current = new ArrayList<ResponseFunction>();
		synchronized (functions)
		{
			while (functions.size() > 0)
			{
				ResponseFunction function = functions.remove(0);
				if (function.doBreak)
					break;
				current.add(function);
			}
		}

		int len = 0;
		for (ResponseFunction function : current)
		{
			try
			{
				len += function.write(out, chunkSize);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ResponseFunctions.class).error("ResponseFunctions.output: " + e.toString());
			}
		}
		return len;
	}
}
