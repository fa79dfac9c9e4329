/*
 * Parses a byte array of length-prefixed atoms into a tree. Each atom starts with a 4-byte length,
 * which counts the 8-byte header, followed by a 4-character id. Atoms whose id containsChildren
 * accepts are parsed recursively, and all others get their payload copied. The read cursor m_pos
 * is a field shared by the recursion, so an instance runs one parse at a time.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{
	private int m_pos = 0;
	
	public AtomBytesToTree()
	{
	}
	
	public IAtom bytesToAtoms(byte[] data)
	{
		// The holder's own id is never compared; it only collects the top-level atoms.
		IAtom parentAtom = new EmptyAtomHolder();
		m_pos = 0;
		parseAtomsInto(parentAtom, data, data.length);
		return parentAtom;
	}

	/**
	 * imax is the end of the current level: the array length at the top level, or pos plus atomLen
	 * of the enclosing atom when recursing.
	 */
	private final void parseAtomsInto(IAtom parentAtom, byte[] data, int imax)
	{
		while(m_pos < imax)
		{
			int pos = m_pos;
			if (imax - pos < 8)
				break;

			int atomLen = BufferUtils.byteArrayToInt(data,m_pos,4);
			m_pos+=4;
			String atomId = BufferUtils.byteArrayToString(data,m_pos,4);
			m_pos+=4;
			
			// Stops the whole level on a bad length; for example, imax 100, pos 90 and atomLen 16
			// ends parsing because 16 exceeds the 10 bytes left.
			if (atomLen < 8 || atomLen > imax - pos)
				break;

			IAtom atom = new Atom(atomId);
			if (parentAtom != null)
				parentAtom.addAtom(atom);
			
			if (containsChildren(atomId))
			{
				parseAtomsInto(atom, data, pos+atomLen);
			}
			else
			{
				int dataLen = atomLen - 8;
				if (dataLen > 0)
				{
					byte[] atomData = new byte[dataLen];
					System.arraycopy(data, m_pos, atomData, 0, dataLen);
					atom.setData(atomData);
				}
			}
			// Resets the cursor to the declared end of this atom, whatever the recursion or the
			// payload copy consumed.
			m_pos = pos + atomLen;
		}
	}
	
	/**
	 * Returns true only for the two ids compared below; those atoms hold other atoms instead of a
	 * payload.
	 */
	public boolean containsChildren(String id)
	{
		if (Base64.substring("$%$*",841).equals(id))
			return true;
		if (FileChunk.regionMatches(111,";\"04").equals(id))
			return true;
		return false;
	}

	
	public IAtom bytesToAtom(byte[] data)
	{
		m_pos = 0;
		// Parses top-level atoms without attaching them and keeps only the last complete one;
		// returns null if no complete atom fits.
		return parseLastAtom(data, data.length);
	}

	private final IAtom parseLastAtom(byte[] data, int imax)
	{
		IAtom atom = null;
		
		while(m_pos < imax)
		{
			int pos = m_pos;
			if (imax - pos < 8)
				break;

			int atomLen = BufferUtils.byteArrayToInt(data,m_pos,4);
			m_pos+=4;
			String atomId = BufferUtils.byteArrayToString(data,m_pos,4);
			m_pos+=4;
			
			if (atomLen < 8 || atomLen > imax - pos)
				break;

			atom = new Atom(atomId);
			
			if (containsChildren(atomId))
			{
				parseAtomsInto(atom, data, pos+atomLen);
			}
			else
			{
				int dataLen = atomLen - 8;
				if (dataLen > 0)
				{
					byte[] atomData = new byte[dataLen];
					System.arraycopy(data, m_pos, atomData, 0, dataLen);
					atom.setData(atomData);
				}
			}
			m_pos = pos + atomLen;
		}
		return atom;
	}
	
}
