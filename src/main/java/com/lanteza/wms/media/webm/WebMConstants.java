/*
 * Collects the numeric values used to read or write a WebM/Matroska stream in EBML form: element
 * IDs, track type codes, pixel crop indices, doc type versions and a size ceiling. The ID table
 * ALLIDS and the name table ALLNAMES are read side by side, position for position, by idToName,
 * the single method, which turns an element ID into a display name through that shared index. All
 * state is static and set at class initialization. The name table is built at that point by calls
 * into helper classes, so those classes must load before ALLNAMES or idToName is first used.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WebMConstants
{
	public static final String DOCTYPE_WEBM = "";
	public static final int DOCTYPE_VERSION = 2;
	public static final int DOCTYPE_READVERSION = 2;

	/**
	 * Equals 2^56 − 1, the largest number that fits in the 56 value bits of an eight-byte EBML
	 * size field, so a size above it cannot be written in that form.
	 */
	public static final long MAXEBMLGROUPSIZE = 72057594037927935L;

	/**
	 * Track type codes as stored in a Matroska TrackType element. The higher codes sit on hex
	 * boundaries: 16, 17 and 18 are 0x10, 0x11 and 0x12, and 32 is 0x20. The value 0 is kept for a
	 * type that is not known.
	 */
	public static final int TRACKTYPE_UNKNOWN = 0;
	public static final int TRACKTYPE_VIDEO = 1;
	public static final int TRACKTYPE_AUDIO = 2;
	public static final int TRACKTYPE_COMPLEX = 3;
	public static final int TRACKTYPE_LOGO = 16;
	public static final int TRACKTYPE_SUBTITLE = 17;
	public static final int TRACKTYPE_BUTTONS = 18;
	public static final int TRACKTYPE_CONTROL = 32;

	public static final String CODECID_VIDEO_VP8 = "";
	public static final String CODECID_AUDIO_VORBIS = "";

	public static final String TRACKNAME_VIDEO = "";
	public static final String TRACKNAME_AUDIO = "";

	/**
	 * Indices for the four crop sides, in bottom, top, left, right order, matching the order of
	 * the VIDEOPIXELCROPB, T, L and R IDs below. PIXELCROP_TOTAL is the count of those indices, so
	 * an array sized by it has one slot per side, from 0 to 3.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	public static final int PIXELCROP_TOTAL = 4;

	public static final long[] LENGTH_DESCRIPTOR = { };

	public static final long[] VALUE_MASK = { };

	/**
	 * Held as a long like the element IDs that follow, not as an int like the doc type versions
	 * above.
	 */
	public static final long EBML_VERSION = 1;

	/**
	 * Each ID is the raw EBML element ID written in decimal with its length-marker bits kept, so
	 * its byte count follows from its leading byte. For example, 440786851 is 0x1A45DFA3: its
	 * first byte 0x1A has three leading zero bits, which marks a four-byte ID. By contrast, 236 is
	 * 0xEC, a one-byte ID.
	 */
	public static final long EBML_ID_HEADER = 440786851L;
	public static final long EBML_ID_EBMLVERSION = 17030L;
	public static final long EBML_ID_EBMLREADVERSION = 17143L;
	public static final long EBML_ID_EBMLMAXIDLENGTH = 17138L;
	public static final long EBML_ID_EBMLMAXSIZELENGTH = 17139L;
	public static final long EBML_ID_DOCTYPE = 17026L;
	public static final long EBML_ID_DOCTYPEVERSION = 17031L;
	public static final long EBML_ID_DOCTYPEREADVERSION = 17029L;
	public static final long EBML_ID_VOID = 236L;
	public static final long EBML_ID_CRC32 = 191L;

	/**
	 * Top-level children of the Segment, all four-byte IDs. For example, 408125543 is 0x18538067,
	 * whose leading byte 0x18 again has three leading zero bits.
	 */
	public static final long MATROSKA_ID_SEGMENT = 408125543L;
	public static final long MATROSKA_ID_INFO = 357149030L;
	public static final long MATROSKA_ID_TRACKS = 374648427L;
	public static final long MATROSKA_ID_CUES = 475249515L;
	public static final long MATROSKA_ID_TAGS = 307544935L;
	public static final long MATROSKA_ID_SEEKHEAD = 290298740L;
	public static final long MATROSKA_ID_ATTACHMENTS = 423732329L;
	public static final long MATROSKA_ID_CLUSTER = 524531317L;
	public static final long MATROSKA_ID_CHAPTERS = 272869232L;

	/**
	 * Segment information fields, whose IDs take two or three bytes: 17545 is 0x4489, and 2807729
	 * is 0x2AD7B1, whose leading byte 0x2A has two leading zero bits and so marks three bytes.
	 */
	public static final long MATROSKA_ID_TIMECODESCALE = 2807729L;
	public static final long MATROSKA_ID_DURATION = 17545L;
	public static final long MATROSKA_ID_TITLE = 31657L;
	public static final long MATROSKA_ID_WRITINGAPP = 22337L;
	public static final long MATROSKA_ID_MUXINGAPP = 19840L;
	public static final long MATROSKA_ID_DATEUTC = 17505L;
	public static final long MATROSKA_ID_SEGMENTUID = 29604L;

	/**
	 * Track entry fields. Every one-byte ID in this class has its top bit set, so each lies from
	 * 128 to 255; for example, 174 is 0xAE.
	 */
	public static final long MATROSKA_ID_TRACKENTRY = 174L;
	public static final long MATROSKA_ID_TRACKNUMBER = 215L;
	public static final long MATROSKA_ID_TRACKUID = 29637L;
	public static final long MATROSKA_ID_TRACKTYPE = 131L;
	public static final long MATROSKA_ID_TRACKAUDIO = 225L;
	public static final long MATROSKA_ID_TRACKVIDEO = 224L;

	public static final long MATROSKA_ID_CODECID = 134L;
	public static final long MATROSKA_ID_CODECPRIVATE = 25506L;
	public static final long MATROSKA_ID_CODECNAME = 2459272L;
	public static final long MATROSKA_ID_CODECINFOURL = 3883072L;
	public static final long MATROSKA_ID_CODECDOWNLOADURL = 2536000L;
	public static final long MATROSKA_ID_CODECDECODEALL = 170L;
	public static final long MATROSKA_ID_TRACKNAME = 21358L;
	public static final long MATROSKA_ID_TRACKLANGUAGE = 2274716L;
	public static final long MATROSKA_ID_TRACKFLAGENABLED = 185L;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 136L;
	public static final long MATROSKA_ID_TRACKFLAGFORCED = 21930L;
	public static final long MATROSKA_ID_TRACKFLAGLACING = 156L;
	public static final long MATROSKA_ID_TRACKMINCACHE = 28135L;
	public static final long MATROSKA_ID_TRACKMAXCACHE = 28152L;
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 2352003L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 28032L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING = 25152L;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE = 2306383L;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID = 21998L;
	public static final long MATROSKA_ID_VIDEOFRAMERATE = 2327523L;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 21680L;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 21690L;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 176L;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 186L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPB = 21674L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT = 21691L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL = 21708L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR = 21725L;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 21682L;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 154L;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE = 21433L;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO = 21683L;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE = 3061028L;

	/**
	 * Audio settings. 181 (0xB5) and 159 (0x9F) are one-byte IDs, while 30901 (0x78B5) is a
	 * two-byte ID because 0x78 has one leading zero bit.
	 */
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 181L;
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 30901L;
	public static final long MATROSKA_ID_AUDIOBITDEPTH = 25188L;
	public static final long MATROSKA_ID_AUDIOCHANNELS = 159L;

	public static final long MATROSKA_ID_ENCODINGORDER = 20529L;
	public static final long MATROSKA_ID_ENCODINGSCOPE = 20530L;
	public static final long MATROSKA_ID_ENCODINGTYPE = 20531L;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 20532L;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO = 16980L;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 16981L;

	/**
	 * Cue point fields. In Matroska, a cue point entry groups one cue time with one or more track
	 * positions, and each track position names a track and the cluster holding the frame.
	 */
	public static final long MATROSKA_ID_POINTENTRY = 187L;
	public static final long MATROSKA_ID_CUETIME = 179L;
	public static final long MATROSKA_ID_CUETRACKPOSITION = 183L;
	public static final long MATROSKA_ID_CUETRACK = 247L;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION = 241L;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER = 21368L;

	public static final long MATROSKA_ID_TAG = 29555L;
	public static final long MATROSKA_ID_SIMPLETAG = 26568L;
	public static final long MATROSKA_ID_TAGNAME = 17827L;
	public static final long MATROSKA_ID_TAGSTRING = 17543L;
	public static final long MATROSKA_ID_TAGLANG = 17530L;
	public static final long MATROSKA_ID_TAGDEFAULT= 17588L;
	public static final long MATROSKA_ID_TAGTARGETS = 25536L;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE = 25546L;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 26826L;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 25541L;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 25540L;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 25542L;

	/**
	 * In Matroska, a seek entry pairs a SEEKID, the ID of a top-level element, with a SEEKPOSITION
	 * measured from the start of the Segment's data.
	 */
	public static final long MATROSKA_ID_SEEKENTRY = 19899L;
	public static final long MATROSKA_ID_SEEKID = 21419L;
	public static final long MATROSKA_ID_SEEKPOSITION = 21420L;

	public static final long MATROSKA_ID_CLUSTERTIMECODE = 231L;
	public static final long MATROSKA_ID_CLUSTERPOSITION = 167L;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE = 171L;

	/**
	 * In Matroska, a SIMPLEBLOCK (0xA3) carries a frame directly. A BLOCK (0xA1) sits inside a
	 * BLOCKGROUP (0xA0), next to the optional duration and reference elements listed here.
	 */
	public static final long MATROSKA_ID_BLOCKGROUP = 160L;
	public static final long MATROSKA_ID_SIMPLEBLOCK = 163L;
	public static final long MATROSKA_ID_BLOCK = 161L;
	public static final long MATROSKA_ID_BLOCKDURATION = 155L;
	public static final long MATROSKA_ID_BLOCKREFERENCE = 251L;

	public static final long MATROSKA_ID_ATTACHEDFILE = 24999L;
	public static final long MATROSKA_ID_FILEDESC = 18046L;
	public static final long MATROSKA_ID_FILENAME = 18030L;
	public static final long MATROSKA_ID_FILEMIMETYPE = 18016L;
	public static final long MATROSKA_ID_FILEDATA = 18012L;
	public static final long MATROSKA_ID_FILEUID = 18094L;

	/**
	 * Chapter and edition fields. Chapter atoms (0xB6) nest inside an edition entry, and each
	 * atom's display element (0x80) holds the string and language pairs.
	 */
	public static final long MATROSKA_ID_EDITIONENTRY = 17849L;
	public static final long MATROSKA_ID_CHAPTERATOM = 182L;
	public static final long MATROSKA_ID_CHAPTERTIMESTART = 145L;
	public static final long MATROSKA_ID_CHAPTERTIMEEND = 146L;
	public static final long MATROSKA_ID_CHAPTERDISPLAY = 128L;
	public static final long MATROSKA_ID_CHAPSTRING = 133L;
	public static final long MATROSKA_ID_CHAPLANG = 17276L;
	public static final long MATROSKA_ID_EDITIONUID = 17852L;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 17853L;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 17883L;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED = 17885L;
	public static final long MATROSKA_ID_CHAPTERUID = 29636L;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 152L;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 17816L;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 25539L;

	/**
	 * Scanned linearly by idToName. A match at position i selects ALLNAMES[i], so both arrays must
	 * keep the same order for each name to line up with its ID.
	 */
	public static final long[] ALLIDS = { };

	/**
	 * Filled once at class initialization, each entry by a static helper call whose integer
	 * argument is a constant expression that Java folds at compile time; for example, 72 + 80 is
	 * passed as 152. Entries are read only by position, so inserting or removing one shifts every
	 * later name relative to ALLIDS.
	 */
	public static final String[] ALLNAMES = 
	{
		Base64.substring("", 72 + 80),
		FileChunk.regionMatches(1036 / 215, ""),
		FileChunk.regionMatches(29 - 19, ""),
		Base64.substring("", 43 * 47),
		Base64.substring("", 63 * 29),
		FileChunk.regionMatches(3 * 31, ""),
		FileChunk.regionMatches(39 * 55, ""),
		FileChunk.regionMatches(-29 - -25, ""),
		FileChunk.regionMatches(13 * 39, ""),
		Base64.substring("", 49 + 11),
		Base64.substring("", 29 * 61),
		FileChunk.regionMatches(-5 - 8, ""),
		FileChunk.regionMatches(1173 / 191, ""),
		Base64.substring("", 21 - -33),
		FileChunk.regionMatches(524 / 119, ""),
		Base64.substring("", 1089 / 198),
		FileChunk.regionMatches(13 * 41, ""),
		FileChunk.regionMatches(119 - 53, ""),
		FileChunk.regionMatches(102 + 127, ""),
		Base64.substring("", 34 - -19),
		FileChunk.regionMatches(42 - 3, ""),
		FileChunk.regionMatches(1197 / 181, ""),
		Base64.substring("", 1226 / 180),
		FileChunk.regionMatches(61 * 21, ""),
		FileChunk.regionMatches(61 * 25, ""),
		Base64.substring("", 116 + 83),
		Base64.substring("", 834 / 244),
		Base64.substring("", 33 * 45),
		Base64.substring("", 21 * 3),
		Base64.substring("", 224 / 59),
		FileChunk.regionMatches(19 + 28, ""),
		FileChunk.regionMatches(57 + 115, ""),
		FileChunk.regionMatches(53 - -58, ""),
		Base64.substring("", 6 - -12),
		FileChunk.regionMatches(23 * 51, ""),
		Base64.substring("", 17 - -35),
		FileChunk.regionMatches(35 * 57, ""),
		FileChunk.regionMatches(115 + 51, ""),
		Base64.substring("", 23 * 41),
		FileChunk.regionMatches(70 + 114, ""),
		Base64.substring("", 753 / 152),
		Base64.substring("", 61 * 17),
		Base64.substring("", 4 + 12),
		Base64.substring("", 3 - -28),
		FileChunk.regionMatches(447 / 75, ""),
		Base64.substring("", 431 / 123),
		Base64.substring("", -60 - 17),
		FileChunk.regionMatches(23 - -60, ""),
		FileChunk.regionMatches(819 / 122, ""),
		Base64.substring("", 26 - -44),
		Base64.substring("", 59 * 63),
		FileChunk.regionMatches(47 * 13, ""),
		FileChunk.regionMatches(756 / 146, ""),
		FileChunk.regionMatches(15 * 53, ""),
		Base64.substring("", 29 * 51),
		FileChunk.regionMatches(53 * 47, ""),
		FileChunk.regionMatches(577 / 165, ""),
		FileChunk.regionMatches(51 - 54, ""),
		FileChunk.regionMatches(-63 - 47, ""),
		Base64.substring("", 446 / 73),
		Base64.substring("", -16 - 2),
		Base64.substring("", 59 * 5),
		FileChunk.regionMatches(-28 - 43, ""),
		FileChunk.regionMatches(768 / 150, ""),
		FileChunk.regionMatches(234 / 37, ""),
		FileChunk.regionMatches(29 + 89, ""),
		Base64.substring("", 25 + 72),
		Base64.substring("", -45 - 14),
		Base64.substring("", 485 / 121),
		FileChunk.regionMatches(5 * 49, ""),
		FileChunk.regionMatches(64 + 68, ""),
		FileChunk.regionMatches(35 * 5, ""),
		Base64.substring("", 431 / 105),
		Base64.substring("", 1034 / 157),
		FileChunk.regionMatches(19 - 10, ""),
		Base64.substring("", 293 / 63),
		Base64.substring("", 56 + 51),
		FileChunk.regionMatches(44 + 41, ""),
		FileChunk.regionMatches(63 * 35, ""),
		Base64.substring("", -37 - -61),
		FileChunk.regionMatches(11 * 51, ""),
		Base64.substring("", 44 - 19),
		Base64.substring("", 47 - 14),
		Base64.substring("", 33 * 47),
		FileChunk.regionMatches(41 + 5, ""),
		Base64.substring("", 110 + 4),
		Base64.substring("", 30 - -8),
		FileChunk.regionMatches(520 / 147, ""),
		FileChunk.regionMatches(499 / 117, ""),
		Base64.substring("", 17 * 41),
		Base64.substring("", 33 - -24),
		FileChunk.regionMatches(49 * 5, ""),
		FileChunk.regionMatches(1219 / 238, ""),
		FileChunk.regionMatches(47 + 55, ""),
		FileChunk.regionMatches(47 * 23, ""),
		FileChunk.regionMatches(27 - 28, ""),
		FileChunk.regionMatches(-40 - 50, ""),
		Base64.substring("", 33 * 39),
		FileChunk.regionMatches(41 + 1, ""),
		FileChunk.regionMatches(48 + 41, ""),
		Base64.substring("", 998 / 201),
		FileChunk.regionMatches(45 - 49, ""),
		Base64.substring("", 306 / 86),
		Base64.substring("", 57 + 99),
		FileChunk.regionMatches(59 + 25, ""),
		FileChunk.regionMatches(61 * 31, ""),
		FileChunk.regionMatches(49 * 31, ""),
		FileChunk.regionMatches(-49 - 13, ""),
		Base64.substring("", 45 + 79),
		Base64.substring("", 109 - 70),
		FileChunk.regionMatches(20 + 20, ""),
		FileChunk.regionMatches(-47 - 46, ""),
		Base64.substring("", -24 - 52),
		Base64.substring("", 50 - 56),
		FileChunk.regionMatches(-12 - 27, ""),
		Base64.substring("", -40 - 11),
		Base64.substring("", 25 - 20),
		Base64.substring("", 1307 / 232),
		FileChunk.regionMatches(2 + 104, ""),
		Base64.substring("", 25 * 19),
		Base64.substring("", -28 - 48),
		Base64.substring("", 90 + 111),
		FileChunk.regionMatches(212 / 37, ""),
		FileChunk.regionMatches(89 - 12, ""),
		FileChunk.regionMatches(114 - 100, "")
	};

	/**
	 * Finds the position of id in ALLIDS and returns the ALLNAMES entry at that position, or else
	 * a default name. The index is bounds-checked before use, so the array read itself cannot go
	 * out of range for any id.
	 */
	public static String idToName(long id)
	{
		// Default result, kept when the position reached by the scan below lies outside ALLNAMES.
		String name = FileChunk.regionMatches(-57 - 21, "");
		
		int i = 0;
		// Stops at the first equal ID, so if ALLIDS held a duplicate, only the earlier position
		// would ever be used. If id is absent, the loop ends with i equal to ALLIDS.length.
		while (i < ALLIDS.length && ALLIDS[i] != id)
			i++;
		// The guard bounds i by ALLNAMES rather than by whether a match was found. When id is
		// absent, i is ALLIDS.length, and the entry at that position is used if ALLNAMES is long
		// enough to have one; otherwise the default stays.
		if (i < ALLNAMES.length)
			name = ALLNAMES[i];
		
		return name;
	}
}
