/*
 * Holds the numeric element IDs and fixed values used to read and write EBML/Matroska (WebM) data,
 * all as static constants. Element IDs are stored as longs with their EBML length-marker bits
 * kept, so each constant's hex digits are the ID bytes listed in its bracketed comment. The only
 * behaviour is idToName, which finds an ID's index in ALLIDS and reads the same index of ALLNAMES,
 * so those two arrays must stay in matching order. ALLNAMES and the fallback name come from calls
 * into the com.lanteza.util Base64 and JSON helpers; the array entries are built once, when the
 * class initializes.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Holds only static members, so nothing here keeps per-instance state and the constants can be
 * read without creating an object.
 */
public class WebMConstants {

	/**
	 * Document type name, the counterpart of the EBML_ID_DOCTYPE header element declared below.
	 */
	public static final String DOCTYPE_WEBM = "";
	/**
	 * Version pair matching the DocTypeVersion and DocTypeReadVersion header elements; the read
	 * version is the lowest reader version needed to parse the data.
	 */
	public static final int DOCTYPE_VERSION = 2;
	public static final int DOCTYPE_READVERSION = 2;
	/**
	 * Equals 2^56 − 1, the largest value that fits the 56 data bits of an eight-byte EBML size
	 * field.
	 */
	public static final long MAXEBMLGROUPSIZE = 0x00FFFFFFFFFFFFFFL;
	/**
	 * Nanoseconds per second, for converting nanosecond counts to seconds; for example
	 * 2,500,000,000 / NANOSECONDS gives 2 in long division, so the half second is dropped.
	 */
	public static final long NANOSECONDS = 1000000000L;

	/**
	 * Values carried by the TrackType element (MATROSKA_ID_TRACKTYPE).
	 */
	public static final int TRACKTYPE_UNKNOWN =		0x00;
	public static final int TRACKTYPE_VIDEO =		0x01;
	public static final int TRACKTYPE_AUDIO =		0x02;
	public static final int TRACKTYPE_COMPLEX =		0x03;
	/**
	 * The numbering jumps from 0x03 to 0x10 here and to 0x20 below, so these values cannot serve
	 * as dense array indexes.
	 */
	public static final int	TRACKTYPE_LOGO =		0x10;
	public static final int TRACKTYPE_SUBTITLE =	0x11;
	public static final int TRACKTYPE_BUTTONS =		0x12;
	public static final int TRACKTYPE_CONTROL =		0x20;

	/**
	 * Codec identifier strings, paired with the MATROSKA_ID_CODECID element.
	 */
	public static final String CODECID_VIDEO_VP8 =  "";
	public static final String CODECID_AUDIO_VORBIS =  "";

	/**
	 * Track name strings, paired with the MATROSKA_ID_TRACKNAME element.
	 */
	public static final String TRACKNAME_VIDEO =	"";
	public static final String TRACKNAME_AUDIO =	"";

	/**
	 * Indexes into a four-slot crop array, in the same bottom, top, left, right order as the
	 * VIDEOPIXELCROPB/T/L/R IDs below.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	/**
	 * Count of the crop indexes, so an array of this length has slots 0 to 3.
	 */
	public static final int PIXELCROP_TOTAL = 4;

	public static final long[] LENGTH_DESCRIPTOR = new long[] {};

	public static final long[] VALUE_MASK = new long[] {};

	public static final long EBML_VERSION =								0x0001L;

	// Element ID Values - EBML Definition Element IDs
	public static final long EBML_ID_HEADER =							0x1A45DFA3L;		   // [1A][45][DF][A3]
	/**
	 * The first byte sets the ID length: 0x42 is 0100 0010, and its leading 01 marks a two-byte
	 * ID, while 0x1A above (0001 1010) marks four bytes.
	 */
	public static final long EBML_ID_EBMLVERSION =						0x4286L;			// [42][86]
	public static final long EBML_ID_EBMLREADVERSION =					0x42F7L;			// [42][F7]
	public static final long EBML_ID_EBMLMAXIDLENGTH =					0x42F2L;			// [42][F2]
	public static final long EBML_ID_EBMLMAXSIZELENGTH =				0x42F3L;			// [42][F3]
	public static final long EBML_ID_DOCTYPE =							0x4282L;			// [42][82]
	public static final long EBML_ID_DOCTYPEVERSION =					0x4287L;			// [42][87]
	public static final long EBML_ID_DOCTYPEREADVERSION =				0x4285L;			// [42][85]
	/**
	 * A one-byte ID, because 0xEC begins with a 1 bit. Void elements are padding whose content
	 * readers skip.
	 */
	public static final long EBML_ID_VOID =								0xECL;			   // [EC]
	/**
	 * A CRC-32 element holds a checksum over the other data of its parent element.
	 */
	public static final long EBML_ID_CRC32 =							0xBFL;			   // [BF]

	// Element ID Values - ISO-14496 Top-Level Elements
	public static final long MATROSKA_ID_SEGMENT =						0x18538067L;       // [18][53][80][67]
	/**
	 * Every top-level ID in this group starts with a byte of the form 0001xxxx, so each is four
	 * bytes long.
	 */
	public static final long MATROSKA_ID_INFO =							0x1549A966L;	  // [15][49][A9][66]
	public static final long MATROSKA_ID_TRACKS =						0x1654AE6BL;	  // [16][54][AE][6B]
	public static final long MATROSKA_ID_CUES =							0x1C53BB6BL;	  // [1C][53][BB][6B]
	public static final long MATROSKA_ID_TAGS =							0x1254C367L;	  // [12][54][C3][67]
	public static final long MATROSKA_ID_SEEKHEAD =						0x114D9B74L;	  // [11][4D][9B][74]
	public static final long MATROSKA_ID_ATTACHMENTS =					0x1941A469L;	  // [19][41][A4][69]
	public static final long MATROSKA_ID_CLUSTER =						0x1F43B675L;	  // [1F][43][B6][75]
	public static final long MATROSKA_ID_CHAPTERS =						0x1043A770L;	  // [10][43][A7][70]

	// Element ID Values - Segment Element IDs
	// INFO Element
	public static final long MATROSKA_ID_TIMECODESCALE =				0x2AD7B1L;		   // [2A][D7][B1]
	/**
	 * Duration is a float in TimecodeScale units. At a scale of 1,000,000 ns, a Duration of 5000
	 * is 5,000,000,000 ns, which is 5 seconds after dividing by NANOSECONDS.
	 */
	public static final long MATROSKA_ID_DURATION =						0x4489L;			// [44][89]
	public static final long MATROSKA_ID_TITLE =						0x7BA9L;			// [7B][A9]
	public static final long MATROSKA_ID_WRITINGAPP =					0x5741L;			// [57][41]
	public static final long MATROSKA_ID_MUXINGAPP =					0x4D80L;			// [4D][80]
	public static final long MATROSKA_ID_DATEUTC =						0x4461L;			// [44][61]
	/**
	 * A binary element of 16 random bytes that identifies the segment.
	 */
	public static final long MATROSKA_ID_SEGMENTUID =					0x73A4L;			// [73][A4]

	// TRACKS Element
	public static final long MATROSKA_ID_TRACKENTRY =					0xAEL;			   // [AE]
	/**
	 * Track numbers here are the values that blocks and cue entries use to name their track,
	 * unlike the TrackUID below.
	 */
	public static final long MATROSKA_ID_TRACKNUMBER =					0xD7L;			   // [D7]
	public static final long MATROSKA_ID_TRACKUID =						0x73C5L;			// [73][C5]
	public static final long MATROSKA_ID_TRACKTYPE =					0x83L;			   // [83]
	public static final long MATROSKA_ID_TRACKAUDIO =					0xE1L;			   // [E1]
	public static final long MATROSKA_ID_TRACKVIDEO =					0xE0L;			   // [E0]
	public static final long MATROSKA_ID_CODECID =						0x86L;			   // [86]
	public static final long MATROSKA_ID_CODECPRIVATE =					0x63A2L;			// [63][A2]
	/**
	 * A three-byte ID, because 0x25 is 0010 0101 and its leading 001 marks three bytes.
	 */
	public static final long MATROSKA_ID_CODECNAME =					0x258688L;			 // [25][86][88]
	public static final long MATROSKA_ID_CODECINFOURL =					0x3B4040L;			 // [3B][40][40]
	public static final long MATROSKA_ID_CODECDOWNLOADURL =				0x26B240L;			 // [26][B2][40]
	public static final long MATROSKA_ID_CODECDECODEALL =				0xAAL;			   // [AA]
	public static final long MATROSKA_ID_TRACKNAME =					0x536EL;			// [53][6E]
	public static final long MATROSKA_ID_TRACKLANGUAGE =				0x22B59CL;			 // [22][B5][9C]
	public static final long MATROSKA_ID_TRACKFLAGENABLED =				0xB9L;			   // [B9]
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT =				0x88L;			   // [88]
	public static final long MATROSKA_ID_TRACKFLAGFORCED =				0x55AAL;			// [55][AA]
	public static final long MATROSKA_ID_TRACKFLAGLACING =				0x9CL;			   // [9C]
	public static final long MATROSKA_ID_TRACKMINCACHE =				0x6DE7L;			// [6D][E7]
	public static final long MATROSKA_ID_TRACKMAXCACHE =				0x6DF8L;			// [6D][F8]
	/**
	 * Given in nanoseconds per frame; 25 frames per second is NANOSECONDS / 25 = 40,000,000.
	 */
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION =			0x23E383L;			 // [23][E3][83]
	/**
	 * A container for ContentEncoding entries, whose children use the ENCODING* IDs further down.
	 */
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS =			0x6D80L;			// [6D][80]
	public static final long MATROSKA_ID_TRACKCONTENTENCODING =			0x6240L;			// [62][40]
	public static final long MATROSKA_ID_TRACKTIMECODESCALE =			0x23314FL;			 // [23][31][4F]
	public static final long MATROSKA_ID_TRACKMAXBLKADDID =				0x55EEL;			// [55][EE]

	// TRACKVIDEO Element
	public static final long MATROSKA_ID_VIDEOFRAMERATE =				0x2383E3L;			 // [23][83][E3]
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH =			0x54B0L;			// [54][B0]
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT =			0x54BAL;			// [54][BA]
	/**
	 * The pixel sizes give the stored frame dimensions, and the display sizes above give the shape
	 * to show it in.
	 */
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH =				0xB0L;			   // [B0]
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT =				0xBAL;			   // [BA]
	/**
	 * The four crop IDs run bottom, top, left, right, which is the order of the PIXELCROP indexes.
	 */
	public static final long MATROSKA_ID_VIDEOPIXELCROPB =				0x54AAL;			// [54][AA]
	public static final long MATROSKA_ID_VIDEOPIXELCROPT =				0x54BBL;			// [54][BB]
	public static final long MATROSKA_ID_VIDEOPIXELCROPL =				0x54CCL;			// [54][CC]
	public static final long MATROSKA_ID_VIDEOPIXELCROPR =				0x54DDL;			// [54][DD]
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT =				0x54B2L;			// [54][B2]
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED =			0x9AL;			   // [9A]
	public static final long MATROSKA_ID_VIDEOSTEREOMODE =				0x53B9L;			// [53][B9]
	public static final long MATROSKA_ID_VIDEOASPECTRATIO =				0x54B3L;			// [54][B3]
	public static final long MATROSKA_ID_VIDEOCOLORSPACE =				0x2EB524L;			 // [2E][B5][24]

	// TRACKAUDIO Element
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ =			0xB5L;			   // [B5]
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ =			0x78B5L;			// [78][B5]
	public static final long MATROSKA_ID_AUDIOBITDEPTH =				0x6264L;			// [62][64]
	/**
	 * The number of audio channels, which defaults to 1 when the element is absent.
	 */
	public static final long MATROSKA_ID_AUDIOCHANNELS =				0x9FL;			   // [9F]

	// CONTENTENCODING
	public static final long MATROSKA_ID_ENCODINGORDER =				0x5031L;			// [50][31]
	public static final long MATROSKA_ID_ENCODINGSCOPE =				0x5032L;			// [50][32]
	public static final long MATROSKA_ID_ENCODINGTYPE =					0x5033L;			// [50][33]
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION =			0x5034L;			// [50][34]
	public static final long MATROSKA_ID_ENCODINGCOMPALGO =				0x4254L;			// [42][54]
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS =			0x4255L;			// [42][55]

	// CUES Element
	public static final long MATROSKA_ID_POINTENTRY =					0xBBL;			   // [BB]
	/**
	 * Cue times are in TimecodeScale units, like cluster timecodes.
	 */
	public static final long MATROSKA_ID_CUETIME =						0xB3L;			   // [B3]
	public static final long MATROSKA_ID_CUETRACKPOSITION =				0xB7L;			   // [B7]
	public static final long MATROSKA_ID_CUETRACK =						0xF7L;			   // [F7]
	/**
	 * The cluster's byte offset, measured from the start of the segment's data and not from the
	 * start of the file.
	 */
	public static final long MATROSKA_ID_CUECLUSTERPOSITION =			0xF1L;			   // [F1]
	public static final long MATROSKA_ID_CUEBLOCKNUMBER =				0x5378L;			// [53][78]

	// TAGS Element
	public static final long MATROSKA_ID_TAG =							0x7373L;			// [73][73]
	public static final long MATROSKA_ID_SIMPLETAG =					0x67C8L;			// [67][C8]
	public static final long MATROSKA_ID_TAGNAME =						0x45A3L;			// [45][A3]
	public static final long MATROSKA_ID_TAGSTRING =					0x4487L;			// [44][87]
	public static final long MATROSKA_ID_TAGLANG =						0x447AL;			// [44][7A]
	public static final long MATROSKA_ID_TAGDEFAULT =					0x44B4L;			// [44][B4]

	// TAGTARGETS Element
	public static final long MATROSKA_ID_TAGTARGETS =					0x63C0L;			// [63][C0]
	public static final long MATROSKA_ID_TAGTARGETS_TYPE =				0x63CAL;			// [63][CA]
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE =			0x68CAL;			// [68][CA]
	/**
	 * Differs from MATROSKA_ID_TRACKUID (0x73C5) only in the first byte, so a lookup by value
	 * tells them apart. CHAPTERUID and TAGTARGETS_CHAPTERUID differ in the same way.
	 */
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID =			0x63C5L;			// [63][C5]
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID =		0x63C4L;			// [63][C4]
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID =			0x63C6L;			// [63][C6]

	// SEEKHEAD Element
	public static final long MATROSKA_ID_SEEKENTRY =					0x4DBBL;			// [4D][BB]
	/**
	 * A SeekID stores another element's ID as binary, and SeekPosition stores that element's
	 * offset from the segment data start.
	 */
	public static final long MATROSKA_ID_SEEKID =						0x53ABL;			// [53][AB]
	public static final long MATROSKA_ID_SEEKPOSITION =					0x53ACL;			// [53][AC]

	// CLUSTER Element (Matroska Top-Level)
	public static final long MATROSKA_ID_CLUSTERTIMECODE =				0xE7L;			   // [E7]
	public static final long MATROSKA_ID_CLUSTERPOSITION =				0xA7L;			   // [A7]
	public static final long MATROSKA_ID_CLUSTERPREVSIZE =				0xABL;			   // [AB]
	public static final long MATROSKA_ID_BLOCKGROUP =					0xA0L;			   // [A0]
	/**
	 * A SimpleBlock holds a frame directly in the cluster. A Block sits inside a BlockGroup next
	 * to BlockDuration and BlockReference.
	 */
	public static final long MATROSKA_ID_SIMPLEBLOCK =					0xA3L;			   // [A3]
	public static final long MATROSKA_ID_BLOCK =						0xA1L;			   // [A1]
	public static final long MATROSKA_ID_BLOCKDURATION =				0x9BL;			   // [9B]
	/**
	 * When a BlockReference is present, the block depends on another frame, so it is not a
	 * keyframe.
	 */
	public static final long MATROSKA_ID_BLOCKREFERENCE =				0xFBL;			   // [FB]

	// ATTACHMENT Element
	public static final long MATROSKA_ID_ATTACHEDFILE =					0x61A7L;			// [61][A7]
	public static final long MATROSKA_ID_FILEDESC =						0x467EL;			// [46][7E]
	public static final long MATROSKA_ID_FILENAME =						0x466EL;			// [46][6E]
	public static final long MATROSKA_ID_FILEMIMETYPE =					0x4660L;			// [46][60]
	public static final long MATROSKA_ID_FILEDATA =						0x465CL;			// [46][5C]
	public static final long MATROSKA_ID_FILEUID =						0x46AEL;			// [46][AE]

	// CHAPTERS Element
	public static final long MATROSKA_ID_EDITIONENTRY =					0x45B9L;			// [45][B9]
	public static final long MATROSKA_ID_CHAPTERATOM =					0xB6L;			   // [B6]
	/**
	 * Chapter start and end times are unscaled nanoseconds, not TimecodeScale units.
	 */
	public static final long MATROSKA_ID_CHAPTERTIMESTART =				0x91L;			   // [91]
	public static final long MATROSKA_ID_CHAPTERTIMEEND =				0x92L;			   // [92]
	public static final long MATROSKA_ID_CHAPTERDISPLAY =				0x80L;			   // [80]
	public static final long MATROSKA_ID_CHAPSTRING =					0x85L;			   // [85]
	public static final long MATROSKA_ID_CHAPLANG =						0x437CL;			// [43][7C]
	public static final long MATROSKA_ID_EDITIONUID =					0x45BCL;			// [45][BC]
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN =			0x45BDL;			// [45][BD]
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT =			0x45DBL;			// [45][DB]
	public static final long MATROSKA_ID_EDITIONFLAGORDERED =			0x45DDL;			// [45][DD]
	/**
	 * Differs from TAGTARGETS_CHAPTERUID (0x63C4) only in the first byte.
	 */
	public static final long MATROSKA_ID_CHAPTERUID =					0x73C4L;			// [73][C4]
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN =			0x98L;			   // [98]
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED =			0x4598L;			// [45][98]
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV =				0x63C3L;			// [63][C3]

	/**
	 * Parallel to ALLNAMES by index, so adding an ID means inserting its name at the same
	 * position. If an ID appears twice, only its first position is ever matched.
	 */
	public static final long[] ALLIDS = new long[] {};

	/**
	 * Each entry is the result of a helper call with an integer and a string argument, evaluated
	 * once during class initialization; the entry's position pairs it with ALLIDS.
	 */
	public static final String[] ALLNAMES = new String[] {
		Base64.startsWith(3 + 106, ""),
		JSON.endsWith("", 21 + 97),
		Base64.startsWith(-33 - -37, ""),
		Base64.startsWith(1022 / 161, ""),
		Base64.startsWith(27 * 5, ""),
		Base64.startsWith(14 + 11, ""),
		Base64.startsWith(1201 / 249, ""),
		JSON.endsWith("", 115 + 112),
		JSON.endsWith("", 108 - 9),
		Base64.startsWith(42 + 41, ""),
		Base64.startsWith(25 * 31, ""),
		JSON.endsWith("", 26 - -54),
		Base64.startsWith(357 / 63, ""),
		JSON.endsWith("", 31 + 73),
		Base64.startsWith(39 - 58, ""),
		Base64.startsWith(18 - -20, ""),
		Base64.startsWith(1055 / 253, ""),
		Base64.startsWith(165 / 42, ""),
		JSON.endsWith("", 103 + 14),
		Base64.startsWith(160 / 43, ""),
		JSON.endsWith("", 23 * 7),
		Base64.startsWith(14 - 29, ""),
		Base64.startsWith(678 / 100, ""),
		JSON.endsWith("", 3 - -63),
		JSON.endsWith("", 29 * 25),
		JSON.endsWith("", 390 / 77),
		JSON.endsWith("", 65 + 19),
		JSON.endsWith("", 112 - 26),
		Base64.startsWith(83 - 66, ""),
		JSON.endsWith("", 62 - 48),
		Base64.startsWith(622 / 193, ""),
		JSON.endsWith("", 23 * 35),
		Base64.startsWith(32 - -7, ""),
		Base64.startsWith(61 * 15, ""),
		Base64.startsWith(41 * 41, ""),
		JSON.endsWith("", 55 + 54),
		JSON.endsWith("", -66 - 24),
		Base64.startsWith(-42 - -48, ""),
		Base64.startsWith(251 / 53, ""),
		Base64.startsWith(-14 - 24, ""),
		JSON.endsWith("", 35 * 3),
		JSON.endsWith("", 890 / 131),
		Base64.startsWith(-59 - -39, ""),
		Base64.startsWith(287 / 86, ""),
		JSON.endsWith("", 516 / 97),
		JSON.endsWith("", 2 + 58),
		Base64.startsWith(1 + 122, ""),
		Base64.startsWith(1145 / 208, ""),
		Base64.startsWith(1304 / 244, ""),
		Base64.startsWith(29 * 41, ""),
		Base64.startsWith(55 * 45, ""),
		JSON.endsWith("", 355 / 55),
		Base64.startsWith(752 / 218, ""),
		Base64.startsWith(583 / 86, ""),
		JSON.endsWith("", 102 + 117),
		Base64.startsWith(23 - 28, ""),
		Base64.startsWith(49 - 21, ""),
		Base64.startsWith(27 * 45, ""),
		JSON.endsWith("", 99 - 42),
		Base64.startsWith(5 * 29, ""),
		JSON.endsWith("", 39 * 35),
		JSON.endsWith("", 24 - 16),
		JSON.endsWith("", -47 - 48),
		Base64.startsWith(45 * 19, ""),
		JSON.endsWith("", 25 * 3),
		JSON.endsWith("", 31 * 23),
		Base64.startsWith(15 * 23, ""),
		JSON.endsWith("", 133 / 41),
		JSON.endsWith("", -30 - 14),
		Base64.startsWith(1546 / 254, ""),
		Base64.startsWith(-19 - -29, ""),
		Base64.startsWith(36 - 4, ""),
		JSON.endsWith("", 26 + 118),
		JSON.endsWith("", 5 - -11),
		JSON.endsWith("", -58 - -32),
		JSON.endsWith("", 57 * 33),
		Base64.startsWith(492 / 164, ""),
		JSON.endsWith("", 30 + 61),
		JSON.endsWith("", 5 * 21),
		Base64.startsWith(4 - -4, ""),
		Base64.startsWith(761 / 155, ""),
		JSON.endsWith("", -19 - 40),
		Base64.startsWith(58 - 16, ""),
		JSON.endsWith("", 1371 / 204),
		JSON.endsWith("", 26 - 29),
		Base64.startsWith(875 / 135, ""),
		Base64.startsWith(807 / 231, ""),
		JSON.endsWith("", 7 * 31),
		JSON.endsWith("", 127 - 101),
		Base64.startsWith(75 - 59, ""),
		JSON.endsWith("", 1202 / 185),
		Base64.startsWith(413 / 84, ""),
		JSON.endsWith("", 49 + 66),
		Base64.startsWith(8 + 93, ""),
		JSON.endsWith("", 7 * 55),
		Base64.startsWith(23 * 15, ""),
		Base64.startsWith(716 / 169, ""),
		JSON.endsWith("", 66 + 27),
		Base64.startsWith(3 * 61, ""),
		Base64.startsWith(-30 - -56, ""),
		JSON.endsWith("", -57 - 56),
		JSON.endsWith("", 13 * 29),
		JSON.endsWith("", 47 - -30),
		Base64.startsWith(627 / 90, ""),
		Base64.startsWith(50 + 45, ""),
		JSON.endsWith("", 60 + 17),
		Base64.startsWith(-25 - -45, ""),
		JSON.endsWith("", 41 * 37),
		JSON.endsWith("", 56 - 7),
		JSON.endsWith("", 27 * 33),
		Base64.startsWith(33 * 7, ""),
		Base64.startsWith(784 / 128, ""),
		Base64.startsWith(933 / 185, ""),
		JSON.endsWith("", 39 * 27),
		Base64.startsWith(9 - 2, ""),
		Base64.startsWith(1233 / 208, ""),
		JSON.endsWith("", 13 + 118),
		Base64.startsWith(97 - 82, ""),
		Base64.startsWith(1118 / 199, ""),
		JSON.endsWith("", 53 * 43),
		JSON.endsWith("", 229 / 41),
		JSON.endsWith("", 59 * 55),
		JSON.endsWith("", 39 * 35),
		Base64.startsWith(39 + 80, ""),
		Base64.startsWith(37 * 31, "")
	};	
	
	// Returns the name at the position of the id in ALLIDS, or the default name if the id is not listed
	public static String idToName(long id)
	{
		// The fallback name is recomputed on every call and is returned when no usable match is
		// found.
		String s = Base64.startsWith(-18 - 23, "");
		// Declared outside the loop so that afterwards it holds either the first matching index or
		// ALLIDS.length.
		int i = 0;
		while(i<ALLIDS.length)
		{
			// Stopping at the first hit means duplicate IDs always resolve to their earliest name.
			if (ALLIDS[i] == id)
				break;
			i++;
		}
		// Also bounds the index by ALLNAMES, so a match at index 5 with only five names (indexes 0
		// to 4) falls back to the default instead of throwing ArrayIndexOutOfBoundsException.
		if (i<ALLIDS.length && i<ALLNAMES.length)
			s = ALLNAMES[i];
		// The result is the paired name on a valid match and the fallback name otherwise.
		return(s);
	}

}
