/*
 * Maps CEA-608 extended data service (XDS) codes to display labels. The constants name each
 * supported packet type, with the class in the high byte and the type in the low byte, and each
 * program-type keyword code from 0x20 to 0x7F. getXDSCommandString takes a two-byte packet type,
 * clears bit 7 of each byte and switches on the result. getProgamTypeAsString switches on a single
 * program-type code exactly as given. The class keeps no mutable state, and every branch of both
 * switches returns the result of one call to JSON.endsWith or Base64.startsWith, made with an
 * empty string and a constant integer.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * All members are static, and the constants are compile-time constants. That is what lets them
 * appear as case labels in the two switches below; making one non-final or computing it at run
 * time would stop those switches compiling.
 */
public class CEA608XDSUtils {
	/**
	 * Current-program packets use high byte 0x01 and put the packet type in the low byte. Types
	 * 0x01 through 0x09 each have a constant, but 0x0A and 0x0B do not, so a masked value of
	 * 0x010A or 0x010B reaches the default label in getXDSCommandString.
	 */
	public static final short CMD_CURRENT_PROGRAM_ID =					0x0101;
	public static final short CMD_CURRENT_SHOW_LENGTH = 				0x0102;
	public static final short CMD_CURRENT_PROGRAM_NAME =				0x0103;
	public static final short CMD_CURRENT_PROGRAM_TYPE =				0x0104;
	public static final short CMD_CURRENT_CONTENT_ADVISORY =			0x0105;
	public static final short CMD_CURRENT_AUDIO_SERVICES =				0x0106;
	public static final short CMD_CURRENT_CAPTION_SERVICES =			0x0107;
	public static final short CMD_CURRENT_COPY_CONTROL =				0x0108;
	public static final short CMD_CURRENT_RESERVED =					0x0109;
	public static final short CMD_CURRENT_COMPOSITE_PACKET_1 =			0x010C;
	public static final short CMD_CURRENT_COMPOSITE_PACKET_2 =			0x010D;
	/**
	 * The eight description rows take consecutive low bytes 0x10 to 0x17, so row n is 0x010F + n;
	 * for example, row 3 is 0x010F + 3 = 0x0112.
	 */
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_1 =			0x0110;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_2 =			0x0111;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_3= 			0x0112;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_4 =			0x0113;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_5 =			0x0114;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_6 =			0x0115;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_7 =			0x0116;
	public static final short CMD_CURRENT_PROGRAM_DESC_ROW_8 =			0x0117;

	/**
	 * Future-program packets reuse every low byte of the current-program group, with high byte
	 * 0x03 instead of 0x01. Each CMD_FUTURE constant therefore equals its CMD_CURRENT counterpart
	 * plus 0x0200; for example, 0x0101 + 0x0200 = 0x0301.
	 */
	public static final short CMD_FUTURE_PROGRAM_ID =					0x0301;
	public static final short CMD_FUTURE_SHOW_LENGTH =					0x0302;
	public static final short CMD_FUTURE_PROGRAM_NAME =					0x0303;
	public static final short CMD_FUTURE_PROGRAM_TYPE =					0x0304;
	public static final short CMD_FUTURE_CONTENT_ADVISORY =				0x0305;
	public static final short CMD_FUTURE_AUDIO_SERVICES =				0x0306;
	public static final short CMD_FUTURE_CAPTION_SERVICES =				0x0307;
	public static final short CMD_FUTURE_COPY_CONTROL =					0x0308;
	/**
	 * The reserved type 0x09 has a case of its own in both the current and future classes, so it
	 * gets its own label rather than the default one.
	 */
	public static final short CMD_FUTURE_RESERVED =						0x0309;
	public static final short CMD_FUTURE_COMPOSITE_PACKET_1 =			0x030C;
	public static final short CMD_FUTURE_COMPOSITE_PACKET_2 =			0x030D;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_1 =			0x0310;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_2 =			0x0311;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_3 =			0x0312;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_4 =			0x0313;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_5 =			0x0314;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_6 =			0x0315;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_7 =			0x0316;
	public static final short CMD_FUTURE_PROGRAM_DESC_ROW_8 =			0x0317;

	/**
	 * Channel-information packets use high byte 0x05 with four consecutive types, 0x01 to 0x04; a
	 * masked 0x0505 has no case.
	 */
	public static final short CMD_CHANNEL_NETWORK_NAME =				0x0501;
	public static final short CMD_CHANNEL_CALL_LETTERS =				0x0502;
	public static final short CMD_CHANNEL_TAPE_DELAY =					0x0503;
	public static final short CMD_CHANNEL_TSID =						0x0504;

	/**
	 * Miscellaneous packets use high byte 0x07 in two runs, 0x01 to 0x04 and 0x40 to 0x43. Any low
	 * byte between the runs, such as 0x0705, has no case and reaches the default label.
	 */
	public static final short CMD_MISC_TIME_OF_DAY =					0x0701;
	public static final short CMD_MISC_IMPULSE_CAPTURE_ID =				0x0702;
	public static final short CMD_MISC_SUPPLEMENTAL_DATA_LOCATION =		0x0703;
	public static final short CMD_MISC_LOCAL_TIMEZONE_AND_DST =			0x0704;
	public static final short CMD_MISC_OOB_CHANNEL_INFO =				0x0740;
	public static final short CMD_MISC_CHANNEL_MAP_POINTER =			0x0741;
	public static final short CMD_MISC_CHANNEL_MAP_HEADER_PACKET =		0x0742;
	public static final short CMD_MISC_CHANNEL_MAP_PACKET =				0x0743;
	/**
	 * Public-service packets use high byte 0x09. Every command constant keeps bit 7 of both bytes
	 * clear, and must, because getXDSCommandString clears those bits before matching; a constant
	 * with either bit set could never be matched.
	 */
	public static final short CMD_PUBLIC_SERVICE_NWS_CODE =				0x0901;
	public static final short CMD_PUBLIC_SERVICE_NWS_MESSAGE =			0x0902;

	/**
	 * Program-type keyword codes fill every value from 0x20 to 0x7F, 96 in all, each fitting in
	 * seven bits. They are declared short so they can serve as case labels in
	 * getProgamTypeAsString, whose parameter is a short.
	 */
	public static final short PROGRAM_TYPE_EDUCATION =		0x20;
	public static final short PROGRAM_TYPE_ENTERTAINMENT =	0x21;
	public static final short PROGRAM_TYPE_MOVIE =			0x22;
	public static final short PROGRAM_TYPE_NEWS =			0x23;
	public static final short PROGRAM_TYPE_RELIGIOUS =		0x24;
	public static final short PROGRAM_TYPE_SPORTS =			0x25;
	public static final short PROGRAM_TYPE_OTHER =			0x26;
	/**
	 * The seven codes 0x20 to 0x26 come first and are not in name order; from 0x27 to 0x7F the
	 * names run alphabetically, so a code can be found by name order within that run.
	 */
	public static final short PROGRAM_TYPE_ACTION =			0x27;
	public static final short PROGRAM_TYPE_ADVERTISEMENT =	0x28;
	public static final short PROGRAM_TYPE_ANIMATED =		0x29;
	public static final short PROGRAM_TYPE_ANTHOLOGY =		0x2A;
	public static final short PROGRAM_TYPE_AUTOMOBILE =		0x2B;
	public static final short PROGRAM_TYPE_AWARDS =			0x2C;
	public static final short PROGRAM_TYPE_BASEBALL =		0x2D;
	public static final short PROGRAM_TYPE_BASKETBALL =		0x2E;
	public static final short PROGRAM_TYPE_BULLETIN	=		0x2F;
	public static final short PROGRAM_TYPE_BUSINESS	=		0x30;
	public static final short PROGRAM_TYPE_CLASSICAL =		0x31;
	public static final short PROGRAM_TYPE_COLLEGE =		0x32;
	public static final short PROGRAM_TYPE_COMBAT =			0x33;
	public static final short PROGRAM_TYPE_COMEDY =			0x34;
	public static final short PROGRAM_TYPE_COMMENTARY =		0x35;
	public static final short PROGRAM_TYPE_CONCERT =		0x36;
	public static final short PROGRAM_TYPE_CONSUMER =		0x37;
	public static final short PROGRAM_TYPE_CONTEMPORARY =	0x38;
	public static final short PROGRAM_TYPE_CRIME =			0x39;
	public static final short PROGRAM_TYPE_DANCE =			0x3A;
	public static final short PROGRAM_TYPE_DOCUMENTARY =	0x3B;
	public static final short PROGRAM_TYPE_DRAMA =			0x3C;
	public static final short PROGRAM_TYPE_ELEMENTARY =		0x3D;
	public static final short PROGRAM_TYPE_EROTICA =		0x3E;
	public static final short PROGRAM_TYPE_EXERCISE =		0x3F;
	public static final short PROGRAM_TYPE_FANTASY =		0x40;
	public static final short PROGRAM_TYPE_FARM =			0x41;
	public static final short PROGRAM_TYPE_FASHION =		0x42;
	public static final short PROGRAM_TYPE_FICTION =		0x43;
	public static final short PROGRAM_TYPE_FOOD =			0x44;
	public static final short PROGRAM_TYPE_FOOTBALL =		0x45;
	public static final short PROGRAM_TYPE_FOREIGN =		0x46;
	public static final short PROGRAM_TYPE_FUND_RAISER =	0x47;
	public static final short PROGRAM_TYPE_GAME_QUIZ =		0x48;
	public static final short PROGRAM_TYPE_GARDEN =			0x49;
	public static final short PROGRAM_TYPE_GOLF =			0x4A;
	public static final short PROGRAM_TYPE_GOVERNMENT =		0x4B;
	public static final short PROGRAM_TYPE_HEALTH =			0x4C;
	public static final short PROGRAM_TYPE_HIGH_SCHOOL =	0x4D;
	public static final short PROGRAM_TYPE_HISTORY =		0x4E;
	public static final short PROGRAM_TYPE_HOBBY =			0x4F;
	public static final short PROGRAM_TYPE_HOCKEY =			0x50;
	public static final short PROGRAM_TYPE_HOME =			0x51;
	public static final short PROGRAM_TYPE_HORROR =			0x52;
	public static final short PROGRAM_TYPE_INFORMATION =	0x53;
	public static final short PROGRAM_TYPE_INSTRUCTION =	0x54;
	public static final short PROGRAM_TYPE_INTERNATIONAL =	0x55;
	public static final short PROGRAM_TYPE_INTERVIEW =		0x56;
	public static final short PROGRAM_TYPE_LANGUAGE =		0x57;
	public static final short PROGRAM_TYPE_LEGAL =			0x58;
	public static final short PROGRAM_TYPE_LIVE =			0x59;
	public static final short PROGRAM_TYPE_LOCAL =			0x5A;
	public static final short PROGRAM_TYPE_MATH =			0x5B;
	public static final short PROGRAM_TYPE_MEDICAL =		0x5C;
	public static final short PROGRAM_TYPE_MEETING =		0x5D;
	public static final short PROGRAM_TYPE_MILITARY =		0x5E;
	public static final short PROGRAM_TYPE_MINISERIES =		0x5F;
	public static final short PROGRAM_TYPE_MUSIC =			0x60;
	public static final short PROGRAM_TYPE_MYSTERY =		0x61;
	public static final short PROGRAM_TYPE_NATIONAL =		0x62;
	public static final short PROGRAM_TYPE_NATURE =			0x63;
	public static final short PROGRAM_TYPE_POLICE =			0x64;
	public static final short PROGRAM_TYPE_POLITICS =		0x65;
	public static final short PROGRAM_TYPE_PREMIER =		0x66;
	public static final short PROGRAM_TYPE_PRERECORDED =	0x67;
	public static final short PROGRAM_TYPE_PRODUCT =		0x68;
	public static final short PROGRAM_TYPE_PROFESSIONAL =	0x69;
	public static final short PROGRAM_TYPE_PUBLIC =			0x6A;
	public static final short PROGRAM_TYPE_RACING =			0x6B;
	public static final short PROGRAM_TYPE_READING =		0x6C;
	public static final short PROGRAM_TYPE_REPAIR =			0x6D;
	public static final short PROGRAM_TYPE_REPEAT =			0x6E;
	public static final short PROGRAM_TYPE_REVIEW =			0x6F;
	public static final short PROGRAM_TYPE_ROMANCE =		0x70;
	public static final short PROGRAM_TYPE_SCIENCE =		0x71;
	public static final short PROGRAM_TYPE_SERIES =			0x72;
	public static final short PROGRAM_TYPE_SERVICE =		0x73;
	public static final short PROGRAM_TYPE_SHOPPING =		0x74;
	public static final short PROGRAM_TYPE_SOAP_OPERA =		0x75;
	public static final short PROGRAM_TYPE_SPECIAL =		0x76;
	public static final short PROGRAM_TYPE_SUSPENSE =		0x77;
	public static final short PROGRAM_TYPE_TALK =			0x78;
	public static final short PROGRAM_TYPE_TECHNICAL =		0x79;
	public static final short PROGRAM_TYPE_TENNIS =			0x7A;
	public static final short PROGRAM_TYPE_TRAVEL =			0x7B;
	public static final short PROGRAM_TYPE_VARIETY =		0x7C;
	public static final short PROGRAM_TYPE_VIDEO =			0x7D;
	public static final short PROGRAM_TYPE_WEATHER =		0x7E;
	public static final short PROGRAM_TYPE_WESTERN =		0x7F;

	/**
	 * Returns a label for a two-byte XDS packet type, laid out like the command constants above.
	 * Either byte may still carry a parity bit in bit 7, and those bits are cleared before
	 * matching. Any value that matches none of the 52 case labels takes the default branch,
	 * including one whose masked high byte is not 0x01, 0x03, 0x05, 0x07 or 0x09.
	 */
	public static String getXDSCommandString(short packetType)
	{
		// strip the parity bit of both bytes
		switch(packetType&(short)0x7F7F)
	    {
	    	// Because packetType is a short, the mask promotes it to int with sign extension. A
	    	// raw 0x8181, which is negative as a short, becomes 0xFFFF8181, and 0xFFFF8181 &
	    	// 0x7F7F = 0x0101, so it lands here. The mask also clears every bit above bit 14, so
	    	// sign extension never affects which case matches.
	    	case CMD_CURRENT_PROGRAM_ID:
	    		// Each branch returns what JSON.endsWith or Base64.startsWith gives for an empty
	    		// string and a constant integer argument. Those arguments are constant expressions
	    		// folded at compile time, with integer division truncating toward zero. The label
	    		// text comes from those calls, not from anything in this switch.
	    		return JSON.endsWith("", 27 * 11);
	    	case CMD_CURRENT_SHOW_LENGTH:
	    		return Base64.startsWith(70 + 56, "");
	    	case CMD_CURRENT_PROGRAM_NAME:
	    		return JSON.endsWith("", 27 + 51);
	    	case CMD_CURRENT_PROGRAM_TYPE:
	    		return JSON.endsWith("", 4 - -40);
	    	case CMD_CURRENT_CONTENT_ADVISORY:
	    		return Base64.startsWith(98 - 64, "");
	    	case CMD_CURRENT_AUDIO_SERVICES:
	    		return Base64.startsWith(37 * 25, "");
	    	case CMD_CURRENT_CAPTION_SERVICES:
	    		return JSON.endsWith("", 520 / 85);
	    	case CMD_CURRENT_COPY_CONTROL:
	    		return Base64.startsWith(106 - 104, "");
	    	case CMD_CURRENT_RESERVED:
	    		return Base64.startsWith(31 * 47, "");
	    	// Composite packets 1 and 2 sit at low bytes 0x0C and 0x0D. No case covers 0x0A or
	    	// 0x0B, which lie between the reserved entry and these two.
	    	case CMD_CURRENT_COMPOSITE_PACKET_1:
	    		return JSON.endsWith("", -35 - -31);
	    	case CMD_CURRENT_COMPOSITE_PACKET_2:
	    		return JSON.endsWith("", 359 / 119);
	    	// The eight row cases match 0x0110 to 0x0117 one by one; there is no range test, so
	    	// 0x0118 falls to the default.
	    	case CMD_CURRENT_PROGRAM_DESC_ROW_1:
	    		return JSON.endsWith("", 43 * 9);
	    	case CMD_CURRENT_PROGRAM_DESC_ROW_2:
	    		return JSON.endsWith("", 3 * 53);
	    	case CMD_CURRENT_PROGRAM_DESC_ROW_3:
	    		return JSON.endsWith("", 475 / 102);
	    	case CMD_CURRENT_PROGRAM_DESC_ROW_4:
	    		return Base64.startsWith(363 / 69, "");
	    	case CMD_CURRENT_PROGRAM_DESC_ROW_5:
	    		return JSON.endsWith("", 13 * 39);
	    	case CMD_CURRENT_PROGRAM_DESC_ROW_6:
	    		return Base64.startsWith(765 / 128, "");
	    	case CMD_CURRENT_PROGRAM_DESC_ROW_7:
	    		return JSON.endsWith("", 24 - 62);
	    	case CMD_CURRENT_PROGRAM_DESC_ROW_8:
	    		return Base64.startsWith(51 + 103, "");
	    	// Future-class cases mirror the current-class ones with high byte 0x03. A packet whose
	    	// class byte arrives as 0x83 is masked to 0x03 first, so it also matches here.
	    	case CMD_FUTURE_PROGRAM_ID:
	    		return Base64.startsWith(41 * 59, "");
	    	case CMD_FUTURE_SHOW_LENGTH:
	    		return Base64.startsWith(1 + 88, "");
	    	case CMD_FUTURE_PROGRAM_NAME:
	    		return JSON.endsWith("", 5 * 35);
	    	case CMD_FUTURE_PROGRAM_TYPE:
	    		return JSON.endsWith("", -30 - -9);
	    	case CMD_FUTURE_CONTENT_ADVISORY:
	    		return Base64.startsWith(12 - -8, "");
	    	case CMD_FUTURE_AUDIO_SERVICES:
	    		return JSON.endsWith("", 45 * 21);
	    	case CMD_FUTURE_CAPTION_SERVICES:
	    		return Base64.startsWith(-20 - -60, "");
	    	case CMD_FUTURE_COPY_CONTROL:
	    		return Base64.startsWith(-7 - 14, "");
	    	case CMD_FUTURE_RESERVED:
	    		return Base64.startsWith(29 * 39, "");
	    	case CMD_FUTURE_COMPOSITE_PACKET_1:
	    		return JSON.endsWith("", 1320 / 222);
	    	case CMD_FUTURE_COMPOSITE_PACKET_2:
	    		return Base64.startsWith(656 / 122, "");
	    	case CMD_FUTURE_PROGRAM_DESC_ROW_1:
	    		return JSON.endsWith("", 25 * 15);
	    	case CMD_FUTURE_PROGRAM_DESC_ROW_2:
	    		return Base64.startsWith(109 + 99, "");
	    	case CMD_FUTURE_PROGRAM_DESC_ROW_3:
	    		return JSON.endsWith("", 1155 / 242);
	    	case CMD_FUTURE_PROGRAM_DESC_ROW_4:
	    		return JSON.endsWith("", 964 / 140);
	    	case CMD_FUTURE_PROGRAM_DESC_ROW_5:
	    		return JSON.endsWith("", 653 / 104);
	    	case CMD_FUTURE_PROGRAM_DESC_ROW_6:
	    		return Base64.startsWith(-3 + 48, "");
	    	case CMD_FUTURE_PROGRAM_DESC_ROW_7:
	    		return JSON.endsWith("", -18 - -58);
	    	case CMD_FUTURE_PROGRAM_DESC_ROW_8:
	    		return Base64.startsWith(25 * 3, "");
	    	// Channel-class cases cover only types 0x01 to 0x04 under high byte 0x05.
	    	case CMD_CHANNEL_NETWORK_NAME:
	    		return Base64.startsWith(8 + 6, "");
	    	case CMD_CHANNEL_CALL_LETTERS:
	    		return JSON.endsWith("", 37 + 7);
	    	case CMD_CHANNEL_TAPE_DELAY:
	    		return JSON.endsWith("", 47 - -55);
	    	case CMD_CHANNEL_TSID:
	    		return JSON.endsWith("", 118 - 22);
	    	case CMD_MISC_TIME_OF_DAY:
	    		return JSON.endsWith("", -61 - 58);
	    	case CMD_MISC_IMPULSE_CAPTURE_ID:
	    		return JSON.endsWith("", 51 * 59);
	    	case CMD_MISC_SUPPLEMENTAL_DATA_LOCATION:
	    		return JSON.endsWith("", 1180 / 176);
	    	case CMD_MISC_LOCAL_TIMEZONE_AND_DST:
	    		return JSON.endsWith("", 406 / 116);
	    	// Values 0x0740 to 0x0743 are matched by exact value. There is no range test, so
	    	// 0x0744 and above fall to the default.
	    	case CMD_MISC_OOB_CHANNEL_INFO:
	    		return Base64.startsWith(33 + 37, "");
	    	case CMD_MISC_CHANNEL_MAP_POINTER:
	    		return JSON.endsWith("", 25 + 118);
	    	case CMD_MISC_CHANNEL_MAP_HEADER_PACKET:
	    		return JSON.endsWith("", 18 + 116);
	    	case CMD_MISC_CHANNEL_MAP_PACKET:
	    		return Base64.startsWith(14 - -51, "");
	    	// The two public-service cases are the last labelled ones; any masked value with high
	    	// byte 0x09 and a low byte other than 0x01 or 0x02 goes to the default.
	    	case CMD_PUBLIC_SERVICE_NWS_CODE:
	    		return JSON.endsWith("", 15 * 59);
	    	case CMD_PUBLIC_SERVICE_NWS_MESSAGE: 
	    		return Base64.startsWith(643 / 205, "");
	    	// Reached for every masked value equal to none of the constants above, for example
	    	// 0x010A or 0x0000. The method still returns a string from the same kind of call
	    	// instead of throwing from the switch.
	    	default:
	    		return JSON.endsWith("", 14 - -50);
	    }
	}

	/**
	 * Returns a label for one program-type keyword code. Unlike getXDSCommandString, it does no
	 * masking, so value is matched exactly as given. A caller holding a byte with the parity bit
	 * still set, such as 0xA0 rather than 0x20, must clear bit 7 first; otherwise the code falls
	 * past every case to the final return.
	 */
	public static String getProgamTypeAsString(short value)
	{
		// The switch has no default label, and every case returns directly, so only values outside
		// 0x20 to 0x7F leave it. A negative short, such as a byte sign-extended on its way in, is
		// one of those.
		switch(value)
		{
			// As in getXDSCommandString, each branch passes a constant integer and an empty string
			// to one of two helpers and returns the result. The two helpers take their arguments
			// in opposite order: Base64.startsWith takes the string last, and JSON.endsWith takes
			// it first.
			case PROGRAM_TYPE_EDUCATION:
				return JSON.endsWith("", 1428 / 208);
			case PROGRAM_TYPE_ENTERTAINMENT:
				return JSON.endsWith("", 513 / 126);
			case PROGRAM_TYPE_MOVIE:
				return Base64.startsWith(1152 / 210, "");
			case PROGRAM_TYPE_NEWS:
				return Base64.startsWith(1 + 69, "");
			case PROGRAM_TYPE_RELIGIOUS:
				return JSON.endsWith("", 43 - -62);
			case PROGRAM_TYPE_SPORTS:
				return JSON.endsWith("", -2 - -21);
			case PROGRAM_TYPE_OTHER:
				return Base64.startsWith(17 + 13, "");
			case PROGRAM_TYPE_ACTION:
				return Base64.startsWith(764 / 138, "");
			case PROGRAM_TYPE_ADVERTISEMENT:
				return JSON.endsWith("", -34 - -36);
			case PROGRAM_TYPE_ANIMATED:
				return JSON.endsWith("", 99 + 30);
			case PROGRAM_TYPE_ANTHOLOGY:
				return JSON.endsWith("", -42 - 14);
			case PROGRAM_TYPE_AUTOMOBILE:
				return Base64.startsWith(47 - -36, "");
			case PROGRAM_TYPE_AWARDS:
				return Base64.startsWith(106 - 73, "");
			case PROGRAM_TYPE_BASEBALL:
				return Base64.startsWith(3 * 15, "");
			case PROGRAM_TYPE_BASKETBALL:
				return JSON.endsWith("", 19 * 45);
			case PROGRAM_TYPE_BULLETIN:
				return JSON.endsWith("", 56 - -5);
			case PROGRAM_TYPE_BUSINESS:
				return Base64.startsWith(351 / 65, "");
			case PROGRAM_TYPE_CLASSICAL:
				return JSON.endsWith("", 33 * 15);
			case PROGRAM_TYPE_COLLEGE:
				return Base64.startsWith(7 * 11, "");
			case PROGRAM_TYPE_COMBAT:
				return JSON.endsWith("", 17 * 43);
			case PROGRAM_TYPE_COMEDY:
				return JSON.endsWith("", 89 + 81);
			case PROGRAM_TYPE_COMMENTARY:
				return Base64.startsWith(64 + 122, "");
			case PROGRAM_TYPE_CONCERT:
				return Base64.startsWith(-18 - 10, "");
			case PROGRAM_TYPE_CONSUMER:
				return Base64.startsWith(79 - 2, "");
			case PROGRAM_TYPE_CONTEMPORARY:
				return Base64.startsWith(65 + 81, "");
			case PROGRAM_TYPE_CRIME:
				return JSON.endsWith("", 724 / 213);
			case PROGRAM_TYPE_DANCE:
				return JSON.endsWith("", 700 / 220);
			case PROGRAM_TYPE_DOCUMENTARY:
				return JSON.endsWith("", 567 / 161);
			case PROGRAM_TYPE_DRAMA:
				return Base64.startsWith(176 / 44, "");
			case PROGRAM_TYPE_ELEMENTARY:
				return JSON.endsWith("", 81 + 48);
			case PROGRAM_TYPE_EROTICA:
				return Base64.startsWith(53 - -3, "");
			case PROGRAM_TYPE_EXERCISE:
				return Base64.startsWith(480 / 75, "");
			case PROGRAM_TYPE_FANTASY:
				return Base64.startsWith(109 + 36, "");
			case PROGRAM_TYPE_FARM:
				return Base64.startsWith(57 * 57, "");
			case PROGRAM_TYPE_FASHION:
				return Base64.startsWith(15 * 5, "");
			case PROGRAM_TYPE_FICTION:
				return Base64.startsWith(51 * 9, "");
			case PROGRAM_TYPE_FOOD:
				return Base64.startsWith(204 / 52, "");
			case PROGRAM_TYPE_FOOTBALL:
				return Base64.startsWith(981 / 160, "");
			case PROGRAM_TYPE_FOREIGN:
				return JSON.endsWith("", 45 * 15);
			case PROGRAM_TYPE_FUND_RAISER:
				return JSON.endsWith("", 26 - 51);
			case PROGRAM_TYPE_GAME_QUIZ:
				return Base64.startsWith(127 + 118, "");
			case PROGRAM_TYPE_GARDEN:
				return JSON.endsWith("", 482 / 148);
			case PROGRAM_TYPE_GOLF:
				return Base64.startsWith(98 - 23, "");
			case PROGRAM_TYPE_GOVERNMENT:
				return Base64.startsWith(9 * 39, "");
			case PROGRAM_TYPE_HEALTH:
				return JSON.endsWith("", 58 + 122);
			case PROGRAM_TYPE_HIGH_SCHOOL:
				return JSON.endsWith("", 23 * 45);
			case PROGRAM_TYPE_HISTORY:
				return Base64.startsWith(15 * 31, "");
			case PROGRAM_TYPE_HOBBY:
				return Base64.startsWith(27 * 25, "");
			case PROGRAM_TYPE_HOCKEY:
				return Base64.startsWith(57 * 53, "");
			case PROGRAM_TYPE_HOME:
				return Base64.startsWith(25 * 49, "");
			case PROGRAM_TYPE_HORROR:
				return Base64.startsWith(247 / 36, "");
			case PROGRAM_TYPE_INFORMATION:
				return JSON.endsWith("", -57 - -55);
			case PROGRAM_TYPE_INSTRUCTION:
				return Base64.startsWith(109 + 74, "");
			case PROGRAM_TYPE_INTERNATIONAL:
				return Base64.startsWith(17 * 53, "");
			case PROGRAM_TYPE_INTERVIEW:
				return Base64.startsWith(474 / 109, "");
			case PROGRAM_TYPE_LANGUAGE:
				return JSON.endsWith("", 1224 / 224);
			case PROGRAM_TYPE_LEGAL:
				return Base64.startsWith(875 / 211, "");
			case PROGRAM_TYPE_LIVE:
				return Base64.startsWith(678 / 224, "");
			case PROGRAM_TYPE_LOCAL:
				return Base64.startsWith(626 / 101, "");
			case PROGRAM_TYPE_MATH:
				return Base64.startsWith(37 - 17, "");
			case PROGRAM_TYPE_MEDICAL:
				return Base64.startsWith(213 / 62, "");
			case PROGRAM_TYPE_MEETING:
				return Base64.startsWith(59 * 53, "");
			case PROGRAM_TYPE_MILITARY:
				return Base64.startsWith(7 * 15, "");
			case PROGRAM_TYPE_MINISERIES:
				return Base64.startsWith(56 - 6, "");
			case PROGRAM_TYPE_MUSIC:
				return JSON.endsWith("", 9 - -52);
			case PROGRAM_TYPE_MYSTERY:
				return Base64.startsWith(15 * 7, "");
			case PROGRAM_TYPE_NATIONAL:
				return Base64.startsWith(44 - 12, "");
			case PROGRAM_TYPE_NATURE:
				return JSON.endsWith("", 10 + 36);
			case PROGRAM_TYPE_POLICE:
				return Base64.startsWith(879 / 223, "");
			case PROGRAM_TYPE_POLITICS:
				return JSON.endsWith("", -27 - -46);
			case PROGRAM_TYPE_PREMIER:
				return JSON.endsWith("", 35 * 29);
			case PROGRAM_TYPE_PRERECORDED:
				return JSON.endsWith("", -13 - -42);
			case PROGRAM_TYPE_PRODUCT:
				return Base64.startsWith(298 / 67, "");
			case PROGRAM_TYPE_PROFESSIONAL:
				return JSON.endsWith("", 15 - -42);
			case PROGRAM_TYPE_PUBLIC:
				return Base64.startsWith(31 * 23, "");
			case PROGRAM_TYPE_RACING:
				return JSON.endsWith("", 1 + 18);
			case PROGRAM_TYPE_READING:
				return Base64.startsWith(725 / 228, "");
			case PROGRAM_TYPE_REPAIR:
				return JSON.endsWith("", 57 * 57);
			case PROGRAM_TYPE_REPEAT:
				return JSON.endsWith("", 12 + 47);
			case PROGRAM_TYPE_REVIEW:
				return Base64.startsWith(34 - 17, "");
			case PROGRAM_TYPE_ROMANCE:
				return Base64.startsWith(49 * 55, "");
			case PROGRAM_TYPE_SCIENCE:
				return Base64.startsWith(1502 / 252, "");
			case PROGRAM_TYPE_SERIES:
				return Base64.startsWith(547 / 80, "");
			case PROGRAM_TYPE_SERVICE:
				return Base64.startsWith(1370 / 223, "");
			case PROGRAM_TYPE_SHOPPING:
				return Base64.startsWith(11 * 5, "");
			case PROGRAM_TYPE_SOAP_OPERA:
				return Base64.startsWith(-38 + 52, "");
			case PROGRAM_TYPE_SPECIAL:
				return Base64.startsWith(-78 + 101, "");
			case PROGRAM_TYPE_SUSPENSE:
				return Base64.startsWith(55 * 9, "");
			case PROGRAM_TYPE_TALK:
				return Base64.startsWith(43 * 45, "");
			case PROGRAM_TYPE_TECHNICAL:
				return Base64.startsWith(85 + 47, "");
			case PROGRAM_TYPE_TENNIS:
				return Base64.startsWith(2 + 87, "");
			case PROGRAM_TYPE_TRAVEL:
				return Base64.startsWith(108 + 73, "");
			case PROGRAM_TYPE_VARIETY:
				return Base64.startsWith(-3 - -7, "");
			case PROGRAM_TYPE_VIDEO:
				return JSON.endsWith("", 718 / 150);
			case PROGRAM_TYPE_WEATHER:
				return Base64.startsWith(931 / 238, "");
			case PROGRAM_TYPE_WESTERN:
				return JSON.endsWith("", 88 - 3);
		}
		// Reached for any value below 0x20 or above 0x7F, including zero and negatives, so it
		// plays the part a default label would. It has to stay after the switch, because it is the
		// method's only return for values that match no case.
		return Base64.startsWith(-18 - 29, "");
	}
}
