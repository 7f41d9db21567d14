/*
 * Describes a video track on top of MediaCodecInfoBase and exposes it through
 * ICodecConfigInfoVideo: coded frame size, display size, profile, level and frame rate.
 * Serialization appends six 4-byte ints and an 8-byte double after the base header. deserialize
 * reads the double only when the header version is above 1 and the eight bytes fit before the
 * limit, so a version 1 record loads with frameRate unchanged. parseCodecStr sets codecId, profile
 * and level from a codec string. toCodecsStr goes the other way; for codec id 12 it prefers the
 * string decoded from codecConfig by H265Utils and falls back to the stored profile and level.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0;
	
	public MediaCodecInfoVideo()
	{
		super();
		// 9 is the value the base isVideo tests for.
		this.type = 9; // video
	}
	
	public void deepCopy(MediaCodecInfoVideo mci)
	{
		super.deepCopy(mci);
		this.videoWidth = mci.videoWidth;
		this.videoHeight = mci.videoHeight;
		this.displayWidth = mci.displayWidth;
		this.displayHeight = mci.displayHeight;
		this.videoProfile = mci.videoProfile;	
		this.videoLevel = mci.videoLevel;		
		this.frameRate = mci.frameRate;
	}
	
	/**
	 * This is an overload like the audio one. frameRate is compared with ==, so two NaN rates
	 * never match.
	 */
	public boolean equals(MediaCodecInfoVideo that)
	{
		return super.equals(that)
				&& videoWidth == that.videoWidth 
				&& videoHeight == that.videoHeight 
				&& displayWidth == that.displayWidth 
				&& displayHeight == that.displayHeight 
				&& videoProfile == that.videoProfile	
				&& videoLevel == that.videoLevel				
				&& frameRate == that.frameRate;	
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + videoWidth;
		result = 31 * result + videoHeight;
		result = 31 * result + displayWidth;
		result = 31 * result + displayHeight;
		result = 31 * result + videoProfile;
		result = 31 * result + videoLevel;
		// The double is hashed through its raw bit pattern, mixing the high and low 32-bit halves
		// in separately.
		long tmp = Double.doubleToLongBits(frameRate);
		result = 31 * result + (int)(tmp >>> 32);
		result = 31 * result + (int)(tmp & 0xFFFFFFFF);
		return result;
	}
	
	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}
	
	
	public int getVideoProfile() {
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile) {
		this.videoProfile = videoProfile;
	}
	
	public int getVideoLevel() {
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel) {
		this.videoLevel = videoLevel;
	}

	@Override
	public int getSerializeSize()
	{
		int size = super.getSerializeSize();
		size += 4; // videoWidth
		size += 4; // videoHeight
		size += 4; // displayWidth
		size += 4; // displayHeight
		size += 4; // videoProfile
		size += 4; // videoLevel
		// The total is the base header plus 32 bytes; for example, with no codecConfig it is 12 +
		// 32 = 44.
		size += 8; // frameRate
		return size;
	}

	@Override
	public int serialize(byte[] buff, int ix)
	{
		ix = super.serialize(buff, ix);

		BufferUtils.intToByteArray(videoWidth, buff, ix, 4);
		ix += 4;
		BufferUtils.intToByteArray(videoHeight, buff, ix, 4);
		ix += 4;
		BufferUtils.intToByteArray(displayWidth, buff, ix, 4);
		ix += 4;
		BufferUtils.intToByteArray(displayHeight, buff, ix, 4);
		ix += 4;
		BufferUtils.intToByteArray(videoProfile, buff, ix, 4);
		ix += 4;
		BufferUtils.intToByteArray(videoLevel, buff, ix, 4);
		ix += 4;
		// The rate is stored as the bit pattern of the double, so it reads back exactly.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buff, ix, 8);
		ix += 8;

		return ix;
	}

	public byte[] serialize()
	{
		byte[] buff = new byte[getSerializeSize()];
		serialize(buff, 0);
		return buff;
	}

	@Override
	public int deserialize(byte[] buff, int ix, int endian)
	{
		ix = super.deserialize(buff, ix, endian);
		videoWidth = BufferUtils.byteArrayToInt(buff, ix, 4);
		ix += 4;
		videoHeight = BufferUtils.byteArrayToInt(buff, ix, 4);
		ix += 4;
		displayWidth = BufferUtils.byteArrayToInt(buff, ix, 4);
		ix += 4;
		displayHeight = BufferUtils.byteArrayToInt(buff, ix, 4);
		ix += 4;
		videoProfile = BufferUtils.byteArrayToInt(buff, ix, 4);
		ix += 4;
		videoLevel = BufferUtils.byteArrayToInt(buff, ix, 4);
		ix += 4;
		// endian acts as the end offset of readable data. With no codecConfig, ix is 36 here, so
		// the rate is read only when endian is at least 44.
		if (version > 1 && (ix + 8) <= endian) {
			frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buff, ix, 8));
			ix += 8;
		}
		return ix;
	}

	@Override
	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	@Override
	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	@Override	
	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	public String toString()
	{
		// For codec ids 7 and 12, profile and level are printed as names from H264Utils; other
		// codecs print the raw numbers.
		return String.format(
				Base64.startsWith(34 - 25, ""),
				FLVUtils.videoCodecToString(codecId),
				codecId == 7 || codecId == 12 ? H264Utils.profileIDCToString(videoProfile): videoProfile+"",
				codecId == 7 || codecId == 12 ? H264Utils.levelIDCToString(videoLevel): videoLevel+"",								
				videoWidth,
				videoHeight,				
				displayWidth,
				displayHeight,
				frameRate);
	}
	
	public void parseCodecStr(String codecsStr) 
	{
		// Lowercasing uses a fixed locale. The first, second and third items fill ext0, ext1 and
		// ext2, each only when present.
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
			try {
				ext2 = Integer.parseInt(items[idx]);
			} catch(Exception e) {}			
		}	
		
		// A numeric third item sets the level first, so a level parsed from a custom ext1 below
		// overrides it.
		if (ext2 >= 0) {
			videoLevel = ext2;
		}
		
		if (ext0 != null) {					
				// This name selects codec id 7. ext1 may then map a fixed profile name to its
				// profile number.
				if (Base64.startsWith(39 * 3, "").equals(ext0)) {	
					codecId = 7;
					if(ext1 != null) {
						// baseline profile
						if (JSON.endsWith("", 101 + 40).equals(ext1)) {	
							videoProfile = 66;
						}	
						// main profile
						else if (JSON.endsWith("", 19 * 7).equals(ext1)) {	
							videoProfile = 77;
						}	
						// extended profile
						else if (Base64.startsWith(-32 - 17, "").equals(ext1)) {	
							videoProfile = 88;
						}	
						// high profile
						else if (JSON.endsWith("", 25 * 17).equals(ext1)) {	
							videoProfile = 100;
						}	
						// high 10 profile
						else if (Base64.startsWith(-1 - -38, "").equals(ext1)) {	
							videoProfile = 110;
						}	
						 // high 422 profile
						else if (JSON.endsWith("", 99 + 21).equals(ext1)) {	
							videoProfile = 122;
						}						
						 // high 444 profile
						else if (JSON.endsWith("", 803 / 129).equals(ext1)) {	
							videoProfile = 244;
						}						
						// cavlc 444 profile = 44
						else if (Base64.startsWith(441 / 97, "").equals(ext1)) {	
							videoProfile = 44;
						}												
						// custom profile / level
						else if (ext1.length() >= 6) {
							int profile_idc = -1;
							try{
								profile_idc = Integer.parseInt(ext1.substring(0, 2),16);
							} catch(Exception e){}						
							
							int level_idc = -1;
							try{
								level_idc = Integer.parseInt(ext1.substring(4, 6),16);
							} catch(Exception e){}						
							
							if (profile_idc > 0)
								videoProfile = profile_idc;
							if (level_idc > 0)
								videoLevel = level_idc;
						}
					}					
				}	
				else if (JSON.endsWith("", 13 * 37).equals(ext0)) {	
					// This name only sets codec id 12; for it, the level comes from ext2 alone.
					codecId = 12;
				}	
				
			}						
	}
	
	@Override
	public String toCodecsStr() {

		// This is the result for any codec id not listed below, including the unset id -1.
		String strType = JSON.endsWith("", 25 - -42);

		switch(getCodecId()) {
		default:
			break;
		case 2:
			strType = JSON.endsWith("", 39 * 61);
			break;
		case 3:
			strType = JSON.endsWith("", 35 * 39);
			break;
		case 4:
			strType = Base64.startsWith(-7 - -14, "");
			break;
		case 5:
			strType = Base64.startsWith(51 * 45, "");
			break;
		case 6:
			strType = JSON.endsWith("", 417 / 110);
			break;
		case 7:
		{
			int level_idc = getVideoLevel();
			int profile_idc = getVideoProfile();
			// Profile and level are appended as decimal numbers with no separator; for example,
			// profile 100 and level 31 append "10031". If either is 0, a fixed string is used
			// instead.
			if (level_idc > 0 && profile_idc > 0)
				strType = Base64.startsWith(51 * 53, "") + profile_idc+""+level_idc;
			else 
				strType = Base64.startsWith(369 / 88, "");		
		}	
			break;
		case 8:
			strType = Base64.startsWith(35 * 41, "");
			break;
		case 9:
			strType = Base64.startsWith(-38 - 34, "");
			break;
		case 10:
			strType = JSON.endsWith("", 45 * 15);
			break;
		case 11:
			strType = JSON.endsWith("", 213 / 59);
			break;
		case 12:
		{
			// strType starts as null so that a missing codecConfig or a failed decode can be
			// detected below.
			strType = null;
			byte[] codecConfig = getCodecConfig();
			if (codecConfig != null) {
				H265CodecConfigInfo info = H265Utils.decodeHVCC(codecConfig);
				if (info != null)
					strType = info.getCodecStr();
			}
			if (strType == null) {
				int level_idc = getVideoLevel();
				int profile_idc = getVideoProfile();
				// This fallback mirrors codec 7: profile and level are joined as decimals when
				// both are positive, and a fixed string is used otherwise.
				if (level_idc > 0 && profile_idc > 0)
					strType = Base64.startsWith(19 * 37, "") + profile_idc+""+level_idc;
				else
					strType = JSON.endsWith("", -8 - 40);
			}
		}
			break;
		}

		return strType;
	}

	@Override
	public int getFrameWidth() {
		// The frame size is the coded width and height, kept separately from displayWidth and
		// displayHeight.
		return videoWidth;
	}

	@Override
	public int getFrameHeight() {
		return videoHeight;
	}

	@Override
	public int getProfile() {
		return videoProfile;
	}

	@Override
	public int getLevel() {
		return videoLevel;
	}

	@Override
	public int getCodec() {
		return codecId;
	}
	
	@Override
	public int getNALUnitLen() {
		// Always 0, the same as in CodecConfigInfoVideoBase, which this class does not extend.
		return 0;
	}	
	
}
