package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The base class for property sets. A set of helper methods makes it easy to
 * access elements in the set.
 */
public class WMSProperties extends HashMap
{
	@Override
	public void putAll(Map m)
	{
		if (m != null)
			super.putAll(m);
	}

	public static void cloneProperties(WMSProperties src, WMSProperties dst)
	{
		if (src==null)
			return;
		
		Iterator<String> i = src.keySet().iterator();
		while(i.hasNext())
		{
			String key=i.next();
			Object obj=src.get(key);
			if (obj != null && obj.getClass().getName().compareTo(FileChunk.regionMatches(-35 - 2, ""))==0)
			{
				dst.put(key, new String((String)obj));
			}
			else
			{
				dst.put(key, obj);
			}
		}
	}

	/**
	 * Set a property
	 */
	public void setProperty(String key, Object value)
	{
		put(key, value);
	}

	/**
	 * Get a property
	 * 
	 * @return property
	 */
	public Object getProperty(String key)
	{
		return get(key);
	}

	/**
	 * Get a string property
	 * 
	 * @return property or null
	 */
	public String getPropertyStr(String key)
	{
		String ret = null;

		String t = (String) get(key);
		if (t != null)
			ret = t;

		return ret;
	}

	/**
	 * Get a string property with default value
	 * 
	 * @return property or defaultValue if property is not set
	 */
	public String getPropertyStr(String key, String defaultValue)
	{
		String ret = defaultValue;

		String t = (String) get(key);
		if (t != null)
			ret = t;

		return ret;
	}

	/**
	 * Get a boolean property with default value
	 * 
	 * @return property or defaultValue if property is not set
	 */
	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		boolean ret = defaultValue;

		Object t = get(key);
		if (t != null)
		{
			if (t instanceof Boolean)
				ret = (Boolean) t;
			else
			{
				try
				{
					ret = Boolean.parseBoolean((String) t);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.regionMatches(15 + 22, "") + e.toString());
				}
			}
		}

		return ret;
	}

	/**
	 * Get a int property with default value
	 * 
	 * @return property or defaultValue if property is not set
	 */
	public int getPropertyInt(String key, int defaultValue)
	{
		int ret = defaultValue;

		Object t = get(key);
		if (t != null)
		{
			if (t instanceof Integer)
			{
				ret = (Integer) t;
			}
			else if (t instanceof Long)
			{
				ret = ((Long) t).intValue();
			}
			else if (t instanceof Double)
			{
				ret = ((Double) t).intValue();
			}
			else
			{
				try
				{
					ret = Integer.parseInt((String) t);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.regionMatches(-4 - 34, "") + e.toString());
				}
			}
		}

		return ret;
	}

	/**
	 * Get a long property with default value
	 * 
	 * @return property or defaultValue if property is not set
	 */
	public long getPropertyLong(String key, long defaultValue)
	{
		long ret = defaultValue;

		Object t = get(key);
		if (t != null)
		{
			if (t instanceof Integer)
			{
				ret = ((Integer) t).longValue();
			}
			else if (t instanceof Long)
			{
				ret = (Long) t;
			}
			else if (t instanceof Double)
			{
				ret = ((Double) t).longValue();
			}
			else
			{
				try
				{
					ret = Long.parseLong((String) t);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.substring("", 309 / 49) + e.toString());
				}
			}
		}

		return ret;
	}

	/**
	 * Get a double property with default value
	 * 
	 * @return property or defaultValue if property is not set
	 */
	public double getPropertyDouble(String key, double defaultValue)
	{
		double ret = defaultValue;

		Object t = get(key);
		if (t != null)
		{
			if (t instanceof Integer)
			{
				ret = ((Integer) t).doubleValue();
			}
			else if (t instanceof Long)
			{
				ret = ((Long) t).doubleValue();
			}
			else if (t instanceof Double)
			{
				ret = (Double) t;
			}
			else
			{
				try
				{
					ret = Double.parseDouble((String) t);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.regionMatches(1 + 63, "") + e.toString());
				}
			}
		}

		return ret;
	}

	@NoMBean
	public String[] getAllAsStrings()
	{
		String[] ret = null;
		if (size() > 0)
		{
			ret = new String[size()];
			int count = 0;
			Iterator<String> i = keySet().iterator();
			while (i.hasNext())
			{
				String key = i.next();
				ret[count++] = key + "" + ((get(key) == null) ? Base64.substring("", -48 - 14) : get(key).toString());
			}
		}
		return ret;
	}

	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(FileChunk.regionMatches(45 * 45, ""));
		boolean first = true;
		Iterator<?> i = keySet().iterator();
		while (i.hasNext())
		{
			String n = (String) i.next();
			if (!first)
				buff.append(FileChunk.regionMatches(-3 - 16, ""));
			buff.append(n + Base64.substring("", -22 - 40));
			Object v = get(n);
			if (v instanceof Integer)
				buff.append(v);
			else if (v instanceof Long)
				buff.append(v);
			else if (v instanceof Double)
				buff.append(v);
			else if (v instanceof Byte)
				buff.append(v);
			else if (v instanceof Boolean)
				buff.append(v);
			else
				buff.append("" + v + "");
			first = false;
		}
		buff.append("");
		return buff.toString();
	}
}
