/*
 * Writes an atom-structured H.264/AAC/MP3 media file through a RandomAccessFile, and can reopen an
 * existing file so new samples are appended to it. Every atom goes through startAtom, which
 * reserves an 8-byte header, and stopAtom, which seeks back to fill in the size and type.
 * Container atoms keep their payload start on the context's stack between writeStartX and
 * writeStopX, so those calls must nest in LIFO order. For a new file the order is
 * writeNewFileHeader, then samples, then flush, then writeMOOVAtom. For an append, loadForAppend
 * copies the old MOOV atom into a temp file and parses it in the PARSETEMP_OPEN phase;
 * flushForAppend then reparses each copied TRAK in the PARSETEMP_CLOSE phase.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * Holds no state of its own: file positions, the open-atom stack, the track tables and the append
 * bookkeeping all live in the QTWriterContext and QTWriterContextTrack arguments.
 */
public class QTWriterUtils
{
	/**
	 * Phase run right after loadForAppend copies the old MOOV atom. In this phase the parsers read
	 * the movie and track headers, the handler, the STSD entries, the STTS entries and the STSC
	 * entries.
	 */
	public static final int PARSETEMP_OPEN = 0;
	/**
	 * Phase run from flushForAppend. In this phase the old STSS, STSZ, CTTS and chunk-offset
	 * tables are registered as blocks of each track.
	 */
	public static final int PARSETEMP_CLOSE = 1;
	/**
	 * Chunk size for copying the old MOOV atom into the temp file: 48 * 1024 = 49152 bytes per
	 * read.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 48 * 1024;

	/**
	 * Closes an atom opened by startAtom. atomStartOffset is the payload start, and the file
	 * pointer must sit at the payload end. The method rewrites the reserved header bytes, then
	 * puts the pointer back at the payload end so writing can continue after the atom. Failures
	 * are logged and not thrown.
	 */
	public static void stopAtom(RandomAccessFile raf, QTWriterContext ctx, String atomType, long atomStartOffset)
	{
		try
		{
			// This is the payload length only; the 8 header bytes come on top. Example: payload
			// start 108 and pointer 150 give size 42, so the stored size is 50.
			long size = raf.getFilePointer() - atomStartOffset;

			// Scratch buffer shared through the context; it must hold at least 16 bytes for the
			// large-size header.
			byte[] buffer = ctx.getWorkBuffer();

			// A total above 0xffffffff cannot fit a 32-bit size field. Such an atom needs the
			// 16-byte form: size field 1, then the type, then a 64-bit size.
			if ((size + 8) > 0xffffffffL)
			{
				// This seek lands 12 bytes before the payload start, on the type field of an
				// 8-byte atom expected directly before this atom's header. writeNewFileHeader
				// places the empty writeAtomWIDE atom there, before the MDAT header.
				raf.seek(raf.getFilePointer() - size - 16 + 4);
				byte[] tmpBuff = new byte[4];
				raf.read(tmpBuff, 0, tmpBuff.length);

				// Fallback value that stays in place if the charset decoding below throws.
				String sAtomType = FileChunk.regionMatches(25*59, "");
				try
				{
					sAtomType = new String(tmpBuff, Base64.substring("", 768/214));
				}
				catch (Exception e)
				{}

				// reset back
				raf.seek(raf.getFilePointer() - 8);
				
				// The preceding 8 bytes may be taken over only when their type is one of two
				// accepted values. Otherwise the reserved header stays zero, the pointer goes back
				// to the payload end (position - 16 + size + 16), and a warning is logged.
				if (!sAtomType.equals(Base64.substring("", 521/114)) && !sAtomType.equals(FileChunk.regionMatches(19*21, "")))
				{
					raf.seek(raf.getFilePointer() + size + 16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.regionMatches(1164/194, "") + ctx.getOutPath() + FileChunk.regionMatches(104-82, "") + sAtomType);
					return;
				}
				// The 16-byte header is written 8 bytes earlier than the reserved slot: size 1,
				// the type, then the 64-bit total size+16, which counts the absorbed bytes.
				// Example: a payload of 5,000,000,000 bytes is stored as 5,000,000,016.
				BufferUtils.intToByteArray(1, buffer, 0, 4);
				System.arraycopy(atomType.getBytes(), 0, buffer, 4, 4);
				BufferUtils.longToByteArray(size+16, buffer, 8, 8);
				raf.write(buffer, 0, 16);
				// After the 16-byte write the pointer is at the payload start, so skipping size
				// bytes returns it to the payload end.
				raf.seek(raf.getFilePointer() + size);
				return;
			}

			// reset back
			raf.seek(raf.getFilePointer() - size - 8);

			// The stored size includes the 8 header bytes. The int cast keeps all 32 bits, because
			// any larger total took the branch above.
			BufferUtils.intToByteArray((int) (size + 8), buffer, 0, 4);
			System.arraycopy(atomType.getBytes(), 0, buffer, 4, 4);
			raf.write(buffer, 0, 8);
			// Returns the pointer to the payload end so the caller keeps writing after this atom.
			raf.seek(raf.getFilePointer() + size);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 9*21) + ctx.getOutPath() + Base64.substring("", 49*59) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Writes 8 zero bytes as a placeholder header and returns the offset just after them, the
	 * payload start. Callers hand this value to stopAtom or push it on the context stack. On an
	 * I/O error it logs and returns 0.
	 */
	public static long startAtom(RandomAccessFile raf, QTWriterContext ctx)
	{
		long atomStartOffset = 0;
		try
		{
			raf.writeLong(0L); // reserve 64 bits for the size
			atomStartOffset = raf.getFilePointer();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 93+2) + ctx.getOutPath() + Base64.substring("", 545/164) + ex.toString());
			ex.printStackTrace();
		}
		return atomStartOffset;
	}

	/**
	 * Writes the FTYP atom: the context's major brand, its version as 4 bytes, then each
	 * compatible brand's bytes in order. Brands are written with getBytes and no padding, so their
	 * byte lengths set the atom layout.
	 */
	public static void writeAtomFTYP(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			long atomStart = startAtom(raf, ctx);
			raf.write(ctx.getMajorBrand().getBytes());
			raf.write(BufferUtils.intToByteArray(ctx.getMajorBrandVersion()));
			String[] compatibleBrands = ctx.getCompatibleBrands();
			for (int i = 0; i < compatibleBrands.length; i++)
				raf.write(compatibleBrands[i].getBytes());
			stopAtom(raf, ctx, Base64.substring("", 847/187), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 7+43) + ctx.getOutPath() + Base64.substring("", 49) + ex.toString());
		}
	}

	/**
	 * Writes an atom with an empty payload, 8 bytes in total. In writeNewFileHeader it sits
	 * directly before the MDAT header, where stopAtom's large-size path can absorb it.
	 */
	public static void writeAtomWIDE(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			long atomStart = startAtom(raf, ctx);
			stopAtom(raf, ctx, Base64.substring("", 48-14), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 601/100) + ctx.getOutPath() + Base64.substring("", 24+124) + ex.toString());
		}
	}

	/**
	 * Opens the MDAT atom and leaves it open. Its payload start is pushed on the context stack for
	 * writeStopMDAT and also stored as the MDAT location, where sample bytes begin.
	 */
	public static void writeStartMDAT(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			ctx.pushStartLoc(startAtom(raf, ctx));
			ctx.setMdatLocation(raf.getFilePointer());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(41-(-7), "") + ctx.getOutPath() + Base64.substring("", 89+78) + ex.toString());
		}
	}

	/**
	 * Used in append mode: rewrites the size of the old MDAT atom found by loadForAppend so it
	 * covers everything up to the current pointer, including samples written after truncation. The
	 * pointer is restored to its starting place at the end. With no recorded atom, only that seek
	 * happens.
	 */
	public static void writeAppendMDAT(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			long nowOffset = raf.getFilePointer();
			// Set by loadForAppend to the last MDAT atom its scan found in the old file.
			QTAtom mdatAppendAtom = ctx.getMdatAppendAtom();

			if (mdatAppendAtom != null)
			{
				// Full atom size, header included, since the QTAtom offset is the header start
				// (loadForAppend adds header and data size to it). Example: offset 40 and pointer
				// 1,000,040 give 1,000,000.
				long atomSize = nowOffset - mdatAppendAtom.getOffset();
				// A header longer than 8 bytes already carries a 64-bit size at offset+8, so only
				// that field is overwritten and no size limit applies.
				if(mdatAppendAtom.getHeaderSize() > 8)
				{
					// the original header already has a 64-bit size (16 byte header)
					raf.seek(mdatAppendAtom.getOffset() + 8);
					byte[] bsize = new byte[8];
					BufferUtils.longToByteArray(atomSize, bsize, 0, 8);
					raf.write(bsize);
				}
				else if(atomSize > 0xffffffffL)
				{
					// Growth past 0xffffffff needs the 16-byte form. As in stopAtom, the 4 bytes
					// just before the header are read as the type of an 8-byte atom that would be
					// taken over.
					raf.seek(mdatAppendAtom.getOffset() - 4);
					byte[] tmpBuff = new byte[4];
					raf.read(tmpBuff, 0, tmpBuff.length);

					String sAtomType = Base64.substring("", -40-36);
					try
					{
						sAtomType = new String(tmpBuff, FileChunk.regionMatches(-1+44, ""));
					}
					catch (Exception e)
					{}

					byte[] data = new byte[8 + 8];
					// reset back
					raf.seek(raf.getFilePointer() - 8);
					// On a type mismatch the header is not changed and only a warning is logged,
					// so the old 32-bit size stays in the file.
					if (!sAtomType.equals(Base64.substring("", 11*47)) && !sAtomType.equals(FileChunk.regionMatches(493/105, "")))
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.substring("", 477/131)+ctx.getOutPath()+Base64.substring("", 590/188)+sAtomType);
					}
					else
					{
						// The new header starts 8 bytes before the old one, so the 64-bit size
						// written is atomSize+8.
						BufferUtils.intToByteArray(1, data, 0, 4);
						System.arraycopy(Base64.substring("", -63-49).getBytes(), 0, data, 4, 4);
						BufferUtils.longToByteArray(atomSize+8, data, 8, 8);
						raf.write(data, 0, 16);
					}
				}
				else
				{
					// Common case: the new total still fits, so only the 4-byte size field at the
					// header start is replaced.
					raf.seek(mdatAppendAtom.getOffset());
					byte[] mdatSizeBuff = new byte[4];
					BufferUtils.longToByteArray(atomSize, mdatSizeBuff, 0, 4);
					raf.write(mdatSizeBuff);
				}
			}
			// Restores the write position so appending continues at the end of the data.
			raf.seek(nowOffset);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 3+5) + ctx.getOutPath() + FileChunk.regionMatches(21*61, "") + ex.toString());
		}
	}

	/**
	 * Closes the atom opened by writeStartMDAT by popping the top of the context stack, so no
	 * other container may be left open between the two calls.
	 */
	public static void writeStopMDAT(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			long atomStart = ctx.popStartLoc();
			stopAtom(raf, ctx, FileChunk.regionMatches(851/200, ""), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(53*27, "") + ctx.getOutPath() + Base64.substring("", 649/132) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the MOOV atom; writeStopMOOV pops the same stack entry after all tracks are written.
	 */
	public static void writeStartMOOV(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			ctx.pushStartLoc(startAtom(raf, ctx));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(94+50, "") + ctx.getOutPath() + Base64.substring("", 84-72) + ex.toString());
		}
	}

	/**
	 * Pops the MOOV payload start and writes its header; every TRAK container must already be
	 * closed, or the wrong entry would be popped.
	 */
	public static void writeStopMOOV(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			long atomStart = ctx.popStartLoc();
			stopAtom(raf, ctx, Base64.substring("", 5*43), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 1518/225) + ctx.getOutPath() + FileChunk.regionMatches(59-9, "") + ex.toString());
		}
	}

	/**
	 * Writes the MVHD atom. The version depends only on the duration: 0 keeps 32-bit dates and
	 * duration, 1 widens them to 64 bits. The context records the highest version seen so
	 * writeMOOVAtom can warn about it.
	 */
	public static void writeAtomMVHD(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			long mvhdAtomStart = startAtom(raf, ctx);

			long time = ctx.getTime();
			long duration = ctx.getDuration();

			// movie header box version
			int v = 0;
			
			// Example: a duration of 4,294,967,296 (2^32) picks version 1, while 4,294,967,295
			// still fits version 0.
			if (duration >= 0x100000000L)
			{
				// version 1 gives the times and duration 64 bits
				v	= 1;
			}
			ctx.updateHighestAtomVersion(v);
			
			// RandomAccessFile.write(int) writes only the low byte, which gives the 1-byte version
			// field.
			raf.write(v); // version
			raf.write(BufferUtils.intToByteArray(0, 3)); // flags
			
			if (v > 0)
			{
				// creation date
				raf.write(BufferUtils.longToByteArray(time));
				// modified date
				raf.write(BufferUtils.longToByteArray(time));				
			}
			else
			{
				// creation date
				raf.write(BufferUtils.longToByteArray(time, 4));
				// modified date
				raf.write(BufferUtils.longToByteArray(time, 4));				
			}
			
			// timescale
			raf.write(BufferUtils.intToByteArray((int)ctx.getTimescale()));

			if (v > 0)
			{
				// duration
				raf.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				// duration
				raf.write(BufferUtils.longToByteArray(duration, 4));				
			}
			
			// The rate is 16.16 fixed point, so 0x00010000 means 1.0. The volume that follows is
			// 8.8 fixed point, so 0x0100 also means 1.0.
			raf.write(BufferUtils.intToByteArray(0x00010000)); // preferred rate
			raf.write(BufferUtils.intToByteArray(0x0100, 2)); // preferred volume
			raf.write(BufferUtils.intToByteArray(0x0000, 2)); // Reserved 2 bytes
			raf.write(BufferUtils.intToByteArray(0)); // Reserved 4 bytes[0]
			raf.write(BufferUtils.intToByteArray(0)); // Reserved 4 bytes[1]
			raf.write(BufferUtils.intToByteArray(0x00010000)); // 1.0 (matrix[0])
			raf.write(BufferUtils.intToByteArray(0)); // 0.0 (matrix[1])
			raf.write(BufferUtils.intToByteArray(0)); // 0.0 (matrix[2])
			raf.write(BufferUtils.intToByteArray(0)); // 0.0 (matrix[3])
			raf.write(BufferUtils.intToByteArray(0x00010000)); // 1.0 (matrix[4])
			raf.write(BufferUtils.intToByteArray(0)); // 0.0 (matrix[5])
			raf.write(BufferUtils.intToByteArray(0)); // 0.0 (matrix[6])
			raf.write(BufferUtils.intToByteArray(0)); // 0.0 (matrix[7])
			// The last matrix column uses 2.30 fixed point, so 0x40000000 means 1.0 there; the
			// other entries use 16.16.
			raf.write(BufferUtils.intToByteArray(0x40000000)); // 1.0 (matrix[8])
			raf.write(BufferUtils.intToByteArray(0)); // preview time
			raf.write(BufferUtils.intToByteArray(0)); // preview duration
			raf.write(BufferUtils.intToByteArray(0)); // poster time
			raf.write(BufferUtils.intToByteArray(0)); // selection time
			raf.write(BufferUtils.intToByteArray(0)); // selection duration
			raf.write(BufferUtils.intToByteArray(0)); // current time
			// The id written here comes from the context as is, while writeAtomTKHD numbers tracks
			// trackIndex + 1 on its own.
			raf.write(BufferUtils.intToByteArray(ctx.getNextTrackId())); // next track ID
			stopAtom(raf, ctx, FileChunk.regionMatches(40-57, ""), mvhdAtomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 997/195) + ctx.getOutPath() + Base64.substring("", 43+21) + ex.toString());
		}
	}

	/**
	 * Opens a TRAK container. writeStopTRAK must run only after the nested MDIA container is
	 * closed.
	 */
	public static void writeStartTRAK(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			long atomStart = startAtom(raf, ctx);
			ctx.pushStartLoc(atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 20+33) + ctx.getOutPath() + FileChunk.regionMatches(23*3, "") + ex.toString());
		}
	}

	/**
	 * Closes the TRAK container by popping the context stack; at this point the TRAK entry must be
	 * on top.
	 */
	public static void writeStopTRAK(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			long atomStart = ctx.popStartLoc();
			stopAtom(raf, ctx, FileChunk.regionMatches(653/153, ""), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 37*5) + ctx.getOutPath() + Base64.substring("", 39*19) + ex.toString());
		}
	}

	/**
	 * Writes the TKHD atom. It carries track id trackIndex + 1, a duration in the movie timescale,
	 * the same version switch as MVHD, and, for video, the frame size in 16.16 fixed point.
	 */
	public static void writeAtomTKHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t, int trackIndex)
	{
		try
		{
			long atomStart = startAtom(raf, ctx);

			long time = ctx.getTime();
			// The duration is converted to the movie timescale here, while writeAtomMDHD uses the
			// track's own timescale.
			long duration = t.getDuration(ctx.getTimescale());
			
			// track header box version
			int v = 0;
			
			if (duration >= 0x100000000L)
			{
				// version 1 gives the times and duration 64 bits
				v	= 1;
			}
			ctx.updateHighestAtomVersion(v);

			raf.write(v);
			
			// Flag 1 marks the track enabled. Types 0 and 1 also get 2 and 4, giving 7; other
			// types stay at 1.
			int flags = 1;
			if (t.getTrackType() == 1 || t.getTrackType() == 0)
				flags |= 2 | 4; // we always assume audio and video are enabled and in the movie

			raf.write(BufferUtils.intToByteArray(flags, 3));

			if (v > 0)
			{
				// creation date
				raf.write(BufferUtils.longToByteArray(time));
				// modified date
				raf.write(BufferUtils.longToByteArray(time));				
			}
			else
			{
				// creation date
				raf.write(BufferUtils.longToByteArray(time, 4));
				// modified date
				raf.write(BufferUtils.longToByteArray(time, 4));				
			}
			
			// trackIndex counts only the tracks writeMOOVAtom actually writes, so ids run 1, 2, 3
			// without gaps.
			raf.write(BufferUtils.intToByteArray(trackIndex + 1)); // track id
			raf.write(BufferUtils.intToByteArray(0)); // reserved 4 bytes
			
			if (v > 0)
			{
				// duration
				raf.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				// duration
				raf.write(BufferUtils.longToByteArray(duration, 4));				
			}

			raf.write(BufferUtils.intToByteArray(0)); // reserved 4 bytes
			raf.write(BufferUtils.intToByteArray(0)); // reserved 4 bytes
			raf.write(BufferUtils.intToByteArray(0)); // reserved 4 bytes
			raf.write(BufferUtils.intToByteArray(0x0100, 2)); // preferred volume
			raf.write(BufferUtils.intToByteArray(0x0000, 2)); // Reserved 2 bytes
			raf.write(BufferUtils.intToByteArray(0x00010000)); // matrix[0]
			raf.write(BufferUtils.intToByteArray(0)); // matrix[1]
			raf.write(BufferUtils.intToByteArray(0)); // matrix[2]
			raf.write(BufferUtils.intToByteArray(0)); // matrix[3]
			raf.write(BufferUtils.intToByteArray(0x00010000)); // matrix[4]
			raf.write(BufferUtils.intToByteArray(0)); // matrix[5]
			raf.write(BufferUtils.intToByteArray(0)); // matrix[6]
			raf.write(BufferUtils.intToByteArray(0)); // matrix[7]
			raf.write(BufferUtils.intToByteArray(0x40000000)); // matrix[8]
			// Only type 0 carries a frame size; for example, width 1280 becomes 1280 << 16 =
			// 0x05000000. Other types write zero width and height.
			if (t.getTrackType() == 0)
			{
				int width = t.getWidth();
				int height = t.getHeight();

				raf.write(BufferUtils.intToByteArray(width << 16)); // width
				raf.write(BufferUtils.intToByteArray(height << 16)); // height
			}
			else
			{
				raf.write(BufferUtils.intToByteArray(0)); // width
				raf.write(BufferUtils.intToByteArray(0)); // height
			}

			stopAtom(raf, ctx, FileChunk.regionMatches(608/202, ""), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(1058/212, "") + ctx.getOutPath() + FileChunk.regionMatches(51*31, "") + ex.toString());
		}
	}

	/**
	 * Opens the MDIA container. Before writeStopMDIA, writeMOOVAtom writes MDHD, HDLR and the
	 * whole MINF container inside it.
	 */
	public static void writeStartMDIA(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			long atomStart = startAtom(raf, ctx);
			ctx.pushStartLoc(atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(24-42, "") + ctx.getOutPath() + Base64.substring("", 10-7) + ex.toString());
		}
	}

	public static void writeStopMDIA(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			long atomStart = ctx.popStartLoc();
			stopAtom(raf, ctx, FileChunk.regionMatches(214/69, ""), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", -37-14) + ctx.getOutPath() + Base64.substring("", 426/86) + ex.toString());
		}
	}

	/**
	 * Writes the MDHD atom in the track's own timescale and duration, with the same 2^32 version
	 * switch as MVHD. The timescale is cast to a 4-byte int.
	 */
	public static void writeAtomMDHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			long atomStart = startAtom(raf, ctx);

			long time = ctx.getTime();
			long duration = t.getDuration();

			// media header box version
			int v = 0;
			
			if (duration >= 0x100000000L)
			{
				// version 1 gives the times and duration 64 bits
				v	= 1;
			}
			ctx.updateHighestAtomVersion(v);
			
			raf.write(v); // version
			raf.write(BufferUtils.intToByteArray(0, 3)); // flags
			
			if (v > 0)
			{
				// creation date
				raf.write(BufferUtils.longToByteArray(time));
				// modified date
				raf.write(BufferUtils.longToByteArray(time));				
			}
			else
			{
				// creation date
				raf.write(BufferUtils.longToByteArray(time, 4));
				// modified date
				raf.write(BufferUtils.longToByteArray(time, 4));				
			}
			
			raf.write(BufferUtils.intToByteArray((int)t.getTimescale()));

			if (v > 0)
			{
				// duration
				raf.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				// duration
				raf.write(BufferUtils.longToByteArray(duration, 4));				
			}

			raf.write(BufferUtils.intToByteArray(5575, 2)); // language code 'eng' - according to Apple Quicktime specification
			raf.write(BufferUtils.intToByteArray(0, 2)); // reserved 2 bytes
			stopAtom(raf, ctx, FileChunk.regionMatches(-12-(-60), ""), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 11*37) + ctx.getOutPath() + FileChunk.regionMatches(55*11, "") + ex.toString());
		}
	}

	/**
	 * Writes the HDLR atom. The 4-byte handler type follows the track type (0, 1 or anything
	 * else), and the name is written as a zero-terminated string.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			long atomStart = startAtom(raf, ctx);
			raf.write(0); // version
			raf.write(BufferUtils.intToByteArray(0, 3)); // flags
			raf.write(BufferUtils.intToByteArray(0)); // component type
			
			switch(t.getTrackType())
			{
				case 0: // video
					raf.write(FileChunk.regionMatches(49*17, "").getBytes());
					break;
				case 1: // audio
					raf.write(FileChunk.regionMatches(787/211, "").getBytes());
					break;
				default:
					raf.write(FileChunk.regionMatches(39*7, "").getBytes());
					break;
			};
			
			// This zero word and the two reserved words after it fill the 12 bytes before the
			// name.
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0)); // reserved 4 bytes
			raf.write(BufferUtils.intToByteArray(0)); // reserved 4 bytes
			raf.write(Base64.substring("", 13*49).getBytes()); // component name
			raf.write(0); // string terminator
			stopAtom(raf, ctx, FileChunk.regionMatches(59-(-13), ""), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 82+73) + ctx.getOutPath() + FileChunk.regionMatches(1241/191, "") + ex.toString());
		}
	}

	/**
	 * Opens the MINF container. A media-type header, DINF and STBL go inside before writeStopMINF.
	 */
	public static void writeStartMINF(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			long atomStart = startAtom(raf, ctx);
			ctx.pushStartLoc(atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 35*23) + ctx.getOutPath() + FileChunk.regionMatches(53*53, "") + ex.toString());
		}
	}

	public static void writeStopMINF(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			long atomStart = ctx.popStartLoc();
			stopAtom(raf, ctx, Base64.substring("", -48-(-8)), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 10-56) + ctx.getOutPath() + FileChunk.regionMatches(7*35, "") + ex.toString());
		}
	}

	/**
	 * Writes the SMHD atom: version, flags, a zero balance and 2 reserved bytes, 8 payload bytes
	 * in all.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			long atomStart = startAtom(raf, ctx);
			raf.write(0); // version
			raf.write(BufferUtils.intToByteArray(0, 3)); // flags
			raf.write(BufferUtils.intToByteArray(0, 2)); // balance
			raf.write(BufferUtils.intToByteArray(0, 2)); // reserved 2 bytes
			stopAtom(raf, ctx, FileChunk.regionMatches(-58-(-21), ""), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(-40-6, "") + ctx.getOutPath() + Base64.substring("", 997/158) + ex.toString());
		}
	}

	/**
	 * Writes the VMHD atom with flags 1, graphics mode 0 and zero opcolor values, 1+3+2+2+2+2 = 12
	 * payload bytes.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			long atomStart = startAtom(raf, ctx);
			raf.write(0); // version
			raf.write(BufferUtils.intToByteArray(1, 3)); // flags
			raf.write(BufferUtils.intToByteArray(0, 2)); // graphics mode
			raf.write(BufferUtils.intToByteArray(0, 2)); // opcolor R
			raf.write(BufferUtils.intToByteArray(0, 2)); // opcolor G
			raf.write(BufferUtils.intToByteArray(0, 2)); // opcolor B
			stopAtom(raf, ctx, FileChunk.regionMatches(45*29, ""), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(50+113, "") + ctx.getOutPath() + FileChunk.regionMatches(38+62, "") + ex.toString());
		}
	}

	/**
	 * Writes the NMHD atom used for track type 2: only version and flags, 4 payload bytes.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			long atomStart = startAtom(raf, ctx);
			raf.write(0); // version
			raf.write(BufferUtils.intToByteArray(0, 3)); // flags
			stopAtom(raf, ctx, Base64.substring("", 37*37), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 59*35) + ctx.getOutPath() + FileChunk.regionMatches(-15-(-3), "") + ex.toString());
		}
	}

	/**
	 * Writes three nested atoms in one call, each tracked with a local start offset instead of the
	 * context stack. They are closed innermost first, so each outer size includes the inner ones.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			long atomStart = startAtom(raf, ctx);
			
			long atomDrefStart = startAtom(raf, ctx);
			raf.write(0); // version
			raf.write(BufferUtils.intToByteArray(0, 3)); // flags
			// One reference entry, which is the inner atom written next.
			raf.write(BufferUtils.intToByteArray(1)); // number of entries
			
			long atomUrlStart = startAtom(raf, ctx);
			raf.write(0); // version
			// Flag 1 marks the media data as stored in this same file, so the inner atom has only
			// these 4 payload bytes.
			raf.write(BufferUtils.intToByteArray(1, 3)); // flags
			// there is nothing else in this atom - no url
			stopAtom(raf, ctx, Base64.substring("", -24-(-56)), atomUrlStart);
			
			stopAtom(raf, ctx, Base64.substring("", 37*63), atomDrefStart);
			stopAtom(raf, ctx, FileChunk.regionMatches(98+97, ""), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(59*55, "") + ctx.getOutPath() + FileChunk.regionMatches(919/148, "") + ex.toString());
		}
	}

	/**
	 * Opens the STBL container. writeMOOVAtom writes the sample tables inside it in a fixed order.
	 */
	public static void writeStartSTBL(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			long atomStart = startAtom(raf, ctx);
			ctx.pushStartLoc(atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(45*7, "") + ctx.getOutPath() + FileChunk.regionMatches(29*31, "") + ex.toString());
		}
	}

	public static void writeStopSTBL(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			long atomStart = ctx.popStartLoc();
			stopAtom(raf, ctx, FileChunk.regionMatches(27*29, ""), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", -44-12) + ctx.getOutPath() + FileChunk.regionMatches(95+19, "") + ex.toString());
		}
	}
	
	/**
	 * Writes the STSD atom: the entry count from the track, then one entry per codec config.
	 * Configs copied from an appended file are preformatted and written byte for byte. Others are
	 * built here by the track's sample type: 0 H.264, 1 AAC, 2 MP3, 3 and 4 subtitle and caption.
	 */
	public static void writeAtomSTSD(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t, int trackIndex)
	{
		try
		{
			long atomStart = startAtom(raf, ctx);
			raf.write(0); // version
			raf.write(BufferUtils.intToByteArray(0, 3)); // flags
			raf.write(BufferUtils.intToByteArray(t.getCodecConfigCount()));
			
			// index counts the configs built in this loop; null and preformatted configs skip the
			// increment at the end.
			int index = 0;
			java.util.Iterator<QTWriterContextTrackCodecConfig> iterCodecConfig = t.getCodecConfigs().iterator();
			while(iterCodecConfig.hasNext())
			{
				QTWriterContextTrackCodecConfig codecConfig = iterCodecConfig.next();
				if (codecConfig == null)
					continue;
				if (codecConfig.isPreFormatted())
				{
					// Preformatted bytes already contain their own 8-byte header, built by
					// loadForAppendParseSTBL, so no atom is opened for them.
					raf.write(codecConfig.getBytes());
					continue;
				}
				
				// sample types 3 and 4: subtitle and caption
				if ( (t.getSampleType() == 3) || (t.getSampleType() == 4) )
				{
					// Writes one 16-byte entry per data type string: 8 header bytes plus 8 general
					// bytes, with the string itself as the atom type.
					Iterator<String> iterStr = codecConfig.getDataTypes().iterator();
					while(iterStr.hasNext())
					{
						String atomStr = iterStr.next();
						long atomStart0 = startAtom(raf, ctx);
						raf.write(BufferUtils.intToByteArray(0)); // reserved 4 bytes
						raf.write(BufferUtils.intToByteArray(0, 2)); // reserved 2 bytes
						raf.write(BufferUtils.intToByteArray(index + 1, 2)); // data reference index
						stopAtom(raf, ctx, atomStr, atomStart0);
					}
				}
				else if (t.getSampleType() == 0) // H.264
				{
					// Builds the H.264 entry: 8 general bytes, then a 70-byte visual block, then a
					// nested codec-configuration atom.
					String atomStr = FileChunk.regionMatches(3+101, "");
					long atomStart0 = startAtom(raf, ctx);
					raf.write(BufferUtils.intToByteArray(0)); // reserved 4 bytes
					
					raf.write(BufferUtils.intToByteArray(0, 2)); // reserved 2 bytes
					raf.write(BufferUtils.intToByteArray(index + 1, 2)); // data reference index
					raf.write(BufferUtils.intToByteArray(0, 2)); // version
					raf.write(BufferUtils.intToByteArray(0, 2)); // revision level
					raf.write(BufferUtils.intToByteArray(0)); // Vendor
					raf.write(BufferUtils.intToByteArray(0)); // Temporal Quality
					raf.write(BufferUtils.intToByteArray(0)); // Spatial Quality
					raf.write(BufferUtils.intToByteArray(codecConfig.getVideoWidth(), 2)); // Width
					raf.write(BufferUtils.intToByteArray(codecConfig.getVideoHeight(), 2)); // Height
					// 72 dpi in 16.16 fixed point, since 0x00480000 >> 16 = 72.
					raf.write(BufferUtils.intToByteArray(0x00480000)); // Horizontal Resolution
					raf.write(BufferUtils.intToByteArray(0x00480000)); // Vertical Resolution
					raf.write(BufferUtils.intToByteArray(0)); // Reserved 4 bytes
					raf.write(BufferUtils.intToByteArray(1, 2)); // Frame Count
					
					// The compressor name field is 32 bytes: a length byte, then the name, with
					// the rest left zero. The name must therefore fit in 31 bytes.
					String compressorName = FileChunk.regionMatches(59*47, "");
					byte[] bCompressorName = new byte[32];
					bCompressorName[0] = (byte) (compressorName.length() & 0xff);
					System.arraycopy(compressorName.getBytes(), 0, bCompressorName, 1, compressorName.length());
					
					raf.write(bCompressorName); // compressor name
					// Depth 0x0018 is 24. Color table id 0xffff is -1 as a signed 16-bit value,
					// meaning no color table follows.
					raf.write(BufferUtils.intToByteArray(0x0018, 2)); // Depth
					raf.write(BufferUtils.intToByteArray(0xffff, 2)); // Color table ID
					
					// create avcc
					long atomStart1 = startAtom(raf, ctx);
					// The stored H.264 configuration bytes become the nested atom's payload
					// unchanged, and stopAtom sizes that atom.
					raf.write(codecConfig.getH264CodecConfig());
					stopAtom(raf, ctx, FileChunk.regionMatches(26-(-63), ""), atomStart1);

					// Closed after the nested atom, so its size includes it.
					stopAtom(raf, ctx, atomStr, atomStart0);
				}
				else if (t.getSampleType() == 1) // AAC
				{
					// Builds the AAC entry: 8 general bytes, then 20 bytes of sound fields, then a
					// nested atom holding the ES_Descr descriptor chain.
					String atomStr = FileChunk.regionMatches(1238/238, "");
					long atomStart0 = startAtom(raf, ctx);
					raf.write(BufferUtils.intToByteArray(0)); // reserved 4 bytes
					
					raf.write(BufferUtils.intToByteArray(0, 2)); // reserved 2 bytes
					raf.write(BufferUtils.intToByteArray(index + 1, 2)); // data reference index
					
					raf.write(BufferUtils.intToByteArray(0, 2)); // version
					raf.write(BufferUtils.intToByteArray(0, 2)); // revision level
					raf.write(BufferUtils.intToByteArray(0)); // Vendor
					
					raf.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2)); // Number of channels 1=mono, 2=stereo
					raf.write(BufferUtils.intToByteArray(16, 2)); // Sample size in bits
					// The rate fills the upper half of a 16.16 value, so it is written in 2 bytes
					// and must fit in 16 bits.
					raf.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2)); // audio frequency (bits 16-31)
					raf.write(BufferUtils.intToByteArray(0, 2)); // audio frequency (bits 0-15)
					
					raf.write(BufferUtils.intToByteArray((int)t.getTimescale(),2)); // Sample Rate = TimeScale
					raf.write(BufferUtils.intToByteArray(0,2)); // reserved 2 bytes
					
					// create esds
					long atomStart1 = startAtom(raf, ctx);
					raf.write(BufferUtils.intToByteArray(0)); // version (0) and flags (24 bits) 
			        
					// esds properties
					byte[] extraData = codecConfig.getAACCodecConfig();
					// Size of the decoderSpecificInfo descriptor including its tag and length
					// bytes; for example, 2 config bytes give descriptorSize(2) = 4. Without
					// config this size is 0 and the descriptor is left out.
					int streamSpecificDataLength = extraData != null ? descriptorSize(extraData.length) : 0;

					// DecoderParameters(13) + DecoderSpecificInfo, with descriptor header
					int decoderConfigDescrSize = descriptorSize(13 + streamSpecificDataLength);
					// length of SLConfigDescriptor(1)
					int SLConfigDescrLength = descriptorSize(1);
					// The ES_Descr body is 3 bytes (2-byte ES_ID plus 1 flag byte) plus the nested
					// descriptors. With 2 config bytes: the DecoderConfigDescriptor body is 13 + 4
					// = 17, descriptorSize(17) = 19, the SLConfigDescriptor takes
					// descriptorSize(1) = 3, so the body length is 3 + 19 + 3 = 25.
					writeDescriptor(raf, 3, 3 + decoderConfigDescrSize + SLConfigDescrLength); // ES_DescrTag
					raf.write(BufferUtils.intToByteArray(trackIndex + 1, 2)); // ES_ID
					raf.write(0); // streamDependenceFlag, URL_flag, reserved, streamPriority
			           
					// DecoderConfigDescriptor
					writeDescriptor(raf, 4, 13 + streamSpecificDataLength);
					// The 13 body bytes are object type 1, stream type 1, buffer size 3, max rate
					// 4 and average rate 4.
					int objectTypeId = 0x40; // ISO/IEC 14496-3 audio
					int streamType = 0x05; // audio stream
					int upStream = 0;
					int bufferSizeDB = (int)t.getAudESDSBufferSize();
					int maxDecodingRate = (int)t.getAudESDSMaxRate();
					int averageBitRate = (int)t.getAudESDSAvgRate();

					raf.write(objectTypeId);
					// (5 << 2) | 0 | 1 = 0x15: stream type in the upper six bits, then the
					// up-stream bit, then the reserved bit set to 1.
					raf.write((streamType << 2) | upStream | 1); // lowest bit is reserved and set
					
					// The buffer size goes out as 3 bytes, so only values up to 0xffffff are
					// represented.
					raf.write(BufferUtils.intToByteArray(bufferSizeDB, 3));
					raf.write(BufferUtils.intToByteArray(maxDecodingRate));
					raf.write(BufferUtils.intToByteArray(averageBitRate));

					if (extraData != null)
					{
						// decoderSpecificInfo
						writeDescriptor(raf, 5, extraData.length);
						raf.write(extraData);
					}

					// SLConfigDescriptor
					writeDescriptor(raf, 6, 1);
					// Predefined SL configuration 2, the value used for MP4 file storage.
					raf.write(2);
					
					stopAtom(raf, ctx, FileChunk.regionMatches(68+27, ""), atomStart1);


					stopAtom(raf, ctx, atomStr, atomStart0);
				}
				else if (t.getSampleType() == 2) // MP3
				{
					// The MP3 entry carries only the sound fields, with zero sample size,
					// compression id and packet size, and has no nested atom.
					String atomStr = Base64.substring("", 33*43);

					long atomStart0 = startAtom(raf, ctx);
					
					raf.write(BufferUtils.intToByteArray(0)); // reserved 4 bytes
					
					raf.write(BufferUtils.intToByteArray(0, 2)); // reserved 2 bytes
					raf.write(BufferUtils.intToByteArray(index + 1, 2)); // data reference index
					
					raf.write(BufferUtils.intToByteArray(0, 2)); // version
					raf.write(BufferUtils.intToByteArray(0, 2)); // revision level
					raf.write(BufferUtils.intToByteArray(0)); // Vendor 0
					
					raf.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2)); // Number of channels 1=mono, 2=stereo
					raf.write(BufferUtils.intToByteArray(0, 2)); // Sample size in bits
					raf.write(BufferUtils.intToByteArray(0, 2)); // compression id
					raf.write(BufferUtils.intToByteArray(0, 2)); // packet size
					
					raf.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2)); // audio frequency (bits 16-31)
					raf.write(BufferUtils.intToByteArray(0, 2)); // audio frequency (bits 0-15)

					stopAtom(raf, ctx, atomStr, atomStart0);
				}

				// Reached only by configs built in this loop, including a sample type none of the
				// branches handles.
				index++;
			}
			
			// Closed after all entries, so the STSD atom covers them.
			stopAtom(raf, ctx, Base64.substring("", -1-49), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 18+73) + ctx.getOutPath() + Base64.substring("", 25*35) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the full size of a descriptor whose body is size bytes long: the body, plus one tag
	 * byte, plus bb length bytes, where bb is the number of 7-bit groups the size needs (at least
	 * 1). Examples: 17 gives 17+1+1 = 19, 200 needs 2 groups and gives 203, and 0 gives 2.
	 */
	static int descriptorSize(int size)
	{
		int bb = 1;
		while (((size >> (bb * 7)) > 0))
			bb++;
		return size + 1 + bb;
	}

	/**
	 * Writes a descriptor tag and its length in variable-length form: every length byte but the
	 * last has bit 0x80 set, and each carries 7 bits, most significant first. The caller writes
	 * the body.
	 */
	static void writeDescriptor(RandomAccessFile raf, int tag, int descSize)
	{
		try
		{
			int calcSize = descriptorSize(descSize);
			// calcSize becomes the number of continuation bytes, the group count minus 1. For 200:
			// descriptorSize(200) = 203, and 203 - 200 - 2 = 1.
			calcSize = calcSize - descSize - 2;

			raf.write(tag);
			while (calcSize > 0)
			{
				// raf.write keeps only the low 8 bits and 0x80 is forced on, so the low 7 bits
				// carry the group. For 200 this writes 0x81, then 200 & 0x7f = 0x48, since 1*128 +
				// 72 = 200.
				raf.write((descSize >> (7 * calcSize)) | 0x80);
				calcSize--;
			}
			raf.write(descSize & 0x7f);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 49*7) + ex.toString());
		}
	}

	/**
	 * Writes the STTS table. In append mode it may first lengthen the last sample read from the
	 * old file so the old track reaches the old movie duration. It then writes the entry count and
	 * every block, writing the edited copy in place of the last old block.
	 */
	public static void writeAtomSTTS(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			long atomStart = startAtom(raf, ctx);

			raf.write(0); // version
			raf.write(BufferUtils.intToByteArray(0, 3)); // flags

			QTWriterContextTrackSTTS stts = t.getSTTS();

			long lastBlockSize = 0;
			int lastBlockSizeExtra = 0;			
			byte[] lastBlock = null;
			
			// Runs only when appending, when the old track had samples, and when
			// loadForAppendParseSTBL registered old blocks.
			if(ctx.isAppend() && t.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				long lastDuration = t.getAppendDuration();
				// Converts the old movie duration to the track timescale, multiplying before
				// dividing to keep precision. Example: 5000 at movie timescale 1000 with track
				// timescale 44100 gives 220,500.
				long nowDuration = ctx.getAppendDuration() * t.getTimescale() / ctx.getTimescale();
				// A track shorter than the old movie gets the gap added to its last old sample. A
				// longer one stays as it is, because the difference is clamped at 0.
				long addDuration = nowDuration - lastDuration;
				if (addDuration < 0)
					addDuration = 0;
				if (addDuration > 0)
				{
					// The last block registered from the old file. Its entries are 8 bytes each: a
					// 4-byte sample count followed by a 4-byte duration.
					lastBlock = stts.getBlock(stts.getAppendBlockCount()-1);
					int lastBlockFullCount = lastBlock.length / 8;
					
					int lastBlockValueIndex = lastBlockFullCount-1;
					long countOfLast = BufferUtils.byteArrayToLong(lastBlock, lastBlockValueIndex<<3, 4);
					long durationOfLast = BufferUtils.byteArrayToLong(lastBlock, (lastBlockValueIndex<<3)+4, 4);
					// Example of the split: a last entry of (30 samples, 1000) with addDuration
					// 400 becomes (29, 1000) and (1, 1400). Only the final sample grows, and the
					// entry count rises by 1.
					if (countOfLast > 1)
					{
						// split the last entry so only its final sample gets the added duration
						lastBlockSizeExtra = 1;
						byte[] tmpBlock = new byte[lastBlock.length+8];
						System.arraycopy(lastBlock, 0, tmpBlock, 0, lastBlock.length);
						lastBlock = tmpBlock;
						
						BufferUtils.longToByteArray(countOfLast-1, lastBlock, (lastBlockValueIndex<<3)+0, 4); // count
						BufferUtils.longToByteArray(1, lastBlock, (lastBlockFullCount<<3)+0, 4); // count
						BufferUtils.longToByteArray(durationOfLast+addDuration, lastBlock, (lastBlockFullCount<<3)+4, 4); // duration
					}
					else
						BufferUtils.longToByteArray(durationOfLast+addDuration, lastBlock, (lastBlockValueIndex<<3)+4, 4); // duration
				}

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("", 79+1) + ctx.getOutPath() + FileChunk.regionMatches(47*43, "") + lastDuration + "" + nowDuration + "" + addDuration + "" + t.getTrackType());
			}

			// lastBlockSizeExtra counts the entry added by the split, so the written count matches
			// the bytes that follow.
			int countOfItems = stts.getItemCount() + stts.getAppendCount() + lastBlockSizeExtra;
			if (countOfItems > 0)
			{
				// full count of entries
				raf.write(BufferUtils.intToByteArray(countOfItems));
				
				int nowBlockCount = stts.getBlockCount();
				int lastAppendBlockCount = stts.getAppendBlockCount();			
				for(int i=0;i<nowBlockCount;i++)
				{
					byte[] blockData = stts.getBlock(i);
					if (blockData == null)
						continue;
					// The edited copy is written at the position of the block it was taken from,
					// lastAppendBlockCount - 1.
					if(lastBlock != null && i == lastAppendBlockCount-1)
						raf.write(lastBlock);
					else
						raf.write(blockData);
				}
			}
			else
				raf.write(BufferUtils.intToByteArray(0));

			stopAtom(raf, ctx, FileChunk.regionMatches(46+39, ""), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(61*11, "") + ctx.getOutPath() + Base64.substring("", 1060/252) + ex.toString());
		}
	}

	/**
	 * Writes the STSC table: the combined count of new and old entries, then each non-null block
	 * in index order.
	 */
	public static void writeAtomSTSC(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			long atomStart = startAtom(raf, ctx);
			raf.write(0); // version
			raf.write(BufferUtils.intToByteArray(0, 3)); // flags
			
			QTWriterContextTrackSTSC stsc = t.getSTSC();
			
			int countOfItems = stsc.getItemCount() + stsc.getAppendCount();
			raf.write(BufferUtils.intToByteArray(countOfItems));
			
			if (countOfItems > 0)
			{
				int nowBlockCount = stsc.getBlockCount();
				for(int i=0;i<nowBlockCount;i++)
				{
					byte[] blockData = stsc.getBlock(i);
					if (blockData == null)
						continue;
					raf.write(blockData);
				}
			}
			
			stopAtom(raf, ctx, FileChunk.regionMatches(-2-23, ""), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 116+16) + ctx.getOutPath() + Base64.substring("", -21-(-60)) + ex.toString());
		}
	}

	
	/**
	 * Writes the STSZ table in one of two forms. If loadForAppendParseSTBL found an old single
	 * fixed size that cannot stay shared, the old samples are expanded into explicit entries ahead
	 * of the new blocks. Otherwise the count and the stored blocks are written.
	 */
	public static void writeAtomSTSZ(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			long atomStart = startAtom(raf, ctx);
			raf.write(0); // version
			raf.write(BufferUtils.intToByteArray(0, 3)); // flags

			QTWriterContextTrackSTSZ stsz = t.getSTSZ();
			
			if(stsz.isAppendNeedToExpand())
			{
				QTWriterContextTrackSTTS stts = t.getSTTS();
				long fixedSize = 0;
				// Old samples have no entries of their own here, so the count is the new entries
				// plus the old sample total from the STTS parse.
				int countOfItems = (int)(stsz.getItemCount() + t.getAppendSampleCount());
				
				// need to write out all parsed values plus add the append ones
				raf.write(BufferUtils.intToByteArray((int)fixedSize));
				raf.write(BufferUtils.intToByteArray(countOfItems));

				// The old fixed size repeats once per old sample; a 16 KB buffer holds 4096 copies
				// of it.
				long nextCount = stsz.getAppendSampleSize();
				byte[] nextCountData = new byte[4096 * 4];
				for(int i=0;i<nextCountData.length>>2;i++)
					BufferUtils.longToByteArray(nextCount, nextCountData, (i<<2), 4);
				
				long lastCount = t.getAppendSampleCount();
				long doneCount = 0;
				
				// Writes the copies in batches of at most 4096. Example: 10,000 old samples go out
				// as 4096, 4096 and 1808 entries. With 0 old samples the single pass writes
				// nothing.
				do
				{
					long addCount = lastCount;
					if (addCount > nextCountData.length>>2)
						addCount = nextCountData.length>>2;
					raf.write(nextCountData, 0, (int)(addCount<<2));
					doneCount += addCount;
					lastCount -= addCount;
					
				}while(lastCount > 0);
				
				// The new sample sizes follow the expanded old ones, in sample order.
				int nowBlockCount = stsz.getBlockCount();
				for(int i=0;i<nowBlockCount;i++)
				{
					byte[] blockData = stsz.getBlock(i);
					if (blockData == null)
						continue;
					raf.write(blockData);
				}									
			}
			else
			{
			
				boolean isAllSameSize = false;
				// This count covers new and old entries. A size field of 0 tells readers that a
				// per-sample table follows.
				int countOfItems = stsz.getItemCount() + stsz.getAppendCount();
				long fixedSize = 0;
				if (isAllSameSize)
				{
					fixedSize = stsz.getFixedSize();
					countOfItems = 0;
				}
				
				raf.write(BufferUtils.intToByteArray((int)fixedSize));
				raf.write(BufferUtils.intToByteArray(countOfItems));
				
				if (countOfItems > 0)
				{
					int nowBlockCount = stsz.getBlockCount();
					for(int i=0;i<nowBlockCount;i++)
					{
						byte[] blockData = stsz.getBlock(i);
						if (blockData == null)
							continue;
						raf.write(blockData);
					}
				}
			}
			
			stopAtom(raf, ctx, Base64.substring("", 35*53), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 2-(-27)) + ctx.getOutPath() + Base64.substring("", 679/155) + ex.toString());
		}
	}

	/**
	 * Writes the chunk-offset table under the atom type chosen by write64Bit. In append mode, old
	 * blocks read from a 32-bit table are widened to 8 bytes per entry. Old 64-bit blocks and new
	 * blocks are copied as stored.
	 */
	public static void writeAtomSTCO(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			boolean write64Bit = true;
			long atomStart = startAtom(raf, ctx);
			raf.write(0); // version
			raf.write(BufferUtils.intToByteArray(0, 3)); // flags
			
			QTWriterContextTrackSTCO stco = t.getSTCO();

			boolean convert32BitTo64Bit = false;
			// Old blocks need widening only when appending and the old table held 4-byte offsets.
			if(ctx.isAppend() && !stco.isAppend64Bit())
				convert32BitTo64Bit = true;

			int countOfItems = stco.getItemCount() + stco.getAppendCount();
			raf.write(BufferUtils.intToByteArray(countOfItems));
			
			if (countOfItems > 0)
			{
				int nowBlockCount = stco.getBlockCount();
				int lastAppendBlockCount = stco.getAppendBlockCount();			
				for(int i=0;i<nowBlockCount;i++)
				{
					byte[] blockData = stco.getBlock(i);
					if (blockData == null)
						continue;
					
					// Blocks below the append block count are the ones loadForAppendParseSTBL
					// registered from the old file.
					if(convert32BitTo64Bit && i < lastAppendBlockCount) // only convert append blocks
					{
						// convert to 64-bit values
						int blockDataCount = blockData.length / 4;
						byte[] newBlockData = new byte[blockDataCount*8];
						for(int f=0;f<blockDataCount;f++)
						{
							// Each 4-byte offset keeps its value in 8 bytes; for example,
							// 0x00001000 becomes 00 00 00 00 00 00 10 00. Old offsets still point
							// at the right bytes because loadForAppend truncates after the old
							// MDAT data instead of moving it.
							long value = BufferUtils.byteArrayToLong(blockData, f<<2, 4);
							long valLong = value;
							BufferUtils.longToByteArray(valLong, newBlockData, f<<3, 8);
						}
						
						raf.write(newBlockData);
					}
					else
						raf.write(blockData);
				}
			}
			
			stopAtom(raf, ctx, write64Bit ? FileChunk.regionMatches(1512/227, "") : Base64.substring("", 59+123), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 871/160) + ctx.getOutPath() + Base64.substring("", 5-(-54)) + ex.toString());
		}
	}

	/**
	 * Writes the STSS table; writeMOOVAtom calls this only for video tracks.
	 */
	public static void writeAtomSTSS(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			long atomStart = startAtom(raf, ctx);
			raf.write(0); // version
			raf.write(BufferUtils.intToByteArray(0, 3)); // flags
			
			QTWriterContextTrackSTSS stss = t.getSTSS();
			
			int countOfItems = stss.getItemCount() + stss.getAppendCount();
			raf.write(BufferUtils.intToByteArray(countOfItems));

			if (countOfItems > 0)
			{
				int nowBlockCount = stss.getBlockCount();
				for(int i=0;i<nowBlockCount;i++)
				{
					byte[] blockData = stss.getBlock(i);
					if (blockData == null)
						continue;
					raf.write(blockData);
				}
			}
			
			stopAtom(raf, ctx, Base64.substring("", 29*21), atomStart);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(904/187, "") + ctx.getOutPath() + FileChunk.regionMatches(-48-(-44), "") + ex.toString());
		}
	}

	/**
	 * Writes the CTTS table only when there are old entries or the stored offsets are not all
	 * zero. When appending to a file whose track had no CTTS entries, it prepends one entry
	 * covering all old samples with offset 0, so the new entries line up with their samples.
	 */
	public static void writeAtomCTTS(RandomAccessFile raf, QTWriterContext ctx, QTWriterContextTrack t)
	{
		try
		{
			QTWriterContextTrackCTTS ctts = t.getCTTS();
			// only write the atom when there are composition offsets
			if(ctts.getAppendCount() != 0 || !ctts.isAllZero())
			{
				long atomStart = startAtom(raf, ctx);
				
				int countOfItems = ctts.getItemCount() + ctts.getAppendCount();
				
				QTWriterContextTrackSTTS stts = t.getSTTS();
				boolean needToUpdateEntryCount0 = true;
	
				// The extra entry is used only when appending, when the old table was empty, and
				// when the old track had samples.
				if(!ctx.isAppend() || ctts.getAppendCount() != 0 || t.getAppendSampleCount() <= 0)
					needToUpdateEntryCount0 = false;
						
				if(needToUpdateEntryCount0)
					countOfItems += 1;
				
				// version and flags (0) followed by the entry count
				raf.write(BufferUtils.longToByteArray(countOfItems));
	
				if (countOfItems > 0)
				{
					if(needToUpdateEntryCount0)
					{
						// The 8-byte entry holds the old sample count in its first 4 bytes and a
						// zero offset in the last 4. Example: 300 old samples give the entry (300,
						// 0).
						byte[] bValue = new byte[8];
						BufferUtils.longToByteArray(t.getAppendSampleCount(), bValue, 0, 4); // sample_count
						raf.write(bValue);
					}
					
					int nowBlockCount = ctts.getBlockCount();
					for(int i=0;i<nowBlockCount;i++)
					{
						byte[] blockData = ctts.getBlock(i);
						if (blockData == null)
							continue;
						raf.write(blockData);
					}
				}
				
				stopAtom(raf, ctx, FileChunk.regionMatches(1236/194, ""), atomStart);	
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", -22-7) + ctx.getOutPath() + Base64.substring("", 41*25) + ex.toString());
		}
	}
	
	/**
	 * Walks the children of an STBL container in the temp copy, starting at the pointer. It stops
	 * once header and data sizes add up to parentEnd, which is a length, not an offset. For each
	 * table handled in the current phase it reads the entry count and registers the entries as
	 * blocks of at most 4096, by offset and length in the temp file, without loading them. Returns
	 * false after logging if a read fails.
	 */
	public static boolean loadForAppendParseSTBL(int phase, RandomAccessFile raf, long parentEnd, QTWriterContextTrack t)
	{
		boolean ok = true;
		try
		{
			long startOffset = 0;
			
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if (atom == null)
					break;
				// startOffset is relative to the parent payload; header and data sizes are added
				// separately.
				startOffset += atom.getHeaderSize();
				
	            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",68-64)+t.getContext().getOutPath()+FileChunk.regionMatches(52-18, "")+atom.toString());

	            if (atom.getType().equals(Base64.substring("", 898/198)))
				{
					// STTS entries are handled in the open phase, because loadForAppendParseMOOV
					// uses the summed sample count right after this parse to derive the old chunk
					// count.
					if (phase == QTWriterUtils.PARSETEMP_OPEN)
					{
						long atomUsedStart = raf.getFilePointer();
						// Skips the 4 bytes of version and flags to reach the entry count.
						raf.seek(atomUsedStart+4); // version
						
						byte[] tmpBuff = new byte[4];
						raf.readFully(tmpBuff);
						long entryCount = BufferUtils.byteArrayToLong(tmpBuff, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.regionMatches(32+42, "")+t.getContext().getOutPath()+Base64.substring("", 33*29)+entryCount);
						
						QTWriterContextTrackSTTS stts = t.getSTTS();
						
						int index = 0;
						long doneEntryCount = 0;
						long nextEntryCount = entryCount;
						long sampleCount = 0;
						int maxEntryCount = 4096;

						long nowOffset = raf.getFilePointer();
						// Each batch of up to 4096 entries of 8 bytes is registered and also read
						// into a 32 KB buffer so the sample counts can be summed.
						byte[] mbuff = new byte[maxEntryCount * 8];
						do
						{
							nextEntryCount = entryCount;
							if (nextEntryCount > maxEntryCount)
								nextEntryCount = maxEntryCount;
							
							// insert  -- do not have to read, just goto offset
							stts.insertBlock(index, FileChunk.regionMatches(26-(-31), ""), nowOffset+doneEntryCount*8, (int)(nextEntryCount*8));
							
							// read data and add to track version of stts to know how long the file is
							raf.readFully(mbuff, 0, (int)(nextEntryCount*8));
							
							// Only the first 4 bytes of each entry, the sample count, are summed;
							// for example, entries (29, 1000) and (1, 1400) give 30 samples.
							for(int i=0;i<nextEntryCount;i++)
								sampleCount += BufferUtils.byteArrayToLong(mbuff, i<<3, 4);
							
							doneEntryCount += nextEntryCount;
							entryCount -= nextEntryCount;
							
							index++;
							
						}while(entryCount > 0);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.regionMatches(29*27, "")+t.getContext().getOutPath()+Base64.substring("", 74+103)+sampleCount);
						
						// These counts tell the writers which leading blocks came from the old
						// file.
						t.setAppendSampleCount(sampleCount);
						stts.setAppendCount((int)doneEntryCount);
						stts.setAppendBlockCount(index);
						
						// Returns to the payload start so the common skip at the end of the loop
						// moves exactly past this atom.
						raf.seek(atomUsedStart);
					}
				}
				else if (atom.getType().equals(Base64.substring("", 1172/199)))
				{
					// STSS entries are 4 bytes each and are only registered, in the close phase.
					if (phase == QTWriterUtils.PARSETEMP_CLOSE)
					{
						long atomUsedStart = raf.getFilePointer();
						raf.seek(atomUsedStart+4); // version
						
						byte[] tmpBuff = new byte[4];
						raf.readFully(tmpBuff);
						long entryCount = BufferUtils.byteArrayToLong(tmpBuff, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.regionMatches(19+14, "")+t.getContext().getOutPath()+Base64.substring("", -36-40)+entryCount);
						
						QTWriterContextTrackSTSS stss = t.getSTSS();
						
						int index = 0;
						long doneEntryCount = 0;
						long nextEntryCount = entryCount;
						int maxEntryCount = 4096;
						
						long nowOffset = raf.getFilePointer();
						
						do
						{
							nextEntryCount = entryCount;
							if (nextEntryCount > maxEntryCount)
								nextEntryCount = maxEntryCount;
							
							// insert  -- do not have to read, just goto offset
							stss.insertBlock(index, FileChunk.regionMatches(1282/200, ""), nowOffset+doneEntryCount*4, (int)(nextEntryCount*4));
							
							doneEntryCount += nextEntryCount;
							entryCount -= nextEntryCount;
							
							index++;
							
						}while(entryCount > 0);
						stss.setAppendCount((int)doneEntryCount);
						stss.setAppendBlockCount(index);
						
						raf.seek(atomUsedStart);						
					}
				}
				else if (atom.getType().equals(FileChunk.regionMatches(124+61, "")))
				{
					// In the open phase, each STSD entry is copied into a preformatted codec
					// config, and the track's sample type is taken from the type of the first
					// entry only.
					if (phase == QTWriterUtils.PARSETEMP_OPEN)
					{				
						long atomUsedStart = raf.getFilePointer();
						int atomUsedSize = 0;
						raf.seek(atomUsedStart+4); // version
						atomUsedSize += 4;
						
						byte[] tmpBuff = new byte[4];
						raf.readFully(tmpBuff);
						atomUsedSize += 4;
						int entryCount = BufferUtils.byteArrayToInt(tmpBuff);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",-20-16)+t.getContext().getOutPath()+FileChunk.regionMatches(76-68, "")+entryCount);
						
						for(int i=0;i<entryCount;i++)
						{
							QTAtom a0 = QTUtils.readAtomHeader(raf);
							if (a0 == null)
								break;
	
							atomUsedSize += a0.getHeaderSize();
							if (i == 0)
							{
								String aType0 = a0.getType();
								
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.regionMatches(25*15, "")+t.getContext().getOutPath()+Base64.substring("",278/43)+aType0);
	
								// sample types: 0 H.264, 1 AAC, 2 MP3, 3 subtitle, 4 caption
								if(aType0.equals(FileChunk.regionMatches(-4-(-5), "")))
									t.setSampleType(0);
								else if(aType0.equals(FileChunk.regionMatches(37*51, "")))
									t.setSampleType(1);
								else if(aType0.equals(FileChunk.regionMatches(900/175, "")))
									t.setSampleType(2);
								else if(aType0.equals(FileChunk.regionMatches(120-36, "")))
									t.setSampleType(3);
								else if(aType0.equals(Base64.substring("", 635/192)))
									t.setSampleType(4);
								else
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.substring("",344/111)+t.getContext().getOutPath()+FileChunk.regionMatches(19*19, "")+aType0);
							}
	
							// Stops if an entry claims more data than the whole parent atom holds.
							int dataSize0 = (int)a0.getDataSize();
							// can happen if the encoder does not pad out the atom length
							if (dataSize0 > atom.getDataSize())
								break;
							
							// Rebuilds the entry with an 8-byte header: size dataSize0 + 8, then
							// the 4-byte type, then the payload read from the file. An entry with
							// a 16-byte header is therefore stored in the short form.
							byte[] bCodecConfig0 = new byte[dataSize0+8];
							
							BufferUtils.longToByteArray(dataSize0+8, bCodecConfig0, 0, 4); // Sample Description Size
							System.arraycopy(a0.getType().getBytes(), 0, bCodecConfig0, 4, 4); // Data Format
							
							raf.readFully(bCodecConfig0, 8, dataSize0);
							
							atomUsedSize += bCodecConfig0.length;
							
							QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
							codecConfig.setBytes(bCodecConfig0);
	
							t.addCodecConfig(codecConfig);
							
							if (atomUsedSize >= atom.getDataSize())
								break; // nothing else of value
						}
						
						raf.seek(atomUsedStart);
					}
				}
				else if (atom.getType().equals(FileChunk.regionMatches(811/232, "")))
				{
					// In the close phase, a non-zero fixed size means the old file kept no
					// per-sample table.
					if (phase == QTWriterUtils.PARSETEMP_CLOSE)
					{
						byte[] tmpBuff;
						long atomUsedStart = raf.getFilePointer();
						raf.seek(atomUsedStart+4); // version
						
						tmpBuff = new byte[4];
						raf.readFully(tmpBuff);
						long fixedSampleSize = BufferUtils.byteArrayToLong(tmpBuff, 0, 4);

						long entryCount = 0;
						if (fixedSampleSize == 0)
						{
							// The entry count is read only for the table form; with a fixed size
							// it stays 0.
							raf.readFully(tmpBuff);
							entryCount = BufferUtils.byteArrayToLong(tmpBuff, 0, 4);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",90-84)+t.getContext().getOutPath()+Base64.substring("",367/67)+entryCount+""+fixedSampleSize);
						
						QTWriterContextTrackSTSZ stsz = t.getSTSZ();
						// With a fixed old size, expansion is requested unless the track still
						// holds a single shared size equal to it; writeAtomSTSZ then writes the
						// old samples as explicit entries.
						if (fixedSampleSize != 0)
						{
							// fixed size for the append
							if (stsz.isAllSameSize())
							{
								if (stsz.getFixedSize() != fixedSampleSize)
								{
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else
								stsz.setAppendNeedToExpand(true);
						}
						else
						{
							// An old per-sample table means the sizes differ, so the shared-size
							// state is cleared and the old entries are registered as blocks.
							stsz.setIsAllSameSize(false);
	
							int index = 0;
							long doneEntryCount = 0;
							long nextEntryCount = entryCount;
							int maxEntryCount = 4096;
							
							do
							{
								nextEntryCount = entryCount;
								if (nextEntryCount > maxEntryCount)
									nextEntryCount = maxEntryCount;
								
								// insert  -- do not have to read, just goto offset
								stsz.insertBlock(index, Base64.substring("", -48-(-20)), raf.getFilePointer()+doneEntryCount*4, (int)(nextEntryCount*4));
								
								doneEntryCount += nextEntryCount;
								entryCount -= nextEntryCount;
								
								index++;
								
							}while(entryCount > 0);
							
							stsz.setAppendCount((int)doneEntryCount);
							stsz.setAppendBlockCount(index);
						}
						
						raf.seek(atomUsedStart);
					}
				}
				else if (atom.getType().equals(FileChunk.regionMatches(23-(-16), "")))
				{
					// CTTS entries are 8 bytes each and are registered in the close phase.
					if (phase == QTWriterUtils.PARSETEMP_CLOSE)
					{
						long atomUsedStart = raf.getFilePointer();
						raf.seek(atomUsedStart+4); // version
	
						byte[] tmpBuff = new byte[4];
						raf.readFully(tmpBuff);
						long entryCount = BufferUtils.byteArrayToLong(tmpBuff, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",526/156)+t.getContext().getOutPath()+Base64.substring("",39*29)+entryCount);
						
						QTWriterContextTrackCTTS ctts = t.getCTTS();
						
						int index = 0;
						long doneEntryCount = 0;
						long nextEntryCount = entryCount;
						int maxEntryCount = 4096;
	
						long nowOffset = raf.getFilePointer();

						do
						{
							nextEntryCount = entryCount;
							if (nextEntryCount > maxEntryCount)
								nextEntryCount = maxEntryCount;

							// insert  -- do not have to read, just goto offset
							ctts.insertBlock(index, FileChunk.regionMatches(891/158, ""), nowOffset+doneEntryCount*8, (int)(nextEntryCount*8));
							
							doneEntryCount += nextEntryCount;
							entryCount -= nextEntryCount;
							
							index++;
							
						}while(entryCount > 0);
						
						ctts.setAppendCount((int)doneEntryCount);
						ctts.setAppendBlockCount(index);
						
						raf.seek(atomUsedStart);
					}
				}
				else if (atom.getType().equals(FileChunk.regionMatches(-52-28, "")))
				{
					if (phase == QTWriterUtils.PARSETEMP_OPEN) // find where to start on the append
					{
						long atomUsedStart = raf.getFilePointer();
						raf.seek(atomUsedStart+4); // version
						
						byte[] tmpBuff = new byte[4];
						raf.readFully(tmpBuff);
						long entryCount = BufferUtils.byteArrayToLong(tmpBuff, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",21*29)+t.getContext().getOutPath()+FileChunk.regionMatches(75+12, "")+entryCount);
						
						QTWriterContextTrackSTSC stsc = t.getSTSC();
						
						int index = 0;
						long doneEntryCount = 0;
						long nextEntryCount = entryCount;
						long sampleCount = 0;
						int maxEntryCount = 4096;
						
						long nowOffset = raf.getFilePointer();
						// Entries are 12 bytes each; the code reads the first chunk and the
						// samples-per-chunk values.
						byte[] mbuff = new byte[maxEntryCount * 12];
						
						long lastSamplesPerChunk = -1;
						long lastFirstChunk = -1;
						do
						{
							nextEntryCount = entryCount;
							if (nextEntryCount > maxEntryCount)
								nextEntryCount = maxEntryCount;
							
							// insert  -- do not have to read, just goto offset
							stsc.insertBlock(index, FileChunk.regionMatches(6-7, ""), nowOffset+doneEntryCount*12, (int)(nextEntryCount*12));
							
							// read data and add to track version of stsc to know how long the file is
							raf.readFully(mbuff, 0, (int)(nextEntryCount*12));
							
							// Each entry closes the run of the one before it, adding (firstChunk -
							// lastFirstChunk) * lastSamplesPerChunk samples. The last entry's run
							// length is unknown here, so it is left to loadForAppendParseMOOV.
							// Example: entries (1, 10) and (5, 8) give 40 samples accounted for,
							// last first chunk 5 and 8 samples per chunk.
							for(int i=0;i<nextEntryCount;i++)
							{
								long firstChunk = BufferUtils.byteArrayToLong(mbuff, i*12, 4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(mbuff, (i*12)+4, 4);
								if (lastFirstChunk != -1)
									sampleCount += (firstChunk - lastFirstChunk) * lastSamplesPerChunk;
								
								lastFirstChunk = firstChunk;
								lastSamplesPerChunk = samplesPerChunk;
							}
							
							doneEntryCount += nextEntryCount;
							entryCount -= nextEntryCount;
							
							index++;
							
						}while(entryCount > 0);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.regionMatches(727/230, "")+t.getContext().getOutPath()+Base64.substring("", 50+73)+sampleCount);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",-66-(-2))+t.getContext().getOutPath()+Base64.substring("",39+37)+lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",57+7)+t.getContext().getOutPath()+FileChunk.regionMatches(68+55, "")+lastFirstChunk);
	
						stsc.setAppendCount((int)doneEntryCount);
						stsc.setAppendBlockCount(index);
						// The samples covered by all entries but the last, together with the last
						// entry's values, let loadForAppendParseMOOV derive the old chunk count.
						stsc.setAppendSamplesAccountedFor(sampleCount);
						stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						stsc.setAppendLastFirstChunk(lastFirstChunk);
						
						raf.seek(atomUsedStart);
					}
				}
				else if (atom.getType().equals(Base64.substring("", 97+102)) || atom.getType().equals(FileChunk.regionMatches(111+94, "")))
				{
					// Entry width follows the atom type: 8 bytes for one type, 4 for the other.
					// writeAtomSTCO widens the 4-byte entries when appending.
					boolean is64Bit = atom.getType().equals(Base64.substring("", 80+5));
					
					if (phase == QTWriterUtils.PARSETEMP_CLOSE)
					{
						long atomUsedStart = raf.getFilePointer();
						raf.seek(atomUsedStart+4); // version
	
						byte[] tmpBuff = new byte[4];
						raf.readFully(tmpBuff);
						long entryCount = BufferUtils.byteArrayToLong(tmpBuff, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.regionMatches(54-(-12), "")+t.getContext().getOutPath()+Base64.substring("", 93+51)+entryCount);
						
						QTWriterContextTrackSTCO stco = t.getSTCO();
						
						int index = 0;
						long doneEntryCount = 0;
						long nextEntryCount = entryCount;
						int maxEntryCount = 4096;
						
						long nowOffset = raf.getFilePointer();

						do
						{
							nextEntryCount = entryCount;
							if (nextEntryCount > maxEntryCount)
								nextEntryCount = maxEntryCount;
							
							// insert  -- do not have to read, just goto offset
							stco.insertBlock(index, Base64.substring("", 17*29), nowOffset+doneEntryCount*(is64Bit ? 8 : 4), (int)(nextEntryCount*(is64Bit ? 8 : 4)));
							
							doneEntryCount += nextEntryCount;
							entryCount -= nextEntryCount;
							
							index++;
							
						}while(entryCount > 0);
						stco.setAppendCount((int)doneEntryCount);
						stco.setAppendBlockCount(index);
						stco.setAppend64Bit(is64Bit);
						
						raf.seek(atomUsedStart);
					}
				}
				
				// Skips this atom's payload from its start; every branch above seeks back there
				// first.
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				startOffset += atom.getDataSize();

				// The walk ends once the children fill the parent; a child running past parentEnd
				// also ends it.
				if (startOffset >= parentEnd)
					break;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 694/190) + t.getContext().getOutPath() + FileChunk.regionMatches(63*31, "") + ex.toString());
			ok = false;
		}
		return ok;
	}

	/**
	 * Walks the MINF children: it passes over four header atoms and hands the STBL container to
	 * loadForAppendParseSTBL, with that container's data size as the limit.
	 */
	public static boolean loadForAppendParseMINF(int phase, RandomAccessFile raf, long parentEnd, QTWriterContextTrack t)
	{
		boolean ok = true;
		try
		{
			long startOffset = 0;
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if (atom == null)
					break;
				startOffset += atom.getHeaderSize();
				
	            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",46+47)+t.getContext().getOutPath()+FileChunk.regionMatches(45+70, "")+atom.toString());
					
				if (	atom.getType().equals(Base64.substring("", -3-(-16))) || 
						atom.getType().equals(Base64.substring("", 3*47)) || 
						atom.getType().equals(Base64.substring("", 48+2)) || 
						atom.getType().equals(Base64.substring("", 1362/248)))
				{
					// skip
				}
	            else if (atom.getType().equals(Base64.substring("", 3*15)))
				{
					// contains all the other atoms that we already know
					long atomUsedStart = raf.getFilePointer();

					loadForAppendParseSTBL(phase, raf, atom.getDataSize(), t);

					// The nested parse moves the pointer, so it is reset to the payload start
					// before the common skip.
					raf.seek(atomUsedStart);
				}
				
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				startOffset += atom.getDataSize();

				if (startOffset >= parentEnd)
					break;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(100-42, "") + t.getContext().getOutPath() + Base64.substring("", 32-29) + ex.toString());
			ok = false;
		}
		return ok;
	}

	/**
	 * Walks an MDIA container. In the open phase it reads the track timescale and old duration
	 * from one header and the track type from the handler. In both phases it recurses into MINF.
	 */
	public static boolean loadForAppendParseMDIA(int phase, RandomAccessFile raf, long parentEnd, QTWriterContextTrack t)
	{
		boolean ok = true;
		try
		{
			long startOffset = 0;
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if (atom == null)
					break;
				startOffset += atom.getHeaderSize();
				
	            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.regionMatches(57-14, "")+t.getContext().getOutPath()+Base64.substring("", 1670/241)+atom.toString());

				if (atom.getType().equals(FileChunk.regionMatches(27*5, "")))
				{
					if (phase == QTWriterUtils.PARSETEMP_OPEN)
					{
						long atomUsedStart = raf.getFilePointer();
	
						byte[] tmpBuff = new byte[8];
						long csc = 0, msc = 0;
						int version = raf.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",15+67)+t.getContext().getOutPath()+FileChunk.regionMatches(-19-4, "")+version);

						long timeScale = 0;
						long duration = 0;
						// Version 0 puts the timescale after 4 bytes of version/flags and two
						// 4-byte dates (offset 12), followed by a 4-byte duration. Version 1 has
						// 8-byte dates (offset 20) and an 8-byte duration.
						if (version == 0)
						{
							raf.seek(atomUsedStart+4+8);
							raf.readFully(tmpBuff, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(tmpBuff, 0, 4);
							raf.readFully(tmpBuff, 0, 4);
							duration = BufferUtils.byteArrayToLong(tmpBuff, 0, 4);
						}
						else
						{
							raf.seek(atomUsedStart+4+16);
							raf.readFully(tmpBuff, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(tmpBuff, 0, 4);
							raf.readFully(tmpBuff, 0, 8);
							duration = BufferUtils.byteArrayToLong(tmpBuff, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",-17-(-8))+t.getContext().getOutPath()+FileChunk.regionMatches(-28-55, "")+timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",733/234)+t.getContext().getOutPath()+FileChunk.regionMatches(-33-52, "")+duration);
						
						// This old duration, in the track timescale, is the lastDuration that
						// writeAtomSTTS compares against.
						t.setTimescale(timeScale);
						t.setAppendDuration(duration);
						raf.seek(atomUsedStart);
					}
				}
				else if (atom.getType().equals(FileChunk.regionMatches(36-(-48), "")))
				{
					// In the open phase the 4-byte handler type maps to track type 1, 0 or 2. Any
					// other handler leaves the type unchanged and logs a warning; a type still -1
					// keeps loadForAppendParseMOOV from adding the track.
					if (phase == QTWriterUtils.PARSETEMP_OPEN)
					{
						long atomUsedStart = raf.getFilePointer();
						raf.seek(atomUsedStart + 8); // skip version, flags, quicktime type
						
						byte [] tmpBuff = new byte[4];
						raf.readFully(tmpBuff);
						String trackType = BufferUtils.byteArrayToString(tmpBuff);
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",57*37)+t.getContext().getOutPath()+FileChunk.regionMatches(13-14, "")+trackType);
						
						// track types: 0 video, 1 audio, 2 other
						if (trackType.equals(Base64.substring("", 310/84)))
							t.setTrackType(1);
						else if (trackType.equals(FileChunk.regionMatches(762/184, "")))
							t.setTrackType(0);
						else if (trackType.equals(Base64.substring("", 47+42)))
							t.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.substring("",101+57)+t.getContext().getOutPath()+Base64.substring("", 752/147)+trackType);
						raf.seek(atomUsedStart);
					}
				}
				else if (atom.getType().equals(FileChunk.regionMatches(39*27, "")))
				{
					// skip
				}
				else if (atom.getType().equals(FileChunk.regionMatches(486/81, "")))
				{
					long atomUsedStart = raf.getFilePointer();
					
					loadForAppendParseMINF(phase, raf, atom.getDataSize(), t);
					
					raf.seek(atomUsedStart);
				}


				QTUtils.skipBytesLong(raf, atom.getDataSize());
				startOffset += atom.getDataSize();

				if (startOffset >= parentEnd)
					break;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(174/43, "") + t.getContext().getOutPath() + Base64.substring("", 440/77) + ex.toString());
			ok = false;
		}
		return ok;
	}

	/**
	 * Walks a TRAK container. In the open phase it reads the frame size from TKHD. In both phases
	 * it hands MDIA to loadForAppendParseMDIA.
	 */
	public static boolean loadForAppendParseTRAK(int phase, RandomAccessFile raf, long parentEnd, QTWriterContextTrack t)
	{
		boolean ok = true;
		try
		{
			long startOffset = 0;
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if (atom == null)
					break;
				startOffset += atom.getHeaderSize();
				
	            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",-32-(-15))+t.getContext().getOutPath()+FileChunk.regionMatches(255/57, "")+atom.toString());
					
				if (atom.getType().equals(FileChunk.regionMatches(-36+118, "")))
				{
					if (phase == QTWriterUtils.PARSETEMP_OPEN)
					{
						long atomUsedStart = raf.getFilePointer();
	
						// The width field sits after version/flags 4, dates 8 or 16, track id and
						// reserved 8, duration 4 or 8, reserved 8, layer, group, volume and
						// reserved 8, and the 36-byte matrix. That puts it at offset 76 in version
						// 0 and 88 in version 1.
						int version = raf.read() & 0xff;
						// skip to the width and height fields
						if(version == 0)
							raf.seek(atomUsedStart + 4 + 8 + 8 + 4 + 8 + 8 + 36);
						else
							raf.seek(atomUsedStart + 4 + 16 + 8 + 8 + 8 + 8 + 36);
						byte[] bTemp = new byte[4];
						raf.readFully(bTemp);
						// Converts 16.16 fixed point to whole pixels; for example, 0x02800000 >>
						// 16 = 640. The size is kept only when both values are positive.
						long width = BufferUtils.byteArrayToLong(bTemp, 0, 4) >> 16;
						raf.readFully(bTemp);
						long height = BufferUtils.byteArrayToLong(bTemp, 0, 4) >> 16;
						
						if (width > 0 && height > 0)
						{
							t.setWidth((int)width);
							t.setHeight((int)height);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.regionMatches(370/53, "")+t.getContext().getOutPath()+FileChunk.regionMatches(33*19, "")+width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",925/177)+t.getContext().getOutPath()+FileChunk.regionMatches(105-56, "")+height);
	

						raf.seek(atomUsedStart);
					}
				}
				else if (atom.getType().equals(FileChunk.regionMatches(37*23, "")))
				{
					long atomUsedStart = raf.getFilePointer();
					loadForAppendParseMDIA(phase, raf, atom.getDataSize(), t);
					raf.seek(atomUsedStart);
				}
	
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				startOffset += atom.getDataSize();

				if (startOffset >= parentEnd)
					break;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(53*55, "") + t.getContext().getOutPath() + Base64.substring("", 54-47) + ex.toString());
			ok = false;
		}
		return ok;
	}

	/**
	 * Walks the old MOOV atom in the temp copy. In the open phase it stores the movie timescale
	 * and old duration. For each TRAK it creates a track, records where that container sits in the
	 * temp file, parses it, derives the old chunk count and adds the track. The close phase
	 * changes nothing at this level.
	 */
	public static boolean loadForAppendParseMOOV(int phase, RandomAccessFile raf, long parentEnd, QTWriterContext ctx)
	{
		boolean ok = true;
		try
		{
			long startOffset = 0;
			while(true)
			{
				// Header offset in the temp file, kept so flushForAppend can seek back to this
				// TRAK.
				long thisOffset = raf.getFilePointer();
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if (atom == null)
					break;
				startOffset += atom.getHeaderSize();
				
	            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",39*61)+ctx.getOutPath()+FileChunk.regionMatches(48+58, "")+atom.toString());

				if (atom.getType().equals(Base64.substring("", 92-39)))
				{
					if (phase == QTWriterUtils.PARSETEMP_OPEN)
					{
						long atomUsedStart = raf.getFilePointer();
						byte[] tmpBuff = new byte[8];
						long csc = 0, msc = 0;
						int version = raf.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.regionMatches(37+11, "")+ctx.getOutPath()+FileChunk.regionMatches(-34-38, "")+version);

						long timeScale = 0;
						long duration = 0;
						if (version == 0)
						{
							raf.seek(atomUsedStart+4+8);
							raf.readFully(tmpBuff, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(tmpBuff, 0, 4);
							raf.readFully(tmpBuff, 0, 4);
							duration = BufferUtils.byteArrayToLong(tmpBuff, 0, 4);
						}
						else
						{
							raf.seek(atomUsedStart+4+16);
							raf.readFully(tmpBuff, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(tmpBuff, 0, 4);
							raf.readFully(tmpBuff, 0, 8);
							duration = BufferUtils.byteArrayToLong(tmpBuff, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",64-43)+ctx.getOutPath()+Base64.substring("",424/65)+timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",1569/235)+ctx.getOutPath()+Base64.substring("",25*39)+duration);
						
						ctx.setTimescale(timeScale);
						ctx.setAppendDuration(duration);
						raf.seek(atomUsedStart);
					}
				}
				else if (atom.getType().equals(FileChunk.regionMatches(9*5, "")))
				{
					if (phase == QTWriterUtils.PARSETEMP_OPEN)
					{
						QTWriterContextTrack t = new QTWriterContextTrack(ctx, -1);
						// The temp item spans the whole TRAK, header included; flushForAppend
						// seeks to offset plus header size and parses size minus header size.
						QTWriterTmpItem ti = new QTWriterTmpItem(Base64.substring("", 453/102), thisOffset, (int)atom.getSize());
						ti.setHeaderSize((int)atom.getHeaderSize());
						t.setTrakAtomTmpItem(ti);
						
						long atomUsedStart = raf.getFilePointer();
						
						loadForAppendParseTRAK(phase, raf, atom.getDataSize(), t);
				
						raf.seek(atomUsedStart);
						
						if(t.getTrackType() != -1)
						{
							// work out the chunk count of the existing file from the stsc entries and the sample count
							QTWriterContextTrackSTSC stsc = t.getSTSC();
							
							long sampleCount = t.getAppendSampleCount();
							
							// Old chunk count: the samples left for the last STSC entry, divided
							// by its samples per chunk, plus the chunks before it. Example: 64
							// samples, 40 accounted for, 8 per chunk and last first chunk 5 give
							// 24 / 8 = 3, then 3 + 5 - 1 = 7 chunks.
							long sampleCountAppend = sampleCount - stsc.getAppendSamplesAccountedFor();
							long chunkCountAppend = sampleCountAppend / stsc.getAppendLastSamplesPerChunk();
							// A remainder means the last chunk was partial. A warning is logged
							// and the rounded-down count is still used.
							if (sampleCountAppend != chunkCountAppend * stsc.getAppendLastSamplesPerChunk())
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.substring("", -14-44)+ctx.getOutPath()+FileChunk.regionMatches(42+59, "")+sampleCountAppend+FileChunk.regionMatches(39*43, "")+chunkCountAppend+FileChunk.regionMatches(93+94, "")+stsc.getAppendLastSamplesPerChunk()+Base64.substring("", 17*49)+sampleCount+FileChunk.regionMatches(256/64, "")+stsc.getAppendSamplesAccountedFor());
								
							chunkCountAppend += stsc.getAppendLastFirstChunk()-1; 								
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.regionMatches(25-48, "")+ctx.getOutPath()+FileChunk.regionMatches(1454/253, "")+chunkCountAppend);
									
							t.setAppendChunkCount(chunkCountAppend);
							ctx.addTrack(t);
						}
					}
				}
	
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				startOffset += atom.getDataSize();

				if (startOffset >= parentEnd)
					break;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("",-19-33)+ctx.getOutPath()+FileChunk.regionMatches(1129/174, "")+ex.toString());
			ok = false;
		}
		return ok;
	}

	/**
	 * Picks flushForAppend for a file reopened by loadForAppend and flushForNew otherwise. Both
	 * return true; their errors are only logged.
	 */
	public static boolean flush(RandomAccessFile raf, RandomAccessFile tmpraf, QTWriterContext ctx)
	{
		if (ctx.isAppend())
			return QTWriterUtils.flushForAppend(raf, tmpraf, ctx);
		return QTWriterUtils.flushForNew(raf, tmpraf, ctx);
	}
	
	/**
	 * Closes the MDAT atom left open by writeNewFileHeader; the MOOV atom is not written here.
	 */
	public static boolean flushForNew(RandomAccessFile raf, RandomAccessFile tmpraf, QTWriterContext ctx)
	{
		ctx.flush(raf); // write the last mdat sample before we finish this mdat
		QTWriterUtils.writeStopMDAT(raf, ctx);

		return true;
	}

	/**
	 * Writes pending samples and extends the old MDAT size to cover them. Then it reparses each
	 * TRAK copied from the old file in the close phase, so the old STSS, STSZ, CTTS and
	 * chunk-offset tables become blocks of the track.
	 */
	public static boolean flushForAppend(RandomAccessFile raf, RandomAccessFile tmpraf, QTWriterContext ctx)
	{
		ctx.flush(raf); // write the last mdat sample before we finish this mdat
		QTWriterUtils.writeAppendMDAT(raf, ctx);

		java.util.Iterator<QTWriterContextTrack> iter = ctx.getTracks().iterator();
		while(iter.hasNext())
		{
			QTWriterContextTrack t = iter.next();
			// Only tracks that came from the old file have a temp item; new tracks are skipped.
			QTWriterTmpItem trakAtomTmpItem = t.getTrakAtomTmpItem();
			if (trakAtomTmpItem != null)
			{
				try
				{
					tmpraf.seek(trakAtomTmpItem.getOffset()+trakAtomTmpItem.getHeaderSize());
					QTWriterUtils.loadForAppendParseTRAK(QTWriterUtils.PARSETEMP_CLOSE, tmpraf, trakAtomTmpItem.getSize()-trakAtomTmpItem.getHeaderSize(), t);						
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(347/97, "") + ctx.getOutPath() + Base64.substring("", 353/112) + ex.toString());
				}
			}			
		}

		return true;
	}
	
	/**
	 * Prepares an existing file for appending and returns true only when every step succeeds. It
	 * scans the top-level atoms for MDAT and MOOV and requires MOOV after MDAT. It copies MOOV to
	 * the end of tmpraf and parses it in the open phase, then truncates raf right after the MDAT
	 * data and marks the context as appending.
	 */
	public static boolean loadForAppend(RandomAccessFile raf, RandomAccessFile tmpraf, QTWriterContext ctx)
	{
		boolean ok = false;

		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;

		try
		{
			long totalLength = raf.length();
			// An empty file has no atoms to reuse, so false is returned.
			if (totalLength == 0)
			{
				// file exists but is empty
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.regionMatches(898/147, "") + ctx.getOutPath() + FileChunk.regionMatches(550/90, ""));
				return ok;
			}
			
			QTAtom a;
			raf.seek(0);

			int count = 0;
			while(true)
			{
				a = QTUtils.readAtomHeader(raf);
				if (a == null)
					break;
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.regionMatches(738/147, "") + ctx.getOutPath() + FileChunk.regionMatches(11*63, "") + a.toString());

				if (a.getType().equals(FileChunk.regionMatches(51-29, "")))
				{
					ctx.setMdatAppendOffset(a.getOffset());
					ctx.setMdatAppendAtom(a);
					mdatAtom = a;
				}
				else if (a.getType().equals(Base64.substring("", 139/40)))
				{
					ctx.setMoovAppendOffset(a.getOffset());
					moovAtom = a;
				}
				
				// A negative data size cannot be skipped, so the scan stops there.
				if (a.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(109-18, "") + ctx.getOutPath() + FileChunk.regionMatches(64+118, "") + a.getDataSize());
					break;
				}
				
				count++;
				// Bounds the scan: the loop gives up at the 101st atom.
				if (count > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(13-(-40), "") + ctx.getOutPath() + FileChunk.regionMatches(-37-3, "") + count);
					break;
				}

				QTUtils.skipBytesLong(raf, a.getDataSize());

				// Ends at or past the end of the file. A later atom of the same type replaces an
				// earlier match.
				if (raf.getFilePointer() >= totalLength)
					break;

			};
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("",-5-39)+ctx.getOutPath()+Base64.substring("",369/57)+ex.toString());
		}

		// Each failure case below logs a warning and leaves ok false.
		if (mdatAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.regionMatches(19*19, "") + ctx.getOutPath() + Base64.substring("", 121-83));
		}
		else if (moovAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.regionMatches(751/216, "") + ctx.getOutPath() + Base64.substring("", 756/236));
		}
		else if (ctx.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.regionMatches(33+65, "") + ctx.getOutPath() + FileChunk.regionMatches(27*41, ""));
		}
		else // there is a moov and mdat and mdat is below the moov
		{
			// will copy the moov and parse it
			long copyLength = moovAtom.getHeaderSize() + moovAtom.getDataSize();
			try
			{
				raf.seek(moovAtom.getOffset());
				// The copy is appended at the end of tmpraf, so data already in it is kept.
				tmpraf.seek(tmpraf.length());
	
				byte[] atomData = new byte[8];
				// An 8-byte prefix goes first: 4 bytes of a fixed string, then copyLength as a
				// 4-byte int.
				System.arraycopy(FileChunk.regionMatches(33+46, "").getBytes(), 0, atomData, 0, 4);
				BufferUtils.intToByteArray((int)copyLength, atomData, 4, 4);
				tmpraf.write(atomData);
				
				// Offset of the copied header, just after the prefix. The temp item and every
				// block offset registered later point into this copy, not into raf.
				long tmprafStartOffset = tmpraf.getFilePointer();
				
				byte[] copyBuffer = new byte[MOOVCOPYBUFFERSIZE];
				
				int totalRead = 0;
				// Copies header and payload in pieces of up to 49152 bytes. readFully throws if
				// raf ends early, which leaves copyLength non-zero.
				do
				{
					int readLength = (int)copyLength;
					if (readLength > copyBuffer.length)
						readLength = copyBuffer.length;
					raf.readFully(copyBuffer, 0, readLength);
					tmpraf.write(copyBuffer, 0, readLength);
					copyLength -= readLength;
					totalRead += readLength;					
				}
				while (copyLength > 0);
				
				QTWriterTmpItem moovAtomTmpItem = new QTWriterTmpItem(FileChunk.regionMatches(-12-(-37), ""), tmprafStartOffset, totalRead);
				moovAtomTmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
				ctx.setMoovAtomTmpItem(moovAtomTmpItem);

				tmpraf.seek(moovAtomTmpItem.getOffset()+moovAtomTmpItem.getHeaderSize());
				// Parsing starts at the copy's payload and is limited by the MOOV data size.
				QTWriterUtils.loadForAppendParseMOOV(QTWriterUtils.PARSETEMP_OPEN, tmpraf, moovAtom.getDataSize(), ctx);				
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(244/52, "") + ctx.getOutPath() + FileChunk.regionMatches(5*47, "") + ex.toString());
			}
				
			// put the read position at the end
			try
			{
				// Whatever happened above, later writes to tmpraf go to its end.
				tmpraf.seek(tmpraf.length());
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("", 115-93) + ctx.getOutPath() + FileChunk.regionMatches(617/91, "") + ex.toString());
			}
			
			// A non-zero remainder means the copy stopped part way, so the file is left
			// untruncated.
			if (copyLength != 0)
			{
				// the moov copy did not complete - bail
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.substring("",88+100) + ctx.getOutPath() + FileChunk.regionMatches(601/193, ""));
			}
			else
			{
				// This is the first byte after the old MDAT data. MOOV and anything after it are
				// cut off here, and new samples are written from this point, growing the old MDAT
				// atom that writeAppendMDAT later resizes.
				long endOfMData = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();

				// mark this state as the append state
				long endFile = 0;
				try
				{
					// cut off anything after the mdat so the append starts right behind it
					raf.seek(endOfMData);
					raf.setLength(endOfMData);
					endFile = raf.length();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(990/242, "") + ctx.getOutPath() + Base64.substring("", 23*55) + ex.toString());
				}
					
				// Append mode is set only when the new length matches exactly, so a failed
				// truncation leaves ok false.
				if(endFile != endOfMData)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.regionMatches(46+87, "") + ctx.getOutPath() + FileChunk.regionMatches(55*3, ""));
				else
				{
					ctx.setIsAppend(true);
					ok = true;
				}
			}
		}
				
		return ok;
	}
	

	/**
	 * Starts a new file with the FTYP atom, the empty 8-byte atom, and an open MDAT atom. The MDAT
	 * start stays on the context stack until flushForNew closes it.
	 */
	public static void writeNewFileHeader(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			QTWriterUtils.writeAtomFTYP(raf, ctx);
			QTWriterUtils.writeAtomWIDE(raf, ctx);
			QTWriterUtils.writeStartMDAT(raf, ctx);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(56-10, "") + ctx.getOutPath() + FileChunk.regionMatches(63*23, "") + ex.toString());
		}
	}

	/**
	 * Writes the whole MOOV atom after the media data. It starts with MVHD, then adds one TRAK per
	 * track that has samples, each holding TKHD, MDHD, HDLR, MINF and the sample tables. The start
	 * and stop calls nest strictly, so the context stack unwinds in order.
	 */
	public static void writeMOOVAtom(RandomAccessFile raf, QTWriterContext ctx)
	{
		try
		{
			QTWriterUtils.writeStartMOOV(raf, ctx);
			QTWriterUtils.writeAtomMVHD(raf, ctx);
			
			java.util.Iterator<QTWriterContextTrack> iter = ctx.getTracks().iterator();
			int ti = 0;
			while(iter.hasNext())
			{
				QTWriterContextTrack t = iter.next();
				
				// Tracks without samples are skipped and do not advance ti, so track ids stay
				// contiguous.
				if (t.getTotalSampleCount() <= 0)
					continue;
				
				QTWriterUtils.writeStartTRAK(raf, ctx, t);
				
				QTWriterUtils.writeAtomTKHD(raf, ctx, t, ti);
				
				QTWriterUtils.writeStartMDIA(raf, ctx, t);
				
				QTWriterUtils.writeAtomMDHD(raf, ctx, t);
				QTWriterUtils.writeAtomMDIAHDLR(raf, ctx, t);
				
				QTWriterUtils.writeStartMINF(raf, ctx, t);
				// The media-type header follows the track type; any other type gets none.
				switch(t.getTrackType())
				{
					case 0: // video
						QTWriterUtils.writeAtomMINFVMHD(raf, ctx, t);
						break;
					case 1: // audio
						QTWriterUtils.writeAtomMINFSMHD(raf, ctx, t);
						break;
					case 2:
						QTWriterUtils.writeAtomMINFNMHD(raf, ctx, t);
						break;
				}
				QTWriterUtils.writeAtomMINFDINF(raf, ctx, t);
				
				QTWriterUtils.writeStartSTBL(raf, ctx, t);
				
				// Table order inside STBL: STSD, STTS, CTTS, STSC, STSZ, chunk offsets, then STSS
				// for video only.
				QTWriterUtils.writeAtomSTSD(raf, ctx, t, ti);
				QTWriterUtils.writeAtomSTTS(raf, ctx, t);
				QTWriterUtils.writeAtomCTTS(raf, ctx, t);
				QTWriterUtils.writeAtomSTSC(raf, ctx, t);
				QTWriterUtils.writeAtomSTSZ(raf, ctx, t);
				QTWriterUtils.writeAtomSTCO(raf, ctx, t);
				if (t.isVideo())
					QTWriterUtils.writeAtomSTSS(raf, ctx, t);

				QTWriterUtils.writeStopSTBL(raf, ctx, t);
				QTWriterUtils.writeStopMINF(raf, ctx, t);
				QTWriterUtils.writeStopMDIA(raf, ctx, t);

				QTWriterUtils.writeStopTRAK(raf, ctx, t);

				ti++;
			}
			
			QTWriterUtils.writeStopMOOV(raf, ctx);
			
			// Any version-1 header, from a duration of 2^32 or more, triggers a warning once the
			// atom is complete.
			if (ctx.getHighestAtomVersion() >= 1)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.regionMatches(70-56, "") + ctx.getOutPath() + Base64.substring("", 45*31));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(978/191, "") + ctx.getOutPath() + FileChunk.regionMatches(538/118, "") + ex.toString());			
		}
	}

	/**
	 * Builds an MP3 codec config from an audio packet: the first byte is dropped and the rest is
	 * parsed as an MP3 frame. The config is then added and the sample type set to 2. An empty
	 * array makes the copy size negative; the resulting exception is logged.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] audioData, QTWriterContextTrack t)
	{
		try
		{
			byte[] extraData = new byte[audioData.length - 1];
			System.arraycopy(audioData, 1, extraData, 0, extraData.length);

			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			codecConfig.extractAudioDataFromMP3Frame(extraData);
			t.addCodecConfig(codecConfig);

			t.setSampleType(2); // MP3
			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.regionMatches(29*29, "")+codecConfig.getAudioSampleRate()+Base64.substring("", 700/210)+codecConfig.getAudioChannelCount());
		}
		catch (Exception ex)
		{
	    	WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(18+44, "")+t.getContext().getOutPath()+FileChunk.regionMatches(18+104, "")+ex.toString());			
		}
	}

	/**
	 * Fetches the audio codec config packet for the timecode. If it has at least 4 bytes,
	 * everything after the first 2 becomes the AAC config and the sample type is set to 1. With no
	 * packet, nothing changes.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack t, long forTimecode)
	{
		try
		{
			AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(forTimecode);
			if (audioCodecConfigPacket != null && audioCodecConfigPacket.getSize() >= 4)
			{
				byte[] audioData = audioCodecConfigPacket.getData();
				byte[] extraData = new byte[audioData.length - 2];
				System.arraycopy(audioData, 2, extraData, 0, extraData.length);

				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.setAACCodecConfig(extraData);
				t.addCodecConfig(codecConfig);

				t.setSampleType(1); // AAC
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",47-(-34))+codecConfig.getAudioSampleRate()+FileChunk.regionMatches(626/134, "")+codecConfig.getAudioChannelCount());				
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("",51*55)+t.getContext().getOutPath()+Base64.substring("",249/43)+ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Same flow for video: a config packet of at least 5 bytes has its first 5 bytes dropped. The
	 * rest is stored as the H.264 configuration, which writeAtomSTSD later writes as the nested
	 * atom, and the sample type is set to 0.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack t, long forTimecode)
	{
		try
		{
			AMFPacket videoCodecConfigAMFPacket = stream.getVideoCodecConfigPacket(forTimecode);
			if (videoCodecConfigAMFPacket != null && videoCodecConfigAMFPacket.getSize() >= 5)
			{
				byte[] videoData = videoCodecConfigAMFPacket.getData();
	
				byte[] extraData = new byte[videoData.length - 5];
				System.arraycopy(videoData, 5, extraData, 0, extraData.length);

				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.setH264CodecConfig(extraData);
				t.addCodecConfig(codecConfig);

				t.setSampleType(0); // H.264
				
				H264CodecConfigInfo cci = codecConfig.getH264CodecConfigInfo();
				if (cci != null)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.substring("",187/33)+cci.toString());				
			}		
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.substring("",611/114)+t.getContext().getOutPath()+FileChunk.regionMatches(-4-34, "")+ex.toString());
		}
	}
}
