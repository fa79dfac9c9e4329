/*
 * Builds ISO base media boxes byte by byte into a fragment of ftyp, moof (mfhd, then traf with
 * tfhd and trun) and mdat. It checks that parsing the bytes into an atom tree and writing the tree
 * back gives identical bytes, and that a box cut short is dropped. It also checks that a tree
 * built by hand writes the same nested sizes as the byte builder. Finally it reads the mfhd, tfhd
 * and trun payloads back through the detail parser.
 */
package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class AtomTreeToBytesTest
{
	/**
	 * Each box is a four-byte size counting its own eight-byte header plus all payloads, then the
	 * four-character type, then the payloads joined; box("mdat", MEDIA) has size 12 and is 12
	 * bytes long.
	 */
	private static byte[] box(String type, byte[]... payloads)
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] p : payloads)
			body.write(p, 0, p.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] size = BufferUtils.intToByteArray(8 + body.size());
		out.write(size, 0, 4);
		out.write(type.getBytes(), 0, 4);
		byte[] b = body.toByteArray();
		out.write(b, 0, b.length);
		return out.toByteArray();
	}

	private static final byte[] MFHD = { 0, 0, 0, 0, 0, 0, 0, 7 };
	private static final byte[] TFHD = { 0, 0, 0, 0, 0, 0, 0, 1 };
	private static final byte[] TRUN = { 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 3, (byte)0xE8, 0, 0, 0, 4, 0, 0, 0, 0 };
	private static final byte[] MEDIA = { 1, 2, 3, 4 };

	private static byte[] fragment()
	{
		// Sizes nest: trun is 8 + 20 = 28 bytes, tfhd 16, so traf is 8 + 16 + 28 = 52, and moof
		// adds its own 8 to mfhd's 16 and traf's 52.
		byte[] moof = box("moof", box("mfhd", MFHD), box("traf", box("tfhd", TFHD), box("trun", TRUN)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ftyp carries the brand text and four zero bytes, 16 bytes in all; the three boxes follow
		// one another with nothing between them.
		byte[][] boxes = { box("ftyp", "isml".getBytes(), new byte[4]), moof, box("mdat", MEDIA) };
		for (byte[] b : boxes)
			out.write(b, 0, b.length);
		return out.toByteArray();
	}

	@Test
	public void fragmentRoundTripsToSameBytes()
	{
		byte[] data = fragment();
		IAtom root = new AtomBytesToTree().bytesToAtoms(data);
		assertEquals(3, root.getAtoms().size());
		assertArrayEquals(MEDIA, root.getAtom("mdat").getData());
		assertArrayEquals(data, new AtomTreeToBytes().toBytes(root));

		// a box cut short at the end is left out
		byte[] cut = new byte[data.length - 1];
		// Dropping the final byte leaves mdat one byte short of its stated size of 12, so the
		// parser keeps only ftyp and moof.
		System.arraycopy(data, 0, cut, 0, cut.length);
		IAtom cutRoot = new AtomBytesToTree().bytesToAtoms(cut);
		assertEquals(2, cutRoot.getAtoms().size());
		assertEquals("moof", new AtomBytesToTree().bytesToAtom(cut).getId());
	}

	@Test
	public void treeWithChildrenWritesNestedSizes()
	{
		// Children are added in the order the expected bytes hold them, mfhd before traf and tfhd
		// before trun, since the bytes are compared exactly.
		Atom moof = new Atom("moof");
		Atom mfhd = new Atom("mfhd");
		mfhd.setData(MFHD);
		Atom traf = new Atom("traf");
		Atom tfhd = new Atom("tfhd");
		tfhd.setData(TFHD);
		Atom trun = new Atom("trun");
		trun.setData(TRUN);
		traf.addAtom(tfhd);
		traf.addAtom(trun);
		moof.addAtom(mfhd);
		moof.addAtom(traf);

		byte[] expected = box("moof", box("mfhd", MFHD), box("traf", box("tfhd", TFHD), box("trun", TRUN)));
		assertArrayEquals(expected, new AtomTreeToBytes().toBytes(moof));

		// the DVR's fragment details read from the boxes' payloads
		assertEquals(7, AtomDetailParser.parseMfrdAtom(mfhd).sequence);
		assertEquals(1, AtomDetailParser.parseTfhdAtom(tfhd).trackId);
		// The trun payload reads back as one sample record with duration 1000 and size 4, the
		// length of MEDIA.
		TrunData trunData = AtomDetailParser.parseTrunAtom(trun);
		assertEquals(1, trunData.records.size());
		assertEquals(1000, trunData.records.get(0).duration);
		assertEquals(4, trunData.records.get(0).size);
	}
}
