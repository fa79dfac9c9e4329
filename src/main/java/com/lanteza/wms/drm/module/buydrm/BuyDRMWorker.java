/*
 * A background thread that calls the module's doWork repeatedly, sleeping interval milliseconds
 * (500 by default) between passes, until stopWorker is called. The running flag is read under the
 * thread's own lock before and after each pass, so a stop takes effect without starting another
 * doWork.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
    /**
     * Guarded by this object's monitor; only stopWorker clears it, and nothing sets it back.
     */
    private boolean running = true;
    private int interval = 500;
    private ModuleDRMBuyDRM module = null;

    public BuyDRMWorker(ModuleDRMBuyDRM module)
    {
        this.module = module;
    }

    public void stopWorker()
    {
        synchronized (this)
        {
            running = false;
        }
    }

    public int getInterval()
    {
        return interval;
    }

    /**
     * Not synchronized; the new value is used at the next sleep.
     */
    public void setInterval(int interval)
    {
        this.interval = interval;
    }

    public void run()
    {
        while (true)
        {
            synchronized (this)
            {
                if (!running)
                    break;
            }

            try
            {
                // Exceptions are logged and the loop goes on, so one failing pass does not end the
                // thread.
                module.doWork();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.substring("", 51 * 33) + e.toString());
            }

            synchronized (this)
            {
                if (!running)
                    break;
            }

            try
            {
                // An interrupt only ends the current sleep and is logged; the thread stops only
                // through running.
                Thread.currentThread().sleep(interval);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.substring("", 21 * 59) + e.toString());
            }
        }
    }
}
