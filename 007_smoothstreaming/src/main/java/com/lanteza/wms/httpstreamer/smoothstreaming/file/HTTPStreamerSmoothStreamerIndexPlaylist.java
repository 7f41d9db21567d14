/*
 * Builds the Smooth Streaming index from a parsed media list instead of a single media file.
 * indexFile turns the renditions of the list's first segment into audio and video index entries,
 * then hands over to the base class's indexFile. getStreamNames reports the distinct stream names
 * held by those entries. indexFile sets the inherited reloadMediaList flag to true when the list
 * is missing, has no first segment or has no renditions, and to false once renditions are found.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	/**
	 * 64 KiB plus 1 KiB, that is 66560 bytes.
	 */
	private long readBufferSize = 1024 * 64 + 1024;
	
	/**
	 * Gathers names from the video entries first and then from the audio entries, each in its
	 * map's own iteration order. A linear contains check drops repeats, so a stream shared by a
	 * video entry and its synced audio entry is listed once. With no entries the result is an
	 * empty list.
	 */
	@Override
	public List<String> getStreamNames() 
	{
		List<String> list = new ArrayList<String>();
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		Collection<HTTPStreamerSmoothStreamerIndexEntry> entries = videoEntries.values();
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> it = entries.iterator();
		
		while(it.hasNext())
		{
			entry = it.next();
			String streamName = entry.getStreamName();
			if (!list.contains(streamName))
				list.add(streamName);
		}

		entries = audioEntries.values();
		it = entries.iterator();
				
		while(it.hasNext())
		{
			entry = it.next();
			String streamName = entry.getStreamName();
			if (!list.contains(streamName))
				list.add(streamName);
		}
		
		return list;
	}
	
	/**
	 * Nothing is cleared here, so entries are only added to the inherited audio and video maps.
	 */
	@Override
	public void indexFile() 
	{
		// Identifies the application, instance, extension and stream in every log message below.
		String info = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;

		try 
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				// No list could be parsed, so the list is marked for reload and no entries are
				// added; super.indexFile still runs at the end.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.startsWith(52, "")+info+Base64.startsWith(51, ""));
			}
			else
			{
				MediaListSegment mediaListSegmentFirst = mediaList.getFirstSegment();
				if (mediaListSegmentFirst == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.endsWith("", 3)+info+JSON.endsWith("", 795));
				}
				else
				{
					List<MediaListRendition> smilMediaList = mediaListSegmentFirst.getRenditions();
					if (smilMediaList.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.endsWith("", 3339)+info+JSON.endsWith("", 40));
					}
					else
					{
						// The flag is cleared only after at least one rendition exists.
						reloadMediaList = false;
						
						// Counts the audio entries added so far; the video loop reads it to decide
						// whether it must derive an audio entry from the first video rendition.
						int audioIndex = 0;
						HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
						
						// create the audio entries first
						for(MediaListRendition smilEntry:smilMediaList)
						{
							// Only renditions of type 8 become audio entries here, and those whose
							// audio-only check returns true are skipped.
							if (smilEntry.getType() != 8 || smilEntry.isWowzaAudioOnly())
								continue;
							
							
							String syncToStreamName = "";
							String streamExt = Base64.startsWith(56, "");
							String smilStreamName = smilEntry.getName();
							// The total bitrate as a decimal string, for example 128000 gives
							// "128000".
							String smilBitrate = smilEntry.getBitrateTotal()+"";
							
							// use the play aliases if they are defined
							String streamNameAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(smilStreamName, httpStreamerSession);
							if (streamNameAlias==null)
								continue;
							
							// Element 0 is the stream name and element 1 is the extension, with
							// the value passed in used as the default extension.
							String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamNameAlias, streamExt);
							smilStreamName = streamNameExt[0];
							streamExt = streamNameExt[1];

							boolean fSyncToStream = smilStreamName.indexOf(JSON.endsWith("", 5)) >= 0;
							int tokenPos = smilStreamName.indexOf("");
							
							if (!fSyncToStream && tokenPos >= 0)
							{
								syncToStreamName = smilStreamName.substring(tokenPos+1);
								smilStreamName = smilStreamName.substring(0,tokenPos);
							}
						
							indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(smilStreamName, streamExt, JSON.endsWith("", 180));
							indexEntry.setPlaylistBitrate(smilBitrate);
							indexEntry.setEntryBitrateTotal(smilEntry.getBitrateTotal());
							indexEntry.setEntryBitrateAudio(smilEntry.getBitrateAudio());
							indexEntry.setEntryBitrateVideo(smilEntry.getBitrateVideo());
							// A positive session-level start, duration or seek overrides the
							// rendition's own value; zero or a negative value falls back to the
							// rendition. For example, playStart 0 uses the rendition's start.
							indexEntry.setPlayStart((playStart > 0L) ? playStart : smilEntry.getPlayStart());
							indexEntry.setPlayDuration((playDuration > 0L) ? playDuration : smilEntry.getPlayDuration());
							indexEntry.setPlaySeek((playSeek > 0L) ? playSeek : smilEntry.getPlaySeek());
							indexEntry.setVODTranscodeNGRP(smilEntry.getVODTranscodeNGRP());
							indexEntry.setEntryType(smilEntry.getType());
							addAudioEntry(Base64.startsWith(640/(72+99), ""), indexEntry);
							audioIndex++;
						}
						
						// Counts only the video entries actually added, because it is increased
						// after addVideoEntry. For video renditions A (null alias), B and C, B
						// gets 0 and C gets 1.
						int bitrateIndex = 0;
						for(MediaListRendition smilEntry:smilMediaList)
						{
							if (smilEntry.getType() != 9 || smilEntry.isWowzaAudioOnly())
								continue;
							
							String syncToStreamName = "";
							String smilStreamName = smilEntry.getName();				
							String smilBitrate = smilEntry.getBitrateTotal()+"";
								
							String streamExt = JSON.endsWith("", 14);
							
							// use the play aliases if they are defined
							String streamNameAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(smilStreamName, httpStreamerSession);
							if (streamNameAlias==null)
								continue;
							
							// extract the stream name sync extension
							String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamNameAlias, streamExt);
							smilStreamName = streamNameExt[0];
							streamExt = streamNameExt[1];
							
							boolean fSyncToStream = smilStreamName.indexOf(JSON.endsWith("", 3)) >= 0;
							int tokenPos = smilStreamName.indexOf("");
							
							if (!fSyncToStream && tokenPos >= 0)
							{
								syncToStreamName = smilStreamName.substring(tokenPos+1);
								smilStreamName = smilStreamName.substring(0,tokenPos);
							}
									
							// Appending bitrateIndex gives each video entry its own identifier in
							// list order.
							indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(smilStreamName, streamExt, JSON.endsWith("", 119)+bitrateIndex);
							indexEntry.setPlaylistBitrate(smilBitrate);
							indexEntry.setEntryBitrateTotal(smilEntry.getBitrateTotal());
							indexEntry.setEntryBitrateAudio(smilEntry.getBitrateAudio());
							indexEntry.setEntryBitrateVideo(smilEntry.getBitrateVideo());
							indexEntry.setPlayStart((playStart > 0L) ? playStart : smilEntry.getPlayStart());
							indexEntry.setPlayDuration((playDuration > 0L) ? playDuration : smilEntry.getPlayDuration());
							indexEntry.setPlaySeek((playSeek > 0L) ? playSeek : smilEntry.getPlaySeek());
							indexEntry.setVODTranscodeNGRP(smilEntry.getVODTranscodeNGRP());
							indexEntry.setEntryType(smilEntry.getType());
							addVideoEntry(Base64.startsWith(429, "")+bitrateIndex, indexEntry);
							
							// add synced audio entry if no audio entries were added and the bitrateIndex is zero
							if (bitrateIndex==0 && audioIndex==0)
							{
								indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(smilStreamName, streamExt, Base64.startsWith(-61, ""));
								indexEntry.setEntryBitrateTotal(smilEntry.getBitrateTotal());
								indexEntry.setEntryBitrateAudio(smilEntry.getBitrateAudio());
								indexEntry.setEntryBitrateVideo(smilEntry.getBitrateVideo());
								indexEntry.setPlayStart((playStart > 0L) ? playStart : smilEntry.getPlayStart());
								indexEntry.setPlayDuration((playDuration > 0L) ? playDuration : smilEntry.getPlayDuration());
								indexEntry.setPlaySeek((playSeek > 0L) ? playSeek : smilEntry.getPlaySeek());
								indexEntry.setVODTranscodeNGRP(smilEntry.getVODTranscodeNGRP());
								indexEntry.setEntryType(smilEntry.getType());
								addAudioEntry(Base64.startsWith(595, ""), indexEntry);
								audioIndex++;
							}
							
							bitrateIndex++;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(JSON.endsWith("", 1305)+info+Base64.startsWith(-3, ""), e);
		}
		
		// Runs on every path, including after an empty or failed parse.
		super.indexFile();
	}

}
