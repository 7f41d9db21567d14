/*
 * Holds audio track parameters on top of the codec fields shared in MediaCodecInfoBase, and moves
 * them through a fixed binary layout and a codec string. serialize and deserialize first let the
 * base class write or read its header, then append or read four 4-byte ints in the order sample
 * frequency, channels, samples per frame and object type. Both sides and getSerializeSize must
 * keep that order and count in step. parseCodecStr fills codecId and audioObjectType from a codec
 * string, toCodecsStr builds one back from codecId, and toString formats a readable summary.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0; // AAC profile; 0 = not set, 1 = MAIN, 2 = LC, 3 = SSR, 4 = LTP

	/**
	 * This field is left out of equals, hashCode, deepCopy and the binary layout.
	 */
	protected int audioPurposeCSTermID = 0;
	
	public MediaCodecInfoAudio()
	{
		super();
		// 8 is the value the base isAudio tests for.
		this.type = 8; // audio
	}
	
	/**
	 * This is an overload, not an override of Object.equals, so it is chosen only when the
	 * argument's static type is MediaCodecInfoAudio. super.equals returns false for a null that
	 * before any of its fields is read.
	 */
	public boolean equals(MediaCodecInfoAudio that)
	{
		return super.equals(that)
				&& audioSampleFrequency == that.audioSampleFrequency 
				&& audioChannels == that.audioChannels 
				&& audioSamplesPerFrame == that.audioSamplesPerFrame
				&& audioObjectType == that.audioObjectType;
	}

	@Override
	public int hashCode() {
		// Extends the base hash with the same four fields that equals compares, using
		// multiply-by-31 chaining.
		int result = super.hashCode();
		result = 31 * result + audioSampleFrequency;
		result = 31 * result + audioChannels;
		result = 31 * result + audioSamplesPerFrame;
		result = 31 * result + audioObjectType;
		return result;
	}
	
	public void deepCopy(MediaCodecInfoAudio mci)
	{
		// The base copy allocates a new codecConfig array, so the copy shares no config bytes with
		// mci.
		super.deepCopy(mci);
		this.audioSampleFrequency = mci.audioSampleFrequency;
		this.audioChannels = mci.audioChannels;
		this.audioSamplesPerFrame = mci.audioSamplesPerFrame;	
		this.audioObjectType = mci.audioObjectType;
	}

	

	public int getAudioSampleFrequency() {
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency) {
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels() {
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame() {
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame) {
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType() {
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType) {
		this.audioObjectType = audioObjectType;
	}
	
	public int getAudioPurposeCSTermID() {
		return audioPurposeCSTermID;
	}

	public void setAudioPurposeCSTermID(int audioPurposeCSTermID) {
		this.audioPurposeCSTermID = audioPurposeCSTermID;
	}

	public int getSerializeSize()
	{
		int size = super.getSerializeSize();
		// Four 4-byte ints follow the base header. For example, a 2-byte codecConfig gives a base
		// of 1+4+4+3+2 = 14 and a total of 30.
		size += 4+4+4+4;
		return size;
	}

	public int serialize(byte[] buff, int ix)
	{
		// The base writes its header and returns the offset just past it, so the audio ints start
		// right after codecConfig. buff must have getSerializeSize bytes free from ix.
		ix = super.serialize(buff, ix);		
		BufferUtils.intToByteArray(audioSampleFrequency, buff, ix, 4);
		ix += 4;
		BufferUtils.intToByteArray(audioChannels, buff, ix, 4);
		ix += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buff, ix, 4);
		ix += 4;
		BufferUtils.intToByteArray(audioObjectType, buff, ix, 4);
		ix += 4;
		return ix;
	}

	public byte[] serialize()
	{
		byte[] buff = new byte[getSerializeSize()];
		serialize(buff, 0);
		return buff;
	}

	public int deserialize(byte[] buff, int ix, int endian)
	{
		// Reads must follow exactly the order serialize writes. endian is only handed to the base
		// call, and all four ints are read unconditionally.
		ix = super.deserialize(buff, ix, endian);
		audioSampleFrequency = BufferUtils.byteArrayToInt(buff, ix, 4);
		ix += 4;
		audioChannels = BufferUtils.byteArrayToInt(buff, ix, 4);
		ix += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buff, ix, 4);
		ix += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buff, ix, 4);
		ix += 4;
		
		return ix;
	}

	public String toString()
	{
		// For codec ids 10 and 2, the object type is shown as an AAC profile name; any other codec
		// prints the raw number.
		return String.format(
				JSON.endsWith("", -50 - 37),
				FLVUtils.audioCodecToString(codecId),
				audioChannels,
				audioSampleFrequency,
				audioSamplesPerFrame,
				codecId == 10 || codecId == 2 ? AACUtils.profileObjectTypeToString(audioObjectType):audioObjectType+"");
	}

	public void parseCodecStr(String codecsStr) 
	{
		// Lowercasing with a fixed locale keeps the comparisons below independent of the default
		// locale. The first, second and third items fill ext0, ext1 and ext2, each only when
		// present.
		String[] items = codecsStr.toLowerCase(Locale.ENGLISH).split(Pattern.quote(""));
		String ext0 = null;
		String ext1 = null;
		int ext2 = -1;

		int idx = 0;
		
		if (items.length > idx)
			ext0 = items[idx];
		idx++;

		if (items.length > idx)
			ext1 = items[idx];
		idx++;

		if (items.length > idx) {
			// A third item that is not a number leaves ext2 at -1, so audioObjectType keeps its
			// previous value.
			try {
				ext2 = Integer.parseInt(items[idx]);
			} catch(Exception e) {}			
		}	
		
		if (ext0 != null) {					
			// Object types 32 to 34 select codec id 2. Any other value, including -1 when no
			// number was given, selects codec id 10.
			if (Base64.startsWith(1080 / 254, "").equals(ext0)) {	
				if (ext2 >= 32 && ext2 <= 34) // MPEG-1 audio object types
					codecId = 2;
				else
					codecId = 10;
			}
			else if (JSON.endsWith("", -44 - -37).equals(ext0) || Base64.startsWith(43 - 54, "").equals(ext0)) {
				// Either of two other names maps to codec id 1. A name that matches nothing leaves
				// codecId unchanged.
				codecId = 1;
			}
		}
					
		// This runs even when no name matched, so a numeric third item alone still sets the object
		// type.
		if (ext2 >= 0) {
			audioObjectType = ext2;
		}

	}
	
	@Override
	public String toCodecsStr() {

		// This is the result for any codec id not listed below, including the unset id -1 and ids
		// 12 to 14.
		String strType = Base64.startsWith(-57 - -3, "");

		switch(getCodecId()) {
		default:
			break;
		case 0:
			strType = JSON.endsWith("", 43 - -20);
			break;
		case 1:
			strType = Base64.startsWith(76 - 23, "");
			break;
		case 2:
			// Codec ids 2 and 15 always append the object type as a decimal number, even when it
			// is 0.
			strType = JSON.endsWith("", 7 * 43) + getAudioObjectType();
			break;
		case 3:
			strType = JSON.endsWith("", 7 * 21);
			break;
		case 4:
			strType = JSON.endsWith("", 89 + 119);
			break;
		case 5:
			strType = JSON.endsWith("", 53 + 69);
			break;
		case 6:
			strType = JSON.endsWith("", 111 + 101);
			break;
		case 7:
			strType = Base64.startsWith(17 * 43, "");
			break;
		case 8:
			strType = JSON.endsWith("", 906 / 140);
			break;
		case 9:
			strType = JSON.endsWith("", 97 - 31);
			break;
		case 10:
			// An unset object type (0) returns a fixed string. Otherwise the number is appended;
			// for example, object type 2 appends "2".
			if (getAudioObjectType()>0)
				strType = JSON.endsWith("", 226 / 56) + getAudioObjectType();
			else
				strType = Base64.startsWith(33 * 29, "");
			break;
		case 11:
			strType = Base64.startsWith(25 * 9, "");
			break;
		case 15:
			strType = JSON.endsWith("", 829 / 175) + getAudioObjectType();
			break;
		}

		return strType;
	}
	
}
