package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns Java call arguments into AMF values.
 */
public class AMFUtils
{
	public static AMFData[] convertParams(Object[] params)
	{
		if (params == null)
			return new AMFData[0];
		AMFData[] ret = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
			ret[i] = convertParam(params[i]);
		return ret;
	}

	/**
	 * AMF values stay as they are; strings, numbers, booleans and dates become items, maps objects and
	 * lists or arrays AMF arrays.
	 */
	private static AMFData convertParam(Object param)
	{
		if (param == null)
			return new AMFDataItem();
		if (param instanceof AMFData)
			return (AMFData)param;
		if (param instanceof String)
			return new AMFDataItem((String)param);
		if (param instanceof Boolean)
			return new AMFDataItem(((Boolean)param).booleanValue());
		if (param instanceof Number)
			return new AMFDataItem(((Number)param).doubleValue());
		if (param instanceof Date)
			return new AMFDataItem((Date)param);
		if (param instanceof Map)
		{
			AMFDataObj obj = new AMFDataObj();
			Iterator iter = ((Map)param).entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry)iter.next();
				obj.put(String.valueOf(entry.getKey()), convertParam(entry.getValue()));
			}
			return obj;
		}
		if (param instanceof List || param instanceof Object[])
		{
			AMFDataArray array = new AMFDataArray();
			Object[] values = param instanceof List ? ((List)param).toArray() : (Object[])param;
			for (Object value : values)
				array.add(convertParam(value));
			return array;
		}
		return new AMFDataItem(param.toString());
	}
}
