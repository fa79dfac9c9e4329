/*
 * Takes the type, offset, size and header size from an already parsed generic QTAtom to rebuild it
 * as this class.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The edts atom (ISO 14496-12); QTUtils reads its children into the atoms that hold them.
 */
public class QTAtomedts extends QTAtom
{
	public QTAtomedts(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
}
