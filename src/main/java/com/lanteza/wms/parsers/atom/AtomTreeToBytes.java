/*
 * toBytes allocates the length that the tree reports. writeAtom then writes one box and recurses
 * into its children through writeChildren. Each writer returns the number of bytes it wrote, so
 * its caller can advance its position by that amount.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

/**
 * Writes an atom tree back to bytes, the reverse of AtomBytesToTree: each box as its 32-bit size, its
 * four-character type, its payload and then its children. The holder that bytesToAtoms returns is
 * written as its children alone.
 */
public class AtomTreeToBytes
{
	public AtomTreeToBytes()
	{
	}

	public byte[] toBytes(IAtom atom)
	{
		byte[] bytes = new byte[atom.getAtomLength()];
		int len = (atom instanceof EmptyAtomHolder) ? writeChildren(atom, bytes, 0) : writeAtom(atom, bytes, 0);
		// When fewer bytes were written than getAtomLength reported, as for a holder written
		// without its own header, the result is cut to the written length.
		if (len == bytes.length)
			return bytes;
		byte[] ret = new byte[len];
		System.arraycopy(bytes, 0, ret, 0, len);
		return ret;
	}

	private final int writeAtom(IAtom atom, byte[] bytes, int offset)
	{
		int pos = offset;
		BufferUtils.intToByteArray(atom.getAtomLength(), bytes, pos, 4);
		pos += 4;
		byte[] idBytes = atom.getId().getBytes();
		// Only the first four id bytes are copied; a shorter id leaves the remaining type bytes
		// zero.
		System.arraycopy(idBytes, 0, bytes, pos, Math.min(4, idBytes.length));
		pos += 4;
		byte[] data = atom.getData();
		if (data != null)
		{
			System.arraycopy(data, 0, bytes, pos, data.length);
			pos += data.length;
		}
		pos += writeChildren(atom, bytes, pos);
		return pos - offset;
	}

	private final int writeChildren(IAtom atom, byte[] bytes, int offset)
	{
		int pos = offset;
		for (IAtom child : atom.getAtoms())
			pos += writeAtom(child, bytes, pos);
		return pos - offset;
	}
}
