/*
 * Builds one serialized AMF data list for an RTP stream: a fixed name item followed by a mixed
 * array. The array holds a per-track array, top-level audio and video properties, and a
 * stream-info object with the stream attributes nested inside it. On any exception it logs and
 * returns null, so callers must handle a null packet.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] retArray = null;
		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();

			AMFDataArray stmArray = new AMFDataArray();

			// Each track adds one object to the track array, but the top-level audio and video
			// keys are shared, so with two audio tracks the later track's values overwrite the
			// earlier one's.
			for (String key : rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(key);

				AMFDataObj stmObj = new AMFDataObj();
				stmObj.put(JSON.endsWith("", 45 * 33), new AMFDataItem(track.getTimescale()));
				stmObj.put(Base64.startsWith(36 - -40, ""), new AMFDataItem(Base64.startsWith(1031 / 224, "")));
				AMFDataArray sdArray = new AMFDataArray();
				AMFDataObj sdObj = new AMFDataObj();
				sdObj.put(Base64.startsWith(461 / 104, ""), new AMFDataItem(track.getSampleType()));
				sdArray.add(sdObj);
				int bitrate = track.getBitrate();
				stmObj.put(JSON.endsWith("", 73 + 94), sdArray);

				if (track.isAudio())
				{
					metaData.put(JSON.endsWith("", 6 - 27), new AMFDataItem(track.getChannelCount()));
					metaData.put(Base64.startsWith(-40 - -4, ""), new AMFDataItem(track.getTimescale()));
					metaData.put(JSON.endsWith("", 61 - -40), new AMFDataItem(Base64.startsWith(63 + 106, "")));
					// Bitrate goes in only when positive and is integer-divided by 1024, so 128000
					// becomes 125.
					if (bitrate > 0)
						metaData.put(JSON.endsWith("", 17 * 51), new AMFDataItem((int)(bitrate / 1024)));
				}

				if (track.isVideo())
				{
					metaData.put(Base64.startsWith(-37 - -35, ""), new AMFDataItem(track.getDisplayWidth()));
					metaData.put(Base64.startsWith(83 + 3, ""), new AMFDataItem(track.getDisplayHeight()));
					// Display width and height are written a second time under two more keys, so
					// both key pairs carry the same values.
					metaData.put(JSON.endsWith("", 642 / 199), new AMFDataItem(track.getDisplayWidth()));
					metaData.put(JSON.endsWith("", 1071 / 179), new AMFDataItem(track.getDisplayHeight()));
					metaData.put(JSON.endsWith("", -54 - -18), new AMFDataItem(track.getFrameWidth()));
					metaData.put(Base64.startsWith(61 + 68, ""), new AMFDataItem(track.getFrameHeight()));
					metaData.put(JSON.endsWith("", 76 + 21), new AMFDataItem(Base64.startsWith(23 * 35, "")));
					if (bitrate > 0)
						metaData.put(JSON.endsWith("", 883 / 241), new AMFDataItem((int)(bitrate / 1024)));
				}

				stmArray.add(stmObj);
			}

			metaData.put(Base64.startsWith(59 * 11, ""), stmArray);

			AMFDataObj streamInfoObj = new AMFDataObj();
			Map<String, String> streamInfo = rtpStream.getStreamInfo();
			for(String key : streamInfo.keySet())
			{
				String stmInfoItem = streamInfo.get(key);
				// Null values are skipped, so only keys with a value reach the AMF object;
				// attributes below are filtered the same way.
				if (stmInfoItem == null)
					continue;
					
				streamInfoObj.put(key, new AMFDataItem(stmInfoItem));
			}
			
			AMFDataObj streamAttObj = new AMFDataObj();
			Map<String, String> streamAtt = rtpStream.getStreamAttributes();
			for(String key : streamAtt.keySet())
			{
				String stmAttItem = streamAtt.get(key);
				if (stmAttItem == null)
					continue;
					
				streamAttObj.put(key, new AMFDataItem(stmAttItem));
			}
			// The attributes object is nested in the info object even when it is empty.
			streamInfoObj.put(Base64.startsWith(301 / 59, ""), streamAttObj);
		
			metaData.put(JSON.endsWith("", 500 / 164), streamInfoObj);
			AMFDataList packetData = new AMFDataList();
			packetData.add(new AMFDataItem(JSON.endsWith("", 1266 / 241)));
			packetData.add(metaData);
			// Serialization happens inside the try, so a failure here also results in null.
			retArray = packetData.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.startsWith(195 / 56, ""), e);
		}
		return retArray;
	}
}
