/*
 * Movie atom that keeps its tracks both in insertion order and by numeric id, along with optional
 * user data and PlayReady info. Tracks are sorted into video, audio or data by matching each
 * track's minf type against the three fixed type lists. getTrackByMinf picks the n-th match, and
 * the typed getters then drop a track whose sample table rejects its format. The list and the id
 * map are filled by separate calls.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	public final static String[] MINFTYPES_AUDIO = { Base64.startsWith(57 + 28, ""), };
	public final static String[] MINFTYPES_VIDEO = { JSON.endsWith("", 255 / 58), };
	public final static String[] MINFTYPES_DATA = { Base64.startsWith(1079 / 251, ""),
			Base64.startsWith(55 * 63, ""), };

	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyInfo = null;

	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}
	
	public QTAtommoov(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	/**
	 * Fills only the id map; addTrak fills only the list, so a track needs both calls to be found
	 * both ways.
	 */
	public void putTrack(int id, QTAtomtrak atomtrak)
	{
		tracksById.put(new Integer(id), atomtrak);
	}

	public QTAtomtrak getTrackById(int id)
	{
		return tracksById.get(new Integer(id));
	}
	
	public void addTrak(QTAtomtrak atomtrak)
	{
		tracks.add(atomtrak);
	}

	/**
	 * Removes from the list only; the id map keeps its entry.
	 */
	public QTAtomtrak removeTrak(int index)
	{
		return tracks.remove(index);
	}

	/**
	 * An index that is too high returns null, but a negative index throws from List.get.
	 */
	public QTAtomtrak getTrak(int index)
	{
		if (index < tracks.size())
			return tracks.get(index);
		return null;
	}

	public int getTrakCount()
	{
		return tracks.size();
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}
	
	/**
	 * Null tracks and tracks with other types are skipped. Returns the match whose position among
	 * the matches equals index. With fewer matches it returns the last match found, or null if
	 * none matched. Example: matches A and B with index 5 give B.
	 */
	public QTAtomtrak getTrackByMinf(String[] minfTypes, int index)
	{
		Set<String> minfSet = new HashSet<String>();
		
		for(int i = 0; i < minfTypes.length; i++)
		{
			minfSet.add(minfTypes[i]);
		}

		QTAtomtrak useTrak = null;
		
		int matchcount = 0;
		for (QTAtomtrak trak : tracks)
		{
			if (trak == null)
				continue;
			if (!minfSet.contains(trak.getMinfType()))
				continue;
			useTrak = trak;
			if (index == matchcount)
				break;
			matchcount++;
		}
		return useTrak;
	}

	public int getTrackCountByMinf(String[] minfTypes)
	{
		Set<String> minfSet = new HashSet<String>();

		for (int i = 0; i < minfTypes.length; i++)
		{
			minfSet.add(minfTypes[i]);
		}
		
		int count = 0;
		for (QTAtomtrak trak : tracks)
		{
			if (trak == null)
				continue;
			if (!minfSet.contains(trak.getMinfType()))
				continue;
			count++;
		}

		return count;
	}

	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}
	
	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}

	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}

	/**
	 * A null track throws, the exception is swallowed and the track stays null, which gives "". A
	 * missing mdia, minf or stbl child is also swallowed but leaves the track in place, so its
	 * language is still returned. Only a failed format check, or no match at all, gives the empty
	 * string.
	 */
	public String getAudioTrackLanguage(int idx)
	{
		QTAtomtrak useTrak = getTrackByMinf(MINFTYPES_AUDIO, idx);
		try
		{
			if (!useTrak.getMdiaAtom().getMinfAtom().getStblAtom().isValidAudioFormat())
				useTrak = null;
		}
		catch (Exception ex)
		{
		}

		return (useTrak == null) ? "" : useTrak.getLanguageStr();
	}

	public String getDataTrackLanguage(int idx)
	{
		QTAtomtrak useTrak = getTrackByMinf(MINFTYPES_DATA, idx);
		try
		{
			if (!useTrak.getMdiaAtom().getMinfAtom().getStblAtom().isValidDataFormat())
				useTrak = null;
		}
		catch (Exception ex)
		{
		}

		return (useTrak == null) ? "" : useTrak.getLanguageStr();
	}

	/**
	 * Same pattern: a failed format check gives null, while a broken child chain leaves the
	 * matched track in place.
	 */
	public QTAtomtrak getVideoTrack(int idx)
	{
		QTAtomtrak useTrak = getTrackByMinf(MINFTYPES_VIDEO, idx);
		try
		{
			if (!useTrak.getMdiaAtom().getMinfAtom().getStblAtom().isValidVideoFormat())
				useTrak = null;
		}
		catch (Exception ex)
		{
		}

		return useTrak;
	}

	public QTAtomtrak getAudioTrack(int idx)
	{
		QTAtomtrak useTrak = getTrackByMinf(MINFTYPES_AUDIO, idx);
		try
		{
			if (!useTrak.getMdiaAtom().getMinfAtom().getStblAtom().isValidAudioFormat())
				useTrak = null;
		}
		catch (Exception ex)
		{
		}

		return useTrak;
	}

	public QTAtomtrak getDataTrack(int idx)
	{
		QTAtomtrak useTrak = getTrackByMinf(MINFTYPES_DATA, idx);
		try
		{
			if (!useTrak.getMdiaAtom().getMinfAtom().getStblAtom().isValidDataFormat())
				useTrak = null;
		}
		catch (Exception ex)
		{
		}

		return useTrak;
	}

	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo = playReadyInfo;
	}
	
}
