/*
 * The box size is the 8-byte header plus the payload plus the children; for example, 16 payload
 * bytes and 24 child bytes make 48.
 */
package com.lanteza.wms.parsers.atom;

/**
 * An MP4 box (ISO 14496-12 4.2) as AtomBytesToTree reads it: its type, its payload and its child boxes.
 */
public class Atom extends AtomBase
{
	public static final int HEADERSIZE = 8;

	public Atom(String id)
	{
		super(id);
	}

	/**
	 * The whole box: header, payload and children.
	 */
	public int getAtomLength()
	{
		return HEADERSIZE + getDataLen() + getChildrenAtomLength();
	}
}
