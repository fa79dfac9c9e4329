/*
 * Runs a background loop that calls the module's ping, then sleeps for the interval (4000 ms
 * unless setInterval changes it), until doStop clears the running flag under the shared lock;
 * without setModule the loop only sleeps.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 4000;
	
	public VerimatrixPinger()
	{
	}
	
	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}
	
	public void doStop()
	{
		synchronized (this.lock)
		{
			this.running = false;
		}
	}

	public void run()
	{
		while (true)
		{
			try
			{
				if (this.module != null)
					this.module.ping();
				Thread.sleep(this.interval);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(Base64.substring("", 1107) + e.toString());
			}
			
			// The stop flag is checked only after each ping and sleep, so doStop takes effect
			// within about one interval; exceptions are logged and the loop carries on.
			synchronized (this.lock) 
			{
				if (!this.running)
					break;
			}
		}
	}
}
