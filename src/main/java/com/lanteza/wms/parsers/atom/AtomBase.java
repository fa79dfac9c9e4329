/*
 * Base tree node for parsed atoms: an id, an optional payload, and an ordered list of child atoms.
 * Lookups and removals scan the children in order and act on the first match, either by id alone
 * or by id plus a leading data prefix. getAtomLength stays abstract, and getChildrenAtomLength
 * sums it over the children.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String id = null;
	/**
	 * Returned as-is by getAtoms, so changes made through that list change this node's children.
	 */
	private List<IAtom> atoms = new ArrayList<IAtom>();
	private byte[] data = null;
	
	public AtomBase(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}
	
	public byte[] getData()
	{
		return this.data;
	}
	
	public int getDataLen()
	{
		return (this.data == null ? 0 : this.data.length);
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
	}
	
	public int getChildrenAtomLength()
	{
		int aLen = 0;
		for(IAtom atom : atoms)
		{
			// Recursive through any children that compute their length from their own children.
			aLen += atom.getAtomLength();
		}
		return aLen;
	}
	
	public List<IAtom> getAtoms()
	{
		return this.atoms;
	}
	
	public void addAtom(IAtom atom)
	{
		atoms.add(atom);
	}
	
	public IAtom getAtom(String id)
	{
		for(IAtom atom : atoms)
		{
			if (id.equals(atom.getId()))
				return atom;
		}
		return null;
	}

	public IAtom getAtom(String id, byte[] data)
	{
		// A null prefix never matches; an empty prefix falls back to matching by id alone.
		if (data == null)
			return null;
		int dLen = data.length;
		if (dLen == 0)
			return getAtom(id);
		
		for(IAtom atom : atoms)
		{
			if (id.equals(atom.getId()))
			{
				// The length check skips children whose data is shorter than the prefix; for
				// example, a 4-byte prefix never matches a child holding 2 bytes.
				if (dLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), data))
					return atom;
			}
		}
		return null;
	}

	public void removeAtom(String id)
	{
		int index = -1;
		for(int i=0; i<atoms.size(); i++)
		{
			if (id.equals(atoms.get(i).getId()))
			{
				index = i;
				break;
			}
		}
		// Only the first child with a matching id is removed; later duplicates stay.
		if (index != -1)
			atoms.remove(index);
	}
	
	public void removeAtom(String id, byte[] data)
	{
		if (data == null)
			return;
		int dLen = data.length;
		if (dLen == 0)
		{
			removeAtom(id);
			return;
		}

		int index = -1;
		for(int i=0; i<atoms.size(); i++)
		{
			IAtom atom = atoms.get(i);
			if (id.equals(atom.getId()))
			{
				if (dLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), data))
				{
					index = i;
					break;
				}
			}
		}
		if (index != -1)
			atoms.remove(index);
	}
	
	public String toString()
	{
		return String.format(Base64.substring("",1881), getId(), getDataLen(), getDebugAtomBytes(this.data));
	}
	
	protected String getDebugAtomBytes(byte[] bytes)
	{
		String sBytes = "";
		if (bytes == null)
			return sBytes;
		
		// Shows at most the first 16 bytes, joined onto one line so toString stays single-line.
		sBytes = DebugUtils.formatBytes(bytes, 0, Math.min(bytes.length,16)).replaceAll("\n", "");
		return sBytes;
	}
}
