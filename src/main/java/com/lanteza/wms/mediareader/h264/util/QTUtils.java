/*
 * Parses an ISO base media / QuickTime style box tree from a random-access reader into QTAtom
 * objects that describe tracks, timing, sample tables and protection data. Every box starts with a
 * 4-byte size and a 4-byte type, and may carry an 8-byte size. parseQTMediaContainer walks the top
 * level and passes container boxes down a chain of parse methods. Each method loops over its
 * children, adding each child's total size until its own data size is used up, and skips any child
 * it does not handle. Fragment parsing writes per-sample data into QTFragmentTrakData records held
 * by the QTMediaContainer, and looks up the track objects built by parseAtommoov, so fragments met
 * before that atom get no track lookups. A shared QTParseContext selects which tracks are kept,
 * can supply a reader for large sample tables, and counts each table or index built on that
 * reader.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Holds only static helpers and constants. Each parse method expects the reader to sit just after
 * the header of the atom it is given. When the child sizes add up, it leaves the reader at the end
 * of that atom's data, so the caller's loop can read the next sibling header.
 */
public class QTUtils
{
	public static final boolean debug = false;
	/**
	 * Byte length used for every key ID and system ID read from protection boxes; each one is read
	 * into a new array of this size.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	/**
	 * Compared with the 16 bytes read after a nested header in parseAtomsinf to decide whether an
	 * algorithm ID, IV size and key ID follow.
	 */
	public static final byte[] UUID_TRACKBOX = {};
	/**
	 * Compared with the 16-byte UUID read in parseAtomtraf to decide whether the box holds a
	 * per-fragment PlayReady sample index.
	 */
	public static final byte[] UUID_FRAGBOX = {};
	/**
	 * Compared with the 16-byte UUID read in parseAtommoov to decide whether a system ID and init
	 * data follow.
	 */
	public static final byte[] UUID_PROTECTIONBOX = {};

	/**
	 * Moves the reader by skipBytes relative to its current position with an absolute seek, so
	 * counts beyond int range work and a negative count moves backwards. A failure is printed to
	 * standard output and not rethrown, so the caller keeps going from wherever the reader was
	 * left.
	 */
	public static void skipBytesLong(IRandomAccessReader rar, long skipBytes)
	{
		try
		{
			long filePointer = rar.getFilePointer();
			rar.seek(filePointer + skipBytes);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.regionMatches(111 + 86, "") + e.toString());
		}
	}

	/**
	 * The same relative skip for a plain RandomAccessFile. RandomAccessFile.seek accepts positions
	 * past the end of the file, so a skip beyond the end does not fail here; only a later read
	 * does.
	 */
	public static void skipBytesLong(RandomAccessFile fp, long skipBytes)
	{
		try
		{
			long filePointer = fp.getFilePointer();
			fp.seek(filePointer + skipBytes);
		}
		catch (Exception e)
		{
			System.out.println(Base64.substring("", -30 - 1) + e.toString());
		}
	}

	/**
	 * Reads one atom header at the current position and records where it started. offsetSize
	 * counts the header bytes, so QTAtom can separate header from payload: 8 for the short form
	 * and 16 when the 32-bit size is 1 and an 8-byte size follows. For example, 00 00 00 01, a
	 * type, then an 8-byte value of 5000000000 give length 5000000000 and offsetSize 16.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader rar) throws Exception
	{
		byte[] ba = null;
		byte[] bs = null;
		try
		{
			long offset = rar.getFilePointer();
			int offsetSize = 0;
			ba = new byte[4];
			rar.read(ba, 0, 4);
			// A size of 0 is kept as read; the looping callers treat any non-positive size as an
			// error.
			long length = BufferUtils.byteArrayToLong(ba, 0, 4);
			offsetSize += 4;
			// The 4-byte buffer is reused for the type, since the size has already been converted.
			rar.read(ba, 0, 4);
			offsetSize += 4;
			String type = new String(ba, FileChunk.regionMatches(29 - 5, ""));
			// The value 1 is the escape for a 64-bit size; it replaces length, and the header
			// grows by 8 bytes.
			if (length == 1L)
			{
				bs = new byte[8];
				rar.read(bs, 0, 8);
				length = BufferUtils.byteArrayToLong(bs, 0, 8);
				offsetSize += 8;
			}
			return new QTAtom(type, offset, length, offsetSize);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Same layout as the reader overload, but RandomAccessFile.readFully throws EOFException if
	 * the file ends inside the header rather than returning a short read.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile fp) throws Exception
	{
		byte[] ba = null;
		byte[] bs = null;
		try
		{
			long offset = fp.getFilePointer();
			int offsetSize = 0;
			ba = new byte[4];
			fp.readFully(ba, 0, 4);
			long length = BufferUtils.byteArrayToLong(ba, 0, 4);
			offsetSize += 4;
			fp.readFully(ba, 0, 4);
			offsetSize += 4;
			String type = new String(ba, Base64.substring("", 86 - 7));
			if (length == 1L)
			{
				bs = new byte[8];
				fp.readFully(bs, 0, 8);
				length = BufferUtils.byteArrayToLong(bs, 0, 8);
				offsetSize += 8;
			}
			return new QTAtom(type, offset, length, offsetSize);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Walks dataSize bytes of top-level atoms from the current position. Atoms handed to
	 * parseAtommoov and parseAtommoof are stored on the container. For the atom whose payload
	 * position is recorded in mdatFileOffset, only that position is kept and the payload is
	 * skipped. That position is paired with fragment atoms according to which kind came first. The
	 * container is flushed once the walk ends.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader rar, long dataSize, QTParseContext context) throws Exception
	{
		try
		{
			String type = Base64.substring("", 344 / 93);
			long startOffset = rar.getFilePointer();
			long size = dataSize;
			long mediaDataOffset = 0L;
			QTMediaContainer mediaContainer = new QTMediaContainer(type, startOffset, size, mediaDataOffset);
			boolean moovParsed = false;
			boolean moofParsed = false;
			boolean mdatParsed = false;
			QTAtommoof activeMoofAtom = null;
			// Stays -1 until the branch that records payload positions runs; it then holds the
			// position right after that atom's header.
			long mdatFileOffset = -1L;
			long i = 0L;
			AtomLoop: while (i < dataSize)
			{
				QTAtom atom;
				// Fewer than 8 remaining bytes cannot hold a header, so trailing bytes end the
				// walk. For example, dataSize 1000 with atoms totalling 996 leaves 4 bytes and
				// stops.
				if (dataSize - i < 8L)
					break AtomLoop;
				if ((atom = QTUtils.readAtomHeader(rar)) == null)
					break AtomLoop;
				if (atom.isType(FileChunk.regionMatches(-19 - -49, "")))
				{
					QTAtommoov moovAtom = QTUtils.parseAtommoov(rar, atom, context);
					mediaContainer.setMoovAtom(moovAtom);
					moovParsed = true;
				}
				else if (atom.isType(FileChunk.regionMatches(27 * 57, "")))
				{
					QTAtommoof moofAtom = QTUtils.parseAtommoof(rar, atom, context, mediaContainer);
					// mdatParsed is set only while handling the first fragment atom: it is true
					// only if a payload position was already recorded. It is never reassigned
					// afterwards, so this first choice fixes how positions and fragments are
					// paired for the rest of the walk.
					if (!moofParsed)
					{
						mdatParsed = mdatFileOffset >= 0L;
					}
					moofParsed = true;
					activeMoofAtom = moofAtom;
					// When a payload came before the first fragment, every fragment atom gets the
					// most recently recorded payload position at the moment it is parsed.
					if (mdatParsed && moofAtom != null)
					{
						moofAtom.setMdatFileOffset(mdatFileOffset, mediaContainer);
					}
					mediaContainer.setFragmented(true);
				}
				else if (atom.isType(Base64.substring("", 723 / 151)))
				{
					mdatFileOffset = rar.getFilePointer();
					// When fragments came first, each payload position goes to the fragment parsed
					// just before it. A payload met before any fragment has no fragment to attach
					// to and is only remembered.
					if (!mdatParsed)
					{
						if (activeMoofAtom != null)
						{
							activeMoofAtom.setMdatFileOffset(mdatFileOffset, mediaContainer);
						}
					}
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(rar, atom.getDataSize());
				}
				// A zero or negative size would stop i from advancing and loop forever, so it ends
				// the parse with an exception.
				long atomOffset = atom.getSize();
				if (atomOffset <= 0L)
				{
					throw new Exception(FileChunk.regionMatches(29 * 37, "") + atomOffset);
				}
				i += atomOffset;
			}
			// A stream in which no atom went to parseAtommoov is rejected, even if fragments were
			// found.
			if (!moovParsed)
			{
				throw new Exception(FileChunk.regionMatches(1158 / 175, ""));
			}
			mediaContainer.flush();
			return mediaContainer;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Reads the children of a user-data atom: one child yields a name, one yields typed
	 * sub-payloads and a text string, and one has its sub-entries skipped. After the loop it seeks
	 * back to the start of the data and skips the whole data size, so the reader ends at the
	 * atom's end whatever the inner loops consumed.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader rar, QTAtom atom, QTParseContext context) throws Exception
	{
		try
		{
			QTAtomudta udtaAtom = new QTAtomudta(atom);
			int atomSize = 0;
			byte[] tempBytes = new byte[4];
			long initOffset = rar.getFilePointer();
			long dataSize = atom.getDataSize();
			long i = 0L;
			AtomLoop: while (i < dataSize)
			{
				long offsetSize = 0L;
				rar.read(tempBytes, 0, 4);
				offsetSize += 4L;
				atomSize = BufferUtils.byteArrayToInt(tempBytes);
				// A size of 4 or less cannot cover the child's own 8-byte header, so scanning
				// stops and the final seek skips whatever remains.
				if (atomSize <= 4)
				{
					break AtomLoop;
				}
				rar.read(tempBytes, 0, 4);
				offsetSize += 4L;
				String atomStr = new String(tempBytes, FileChunk.regionMatches(1176 / 190, ""));
				if (atomStr.equals(Base64.substring("", 55 * 31)))
				{
					int dataOffset = 0;
					int dataLen = 0;
					// dataOffset counts the bytes used inside this child; each sub-entry is
					// skipped by its length minus its 8-byte header until atomSize - 8 bytes are
					// covered.
					while (dataOffset < atomSize - 8)
					{
						rar.read(tempBytes, 0, 4);
						dataOffset += 4;
						dataLen = BufferUtils.byteArrayToInt(tempBytes);
						rar.read(tempBytes, 0, 4);
						dataOffset += 4;
						atomStr = new String(tempBytes, Base64.substring("", 63 - 38));
						// A sub-entry length that is negative or larger than the whole parent's
						// data is rejected before it is used for a skip.
						if (dataLen < 0 || dataLen > atom.getDataSize())
						{
							throw new Exception(Base64.substring("", 30 - 27) + dataLen + "" + atom.getDataSize());
						}
						QTUtils.skipBytesLong(rar, dataLen - 8);
						dataOffset += dataLen - 8;
					}
					// offsetSize becomes 8 + (atomSize - 8) = atomSize, so i moves by the child's
					// full size whatever the inner loop read.
					offsetSize += atomSize - 8;
					i += offsetSize;
					continue;
				}
				if (atomStr.equals(FileChunk.regionMatches(109 - 37, "")))
				{
					int atomOffset1 = 0;
					String atomChildStr = null;
					// Walks this child's sub-atoms, with atomOffset1 tracking the bytes consumed
					// so the loop ends once atomSize - 8 payload bytes are covered.
					while (atomOffset1 < atomSize - 8)
					{
						rar.read(tempBytes, 0, 4);
						atomOffset1 += 4;
						int childSize = BufferUtils.byteArrayToInt(tempBytes);
						rar.read(tempBytes, 0, 4);
						atomOffset1 += 4;
						atomChildStr = new String(tempBytes, FileChunk.regionMatches(-13 - -6, ""));
						byte[] hinfBuf = null;
						if (childSize < 0 || childSize > atom.getDataSize())
						{
							throw new Exception(Base64.substring("", 1175 / 168) + atomChildStr + FileChunk.regionMatches(2 + 76, "") + childSize + "" + atom.getDataSize());
						}
						if (atomChildStr.equals(Base64.substring("", -52 - -30)))
						{
							rar.read(tempBytes, 0, 4);
							atomOffset1 += 4;
							int sdpType = BufferUtils.byteArrayToInt(tempBytes);
							rar.read(tempBytes, 0, 1);
							atomOffset1++;
							// The text length is childSize minus 13: 8 header bytes, a 4-byte type
							// number and one extra byte. For example, childSize 60 leaves 47 bytes
							// of text.
							byte[] sdpStrBuf = new byte[childSize - 13];
							rar.read(sdpStrBuf, 0, childSize - 13);
							atomOffset1 += childSize - 13;
							String sdpStr = new String(sdpStrBuf, Base64.substring("", 45 * 7));
							udtaAtom.setPaytType(sdpType);
							udtaAtom.setPaytStr(sdpStr);
						}
						else
						{
							if (childSize < 0 || childSize > atom.getDataSize())
							{
								throw new Exception(FileChunk.regionMatches(108 - 29, "") + atomChildStr + FileChunk.regionMatches(647 / 119, "") + childSize + "" + atom.getDataSize());
							}
							// Any other sub-atom has its whole payload (childSize - 8 bytes)
							// stored under its type through addHinfData.
							hinfBuf = new byte[childSize - 8];
							rar.read(hinfBuf, 0, childSize - 8);
							atomOffset1 += childSize - 8;
							udtaAtom.addHinfData(atomChildStr, hinfBuf);
							if (atomChildStr.equals(Base64.substring("", 11 * 43)))
							{
								BufferUtils.byteArrayToInt(hinfBuf);
								BufferUtils.byteArrayToInt(hinfBuf, 4);
							}
							else if (childSize - 8 == 4)
							{
								BufferUtils.byteArrayToInt(hinfBuf);
							}
							else if (childSize - 8 == 8)
							{
								BufferUtils.byteArrayToLong(hinfBuf, 0, 8);
							}
						}
					}
					offsetSize += atomSize - 8;
					i += offsetSize;
					continue;
				}
				if (atomStr.equals(FileChunk.regionMatches(43 * 59, "")))
				{
					// The payload after the 8-byte header becomes the atom's name string.
					byte[] nameBytes = new byte[atomSize - 8];
					rar.read(nameBytes, 0, atomSize - 8);
					offsetSize += atomSize - 8;
					i += offsetSize;
					String udtaName = new String(nameBytes, Base64.substring("", 13 - 44));
					udtaAtom.setName(udtaName);
					continue;
				}
				// Unrecognised children are skipped by their payload length, and i advances by the
				// full child size.
				skipBytesLong(rar, atomSize - 8);
				offsetSize += atomSize - 8;
				i += offsetSize;
			}
			rar.seek(initOffset);
			QTUtils.skipBytesLong(rar, atom.getDataSize());
			return udtaAtom;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Records the position just after the header as the moof file offset, which parseAtomtraf
	 * later uses to derive default data offsets. It then dispatches each child: one type goes to
	 * parseAtomtraf, which fills this atom's per-track records and the container's running
	 * per-track data. All other children are skipped.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader rar, QTAtom atom, QTParseContext context, QTMediaContainer mediaContainer) throws Exception
	{
		try
		{
			long atomOffset = 0L;
			QTAtommoof atomOnele = new QTAtommoof(atom);
			long initOffset = rar.getFilePointer();
			atomOnele.setMoofFileOffset(initOffset);
			long size = atom.getDataSize();
			long i = 0L;
			AtomLoop: while (i < size)
			{
				QTAtom child;
				if ((child = QTUtils.readAtomHeader(rar)) == null)
					break AtomLoop;
				// Only this child type is parsed; the next branch and the final else both just
				// skip the payload.
				if (child.isType(FileChunk.regionMatches(959 / 169, "")))
				{
					parseAtomtraf(rar, child, context, atomOnele, mediaContainer);
				}
				else if (child.isType(FileChunk.regionMatches(43 * 57, "")))
				{
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				atomOffset = child.getSize();
				// A non-positive child size would stall the loop, so it is rejected.
				if (atomOffset <= 0L)
				{
					throw new Exception(Base64.substring("", 13 * 43) + atomOffset);
				}
				i += atomOffset;
			}
			return atomOnele;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Builds a QTAtommfhd from the header alone, reads none of its payload, and leaves the reader
	 * at the end of the atom's data.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader rar, QTAtom atom, QTParseContext context) throws Exception
	{
		byte[] baByte = null;
		try
		{
			QTAtommfhd atomOnele = new QTAtommfhd(atom);
			baByte = new byte[4];
			long size = atom.getDataSize();
			long initOffset = rar.getFilePointer();
			rar.seek(initOffset);
			QTUtils.skipBytesLong(rar, atom.getDataSize());
			return atomOnele;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Parses one track fragment, which is order-dependent. The first handled child resolves the
	 * track ID and sets mfhdData, trakData, trakEle and stblEle. The later branches use those
	 * values to append sample durations, sizes, sync samples, composition offsets and chunk
	 * offsets to the container's running QTFragmentTrakData. They can also attach a PlayReady
	 * sample index to the track. Each handled branch seeks back to the child's data start and
	 * skips its data size, so the number of optional fields read never shifts the position.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader rar, QTAtom atom, QTParseContext context, QTAtommoof atomMoof, QTMediaContainer mediaContainer)
			throws Exception
	{
		try
		{
			long atomOffset = 0L;
			QTAtomtraf atomOnele = new QTAtomtraf(atom);
			byte[] baByte = new byte[4];
			long size = atom.getDataSize();
			QTFragmentMfhdData mfhdData = null;
			QTFragmentTrakData trakData = null;
			QTAtomtrak trakEle = null;
			QTAtomstbl stblEle = null;
			long i = 0L;
			AtomLoop: while (i < size)
			{
				QTAtom child;
				if ((child = QTUtils.readAtomHeader(rar)) == null)
					break AtomLoop;
				// Position just after the child header; each handled branch returns here before
				// skipping the child's data.
				long startPos = rar.getFilePointer();
				if (child.isType(FileChunk.regionMatches(495 / 95, "")))
				{
					rar.read(baByte, 0, 4);
					// The first 4 bytes are a version byte followed by 24 flag bits, and ba3 takes
					// only the three flag bytes.
					int ba3 = BufferUtils.byteArrayToInt(baByte, 1, 3);
					rar.read(baByte, 0, 4);
					int trakId = BufferUtils.byteArrayToInt(baByte, 0, 4);
					mfhdData = atomMoof.getFragmentTrakData(trakId);
					trakData = mediaContainer.getFragmentTrakData(trakId);
					// Sample numbers in this fragment continue from the track's running total. For
					// example, if earlier fragments held 300 samples, startSampleOffset is 300.
					mfhdData.startSampleOffset = trakData.getCurrentSample();
					QTAtommoov moovAtom = mediaContainer.getMoovAtom();
					// The track's sample-table atom is looked up here so that a protection box
					// without local key data can fall back to the track-level PlayReady info.
					if (moovAtom != null)
					{
						trakEle = moovAtom.getTrackById(trakId);
						if (trakEle != null)
						{
							stblEle = trakEle.getMdiaAtom().getMinfAtom().getStblAtom();
						}
					}
					// Each set flag adds one optional field, read in bit order. For example, ba3 =
					// 0x18 reads a default duration and then a default size; fields whose flag is
					// clear keep their existing values.
					if ((ba3 & 0x01) == 1)
					{
						byte[] baByte2 = new byte[8];
						rar.read(baByte2, 0, 8);
						mfhdData.base_data_offset = BufferUtils.byteArrayToLong(baByte2);
					}
					if ((ba3 & 0x02) == 2)
					{
						rar.read(baByte, 0, 4);
						mfhdData.sample_description_index = BufferUtils.byteArrayToInt(baByte, 0, 4);
					}
					if ((ba3 & 0x08) == 8)
					{
						rar.read(baByte, 0, 4);
						mfhdData.default_sample_duration = BufferUtils.byteArrayToInt(baByte, 0, 4);
					}
					if ((ba3 & 0x10) == 16)
					{
						rar.read(baByte, 0, 4);
						mfhdData.default_sample_size = BufferUtils.byteArrayToInt(baByte, 0, 4);
					}
					if ((ba3 & 0x20) == 32)
					{
						rar.read(baByte, 0, 4);
						mfhdData.default_sample_flags = BufferUtils.byteArrayToInt(baByte, 0, 4);
					}
					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				else if (child.isType(FileChunk.regionMatches(17 * 31, "")))
				{
					rar.read(baByte, 0, 4);
					// ba3 holds the flags; they decide which per-sample fields follow and whether
					// a data offset and first-sample flags appear after the sample count.
					int ba3 = BufferUtils.byteArrayToInt(baByte, 1, 3);
					int firstSampleFlags = 0;
					int dataOffset = 0;
					rar.read(baByte, 0, 4);
					int sampleCount = BufferUtils.byteArrayToInt(baByte, 0, 4);
					// The running total grows before the per-sample loop. The sync indices below
					// use startSampleOffset captured earlier, so they are not affected.
					trakData.incCurrentSample(sampleCount);
					if ((ba3 & 0x01) == 1)
					{
						rar.read(baByte, 0, 4);
						dataOffset = BufferUtils.byteArrayToInt(baByte, 0, 4);
					}
					if ((ba3 & 0x04) == 4)
					{
						rar.read(baByte, 0, 4);
						firstSampleFlags = BufferUtils.byteArrayToInt(baByte, 0, 4);
					}
					for (int sampleIndex = 0; sampleIndex < sampleCount; ++sampleIndex)
					{
						// Each sample starts from the defaults read earlier and reads a 4-byte
						// override only when the matching flag bit is set.
						int sampleDuration = mfhdData.default_sample_duration;
						if ((ba3 & 0x100) == 256)
						{
							rar.read(baByte, 0, 4);
							sampleDuration = BufferUtils.byteArrayToInt(baByte, 0, 4);
						}
						trakData.addTimeToSample(sampleDuration);
						int sampleSize = mfhdData.default_sample_size;
						if ((ba3 & 0x200) == 512)
						{
							rar.read(baByte, 0, 4);
							sampleSize = BufferUtils.byteArrayToInt(baByte, 0, 4);
						}
						trakData.addSampleSize(sampleSize);
						int sampleFlags = mfhdData.default_sample_flags;
						// Flag 0x04 supplies flags for sample 0 only; an explicit per-sample value
						// under 0x400 still overrides it.
						if (sampleIndex == 0)
						{
							if ((ba3 & 0x04) == 4)
							{
								sampleFlags = firstSampleFlags;
							}
						}
						if ((ba3 & 0x400) == 1024)
						{
							rar.read(baByte, 0, 4);
							sampleFlags = BufferUtils.byteArrayToInt(baByte, 0, 4);
						}
						// Bits 24–25 of the sample flags give the dependency value, and 2 marks a
						// sync sample. For example, 0x02000000 gives 2 and is recorded, while
						// 0x01010000 gives 1 and is not.
						int sampleDependsOn = sampleFlags >> 24 & 3;
						if (sampleDependsOn == 2)
						{
							// The absolute sample number adds the samples of earlier runs in this
							// fragment. For example, startSampleOffset 300, a previous run of 50
							// samples and sampleIndex 4 record sample 354.
							trakData.addSyncSample(mfhdData.startSampleOffset + mfhdData.trunSampleOffset + sampleIndex);
						}
						int compOffset = 0;
						if ((ba3 & 0x800) == 2048)
						{
							rar.read(baByte, 0, 4);
							compOffset = BufferUtils.byteArrayToInt(baByte, 0, 4);
						}
						trakData.addCTTS(compOffset);
					}
					// Advancing trunSampleOffset lets a second run in the same fragment number its
					// samples after the first.
					mfhdData.trunSampleOffset += sampleCount;
					trakData.addChunk(sampleCount, mfhdData.sample_description_index);
					long dataOffsetBase = mfhdData.base_data_offset;
					// A positive data offset with no base offset is measured from moofFileOffset -
					// 8. For example, a fragment header starting at 1000 gives moofFileOffset
					// 1008, base 1000, and dataOffset 200 yields chunk offset 1200.
					if (dataOffset > 0)
					{
						if (dataOffsetBase <= 0L)
						{
							dataOffsetBase = atomMoof.getMoofFileOffset() - 8L;
						}
					}
					// When base plus offset is not positive, no chunk offset is recorded;
					// doFileoffset is set on the fragment record instead.
					if (dataOffsetBase + dataOffset > 0L)
					{
						trakData.addChunkFileOffset(dataOffsetBase + dataOffset);
					}
					else
					{
						mfhdData.doFileoffset = true;
					}
					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				else if (child.isType(Base64.substring("", -3 - 51)))
				{
					rar.read(baByte, 0, 4);
					// isAudio starts true and, when the track at index trakId - 1 exists, becomes
					// whether it equals the movie's first video track; the per-sample bytes are
					// read only when it ends up true.
					boolean isAudio = true;
					QTAtommoov moovAtom = mediaContainer.getMoovAtom();
					if (moovAtom != null)
					{
						QTAtomtrak trakAtom = moovAtom.getTrak(mfhdData.trakId - 1);
						if (trakAtom != null)
						{
							isAudio = trakAtom.equals(moovAtom.getVideoTrack(0));
						}
					}
					if (isAudio)
					{
						// After 4 bytes of version and flags, the rest of the payload holds one
						// byte per sample, so the count is the data size minus 4.
						int sampleCount = (int) child.getDataSize() - 4;
						byte[] bytes = new byte[sampleCount];
						rar.read(bytes, 0, sampleCount);
						for (int j = 0; j < sampleCount; ++j)
						{
							// Bits 4–5 of each byte are the dependency value; 2 marks a sync
							// sample. For example, 0x24 gives (0x24 >> 4) & 3 = 2.
							int intValue = bytes[j] >> 4 & 3;
							if (intValue == 2)
							{
								// Unlike the per-sample run branch, this index adds only j to
								// startSampleOffset, with no run offset.
								trakData.addSyncSample(mfhdData.startSampleOffset + j);
							}
						}
					}
					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				else if (child.isType(FileChunk.regionMatches(96 + 89, "")))
				{
					byte[] tempUUID = new byte[16];
					// The box carries a 16-byte UUID, then a version byte and 3 flag bytes, before
					// any PlayReady fields.
					rar.read(tempUUID, 0, 16);
					rar.read(baByte, 0, 1);
					rar.read(baByte, 0, 3);
					int ba3 = BufferUtils.byteArrayToInt(baByte, 0, 3);
					if (Arrays.equals(QTUtils.UUID_FRAGBOX, tempUUID))
					{
						PlayReadySampleIndex playReadyIndex = new PlayReadySampleIndex();
						playReadyIndex.setFlags(ba3);
						// Flag 0x01 means this fragment carries its own algorithm ID (3 bytes), IV
						// size (1 byte) and 16-byte key ID. Otherwise these come from the track's
						// PlayReadyTrackInfo when the track and that info are known.
						if ((ba3 & 0x01) == 1)
						{
							rar.read(baByte, 0, 3);
							int alogId = BufferUtils.byteArrayToInt(baByte, 0, 3);
							rar.read(baByte, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(baByte, 0, 1);
							byte[] keyID = new byte[QTUtils.PLAYREADY_KEYIDSIZE];
							rar.read(keyID, 0, keyID.length);
							playReadyIndex.setAlgorithmID(alogId);
							playReadyIndex.setIvSize(ivSize);
							playReadyIndex.setKeyID(keyID);
							playReadyIndex.setLocalKeyId(true);
						}
						else
						{
							if (stblEle != null)
							{
								PlayReadyTrackInfo playReadyTrackInfo = stblEle.getPlayReadyTrackInfo();
								if (playReadyTrackInfo != null)
								{
									playReadyIndex.setAlgorithmID(playReadyTrackInfo.getAlgorithmID());
									playReadyIndex.setIvSize(playReadyTrackInfo.getIvSize());
									playReadyIndex.setKeyID(playReadyTrackInfo.getKeyID());
								}
							}
						}
						// Four more bytes are read and not kept; what remains is recorded by
						// position and length for later reading. For example, a 500-byte payload
						// without flag 0x01 has used 16 + 4 + 4 = 24 bytes, leaving 476.
						rar.read(baByte, 0, 4);
						long posSampleSizes = rar.getFilePointer();
						int bytesLeft = (int) (child.getDataSize() - (posSampleSizes - startPos));
						playReadyIndex.setFilePos(posSampleSizes);
						playReadyIndex.setSize(bytesLeft);
						// The index is attached only when the track was found, keyed by the
						// fragment's first sample number, and each attachment is counted in the
						// context.
						if (trakEle != null)
						{
							trakEle.addPlayReadyIndex(mfhdData.startSampleOffset, playReadyIndex);
							context.incIndexRefCount();
						}
					}
					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				atomOffset = child.getSize();
				if (atomOffset <= 0L)
				{
					throw new Exception(Base64.substring("", 21 - 25) + atomOffset);
				}
				i += atomOffset;
			}
			return atomOnele;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Parses the children of the atom that holds the tracks. Track atoms go through parseAtomtrak
	 * and are kept or replaced by null according to the context's audio and video switches. One
	 * child type goes to parseAtomudta, and a UUID child may supply PlayReady system data. All
	 * other children are skipped.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader rar, QTAtom atom, QTParseContext context) throws Exception
	{
		try
		{
			QTAtommoov atomOnele = new QTAtommoov(atom);
			long atomOffset = 0L;
			long size = atom.getDataSize();
			long i = 0L;
			AtomLoop: while (i < size)
			{
				QTAtom child;
				if ((child = QTUtils.readAtomHeader(rar)) == null)
					break AtomLoop;
				long startOffset = rar.getFilePointer();
				if (child.isType(FileChunk.regionMatches(11 * 49, "")))
				{
					// parseAtomtrak has already registered the track by ID with putTrack, so even
					// a track replaced by null here can still be found through getTrackById.
					QTAtomtrak trakAtom = QTUtils.parseAtomtrak(rar, atomOnele, child, context);
					if (trakAtom.isAudio())
					{
						if (context.isParseAudioTrack())
						{
							atomOnele.addTrak(trakAtom);
						}
						else
						{
							// A null is added instead of nothing, so the number of added entries
							// still follows the order of tracks in the file.
							atomOnele.addTrak(null);
						}
					}
					else if (trakAtom.isVideo())
					{
						if (context.isParseVideoTrack())
						{
							atomOnele.addTrak(trakAtom);
						}
						else
						{
							atomOnele.addTrak(null);
						}
					}
					else
					{
						// Tracks that are neither audio nor video are always kept.
						atomOnele.addTrak(trakAtom);
					}
				}
				else if (child.isType(FileChunk.regionMatches(26 - -54, "")))
				{
					atomOnele.setUdtaAtom(QTUtils.parseAtomudta(rar, child, context));
				}
				else if (child.isType(FileChunk.regionMatches(51 * 37, "")))
				{
					// The UUID is followed by 4 bytes of version and flags; for a protection UUID,
					// a 16-byte system ID and a 4-byte init-data length come next.
					byte[] tempUUID = new byte[16];
					rar.read(tempUUID, 0, tempUUID.length);
					byte[] baBytes = new byte[4];
					rar.read(baBytes, 0, 4);
					if (Arrays.equals(tempUUID, QTUtils.UUID_PROTECTIONBOX))
					{
						byte[] systemID = new byte[QTUtils.PLAYREADY_KEYIDSIZE];
						rar.read(systemID, 0, systemID.length);
						rar.read(baBytes, 0, 4);
						int initDataSize = BufferUtils.byteArrayToInt(baBytes, 0, 4);
						byte[] initData = null;
						// Init data is read only when its length is positive and within the
						// child's data size; otherwise the media info keeps null extra data.
						if (initDataSize > 0 && initDataSize <= child.getDataSize())
						{
							initData = new byte[initDataSize];
							rar.read(initData, 0, initDataSize);
						}
						PlayReadyMediaInfo playReadyMediaInfo = new PlayReadyMediaInfo();
						playReadyMediaInfo.setSystemId(systemID);
						playReadyMediaInfo.setExtraData(initData);
						atomOnele.setPlayReadyInfo(playReadyMediaInfo);
					}
					// Returning to the child's data start and skipping its size keeps the position
					// correct however much was read.
					rar.seek(startOffset);
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				atomOffset = child.getSize();
				if (atomOffset <= 0L)
				{
					throw new Exception(FileChunk.regionMatches(49 * 49, "") + atomOffset);
				}
				i += atomOffset;
			}
			return atomOnele;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Builds one track from its children: media details via parseAtommdia, user data, the track
	 * header, and edit-list entries added straight onto the track. Parsing the header child also
	 * registers this track under its ID in the parent, before the caller decides whether to keep
	 * it.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader rar, QTAtommoov moov, QTAtom atom, QTParseContext context) throws Exception
	{
		try
		{
			QTAtomtrak atomOnele = new QTAtomtrak(atom);
			byte[] baByte = new byte[4];
			long size = atom.getDataSize();
			long atomOffset = 0L;
			long i = 0L;
			AtomLoop: while (i < size)
			{
				QTAtom child;
				if ((child = QTUtils.readAtomHeader(rar)) == null)
					break AtomLoop;
				if (child.isType(FileChunk.regionMatches(972 / 175, "")))
				{
					atomOnele.setMdiaAtom(QTUtils.parseAtommdia(rar, child, context));
				}
				else if (child.isType(Base64.substring("", -59 - 23)))
				{
					atomOnele.setUdtaAtom(QTUtils.parseAtomudta(rar, child, context));
				}
				else if (child.isType(FileChunk.regionMatches(300 / 68, "")))
				{
					QTAtomtkhd tkhd = QTUtils.parseAtomtkhd(rar, child, context);
					atomOnele.setTkhdAtom(tkhd);
					// The track ID is read as an unsigned 32-bit value into a long and cast to
					// int, so IDs above Integer.MAX_VALUE become negative.
					int trackId = (int) tkhd.getTrackId();
					atomOnele.setTrackId(trackId);
					moov.putTrack(trackId, atomOnele);
				}
				else if (child.isType(Base64.substring("", 37 + 78)))
				{
					QTUtils.parseAtomedts(rar, child, atomOnele, context);
				}
				else
				{
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				atomOffset = child.getSize();
				if (atomOffset <= 0L)
				{
					throw new Exception(FileChunk.regionMatches(27 * 11, "") + atomOffset);
				}
				i += atomOffset;
			}
			return atomOnele;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Adds one QTEditListEntry per entry of the matching child to trakAtom. The finally block
	 * seeks back to the data start and skips the data size, so the reader ends at the atom's end
	 * even when an exception propagates.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader rar, QTAtom atom, QTAtomtrak trakAtom, QTParseContext context)
			throws Exception
	{
		QTAtom child = null;
		long atomOffset = 0L;
		long initOffset = rar.getFilePointer();
		try
		{
			QTAtomedts atomOnele = new QTAtomedts(atom);
			byte[] baByte = new byte[4];
			long size = atom.getDataSize();
			long i = 0L;
			AtomLoop: while (i < size)
			{
				if ((child = QTUtils.readAtomHeader(rar)) == null)
					break AtomLoop;
				if (child.isType(Base64.substring("", -8 - 26)))
				{
					// The version byte is read but every entry is read as three 4-byte fields:
					// duration, media time and rate.
					rar.read(baByte, 0, 1);
					int version = baByte[0] & 0xFF;
					rar.read(baByte, 0, 3);
					int ba3 = BufferUtils.byteArrayToInt(baByte, 0, 3);
					rar.read(baByte, 0, 4);
					int hTrakEle = BufferUtils.byteArrayToInt(baByte, 0, 4);
					for (int j = 0; j < hTrakEle; ++j)
					{
						QTEditListEntry entry = new QTEditListEntry();
						rar.read(baByte, 0, 4);
						entry.trackDuration = BufferUtils.byteArrayToLong(baByte, 0, 4);
						rar.read(baByte, 0, 4);
						// Media time is read as a signed int, so a stored value of all ones
						// becomes -1.
						entry.mediaTime = BufferUtils.byteArrayToInt(baByte, 0, 4);
						rar.read(baByte, 0, 4);
						// The rate is 16.16 fixed point. For example, 0x00010000 / 65536.0 gives
						// 1.0 and 0x00008000 gives 0.5.
						entry.mediaRate = (double) BufferUtils.byteArrayToInt(baByte, 0, 4) / 65536.0;
						trakAtom.addEditListEntry(entry);
					}
				}
				else
				{
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				atomOffset = child.getSize();
				if (atomOffset <= 0L)
				{
					throw new Exception(Base64.substring("", 7 + 66) + atomOffset);
				}
				i += atomOffset;
			}
			return atomOnele;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			rar.seek(initOffset);
			QTUtils.skipBytesLong(rar, atom.getDataSize());
		}
	}

	/**
	 * Reads the track header fields at fixed positions and, in finally, re-seeks to the data start
	 * and skips the data size, so the caller's loop stays aligned even if a read throws.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader rar, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtomtkhd atomOnele = null;
		long i = rar.getFilePointer();
		try
		{
			atomOnele = new QTAtomtkhd(atom);
			byte[] baByte = new byte[4];
			byte[] baBytes = new byte[8];
			long size = atom.getDataSize();
			long offset = 0L;
			// offset starts at 0, so the fields are read only when the data size is positive;
			// otherwise the header object is returned with nothing set.
			if (offset < size)
			{
				rar.read(baByte, 0, 1);
				int version = baByte[0] & 0xFF;
				rar.read(baByte, 0, 3);
				int ba3 = BufferUtils.byteArrayToInt(baByte, 0, 3);
				atomOnele.setFlags(ba3);
				// Version 1 and above store creation and modification times as 8 bytes and the
				// duration as 8 bytes; version 0 uses 4 bytes each. In both layouts 4 bytes
				// between the track ID and the duration are skipped.
				if (version > 0)
				{
					rar.read(baBytes, 0, 8);
					atomOnele.setCreationTime(BufferUtils.byteArrayToLong(baBytes, 0, 8));
					rar.read(baBytes, 0, 8);
					atomOnele.setModificationTime(BufferUtils.byteArrayToLong(baBytes, 0, 8));
					rar.read(baByte, 0, 4);
					atomOnele.setTrackId(BufferUtils.byteArrayToLong(baByte, 0, 4));
					offset = rar.getFilePointer();
					rar.seek(offset + 4L);
					rar.read(baBytes, 0, 8);
					atomOnele.setDuration(BufferUtils.byteArrayToLong(baBytes, 0, 8));
				}
				else
				{
					rar.read(baByte, 0, 4);
					atomOnele.setCreationTime(BufferUtils.byteArrayToLong(baByte, 0, 4));
					rar.read(baByte, 0, 4);
					atomOnele.setModificationTime(BufferUtils.byteArrayToLong(baByte, 0, 4));
					rar.read(baByte, 0, 4);
					atomOnele.setTrackId(BufferUtils.byteArrayToLong(baByte, 0, 4));
					offset = rar.getFilePointer();
					rar.seek(offset + 4L);
					rar.read(baByte, 0, 4);
					atomOnele.setDuration(BufferUtils.byteArrayToLong(baByte, 0, 4));
				}
				offset = rar.getFilePointer();
				// Skips 8 bytes after the duration to reach layer, alternate group and volume,
				// which are 2 bytes each.
				rar.seek(offset + 8L);
				rar.read(baByte, 0, 2);
				int layer = BufferUtils.byteArrayToInt(baByte, 0, 2);
				atomOnele.setLayer(layer);
				rar.read(baByte, 0, 2);
				int alternateGroup = BufferUtils.byteArrayToInt(baByte, 0, 2);
				atomOnele.setAlternateGroup(alternateGroup);
				rar.read(baByte, 0, 2);
				int volume = BufferUtils.byteArrayToInt(baByte, 0, 2);
				atomOnele.setVolume(volume);
				offset = rar.getFilePointer();
				// Skips 2 bytes and then 36 more, which brings the reader to the width and height
				// fields.
				rar.seek(offset + 2L);
				offset = rar.getFilePointer();
				rar.seek(offset + 36L);
				rar.read(baByte, 0, 4);
				// Width and height are 16.16 fixed point, and the shift keeps the integer part.
				// For example, 0x05000000 >> 16 = 1280.
				long width = BufferUtils.byteArrayToLong(baByte, 0, 4) >> 16;
				atomOnele.setTrackWidth(width);
				rar.read(baByte, 0, 4);
				long height = BufferUtils.byteArrayToLong(baByte, 0, 4) >> 16;
				atomOnele.setTrackHeight(height);
			}
			return atomOnele;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// i holds the data start captured before the try, not a loop counter.
			rar.seek(i);
			QTUtils.skipBytesLong(rar, atom.getDataSize());
		}
	}

	/**
	 * Collects media-level values from three children: timescale, duration and language from the
	 * first, a four-byte subtype from the second, and the nested atom parsed by parseAtomminf from
	 * the third. Other children are skipped.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader rar, QTAtom atom, QTParseContext context) throws Exception
	{
		long atomOffset = 0L;
		try
		{
			QTAtommdia atomOnele = new QTAtommdia(atom);
			byte[] baByte = new byte[4];
			long size = atom.getDataSize();
			long i = 0L;
			AtomLoop: while (i < size)
			{
				QTAtom child;
				if ((child = QTUtils.readAtomHeader(rar)) == null)
					break AtomLoop;
				long startPos;
				if (child.isType(FileChunk.regionMatches(11 - -43, "")))
				{
					startPos = rar.getFilePointer();
					// One version byte and three flag bytes come first; version 1 then has two
					// 8-byte times to skip, while other versions have two 4-byte times.
					rar.read(baByte, 0, 1);
					int version = baByte[0] & 0xFF;
					long offset = rar.getFilePointer();
					rar.seek(offset + 3L);
					if (version == 1)
					{
						offset = rar.getFilePointer();
						rar.seek(offset + 16L);
					}
					else
					{
						offset = rar.getFilePointer();
						rar.seek(offset + 8L);
					}
					rar.read(baByte, 0, 4);
					// The timescale is 4 bytes in both versions; the duration after it is 8 bytes
					// in version 1 and 4 bytes otherwise.
					long timescale = BufferUtils.byteArrayToLong(baByte, 0, 4);
					long duration = 0L;
					if (version == 1)
					{
						byte[] baBytes = new byte[8];
						rar.read(baBytes, 0, 8);
						duration = BufferUtils.byteArrayToLong(baBytes, 0, 8);
					}
					else
					{
						rar.read(baByte, 0, 4);
						duration = BufferUtils.byteArrayToLong(baByte, 0, 4);
					}
					atomOnele.setTimescale(timescale);
					atomOnele.setDuration(duration);
					rar.read(baByte, 0, 2);
					int language = BufferUtils.byteArrayToInt(baByte, 0, 2);
					atomOnele.setLanguage(language);
					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				else if (child.isType(FileChunk.regionMatches(200 / 37, "")))
				{
					startPos = rar.getFilePointer();
					long offset = rar.getFilePointer();
					// 8 bytes are skipped before the 4-byte subtype string that is stored on the
					// media atom.
					rar.seek(offset + 8L);
					rar.read(baByte, 0, 4);
					String subType = new String(baByte, FileChunk.regionMatches(-49 - -13, ""));
					atomOnele.setSubType(subType);
					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				else if (child.isType(FileChunk.regionMatches(1189 / 235, "")))
				{
					atomOnele.setMinfAtom(QTUtils.parseAtomminf(rar, child, context));
				}
				else
				{
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				atomOffset = child.getSize();
				if (atomOffset <= 0L)
				{
					throw new Exception(FileChunk.regionMatches(91 + 43, "") + atomOffset);
				}
				i += atomOffset;
			}
			return atomOnele;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Runs two passes over the same children. The first pass sets a minf type from whichever
	 * marker child it finds. The second pass parses the sample-table child with that type. The
	 * type has to be known first because parseAtomstbl decodes sample descriptions differently per
	 * type, and the marker child may come after the table.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader rar, QTAtom atom, QTParseContext context) throws Exception
	{
		try
		{
			QTAtomminf atomOnele = new QTAtomminf(atom);
			long initOffset = rar.getFilePointer();
			long atomOffset = 0L;
			long size = atom.getDataSize();
			long i = 0L;
			while (i < size)
			{
				// When several marker types are present, the last one in file order wins. Every
				// child, matched or not, is skipped by its data size.
				QTAtom child = QTUtils.readAtomHeader(rar);
				if (child.isType(FileChunk.regionMatches(31 * 35, "")))
				{
					atomOnele.setMinfType(FileChunk.regionMatches(29 * 45, ""));
				}
				else if (child.isType(Base64.substring("", 112 + 92)))
				{
					atomOnele.setMinfType(FileChunk.regionMatches(40 - 29, ""));
				}
				else if (child.isType(FileChunk.regionMatches(-27 - -26, "")))
				{
					atomOnele.setMinfType(Base64.substring("", 2));
				}
				else if (child.isType(Base64.substring("", 5 * 63)))
				{
					atomOnele.setMinfType(FileChunk.regionMatches(48 - -3, ""));
				}
				else if (child.isType(FileChunk.regionMatches(1456 / 238, "")))
				{
					atomOnele.setMinfType(FileChunk.regionMatches(586 / 122, ""));
				}
				QTUtils.skipBytesLong(rar, child.getDataSize());
				atomOffset = child.getSize();
				if (atomOffset <= 0L)
				{
					throw new Exception(Base64.substring("", 26 - 14) + atomOffset);
				}
				i += atomOffset;
			}
			// Rewinding to the first child lets the second pass read the same headers again.
			rar.seek(initOffset);
			i = 0L;
			AtomLoop: while (i < size)
			{
				QTAtom child;
				if ((child = QTUtils.readAtomHeader(rar)) == null)
					break AtomLoop;
				if (child.isType(Base64.substring("", 83 + 10)))
				{
					atomOnele.setStblAtom(QTUtils.parseAtomstbl(rar, child, atomOnele.getMinfType(), context));
				}
				else
				{
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				atomOffset = child.getSize();
				if (atomOffset <= 0L)
				{
					throw new Exception(Base64.substring("", 23 + 126) + atomOffset);
				}
				i += atomOffset;
			}
			return atomOnele;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Loads the track's sample tables into int or long buffers, reads per-entry sample-description
	 * fields, and reads composition offsets. Most table children share one pattern: skip 4 bytes
	 * of version and flags, read a 4-byte entry count, check the byte size, then either read the
	 * table into memory or build a buffer on the context's index reader. Each child ends by
	 * seeking to its data start and skipping its data size.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader rar, QTAtom atom, String minfType, QTParseContext context) throws Exception
	{
		try
		{
			QTAtomstbl atomOnele = new QTAtomstbl(atom);
			byte[] baByte = new byte[4];
			byte[] baBytes = new byte[8];
			long size = atom.getDataSize();
			long atomOffset = 0L;
			long i = 0L;
			AtomLoop: while (i < size)
			{
				QTAtom child;
				if ((child = QTUtils.readAtomHeader(rar)) == null)
					break AtomLoop;
				long startPos;
				long offset;
				if (child.isType(Base64.substring("", 55 * 37)))
				{
					startPos = rar.getFilePointer();
					offset = rar.getFilePointer();
					rar.seek(offset + 4L);
					rar.read(baByte, 0, 4);
					// An entry count of 0 or less leaves the table unset.
					int hTrakEle = BufferUtils.byteArrayToInt(baByte);
					if (hTrakEle > 0)
					{
						int entrySize = 8;
						int byteSize = hTrakEle * entrySize;
						// The size check rejects int overflow and tables larger than the whole
						// parent. For example, 300000000 entries × 8 bytes wraps to a negative
						// number and is rejected.
						if (byteSize < 0 || byteSize > atom.getDataSize())
						{
							throw new Exception(FileChunk.regionMatches(79 - 12, "") + child + Base64.substring("", 13 * 17) + byteSize + ""
									+ atom.getDataSize());
						}
						byte[] baBytesFT = null;
						IFastIntBuffer fastIntDirect = null;
						IRandomAccessReader t2RAR = context.getIndexFilePtr();
						int t2Size = context.getIndexBufferSize();
						// A table larger than the index buffer size is not read into memory when
						// an index reader exists. The buffer is instead given that reader and the
						// table's file position, so small tables stay in memory and large ones use
						// the index reader.
						if (t2RAR != null && byteSize > t2Size)
						{
							FastIntBuffer fastIBuffer = new FastIntBuffer();
							fastIBuffer.setEntrySize(entrySize);
							fastIBuffer.setDataSize(entrySize / 2);
							fastIBuffer.setBufferSize(t2Size);
							fastIBuffer.setRandomAccessReader(t2RAR);
							fastIBuffer.setRandomAccessReaderStartPos(rar.getFilePointer());
							fastIBuffer.setTotalSize(byteSize);

							fastIBuffer.allocateBuffer();
							// Each buffer built on the index reader increments the context's
							// reference count.
							context.incIndexRefCount();
							fastIntDirect = fastIBuffer;
						}
						else
						{
							fastIntDirect = new FastIntDirect();
							fastIntDirect.setEntrySize(entrySize);
							fastIntDirect.setDataSize(entrySize / 2);
							baBytesFT = new byte[byteSize];
							rar.read(baBytesFT, 0, baBytesFT.length);
							fastIntDirect.setData(baBytesFT);
						}
						atomOnele.setTimeToSample(fastIntDirect);
					}
					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				else if (child.isType(Base64.substring("", 96 + 92)))
				{
					startPos = rar.getFilePointer();
					offset = rar.getFilePointer();
					rar.seek(offset + 4L);
					rar.read(baByte, 0, 4);
					int hTrakEle = BufferUtils.byteArrayToInt(baByte);
					if (hTrakEle == 0)
					{
						// A count of 0 is replaced by one derived from the payload. For example, a
						// data size of 48 gives (48 - 8) / 4 = 10 entries of 4 bytes.
						hTrakEle = (int) ((child.getDataSize() - 8L) / 4L);
					}
					if (hTrakEle > 0)
					{
						int entrySize = 4;
						int byteSize = hTrakEle * entrySize;
						byte[] baBytesFT = null;
						IFastLongBuffer fastLongDirect = null;
						IRandomAccessReader t2RAR = context.getIndexFilePtr();
						int t2Size = context.getIndexBufferSize();
						if (byteSize < 0 || byteSize > atom.getDataSize())
						{
							throw new Exception(Base64.substring("", 340 / 69) + child + FileChunk.regionMatches(262 / 43, "") + byteSize + ""
									+ atom.getDataSize());
						}
						if (t2RAR != null && byteSize > t2Size)
						{
							FastLongBuffer fastIBuffer = new FastLongBuffer();
							fastIBuffer.setEntrySize(entrySize);
							fastIBuffer.setDataSize(entrySize);
							fastIBuffer.setBufferSize(t2Size);
							fastIBuffer.setRandomAccessReader(t2RAR);
							fastIBuffer.setRandomAccessReaderStartPos(rar.getFilePointer());
							fastIBuffer.setTotalSize(byteSize);
							fastIBuffer.allocateBuffer();
							// Of all the buffers built on the index reader in this class, only
							// this one also calls generateIndex after allocation.
							fastIBuffer.generateIndex();
							context.incIndexRefCount();
							fastLongDirect = fastIBuffer;
						}
						else
						{
							fastLongDirect = new FastLongDirect();
							fastLongDirect.setEntrySize(entrySize);
							fastLongDirect.setDataSize(entrySize);
							baBytesFT = new byte[byteSize];
							rar.read(baBytesFT, 0, baBytesFT.length);
							fastLongDirect.setData(baBytesFT);
						}
						atomOnele.setSyncSamples(fastLongDirect);
					}

					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				else if (child.isType(Base64.substring("", 48 + 70)))
				{
					startPos = rar.getFilePointer();
					offset = rar.getFilePointer();
					rar.seek(offset + 4L);
					rar.read(baByte, 0, 4);
					int hTrakEle = BufferUtils.byteArrayToInt(baByte);
					byte[] baBytesFT = null;
					IFastIntBuffer fastIntDirect = null;
					if (hTrakEle > 0)
					{
						// Each entry is 12 bytes read as three 4-byte values.
						int entrySize = 12;
						int byteSize = hTrakEle * entrySize;
						IRandomAccessReader t2RAR = context.getIndexFilePtr();
						int t2Size = context.getIndexBufferSize();
						if (byteSize < 0 || byteSize > atom.getDataSize())
						{
							throw new Exception(FileChunk.regionMatches(57 * 51, "") + child + FileChunk.regionMatches(307 / 100, "") + byteSize + ""
									+ atom.getDataSize());
						}
						if (t2RAR != null && byteSize > t2Size)
						{
							FastIntBuffer fastIBuffer = new FastIntBuffer();
							fastIBuffer.setEntrySize(entrySize);
							fastIBuffer.setDataSize(entrySize / 3);
							fastIBuffer.setBufferSize(t2Size);
							fastIBuffer.setRandomAccessReader(t2RAR);
							fastIBuffer.setRandomAccessReaderStartPos(rar.getFilePointer());
							fastIBuffer.setTotalSize(byteSize);
							fastIBuffer.allocateBuffer();
							context.incIndexRefCount();
							fastIntDirect = fastIBuffer;
						}
						else
						{
							fastIntDirect = new FastIntDirect();
							fastIntDirect.setEntrySize(entrySize);
							fastIntDirect.setDataSize(entrySize / 3);
							baBytesFT = new byte[byteSize];
							rar.read(baBytesFT, 0, baBytesFT.length);
							fastIntDirect.setData(baBytesFT);
						}
						atomOnele.setSampleToChunk(fastIntDirect);
					}

					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				else if (child.isType(FileChunk.regionMatches(23 * 7, "")))
				{
					startPos = rar.getFilePointer();
					offset = rar.getFilePointer();
					rar.seek(offset + 4L);
					rar.read(baByte, 0, 4);
					int hTrakEle = BufferUtils.byteArrayToInt(baByte);
					// A non-zero first value is a single size shared by every sample; only a zero
					// is followed by a count and a table of 4-byte per-sample sizes.
					if (hTrakEle != 0)
					{
						atomOnele.setSampleSize(hTrakEle);
					}
					else
					{
						rar.read(baByte, 0, 4);
						hTrakEle = BufferUtils.byteArrayToInt(baByte);
						int entrySize = 4;
						int byteSize = hTrakEle * entrySize;
						if (byteSize < 0 || byteSize > atom.getDataSize())
						{
							throw new Exception(Base64.substring("", 97 - 91) + child + Base64.substring("", 6 - 4) + byteSize
									+ "" + atom.getDataSize());
						}
						if (hTrakEle > 0)
						{
							byte[] baBytesFT = null;
							IFastIntBuffer fastIntDirect = null;
							IRandomAccessReader t2RAR = context.getIndexFilePtr();
							int t2Size = context.getIndexBufferSize();
							if (t2RAR != null && byteSize > t2Size)
							{
								FastIntBuffer fastIBuffer = new FastIntBuffer();
								fastIBuffer.setEntrySize(entrySize);
								fastIBuffer.setDataSize(entrySize);
								fastIBuffer.setBufferSize(t2Size);
								fastIBuffer.setRandomAccessReader(t2RAR);
								fastIBuffer.setRandomAccessReaderStartPos(rar.getFilePointer());
								fastIBuffer.setTotalSize(byteSize);
								fastIBuffer.allocateBuffer();
								context.incIndexRefCount();
								fastIntDirect = fastIBuffer;
							}
							else
							{
								fastIntDirect = new FastIntDirect();
								fastIntDirect.setEntrySize(entrySize);
								fastIntDirect.setDataSize(entrySize);
								baBytesFT = new byte[byteSize];
								rar.read(baBytesFT, 0, baBytesFT.length);
								fastIntDirect.setData(baBytesFT);
							}
							atomOnele.setSampleSizes(fastIntDirect);
						}
					}
					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				else if (child.isType(FileChunk.regionMatches(102 + 76, ""))
						|| child.isType(Base64.substring("", 1124 / 221)))
				{
					startPos = rar.getFilePointer();
					offset = rar.getFilePointer();
					rar.seek(offset + 4L);
					rar.read(baByte, 0, 4);
					int hTrakEle = BufferUtils.byteArrayToInt(baByte);
					// Entries are 8 bytes when the child matches the type tested on this line and
					// 4 bytes otherwise; both widths go into the same long buffer.
					int entrySize = child.isType(Base64.substring("", 32 + 46)) ? 8 : 4;
					if (hTrakEle > 0)
					{
						byte[] baBytesFT = null;
						int byteSize = hTrakEle * entrySize;
						IRandomAccessReader t2RAR = context.getIndexFilePtr();
						IFastLongBuffer fastLongDirect = null;
						int t2Size = context.getIndexBufferSize();
						if (byteSize < 0 || byteSize > atom.getDataSize())
						{
							throw new Exception(Base64.substring("", 37 * 43) + child + Base64.substring("", 454 / 69) + byteSize + ""
									+ atom.getDataSize());
						}
						if (t2RAR != null && byteSize > t2Size)
						{
							FastLongBuffer fastIBuffer = new FastLongBuffer();
							fastIBuffer.setEntrySize(entrySize);
							fastIBuffer.setDataSize(entrySize);
							fastIBuffer.setBufferSize(t2Size);
							fastIBuffer.setRandomAccessReader(t2RAR);
							fastIBuffer.setRandomAccessReaderStartPos(rar.getFilePointer());
							fastIBuffer.setTotalSize(byteSize);
							fastIBuffer.allocateBuffer();
							context.incIndexRefCount();
							fastLongDirect = fastIBuffer;
						}
						else
						{
							fastLongDirect = new FastLongDirect();
							fastLongDirect.setEntrySize(entrySize);
							fastLongDirect.setDataSize(entrySize);
							baBytesFT = new byte[byteSize];
							rar.read(baBytesFT, 0, baBytesFT.length);
							fastLongDirect.setData(baBytesFT);
						}
						atomOnele.setChunkOffsets(fastLongDirect);
					}

					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				else if (child.isType(Base64.substring("", 555 / 92)))
				{
					startPos = rar.getFilePointer();
					offset = rar.getFilePointer();
					rar.seek(offset + 4L);
					rar.read(baByte, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(baByte);
					// Walks each sample description entry. The first 8 bytes give its length and
					// data type. The fields after that depend on minfType, which is one of two
					// layouts here. The reader always ends at the entry's end, initOffset +
					// entryLength - 8.
					for (int j = 0; j < entryCount; ++j)
					{
						String dataType = null;
						int oleOffset = 0;
						rar.read(baByte, 0, 4);
						oleOffset += 4;
						int entryLength = BufferUtils.byteArrayToInt(baByte);
						rar.read(baByte, 0, 4);
						oleOffset += 4;
						dataType = new String(baByte, FileChunk.regionMatches(82 - 26, ""));
						atomOnele.addDataType(dataType);
						long initOffset = rar.getFilePointer();
						AVCCData avcc = null;
						ESDSData esds = null;
						// leaving this block early skips the trailing warning
						EntryParse: if (minfType.equals(FileChunk.regionMatches(49 * 11, "")))
						{
							// Fixed visual layout: skip 24 bytes, read 2-byte width and height,
							// two 16.16 resolutions, skip 4, read a 2-byte frame count, then skip
							// 36 bytes to reach the child atoms. oleOffset counts the entry bytes
							// consumed.
							offset = rar.getFilePointer();
							rar.seek(offset + 24L);
							oleOffset += 24;
							rar.read(baByte, 0, 2);
							oleOffset += 2;
							int width = BufferUtils.byteArrayToInt(baByte, 0, 2);
							rar.read(baByte, 0, 2);
							oleOffset += 2;
							int height = BufferUtils.byteArrayToInt(baByte, 0, 2);
							rar.read(baByte, 0, 4);
							oleOffset += 4;
							// The shift keeps the integer part of the 16.16 value. For example,
							// 0x00480000 gives 72.
							int horizResBias = BufferUtils.byteArrayToInt(baByte, 0, 4) >> 16;
							rar.read(baByte, 0, 4);
							oleOffset += 4;
							int vertResBias = BufferUtils.byteArrayToInt(baByte, 0, 4) >> 16;
							offset = rar.getFilePointer();
							rar.seek(offset + 4L);
							oleOffset += 4;
							rar.read(baByte, 0, 2);
							oleOffset += 2;
							int ccount = BufferUtils.byteArrayToInt(baByte, 0, 2);
							atomOnele.setFrameWidth(width);
							atomOnele.setFrameHeight(height);
							atomOnele.setDisplayWidth(width);
							atomOnele.setDisplayHeight(height);
							atomOnele.setHorizontalResolution(horizResBias);
							atomOnele.setVerticalResolution(vertResBias);
							atomOnele.setFramesPerSample(ccount);

							offset = rar.getFilePointer();
							rar.seek(offset + 32L);
							oleOffset += 32;
							offset = rar.getFilePointer();
							rar.seek(offset + 4L);
							oleOffset += 4;
							int oleCount = 0;
							int oleSize;
							String oleName;
							do
							{
								// Fewer than 8 bytes left in the entry cannot hold another child
								// header.
								if (entryLength - oleOffset < 8)
								{
									break EntryParse;
								}
								rar.read(baByte, 0, 4);
								oleOffset += 4;
								oleSize = BufferUtils.byteArrayToInt(baByte);
								rar.read(baByte, 0, 4);
								oleOffset += 4;
								oleName = new String(baByte, Base64.substring("", 111 + 113));
								offset = rar.getFilePointer();
								++oleCount;
								// The warning fires once, on the hundredth child of a single
								// entry, and parsing continues after it.
								if (oleCount == 100)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.substring("", 5 * 13) + rar.getPath() + FileChunk.regionMatches(6 - -49, "") + oleName + ""
											+ oleCount + Base64.substring("", 1614 / 254) + minfType);
								}
								if (oleName.equals(FileChunk.regionMatches(35 * 9, "")))
								{
									long avccoffset = rar.getFilePointer();
									if (oleSize < 0 || oleSize > atom.getDataSize())
									{
										throw new Exception(Base64.substring("", 3 - 53) + oleName + Base64.substring("", 86 + 80) + oleSize
												+ "" + atom.getDataSize());
									}
									// The full child payload is kept. The reader then re-seeks to
									// 1 byte past its start to read the profile, compatibility and
									// level bytes.
									byte[] avccBytes = new byte[oleSize - 8];
									rar.read(avccBytes, 0, oleSize - 8);
									rar.seek(avccoffset + 1L);
									rar.read(baByte, 0, 1);
									int avcProfile = BufferUtils.byteArrayToInt(baByte, 0, 1);
									rar.read(baByte, 0, 1);
									int avcProfileCompat = BufferUtils.byteArrayToInt(baByte, 0, 1);
									rar.read(baByte, 0, 1);
									int avcLevel = BufferUtils.byteArrayToInt(baByte, 0, 1);
									avcc = new AVCCData();
									avcc.setAvccBytes(avccBytes);
									avcc.setAvcLevel(avcLevel);
									avcc.setAvcProfile(avcProfile);
									avcc.setAvcProfileCompat(avcProfileCompat);
									// Values from the decoded configuration replace the header's
									// values only when positive; a decode failure leaves the
									// values read from the entry's fixed fields.
									try
									{
										if (avccBytes != null)
										{
											H264CodecConfigInfo info = H264Utils.decodeAVCC(avccBytes, 0);
											if (info != null)
											{
												if (info.frameRate > 0.0)
												{
													atomOnele.setFrameRate(info.frameRate);
												}

												if (info.displayWidth > 0 && info.displayHeight > 0)
												{
													atomOnele.setDisplayWidth(info.displayWidth);
													atomOnele.setDisplayHeight(info.displayHeight);
												}

											}
										}
									}
									catch (Exception e)
									{

									}
								}
								else if (oleName.equals(FileChunk.regionMatches(306 / 69, "")))
								{
									// A QTAtom is built for the child with an 8-byte header
									// starting 8 bytes back, so that parseAtomsinf can walk it
									// like any other atom.
									QTAtom sinfAtom = new QTAtom(oleName, rar.getFilePointer() - 8L, oleSize, 8L);
									QTAtomsinf sinfEw = QTUtils.parseAtomsinf(rar, sinfAtom, minfType, context);
									atomOnele.setSinfAtom(sinfEw);
								}
								// offset is the position after the child header, so this lands on
								// the next child whatever the branch read. A child of size 8 or
								// less ends the loop through the while condition.
								rar.seek(offset + oleSize - 8L);
								oleOffset += oleSize - 8;
							}
							while (oleSize - 8 > 0);
							WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.substring("", 415 / 73) + rar.getPath() + FileChunk.regionMatches(36 - -32, "") + minfType + ""
									+ oleName);
						}
						else if (minfType.equals(FileChunk.regionMatches(15 + 104, "")))
						{
							// Fixed sound layout: skip 8 bytes, read a 2-byte version, skip 6,
							// then read 2-byte channels, bits, compression ID and packet size, and
							// a 4-byte sample rate.
							offset = rar.getFilePointer();
							rar.seek(offset + 8L);
							oleOffset += 8;
							rar.read(baByte, 0, 2);
							oleOffset += 2;
							int soundVersion = BufferUtils.byteArrayToInt(baByte, 0, 2);
							offset = rar.getFilePointer();
							rar.seek(offset + 6L);
							oleOffset += 6;
							rar.read(baByte, 0, 2);
							oleOffset += 2;
							int soundChannels = BufferUtils.byteArrayToInt(baByte, 0, 2);
							rar.read(baByte, 0, 2);
							oleOffset += 2;
							int soundBits = BufferUtils.byteArrayToInt(baByte, 0, 2);
							rar.read(baByte, 0, 2);
							oleOffset += 2;
							int soundCompId = BufferUtils.byteArrayToInt(baByte, 0, 2);
							rar.read(baByte, 0, 2);
							oleOffset += 2;
							int soundPacketSize = BufferUtils.byteArrayToInt(baByte, 0, 2);
							rar.read(baByte, 0, 4);
							oleOffset += 4;
							int soundSampleRate = BufferUtils.byteArrayToInt(baByte, 0, 4);
							// Version 1 adds 16 bytes that are skipped.
							if (soundVersion == 1)
							{
								offset = rar.getFilePointer();
								rar.seek(offset + 16L);
								oleOffset += 16;
							}
							else if (soundVersion == 2)
							{
								// Version 2 adds a 36-byte block. The channel count in it replaces
								// the earlier one, and the rest is skipped. After 4 + 8 + 4 = 16
								// bytes, 36 - 16 = 20 bytes remain.
								int dataOffset = 0;
								int dataSize = 36;
								offset = rar.getFilePointer();
								rar.seek(offset + 4L);
								dataOffset += 4;
								oleOffset += 4;
								rar.read(baBytes, 0, 8);
								dataOffset += 8;
								oleOffset += 8;
								double soundUserRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(baBytes, 0, 8));
								rar.read(baByte, 0, 4);
								dataOffset += 4;
								oleOffset += 4;
								soundChannels = BufferUtils.byteArrayToInt(baByte, 0, 4);
								offset = rar.getFilePointer();
								rar.seek(offset + dataSize - dataOffset);
								oleOffset += dataSize - dataOffset;
							}
							atomOnele.setAudioChannels(soundChannels);
							int oleCount = 0;
							int oleSize;
							String oleName;
							do
							{
								if (entryLength - oleOffset < 8)
								{
									break EntryParse;
								}
								rar.read(baByte, 0, 4);
								oleOffset += 4;
								oleSize = BufferUtils.byteArrayToInt(baByte);
								rar.read(baByte, 0, 4);
								oleOffset += 4;
								oleName = new String(baByte, FileChunk.regionMatches(61 * 17, ""));
								offset = rar.getFilePointer();
								++oleCount;
								if (oleCount == 100)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.substring("", 667 / 145) + rar.getPath()
											+ Base64.substring("", 858 / 237) + oleName + "" + oleCount + Base64.substring("", -37 - 49) + minfType);
								}
								if (oleName.equals(Base64.substring("", 765 / 149)))
								{
									esds = MP4Utils.parseESDSData(rar);
								}
								else if (oleName.equals(Base64.substring("", -6 - 10)))
								{
									// This child wraps other atoms, which are scanned for the one
									// handed to parseESDSData. The scan stops when fewer than 8
									// bytes remain or a nested size is 8 or less.
									int esdsOffset = 0;
									int esdsSize;
									do
									{
										if (oleSize - esdsOffset < 8)
										{
											break;
										}
										rar.read(baByte, 0, 4);
										esdsOffset += 4;
										esdsSize = BufferUtils.byteArrayToInt(baByte);
										rar.read(baByte, 0, 4);
										esdsOffset += 4;
										String esdsName = new String(baByte, Base64.substring("", 52 - 47));
										long initOffset1 = rar.getFilePointer();
										if (esdsName.equals(FileChunk.regionMatches(79 - 55, "")))
										{
											esds = MP4Utils.parseESDSData(rar);
										}
										rar.seek(initOffset1 + esdsSize - 8L);
										esdsOffset += esdsSize - 8;
									}
									while (esdsSize - 8 > 0);
								}
								else if (oleName.equals(Base64.substring("", 8 - 56)))
								{
									QTAtom sinfAtom = new QTAtom(oleName, rar.getFilePointer() - 8L, oleSize, 8L);
									QTAtomsinf sinfEw = QTUtils.parseAtomsinf(rar, sinfAtom, minfType, context);
									atomOnele.setSinfAtom(sinfEw);
								}
								rar.seek(offset + oleSize - 8L);
								oleOffset += oleSize - 8;
							}
							while (oleSize - 8 > 0);
							WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.regionMatches(41 * 3, "") + rar.getPath() + FileChunk.regionMatches(284 / 84, "") + minfType + ""
									+ oleName);
						}
						// The parsed data is added for the matching type even when no matching
						// child was found, so null can be added.
						if (minfType.equals(FileChunk.regionMatches(-1 - 12, "")))
						{
							atomOnele.addAVCCData(avcc);
						}
						if (minfType.equals(FileChunk.regionMatches(218 / 59, "")))
						{
							atomOnele.addESDSData(esds);
						}
						rar.seek(initOffset + entryLength - 8L);
						// An entry length of 8 or less would not move the reader forward, so the
						// remaining entries are abandoned after a warning.
						if (entryLength - 8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.regionMatches(1383 / 228, "") + rar.getPath() + Base64.substring("", 807 / 142));
							break;
						}
					}
					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				else if (child.isType(Base64.substring("", 1028 / 252)))
				{
					startPos = rar.getFilePointer();
					// The table is taken as the whole payload minus 8 bytes of version, flags and
					// count, in 8-byte entries of two 4-byte values.
					int byteSize = (int) child.getDataSize() - 8;
					if (byteSize < 0 || byteSize > atom.getDataSize())
					{
						throw new Exception(Base64.substring("", 32 - -62) + child + Base64.substring("", -52 - 7) + byteSize + ""
								+ atom.getDataSize());
					}
					rar.seek(startPos + 8L);
					byte[] baBytesFT = new byte[byteSize];
					rar.read(baBytesFT, 0, baBytesFT.length);
					FastIntDirect fastIntDirect = new FastIntDirect();
					fastIntDirect.setData(baBytesFT);
					fastIntDirect.setEntrySize(8);
					fastIntDirect.setDataSize(4);
					atomOnele.setCttsValues(fastIntDirect);
					rar.seek(startPos);
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				else
				{
					QTUtils.skipBytesLong(rar, child.getDataSize());
				}
				atomOffset = child.getSize();
				if (atomOffset <= 0L)
				{
					throw new Exception(FileChunk.regionMatches(301 / 75, "") + atomOffset);
				}
				i += atomOffset;
			}
			return atomOnele;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Reads the children of a protection atom and fills a PlayReadyTrackInfo only when a data-type
	 * child or a matching UUID child supplies values. The info is set on the atom only when one of
	 * these created it. After each child the reader re-seeks to that child's start and skips its
	 * full size, so inner reads never shift the position.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader rar, QTAtom atom, String minfType, QTParseContext context) throws Exception
	{
		try
		{
			QTAtomsinf atomOnele = new QTAtomsinf(atom);
			long initOffset = rar.getFilePointer();
			long posDifference = 0L;
			long dataSize = atom.getDataSize();
			byte[] baByte = new byte[4];
			PlayReadyTrackInfo playReadyTrackInfo = null;
			AtomLoop: while (posDifference < dataSize)
			{
				long oleOffset = rar.getFilePointer();
				QTAtom child = QTUtils.readAtomHeader(rar);
				if (child == null)
					break AtomLoop;
				long oleSize = child.getSize();
				// A non-positive size would stop posDifference from growing, so it is rejected.
				if (oleSize <= 0L)
				{
					throw new Exception(Base64.substring("", 57 * 13) + oleSize);
				}
				if (child.isType(Base64.substring("", 1274 / 249)))
				{
					// Only data of 4 bytes or less is read; it fits the reusable 4-byte buffer and
					// becomes the data-type string.
					if (child.getDataSize() <= 4L)
					{
						rar.read(baByte, 0, (int) child.getDataSize());
						String dataType = null;
						try
						{
							dataType = new String(baByte, 0, (int) child.getDataSize());
						}
						catch (Exception e2)
						{
						}
						if (dataType != null)
						{
							if (playReadyTrackInfo == null)
							{
								playReadyTrackInfo = new PlayReadyTrackInfo();
							}
							playReadyTrackInfo.setDataType(dataType);
						}
					}
				}
				else if (child.isType(FileChunk.regionMatches(17 * 51, "")))
				{
					// skipped below with the other child atoms
				}
				else if (child.isType(Base64.substring("", 120 - 70)))
				{
					// Only the first header inside this child is examined; a null header ends the
					// whole loop.
					QTAtom child2 = QTUtils.readAtomHeader(rar);
					if (child2 == null)
						break;
					if (child2.isType(FileChunk.regionMatches(1396 / 228, "")))
					{
						byte[] tempUUID = new byte[16];
						rar.read(tempUUID, 0, 16);
						rar.read(baByte, 0, 4);
						// After the UUID and 4 bytes of version and flags come a 3-byte algorithm
						// ID, a 1-byte IV size and a 16-byte key ID.
						if (Arrays.equals(QTUtils.UUID_TRACKBOX, tempUUID))
						{
							rar.read(baByte, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(baByte, 0, 3);
							rar.read(baByte, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(baByte, 0, 1);
							byte[] keyID = new byte[QTUtils.PLAYREADY_KEYIDSIZE];
							rar.read(keyID, 0, keyID.length);
							if (playReadyTrackInfo == null)
							{
								playReadyTrackInfo = new PlayReadyTrackInfo();
							}
							playReadyTrackInfo.setAlgorithmID(algorithmID);
							playReadyTrackInfo.setIvSize(ivSize);
							playReadyTrackInfo.setKeyID(keyID);
						}
					}
				}
				// oleSize is the child's total size including its header, so seeking to its start
				// and skipping oleSize lands on the next sibling.
				posDifference += oleSize;
				rar.seek(oleOffset);
				QTUtils.skipBytesLong(rar, oleSize);
			}
			if (playReadyTrackInfo != null)
			{
				atomOnele.setPlayReadyTrackInfo(playReadyTrackInfo);
			}
			return atomOnele;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
}
