/*
 * Splits names of the form base + '.' + digits into base and version, and looks up the live-stream
 * packetizer for a base name, returning it only when it is a DVR stream manager. getDvrStore
 * chains the two: the manager is found or created under the base name, then asked for the store of
 * the full versioned name.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Finds DVR stream managers and stores, and splits versioned DVR stream names ("name.version").
 */
public class DvrStreamManagerUtils
{
	public static final char VERSION_DELIMITER = '.';

	/**
	 * @return the version of a versioned stream name, or -1 when the name carries no version
	 */
	public static int parseVersionedStreamForVersion(String versionedStreamName)
	{
		if (versionedStreamName == null)
			return -1;

		int idx = versionedStreamName.lastIndexOf(VERSION_DELIMITER);
		// No delimiter, or a delimiter as the last character as in "live.", means no version.
		if (idx < 0 || idx == versionedStreamName.length() - 1)
			return -1;

		String versionStr = versionedStreamName.substring(idx + 1);
		// The digit check rejects signs that Integer.parseInt would accept, so "cam.-1" gives -1;
		// "cam.12" gives 12 and "my.stream" gives -1.
		for (int i = 0; i < versionStr.length(); i++)
		{
			if (!Character.isDigit(versionStr.charAt(i)))
				return -1;
		}

		try
		{
			// Can still throw for digit strings beyond the int range, which the catch turns into
			// -1.
			return Integer.parseInt(versionStr);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * @return the stream name without its version
	 */
	public static String parseVersionedStreamForBase(String versionedStreamName)
	{
		if (parseVersionedStreamForVersion(versionedStreamName) < 0)
			return versionedStreamName;
		// Runs only once a version was parsed, so the last '.' exists: "cam.12" becomes "cam".
		return versionedStreamName.substring(0, versionedStreamName.lastIndexOf(VERSION_DELIMITER));
	}

	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String packetizerName, String streamName, boolean create)
	{
		if (appInstance == null || packetizerName == null || streamName == null)
			return null;

		MediaStreamMap streams = appInstance.getStreams();
		if (streams == null)
			return null;

		// All versions of a stream share one packetizer, looked up by base name.
		ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(parseVersionedStreamForBase(streamName), packetizerName, create);
		if (packetizer instanceof IDvrStreamManager)
			return (IDvrStreamManager) packetizer;
		return null;
	}

	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String packetizerName, String versionedStreamName)
	{
		IDvrStreamManager dvrManager = getStreamManager(appInstance, packetizerName, versionedStreamName, true);
		if (dvrManager == null)
			return null;
		return dvrManager.getStreamStore(versionedStreamName);
	}
}
