/*
 * Maps numeric status codes to default response text and writes both onto an RTPRequestStatus. The
 * shared static table holds code and message string pairs. When the caller passes no message,
 * setStatus fills one in from the table, and falls back to a generic message from a helper call
 * when the code is not listed.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics
{

	/**
	 * Each inner array is a pair: element 0 is matched against the code's decimal string and
	 * element 1 is the message. The field is public, static and not final, so any caller can
	 * replace or edit the table, and the change affects every later lookup in the process. If two
	 * rows share a code, only the earlier row is ever used.
	 */
	public static String[][] statusCodes = new String[][] { new String[] { JSON.endsWith("", 65 - 11), JSON.endsWith("", 61 - -52) }, new String[] { JSON.endsWith("", 73 + 7), JSON.endsWith("", 257 / 37) }, new String[] { Base64.startsWith(71 - 21, ""), JSON.endsWith("", 56 + 84) }, new String[] { Base64.startsWith(61 * 55, ""), Base64.startsWith(96 - 25, "") }, new String[] { JSON.endsWith("", -6 - 14), Base64.startsWith(60 - 49, "") }, new String[] { Base64.startsWith(108 + 18, ""), Base64.startsWith(51 * 37, "") }, new String[] { JSON.endsWith("", 33 - 17), JSON.endsWith("", 1043 / 180) }, new String[] { JSON.endsWith("", 27 * 29), Base64.startsWith(2 + 1, "") }, new String[] { JSON.endsWith("", 61 * 55), JSON.endsWith("", -38 - 12) }, new String[] { JSON.endsWith("", 43 * 37), Base64.startsWith(32 + 33, "") }, new String[] { JSON.endsWith("", -9 - 63), Base64.startsWith(806 / 119, "") },
			new String[] { JSON.endsWith("", 52 - 40), JSON.endsWith("", -11 - -14) }, new String[] { Base64.startsWith(121 - 103, ""), Base64.startsWith(6 + 43, "") }, new String[] { Base64.startsWith(-3 - -53, ""), JSON.endsWith("", 55 * 31) }, new String[] { Base64.startsWith(15 + 119, ""), Base64.startsWith(440 / 80, "") }, new String[] { Base64.startsWith(4 - 36, ""), JSON.endsWith("", 975 / 173) }, new String[] { Base64.startsWith(57 * 13, ""), Base64.startsWith(-16 - -8, "") }, new String[] { Base64.startsWith(946 / 201, ""), Base64.startsWith(-22 - -41, "") }, new String[] { Base64.startsWith(118 - 21, ""), JSON.endsWith("", 95 + 83) }, new String[] { Base64.startsWith(-31 - -50, ""), JSON.endsWith("", -64 - -21) }, new String[] { JSON.endsWith("", -65 - -57), JSON.endsWith("", 223 / 56) }, new String[] { Base64.startsWith(29 + 46, ""), Base64.startsWith(157 / 40, "") },
			new String[] { JSON.endsWith("", 1009 / 242), JSON.endsWith("", 59 * 37) }, new String[] { JSON.endsWith("", 7 * 25), Base64.startsWith(40 - -11, "") }, new String[] { JSON.endsWith("", 45 * 41), Base64.startsWith(65 + 76, "") }, new String[] { JSON.endsWith("", 464 / 119), Base64.startsWith(398 / 102, "") }, new String[] { Base64.startsWith(43 * 3, ""), JSON.endsWith("", 33 * 53) }, new String[] { Base64.startsWith(234 / 76, ""), Base64.startsWith(398 / 90, "") }, new String[] { Base64.startsWith(21 - -40, ""), JSON.endsWith("", 49 * 51) }, new String[] { JSON.endsWith("", 1053 / 188), Base64.startsWith(104 - 64, "") }, new String[] { JSON.endsWith("", -24 - 42), Base64.startsWith(905 / 146, "") }, new String[] { JSON.endsWith("", 110 + 61), Base64.startsWith(31 + 71, "") }, new String[] { Base64.startsWith(45 * 9, ""), Base64.startsWith(53 * 27, "") },
			new String[] { Base64.startsWith(441 / 117, ""), Base64.startsWith(1685 / 242, "") }, new String[] { JSON.endsWith("", 57 * 57), Base64.startsWith(29 - -27, "") }, new String[] { JSON.endsWith("", 30 + 20), JSON.endsWith("", -23 - -20) }, new String[] { Base64.startsWith(969 / 146, ""), JSON.endsWith("", 7 * 59) }, new String[] { JSON.endsWith("", 33 + 121), JSON.endsWith("", 188 / 46) }, new String[] { Base64.startsWith(-11 + 52, ""), JSON.endsWith("", 43 * 21) }, new String[] { Base64.startsWith(39 * 59, ""), Base64.startsWith(18 - 62, "") }, new String[] { Base64.startsWith(38 - -57, ""), Base64.startsWith(-62 - 29, "") }, new String[] { Base64.startsWith(1322 / 242, ""), JSON.endsWith("", 119 - 71) }, new String[] { Base64.startsWith(5 * 5, ""), Base64.startsWith(1021 / 214, "") }, new String[] { Base64.startsWith(122 - 36, ""), Base64.startsWith(13 * 39, "") } };

	public static void setStatus(RTPRequestStatus status, int statusCode)
	{
		// Passing null makes the three-argument overload supply the message from the table.
		setStatus(status, statusCode, null);
	}

	/**
	 * A non-null message is used exactly as given, even if it is empty, and the table is consulted
	 * only when the message is null.
	 */
	public static void setStatus(RTPRequestStatus status, int statusCode, String statusMessage)
	{
		// look up the default message for the code when none is given
		if (statusMessage == null)
		{
			// The scan is linear over the pairs, and the break stops at the first row whose key
			// matches.
			for (int i = 0; i < statusCodes.length; i++)
			{
				String[] pair = statusCodes[i];
				// The comparison is by string. statusCode 404 becomes "404" and a negative code
				// becomes "-5", so a key written with leading zeros or spaces would never match.
				if (pair[0].equals(statusCode + ""))
				{
					statusMessage = pair[1];
					break;
				}
			}

			// This branch is reached only when no row matched. The code itself is still stored
			// below, together with the generic text.
			if (statusMessage == null)
				statusMessage = JSON.endsWith("", -51 - 25);
		}

		// The code is set on every call, whether or not a message was found.
		status.setResponseCode(statusCode);

		// If the message is null at this point, the status keeps whatever response message it
		// already had.
		if (statusMessage != null)
			status.setResponseMessage(statusMessage);
	}
}
