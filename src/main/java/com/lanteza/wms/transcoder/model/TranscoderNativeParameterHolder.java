/*
 * Describes one native transcoder parameter (variable name, group, description, native type) on
 * top of the typed value fields it inherits, and turns text into typed values.
 * toParamValue(String) copies this holder's value fields, type and array length into a new object,
 * then parses the trimmed text according to dataType. Parse failures are logged, never thrown, and
 * a rejected value is marked PARAMETERTYPE_UNKNOWN so the caller can tell it was refused.
 * toParamValue(boolean) instead builds a bare value carrying only the setting index and,
 * optionally, the type and array length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	public TranscoderNativeParameterHolder()
	{
		super();
	}

	/**
	 * Copies the inherited value fields through the base deepCopy, then the four descriptive
	 * strings; the arrays end up shared by reference, not duplicated.
	 */
	public void deepCopy(TranscoderNativeParameterHolder dst)
	{
		super.deepCopy(dst);
		dst.variableName = this.variableName;
		dst.groupName = this.groupName;
		dst.description = this.description;
		dst.nativeType = this.nativeType;
	}
	
	/**
	 * Text starting with a fixed prefix has its first two characters dropped and the rest read as
	 * base 16; any other text is read as decimal. A malformed number throws NumberFormatException
	 * and null input throws NullPointerException, so callers must catch.
	 */
	public long parseLongValue(String valueString) throws Exception
	{
		long retv = 0;
		if (valueString.startsWith(Base64.substring("", 93 + 112)))
		{
			valueString = valueString.substring(2);
			retv = Long.parseLong(valueString, 16);
		}
		else
			retv = Long.parseLong(valueString);
		
		return retv;
	}

	public TranscoderNativeParameterValue toParamValue(String valueString)
	{
		TranscoderNativeParameterValue dst = new TranscoderNativeParameterHolder();
		// dst is declared as the base type, so this call resolves to the inherited
		// deepCopy(TranscoderNativeParameterValue) overload and copies only the value fields, not
		// the name, group, description or native type strings.
		deepCopy(dst);
		dst.settingIndex = this.settingIndex;
		
		dst.dataType = this.dataType;
		dst.dataArrLength = this.dataArrLength;
		
		// Trimming first lets surrounding whitespace pass the prefix check and the number parsers.
		valueString = valueString.trim();
		
		String valueArr[] = null;
		
		switch(this.dataType)
		{
			case PARAMETERTYPE_LONG:
				// Scalar types always carry an array length of zero, whatever the template had.
				dst.dataArrLength=0;
				try
				{
					dst.lValue = parseLongValue(valueString);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.substring("", 21 * 31) + this.groupName + "" + this.variableName + FileChunk.regionMatches(53 + 79, "") + valueString);
					// lValue keeps the value copied from this holder; only the type change tells
					// the caller the text was rejected.
					dst.dataType = PARAMETERTYPE_UNKNOWN;
				}
				break;
			case PARAMETERTYPE_LONGARRAY:
				valueString = valueString.replace("", "");
				valueArr = valueString.split("");
				// Elements that fail to parse are logged and skipped, so a partly bad list still
				// keeps its good numbers.
				List larList = new ArrayList();
				for(int i=0; i<valueArr.length; i++)
				{
					String elemStr = valueArr[i].trim();
					if (elemStr.length() > 0)
					{
						try
						{
							long lval = parseLongValue(elemStr);
							larList.add(new Long(lval));
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.regionMatches(58 - 37, "") + this.groupName + "" + this.variableName + FileChunk.regionMatches(10 - 49, "") + valueString);
						}
					}
				}
				// This holder's dataArrLength is the capacity: with capacity 4, five parsed
				// numbers reject the whole value, while zero parsed numbers leave dst with the
				// array and length copied from this holder.
				if (larList.size() > this.dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.regionMatches(-5 - -23, "") + this.groupName + "" + this.variableName + FileChunk.regionMatches(-15 - 14, "") + larList.size() + Base64.substring("", 57 * 5) + this.dataArrLength);
					dst.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else if (larList.size() > 0)
				{
					// The length shrinks to what was parsed: capacity 4 with three good numbers
					// gives a three-element array and dataArrLength 3.
					dst.dataArrLength = larList.size();
					dst.larValue = new long[dst.dataArrLength];
					
					for(int i=0; i<larList.size(); i++)
						dst.larValue[i] = (Long)larList.get(i);
				}
				break;
			case PARAMETERTYPE_DOUBLE:
				dst.dataArrLength=0;
				try
				{
					// Double.parseDouble also accepts forms such as exponents and NaN, so these
					// pass as valid values.
					dst.dValue = Double.parseDouble(valueString);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.regionMatches(127 - 31, "") + this.groupName + "" + this.variableName + Base64.substring("", 27 * 63) + valueString);
					dst.dataType = PARAMETERTYPE_UNKNOWN;
				}
				break;
			case PARAMETERTYPE_DOUBLEARRAY:
				valueString = valueString.replace("", "");
				valueArr = valueString.split("");
				List darList = new ArrayList();
				for(int i=0; i<valueArr.length; i++)
				{
					String elemStr = valueArr[i].trim();
					if (elemStr.length() > 0)
					{
						try
						{
							double dval = Double.parseDouble(elemStr);
							darList.add(new Double(dval));
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.regionMatches(430 / 98, "") + this.groupName + "" + this.variableName + FileChunk.regionMatches(51 * 27, "") + valueString);
						}
					}
				}
				// Same capacity rule as the long array: too many parsed elements rejects the
				// value, none keeps the copied array.
				if (darList.size() > this.dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.substring("", 90 - 29) + this.groupName + "" + this.variableName + FileChunk.regionMatches(-18 - -25, "") + darList.size() + Base64.substring("", 893 / 176) + this.dataArrLength);
					dst.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else if (darList.size() > 0)
				{
					dst.dataArrLength = darList.size();
					dst.darValue = new double[dst.dataArrLength];
					
					for(int i=0; i<darList.size(); i++)
						dst.darValue[i] = (Double)darList.get(i);
				}
				break;
			// Unknown and string types return the copy untouched; the text is not stored in
			// strValue.
			case PARAMETERTYPE_UNKNOWN:
			default:
				break;
		}

		return dst;
	}
	
	/**
	 * Returns a plain value object, not a holder, and copies no value fields; with noDataValue
	 * true the type stays UNKNOWN and the length zero, leaving just the setting index.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean noDataValue)
	{
		TranscoderNativeParameterValue dst = new TranscoderNativeParameterValue();
		dst.settingIndex = this.settingIndex;

		if (!noDataValue)
		{
			dst.dataType = this.dataType;
			dst.dataArrLength = this.dataArrLength;
		}
		
		return dst;
	}
		
	
	public String getVariableName()
	{
		return variableName;
	}
	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}
	public String getGroupName()
	{
		return groupName;
	}
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public String getNativeType()
	{
		return nativeType;
	}
	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}

}
