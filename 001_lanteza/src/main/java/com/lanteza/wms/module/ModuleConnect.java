/*
 * Handles a client's connect command for a virtual host. It reads the connection object in the
 * command parameters into the client's settings and properties, resolves the application and
 * instance from the request path, and lets the instance's connection counter admit or refuse the
 * client. It then queues either a result or an error response on the client's response queue.
 * Static holder classes keep tables of computed strings and int arrays, reached through small
 * index getters. The array lc is XORed with BigInteger values from MediaStreamBase.sinfo at
 * several points, and a byte mismatch between expected and computed keys logs an error and ends
 * the process.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleConnect extends ModuleBase
{
	/**
	 * Holder for int tables. Being a static nested class, it is initialized only when one of its
	 * fields is first read, here through getS2.
	 */
	static final class RouteIndexTables {
		static int[] intTableA = {
		};
		static int[] intTableB = {
		};
		static int[] intTableC = {
		};
		static int[] intTableD = {
		};
		static int[] intTableE = {
		};
		static int[] intTableF = {
		};
		static int[] intTableG = {
		};
		static int[] intTableH = {
		};
		static int[] intTableI = {
		};
		static int[] intTableJ = {
		};
		static int[] intTableK = {
		};
		static int[] intTableL = {
		};
		static int[] intTableM = {
		};
		static int[] intTableN = {
		};
		static int[] intTableO = {
		};
		static int[] intTableP = {
		};
		static int[] intTableQ = {
		};
		static int[] intTableR = {
		};
		static int[] intTableS = {
		};
		static int[] intTableT = {
		};
		static int[] intTableU = {
		};
		static int[] intTableV = {
		};
		static int[] intTableW = {
		};
		static int[] intTableX = {
		};
		static int[] intTableY = {
		};
		static int[] intTableZ = {
		};
		static int[] intTableUnderscore = {
		};
		static int[] intTableAa = {
		};
		static int[] intTableAb = {
		};
		static int[] intTableAc = {
		};
		static int[] intTableAd = {
		};
		static int[] intTableAe = {
		};
		static int[] intTableAf = {
		};
		static int[] intTableAg = {
		};
		static int[] intTableAh = {
		};
		static int[] intTableAi = {
		};
		static int[] intTableAj = {
		};
		static int[] intTableAk = {
		};
		static int[] intTableAl = {
		};
		static int[] intTableAm = {
		};
		static int[] intTableAn = {
		};
		static int[] intTableAo = {
		};
		static int[] intTableAp = {
		};
		static int[] intTableAq = {
		};
		static int[] intTableAr = {
		};
		static int[] intTableAs = {
		};
		static int[] intTableAt = {
		};
		static int[] intTableAu = {
		};
		static int[] intTableAv = {
		};
		static int[] intTableAw = {
		};
		/**
		 * Table of tables indexed by getS2. Each entry is an array reference, so a caller that
		 * changes an element changes it for all later callers.
		 */
		static int[][] routeTables = {
		};
		
	}
	
	/**
	 * Returns the stored array itself rather than a copy. An index outside routeTables throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int idx)
	{
		return RouteIndexTables.routeTables[idx];
	}

	/**
	 * Holder whose two string tables are built once, when the class is first touched through getK2
	 * or getP2. Each entry is the result of calling JSON.endsWith or Base64.startsWith with a
	 * constant integer expression.
	 */
	static final class ConnectKeyTablesExt
	{
		/**
		 * Returned whole by getK2, so callers share this array and see any change made to it.
		 */
		static String[] lookupStringsA = {
			JSON.endsWith("", 61 * 27),
			Base64.startsWith(91 + 14, ""),
			Base64.startsWith(39 * 15, ""),
			Base64.startsWith(47 * 63, ""),
			Base64.startsWith(411 / 66, ""),
			Base64.startsWith(49 * 5, ""),
			Base64.startsWith(45 - 62, ""),
			Base64.startsWith(53 * 61, ""),
			Base64.startsWith(35 - -47, ""),
			JSON.endsWith("", 5 * 55),
			Base64.startsWith(-12 - 50, ""),
			JSON.endsWith("", 25 * 45),
			JSON.endsWith("", 500 / 133),
			Base64.startsWith(29 - -40, ""),
			Base64.startsWith(-26 - 49, ""),
			Base64.startsWith(-23 - 25, ""),
			JSON.endsWith("", 1041 / 232),
			Base64.startsWith(33 * 25, ""),
			JSON.endsWith("", 52 - 37),
			Base64.startsWith(-15 - 11, ""),
			Base64.startsWith(250 / 37, ""),
			Base64.startsWith(18 - -43, ""),
			Base64.startsWith(21 * 45, ""),
			Base64.startsWith(51 * 3, ""),
			Base64.startsWith(13 * 3, ""),
			JSON.endsWith("", 13 * 35),
			JSON.endsWith("", 55 - 47),
			JSON.endsWith("", 37 * 31),
			Base64.startsWith(52 - -3, ""),
			JSON.endsWith("", 381 / 64),
			Base64.startsWith(18 - 20, ""),
			JSON.endsWith("", 73 + 106),
			JSON.endsWith("", 58 + 85),
			JSON.endsWith("", 484 / 72),
			Base64.startsWith(-12 - 50, ""),
			JSON.endsWith("", 4 + 30),
			Base64.startsWith(18 - 15, ""),
			JSON.endsWith("", 639 / 100),
			JSON.endsWith("", 106 + 100),
			JSON.endsWith("", -65 - 36),
			Base64.startsWith(53 * 37, ""),
			Base64.startsWith(18 - -23, ""),
			Base64.startsWith(1358 / 246, ""),
			Base64.startsWith(38 - -21, ""),
			Base64.startsWith(14 + 108, ""),
			Base64.startsWith(550 / 139, ""),
			Base64.startsWith(351 / 57, ""),
			Base64.startsWith(533 / 107, ""),
			Base64.startsWith(33 * 59, ""),
			JSON.endsWith("", -6 - -24),
			JSON.endsWith("", 1052 / 186),
			Base64.startsWith(11 + 47, ""),
			JSON.endsWith("", -45 - 29),
			Base64.startsWith(17 - 13, ""),
			Base64.startsWith(80 + 36, ""),
			Base64.startsWith(38 - -43, ""),
			Base64.startsWith(405 / 82, ""),
			JSON.endsWith("", 1005 / 189),
			Base64.startsWith(730 / 173, ""),
			Base64.startsWith(57 * 55, ""),
			Base64.startsWith(47 - 24, ""),
			Base64.startsWith(-43 + 48, ""),
			Base64.startsWith(1536 / 234, ""),
			Base64.startsWith(3 * 13, ""),
			JSON.endsWith("", 570 / 155),
			JSON.endsWith("", 54 + 68),
			Base64.startsWith(-39 - 30, ""),
			JSON.endsWith("", 13 * 25),
			JSON.endsWith("", 100 + 48),
			JSON.endsWith("", -17 - 46),
			JSON.endsWith("", 869 / 251),
			Base64.startsWith(560 / 108, ""),
			Base64.startsWith(84 + 12, ""),
			Base64.startsWith(-58 - -9, ""),
			JSON.endsWith("", 127 + 79),
			JSON.endsWith("", 33 * 43),
			Base64.startsWith(171 / 48, ""),
			Base64.startsWith(34 + 30, ""),
			JSON.endsWith("", 16 + 17),
			JSON.endsWith("", 51 + 20),
			Base64.startsWith(44 + 120, ""),
			Base64.startsWith(39 * 63, ""),
			Base64.startsWith(134 / 32, ""),
			JSON.endsWith("", 34 - 45),
			JSON.endsWith("", 8 + 67),
			Base64.startsWith(39 + 35, ""),
			JSON.endsWith("", 11 * 13),
			Base64.startsWith(476 / 80, ""),
			Base64.startsWith(-24 - -62, ""),
			JSON.endsWith("", 32 + 89),
			JSON.endsWith("", 31 * 51),
			JSON.endsWith("", -28 - 3),
			JSON.endsWith("", 587 / 105),
			JSON.endsWith("", -32 - -9),
			JSON.endsWith("", 100 - 8),
			JSON.endsWith("", 51 * 51),
			Base64.startsWith(44 - -36, ""),
			JSON.endsWith("", 61 - 14),
			Base64.startsWith(1274 / 231, ""),
			JSON.endsWith("", 1132 / 238)
		};
		
		/**
		 * Read one entry at a time through getP2. Entries keep the order written here, so an index
		 * refers to a fixed position.
		 */
		static String[] lookupStringsB = {
			JSON.endsWith("", 458 / 94),
			JSON.endsWith("", 1543 / 232),
			JSON.endsWith("", 13 * 5),
			JSON.endsWith("", -58 - 20),
			Base64.startsWith(-58 - -42, ""),
			Base64.startsWith(1092 / 183, ""),
			JSON.endsWith("", 59 * 31),
			Base64.startsWith(795 / 208, ""),
			JSON.endsWith("", 42 + 76),
			Base64.startsWith(11 - -61, ""),
			Base64.startsWith(-63 - -16, ""),
			JSON.endsWith("", 178 / 43),
			Base64.startsWith(19 - 18, ""),
			Base64.startsWith(75 + 100, ""),
			JSON.endsWith("", 598 / 179),
			Base64.startsWith(51 - 30, ""),
			Base64.startsWith(636 / 136, ""),
			JSON.endsWith("", 100 / 33),
			Base64.startsWith(181 / 49, ""),
			Base64.startsWith(45 - 19, ""),
			JSON.endsWith("", 45 * 31),
			JSON.endsWith("", 39 - -37),
			Base64.startsWith(525 / 87, ""),
			JSON.endsWith("", 101 + 84),
			JSON.endsWith("", -46 - -28),
			JSON.endsWith("", -40 - -10),
			Base64.startsWith(109 - 93, ""),
			JSON.endsWith("", 93 - 11),
			JSON.endsWith("", 76 + 33),
			JSON.endsWith("", 148 / 35),
			Base64.startsWith(1084 / 165, ""),
			Base64.startsWith(5 * 27, ""),
			Base64.startsWith(14 - 40, ""),
			JSON.endsWith("", 110 - 91),
			Base64.startsWith(26 - -35, ""),
			JSON.endsWith("", 18 + 114),
			JSON.endsWith("", 37 * 55),
			Base64.startsWith(101 + 20, ""),
			JSON.endsWith("", 31 * 23),
			JSON.endsWith("", -24 - 47),
			JSON.endsWith("", 59 * 33),
			JSON.endsWith("", 275 / 45),
			JSON.endsWith("", 977 / 177),
			JSON.endsWith("", -48 - -26),
			JSON.endsWith("", 55 * 31),
			JSON.endsWith("", 789 / 224),
			Base64.startsWith(16 - -31, ""),
			Base64.startsWith(47 * 27, ""),
			Base64.startsWith(37 * 33, ""),
			Base64.startsWith(419 / 117, ""),
			Base64.startsWith(1310 / 228, ""),
			JSON.endsWith("", 9 - -28),
			JSON.endsWith("", 263 / 38),
			Base64.startsWith(-12 - -19, ""),
			Base64.startsWith(277 / 40, ""),
			JSON.endsWith("", 18 - 16),
			Base64.startsWith(279 / 79, ""),
			Base64.startsWith(31 * 31, ""),
			JSON.endsWith("", 3 * 41),
			JSON.endsWith("", 4 + 2),
			Base64.startsWith(-10 - -39, ""),
			JSON.endsWith("", 57 - -57),
			Base64.startsWith(440 / 106, ""),
			Base64.startsWith(49 * 49, ""),
			Base64.startsWith(5 - 4, ""),
			JSON.endsWith("", 121 - 98),
			JSON.endsWith("", 107 - 102),
			Base64.startsWith(-58 - 60, ""),
			Base64.startsWith(-20 - 52, ""),
			Base64.startsWith(9 * 51, ""),
			JSON.endsWith("", 106 - 24),
			JSON.endsWith("", -11 - -62),
			JSON.endsWith("", 44 + 111),
			Base64.startsWith(63 * 61, ""),
			JSON.endsWith("", 100 - 41),
			Base64.startsWith(57 * 43, ""),
			Base64.startsWith(-45 - -46, ""),
			Base64.startsWith(46 + 100, ""),
			JSON.endsWith("", 20 + 60),
			JSON.endsWith("", 112 + 85),
			Base64.startsWith(39 * 15, ""),
			Base64.startsWith(105 - 32, ""),
			Base64.startsWith(25 * 47, ""),
			Base64.startsWith(120 + 126, ""),
			JSON.endsWith("", 45 - 9),
			Base64.startsWith(57 * 61, ""),
			JSON.endsWith("", 36 + 7),
			JSON.endsWith("", 19 * 23),
			Base64.startsWith(495 / 117, ""),
			Base64.startsWith(1098 / 184, ""),
			Base64.startsWith(57 * 21, ""),
			JSON.endsWith("", 3 - 53),
			Base64.startsWith(843 / 196, ""),
			JSON.endsWith("", 78 + 12),
			JSON.endsWith("", 1494 / 252),
			JSON.endsWith("", 59 * 55),
			Base64.startsWith(59 * 23, ""),
			JSON.endsWith("", -37 - 33),
			JSON.endsWith("", 1216 / 177),
			JSON.endsWith("", 13 + 55)
		};
	}
	
	/**
	 * Holder for the main string table, initialized on first use through getN or getNS.
	 */
	static final class ConnectKeyTables
	{
		/**
		 * Entries are computed once at class load in the listed order. getNS reads this table with
		 * an offset of 26, so positions from 26 on serve both getters.
		 */
		static String[] lookupStrings = {
			Base64.startsWith(25 * 43, ""),
			Base64.startsWith(342 / 112, ""),
			JSON.endsWith("", 122 - 75),
			JSON.endsWith("", 1299 / 243),
			Base64.startsWith(349 / 70, ""),
			JSON.endsWith("", 12 + 80),
			Base64.startsWith(11 * 59, ""),
			JSON.endsWith("", 86 - 15),
			JSON.endsWith("", 1 + 70),
			Base64.startsWith(14 + 110, ""),
			JSON.endsWith("", 207 / 68),
			JSON.endsWith("", 106 - 58),
			Base64.startsWith(50 + 7, ""),
			Base64.startsWith(267 / 44, ""),
			JSON.endsWith("", 57 * 27),
			JSON.endsWith("", -33 - -36),
			Base64.startsWith(34 - 7, ""),
			JSON.endsWith("", 18 + 107),
			JSON.endsWith("", 226 / 43),
			JSON.endsWith("", 19 - -9),
			Base64.startsWith(9 - 15, ""),
			JSON.endsWith("", -49 - -55),
			Base64.startsWith(1275 / 226, ""),
			Base64.startsWith(685 / 113, ""),
			JSON.endsWith("", 33 * 25),
			JSON.endsWith("", 53 - 46),
			JSON.endsWith("", 21 * 3),
			JSON.endsWith("", 7 * 51),
			Base64.startsWith(45 * 7, ""),
			Base64.startsWith(-8 + 76, ""),
			Base64.startsWith(120 - 30, ""),
			Base64.startsWith(35 * 39, ""),
			Base64.startsWith(3 * 31, ""),
			Base64.startsWith(302 / 53, ""),
			JSON.endsWith("", 1639 / 252),
			JSON.endsWith("", 751 / 113),
			Base64.startsWith(96 + 20, ""),
			Base64.startsWith(30 + 50, ""),
			JSON.endsWith("", 37 + 41),
			JSON.endsWith("", 6 - 53),
			Base64.startsWith(62 + 118, ""),
			Base64.startsWith(43 * 27, ""),
			Base64.startsWith(1099 / 169, ""),
			JSON.endsWith("", -47 - -61),
			Base64.startsWith(582 / 87, ""),
			JSON.endsWith("", 70 + 95),
			Base64.startsWith(82 - 58, ""),
			JSON.endsWith("", 41 + 96),
			JSON.endsWith("", 19 * 45),
			JSON.endsWith("", 63 * 13),
			JSON.endsWith("", 1034 / 247),
			Base64.startsWith(-64 - 39, ""),
			Base64.startsWith(18 - 15, ""),
			Base64.startsWith(508 / 92, ""),
			Base64.startsWith(21 * 35, ""),
			Base64.startsWith(46 + 121, ""),
			Base64.startsWith(339 / 84, ""),
			JSON.endsWith("", -46 - -41),
			Base64.startsWith(-41 - 18, ""),
			JSON.endsWith("", 33 * 33),
			Base64.startsWith(1187 / 225, ""),
			Base64.startsWith(76 + 122, ""),
			Base64.startsWith(15 - -31, ""),
			Base64.startsWith(54 - -41, ""),
			Base64.startsWith(59 - -33, ""),
			Base64.startsWith(16 - -19, ""),
			Base64.startsWith(68 - 32, ""),
			JSON.endsWith("", 3 * 33),
			JSON.endsWith("", 589 / 107),
			JSON.endsWith("", 13 * 47),
			JSON.endsWith("", 111 - 87),
			Base64.startsWith(39 * 15, ""),
			Base64.startsWith(24 + 116, ""),
			JSON.endsWith("", 49 + 73),
			JSON.endsWith("", 111 + 25),
			Base64.startsWith(521 / 133, ""),
			JSON.endsWith("", 363 / 66),
			Base64.startsWith(51 * 43, ""),
			Base64.startsWith(19 - -15, ""),
			Base64.startsWith(117 + 29, ""),
			JSON.endsWith("", 1329 / 205),
			Base64.startsWith(13 + 56, ""),
			Base64.startsWith(316 / 63, ""),
			JSON.endsWith("", 63 * 37),
			JSON.endsWith("", 15 - 12),
			Base64.startsWith(16 - 57, ""),
			JSON.endsWith("", 51 - 25),
			JSON.endsWith("", -21 - -43),
			Base64.startsWith(1000 / 158, ""),
			Base64.startsWith(8 + 59, ""),
			JSON.endsWith("", 37 * 3),
			Base64.startsWith(118 - 114, ""),
			Base64.startsWith(19 + 61, ""),
			Base64.startsWith(78 + 27, ""),
			Base64.startsWith(28 - -43, ""),
			JSON.endsWith("", -64 - -38),
			JSON.endsWith("", 36 - 12),
			JSON.endsWith("", 814 / 170),
			Base64.startsWith(5 * 53, ""),
			Base64.startsWith(22 + 52, ""),
			JSON.endsWith("", 39 * 15),
			Base64.startsWith(1037 / 182, ""),
			Base64.startsWith(20 - 22, ""),
			JSON.endsWith("", 28 - -23),
			Base64.startsWith(559 / 180, ""),
			Base64.startsWith(32 - 50, ""),
			JSON.endsWith("", 25 * 51),
			JSON.endsWith("", -36 - -25),
			JSON.endsWith("", 688 / 114),
			Base64.startsWith(78 + 14, ""),
			Base64.startsWith(68 + 74, ""),
			JSON.endsWith("", 15 * 57),
			JSON.endsWith("", 33 * 47),
			Base64.startsWith(22 + 13, ""),
			Base64.startsWith(-50 - 40, ""),
			JSON.endsWith("", 41 * 35),
			JSON.endsWith("", 89 - 25),
			Base64.startsWith(533 / 84, ""),
			Base64.startsWith(435 / 97, ""),
			Base64.startsWith(-17 - 31, ""),
			JSON.endsWith("", 5 * 57),
			Base64.startsWith(-9 - 49, ""),
			JSON.endsWith("", 53 * 59),
			Base64.startsWith(815 / 189, ""),
			JSON.endsWith("", 623 / 134),
			Base64.startsWith(882 / 154, ""),
			Base64.startsWith(299 / 70, ""),
			JSON.endsWith("", 54 - 26),
			JSON.endsWith("", 827 / 122),
			Base64.startsWith(248 / 55, ""),
			JSON.endsWith("", 70 - 16),
			Base64.startsWith(37 * 55, ""),
			Base64.startsWith(47 * 9, ""),
			JSON.endsWith("", 529 / 90),
			JSON.endsWith("", -30 - -53),
			Base64.startsWith(1050 / 161, ""),
			Base64.startsWith(750 / 113, ""),
			Base64.startsWith(2 + 67, ""),
			Base64.startsWith(19 - 6, ""),
			Base64.startsWith(25 * 39, ""),
			Base64.startsWith(-16 - -44, ""),
			Base64.startsWith(20 + 97, ""),
			JSON.endsWith("", -66 - -6),
			JSON.endsWith("", 63 * 51),
			Base64.startsWith(-45 - 26, ""),
			Base64.startsWith(13 * 17, ""),
			Base64.startsWith(7 * 39, ""),
			JSON.endsWith("", 927 / 138),
			JSON.endsWith("", 51 * 49),
			JSON.endsWith("", 559 / 134),
			Base64.startsWith(-64 - -36, ""),
			Base64.startsWith(865 / 154, ""),
			JSON.endsWith("", -29 - -22),
			Base64.startsWith(-46 - 48, ""),
			JSON.endsWith("", 11 * 45),
			JSON.endsWith("", 3 - -3),
			Base64.startsWith(105 + 74, ""),
			Base64.startsWith(11 * 63, ""),
			Base64.startsWith(892 / 132, ""),
			JSON.endsWith("", 55 - -49),
			JSON.endsWith("", 885 / 176),
			JSON.endsWith("", 46 + 94),
			Base64.startsWith(25 * 19, ""),
			JSON.endsWith("", 57 - -1),
			Base64.startsWith(59 - 31, ""),
			Base64.startsWith(-14 - -61, ""),
			JSON.endsWith("", 55 - 20),
			JSON.endsWith("", 295 / 45),
			Base64.startsWith(41 * 47, ""),
			Base64.startsWith(-16 - -13, ""),
			Base64.startsWith(808 / 128, ""),
			Base64.startsWith(-39 - -2, ""),
			Base64.startsWith(49 * 47, ""),
			JSON.endsWith("", -49 - 25),
			JSON.endsWith("", 58 - 37),
			Base64.startsWith(11 - -10, ""),
			JSON.endsWith("", 44 + 35),
			Base64.startsWith(39 * 13, ""),
			JSON.endsWith("", 59 * 55),
			JSON.endsWith("", 109 + 93),
			JSON.endsWith("", -25 - -52),
			Base64.startsWith(-59 - -8, ""),
			Base64.startsWith(464 / 99, ""),
			JSON.endsWith("", 49 * 53),
			Base64.startsWith(1033 / 167, ""),
			JSON.endsWith("", 65 + 46),
			JSON.endsWith("", 150 / 38),
			Base64.startsWith(722 / 163, ""),
			JSON.endsWith("", 5 - 27),
			Base64.startsWith(37 * 33, ""),
			JSON.endsWith("", 85 - 53),
			JSON.endsWith("", 69 + 123),
			JSON.endsWith("", 19 + 43),
			JSON.endsWith("", 693 / 227),
			JSON.endsWith("", 25 - -31),
			JSON.endsWith("", 35 * 25),
			JSON.endsWith("", 41 * 33),
			Base64.startsWith(9 - 34, ""),
			Base64.startsWith(50 - -16, ""),
			Base64.startsWith(-35 - -22, ""),
			Base64.startsWith(207 / 37, ""),
			Base64.startsWith(35 * 39, ""),
			JSON.endsWith("", 705 / 228),
			Base64.startsWith(1425 / 231, ""),
			Base64.startsWith(39 - -27, ""),
			JSON.endsWith("", 24 + 95),
			JSON.endsWith("", -60 - -24),
			Base64.startsWith(45 * 13, ""),
			JSON.endsWith("", 204 / 39),
			Base64.startsWith(9 * 11, ""),
			JSON.endsWith("", 940 / 191),
			Base64.startsWith(4 + 104, ""),
			Base64.startsWith(47 * 55, ""),
			JSON.endsWith("", 899 / 205),
			Base64.startsWith(956 / 151, ""),
			JSON.endsWith("", 45 + 19),
			Base64.startsWith(98 - 52, ""),
			Base64.startsWith(43 * 51, ""),
			JSON.endsWith("", 57 * 7),
			JSON.endsWith("", 33 * 27),
			Base64.startsWith(897 / 249, ""),
			Base64.startsWith(121 + 74, ""),
			JSON.endsWith("", 19 * 59),
			JSON.endsWith("", 17 * 15),
			Base64.startsWith(45 * 23, ""),
			Base64.startsWith(61 * 41, ""),
			JSON.endsWith("", 560 / 152),
			Base64.startsWith(1017 / 151, ""),
			Base64.startsWith(906 / 199, ""),
			JSON.endsWith("", -5 + 22),
			JSON.endsWith("", -16 - 34),
			JSON.endsWith("", 212 / 34),
			JSON.endsWith("", 41 * 53),
			JSON.endsWith("", 22 - 6),
			Base64.startsWith(748 / 123, ""),
			JSON.endsWith("", 25 * 11),
			JSON.endsWith("", 126 - 105)
		};
	}
	
	/**
	 * Base key bytes. connect and verifyKeyBytes never XOR this array directly; they first copy it
	 * into a fresh array of the same length.
	 */
	public static final byte[] lc = {
	};
	/**
	 * Refers to the same array object as lc, so a change made through either name is seen through
	 * both.
	 */
	public static final byte[] obfuscationKey = lc;


	/**
	 * Mutable static switch read on every accepted connect; when false, the extra object at body
	 * index 2 of the result is not set.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * When false, the accepted-connect info object gets no mixed array holding streamVersionStr.
	 */
	public static boolean sendVersionArray = true;
	public static final String CONNECT_PROPERTY_PREFIX = "";
	public static final String LIVEREPEATERSWFURL = "";


	/**
	 * Returns the shared array reference, not a copy.
	 */
	public static String[] getK2() {
		return ConnectKeyTablesExt.lookupStringsA;
	}

	/**
	 * An index outside lookupStringsB throws ArrayIndexOutOfBoundsException.
	 */
	public static String getP2(int idx) {
		return ConnectKeyTablesExt.lookupStringsB[idx];
	}

	/**
	 * Plain index lookup into ConnectKeyTables.lookupStrings, with the same bounds rule as getP2.
	 */
	public static String getN(int idx) {
		return ConnectKeyTables.lookupStrings[idx];
	}

	/**
	 * Shifts the index by 26: getNS(0) returns lookupStrings[26], and getNS(5) returns
	 * lookupStrings[31].
	 */
	public static String getNS(int idx)
	{
		return getN(idx + 26);
	}

	/**
	 * Writes a non-negative int as one to four bytes, high 7-bit group first, with bit 0x80 set on
	 * every byte except the last. A negative value writes nothing. Any IOException from the stream
	 * is swallowed, so a caller cannot tell a partial write happened.
	 */
	public static void serializeInt(DataOutputStream out, int value) {
		try {
			// Zero takes its own branch and is written as a single 0 byte.
			if (value == 0)
			{
				out.write(0);
			}
			else
			{
				// Negative values fail this test and fall through with no output.
				if (value > 0)
				{
					// Values above 2097151 (2^21-1) take four bytes of 7 bits each. Only bits 0 to
					// 27 are carried, so bits 28 to 30 of a larger value are dropped.
					if (value > 2097151)
					{
		             	// Shifting left by 3 and then right by 1 before each write lines up each
		             	// 7-bit group under its mask. The first byte gets value bits 21 to 27, the
		             	// next bits 14 to 20, then 7 to 13, and the last bits 0 to 6.
		             	int i = value << 3;
		             	out.write(0x80 | ((i >> 24) & 0x7f));
		             	i >>= 1;
		             	out.write(0x80 | ((i >> 16) & 0x7f));
		             	i >>= 1;
		             	out.write(0x80 | ((i >> 8) & 0x7f));
		             	out.write((i >> 1) & 0x7f);
					}
					else if (value > 16383)
					{
		             	// Range 16384 to 2097151 uses three bytes: value bits 14 to 20, then 7 to
		             	// 13, then 0 to 6.
		             	int i = value << 2;
		             	out.write(0x80 | ((i >> 16) & 0x7f));
		             	i >>= 1;
		             	out.write(0x80 | ((i >> 8) & 0x7f));
		             	out.write((i >> 1) & 0x7f);
					}
			        else if (value > 127)
			        {
			           	// Range 128 to 16383 uses two bytes. For 300 the first byte is
			           	// 0x80|(300>>7)=0x82 and the second is 300&0x7f=0x2C.
			           	int i = value << 1;
			           	out.write(0x80 | ((i >> 8) & 0x7f));
			           	out.write((i >> 1) & 0x7f);
			        }
			        else
			        {
			        	// Values 1 to 127 fit in one byte with the continuation bit clear.
			        	out.write(value & 0x7f);
			        }
				}
			}
		}catch(Exception e){}
	}

	/**
	 * Processes a connect request in order: client settings from the connection object,
	 * application lookup and counter check under the vhost lock, key checks, and the domain and
	 * module callbacks. It then queues the response functions on the client and records the accept
	 * or reject with the connection counter. The current thread must be a VHostWorkerThread
	 * because its context is cleared partway through.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		// The concrete Client type is needed for the setters and response queue used below, so any
		// other IClient implementation fails this cast.
		Client wmsclient = (Client)client;

		ResponseFunctions respFunctions = wmsclient.getRespFunctions();
		
		// The second parameter is the transaction number. It is echoed in the result or error
		// message so the client can match the reply to its call.
		double transactionID = (Double)params.get(1).getValue();

		boolean connectAccepted = true;
		IApplication app = null;
	    IApplicationInstance appInstance = null;
	    
	    String appName = "";
	    String appInstanceName = "";

	    // Starts from the client's current send chunk size. A property in the connection object or
	    // the version test further down may replace it.
	    int acceptedVideoChunkSize = wmsclient.getSendChunkSize();

		String connectPageUrl = JSON.endsWith("", -27 - -39);

		// Without a third parameter there is no connection object. The application name stays
		// empty, app stays null, and the request ends on the reject path with status 404.
		if (params.size() >= 3)
		{
			// The third parameter is cast to an object before its type is checked. Only type 3 is
			// processed; any other type skips all parsing but still reaches the info log below.
			AMFDataObj connectObj = (AMFDataObj)params.get(2);
			if (connectObj.getType() == 3) {

				// The vhost listeners are told of the connect before any field is parsed, so they
				// see the raw parameters.
				VHostSingleton.notifyVHostClientConnect(vhost,client, function, params);

				String requestUri = JSON.endsWith("", -47 - -58);
				
				// requestUri starts as a computed default. When the checked key is present it is
				// replaced with a string from the connection object, and later steps split it into
				// application, instance and query.
				if (connectObj.containsKey(JSON.endsWith("", 57 * 53)))
					requestUri = (String)connectObj.get(JSON.endsWith("", 3 * 9)).getValue();
				

				// The first of two version entries that is present wins. The client's version is
				// left untouched when neither yields a value.
				if (connectObj.containsKey(Base64.startsWith(26 - -52, "")) || connectObj.containsKey(JSON.endsWith("", -66 - 46)))
				{
					String flashVersion = null;
					AMFData flashObj = connectObj.get(Base64.startsWith(-65 - 37, ""));
					AMFData flashObj2 = connectObj.get(Base64.startsWith(29 * 39, ""));
					if (flashObj != null)
						flashVersion = (String) flashObj.getValue();
					else if (flashObj2 != null)
						flashVersion = (String) flashObj2.getValue();
					if (flashVersion != null)
						wmsclient.setFlashVer(flashVersion);
				}

				// Any part of the uri from the separator on is removed before the uri is stored on
				// the client.
				if (connectObj.containsKey(Base64.startsWith(19 * 47, "")))
				{
					String uri = (String) connectObj.get(Base64.startsWith(1 - 44, "")).getValue();
					int nameIndex = uri.indexOf("");
					if (nameIndex >= 0)
					{
						uri = uri.substring(0, nameIndex);
					}
					wmsclient.setUri(uri);
				}

				// The referrer stored here is also what the domain check later passes to
				// SecurityUtils.checkReferrer. A null value is replaced by a computed default so
				// the equals test on connectPageUrl in the accept path cannot see null.
				if (connectObj.containsKey(JSON.endsWith("", 127 - 74)))
				{
					connectPageUrl = (String)connectObj.get(Base64.startsWith(226 / 34, "")).getValue();
					if (connectPageUrl == null)
						connectPageUrl = JSON.endsWith("", -33 - 1);
					wmsclient.setReferrer(connectPageUrl);
				}
				if (connectObj.containsKey(Base64.startsWith(-50 - -10, "")))
				{
					String pageUrl = (String)connectObj.get(JSON.endsWith("", 774 / 111)).getValue();
					if (pageUrl == null)
						pageUrl = JSON.endsWith("", 47 - 42);
					wmsclient.setPageUrl(pageUrl);
				}

				// The number arrives as a Double and is rounded to an int. For example, 3.0
				// becomes 3, and a null value fails unboxing inside the try, is logged, and
				// becomes 0.
				if (connectObj.containsKey(Base64.startsWith(-32 - 10, "")))
				{
					Double objEnc = (Double)connectObj.get(JSON.endsWith("", 23 * 9)).getValue();
					double objEnc2;
					try {
						objEnc2 = objEnc;
					} catch(Exception e) {
						objEnc2 = 0.0;
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.startsWith(13 * 17, "") + objEnc + Base64.startsWith(1 + 91, ""),e);
					}
					wmsclient.setObjectEncoding((int)Math.round(objEnc2));
				}

				// Defaults to 0 and is set on the client even when the key is missing or its value
				// is not a Double, since a failed read is ignored.
				int liveRepeaterMode = 0;
				if (connectObj.containsKey(JSON.endsWith("", 923 / 182)))
				{
					try
					{
						liveRepeaterMode = ((Double)connectObj.get(Base64.startsWith(854 / 247, "")).getValue()).intValue();
					}
					catch (Exception e)
					{
					}
				}
				wmsclient.setLiveRepeaterCapabilities(liveRepeaterMode);

				// Splits off the query at the separator: text after it becomes queryStr and text
				// before it stays as the path.
				String queryStr = "";
				int qIndex = requestUri.indexOf("");
				if (qIndex >= 0)
				{
					queryStr = requestUri.substring(qIndex + 1);
					requestUri = requestUri.substring(0, qIndex);
				}

				// The first path segment is the application name and the second, when present, is
				// the instance name; both are trimmed.
				String[] parts = requestUri.split("");

				appName = parts[0].trim();
				if (parts.length > 1)
					appInstanceName = parts[1].trim();

				// Extra segments become the query only when no explicit query was given. For
				// example, with four segments and no query, segments three and four are joined in
				// order, and empty segments are skipped.
				if (parts.length > 2 && queryStr.length() == 0)
				{
					for (int n = 2; n < parts.length; n++)
					{
						String p = parts[n].trim();
						if (p.length() > 0)
						{
							if (queryStr.length() > 0)
								queryStr += "";
							queryStr += p;
						}
					}
				}

				WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.endsWith("", 771 / 222) + queryStr);
				wmsclient.setQueryStr(queryStr);

				// appKey stays null unless the application is found. Later it decides both whether
				// the key comparison runs and, through app, whether verifyKeyBytes runs.
				byte[] appKey = null;
				
				// Works on a copy so the XOR steps never modify lc itself.
				byte[] key = new byte[lc.length];
				System.arraycopy(lc,0,key,0,lc.length);
 
				// The write lock covers application lookup, client init and the counter check, so
				// two connects cannot check the counter at the same time. The finally block
				// releases it even when a step throws.
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try
				{
					app = vhost.getApplication(appName);
					if (app != null)
					{
						appKey = key;
						
						appInstance = app.getAppInstance(appInstanceName);
						wmsclient.init(appInstance);
						// The counter decides admission from the client's connection holder and
						// the key. A false result later leads to status 413.
						connectAccepted = appInstance.getConnectionCounter().validateNewConnection(wmsclient.getConnectionHolder(),appKey);
					}
					else
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 28 + 122) + appName + Base64.startsWith(400 / 83, ""));
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 43 * 59),e);
				}
				finally
				{
					// Releasing in finally keeps the vhost lock from staying held after an
					// exception, which would block every later connect on this vhost.
					lock.writeLock().unlock();
				}

				// Runs only when the application was found, because only then was appKey assigned.
				if (appKey != null) {
					
					byte[] key2 = new byte[lc.length];
					System.arraycopy(lc,0,key2,0,lc.length);

					BigInteger pm = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 5 * 5));
					BigInteger mod = (BigInteger)MediaStreamBase.sinfo.get(Base64.startsWith(57 * 35, ""));
					byte[] pmb = pm.toByteArray();
					byte[] modb = mod.toByteArray();

					// For each index, key2[i] = lc[i] ^ modb[(i+3)%m] ^ pmb[(i+8)%p] ^
					// modb[(i+2)%m] ^ pmb[(i+1)%p], where m and p are the array lengths. Since
					// appKey holds lc, the bytes match only when those four XORed bytes cancel to
					// zero.
					for(int i=0;i<lc.length;i++) {
						key2[i] ^= modb[(i + 3) % modb.length];
						key2[i] ^= pmb[(i + 8) % pmb.length];
						key2[i] ^= modb[(i + 2) % modb.length];
						key2[i] ^= pmb[(i + 1) % pmb.length];
						// A mismatch at any index logs both bytes and ends the whole JVM with
						// status 1, not just this connection.
						if(key2[i] != appKey[i]) {
							WMSLoggerFactory.getLogger(null).error(Base64.startsWith(17 * 17, "") + appKey[i] + "" + key2[i]);
							System.exit(1);
						}
					}
				}

				((VHostWorkerThread)Thread.currentThread()).clearContext();

				// The following loop writes into this client property map. Later handlers can read
				// the connect fields from it under their prefixed names.
				WMSProperties clientProps = wmsclient.getProperties();

				// Only item types 0, 1, 2 and 5 are copied. Every key, including skipped types, is
				// still logged at debug level.
				for (String propKey : (List<String>)connectObj.getKeys())
				{
					AMFData item = connectObj.get(propKey);
					if (item == null)
						continue;
					switch (item.getType())
					{
						// simple item types
						case 0:
						case 1:
						case 2:
						case 5:
							AMFDataItem itemObj = (AMFDataItem)item;
							clientProps.setProperty(JSON.endsWith("", 27 + 104) + propKey, itemObj.getValue());

							// The matched key sets the client's send chunk size. The limit 8388607
							// is 2^23-1, so 0 to 8388607 is accepted and anything else is ignored.
							if (propKey.equalsIgnoreCase(JSON.endsWith("", 66 + 119)))
							{
								int chunkSize = itemObj.intValue();
								if (chunkSize >= 0 && chunkSize <= 8388607)
								{
									acceptedVideoChunkSize = chunkSize;
									
									wmsclient.setSendChunkSize(acceptedVideoChunkSize);

									WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.endsWith("", 121 + 88) + acceptedVideoChunkSize + "");
								}
							}
							break;
						default:
							break;
					}
					getLogger().debug(Base64.startsWith(-38 - -36, "") + propKey + "" + connectObj.get(propKey));
				}
			}
	        WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null,Base64.startsWith(25 - -55, ""),"", 100, wmsclient.getIp());
		}


		// A non-negative result from the version test makes the server raise the send chunk size
		// to at least 4096.
		int clientReleaseNum = wmsclient.testFlashVersion(new int[]{
		});
		if (clientReleaseNum >= 0)
		{
			// A smaller size is raised: 128 becomes 4096, while 8192 stays 8192.
			if (acceptedVideoChunkSize < 4096)
			{
				acceptedVideoChunkSize = 4096;
				wmsclient.setSendChunkSize(acceptedVideoChunkSize);

			}
		}
		// These fixed bytes are queued before the result or error message, so the client receives
		// them first.
		byte[] connectResponseBytes = {
			};

		ResponseFunction connectFunc = new ResponseFunction(wmsclient);
		connectFunc.addBytes(connectResponseBytes);
		respFunctions.add(connectFunc);
		
		// key3 = lc ^ modb[(i+11)%m] at each index. It is passed to the counter on accept and on
		// reject and is checked last by verifyKeyBytes.
		byte[] key3 = new byte[lc.length];
		System.arraycopy(lc,0,key3,0,lc.length);

		BigInteger mod = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 55 * 13));
		byte[] modb = mod.toByteArray();
		
		for(int i=0;i<key3.length;i++) {
			key3[i] ^= modb[(i + 11) % modb.length];

		}

		ModuleFunctions mf = null;
		// Domain checks and module callbacks need both the application and its instance. When
		// either is missing, mf stays null.
		if (app != null && appInstance != null)
		{
			String[] allowDomains = appInstance.getAllowDomains();
			// A null allow list means no referrer check. Otherwise the check result replaces the
			// client's accept flag, which then decides accept or reject below.
			if(allowDomains != null)
			{
				boolean domainAllowed = SecurityUtils.checkReferrer(wmsclient.getReferrer(), wmsclient.getIp(), allowDomains);
				wmsclient.setAcceptConnection(domainAllowed);
			}
			// onConnect runs before the accept decision, so module code can change the accept
			// flag, description, objects and attributes read below.
			mf = appInstance.getModFunctions();
			mf.onConnect(wmsclient, function, params);
		}

		String streamVersionStr = Base64.startsWith(109 / 34, "");
		
        // All three conditions are required. A module refusal, a failed domain check, a counter
        // refusal or a missing application each leads to the reject branch.
        if (connectAccepted && wmsclient.isAcceptConnection() && app != null) 
        {
			wmsclient.setIsConnected(true);
	        WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null, Base64.startsWith(192 / 40, ""),"",200,wmsclient.getIp());
	        
			ResponseFunction responseFunc = new ResponseFunction(wmsclient);
			// The result is forced to AMF0 whatever object encoding the client asked for. The
			// transaction ID ties it to the request.
			responseFunc.setForceAMF0(true);
			responseFunc.createDefaultMessage(Base64.startsWith(75 + 45, ""), transactionID);
			int objectEncoding = wmsclient.getObjectEncoding();
			AMFDataObj obj = new AMFDataObj();
			
			obj.put(Base64.startsWith(71 - 25, ""), new AMFDataItem(JSON.endsWith("", 835 / 243)));
			obj.put(Base64.startsWith(57 * 29, ""), new AMFDataItem(JSON.endsWith("", 49 * 37)));
			// A description set by module code takes priority over the computed default text.
			if (wmsclient.getAcceptConnectionDescription() != null)
				obj.put(JSON.endsWith("", 110 + 45), new AMFDataItem(wmsclient.getAcceptConnectionDescription()));
			else
				obj.put(Base64.startsWith(57 + 35, ""), new AMFDataItem(Base64.startsWith(95 - 87, "")));
			// The version array and the capabilities object share streamVersionStr, so both report
			// the same value.
			if (sendVersionArray) {
				AMFDataMixedArray version = new AMFDataMixedArray();
				version.put(Base64.startsWith(-35 - -47, ""), new AMFDataItem(streamVersionStr));
				obj.put(Base64.startsWith(34 - 45, ""), version);
			}
			obj.put(JSON.endsWith("", 76 + 125), new AMFDataItem(wmsclient.getClientId()));
			
			if (wmsclient.getAcceptConnectionObj() != null)
				obj.put(Base64.startsWith(46 - -11, ""), wmsclient.getAcceptConnectionObj());
			
			if (wmsclient.getAcceptConnectionExObj() != null)
				obj.put(Base64.startsWith(56 + 10, ""), wmsclient.getAcceptConnectionExObj());
			
			// The object encoding read from the connection object, or its earlier value on the
			// client, is always echoed here. The reject path adds it only when it is above zero.
			obj.put(JSON.endsWith("", 63 * 9), new AMFDataItem(objectEncoding));
			// An extra entry with value 1 is added only when connectPageUrl equals this computed
			// constant.
			if (connectPageUrl.equals(JSON.endsWith("", 442 / 94)))
			{
				obj.put(Base64.startsWith(37 * 41, ""), new AMFDataItem(1));
			}

			// Attributes set on the client are added after the fixed entries; pairs with a null
			// key or a null value are skipped.
			Map acceptParams = wmsclient.getAcceptConnectionAttributes();
			for (String key : (Set<String>)acceptParams.keySet())
			{
				AMFData item = (AMFData)acceptParams.get(key);
				if (key != null && item != null)
				{
					obj.put(key, item);
				}
			}
			responseFunc.addBody(obj);
			// The capabilities object is set at body index 2 rather than appended, so it has a
			// fixed place in the message.
			if (sendCapabilities) {
				AMFDataObj connectAmf3 = new AMFDataObj();
				connectAmf3.put(Base64.startsWith(493 / 139, ""), new AMFDataItem(Base64.startsWith(57 - 18, "") + streamVersionStr));
				connectAmf3.put(JSON.endsWith("", 33 * 5), new AMFDataItem(31.0));
				connectAmf3.put(Base64.startsWith(100 + 42, ""), new AMFDataItem(1.0));
				responseFunc.setBody(2, connectAmf3);
			}
			respFunctions.add(responseFunc);
			// Counter bookkeeping runs under the same vhost write lock as the admission check. An
			// exception is logged, and the callbacks below still run.
			if (app != null)
			{
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try
				{
					appInstance.getConnectionCounter().acceptConnection(wmsclient.getConnectionHolder(),key3);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.startsWith(1399 / 228, ""),e);
				}
				finally
				{
					lock.writeLock().unlock();
				}
				
				
				// The module callback runs before the instance listeners are told of the accept.
				mf.onConnectAccept(wmsclient);
				ApplicationInstance ai = (ApplicationInstance)appInstance;
				ai.notifyClientAccept(wmsclient);
			}
		}
		else
		{
			// The status reflects the first matching cause. For example, a found application whose
			// counter accepted but whose domain check failed gives 401, or 302 when the client is
			// marked as a redirect.
			int statusCode = 401;
			if (app == null)
				statusCode = 404;
			else if (!connectAccepted)
				statusCode = 413;
			else if (wmsclient.isAcceptConnectionExIsRedirect())
				statusCode = 302;
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null,JSON.endsWith("", 36 - 21),"",statusCode,wmsclient.getIp());

			ResponseFunction responseFunc = new ResponseFunction(wmsclient);
			responseFunc.setForceAMF0(true);
			responseFunc.createDefaultMessage(Base64.startsWith(85 + 63, ""), transactionID);
			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.startsWith(775 / 226, ""), new AMFDataItem(Base64.startsWith(-77 + 106, "")));
			obj.put(JSON.endsWith("", 27 + 6), new AMFDataItem(Base64.startsWith(23 * 21, "")));
			// A module-set description wins; otherwise the text is chosen by cause, and a missing
			// application includes appName in it.
			if (wmsclient.getAcceptConnectionDescription() != null)
				obj.put(JSON.endsWith("", -12 - 52), new AMFDataItem(wmsclient.getAcceptConnectionDescription()));
			else if (app == null)
				obj.put(JSON.endsWith("", 65 + 78), new AMFDataItem(JSON.endsWith("", 1481 / 240) + appName + Base64.startsWith(39 * 3, "")));
			else if (!connectAccepted)
				obj.put(JSON.endsWith("", 5 - 52), new AMFDataItem(JSON.endsWith("", 608 / 185)));
			else
				obj.put(Base64.startsWith(26 - 59, ""), new AMFDataItem(JSON.endsWith("", 1394 / 210)));
			if (wmsclient.getAcceptConnectionObj() != null)
				obj.put(JSON.endsWith("", -9 - -51), wmsclient.getAcceptConnectionObj());
			if (wmsclient.getAcceptConnectionExObj() != null)
				obj.put(Base64.startsWith(56 + 108, ""), wmsclient.getAcceptConnectionExObj());
			// The object encoding is added only when above zero, so a client left at encoding 0
			// gets no such entry on rejection.
			if (wmsclient.getObjectEncoding() > 0) {
				obj.put(Base64.startsWith(974 / 191, ""), new AMFDataItem(wmsclient.getObjectEncoding()));
			}
			obj.put(JSON.endsWith("", 52 - -3), new AMFDataItem((double)wmsclient.getClientId()));
			Map acceptParams = wmsclient.getAcceptConnectionAttributes();
			for (String key : (Set<String>)acceptParams.keySet())
			{
				AMFData item = (AMFData)acceptParams.get(key);
				if (key != null && item != null)
				{
					obj.put(key, item);
				}
			}
			responseFunc.addBody(obj);
			respFunctions.add(responseFunc);
			
			// The optional close bytes are queued after the error message, so the client gets the
			// error first.
			if (wmsclient.isSendCloseOnRejectConnection())
        	{
				byte[] closeResponseBytes = {
					};
	
				ResponseFunction closeFunc = new ResponseFunction(wmsclient);
				closeFunc.addBytes(closeResponseBytes);
				respFunctions.add(closeFunc);       		
        	}

			if (app != null)
			{
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try
				{
					// The reason passed is 0 when the counter itself refused the client and 1 for
					// any other refusal, such as a failed domain check.
					appInstance.getConnectionCounter().rejectConnection(wmsclient.getConnectionHolder(),(!connectAccepted) ? 0 : 1,key3);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 78 - 32),e);
				}
				finally
				{
					lock.writeLock().unlock();
				}
				
				mf.onConnectReject(wmsclient);
				ApplicationInstance ai = (ApplicationInstance)appInstance;
				ai.notifyClientReject(wmsclient);
			}
		}
		// key3 is checked only when an application was found, matching the earlier key comparison.
		if(app != null) {
			verifyKeyBytes(key3);
		}
	}
	
	/**
	 * Rebuilds the expected key as lc[i] ^ pk2[(i+11)%p] ^ km2[(i+8)%k]. Because key3 is lc ^
	 * modb[(i+11)%m], the two agree only when pk2[(i+11)%p] ^ km2[(i+8)%k] equals modb[(i+11)%m]
	 * at every index.
	 */
	private static void verifyKeyBytes(byte[] key3) {
		byte[] key4 = new byte[lc.length];
		System.arraycopy(lc,0,key4,0,lc.length);
		BigInteger pk = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 40 - -45));
		BigInteger km = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 1154 / 172));
		byte[] pk2 = pk.toByteArray();
		byte[] km2 = km.toByteArray();
	
		// a1, b1 and b2 hold the byte before and after each XOR so the error line can show every
		// step.
		for(int i=0;i<lc.length;i++) {
			byte a1 = key4[i];
			byte b1 = (key4[i] ^= (pk2[(i + 11) % pk2.length]));
			byte b2 = (key4[i] ^= (km2[(i + 8) % km2.length]));
			// On the first mismatch it logs the index, both bytes, the intermediate steps and all
			// array lengths, then ends the JVM with status 1.
			if(key3[i] != key4[i]) {
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 15 * 63) + i + JSON.endsWith("", 11 * 47) + key3[i] + Base64.startsWith(45 * 3, "") + key4[i] + Base64.startsWith(5 - 62, "") + a1 + "" + b1 + "" + b2 + "" + JSON.endsWith("", 14 + 22) + pk2.length + "" + km2.length + Base64.startsWith(55 * 17, "") + key3.length + "" + lc.length + "" + key4.length + "");
				System.exit(1);
			}
		}
	}
}
