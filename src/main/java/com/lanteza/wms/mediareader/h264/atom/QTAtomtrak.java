/*
 * Models one track container of a QuickTime/MP4 movie, keeping the media, user-data and
 * track-header child atoms a parser hands in through the setters, and answering track type, id and
 * language from them. It also stores PlayReady sample-index entries keyed by their first sample
 * number and reads each sample's IV and optional subsample sizes from a random-access reader.
 * getPlayReadySampleInfo keeps the last sample number, file position and index entry between
 * calls, so asking for samples in ascending order reads on from the cached position instead of
 * searching and walking the index again.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	// @formatter:off
	static String[] languageCodes = {Base64.substring("", 11 - 32), FileChunk.regionMatches(-15 - -64, ""),
		FileChunk.regionMatches(-20 - 54, ""), FileChunk.regionMatches(16 - 47, ""),
		Base64.substring("", 31 * 47), Base64.substring("", 886 / 143), Base64.substring("", 948 / 137),
		FileChunk.regionMatches(588 / 110, ""), FileChunk.regionMatches(35 * 33, ""),
		Base64.substring("", 1557 / 224), FileChunk.regionMatches(3 * 19, ""),
		Base64.substring("", 23 * 37), FileChunk.regionMatches(-17 - -33, ""),
		Base64.substring("", 31 * 27), FileChunk.regionMatches(1126 / 195, ""),
		FileChunk.regionMatches(63 * 47, ""), FileChunk.regionMatches(118 + 23, ""),
		FileChunk.regionMatches(832 / 147, ""), FileChunk.regionMatches(45 * 7, ""),
		FileChunk.regionMatches(420 / 116, ""), Base64.substring("", 18 - -21),
		FileChunk.regionMatches(49 - -38, ""), FileChunk.regionMatches(21 * 31, ""),
		Base64.substring("", 774 / 233), FileChunk.regionMatches(29 + 125, ""),
		FileChunk.regionMatches(12 + 79, ""), FileChunk.regionMatches(86 + 68, ""),
		Base64.substring("", 1444 / 237), FileChunk.regionMatches(27 * 15, ""), "",
		Base64.substring("", -48 - 21), "", Base64.substring("", 41 - 25), Base64.substring("", 418 / 63),
		"", FileChunk.regionMatches(-44 - 23, ""), FileChunk.regionMatches(53 * 9, ""),
		FileChunk.regionMatches(49 - -57, ""), Base64.substring("", 751 / 131),
		FileChunk.regionMatches(1201 / 208, ""), Base64.substring("", 49 * 35),
		FileChunk.regionMatches(27 + 24, ""), FileChunk.regionMatches(393 / 94, ""),
		FileChunk.regionMatches(-24 - 61, ""), Base64.substring("", 7 * 29), Base64.substring("", 3 + 81),
		Base64.substring("", 80 + 75), FileChunk.regionMatches(-2 - 21, ""), Base64.substring("", 53 - 45),
		FileChunk.regionMatches(50 - 5, ""), FileChunk.regionMatches(43 * 13, ""),
		FileChunk.regionMatches(89 - 15, ""), FileChunk.regionMatches(89 + 24, ""),
		Base64.substring("", 49 * 43), Base64.substring("", -13 - -31),
		FileChunk.regionMatches(111 - 91, ""), Base64.substring("", -51 - 18),
		FileChunk.regionMatches(738 / 196, ""), "", Base64.substring("", 331 / 48),
		Base64.substring("", 9 + 67), Base64.substring("", 47 * 37), Base64.substring("", 602 / 161),
		FileChunk.regionMatches(1247 / 221, ""), Base64.substring("", 45 * 7),
		Base64.substring("", 1669 / 240), Base64.substring("", 35 + 53),
		Base64.substring("", 35 * 19), FileChunk.regionMatches(1147 / 196, ""),
		FileChunk.regionMatches(-66 - 35, ""), Base64.substring("", 636 / 111),
		FileChunk.regionMatches(309 / 84, ""), FileChunk.regionMatches(-57 - -63, ""),
		FileChunk.regionMatches(-31 - -58, ""), Base64.substring("", -36 - 45),
		Base64.substring("", 36 - 31), "", FileChunk.regionMatches(408 / 105, ""),
		FileChunk.regionMatches(53 * 51, ""), Base64.substring("", 69 - 17),
		Base64.substring("", 207 / 40), Base64.substring("", 11 * 61),
		FileChunk.regionMatches(424 / 130, ""), Base64.substring("", 50 + 109),
		FileChunk.regionMatches(985 / 175, ""), FileChunk.regionMatches(31 - -52, ""),
		FileChunk.regionMatches(30 + 58, ""), Base64.substring("", 622 / 110),
		FileChunk.regionMatches(-49 - -2, ""), FileChunk.regionMatches(-66 - -9, ""), "",
		Base64.substring("", 88 + 117), "", Base64.substring("", 912 / 136),
		Base64.substring("", 926 / 241), "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", Base64.substring("", 334 / 111),
		Base64.substring("", 1164 / 171), Base64.substring("", 473 / 70),
		FileChunk.regionMatches(319 / 58, ""), FileChunk.regionMatches(211 / 47, ""),
		FileChunk.regionMatches(58 - 17, ""), Base64.substring("", 32 - -21),
		FileChunk.regionMatches(-41 - -17, ""), Base64.substring("", 367 / 89),
		Base64.substring("", 13 * 57), FileChunk.regionMatches(5 * 7, "")};
	//@formatter:on

	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	/**
	 * Sorted by first sample number so tailMap/headMap can find the entry that covers a requested
	 * sample.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
	private int trackNumber = 0;
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();

	/**
	 * Cursor for getPlayReadySampleInfo: the sample number whose record starts at currentPos in
	 * currentIndex, or -1 when nothing is cached.
	 */
	private long currentSample = -1;
	private long currentPos = -1;
	private PlayReadySampleIndex currentIndex = null;

	public QTAtomtrak(String type, long pos, long bytes, long idx)
	{
		super(type, pos, bytes, idx);
	}

	/**
	 * Copies the header fields of an already parsed generic atom, passing headerSize as the fourth
	 * constructor argument.
	 */
	public QTAtomtrak(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}

	public void addEditListEntry(QTEditListEntry entry)
	{
		editListEntries.add(entry);
	}

	/**
	 * Falls back to a fixed string when no media atom is set, so isVideo and isAudio then both
	 * return false unless that string equals one of their constants.
	 */
	public String getMinfType()
	{
		if (mdiaAtom != null)
			return mdiaAtom.getMinfType();
		return Base64.substring("", 17 * 33);
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public boolean isVideo()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_VIDEO);
	}

	public boolean isAudio()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_AUDIO);
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	/**
	 * Reads the id from the track header atom, returning -1 before one is set.
	 */
	public long getTrackId()
	{
		if (tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}

	public void setTrackId(int trackId)
	{
		trackNumber = trackId;
	}

	public void addPlayReadyIndex(long sampleNum, PlayReadySampleIndex index)
	{
		if (playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		// A second index for the same first sample number replaces the earlier one.
		playReadyIndexes.put(new Long(sampleNum), index);
	}

	/**
	 * Clears the cursor so the next lookup searches the index map again.
	 */
	private final void resetState()
	{
		currentSample = -1;
		currentPos = -1;
		currentIndex = null;
	}

	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null)
			return false;
		if (playReadyIndexes.size() <= 0)
			return false;
		return true;
	}

	/**
	 * Returns null when no indexes are stored, when the sample cannot be reached, or when an
	 * exception occurs before the result object is created.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long trackSampleNum)
	{
		if (playReadyIndexes == null)
			return null;
		if (playReadyIndexes.size() <= 0)
			return null;

		PlayReadySampleInfo pcsInfo = null;
		try
		{
			long szEncSample = -1;
			byte[] tmpBuffer = new byte[4];
			// A cache hit (the sample right after the last one read) skips the search and reads
			// straight from currentPos.
			if (trackSampleNum != currentSample)
			{
				long index = 0;
				PlayReadySampleIndex sampleIndex = null;

				Long sample = new Long(trackSampleNum);
				SortedMap<Long, PlayReadySampleIndex> indexes = playReadyIndexes.tailMap(sample);
				// An index starting exactly at the requested sample is used directly.
				if (indexes.size() > 0 && indexes.firstKey().longValue() == trackSampleNum)
				{
					index = indexes.firstKey().longValue();
					sampleIndex = indexes.get(indexes.firstKey());
				}
				else
				{
					// Otherwise the nearest index starting before the sample is used; if none
					// exists, the first index is used.
					indexes = playReadyIndexes.headMap(sample);
					if (indexes.size() > 0)
					{
						index = indexes.lastKey().longValue();
						sampleIndex = indexes.get(indexes.lastKey());
					}
					else
					{
						index = playReadyIndexes.firstKey().longValue();
						sampleIndex = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}

				if (sampleIndex != null)
				{
					currentSample = index;
					currentIndex = sampleIndex;
					currentPos = currentIndex.getFilePos();

					// Bit 2 of the flags means each sample record carries a subsample table after
					// its IV.
					int indexFlags = currentIndex.getFlags();
					int samplePerIV = currentIndex.getIvSize();
					szEncSample = 0;

					reader.seek(currentPos + szEncSample);

					// walk forward from the index start to the requested sample
					while (currentSample != trackSampleNum)
					{
						// Skips one record: ivSize bytes of IV, then, with subsamples, a 2-byte
						// count and 6 bytes per entry. Example: ivSize 8 and one subsample per
						// record gives 16-byte records, so the sample three past the index start
						// lies 48 bytes in.
						szEncSample += samplePerIV;
						reader.seek(currentPos + szEncSample);

						if ((indexFlags & 2) == 2)
						{
							reader.read(tmpBuffer, 0, 2);
							// 2-byte subsample count
							int subSampleCount = BufferUtils.byteArrayToInt(tmpBuffer, 0, 2);
							szEncSample += 2L + (subSampleCount * 6);
						}
						reader.seek(currentPos + szEncSample);
						// Stops the walk at the end of the index data; the sample then stays
						// unmatched and the warning branch runs.
						if (reader.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
							break;
						currentSample += 1;
					}

					// currentPos now points at the requested sample's record.
					currentPos += szEncSample;
				}
			}

			// Reads the record: the IV first, then the optional subsample table of a 2-byte clear
			// size and a 4-byte encrypted size per entry.
			if (trackSampleNum == currentSample)
			{
				pcsInfo = new PlayReadySampleInfo();
				pcsInfo.algorithmID = currentIndex.getAlgorithmID();
				pcsInfo.isLocalKeyId = currentIndex.isLocalKeyId();
				pcsInfo.ivSize = currentIndex.getIvSize();
				pcsInfo.keyID = currentIndex.getKeyID();
				pcsInfo.iv = new byte[pcsInfo.ivSize];
				reader.seek(currentPos);
				reader.read(pcsInfo.iv, 0, pcsInfo.iv.length);
				if ((currentIndex.getFlags() & 2) == 2)
				{
					reader.read(tmpBuffer, 0, 2);
					// 2-byte subsample count
					int subSampleCount = BufferUtils.byteArrayToInt(tmpBuffer, 0, 2);
					if (subSampleCount > 0)
					{
						pcsInfo.subSample = new PlayReadySubSampleInfo[subSampleCount];
						for (int i = 0; i < subSampleCount; i++)
						{
							pcsInfo.subSample[i] = new PlayReadySubSampleInfo();
							reader.read(tmpBuffer, 0, 2); // nbr bytes of clear data
							pcsInfo.subSample[i].bytesClear = BufferUtils.byteArrayToInt(tmpBuffer, 0, 2);
							reader.read(tmpBuffer, 0, 4);// nbr bytes of encrypted data
							pcsInfo.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(tmpBuffer, 0, 4);
						}
					}
				}
				// After the last record of this index the cursor is cleared; otherwise it advances
				// to the next record so a call for the following sample is a cache hit.
				if (reader.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
					resetState();
				else
				{
					currentPos = reader.getFilePointer();
					currentSample += 1;
				}
			}
			else
			{
				// Reached when the walk ran past the index data; the cursor is reset so the next
				// call searches again.
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(FileChunk.regionMatches(32 - 17, "") + trackSampleNum + Base64.substring("", -46 - -55));
				resetState();
			}
		}
		catch (Exception ex)
		{
			// Errors are logged and swallowed, so callers see only the returned value.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(FileChunk.regionMatches(59 * 27, "") + ex.toString());
			ex.printStackTrace();
		}
		return pcsInfo;
	}

	/**
	 * Derives the language text from the media atom's numeric language value; returns an empty
	 * string for table codes with no entry.
	 */
	public String getLanguageStr()
	{
		String language = "";
		int languageInt = getMdiaAtom().getLanguage();
		// Values above 0x8A are treated as a packed three-letter code; smaller values index
		// languageCodes.
		if (languageInt > 0x8A)
		{
			// packed code: three 5-bit characters, each offset by 0x60
			byte[] tmpLanguage = new byte[3];
			// Fills from the last letter backwards, taking five bits at a time. Example: 0x15C7
			// gives 7, 14 and 5, so the letters are 0x65, 0x6E, 0x67, which read as "eng".
			for (int i = 2; i >= 0; i--)
			{
				tmpLanguage[i] = (byte) (0x60 + (languageInt & 0x1f));
				languageInt >>= 5;
			}
			language = new String(tmpLanguage);
		}
		else
		{
			// Values beyond the table leave the result empty.
			if (languageInt < languageCodes.length)
				language = languageCodes[languageInt];
		}
		return language;
	}
}
