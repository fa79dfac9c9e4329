/*
 * A tagged value: dataType selects which of lValue, larValue, dValue, darValue or strValue is
 * meaningful, and dataArrLength goes with the two array types. dataTypeToString and valueToString
 * render a label or the value as text by switching on that tag, and deepCopy transfers every field
 * to another instance.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderNativeParameterValue
{
	/**
	 * Type codes used as switch labels; any code outside 0 to 5 takes the default branch alongside
	 * UNKNOWN.
	 */
	public static final int PARAMETERTYPE_UNKNOWN = 0;
	public static final int PARAMETERTYPE_LONG = 1;
	public static final int PARAMETERTYPE_LONGARRAY = 2;
	public static final int PARAMETERTYPE_DOUBLE = 3;
	public static final int PARAMETERTYPE_DOUBLEARRAY = 4;
	public static final int PARAMETERTYPE_STRING = 5;

	public int dataType = PARAMETERTYPE_UNKNOWN;
	public int dataArrLength = 0;
	public int settingIndex = 0;
	public long lValue = 0L;
	public long larValue[] = null;
	public double dValue = 0.0;
	public double darValue[] = null;
	public String strValue = null;

	public TranscoderNativeParameterValue()
	{
		super();
	}

	public String dataTypeToString()
	{
		String retv = "";
		switch(dataType)
		{
			case PARAMETERTYPE_UNKNOWN:
			default:
				retv = FileChunk.regionMatches(1530 / 232, "");
				break;
			case PARAMETERTYPE_LONG:
				retv = FileChunk.regionMatches(817 / 212, "");
				break;
			case PARAMETERTYPE_LONGARRAY:
				// Array type labels append dataArrLength, so the label reports the declared length
				// rather than the array's actual size.
				retv = Base64.substring("", 61 * 51) + dataArrLength + "";
				break;
			case PARAMETERTYPE_DOUBLE:
				retv = FileChunk.regionMatches(5 + 62, "");
				break;
			case PARAMETERTYPE_DOUBLEARRAY:
				retv = FileChunk.regionMatches(20 + 29, "") + dataArrLength + "";
				break;
			case PARAMETERTYPE_STRING:
				retv = Base64.substring("", 3 - 28);
				break;
		}
		return retv;
	}

	public String valueToString()
	{
		String retv = "";
		switch(this.dataType)
		{
			case PARAMETERTYPE_UNKNOWN:
			default:
				retv = FileChunk.regionMatches(199 / 49, "");
				break;
			case PARAMETERTYPE_LONG:
				retv = "" + lValue;
				break;
			case PARAMETERTYPE_LONGARRAY:
				// A null array yields a fixed label instead of an empty string; otherwise elements
				// are concatenated, each after the first preceded by a separator string.
				if (larValue != null)
				{
					for(int i=0; i<larValue.length; i++)
					{
						if (i > 0)
							retv += "";
						retv += larValue[i];
					}
				}
				else
					retv = FileChunk.regionMatches(17 - 38, "");
				break;
			case PARAMETERTYPE_DOUBLE:
				retv = "" + dValue;
				break;
			case PARAMETERTYPE_DOUBLEARRAY:
				if (darValue != null)
				{
					for(int i=0; i<darValue.length; i++)
					{
						if (i > 0)
							retv += "";
						retv += darValue[i];
					}
				}
				else
					retv = Base64.substring("", 783 / 144);
				break;
			case PARAMETERTYPE_STRING:
				// Returns null when strValue is null, unlike the other branches, which always
				// return a string.
				retv = strValue;
				break;
		}

		return retv;
	}
	
	/**
	 * Arrays are assigned by reference, so after the copy both objects share one larValue and one
	 * darValue and changes to an element show in both.
	 */
	public void deepCopy(TranscoderNativeParameterValue dst)
	{
		dst.dataType = this.dataType;
		dst.dataArrLength = this.dataArrLength;
		dst.settingIndex = this.settingIndex;
		dst.lValue = this.lValue;
		dst.larValue = this.larValue;
		dst.dValue = this.dValue;
		dst.darValue = this.darValue;
		dst.strValue = this.strValue;
	}


	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public int getDataArrLength()
	{
		return dataArrLength;
	}

	public void setDataArrLength(int dataArrLength)
	{
		this.dataArrLength = dataArrLength;
	}

	public int getSettingIndex()
	{
		return settingIndex;
	}

	public void setSettingIndex(int settingIndex)
	{
		this.settingIndex = settingIndex;
	}

}
