/*
 * Keeps callbacks waiting for call replies, keyed by integer id. add hands out consecutive ids
 * starting from the range index given at construction (120781448 by default) and stores the
 * callback. handleResult reads the id from parameter 1 of a reply, removes the matching callback
 * under the lock and runs it after the lock is released.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks pending INetConnectionCallResult callbacks by result id.
 *
 */
public class NetConnectionCallResults
{
	
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	
	private Map results = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	
	public NetConnectionCallResults() {
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public NetConnectionCallResults(int requestRangeIndex) {
		initResultIndex(requestRangeIndex);
	}
	
	private final void initResultIndex(int requestRangeIndex) {
		resultIndex = requestRangeIndex;
	}
	
	/**
	 * Synchronized so concurrent callers get distinct ids; example: a default instance returns
	 * 120781448, then 120781449.
	 */
	public synchronized int add(INetConnectionCallResult resultObj)
	{
		int resultId=resultIndex;
		results.put(new Integer(resultId), resultObj);
		resultIndex++;
		
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.regionMatches(1467 / 252, "KcsKfdeinzf\u007f\u007fQrxyDrklvoo'>~de8#") + resultId);

		return resultId;
	}

	@SuppressWarnings("unchecked")
	public void handleResult(INetConnection netConnection, RequestFunction function, AMFDataList parameters) 
	{
		INetConnectionCallResult callResult = null;
		synchronized(this)
		{
			// Parameter 1 must hold a Double, or the cast throws; fractions are cut off by
			// intValue.
			Integer resultIdInt = new Integer(((Double)parameters.get(1).getValue()).intValue());
			callResult = (INetConnectionCallResult)results.get(resultIdInt);
			if (callResult != null)
			{
				// Removing the entry makes each callback fire at most once; a repeated id goes to
				// the error branch.
				results.remove(resultIdInt);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.regionMatches(106 - 83, "Y}mYtrs{|thmmGdjkZly~`y}T") + netConnection.getNetConnectionId() + FileChunk.regionMatches(454 / 117, "^>%tbef|n6-") + resultIdInt);
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.substring("=79<5?\t9.+34\u001a", 35 * 39) + netConnection.getNetConnectionId() + FileChunk.regionMatches(11 * 15, "X<'khd,x-hf~u2aqfc{lVxq&=") + resultIdInt);
			}
		}
		
		// Run outside the lock, so callback code does not hold this object's monitor.
		if (callResult != null)
			callResult.onResult(netConnection, function, parameters);
	}

	public int getResultIndex() {
		return resultIndex;
	}

	/**
	 * Moves only the next id; existing entries stay, and a reused id replaces the stored callback.
	 */
	public void setResultIndex(int requestRangeIndex) {
		this.resultIndex = requestRangeIndex;
	}
}
