/*
 * Holds one named slot of a shared object: its AMF value plus a slot version, a shared-object
 * version, a last-operation code and a last-client id. A null or empty value is replaced by an
 * empty AMFDataItem on every path except a failed decode in the byte setter, which leaves the
 * value null. flush writes the fields as indented text lines, with the value serialized to AMF
 * bytes and Base64-encoded; the static load reads the same fields back from child nodes of a DOM
 * element and builds a new slot. The version fields are plain ints with no locking, so callers
 * must serialize access.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	AMFData data;
	int slotVersion;
	int soVersion;
	/**
	 * Both default to 0 and are not touched by init, so a reused slot keeps its old values.
	 */
	int lastOperation = 0;
	int lastClientId = 0;

	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData dataObject)
	{
		init(name, dataObject, 0);
	}

	/**
	 * soVersion is always reset to 0 here, whatever it held, and a null value becomes an empty
	 * AMFDataItem so the slot starts with a value.
	 */
	public void init(String name, AMFData dataObject, int slotVersion)
	{
		this.name = name;
		this.soVersion = 0;
		if (dataObject == null)
			this.data = new AMFDataItem();
		else
			this.data = dataObject;
		this.slotVersion = slotVersion;
	}

	public AMFData getData()
	{
		return data;
	}

	public void setData(byte[] packedDataObject)
	{
		setData(packedDataObject, null);
	}

	/**
	 * Null or zero-length input yields an empty AMFDataItem; otherwise the bytes are decoded as
	 * one inner AMF object.
	 */
	public void setData(byte[] packedDataObject, AMFDataContextDeserialize dc)
	{
		if(packedDataObject == null) {
			data = new AMFDataItem();
		} else if(packedDataObject.length == 0) {
			data = new AMFDataItem();
		} else {
			ByteBuffer objectDataBuffer = ByteBuffer.wrap(packedDataObject);
			// Clearing data first means a failed decode leaves it null rather than keeping the
			// previous value; the exception is only logged.
			data = null;
			try {
				// A fresh deserialize context is made when the caller passes none, so one may be
				// shared across calls.
				if(dc == null)
					dc = AMFData.createContextDeserialize();
				data = AMFData.deserializeInnerObject(objectDataBuffer, dc);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.substring("", 29*13) + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	public void setData(AMFData amfData)
	{
		if (amfData == null)
			this.data = new AMFDataItem();
		else
			this.data = amfData;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getSlotVersion()
	{
		return slotVersion;
	}

	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	public void incSlotVersion()
	{
		// Plain int increment with no lock; past Integer.MAX_VALUE it wraps to a negative number.
		this.slotVersion++;
	}

	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	public int getLastOperation()
	{
		return lastOperation;
	}

	public void setLastOperation(int version)
	{
		lastOperation = version;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int clientId)
	{
		lastClientId = clientId;
	}

	// Flush and Load functions
	public void flush(PrintWriter out, String indent)
	{
		// Any exception is logged and stops the remaining lines, so the output for this slot can
		// be cut off partway.
		try {
			out.println(indent + Base64.substring("", 813/137) + name + FileChunk.regionMatches((729/105),""));
			out.println(indent + FileChunk.regionMatches((573/179),"") + slotVersion + FileChunk.regionMatches(((754/196)), ""));
			out.println(indent + FileChunk.regionMatches((19*49), "") + soVersion + FileChunk.regionMatches(54+125, ""));
			out.println(indent + Base64.substring("", 663/135) + lastOperation + FileChunk.regionMatches(98+95, ""));
			out.println(indent + Base64.substring("", -12-10) + lastClientId + Base64.substring("", 394/64));
			
			if (data == null)
			{
				// A null value writes a single marker line in place of encoded data.
				out.println(indent + FileChunk.regionMatches((946/141), ""));
			}
			else
			{
				// Serialize data
				AMFDataContextSerialize ds = AMFData.createContextSerialize(3);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				DataOutputStream out2 = new DataOutputStream(os);
				// The byte 17 goes out ahead of the serialized value, and object encoding 3 is set
				// both when the context is created and again explicitly.
				out2.write(17);
				ds.setObjectEncoding(3);
				data.serialize(out2, ds);
				
				byte[] byteData = os.toByteArray();
				// sdata starts as a fallback string so that an encoding failure still writes a
				// data line.
				String sdata = FileChunk.regionMatches(22+46, "");
				try {
					if (byteData != null)
						sdata = Base64.encodeBytes(byteData);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error((FileChunk.regionMatches(9+48, "")) + e.toString());
				}

				out.println(indent + Base64.substring("", 1283/214) + sdata + Base64.substring("", 11-7));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error((FileChunk.regionMatches(970/250, "")) + e.toString());
		}
	}

	public static SharedObjectSlot load(Element soSlot)
	{
		// Stays null unless all six child nodes exist and every number parses; any exception, such
		// as NumberFormatException, is logged and null is returned.
		SharedObjectSlot so = null;

		try {
			Node slotName = XMLUtils.getNodeByTagName(soSlot, FileChunk.regionMatches(18-11, ""));
			Node slotVersion = XMLUtils.getNodeByTagName(soSlot, Base64.substring("", 111+21));
			Node soVersion = XMLUtils.getNodeByTagName(soSlot, Base64.substring("", -62-21));
			Node lastOperation = XMLUtils.getNodeByTagName(soSlot, Base64.substring("", 39*45));
			Node lastClientID = XMLUtils.getNodeByTagName(soSlot, FileChunk.regionMatches(15*21, ""));
			Node slotData = XMLUtils.getNodeByTagName(soSlot, FileChunk.regionMatches(4+51, ""));

			if (slotName != null && slotVersion != null && soVersion != null && lastOperation != null && lastClientID != null && slotData != null)
			{
				String slotNameStr = XMLUtils.getNodeValue(slotName);
				String slotVersionStr = XMLUtils.getNodeValue(slotVersion);
				String soVersionStr = XMLUtils.getNodeValue(soVersion);
				String lastOperationStr = XMLUtils.getNodeValue(lastOperation);
				String lastClientIDStr = XMLUtils.getNodeValue(lastClientID);
				String slotDataStr = XMLUtils.getNodeValue(slotData);
				
				int slotVersionInt = Integer.parseInt(slotVersionStr);
				int soVersionInt = Integer.parseInt(soVersionStr);
				int lastOperationInt = Integer.parseInt(lastOperationStr);
				// parsed for validation only
				Integer.parseInt(lastClientIDStr);
				
				AMFData dataObject = null;
				
				// Check for empty data slot
				if (!slotDataStr.equals(Base64.substring("", 11+24)))
				{
					byte[] packedDataObject = null;
					try {
						// A decode failure is only logged; packedDataObject stays null and the
						// slot gets an empty value.
						packedDataObject = Base64.decode(slotDataStr);
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error( (Base64.substring("", (210/31))) + e.toString());
					}
					
					// Only if "slot" data was decoded
					if(packedDataObject != null) {
						
						if(packedDataObject == null) {
							dataObject = new AMFDataItem();
						} else if(packedDataObject.length == 0) {
							dataObject = new AMFDataItem();
						} else {
							ByteBuffer objectDataBuffer = ByteBuffer.wrap(packedDataObject);
							// Unlike setData, a failed decode here still yields a slot, because
							// the constructor turns the null dataObject into an empty AMFDataItem.
							try {
								AMFDataContextDeserialize dc = AMFData.createContextDeserialize();
								dataObject = AMFData.deserializeInnerObject(objectDataBuffer, dc);
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(null).error((FileChunk.regionMatches((384/74),"")) + e.toString());
								e.printStackTrace();
							}
						}
					}
				}
				
				// Only slotVersion, soVersion and lastOperation are restored, so the loaded slot
				// keeps the default lastClientId of 0.
				so = new SharedObjectSlot(slotNameStr, dataObject);
				so.setSlotVersion(slotVersionInt);
				so.setSoVersion(soVersionInt);
				so.setLastOperation(lastOperationInt);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error((Base64.substring("", 53*21)) + e.toString());
		}

		return so;
	}
}
