/*
 * Holds one AMF3 traits entry: a class name, sealed names in stream order, and the dynamic and
 * externalizable flags. AMFDataObj creates an entry when reading inline traits and reads sealed
 * values in the order of getSealedNames.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * AMF3 traits of an object: its class name, sealed member names and flags, kept in the trait reference table.
 */
public class AMFDataObjTraits
{
	private String className = "";
	private boolean dynamic = true;
	private boolean externalizable = false;
	private List<String> sealedNames = new ArrayList<String>();

	public AMFDataObjTraits(String className, boolean dynamic, boolean externalizable)
	{
		// Null becomes "", so AMFDataObj can call length() on the class name without a null check.
		this.className = className == null ? "" : className;
		this.dynamic = dynamic;
		this.externalizable = externalizable;
	}

	public String getClassName()
	{
		return className;
	}

	public boolean isDynamic()
	{
		return dynamic;
	}

	public boolean isExternalizable()
	{
		return externalizable;
	}

	public List<String> getSealedNames()
	{
		// Returns the live list; the reader iterates it to match sealed values to names.
		return sealedNames;
	}

	public void addSealedName(String name)
	{
		sealedNames.add(name);
	}
}
