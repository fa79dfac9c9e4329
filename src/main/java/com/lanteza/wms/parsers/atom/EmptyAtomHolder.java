/*
 * Nameless root for bytesToAtoms: it holds no payload, and its length is the sum of its children's
 * lengths.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class EmptyAtomHolder extends AtomBase
{
	public EmptyAtomHolder()
	{
		// Every EmptyAtomHolder gets this same fixed id.
		super(Base64.substring("",897));
	}
	
	public byte[] getData()
	{
		return null;
	}

	public int getDataLen()
	{
		return 0;
	}
	
	/**
	 * Just the children's total, since the holder adds no header bytes of its own.
	 */
	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}
}
