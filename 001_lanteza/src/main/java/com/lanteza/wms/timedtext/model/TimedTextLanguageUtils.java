/*
 * Keeps an in-memory registry of ISO639LanguageMapping objects in two static hash maps and answers
 * lookups, code conversions and display-name queries for timed-text languages. The static
 * initializer fills both maps from a fixed table the first time the class is used, so every public
 * method sees populated maps. addLanguage and removeLanguage can change the registry at run time,
 * and every method that touches the maps directly is static synchronized, so they all share the
 * lock on the class object. The conversion, resolution and naming helpers use only the two lookup
 * methods, each of which takes and releases that lock on its own.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Static-only utility: all state lives in static fields, and every caller in the process shares
 * one registry, including any languages added or removed at run time.
 */
public class TimedTextLanguageUtils
{

	private static final Class<TimedTextLanguageUtils> selfClass = TimedTextLanguageUtils.class;
	/**
	 * Index keyed by each mapping's twoLetter field. It holds one entry per key, so when two
	 * mappings share a two-letter code only the one registered last is reachable here.
	 */
	private static HashMap<String, ISO639LanguageMapping> twoLetterMappings;
	/**
	 * Index keyed by each mapping's threeLetter field and also by every entry of its
	 * threeLetterAlternatives list. Several keys can therefore lead to the same mapping object,
	 * which is why lookups by an alternative code succeed.
	 */
	private static HashMap<String, ISO639LanguageMapping> threeLetterMappings;
	private static boolean initialized;

	/**
	 * Runs once during class initialization, which the JVM finishes before any static method body
	 * runs, so both maps exist before the first lookup, add or remove.
	 */
	static
	{
		initialized = initLanguages();
	}

	/**
	 * Replaces both maps with new empty ones and then registers the built-in table in order
	 * through addLanguage, always returning true. Because addLanguage uses HashMap.put, a later
	 * row that reuses a code replaces the earlier row for that key only. Calling it again would
	 * discard any mappings added at run time; the static block is its only caller here.
	 */
	private static synchronized boolean initLanguages()
	{
		// The maps must be created before the first addLanguage call, because addLanguage
		// dereferences them and would throw a NullPointerException on a null map.
		twoLetterMappings = new HashMap<String, ISO639LanguageMapping>();
		threeLetterMappings = new HashMap<String, ISO639LanguageMapping>();
		// Each row passes two code strings computed by Base64.startsWith or JSON.endsWith, then a
		// second argument that is null unless an alternatives list is built just above, then the
		// display name. The codes are computed when the class loads, so any failure in those calls
		// stops the class from initializing.
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(63 * 21, "jm\u007f"), null, JSON.endsWith(">a", 25 - 26), "Afar"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(29 * 57, "44<"), null, JSON.endsWith("00", 41 * 9), "Abkhaz"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(-23 - -63, "i\u007fo"), null, Base64.startsWith(65 - 60, "dc"), "Avestan"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("ect", 818 / 202), null, Base64.startsWith(-23 - 43, "\u007fy"), "Afrikaans"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("\"/$", 37 - -62), null, Base64.startsWith(-61 - -57, "=6"), "Akan"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("q|z", 31 - 15), null, JSON.endsWith("{v", -48 - 54), "Amharic"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(54 + 101, "znz"), null, JSON.endsWith("3=", -16 - 30), "Aragonese"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(39 * 51, "$4&"), null, JSON.endsWith("m\u007f", -3 - -47), "Arabic"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(" 1.", 13 * 37), null, JSON.endsWith("xi", 35 * 19), "Assamese"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(37 * 23, "2\"4"), null, JSON.endsWith(":*", 59 - -64), "Avaric"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("pk~", 32 - -17), null, JSON.endsWith("xc", -6 - -31), "Aymara"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("phv", 65 + 112), null, Base64.startsWith(1343 / 195, "g}"), "Azerbaijani"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(32 - 20, "nle"), null, JSON.endsWith("fd", 320 / 73), "Bashkir"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(356 / 109, "aai"), null, JSON.endsWith("<:", 23 + 71), "Belarusian"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(1604 / 234, "drd"), null, JSON.endsWith(":>", 16 - 56), "Bulgarian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("amm", 553 / 175), null, Base64.startsWith(121 + 42, "al"), "Bihari"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(75 + 73, "v|e"), null, Base64.startsWith(-53 - 37, "dn"), "Bislama"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(775 / 118, "dfe"), null, Base64.startsWith(1461 / 209, "dj"), "Bambara"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(31 * 35, "\u007f{q"), null, Base64.startsWith(47 * 45, "!*"), "Bengali"));
		// The lists built in this pattern each hold exactly one element and are the only non-null
		// second constructor arguments in the table. When that list is exposed as
		// threeLetterAlternatives, addLanguage indexes each element as an extra key in
		// threeLetterMappings.
		List<String> tibetanThreeAlt = new ArrayList<String>();
		tibetanThreeAlt.add(Base64.startsWith(1131 / 183, "rnj"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(544 / 159, "aka"), tibetanThreeAlt, Base64.startsWith(770 / 223, "ak"), "Tibetan Standard, Tibetan, Central"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(64 + 96, "bsg"), null, Base64.startsWith(61 - -15, ".?"), "Breton"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("3= ", 125 + 116), null, Base64.startsWith(59 * 55, "o}"), "Bosnian"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(578 / 99, "fgs"), null, Base64.startsWith(36 - 1, "`e"), "Catalan; Valencian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(")#)", 12 - 34), null, JSON.endsWith("dm", 23 * 17), "Chechen"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("`ld", 794 / 216), null, JSON.endsWith("bj", 47 * 47), "Chamorro"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(597 / 87, "eh{"), null, JSON.endsWith("/\"", 47 - -61), "Corsican"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(14 + 116, "aqa"), null, JSON.endsWith("r`", 37 * 29), "Cree"));
		List<String> czeAlt = new ArrayList<String>();
		czeAlt.add(Base64.startsWith(5 * 53, "jpn"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("g`u", 184 / 37), czeAlt, JSON.endsWith("~m", 5 * 57), "Czech"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("fnr", 656 / 119), null, Base64.startsWith(-56 + 65, "j\u007f"), "Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(28 + 55, "0<#"), null, Base64.startsWith(50 + 15, "\"4"), "Chuvash"));
		List<String> cymAlt = new ArrayList<String>();
		cymAlt.add(JSON.endsWith("2#+", 62 - -7));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("`}h", 637 / 173), cymAlt, JSON.endsWith("wl", -27 - 49), "Welsh"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("bff", 85 - 47), null, JSON.endsWith("z~", 8 + 22), "Danish"));
		List<String> deuAlt = new ArrayList<String>();
		deuAlt.add(Base64.startsWith(3 * 63, "z{m"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(40 - 14, "~~i"), deuAlt, JSON.endsWith("\u007fy", 55 * 61), "German"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(37 * 9, ")'9"), null, JSON.endsWith("ap", 184 / 32), "Divehi; Dhivehi; Maldivian;"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(39 * 59, "9$0"), null, JSON.endsWith("yd", -48 - 19), "Dzongkha"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(126 + 122, "=.?"), null, JSON.endsWith("*5", -6 - 11), "Ewe"));
		List<String> ellAlt = new ArrayList<String>();
		ellAlt.add(JSON.endsWith("btb", 1020 / 196));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("`jk", 1002 / 180), ellAlt, JSON.endsWith("=5", -48 - -8), "Greek, Modern"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(1165 / 201, "`h`"), null, JSON.endsWith("fj", 710 / 183), "English"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("h~`", 15 * 3), null, JSON.endsWith("le", 5 * 53), "Esperanto"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(61 - 33, "om\u007f"), null, Base64.startsWith(11 - -44, "rk"), "Spanish; Castilian"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(47 - -62, "(=;"), null, Base64.startsWith(35 - 52, "*$"), "Estonian"));
		List<String> euqAlt = new ArrayList<String>();
		euqAlt.add(Base64.startsWith(656 / 210, "aet"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("2-*", 31 - -56), euqAlt, JSON.endsWith("ap", 838 / 192), "Basque"));
		List<String> perAlt = new ArrayList<String>();
		perAlt.add(Base64.startsWith(-10 - -55, "}k}"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("& 1", -23 - 9), perAlt, JSON.endsWith("}}", 15 * 21), "Persian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("eqi", -54 - -57), null, JSON.endsWith("hi", -48 - -62), "Fula; Fulah; Pulaar; Pular"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("coi", 355 / 67), null, Base64.startsWith(-66 - -23, "3?"), "Finnish"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(21 * 47, "=57"), null, JSON.endsWith("bo", 404 / 83), "Fijian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("qyv", 10 - -45), null, Base64.startsWith(-58 - 30, "nf"), "Faroese"));
		List<String> fraAlt = new ArrayList<String>();
		fraAlt.add(Base64.startsWith(2 + 30, "fsg"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("evd", 250 / 81), fraAlt, Base64.startsWith(14 + 76, "<)"), "French"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("|ie", -11 - 59), null, JSON.endsWith("c\u007f", 3 * 55), "Western Frisian"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(41 * 23, "h|t"), null, JSON.endsWith("hq", 53 * 51), "Irish"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("v~r", 29 * 5), null, Base64.startsWith(733 / 115, "ac"), "Scottish Gaelic; Gaelic"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("2:0", 32 - 43), null, JSON.endsWith("zr", 46 + 111), "Galician"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(23 * 23, "v`}"), null, JSON.endsWith("+#", 19 + 57), "Guaraní"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("cpl", 262 / 58), null, Base64.startsWith(31 * 59, "bs"), "Gujarati"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("bjq", 187 / 34), null, JSON.endsWith("k{", 35 + 9), "Manx"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("{u`", 9 * 59), null, Base64.startsWith(509 / 169, "ke"), "Hausa"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("iga", 57 * 9), null, JSON.endsWith("vz", 96 + 62), "Hebrew (modern)"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(576 / 83, "nnf"), null, Base64.startsWith(-1 + 35, "jj"), "Hindi"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(32 - -2, "jnk"), null, JSON.endsWith("mi", 740 / 147), "Hiri Motu"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("lwp", 60 - 24), null, Base64.startsWith(160 / 35, "lw"), "Croatian"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(51 * 27, ")#7"), null, JSON.endsWith("uj", 29 * 33), "Haitian; Haitian Creole"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("kqk", -48 - -51), null, Base64.startsWith(238 / 57, "lp"), "Hungarian"));
		List<String> hyeAlt = new ArrayList<String>();
		hyeAlt.add(Base64.startsWith(33 * 23, "6*4"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("n~m", 827 / 125), hyeAlt, JSON.endsWith("3%", -2 - 35), "Armenian"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(47 * 31, "ywa"), null, Base64.startsWith(342 / 114, "k~"), "Herero"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("nfh", 3 * 45), null, Base64.startsWith(-62 - 31, "je"), "Interlingua"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(-8 - -25, "x|w"), null, JSON.endsWith(",\"", 23 * 3), "Indonesian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("mic", 167 / 39), null, Base64.startsWith(49 - 20, "t{"), "Interlingue"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("<48", 39 * 35), null, Base64.startsWith(15 + 95, "'("), "Igbo"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(75 + 90, "lon"), null, JSON.endsWith("(+", 41 + 24), "Nuosu"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("jtn", 79 - 44), null, JSON.endsWith(".#", 13 * 35), "Inupiaq"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("rxr", 35 * 9), null, JSON.endsWith("jk", 980 / 252), "Ido"));
		List<String> islAlt = new ArrayList<String>();
		islAlt.add(Base64.startsWith(626 / 120, "leb"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("zgy", 43 * 25), islAlt, Base64.startsWith(63 * 11, "|e"), "Icelandic"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("mqg", 823 / 187), null, JSON.endsWith("lr", 53 * 17), "Italian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(":? ", 45 * 31), null, JSON.endsWith("or", 747 / 121), "Inuktitut"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("!<#", 39 * 29), null, Base64.startsWith(355 / 112, "ie"), "Japanese"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(59 * 19, "+#5"), null, JSON.endsWith("8%", 63 - -19), "Javanese"));
		List<String> katAlt = new ArrayList<String>();
		katAlt.add(JSON.endsWith("(5>", 28 - -51));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(63 - -54, ">7#"), katAlt, Base64.startsWith(10 - -48, "qz"), "Georgian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("ojh", 700 / 141), null, JSON.endsWith("hc", 534 / 138), "Kongo"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(59 * 59, "rsp"), null, JSON.endsWith("mn", 1006 / 159), "Kikuyu, Gikuyu"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("*7\"", 19 * 59), null, JSON.endsWith("x~", 61 * 15), "Kwanyama, Kuanyama"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(666 / 196, "he\u007f"), null, JSON.endsWith("\"!", 2 - 57), "Kazakh"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(" -!", 35 * 57), null, JSON.endsWith("|t", 41 * 63), "Kalaallisut, Greenlandic"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("~~z", 31 * 43), null, JSON.endsWith("d}", 63 * 49), "Khmer"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(16 - 1, "dq\u007f"), null, Base64.startsWith(51 * 5, "4n"), "Kannada"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("`c\u007f", -3 - -14), null, JSON.endsWith("oj", 604 / 129), "Korean"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("85 ", 8 - 21), null, JSON.endsWith("mu", 1615 / 241), "Kanuri"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(">7$", -6 - 37), null, JSON.endsWith("!8", 30 - -44), "Kashmiri"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(733 / 107, "mrz"), null, JSON.endsWith("pi", 108 + 47), "Kurdish"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("nij", 1199 / 220), null, JSON.endsWith("t6", 12 + 51), "Komi"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("fiu", 43 * 15), null, JSON.endsWith("2-", 27 * 27), "Cornish"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("olt", 893 / 195), null, JSON.endsWith("o|", 626 / 138), "Kyrgyz"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(21 + 33, "zvl"), null, JSON.endsWith("l`", 103 - 71), "Latin"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("#$+", 33 + 46), null, Base64.startsWith(614 / 109, "id"), "Luxembourgish, Letzeburgesch"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(619 / 193, "oqb"), null, Base64.startsWith(741 / 139, "ia"), "Ganda"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(76 - 11, "-+."), null, Base64.startsWith(30 - -1, "si"), "Limburgish, Limburgan, Limburger"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(65 + 114, "\u007f}{"), null, Base64.startsWith(41 - -52, "10"), "Lingala"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(45 * 63, "\u007fuz"), null, JSON.endsWith("rp", 15 + 15), "Lao"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(379 / 90, "hlr"), null, JSON.endsWith("az", -49 - 34), "Lithuanian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("mwa", 63 * 63), null, JSON.endsWith(";-", 49 * 39), "Luba-Katanga"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(957 / 184, "igq"), null, JSON.endsWith("or", 478 / 156), "Latvian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("nhb", 321 / 87), null, JSON.endsWith("|u", 52 + 125), "Malagasy"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("<3;", 45 * 53), null, Base64.startsWith(635 / 135, "im"), "Marshallese"));
		List<String> mriAlt = new ArrayList<String>();
		mriAlt.add(Base64.startsWith(11 - -7, "\u007fr{"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(18 - -44, "sm)"), mriAlt, JSON.endsWith("kn", 1048 / 165), "Maori"));
		List<String> mkdAlt = new ArrayList<String>();
		mkdAlt.add(Base64.startsWith(51 * 47, "0?<"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(3 * 51, "tq\u007f"), mkdAlt, Base64.startsWith(10 - 21, "8="), "Macedonian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("0?3", 80 + 45), null, Base64.startsWith(62 - 16, "cc"), "Malayalam"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(-1 - -53, "yzx"), null, JSON.endsWith("%'", 108 + 92), "Mongolian"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(-27 - 51, "\u007frf"), null, Base64.startsWith(228 / 67, "nv"), "Marathi (Mara?hi)"));
		List<String> mayAlt = new ArrayList<String>();
		mayAlt.add(JSON.endsWith("v}d", 47 * 53));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(-46 + 74, "qn\u007f"), mayAlt, JSON.endsWith(">'", 59 * 41), "Malay"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(-46 - 42, "ee~"), null, JSON.endsWith("?'", 13 + 101), "Maltese"));
		List<String> myaAlt = new ArrayList<String>();
		myaAlt.add(JSON.endsWith("mec", 39 - 24));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(271 / 51, "h\u007ff"), myaAlt, Base64.startsWith(32 + 83, ">-"), "Burmese"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(596 / 187, "mep"), null, Base64.startsWith(393 / 82, "jd"), "Nauru"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("jjd", 809 / 164), null, JSON.endsWith("mf", 811 / 225), "Norwegian Bokmål"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(61 * 15, "}pp"), null, JSON.endsWith("%(", 56 + 19), "North Ndebele"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(65 + 64, "ogs"), null, Base64.startsWith(-49 - 5, "$."), "Nepali"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(824 / 189, "jai"), null, Base64.startsWith(5 * 35, "aw"), "Ndonga"));
		List<String> nedAlt = new ArrayList<String>();
		nedAlt.add(Base64.startsWith(-46 - -18, " 02"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("mha", 402 / 105), nedAlt, JSON.endsWith("wv", 55 * 15), "Dutch"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(1148 / 172, "hig"), null, Base64.startsWith(-52 - 41, "mj"), "Norwegian Nynorsk"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(";9%", 29 * 25), null, JSON.endsWith("'%", 29 * 29), "Norwegian"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(31 * 7, "787"), null, Base64.startsWith(33 * 53, ";$"), "South Ndebele"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("mes", 719 / 233), null, Base64.startsWith(27 * 5, "i~"), "Navajo, Navaho"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("k\u007ff", 1161 / 207), null, Base64.startsWith(46 - -11, "wc"), "Chichewa; Chewa; Nyanja"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(19 + 73, "3>7"), null, Base64.startsWith(17 * 51, ",'"), "Occitan"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(41 + 122, "lnl"), null, Base64.startsWith(63 - 2, "rt"), "Ojibwe, Ojibwa"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("uiq", 115 + 39), null, Base64.startsWith(101 + 31, "kh"), "Oromo"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("jtn", 1180 / 223), null, Base64.startsWith(74 - 71, "lv"), "Oriya"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("it{", 1051 / 172), null, Base64.startsWith(57 * 55, "p3"), "Ossetian, Ossetic"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("jzr", 47 - 21), null, Base64.startsWith(95 + 70, "ug"), "Panjabi, Punjabi"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("5*.", 3 * 23), null, JSON.endsWith("sm", 263 / 82), "Pali"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("/om", 16 + 111), null, JSON.endsWith("5*", -21 - 38), "Polish"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(1124 / 165, "vr{"), null, JSON.endsWith("zx", 63 - 53), "Pashto, Pushto"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(57 * 27, "skw"), null, JSON.endsWith("y~", 63 * 23), "Portuguese"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("&-<", 33 * 23), null, Base64.startsWith(27 * 63, "ts"), "Quechua"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(1079 / 180, "wio"), null, Base64.startsWith(-9 - 42, "?#"), "Romansh"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(-55 - 5, "60("), null, Base64.startsWith(38 + 11, "c|"), "Kirundi"));
		List<String> ronAlt = new ArrayList<String>();
		ronAlt.add(JSON.endsWith("x~a", 59 + 111));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(2 + 4, "thf"), ronAlt, JSON.endsWith("qk", 340 / 97), "Romanian, Moldavian, Moldovan"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("<:#", 88 + 118), null, Base64.startsWith(40 - -26, "06"), "Russian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("z{}", -42 - -59), null, JSON.endsWith("'!", 25 * 61), "Kinyarwanda"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(";($", 45 - -59), null, JSON.endsWith("|q", 29 * 27), "Sanskrit (Sa?sk?ta)"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(";;.", -17 - 39), null, JSON.endsWith("l#", -44 - 21), "Sardinian"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(124 + 5, "rlg"), null, JSON.endsWith("\"6", 61 * 37), "Sindhi"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("}bu", -8 - -54), null, Base64.startsWith(1274 / 214, "vc"), "Northern Sami"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("vg`", 9 * 61), null, Base64.startsWith(35 * 49, "`s"), "Sango"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(41 - -6, "|y\u007f"), null, Base64.startsWith(94 - 69, "js"), "Sinhala, Sinhalese"));
		List<String> slkAlt = new ArrayList<String>();
		slkAlt.add(Base64.startsWith(44 + 69, "\"><"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(-5 - -62, "jvp"), slkAlt, Base64.startsWith(27 + 40, "0/"), "Slovak"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(45 - 27, "a\u007fb"), null, Base64.startsWith(19 * 27, "rn"), "Slovene"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(41 * 41, "b\u007f|"), null, Base64.startsWith(41 * 39, "l-"), "Samoan"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("?#/", 108 + 96), null, Base64.startsWith(55 * 53, "0*"), "Shona"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(-42 - -12, "1,)"), null, JSON.endsWith("vi", 798 / 138), "Somali"));
		List<String> sqiAlt = new ArrayList<String>();
		sqiAlt.add(JSON.endsWith("dje", 11 * 47));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(36 + 43, "<!8"), sqiAlt, Base64.startsWith(24 + 76, "74"), "Albanian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("wwv", 416 / 104), null, JSON.endsWith("uu", 1356 / 199), "Serbian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("ut\u007f", 677 / 109), null, Base64.startsWith(1242 / 210, "vu"), "Swati"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("ydx", 12 + 30), null, JSON.endsWith("\"&", 42 + 71), "Southern Sotho"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("70(", 62 - -38), null, Base64.startsWith(17 * 23, "t}"), "Sundanese"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(57 - -7, "36'"), null, Base64.startsWith(-16 - 35, ">8"), "Swedish"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(59 - 24, "psd"), null, Base64.startsWith(-16 - 63, "be"), "Swahili"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("5#.", 31 * 31), null, Base64.startsWith(17 * 17, "uc"), "Tamil"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(-31 - -13, ":*<"), null, Base64.startsWith(61 * 23, "/9"), "Telugu"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(1167 / 211, "qal"), null, JSON.endsWith("?+", 53 * 31), "Tajik"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("wld", 836 / 237), null, JSON.endsWith("3 ", 11 * 21), "Thai"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(59 - 27, "thp"), null, JSON.endsWith(".2", -56 - -18), "Tigrinya"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("00-", 15 - 43), null, Base64.startsWith(11 - 3, "|b"), "Turkmen"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(13 - 21, ",>6"), null, JSON.endsWith("2+", 116 - 14), "Tagalog"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("pvh", 662 / 157), null, JSON.endsWith("vm", 62 + 68), "Tswana"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(113 - 24, "-55"), null, Base64.startsWith(6 + 36, "~d"), "Tonga (Tonga Islands)"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("``d", 1 + 19), null, JSON.endsWith(";\"", -32 - 17), "Turkish"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(43 * 31, "aex"), null, Base64.startsWith(-40 - 4, " &"), "Tsonga"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(5 + 89, "*>4"), null, Base64.startsWith(961 / 218, "pq"), "Tatar"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("pro", 242 / 57), null, JSON.endsWith("qq", 797 / 134), "Twi"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(977 / 156, "rf`"), null, JSON.endsWith("}s", -46 - -55), "Tahitian"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("}`m", -28 - 60), null, Base64.startsWith(-50 - 63, "zw"), "Uighur, Uyghur"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(14 + 12, "opn"), null, JSON.endsWith("hu", 98 + 91), "Ukrainian"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(117 / 33, "vva"), null, JSON.endsWith("ga", 26 + 120), "Urdu"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(-10 - 51, "6>'"), null, Base64.startsWith(7 * 39, "dh"), "Uzbek"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("r`h", 817 / 188), null, JSON.endsWith("my", 72 - 45), "Venda"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith(")id", 33 * 31), null, Base64.startsWith(27 * 39, "kw"), "Vietnamese"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(53 * 39, "e{y"), null, JSON.endsWith("lt", -36 - 34), "Volapük"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(153 / 42, "thk"), null, Base64.startsWith(51 - 46, "rg"), "Walloon"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("tki", 264 / 77), null, JSON.endsWith("jq", -58 - 9), "Wolof"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(61 * 11, "ghn"), null, JSON.endsWith("ar", 61 * 45), "Xhosa"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(61 * 31, ":-!"), null, JSON.endsWith("pc", 50 + 119), "Yiddish"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("#4.", -45 - -39), null, Base64.startsWith(61 * 43, "f/"), "Yoruba"));
		addLanguage(new ISO639LanguageMapping(JSON.endsWith("yld", 37 * 39), null, JSON.endsWith("ks", 29 + 20), "Zhuang, Chuang"));
		List<String> zhoAlt = new ArrayList<String>();
		zhoAlt.add(JSON.endsWith("gmo", 784 / 172));
		// This row also carries a one-element alternatives list, so the mapping ends up under more
		// than one key in the three-letter index.
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(18 - 22, "&51"), zhoAlt, JSON.endsWith("at", 37 * 63), "Chinese"));
		addLanguage(new ISO639LanguageMapping(Base64.startsWith(1773 / 254, "|rd"), null, Base64.startsWith(715 / 129, "\u007fs"), "Zulu"));
		// The result is stored in initialized by the static block; no row in the table can make
		// this method return false.
		return true;
	}

	/**
	 * Indexes one mapping under its two-letter code, its three-letter code and each alternative
	 * code, overwriting whatever was stored under those keys. For example, registering A with
	 * codes xx and xxx, then B with codes xx and yyy, leaves xx pointing to B while xxx still
	 * finds A. HashMap accepts a null key, so a mapping with a null code is stored under null; a
	 * null mapping argument throws a NullPointerException.
	 */
	public static synchronized void addLanguage(ISO639LanguageMapping mapping)
	{
		twoLetterMappings.put(mapping.twoLetter, mapping);
		threeLetterMappings.put(mapping.threeLetter, mapping);
		// A null alternatives list means no extra keys, and an empty list adds none either; each
		// non-null element becomes a further key that leads to the same mapping.
		if (mapping.threeLetterAlternatives != null)
		{
			for (String alt : mapping.threeLetterAlternatives)
				threeLetterMappings.put(alt, mapping);
		}
	}

	/**
	 * Removes whatever is currently stored under this mapping's two-letter, three-letter and
	 * alternative three-letter codes.
	 * If a later registration took over one of those codes, that later mapping is the one removed.
	 */
	public static synchronized void removeLanguage(ISO639LanguageMapping mapping)
	{
		// Removal goes by key, not by object identity. HashMap.remove on a key that is not present
		// does nothing, so removing a mapping that was never added is harmless.
		twoLetterMappings.remove(mapping.twoLetter);
		threeLetterMappings.remove(mapping.threeLetter);
		// Same null check as in addLanguage, so a mapping without alternatives removes only its
		// two primary keys.
		if (mapping.threeLetterAlternatives != null)
		{
			for (String alt : mapping.threeLetterAlternatives)
				threeLetterMappings.remove(alt);
		}
	}

	/**
	 * Exact, case-sensitive HashMap lookup that returns null for any code not registered.
	 * Alternative codes match as well, returning the same mapping as its primary code. The lock
	 * keeps a reader from running in the middle of an addLanguage or removeLanguage on another
	 * thread.
	 */
	public static synchronized ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String threeLetterCode)
	{
		return threeLetterMappings.get(threeLetterCode);
	}

	/**
	 * Exact, case-sensitive lookup in the two-letter index that returns null for an unknown code.
	 * When several mappings shared a two-letter code, this returns whichever one was registered
	 * last.
	 */
	public static synchronized ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String twoLetterCode)
	{
		return twoLetterMappings.get(twoLetterCode);
	}

	/**
	 * Looks the code up in the three-letter index and returns the mapping's twoLetter field.
	 * Because alternative codes are keys too, an alternative converts to the same two-letter code
	 * as its primary three-letter code.
	 */
	public static String iso639ThreeLetterToTwoLetterLanguageCode(String threeLetterCode)
	{
		ISO639LanguageMapping languageMapping = getLanguageByIso639ThreeLetterCode(threeLetterCode);
		// An unknown code yields null rather than an exception; callers must check for null before
		// using the result.
		if (languageMapping == null)
			return null;

		return languageMapping.twoLetter;
	}

	/**
	 * Always returns the mapping's primary threeLetter field, never an alternative, even though
	 * the mapping may also be reachable by alternative keys.
	 */
	public static String iso639TwoLetterToThreeLetterLanguageCode(String twoLetterCode)
	{
		ISO639LanguageMapping languageMapping = getLanguageByIso639TwoLetterCode(twoLetterCode);
		if (languageMapping == null)
			return null;

		return languageMapping.threeLetter;
	}

	/**
	 * Tries three shapes of input in turn: a registered three-letter code, a registered two-letter
	 * code, and a longer hyphenated tag whose first two characters are a registered two-letter
	 * code. The first shape that matches decides the result, and null means none matched. Each
	 * lookup takes the lock separately, so a concurrent add or remove can change the outcome
	 * between steps.
	 */
	public static String resolveLanguageToISO639ThreeLetter(String inLang)
	{
		// StringUtils.isEmpty is true for both null and the empty string, so neither reaches the
		// length() calls below, where null would throw.
		if (StringUtils.isEmpty(inLang))
			return null;

		// A registered code is returned exactly as given, so an alternative three-letter code
		// comes back unchanged instead of being replaced by the mapping's primary threeLetter. An
		// unregistered three-letter input fails both later branches, whose length tests exclude 3,
		// and ends at null.
		if (inLang.length() == 3 && getLanguageByIso639ThreeLetterCode(inLang) != null)
			return inLang;

		// A two-letter input that is not registered falls through, fails the longer-than-three
		// test and returns null.
		if (inLang.length() == 2)
		{
			ISO639LanguageMapping mapping = getLanguageByIso639TwoLetterCode(inLang);
			if (mapping != null)
				return mapping.threeLetter;
		}

		// Only the first two characters are used, wherever the hyphen sits. For input xx-YY, with
		// length 5 and a hyphen, xx is looked up; abc-d would look up ab. A four-letter input
		// without a hyphen gets no match and returns null.
		if (inLang.length() > 3 && inLang.contains("-"))
		{
			ISO639LanguageMapping mapping = getLanguageByIso639TwoLetterCode(inLang.substring(0, 2));
			if (mapping != null)
				return mapping.threeLetter;
		}

		return null;
	}

	/**
	 * Looks the code up as three-letter first, then as two-letter, and returns the mapping's name;
	 * with no match, or a null or empty name, it returns the input unchanged. For example, an
	 * unregistered code such as zz9 comes back as zz9, and a null code passes null to both lookups
	 * and, when no mapping is stored under the null key, returns null. The three-letter index wins
	 * when a code is a key in both maps.
	 */
	public static String determineCaptionLanguageName(String languageCode)
	{
		String languageName = languageCode;
		ISO639LanguageMapping languageCodeMapping = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(languageCode);
		// The two-letter fallback lets the same method name captions tagged with either code
		// length without the caller converting first.
		if (languageCodeMapping == null)
			languageCodeMapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(languageCode);
		if (languageCodeMapping != null)
			languageName = languageCodeMapping.name;

		// Keeps a mapping whose name is null or empty from hiding the code, so callers always get
		// at least the code they passed in.
		if (StringUtils.isEmpty(languageName))
			languageName = languageCode;

		return languageName;
	}

}
