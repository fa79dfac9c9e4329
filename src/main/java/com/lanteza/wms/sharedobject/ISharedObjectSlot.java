/*
 * Contract for one shared-object slot: its AMF value, plus the version and the last operation and
 * client bookkeeping that goes with it.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

public interface ISharedObjectSlot
{
	public AMFData getData();
	/**
	 * A value can come from packed AMF bytes, optionally with a deserialize context, or from an
	 * AMFData that is already built.
	 */
	public void setData(byte[] packedDataObject);
	public void setData(byte[] packedDataObject, AMFDataContextDeserialize dc);
	public void setData(AMFData amfData);
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int soVersion);
	public int getLastOperation();
	public void setLastOperation(int version);
	public int getLastClientId();
	public void setLastClientId(int clientId);
}
