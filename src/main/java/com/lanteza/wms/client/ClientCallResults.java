/*
 * Matches replies from the client to calls the server made. add stores a callback under a new
 * numeric id. handleResult reads the id from the reply's second parameter, removes that entry and
 * runs its callback.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
public static final int RESULTINDEX_CLIENT2SERVER= 1;
public static final int RESULTINDEX_SERVER2CLIENT= 120781448;

private Map Results= (Map)new HashMap();
private int resultIndex=0;

public ClientCallResults()
{
	resetIndex(RESULTINDEX_SERVER2CLIENT);
}

public ClientCallResults(int initialIndex)
{
	resetIndex(initialIndex);
}

private final void resetIndex(int index)
{
	resultIndex=index;
}


public synchronized int add(IModuleCallResult obj)
{
	// The index is incremented after it is read, so the first id equals the starting index.
	// Starting at 1 gives ids 1, 2, 3 and so on.
	int idx=resultIndex++;
	Results.put((Object)new Integer(idx), (Object)obj);
	return idx;
}


public void handleResult(IClient client, RequestFunction function, AMFDataList params)
{
	int callid= -1;
	IModuleCallResult cr= null;
	synchronized(this)
	{
		// AMF numbers arrive as Double and are truncated to int. For example, 5.0 becomes id 5.
		callid=(int)((Double)params.get(1).getValue()).doubleValue();
		cr=(IModuleCallResult)Results.get((Object)new Integer(callid));
        // Removing the entry makes each id answerable once. A second reply with the same id only
        // logs an error.
        if (cr != null)
        	Results.remove((Object)new Integer(callid));
        else
			WMSLoggerFactory.getLogger(ClientCallResults.class).error(Base64.substring("", 35 - -44)+callid);
	}
	// The callback runs outside the lock, so a slow callback does not block add or other replies.
	if(cr!=null) cr.onResult(client,function,params);
}

public int getResultIndex() {
	return resultIndex;
}

public void setResultIndex(int resultIndex) {
	this.resultIndex = resultIndex;
}

}
