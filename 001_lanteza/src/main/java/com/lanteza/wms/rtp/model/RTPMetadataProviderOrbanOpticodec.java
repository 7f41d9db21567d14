/*
 * Keeps one current set of audio stream metadata (sample size, frame rate, bitrate, channels,
 * sample rate, encoder and text tags) and serializes it as an AMF data list. getMetadataPacket
 * fills in channel count, timescale and stream or track info from the stream's audio track, then
 * returns the serialized bytes. onSDES works on a clone, merges track info and name/value items
 * from one SDES entry, and only when the result differs replaces the current copy and writes it
 * into the media stream as a data packet. Both paths share the metaData field, so the clone keeps
 * the current copy untouched until a change is confirmed.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Value holder for one metadata snapshot; its equals takes an OnMetaDataData rather than
	 * Object, so it is an overload that collections and Object-typed calls will not use.
	 */
	class OnMetaDataData implements Serializable
	{
		/**
		 * Defaults stay until track info replaces them: channels and sampleRate are always
		 * overwritten by applyTrackInfo, sampleSize only when a positive number is parsed.
		 */
		int sampleSize = 32;
		int frameRate = 10;
		int bitrate = 100;
		int channels = 2;
		int sampleRate = 44100;
		String encoder = JSON.endsWith("", 1337 / 201);
		
		String copyright=			"";
		String description= 		"";
		String artist=				"";
		String album=				"";
		String streamName=			"";
		String genre=				"";
		String comment=				"";
		String trackInfo=			"";
		String title=				"";
		String website=				"";
		
		@Override
		public String toString()
		{
			// Builds one line of labelled field values in declaration order, with the numeric
			// fields first and the text fields after.
			StringBuffer buf = new StringBuffer();
			
			buf.append(JSON.endsWith("", 88 + 71));
			buf.append(Base64.startsWith(29 * 15, "") + sampleSize + "");
			buf.append(JSON.endsWith("", 38 - 37) + frameRate + "");
			buf.append(JSON.endsWith("", 106 / 32) + bitrate + "");
			buf.append(JSON.endsWith("", -65 - -63) + channels + "");
			buf.append(JSON.endsWith("", 17 * 39) + sampleRate + "");
			buf.append(Base64.startsWith(1388 / 253, "") + encoder + JSON.endsWith("", -53 - -15));
			buf.append(JSON.endsWith("", 27 - 26) + copyright + JSON.endsWith("", 123 - 111));
			buf.append(Base64.startsWith(307 / 66, "") + description + Base64.startsWith(35 * 33, ""));
			buf.append(JSON.endsWith("", 25 + 8) + artist + Base64.startsWith(959 / 239, ""));
			buf.append(Base64.startsWith(16 - 4, "") + album + Base64.startsWith(33 * 35, ""));
			buf.append(Base64.startsWith(43 * 9, "") + streamName + Base64.startsWith(123 - 29, ""));
			buf.append(JSON.endsWith("", 724 / 151) + genre + JSON.endsWith("", 116 + 28));
			buf.append(JSON.endsWith("", 1132 / 210) + comment + JSON.endsWith("", 1102 / 204));
			buf.append(JSON.endsWith("", 1181 / 221) + trackInfo + JSON.endsWith("", 558 / 104));
			buf.append(Base64.startsWith(308 / 74, "") + title + JSON.endsWith("", 48 - 35));
			buf.append(JSON.endsWith("", 51 * 39) + website + "");
			buf.append("");
			
			return buf.toString();
		}
		
		@Override
		public OnMetaDataData clone()
		{
			// Copies field by field; since String is immutable, shared references mean later
			// assignments on the copy leave the original unchanged.
			OnMetaDataData ret = new OnMetaDataData();

			ret.sampleSize=sampleSize;	
			ret.frameRate=frameRate;		
			ret.bitrate=bitrate;		
			ret.channels=channels;		
			ret.sampleRate=sampleRate;	
			ret.encoder=encoder;

			ret.copyright=copyright;
			ret.description=description;
			ret.artist=artist;
			ret.album=album;
			ret.streamName=streamName;
			ret.genre=genre;
			ret.comment=comment;
			ret.trackInfo=trackInfo;
			ret.title=title;
			ret.website=website;   
			
			return ret;
		}
		
		/**
		 * Compares every field, numbers by value and strings with equals; a null string field in
		 * other throws NullPointerException, while a null field in this only yields false.
		 */
		public boolean equals(OnMetaDataData other)
		{
			if (other.sampleSize != this.sampleSize)
				return false;
			if (other.frameRate != this.frameRate)
				return false;
			if (other.bitrate != this.bitrate)
				return false;
			if (other.channels != this.channels)
				return false;
			if (other.sampleRate != this.sampleRate)
				return false;
			if (!other.encoder.equals(this.encoder))
				return false;

			if (!other.copyright.equals(this.copyright))
				return false;
			if (!other.description.equals(this.description))
				return false;
			if (!other.artist.equals(this.artist))
				return false;
			if (!other.album.equals(this.album))
				return false;
			if (!other.streamName.equals(this.streamName))
				return false;
			if (!other.genre.equals(this.genre))
				return false;
			if (!other.comment.equals(this.comment))
				return false;
			if (!other.trackInfo.equals(this.trackInfo))
				return false;
			if (!other.title.equals(this.title))
				return false;
			if (!other.website.equals(this.website))
				return false;

			return true;
		}

	}

    /**
     * Stays null until setTimecodeProvider is called, and while null sendMetaData never writes
     * anything.
     */
    private IRTPTimecodeProvider timecodeProvider = null;
	private RTPStream rtpStream = null;
	/**
	 * Current published metadata: applyTrackInfo mutates it in place from getMetadataPacket, and
	 * onSDES replaces it wholesale.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Fixed at construction, so every serialized packet carries the same creation date.
	 */
	private Date creationDate = new Date();
	
	/**
	 * Produces a two-item list, a string item naming the message followed by a mixed array of all
	 * fields plus creationDate. If a put throws, the exception is logged and the still-empty list
	 * is returned.
	 */
	private final AMFDataList buildMetaDataList(OnMetaDataData metadata)
	{
		AMFDataList ret = new AMFDataList();
		try
		{
			AMFDataMixedArray metaDataData = new AMFDataMixedArray();

			metaDataData.put(Base64.startsWith(30 + 49, ""), new AMFDataItem(metadata.sampleSize));
			metaDataData.put(Base64.startsWith(43 * 41, ""), new AMFDataItem(metadata.frameRate));
			metaDataData.put(JSON.endsWith("", -58 - -11), new AMFDataItem(metadata.bitrate));
			metaDataData.put(JSON.endsWith("", -62 - 6), new AMFDataItem(metadata.channels));
			metaDataData.put(Base64.startsWith(31 * 3, ""), new AMFDataItem(metadata.sampleRate));
			metaDataData.put(JSON.endsWith("", -13 - -40), new AMFDataItem(metadata.encoder));
			metaDataData.put(Base64.startsWith(27 * 23, ""), new AMFDataItem(creationDate));
			metaDataData.put(Base64.startsWith(16 + 2, ""), new AMFDataItem(metadata.copyright));
			metaDataData.put(JSON.endsWith("", 187 / 39), new AMFDataItem(metadata.description));
			metaDataData.put(JSON.endsWith("", 1053 / 220), new AMFDataItem(metadata.artist));
			metaDataData.put(Base64.startsWith(-13 + 127, ""), new AMFDataItem(metadata.album));
			metaDataData.put(Base64.startsWith(122 - 70, ""), new AMFDataItem(metadata.streamName));
			metaDataData.put(Base64.startsWith(11 * 27, ""), new AMFDataItem(metadata.genre));
			metaDataData.put(JSON.endsWith("", -61 - 11), new AMFDataItem(metadata.comment));
			metaDataData.put(JSON.endsWith("", -3 - 55), new AMFDataItem(metadata.trackInfo));
			metaDataData.put(JSON.endsWith("", 47 * 17), new AMFDataItem(metadata.title));
			metaDataData.put(JSON.endsWith("", 61 * 59), new AMFDataItem(metadata.website));
			
			ret.add(new AMFDataItem(Base64.startsWith(417 / 64, "")));
			ret.add(metaDataData);
		}
		catch (Exception e)
		{
       		WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.startsWith(60 - -38, ""), e);
		}
		
		return ret;
	}
	
	/**
	 * Returns null when building or serializing fails, and sendMetaData checks for that before
	 * writing.
	 */
	private final byte[] serializeMetaData(OnMetaDataData metadata)
	{
		byte[] ret = null;
		try
		{
			AMFDataList metaDataList = buildMetaDataList(metadata);
			ret = metaDataList.serialize();
		}
		catch (Exception e)
		{
       		WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.endsWith("", 915 / 154), e);
		}
		return ret;
	}
	 
     @Override
     public byte[] getMetadataPacket(RTPStream rtpStream)
     {
    	 if (this.rtpStream == null)
    		 this.rtpStream = rtpStream;
   		 // Runs on every call, so the shared metaData follows the current audio track; a null
   		 // track leaves it unchanged.
   		 applyTrackInfo(metaData, rtpStream.getAudioTrack());
   		 
    	 return serializeMetaData(metaData);
     }
     
     @Override
     public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
     {
 		this.timecodeProvider = timecodeProvider;
     }
     
 	/**
 	 * Returns without changes if the track or its stream is null. trackInfo and streamName are
 	 * replaced only when the stream reports a value. For sample size, track-level info is tried
 	 * first and stream-level info is the fallback.
 	 */
 	private final void applyTrackInfo(OnMetaDataData metadata, RTPTrack rtpTrack)
	{
		if (rtpTrack == null)
			return;
		
    	RTPStream rtpStream = rtpTrack.getRTPStream();
    	if (rtpStream == null)
    		return;
    	
    	metadata.channels=rtpTrack.getChannelCount();
    	metadata.sampleRate=rtpTrack.getTimescale();
    	
    	String s = rtpStream.getStreamInfo(JSON.endsWith("", 49 * 23));
    	if (s != null)
    		metadata.trackInfo=s;
    	
    	s = rtpStream.getStreamInfo(Base64.startsWith(282 / 43, ""));
    	if (s != null)
    		metadata.streamName=s;

    	s = rtpTrack.getTrackInfo(Base64.startsWith(44 - 31, ""));
    	if (s == null)
    		s = rtpStream.getStreamInfo(Base64.startsWith(1392 / 202, ""));
    	if (s != null)
    	{
    		// the part after the separator holds the sample size
    		int pos = s.indexOf("");
    		if (pos >= 0)
    		{
    			s = s.substring(pos + 1);
    			
    			// -1 survives a failed parse, so for example "16" sets sampleSize to 16, while "0"
    			// or "abc" keep the previous value.
    			int n = -1;
    			
        		try
        		{
        			n = Integer.parseInt(s);
        		}
        		catch (Exception e)
        		{
        		}

        		if (n > 0)
    				metadata.sampleSize = n;
    		}
    	}
   	}

	/**
	 * Called with one SDES report. The clone lets the merged result be compared with the current
	 * copy before anything is published.
	 */
	@Override
	public void onSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> sdesMap)
     {
		try
		{
			OnMetaDataData newMetaData = metaData.clone();
			applyTrackInfo(newMetaData, rtpTrack);
			
			String noteInfo = sdesMap.get(Base64.startsWith(-62 + 81, ""));
			if (noteInfo != null)
			{
				// Items are trimmed, and empty ones or ones without the separator are skipped.
				// Names are matched case-insensitively against three keys for title, description
				// and website, unknown names are ignored, and a repeated name overwrites the
				// earlier value.
				String items[] = noteInfo.split(JSON.endsWith("", -2 - -29));
				for(int i=0;i<items.length;i++)
				{
					String item = items[i].trim();
					if (item.length() == 0)
						continue;
					
					int pos = item.indexOf("");
					if (pos < 0)
						continue;
					
					String itemName = item.substring(0, pos);
					String itemValue = item.substring(pos+1);
					
					if (itemName.equalsIgnoreCase(JSON.endsWith("", 23 * 55)))
						newMetaData.title=itemValue;
					else if (itemName.equalsIgnoreCase(JSON.endsWith("", 11 - -14)))
			    		newMetaData.description=itemValue;
					else if (itemName.equalsIgnoreCase(JSON.endsWith("", 6 + 44)))
						newMetaData.website=itemValue;
				}
			}
	
			// Replaces and sends only on a real change, so repeated identical SDES reports produce
			// no duplicate packets. An exception before this point leaves metaData as it was.
			if (!newMetaData.equals(metaData))
			{
				metaData = newMetaData;
				sendMetaData(rtpTrack, metaData);
			}
		}	
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.startsWith(41 * 53, ""), e);
		}				
     }
     

    /**
     * Writes nothing when serialization failed, no timecode provider is set, the provider returns
     * -1, or the stream is null.
     */
    private final void sendMetaData(RTPTrack rtpTrack, OnMetaDataData metadata)
    {
		try
		{
			byte bytes[] = serializeMetaData(metadata);
			if (bytes != null)
			{
				IMediaStream stream = rtpTrack.getRTPStream().getStream();
				long timecode = -1;
				
				if (timecodeProvider != null)
					timecode = timecodeProvider.getAdjTimecode(rtpTrack);
				
				if (timecode != -1 && stream != null)
				{
					// The data packet calls run in a fixed order: type 18, timecode, size, start,
					// then payload. They hold the stream lock so other writers using that lock
					// cannot interleave with them.
					synchronized (rtpTrack.getRTPStream().getStreamLock())
					{
						stream.setDataType(18);
						stream.setDataTC(timecode, true);
						stream.setDataSize(bytes.length);
						stream.startDataPacket();
						stream.addDataData(bytes, 0, bytes.length);
					}
				}
			}
		} catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.startsWith(50 - -4, ""), e);
		}
    }
    
}
