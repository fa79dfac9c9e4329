/*
 * Contract for a node in a parsed atom tree: a four-character id, an optional byte payload, and
 * ordered child atoms that can be looked up or removed by id, optionally narrowed by a leading
 * data prefix. The named constants are ids that callers pass to getAtom and removeAtom. AtomBase
 * supplies everything except getAtomLength, and EmptyAtomHolder serves as the root that
 * AtomBytesToTree fills.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
	public final static String ATOM_ID_MOOF = "moof";
	public final static String ATOM_ID_MOOV = "moov";
	public final static String ATOM_ID_MVEX = "mvex";
	public final static String ATOM_ID_TREX = "trex";
	public final static String ATOM_ID_MDIA = "mdia";
	public final static String ATOM_ID_MFHD = "";
	public final static String ATOM_ID_MDHD = "";

	public final static String ATOM_ID_VMHD = "";
	public final static String ATOM_ID_SMHD = "";
	public final static String ATOM_ID_TRAF = "traf";
	public final static String ATOM_ID_TRAK = "trak";
	
	public final static String ATOM_ID_TFHD = "";
	public final static String ATOM_ID_TKHD = "";
	public final static String ATOM_ID_MVHD = "";

	public final static String ATOM_ID_TRUN = "trun";
	
	public final static String ATOM_ID_SDTP = "";
	public final static String ATOM_ID_UUID = "uuid";
	public final static String ATOM_ID_MDAT = "mdat";
	public final static String ATOM_ID_FTYP = "ftyp";

	public final static String ATOM_ID_STBL = "";
	public final static String ATOM_ID_STSD = "";
	public final static String ATOM_ID_STYP = "styp";
	public final static String ATOM_ID_SIDX = "sidx";

	public final static String ATOM_ID_STTS = "";
	public final static String ATOM_ID_STSC = "";
	public final static String ATOM_ID_STSZ = "";

	public final static String ATOM_ID_STCO = "stco";
	public final static String ATOM_ID_HDLR = "";
	public final static String ATOM_ID_MINF = "minf";
	public final static String ATOM_ID_DINF = "dinf";
	public final static String ATOM_ID_DREF = "dref";
	public final static String ATOM_ID_URL = "url ";
	public final static String ATOM_ID_IODS = "iods";
	
	public String getId();
	public byte[] getData();
	public int getDataLen();
	/**
	 * Total length the atom occupies; EmptyAtomHolder defines it as the sum of its children's
	 * lengths.
	 */
	public int getAtomLength();
	public void setData(byte[] data);
	public List<IAtom> getAtoms();
	public void addAtom(IAtom atom);
	public IAtom getAtom(String atomId);
	/**
	 * In AtomBase, returns the first child whose id matches and whose data starts with atomData; a
	 * null atomData returns null, and an empty one matches by id alone.
	 */
	public IAtom getAtom(String atomId, byte[] atomData);
	public void removeAtom(String atomId);
	/**
	 * In AtomBase, removes only the first child that getAtom with the same arguments would return.
	 */
	public void removeAtom(String atomId, byte[] atomData);
}
