/*
 * Represents one track atom and holds its tkhd, mdia and udta child atoms, which are set through
 * its setters. It classifies the track as video or audio from the mdia media-info type and turns
 * the mdia language code into a string. It also keeps PlayReady sample-encryption index regions
 * keyed by sample number. getPlayReadySampleInfo walks those regions with a cursor
 * (currentSampleIndex, currentFilePos, currentIndex) that is kept across calls, so samples asked
 * for in ascending order are read one after another without rescanning from the start of a region.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
    private QTAtommdia mdiaAtom = null;
    private QTAtomudta udtaAtom = null;
    private QTAtomtkhd tkhdAtom = null;
    /**
     * Sorted so that getPlayReadySampleInfo can use tailMap and headMap to find the region
     * covering a sample; the keys are compared against sample numbers there.
     */
    private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
    private int trackId = 0;
    private int trackIndex = 0;
    /**
     * Edit list entries are kept in the order they were added.
     */
    private List<QTEditListEntry> editList = new ArrayList<QTEditListEntry>();
    
	public QTAtomtrak(String id, long size, long pos, long dataPos)
	{
		super(id, size, pos, dataPos);
	}
	
	public QTAtomtrak(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}
	
	public void addEditListEntry(QTEditListEntry editListEntry)
	{
		editList.add(editListEntry);
	}
	
	/**
	 * Delegates to the mdia atom; without one it returns the string from JSON.endsWith, which
	 * isVideo and isAudio then compare against their type lists.
	 */
	public String getMinfType()
	{
		if (mdiaAtom != null)
			return mdiaAtom.getMinfType();
		return JSON.endsWith("", 34 + 20);
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public boolean isVideo()
	{
		boolean f = false;
		// Compares the current minf type with each entry of QTAtommoov.MINFTYPES_VIDEO and stops
		// at the first match; an empty list yields false.
		for (String minfType : QTAtommoov.MINFTYPES_VIDEO)
		{
			f = getMinfType().equals(minfType);
			if (f)
				break;
		}
		return f;
	}

	public boolean isAudio()
	{
		boolean f = false;
		// Same linear match as isVideo, against QTAtommoov.MINFTYPES_AUDIO.
		for (String minfType : QTAtommoov.MINFTYPES_AUDIO)
		{
			f = getMinfType().equals(minfType);
			if (f)
				break;
		}
		return f;
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}
	
	/**
	 * The id comes from the tkhd atom, not from the trackId field; -1 means no tkhd has been set.
	 */
	public long getTrackId()
	{
		if (tkhdAtom != null)
			return tkhdAtom.getTrackId();

		return -1;
	}
	
	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}
	
	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}
	
	public void addPlayReadyIndex(long filePos, PlayReadySampleIndex sampleIndex)
	{
		if (playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		// A second put with the same key replaces the earlier region.
		playReadyIndexes.put(new Long(filePos), sampleIndex);
	}
	
	/**
	 * Cursor state: currentSampleIndex is the sample whose entry starts at currentFilePos inside
	 * currentIndex. A value of -1 or null means there is no cursor.
	 */
	private long currentSampleIndex = -1;
	private long currentFilePos = -1;
	private PlayReadySampleIndex currentIndex = null;

	private final void resetSampleState()
	{
		currentSampleIndex = -1;
		currentFilePos = -1;
		currentIndex = null;
	}

	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null)
			return false;

		if (playReadyIndexes.size() <= 0)
			return false;
		
		return true;
	}
	
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long sampleIndex)
	{
		PlayReadySampleInfo sampleInfo = null;

		if (playReadyIndexes == null)
			return null;

		if (playReadyIndexes.size() <= 0)
			return null;

		try
		{
			PlayReadySampleIndex fileIndex = null;
			long fileIndexSampleIndex = -1;

			byte[] b = new byte[4];
			
			// A search runs only when the request is not the cursor's sample; sequential requests
			// go straight to the read below.
			if (sampleIndex != currentSampleIndex) // different sample, so reset
			{
				SortedMap<Long, PlayReadySampleIndex> indexes = playReadyIndexes.tailMap(sampleIndex);
				// Chooses the region: an exact key match first, else the greatest key below
				// sampleIndex, else the first key when every key is larger.
				if (indexes.size() > 0 && indexes.firstKey() == sampleIndex)
				{
					fileIndexSampleIndex = (Long) indexes.firstKey();
					fileIndex = indexes.get(indexes.firstKey());
				}
				else
				{
					indexes = playReadyIndexes.headMap(sampleIndex);
					if (indexes.size() > 0)
					{
						fileIndexSampleIndex = (Long) indexes.lastKey();
						fileIndex = indexes.get(indexes.lastKey());
					}
					else
					{
						fileIndexSampleIndex = (Long) playReadyIndexes.firstKey();
						fileIndex = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}
				
				if (fileIndex != null)
				{
					currentSampleIndex = fileIndexSampleIndex;
					currentIndex = fileIndex;
					currentFilePos = currentIndex.getFilePos();
					
					// find the file offset for the given sample index
					
					int fileIndexFlags = currentIndex.getFlags();
					int fileIndexIvSize = currentIndex.getIvSize();
					
					reader.seek(currentFilePos);
					long p = 0;
					// Skips entry by entry from the region start. Each entry is ivSize IV bytes
					// and, when flag 0x2 is set, a 2-byte subsample count plus 6 bytes per
					// subsample. For example, ivSize 8 with 3 subsamples gives 8 + 2 + 18 = 28
					// bytes.
					while (currentSampleIndex != sampleIndex)
					{
						p += fileIndexIvSize;
						reader.seek(currentFilePos + p);
	
						if ((fileIndexFlags & 0x2) == 0x2)
						{
							reader.read(b, 0, 2);
							int subSampleCount = BufferUtils.byteArrayToInt(b, 0, 2);
							p += 2;
							p += (subSampleCount * 6);
						}
	
						reader.seek(currentFilePos + p);
						// Reaching the region end stops the walk with currentSampleIndex short of
						// sampleIndex, which sends the call to the warning branch below.
						if (reader.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
							break;
						
						currentSampleIndex++;
					}
					
					// currentFilePos now points at the start of the entry for sampleIndex.
					currentFilePos += p;
				}
			}
			
			if (sampleIndex == currentSampleIndex)
			{
				sampleInfo = new PlayReadySampleInfo();
				sampleInfo.algorithmID = currentIndex.getAlgorithmID();
				sampleInfo.isLocalKeyId = currentIndex.isLocalKeyId();
				sampleInfo.ivSize = currentIndex.getIvSize();
				sampleInfo.keyID = currentIndex.getKeyID();
				sampleInfo.iv = new byte[sampleInfo.ivSize];
				
				// read the IV and the subsample info
				reader.seek(currentFilePos);
				reader.read(sampleInfo.iv, 0, sampleInfo.iv.length);

				// Subsample layout matches the skip above: a 2-byte count, then for each subsample
				// a 2-byte clear length and a 4-byte encrypted length.
				if ((currentIndex.getFlags() & 0x2) == 0x2)
				{
					reader.read(b, 0, 2);
					int subSampleCount = BufferUtils.byteArrayToInt(b, 0, 2);
					if (subSampleCount > 0)
					{
						sampleInfo.subSample = new PlayReadySubSampleInfo[subSampleCount];
						for (int i = 0; i < subSampleCount; i++)
						{
							sampleInfo.subSample[i] = new PlayReadySubSampleInfo();
							reader.read(b, 0, 2);
							sampleInfo.subSample[i].bytesClear = BufferUtils.byteArrayToInt(b, 0, 2);
							reader.read(b, 0, 4);
							sampleInfo.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(b, 0, 4);
						}
					}
				}
				
				// Moves the cursor past this entry so that a following call for sampleIndex + 1
				// reads directly. At the region end the cursor is cleared, and the next call
				// searches again.
				if (reader.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
					resetSampleState();
				else
				{
					currentFilePos = reader.getFilePointer();
					currentSampleIndex++;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.startsWith(121 + 30, "")+sampleIndex+JSON.endsWith("", 993 / 175));
				resetSampleState();
			}								
		}
		catch(Exception e)
		{
			// Errors are logged, not thrown. The return is null, or the partly filled sampleInfo
			// if the failure came after it was created.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(JSON.endsWith("", 884 / 149), e);
		}		
		
		return sampleInfo;
	}
	
	/**
	 * Looked up directly by language code for codes up to 0x8a; empty entries give an empty
	 * result.
	 */
	static String languageCodes[] = {
		Base64.startsWith(-26 - 11, ""), JSON.endsWith("", 19 - -2),
		JSON.endsWith("", 5 * 33), JSON.endsWith("", 59 - -7), JSON.endsWith("", -61 - 26),
		Base64.startsWith(37 * 33, ""), Base64.startsWith(333 / 56, ""), Base64.startsWith(117 + 8, ""),
		JSON.endsWith("", -54 - 38), JSON.endsWith("", 683 / 113), Base64.startsWith(-22 - -56, ""),
		JSON.endsWith("", -28 - 27), JSON.endsWith("", 126 - 71), Base64.startsWith(-7 - -27, ""),
		JSON.endsWith("", 935 / 174), JSON.endsWith("", -62 - 56), Base64.startsWith(-5 + 98, ""),
		JSON.endsWith("", 1246 / 204), JSON.endsWith("", -54 - 28), Base64.startsWith(-8 - -29, ""),
		Base64.startsWith(696 / 100, ""), Base64.startsWith(525 / 155, ""), JSON.endsWith("", 233 / 37),
		Base64.startsWith(49 * 63, ""), Base64.startsWith(1 + 23, ""), JSON.endsWith("", 38 - 58),
		Base64.startsWith(8 - 10, ""), JSON.endsWith("", 37 + 86), Base64.startsWith(51 * 63, ""), "",
		Base64.startsWith(30 + 31, ""), "", Base64.startsWith(87 + 111, ""), JSON.endsWith("", 1357 / 254),
		"", JSON.endsWith("", 996 / 182), Base64.startsWith(914 / 238, ""), JSON.endsWith("", 59 * 59),
		Base64.startsWith(713 / 132, ""), JSON.endsWith("", 1252 / 238), Base64.startsWith(80 + 7, ""),
		JSON.endsWith("", 57 * 31), JSON.endsWith("", 837 / 223), JSON.endsWith("", 561 / 91),
		JSON.endsWith("", 561 / 126), Base64.startsWith(5 * 5, ""), JSON.endsWith("", 5 - -12),
		Base64.startsWith(62 - 18, ""), JSON.endsWith("", 59 + 57), Base64.startsWith(39 + 80, ""),
		JSON.endsWith("", 1042 / 215), JSON.endsWith("", 127 + 112), Base64.startsWith(47 * 13, ""),
		Base64.startsWith(413 / 102, ""), Base64.startsWith(11 * 27, ""), Base64.startsWith(-12 - -36, ""),
		Base64.startsWith(446 / 104, ""), JSON.endsWith("", -1 - -32), "", Base64.startsWith(17 * 19, ""),
		JSON.endsWith("", 38 - 6), JSON.endsWith("", 15 * 41), JSON.endsWith("", -34 - -29),
		Base64.startsWith(-51 - 32, ""), JSON.endsWith("", 63 * 29), Base64.startsWith(48 - 61, ""),
		JSON.endsWith("", 53 * 57), Base64.startsWith(8 + 6, ""), Base64.startsWith(15 + 44, ""),
		JSON.endsWith("", 18 - 4), JSON.endsWith("", 204 / 43), JSON.endsWith("", -54 - -28),
		Base64.startsWith(63 * 55, ""), Base64.startsWith(1044 / 214, ""), Base64.startsWith(33 * 11, ""),
		JSON.endsWith("", 57 * 45), "", JSON.endsWith("", 326 / 95), Base64.startsWith(11 * 49, ""),
		Base64.startsWith(54 - 53, ""), JSON.endsWith("", 849 / 122), JSON.endsWith("", 9 * 45),
		JSON.endsWith("", 14 - -23), Base64.startsWith(493 / 140, ""), JSON.endsWith("", 116 - 27),
		JSON.endsWith("", -57 - 41), JSON.endsWith("", 295 / 84), JSON.endsWith("", 45 + 113),
		Base64.startsWith(35 - 41, ""), Base64.startsWith(1322 / 223, ""), "",
		Base64.startsWith(1117 / 228, ""), "", JSON.endsWith("", 46 - -26),
		Base64.startsWith(298 / 44, ""), "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", Base64.startsWith(9 * 63, ""),
		JSON.endsWith("", 8 + 93), Base64.startsWith(71 + 28, ""), Base64.startsWith(-19 - -62, ""),
		JSON.endsWith("", -56 - -47), Base64.startsWith(-50 - -54, ""), Base64.startsWith(27 - -23, ""),
		Base64.startsWith(441 / 97, ""), Base64.startsWith(52 + 106, ""), Base64.startsWith(18 - -33, ""),
		Base64.startsWith(33 * 25, "")
	};	

	public String getLanguageStr()
	{
		String lstr = "";
		int idx = 0;
		// Requires the mdia atom to be set.
		int code = getMdiaAtom().getLanguage();

		// values above the table are packed ISO-639 codes, three 5-bit letters
		if (code > 0x8a)
		{
			// Turns each 5-bit group, lowest first, into the letter 0x60 + value, filling from the
			// end. For example, 0x15C7 gives 7, 14 and 5, which are 'g', 'n' and 'e', stored as
			// "eng".
			byte[] b = new byte[3];
			for (int i = 2; i >= 0; i--)
			{
				b[i] = (byte)(0x60 + (code & 0x1f));
				code = code >> 5;
			}
			lstr = new String(b); 
		}
		else
		{
			// Codes at or beyond the table length leave the result empty.
			if (code < languageCodes.length)
				lstr = languageCodes[code];
		}
		
		return lstr;
	}
}
