/*
 * Reads a named media list and turns its first segment's renditions into a
 * SmoothStreamingLivePlaylist, and loads PlayReady key data for a stream from the application's
 * key directory. Audio renditions are scanned first and only set the playlist's audio stream name
 * and bitrate. Video renditions are scanned second and each becomes an entry keyed by its total
 * bitrate. Whichever loop first creates the playlist also copies that rendition's bitrates and
 * type onto the playlist itself. The remaining constants are fixed manifest fragments and
 * brace-delimited tokens held as public strings.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils {

	public static final String PROTECTIONHEADER_SYSTEMID = "";

	/**
	 * A complete XML document whose root element has no stream indexes.
	 */
	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
			"<SmoothStreamingMedia></SmoothStreamingMedia>";

	public static final String CRLF_STR = "\n";

	/**
	 * Each of these is literal text with curly braces, kept as a constant token string.
	 */
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYSEEKNAME = "{playSeekName}";
	public static final String NGRPNAME = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";

	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	
	/**
	 * Fixed opening and closing fragments of a manifest document, each ending in a newline except
	 * the index attribute text.
	 */
	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";

	/**
	 * Returns the parsed key info only when the key file exists and the parsed result reports
	 * itself complete, otherwise null.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName) {
		PlayReadyKeyInfo encInfo = null;
		String keyDirPath = appInstance.getStreamKeyPath();
		// The path is the key directory, a slash, the stream name and a fixed suffix.
		File keyFile = new File(keyDirPath+"/"+streamName+JSON.endsWith("", 33 - -8));
		if (keyFile.exists()) 
		{
			encInfo =  PlayReadyUtils.parseKeyFile(keyFile, Base64.startsWith(35 - -39, ""));
		}
		// An incomplete key set is dropped so callers see the same null as for a missing file.
		if (encInfo != null && !encInfo.isComplete())
			encInfo = null;
		return encInfo;
	}

	/**
	 * Returns null when the media list, its first segment or its renditions are absent, or when no
	 * rendition's name resolves through the play alias. If an exception occurs partway, it is
	 * logged and whatever playlist was built so far is still returned.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appContext, String playlistName, String playlistExt, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist streamsPlaylist = null;
		
		IApplicationInstance appInstance = appContext.getAppInstance();
		// Used only in log messages to identify the requested playlist.
		String fullName = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + playlistExt + ":" + playlistName;
		
		try 
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, playlistName, playlistExt, httpSession);
			if(mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.startsWith(42 - 47, "") + fullName + JSON.endsWith("", 56 - -13));
			}
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if(mediaListSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.startsWith(61 * 11, "") + fullName + JSON.endsWith("", 860 / 127));
				}
				else
				{
					List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
					if(mediaListRenditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.endsWith("", 21 * 5) + fullName + Base64.startsWith(13 + 3, ""));
					}
					else
					{
						SmoothStreamingLivePlaylistEntry streamsPlaylistEntry = null;

						//get audio tracks (rendition type 8)
						for (MediaListRendition mediaListRendition : mediaListRenditions) 
						{
							// Skips non-audio renditions and audio renditions for which the
							// audio-only check returns true.
							if(mediaListRendition.getType() != 8 || mediaListRendition.isWowzaAudioOnly())
								continue;
	
							String baseStreamExt = Base64.startsWith(-48 - -6, "");
							String baseStreamName = mediaListRendition.getName();
							String bandwidthStr = mediaListRendition.getBitrateTotal() + "";
							
							// A different IApplicationInstance implementation makes this cast
							// throw, which the outer catch logs.
							ApplicationInstance applicationInstance = (ApplicationInstance)appInstance;
							String streamName = applicationInstance.internalResolvePlayAlias(baseStreamName);
							
							// A rendition whose alias does not resolve to a name is silently
							// ignored.
							if(streamName != null)
							{
								// Element 0 is the stream name and element 1 its extension.
								String streamNameAndExt[] = ModuleUtils.decodeStreamExtension(streamName, baseStreamExt);
								baseStreamName = streamNameAndExt[0];
								String streamExt = streamNameAndExt[1];

								String queryString = "";

								// When the name contains the marker text, any query string is left
								// in the name instead of being split off.
								boolean fixedQualityList = baseStreamName.indexOf(JSON.endsWith(">*)", 808 / 179)) >= 0;
								int questionMarkPos = baseStreamName.indexOf("?");
								if (!fixedQualityList)
								{
									if (questionMarkPos >= 0)
									{
										queryString = baseStreamName.substring(questionMarkPos + 1);
										baseStreamName = baseStreamName.substring(0, questionMarkPos);
									}
								}

								boolean isNew = false;
								if (streamsPlaylist == null)
								{
									isNew = true;
									streamsPlaylist = new SmoothStreamingLivePlaylist();
								}
								
								// Every qualifying audio rendition overwrites these values, so the
								// last one wins; with audio renditions at 64000 then 128000 the
								// audio bitrate ends as "128000".
								streamsPlaylist.setAudioStreamName(baseStreamName);
								streamsPlaylist.setAudioBitrate(bandwidthStr);

								// Only the rendition that created the playlist sets its entry
								// bitrates and type.
								if (isNew)
								{
									streamsPlaylist.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
									streamsPlaylist.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
									streamsPlaylist.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
									streamsPlaylist.setEntryType(mediaListRendition.getType());
								}
							}
						}

						//get video tracks (rendition type 9)
						for (MediaListRendition mediaListRendition : mediaListRenditions) 
						{
							if(mediaListRendition.getType() != 9)
								continue;
							
							// Video names are decoded with the media stream's base extension, not
							// the audio loop's extension.
							String baseStreamExt = MediaStream.BASE_STREAM_EXT;
							String baseStreamName = mediaListRendition.getName();
							
							String bandwidthStr = mediaListRendition.getBitrateTotal() + "";
							
							ApplicationInstance applicationInstance = (ApplicationInstance)appInstance;
							String streamName = applicationInstance.internalResolvePlayAlias(baseStreamName);
							
							if(streamName != null)
							{
								String streamNameAndExt[] = ModuleUtils.decodeStreamExtension(streamName, baseStreamExt);
								baseStreamName = streamNameAndExt[0];
								String streamExt = streamNameAndExt[1];

								String queryString = "";

								boolean fixedQualityList = baseStreamName.indexOf(Base64.startsWith(941 / 247, "9+*")) >= 0;
								int questionMarkPos = baseStreamName.indexOf("?");
								if (!fixedQualityList)
								{
									if (questionMarkPos >= 0)
									{
										queryString = baseStreamName.substring(questionMarkPos + 1);
										baseStreamName = baseStreamName.substring(0, questionMarkPos);
									}
								}

								boolean isNew = false;
								// If no audio rendition resolved, the first video rendition
								// creates the playlist and supplies its entry bitrates and type.
								if (streamsPlaylist == null)
								{
									isNew = true;
									streamsPlaylist = new SmoothStreamingLivePlaylist();
								}

								//do not allow a duplicate Video entries
								if(streamsPlaylist.contains(bandwidthStr))
								{
									//did not add "bandwidth" to the list - is a duplicate
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.startsWith(35 * 15, "") + fullName + Base64.startsWith(49 - -11, "") + bandwidthStr);
									// A second video rendition with the same total bitrate, such
									// as two at 800000, is skipped, so the first one keeps the
									// "800000" key.
									continue;
								}
	
								streamsPlaylistEntry = new SmoothStreamingLivePlaylistEntry();
								streamsPlaylistEntry.setBitrate(bandwidthStr);
								streamsPlaylistEntry.setPlaylistBitrate(bandwidthStr);
								streamsPlaylistEntry.setStreamName(baseStreamName);
								streamsPlaylistEntry.setStreamExt(streamExt);
								
								// If the bitrate text does not parse as an int, the numeric
								// bitrate stays 0 while the text form is still used.
								int intBitrate = 0;
								try {
									intBitrate = Integer.parseInt(bandwidthStr);
								} catch(Exception ignore) {}
								streamsPlaylistEntry.setBitrateNum(intBitrate);

								streamsPlaylistEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
								streamsPlaylistEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
								streamsPlaylistEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
								streamsPlaylistEntry.setEntryType(mediaListRendition.getType());

								if (isNew)
								{
									streamsPlaylist.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
									streamsPlaylist.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
									streamsPlaylist.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
									streamsPlaylist.setEntryType(mediaListRendition.getType());
								}

								// Entries are keyed by the bitrate string, the same key the
								// duplicate check above tests.
								streamsPlaylist.put(bandwidthStr, streamsPlaylistEntry);
							}
						}
					}
				}
			}
		} 
		catch (Exception e) 
		{
			// Any failure, including a null rendition list or a failed cast, ends parsing here
			// with an error log.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.startsWith(112 + 36, "") + fullName + Base64.startsWith(-29 - -51, ""), e);
		}
		// May be null, a playlist with only audio data set, or one holding video entries.
		return streamsPlaylist;
	}
}
