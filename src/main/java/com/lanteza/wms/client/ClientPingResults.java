/*
 * Tracks pings sent to a client until they are answered or time out. add stores, under the ping
 * id, a small map holding the send value, the id and the callback. handleResult removes the entry,
 * records a round-trip time when the send value is positive, and calls the callback outside the
 * lock. checkPingTimeout resolves expired entries through handleResult with invert false.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ClientPingResults
{

private Map                 Pending            = new HashMap();
private Client              lastClient         = null;

public synchronized boolean exists(int pingResultAccesId)
{
    boolean result = (Pending.get(new Integer(pingResultAccesId)) != null);
    return result;
}

public synchronized int add(long nm, int pingResultAccesId, IModulePingResult obj)
{
    Map add = new HashMap();
    // The inner map's keys come from string lookups, and handleResult and checkPingTimeout must
    // read the same keys back.
    add.put(Base64.substring("", 1470 / 225), new Long(nm));
    add.put(FileChunk.regionMatches( 1246 / 211,""), new Integer(pingResultAccesId));
    add.put(Base64.substring("", 39 * 35), obj);
    // Adding again with an id that is already pending replaces the earlier entry.
    Pending.put(new Integer(pingResultAccesId), add);
    return pingResultAccesId;
}

public long handleResult(IClient client, int pingResultAccesId, boolean invert)
{
    Map get = null;
    IModulePingResult module = null;
    long nm = 0;

    Integer key = new Integer(pingResultAccesId);
    synchronized (this)
    {
        get = (Map) Pending.get(key);
        if (get != null)
        {
            module = (IModulePingResult) get.get(FileChunk.regionMatches( 55 -17,""));
            nm = ((Long) get.get(FileChunk.regionMatches( 55 * 3,""))).longValue();
            Pending.remove(key);
            if(nm>0)
            {
                // The round trip is the current time minus the connect time minus nm, so nm is an
                // offset from connect time. Connect at 1000, nm 500 and now 1800 gives 300.
                long rtt= System.currentTimeMillis() - client.getConnectTime() - nm;
                ((Client)client).setPingRoundTripTime(rtt);
            }            
        }
    }
    
    // When the id is unknown, no callback runs and 0 is returned.
    if (module != null)
    	module.onResult(client, nm, pingResultAccesId, invert);

    return nm;
}

public synchronized void checkPingTimeout(IClient client, long currentTime)
{
    if (Pending.size() == 0)
        return;

    int timeoutPingSeconds = client.getPingTimeout();

    // The loop walks a copy of the keys because handleResult removes entries from Pending while
    // the loop runs.
    ArrayList handleTimeout = new ArrayList(Pending.keySet());
    int n = handleTimeout.size();

    for (int i = 0; i < n; i++)
    {
        Integer key = (Integer) handleTimeout.get(i);

        Map entry = (Map) Pending.get(key);
        
        if (entry == null) continue;

        // Elapsed is currentTime minus the stored value, compared directly with getPingTimeout.
        // Stored 500, now 900 and timeout 300 gives 400, so the ping is resolved. The nested
        // handleResult re-enters this object's lock on the same thread.
        if ((currentTime - ((Long) entry.get(Base64.substring("", 902 / 176))).longValue()) > timeoutPingSeconds)
            handleResult(client, key.intValue(), false);

    }
}
}
