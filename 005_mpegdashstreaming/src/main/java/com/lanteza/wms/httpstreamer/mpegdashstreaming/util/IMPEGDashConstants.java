/*
 * Gathers the numeric codes, defaults, MIME types, XML namespace and profile URNs, indentation
 * strings and manifest placeholder tokens used to build MPEG-DASH manifests and name chunks.
 * Several families pair integer codes with a string array whose entries are in the same order, so
 * code 0 lines up with entry 0. The -1 "unknown" code in each family has no array entry.
 * Brace-wrapped placeholder tokens are combined into two complete XML element templates. The class
 * holds only static final fields, with no methods or mutable state.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class IMPEGDashConstants 
{
	public static final int DEFAULT_CHUNKDURATIONTARGET = 10000;
	public static final int DEFAULT_MAXCHUNKCOUNT = 5;
	public static final int DEFAULT_PLAYLISTCHUNKCOUNT = 5;
	public static final int DEFAULT_REPEATERCHUNKCOUNT = 5;
	
	/**
	 * Chunk type codes run from -1 for unknown to 3, and codes 0 through 3 match the four entries
	 * of CHUNK_TYPE_STRINGS by position.
	 */
	public static final int CHUNK_TYPE_UNKNOWN = -1;
	public static final int CHUNK_TYPE_MEDIA = 0;
	public static final int CHUNK_TYPE_VIDEO = 1;
	public static final int CHUNK_TYPE_AUDIO = 2;
	public static final int CHUNK_TYPE_DATA = 3;
	/**
	 * Entries are computed once, when the class is initialized, from the helper calls. Array
	 * position is what ties an entry to a chunk type code, so reordering or inserting entries
	 * shifts every mapping.
	 */
	public static final String[] CHUNK_TYPE_STRINGS = {
		JSON.endsWith("lggmd", 11*3),
		Base64.startsWith(22+123, "g{wqz"),
		JSON.endsWith("{nxtq", 90+96),
		Base64.startsWith(81-34, "kqes")
	};

	/**
	 * Format codes 0 through 2 match the three entries of CHUNK_FORMAT_STRINGS by position, and -1
	 * is not a valid position in that array.
	 */
	public static final int CHUNK_FORMAT_UNKNOWN = -1;
	public static final int CHUNK_FORMAT_M4S = 0;
	public static final int CHUNK_FORMAT_TS = 1;
	public static final int CHUNK_FORMAT_WEBM = 2;

	public static final String[] CHUNK_FORMAT_STRINGS = {
		Base64.startsWith(28-16, "a9}"),
		JSON.endsWith("rt", 903/144),
		JSON.endsWith("rcee", 18- -19)
	};

	public static final int INITIALIZATION_CHUNK_INDEX = -1;
	
	/**
	 * CHUNKSET_TOTAL equals the number of real chunk-set codes, 0 through 3.
	 */
	public static final int CHUNKSET_UNKNOWN = -1;
	public static final int CHUNKSET_M4S_AV = 0;
	public static final int CHUNKSET_M4S_MUXED = 1;
	public static final int CHUNKSET_TS = 2;
	public static final int CHUNKSET_WEBM = 3;
	public static final int CHUNKSET_TOTAL = 4;
	
	public static final String MIMETYPE_MEDIA_WEBM = "video/webm";
	public static final String MIMETYPE_MEDIA_MP4_VIDEO = "video/mp4";
	public static final String MIMETYPE_MEDIA_MP4_AUDIO = "audio/mp4";
	public static final String MIMETYPE_MEDIA_TS = "video/mp2t";
	
	/**
	 * Codes 0 through 4 match the five entries of MANIFEST_STRINGS by position, and
	 * MANIFESTID_DEFAULT picks the time-based one.
	 */
	public static final int MANIFESTID_UNKNOWN = -1;
	public static final int MANIFESTID_TIMEBASED = 0;
	public static final int MANIFESTID_NUMBERBASED = 1;
	public static final int MANIFESTID_LISTBASED = 2;
	public static final int MANIFESTID_LISTBASED_VIDEO = 3;
	public static final int MANIFESTID_LISTBASED_AUDIO = 4;
	
	public static final int MANIFESTID_DEFAULT = MANIFESTID_TIMEBASED;

	public static final String[] MANIFEST_STRINGS = {
		Base64.startsWith(1561/244, "rnel"),
		Base64.startsWith(-62-59, "i}dhn~"),
		Base64.startsWith(28+39, "/-62"),
		Base64.startsWith(348/106, "omvrqamod"),
		Base64.startsWith(531/149, "omvrf}mcd")
	};

	/**
	 * Indentation prefixes for nested manifest lines, four spaces per level: LEVEL1 is 4 spaces
	 * and LEVEL5 is 20.
	 */
	public static final String LEVEL1 = "    ";
	public static final String LEVEL2 = "        ";
	public static final String LEVEL3 = "            ";
	public static final String LEVEL4 = "                ";
	public static final String LEVEL5 = "                    ";

	/**
	 * A single line feed, appended after the Location and BaseURL templates below.
	 */
	public static final String CRLF_STR = "\n";

	/**
	 * Brace-wrapped tokens that appear in manifest text, including inside the two XML templates
	 * below.
	 */
	public static final String MANIFEST_PLACEHOLDER_PLAYSTART = "{playStart}";
	public static final String MANIFEST_PLACEHOLDER_PLAYDURATION = "{playDuration}";
	public static final String MANIFEST_PLACEHOLDER_PLAYSEEK = "{playSeek}";
	public static final String MANIFEST_PLACEHOLDER_NGRP = "{ngrp}";
	public static final String MANIFEST_PLACEHOLDER_MPDLOCATION_QUERYSTRING = "{mpdloc-query-str}";
	public static final String MANIFEST_PLACEHOLDER_CHUNK_QUERYSTRING = "{chunk-query-str}";
	public static final String MANIFEST_PLACEHOLDER_QUERYENCODED = "{query-encoded}";
	public static final String MANIFEST_PLACEHOLDER_SESSIONID = "{sessionid}";
	
	public static final String MANIFEST_PLACEHOLDER_DOMAIN = "{domain}";
	public static final String MANIFEST_PLACEHOLDER_APPLICATION = "{application}";
	public static final String MANIFEST_PLACEHOLDER_APPINSTANCE = "{appInstance}";
	public static final String MANIFEST_PLACEHOLDER_STREAM = "{stream}";
	public static final String MANIFEST_PLACEHOLDER_FILENAME = "{filename}";
	
	public static final String MANIFEST_PLACEHOLDER_MPDLOCATION = "{mpd-location}";
	/**
	 * Built as a compile-time constant that expands to
	 * "<Location>{domain}/{application}/{appInstance}/{stream}/{filename}{mpdloc-query-str}</Location>"
	 * followed by a line feed. The query token sits directly after the file name, with no
	 * separator added here.
	 */
	public static final String MANIFEST_PLACEHOLDER_MPDLOCATIONXML = "<Location>"+MANIFEST_PLACEHOLDER_DOMAIN+"/"+MANIFEST_PLACEHOLDER_APPLICATION+"/"+MANIFEST_PLACEHOLDER_APPINSTANCE+"/"+MANIFEST_PLACEHOLDER_STREAM+"/"+MANIFEST_PLACEHOLDER_FILENAME+MANIFEST_PLACEHOLDER_MPDLOCATION_QUERYSTRING+"</Location>"+CRLF_STR;
	
	public static final String MANIFEST_PLACEHOLDER_MPDBASEURL = "{mpd-baseurl}";
	/**
	 * Expands to "<BaseURL>{domain}/{application}/{appInstance}/{stream}/</BaseURL>" plus a line
	 * feed. Unlike the Location template, it ends in a slash and has no file name or query token.
	 */
	public static final String MANIFEST_PLACEHOLDER_MPDBASEURLXML = "<BaseURL>"+MANIFEST_PLACEHOLDER_DOMAIN+"/"+MANIFEST_PLACEHOLDER_APPLICATION+"/"+MANIFEST_PLACEHOLDER_APPINSTANCE+"/"+MANIFEST_PLACEHOLDER_STREAM+"/"+"</BaseURL>"+CRLF_STR;

	public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_MEDIA = "{representation-media}";
	public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_AUDIO = "{representation-audio}";
	public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_VIDEO = "{representation-video}";
	public static final String MANIFEST_PLACEHOLDER_BITRATE_MEDIA = "{bitrate-media}";
	public static final String MANIFEST_PLACEHOLDER_BITRATE_AUDIO = "{bitrate-audio}";
	public static final String MANIFEST_PLACEHOLDER_BITRATE_VIDEO = "{bitrate-video}";

	public static final String CHUNK_NAME = "chunk";
	
	/**
	 * Each profile's string set is grouped into PROFILE_STRINGS below, in the order of the
	 * PROFILE_ codes.
	 */
	public static final String[] PROFILE_STRING_WEBM_DISCRETE = {
		JSON.endsWith("`}{wzj", 33+-10),
		Base64.startsWith(11+25, "s`dj%h|"),
		JSON.endsWith("#04:", 31+53)
	};

	public static final String[] PROFILE_STRING_WEBM_MUXED = {
		JSON.endsWith("tagkj}qoo", 160/43),
		JSON.endsWith("yjr|?~amss", -64-50)
	};

	public static final String[] PROFILE_STRING_M4S_DISCRETE = {
		Base64.startsWith(47*13, ".p6'1"),
		JSON.endsWith("s+s,cu", 40-10),
		Base64.startsWith(67+17, "9a%")
	};

	public static final String[] PROFILE_STRING_M4S_MUXED = {
		JSON.endsWith("v(nsj8$&", 49*43),
		Base64.startsWith(25*63, "j<z'fyukk")
	};

	public static final String[] PROFILE_STRING_TS = {
		JSON.endsWith("hv5|", 952/174)
	};
	
	/**
	 * Profile codes 0 through 4 are row positions in PROFILE_STRINGS, and PROFILE_TOTAL equals its
	 * row count. PROFILE_DEFAULT selects the discrete M4S row.
	 */
	public static final int PROFILE_UNKNOWN = -1;
	public static final int PROFILE_WEBM_DISCRETE = 0;
	public static final int PROFILE_WEBM_MUXED = 1;
	public static final int PROFILE_M4S_DISCRETE = 2;
	public static final int PROFILE_M4S_MUXED = 3;
	public static final int PROFILE_TS = 4;
	public static final int PROFILE_TOTAL = 5;

	public static final int PROFILE_DEFAULT = PROFILE_M4S_DISCRETE;

	/**
	 * Row order must follow the PROFILE_ codes: row 2, for example, is PROFILE_STRING_M4S_DISCRETE
	 * because PROFILE_M4S_DISCRETE is 2. Rows differ in length, holding three, two, three, two and
	 * one entries.
	 */
	public static final String[][] PROFILE_STRINGS = {
		PROFILE_STRING_WEBM_DISCRETE,
		PROFILE_STRING_WEBM_MUXED,
		PROFILE_STRING_M4S_DISCRETE,
		PROFILE_STRING_M4S_MUXED,
		PROFILE_STRING_TS
	};
	
    /**
     * The WebM and MP4 values equal the MIMETYPE_MEDIA_ constants above, while the 3GPP type has
     * no counterpart there.
     */
    public static final String MPD_WEBM_MIMETYPE = "video/webm";
    public static final String MPD_M4S_MIMETYPE_VIDEO = "video/mp4";
    public static final String MPD_M4S_MIMETYPE_AUDIO = "audio/mp4";
    public static final String MPD_3GPP_MIMETYPE = "video/3gpp";
    
    /**
     * XML declaration, plus namespace, schema-location and scheme URIs for the MPD root element
     * and its descriptors.
     */
    public static final String XMLHEADER_10_UTF8 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    public static final String MPD_XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String MPD_XMLNS_PLAYREADY = "urn:microsoft:playready";
    public static final String MPD_MP4_PROTECTION_SCHEME = "urn:mpeg:dash:mp4protection:2011";
    public static final String MPD_MPEG2TS_PROTECTION_SCHEME = "urn:mpeg:dash:13818:1:CA_descriptor:2011";
    public static final String MPD_XMLNS_CENC = "urn:mpeg:cenc:2013";
    
	public static final String MPD_XSI_SCHEMALOCATION = "urn:mpeg:DASH:schema:MPD:2011 http://standards.iso.org/ittf/PubliclyAvailableStandards/MPEG-DASH_schema_files/DASH-MPD.xsd";
	public static final String MPD_MPEGB_SCHEMALOCATION = "urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";
    public static final String MPD_XMLNS_XLINK = "http://www.w3.org/1999/xlink";
    public static final String MPD_WEBM_XMLNS = "urn:webm:dash:profile:webm-on-demand:2012";
    public static final String MPD_M4S_XMLNS = "urn:mpeg:dash:schema:mpd:2011"; 
    public static final String MPD_MPEGB_XMLNS = "urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";
    
    public static final String MPD_PROFILE_WEBM_VOD = "urn:webm:dash:profile:webm-on-demand:2012";
    public static final String MPD_PROFILE_M4S_MAIN = "urn:mpeg:dash:profile:isoff-main:2011";
    public static final String MPD_PROFILE_M4S_LIVE = "urn:mpeg:dash:profile:isoff-live:2011";
    public static final String MPD_PROFILE_M4S_FULL = "urn:mpeg:dash:profile:full:2011";
    public static final String MPD_PROFILE_MPEGB_FULL = "urn:mpeg:mpegB:profile:dash:isoff-basic-on-demand:cm";
    public static final String MPD_PROFILE_DASHIF = "urn:com:dashif:dash264";
    public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_MPEG = "urn:mpeg:dash:23003:3:audio_channel_configuration:2011";
    public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_DOLBY = "urn:dolby:dash:audio_channel_configuration:2011";
    public static final String MPD_AUDIO_PURPOSE_CLASSIFICATION_SCHEME_URI = "urn:tva:metadata:cs:AudioPurposeCS:2007";
    public static final String MPD_AUDIO_ROLE_SCHEME_URI = "urn:mpeg:dash:role:2011";
    
    /**
     * HTTP 307 Temporary Redirect, which tells the client to repeat the same request method at the
     * new location.
     */
    public static final int DEFAULT_PROPERTY_DASH_HTTP_REDIRECT_DEFAULT_STATUS_CODE = 307;

}
