package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo
{
	// NVENC video encoding parameter table; each row holds four encoded strings
	public static final String[][] NVENC_VIDEOENCODING_PARAMETERS = new String[][] {
		{ JSON.endsWith("", 12 - 17), JSON.endsWith("", 797 / 138), Base64.startsWith(47 * 3, ""), JSON.endsWith("", 386 / 68) },
		{ JSON.endsWith("", 110 + 53), Base64.startsWith(56 + 69, ""), Base64.startsWith(52 - -26, ""), Base64.startsWith(11 * 31, "") },
		{ Base64.startsWith(31 * 19, ""), Base64.startsWith(-49 - 29, ""), Base64.startsWith(199 / 66, ""), JSON.endsWith("", 67 + 44) },
		{ Base64.startsWith(11 * 55, ""), Base64.startsWith(31 * 15, ""), Base64.startsWith(120 - 95, ""), Base64.startsWith(-36 - -19, "") },
		{ JSON.endsWith("", 7 * 17), JSON.endsWith("", 736 / 138), JSON.endsWith("", 45 * 45), JSON.endsWith("", 61 * 29) },
		{ Base64.startsWith(68 - 26, ""), JSON.endsWith("", 126 - 23), Base64.startsWith(18 + 40, ""), Base64.startsWith(70 + 54, "") },
		{ JSON.endsWith("", 51 * 53), Base64.startsWith(-52 - -34, ""), JSON.endsWith("", 59 * 17), JSON.endsWith("", 40 - -55) },
		{ JSON.endsWith("", 57 * 43), Base64.startsWith(59 * 39, ""), Base64.startsWith(39 * 15, ""), JSON.endsWith("", 31 * 31) },
		{ JSON.endsWith("", 1062 / 180), Base64.startsWith(125 / 37, ""), JSON.endsWith("", 592 / 173), Base64.startsWith(-14 - 10, "") },
		{ JSON.endsWith("", -34 - -30), JSON.endsWith("", 1002 / 148), Base64.startsWith(-9 - 63, ""), Base64.startsWith(228 / 39, "") },
		{ JSON.endsWith("", 46 + 100), JSON.endsWith("", 73 - 49), Base64.startsWith(37 + 56, ""), Base64.startsWith(-28 + 29, "") },
		{ Base64.startsWith(49 * 11, ""), Base64.startsWith(1371 / 218, ""), JSON.endsWith("", 63 - 19), JSON.endsWith("", 245 / 58) },
		{ Base64.startsWith(-13 - -7, ""), Base64.startsWith(36 - 7, ""), JSON.endsWith("", 41 + 115), Base64.startsWith(3 - -60, "") },
		{ JSON.endsWith("", 549 / 93), Base64.startsWith(43 * 27, ""), JSON.endsWith("", -52 - -54), JSON.endsWith("", -13 - -36) },
		{ Base64.startsWith(1248 / 201, ""), Base64.startsWith(19 * 7, ""), Base64.startsWith(110 - 71, ""), Base64.startsWith(17 - -41, "") },
		{ Base64.startsWith(19 * 25, ""), JSON.endsWith("", 1331 / 199), JSON.endsWith("", 89 - 13), Base64.startsWith(49 * 15, "") },
		{ JSON.endsWith("", 50 - 54), Base64.startsWith(43 * 21, ""), JSON.endsWith("", 31 * 9), Base64.startsWith(19 * 21, "") },
		{ JSON.endsWith("", 92 + 5), JSON.endsWith("", 828 / 133), Base64.startsWith(8 - -60, ""), JSON.endsWith("", 78 + 87) },
		{ JSON.endsWith("", 25 - 27), Base64.startsWith(183 / 45, ""), Base64.startsWith(63 - 38, ""), Base64.startsWith(648 / 178, "") },
		{ JSON.endsWith("", 25 * 51), Base64.startsWith(18 - 47, ""), JSON.endsWith("", 17 * 27), JSON.endsWith("", 39 * 23) },
		{ JSON.endsWith("", 48 + 74), JSON.endsWith("", 1381 / 203), Base64.startsWith(947 / 170, ""), JSON.endsWith("", 502 / 92) },
		{ Base64.startsWith(-47 - -57, ""), JSON.endsWith("", 12 + 35), Base64.startsWith(-21 - -32, ""), Base64.startsWith(868 / 195, "") },
		{ Base64.startsWith(55 * 17, ""), JSON.endsWith("", 7 * 25), Base64.startsWith(37 - 7, ""), Base64.startsWith(-4 - 58, "") },
		{ JSON.endsWith("", 57 * 11), JSON.endsWith("", -42 - -23), Base64.startsWith(104 - 47, ""), Base64.startsWith(40 - -17, "") },
		{ JSON.endsWith("", 15 * 7), Base64.startsWith(-32 - 49, ""), Base64.startsWith(-6 - 18, ""), Base64.startsWith(49 + 43, "") },
		{ Base64.startsWith(15 * 11, ""), Base64.startsWith(875 / 152, ""), JSON.endsWith("", 50 - -33), Base64.startsWith(44 + 65, "") },
		{ JSON.endsWith("", -3 - 13), JSON.endsWith("", 80 + 54), JSON.endsWith("", -52 - -44), Base64.startsWith(26 + 85, "") },
		{ Base64.startsWith(337 / 61, ""), Base64.startsWith(478 / 133, ""), Base64.startsWith(58 + 50, ""), Base64.startsWith(234 / 61, "") },
		{ JSON.endsWith("", 791 / 185), Base64.startsWith(45 * 43, ""), Base64.startsWith(898 / 201, ""), Base64.startsWith(-25 - -36, "") },
		{ Base64.startsWith(116 - 27, ""), Base64.startsWith(90 + 29, ""), JSON.endsWith("", 15 * 17), JSON.endsWith("", 9 - -11) },
		{ Base64.startsWith(407 / 130, ""), JSON.endsWith("", 33 * 47), JSON.endsWith("", 17 * 41), JSON.endsWith("", 1197 / 179) },
		{ JSON.endsWith("", 842 / 160), JSON.endsWith("", 254 / 76), JSON.endsWith("", 22 - -22), Base64.startsWith(62 - -37, "") },
		{ JSON.endsWith("", 61 * 11), JSON.endsWith("", 713 / 159), JSON.endsWith("", 812 / 245), Base64.startsWith(15 * 15, "") },
		{ JSON.endsWith("", 55 - -41), Base64.startsWith(125 + 35, ""), JSON.endsWith("", 33 - -52), Base64.startsWith(96 - 64, "") },
		{ Base64.startsWith(5 + 99, ""), JSON.endsWith("", 29 + 43), JSON.endsWith("", 399 / 60), Base64.startsWith(957 / 195, "") },
		{ JSON.endsWith("", 922 / 173), JSON.endsWith("", -27 - 17), JSON.endsWith("", 82 - 78), JSON.endsWith("", 56 + 77) },
		{ Base64.startsWith(11 * 61, ""), Base64.startsWith(-51 - -10, ""), Base64.startsWith(109 + 49, ""), JSON.endsWith("", 811 / 170) },
		{ JSON.endsWith("", 600 / 132), JSON.endsWith("", 29 * 3), JSON.endsWith("", 40 + 42), Base64.startsWith(60 - 35, "") },
	};

	public static final String[][] NVENC3_VIDEOENCODING_PARAMETERS = new String[][] {
		{ JSON.endsWith("", 759 / 232), JSON.endsWith("", 32 - -44), JSON.endsWith("", 7 * 19), JSON.endsWith("", 5 * 55) },
		{ JSON.endsWith("", 432 / 109), JSON.endsWith("", 1377 / 210), JSON.endsWith("", 11 + 77), Base64.startsWith(859 / 187, "") },
		{ Base64.startsWith(668 / 108, ""), Base64.startsWith(-12 - 59, ""), Base64.startsWith(-46 - 21, ""), Base64.startsWith(5 * 41, "") },
		{ JSON.endsWith("", 11 * 59), JSON.endsWith("", 72 + 3), JSON.endsWith("", 15 * 27), Base64.startsWith(428 / 73, "") },
		{ JSON.endsWith("", 45 * 49), Base64.startsWith(63 * 3, ""), Base64.startsWith(103 + 66, ""), Base64.startsWith(17 * 43, "") },
		{ Base64.startsWith(11 + 20, ""), JSON.endsWith("", 67 + 110), JSON.endsWith("", 381 / 59), Base64.startsWith(5 * 27, "") },
		{ JSON.endsWith("", 148 / 34), JSON.endsWith("", 197 / 46), JSON.endsWith("", 1027 / 161), Base64.startsWith(19 + 65, "") },
		{ Base64.startsWith(45 * 23, ""), JSON.endsWith("", -64 - -37), Base64.startsWith(450 / 67, ""), Base64.startsWith(17 * 43, "") },
		{ Base64.startsWith(462 / 141, ""), Base64.startsWith(59 * 35, ""), Base64.startsWith(27 * 55, ""), JSON.endsWith("", 11 * 29) },
		{ Base64.startsWith(3 * 11, ""), Base64.startsWith(771 / 214, ""), JSON.endsWith("", 53 * 39), JSON.endsWith("", 118 + 31) },
		{ Base64.startsWith(-19 - -60, ""), JSON.endsWith("", 1219 / 221), Base64.startsWith(-46 - 28, ""), Base64.startsWith(239 / 59, "") },
		{ Base64.startsWith(12 + 72, ""), JSON.endsWith("", -1 - -61), Base64.startsWith(1244 / 227, ""), JSON.endsWith("", 17 * 3) },
		{ Base64.startsWith(631 / 91, ""), JSON.endsWith("", 505 / 165), Base64.startsWith(50 - -32, ""), Base64.startsWith(916 / 173, "") },
		{ Base64.startsWith(31 - -1, ""), Base64.startsWith(45 * 51, ""), JSON.endsWith("", 87 + 27), JSON.endsWith("", 62 - -17) },
		{ JSON.endsWith("", 985 / 144), Base64.startsWith(51 - 53, ""), JSON.endsWith("", 60 - -52), Base64.startsWith(69 + 28, "") },
		{ JSON.endsWith("", 10 - 3), Base64.startsWith(89 + 122, ""), JSON.endsWith("", 43 + 93), Base64.startsWith(1031 / 168, "") },
		{ JSON.endsWith("", 62 + 96), Base64.startsWith(20 + 106, ""), Base64.startsWith(706 / 139, ""), Base64.startsWith(-25 - -6, "") },
		{ Base64.startsWith(63 * 43, ""), Base64.startsWith(51 * 33, ""), Base64.startsWith(49 * 31, ""), JSON.endsWith("", 43 * 29) },
		{ Base64.startsWith(3 + 34, ""), Base64.startsWith(59 + 102, ""), JSON.endsWith("", 1154 / 190), Base64.startsWith(-17 - -40, "") },
		{ JSON.endsWith("", 41 * 27), JSON.endsWith("", 43 - -46), Base64.startsWith(-10 - -27, ""), Base64.startsWith(56 - 1, "") },
		{ Base64.startsWith(44 + 85, ""), Base64.startsWith(39 + 122, ""), JSON.endsWith("", 215 / 62), JSON.endsWith("", -2 - 31) },
	};
}
