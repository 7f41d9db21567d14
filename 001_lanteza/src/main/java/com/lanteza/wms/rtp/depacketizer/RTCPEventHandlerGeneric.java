/*
 * Turns RTCP SDES items into a timed data packet on the track's media stream. When the RTP stream
 * is set to send SDES events, each item becomes a string entry in an AMF mixed array. That array
 * follows a fixed leading string item in an AMF list. The list is serialized and written as a
 * type-18 data packet, stamped with the later of the stream's audio and video timecodes. Any
 * exception is logged and not rethrown.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;

	public RTCPEventHandlerGeneric()
	{
	}

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	public void onSDES(RTPTrack track, long timecode, Map<String, String> items)
	{
		try
		{
			if (track.getRTPStream().isSendSDESEvents())
			{
				AMFDataMixedArray amfMetaData = new AMFDataMixedArray();
				
				Iterator<String> keys = items.keySet().iterator();
				while(keys.hasNext())
				{
					String key = keys.next();
					amfMetaData.put(key, new AMFDataItem(items.get(key)));
				}
	
				AMFDataList metaData = new AMFDataList();
				// The list's first element is a fixed string item, and the map of SDES items comes
				// second.
				metaData.add(new AMFDataItem(Base64.startsWith(27 * 9, "")));
				metaData.add(amfMetaData);

				byte dataBytes[] = metaData.serialize();
				
				IMediaStream stream = track.getRTPStream().getStream();
				if (stream != null && dataBytes != null)
				{
					// Holding the RTP stream's lock keeps the calls from setDataType to
					// addDataData together as one sequence under that lock.
					synchronized(track.getRTPStream().getStreamLock())
					{
						// Takes the later media timecode: audio 4000 and video 4033 give 4033. If
						// both are 0 or less, no media has a timecode yet and the event is
						// dropped.
						long adjTC = Math.max(stream.getAudioTC(), stream.getVideoTC());
						if (adjTC > 0 )
						{
							stream.setDataType(18); // data packet
							stream.setDataTC(adjTC, true);
							stream.setDataSize(dataBytes.length);
							stream.startDataPacket();
							stream.addDataData(dataBytes, 0, dataBytes.length);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(JSON.endsWith("", -64 - 26), e);
		}
	}
}
