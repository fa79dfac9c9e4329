/*
 * Holds a list of TrunDataRecord entries and renders them as one string: a leading string from
 * Base64.substring, then each record's text followed by another fetched string.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	
	public TrunData(List<TrunDataRecord> records)
	{
		// Copies the entries into this object's own list; passing null throws
		// NullPointerException.
		this.records.addAll(records);
	}
	
	public String toString()
	{
		String out = Base64.substring("", 39 * 35);
		for(int i=0;i<this.records.size();i++)
		{
			out += this.records.get(i).toString()+Base64.substring("", 55 + 67);
		}
		
		return out;
	}
}
