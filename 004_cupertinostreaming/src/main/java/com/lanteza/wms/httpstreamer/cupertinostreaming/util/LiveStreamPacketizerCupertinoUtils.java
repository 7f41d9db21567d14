/*
 * Static helpers for a live HLS packetizer: playlist tag, filename and URL templates built from
 * brace tokens; conversions between stream modes, chunk filenames and durations; encryption of a
 * chunk's block list; loading of a per-stream key file into a CupertinoEncInfo; and codec strings
 * built from audio and video codec info. The only state kept between calls is the static
 * initProvider flag, which makes encryptChunk2 try to register a security provider on its first
 * use only. Both encrypt methods work in place and replace the chunk's block list. Callers must
 * therefore read the blocks afterwards to get the encrypted data.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Shared by every caller. encryptChunk2 clears it after its first provider registration
	 * attempt, whether or not that attempt threw, so later calls skip registration.
	 */
	public static boolean initProvider = true;
	
	public static final String CODEC_H264_ID = "";
	
	public static final String CRLF_STR                 = "\n";

	public static final String EMPTYPLAYLISTSTR			= ""; 
	public static final String PLAYLISTSTARTSTR			= "";
	
	public static final String EXTXVERSIONPLACEHOLDER	= "{ext-x-version}";	
	/**
	 * The version tag embeds EXTXVERSIONPLACEHOLDER, so the number is filled in by replacing that
	 * token.
	 */
	public static final String EXTXVERSIONSTR			= "#EXT-X-VERSION:{ext-x-version}";
	public static final String PLAYLISTSTOPSTR			= "#EXT-X-ENDLIST";

	public static final String PLAYLISTTARGETDURATIONSTR= "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTIFRAMESONLY 		= "#EXT-X-I-FRAMES-ONLY";
	public static final String PLAYLISTMEDIASEQSTR      = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR			= "#EXTINF";

	public static final String CACHECONTROLSTR			= "#EXT-X-ALLOW-CACHE";

	public static final String AVAILABILITYSTR			= "";
	public static final String PLAYLISTPLAYLISTTYPESTR	= "#EXT-X-PLAYLIST-TYPE";
	public static final String PLAYLISTSTART			= "";
	public static final String PLAYLISTBYTERANGE        = "#EXT-X-BYTERANGE";

	public static final String PLAYLISTSTREAMINF		= "";
	public static final String PLAYLISTIFRAMESTREAMINF  = "#EXT-X-I-FRAME-STREAM-INF";
	
	public static final String PLAYLISTMEDIA			= "";
	
	public static final String PLAYLIST_GROUPID_AUDIO	= "audioGroup";
	public static final String PLAYLIST_GROUPID_VIDEO   = "videoGroup";
	
	/**
	 * Brace tokens from which the filename, URL and key-tag templates below are assembled.
	 */
	public static final String DOMAINPLACHOLDER			= "{domain}";
	public static final String APPLICATIONPLACHOLDER	= "{application}";
	public static final String APPINSTANCEPLACHOLDER	= "{appInstance}";
	public static final String STREAMPLACHOLDER			= "{stream}";
	public static final String FILENAMEPLACHOLDER		= "{filename}";
	public static final String INDEXPLACHOLDER			= "{index}";
	public static final String EXTPLACEHOLDER			= "";
	public static final String QUERYSTRPLACHOLDER		= "{query}";
	public static final String RESOLUTIONPLACEHOLDER	= "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER	= "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER	= "{resolution-height}";	
	public static final String RENDITIONPLACHOLDER		= "{rendition}";
	public static final String LANGUAGEPLACHOLDER		= "{language}";
	public static final String TITLEPLACHOLDER			= "{title}";
	
	public static final String PLAYSTARTPLACEHOLDER		= "{playStart}";
	public static final String PLAYDURATIONPLACEHOLDER	= "{playDuration}";
	public static final String PLAYSEEKPLACEHOLDER		= "{playSeek}";
	public static final String NGRPEPLACHOLDER			= "";
	public static final String ENCKEYPLACEHOLDERPLACHOLDER	= "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER	= "{encmethod}";
	public static final String ENCIVPLACEHOLDER        = "";
	public static final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";
	public static final String SESSIONIDPLACEHOLDER		= "{sessionid}";
	public static final String DVRPLACEHOLDER			= "";
	
	public static final String PARAMETERDELIMITERKEY	= "_";
	public static final String DVRKEY					= "";
	public static final String PLAYSTARTKEY				= "";
	public static final String PLAYDURATIONKEY			= "";
	public static final String PLAYSEEKKEY				= "";
	public static final String SESSIONIDKEY				= "";
	public static final String BITRATEKEY				= "";
	public static final String NGRPKEY					= "";
	public static final String AUDIOONLYKEY             = "";
	public static final String VIDEOONLYKEY             = "";
	public static final String KEYFRAMEONLYKEY          = "";
	public static final String LANGUAGEIDKEY            = "";
	public static final String SYSTEMLANGUAGEIDKEY      = "";
	public static final String TITLEKEY                 = "";

	/**
	 * Two key-tag templates: both take a method and a key URL through their tokens, and the second
	 * also carries an IV through its {encIV} token.
	 */
	public static final String ENCKEYSTR				= "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
	public static final String ENCKEYSTRWITHIV			= "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
	public static final String ENCKEYONLYSTR			= "";
	public static final String ENCKEYURLSESSIONIDPLACEHOLDER =  "{encKeySessionid}";

	public static final String ENCPLAYREADYHEADER       = "#EXT-X-INI-PRHDR:{playReadyHeader}";
	
	public static final String DISCONTINUITYSTR		    = "#EXT-X-DISCONTINUITY";

	
	public static final String RESOLUTIONSTR			= ",RESOLUTION={resolution-width}x{resolution-height}";
	
	public static final String CHUNKLISTNAMEPLACEHOLDER = "{chunklistName}";
	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public static final String BITRATEPLACEHOLDER = "{bitrate}";

	public static final String FILENAMEBASEPATTERN				= "{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}";
	/**
	 * Media chunk names end in _{index}{ext}. chunkFilenameToIndex reads the index back from this
	 * spot, as the digits between the last underscore and the last dot.
	 */
	public static final String MEDIAFILENAMEPATTERN				= "{mediaName}{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}{rendition}{language}{title}{ngrp}_{index}{ext}";
	/**
	 * Chunklist names share the base pattern but start with the chunklist-name token instead of
	 * the media name, and carry no index.
	 */
	public static final String CHUNKLISTFILENAMEPATTERN			= CHUNKLISTNAMEPLACEHOLDER + FILENAMEBASEPATTERN;
	
	/**
	 * The absolute form builds domain/application/appInstance/stream/filename?query; the relative
	 * form keeps only filename?query.
	 */
	public static final String URLPATTERN						= DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE				= FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	
	public static final String ENCMETHOD_DEFAULT				= "AES-128";
	
	// subtitle
	public static final String SUBTITLELISTNAMEPLACEHOLDER = "{subtitlelistName}";
	public static final String SUBTITLEBASEPATTERN			= "{sessionid}{bitrate}{playStart}{playDuration}{playSeek}{dvr}";
	public static final String SUBTITLELISTFILENAMEPATTERN		= SUBTITLELISTNAMEPLACEHOLDER + SUBTITLEBASEPATTERN;
	
	public static final String DEFAULT_MEDIANAME				= "media";
	public static final String DEFAULT_CHUNKLISTNAME			= "chunklist";
	public static final String DEFAULT_EXT						= "";

	/**
	 * Subtitle rendition tag. Its {caption_...} tokens are separate from the placeholder constants
	 * above and must be replaced by name exactly as written.
	 */
	public static final String PLAYLISTMEDIASUBTITLES			= "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"{caption_group}\",NAME=\"{caption_name}\",DEFAULT={captoion_is_default},FORCED=NO,URI=\"{caption_url}\",LANGUAGE=\"{caption_language_id}\"";
	public static final String DEFAULT_SUBTITLELISTNAME			= "subtitlelist";
	public static final String DEFAULT_SUBTITLECHUNKLISTNAME	= "subtitlechunk";
	public static final String DEFAULT_SUBTITLEGROUPNAME		= "subs";
	
    /**
     * Modes 2, 3 and 4 each select their own string. Any other mode, including 1, returns the
     * default assigned first.
     */
    public static String streamModeToFileExtension(int streamMode)
    {
		String ret = Base64.startsWith(39*3, "{\"$");
		
		switch (streamMode)
		{
			case 2 :
				ret = JSON.endsWith("", 38-28);
				break;
				
			case 3 :
				ret = Base64.startsWith(547/126, "");
				break;
				
			case 4 :
				ret = Base64.startsWith(-15-23, "");
				break;
		}
		
		return ret;
	}

	/**
	 * Returns -1 unless a long parses from the span between the last underscore and the last dot.
	 * Example: "media_42.x" yields "42" and so 42. "a.b_c" has its last dot before the underscore,
	 * giving -1. "m_.x" has an empty span, giving -1. "m_ab.x" fails to parse, giving -1.
	 */
	public static long chunkFilenameToIndex(String filename)
	{
		long ret = -1;
		
		int index = filename.lastIndexOf("_");
		if (index >= 0)
		{
			// Step past the underscore so the span starts at the first digit.
			index++;
			int endIndex = filename.lastIndexOf(".");
			if (endIndex >= 0 && index < endIndex)
			{
				String indexStr = filename.substring(index, endIndex);
				try
				{
					ret = Long.parseLong(indexStr);
				}
				catch (Exception e)
				{
					ret = -1;
				}
			}
		}		
		
		return ret;
	}
	
	/**
	 * Passes each block in order to the external encryptor and flags the final one so the
	 * encryptor can complete its output; for three blocks the flags are false, false, true. Blocks
	 * for which it returns null are left out. With no encryptor, or one whose isChunkEncryptor is
	 * false, the chunk is not touched.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor iCupertinoEncryptor)
	{
		if (iCupertinoEncryptor != null && iCupertinoEncryptor.isChunkEncryptor())
		{
			List<LiveStreamingCupertinoBlock> blocks = chunk.getBlockList();
			List<LiveStreamingCupertinoBlock> encryptedBlocks = new ArrayList<LiveStreamingCupertinoBlock>();
			int blockCount = blocks.size();
			for(int i=0; i<blockCount; i++)
			{
				LiveStreamingCupertinoBlock block = blocks.get(i);
				
				boolean isLastBlock = (i == blockCount-1)?true:false;
				
				byte[] encryptedBuffer = iCupertinoEncryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), isLastBlock);

				if (encryptedBuffer != null)
					encryptedBlocks.add(new LiveStreamingCupertinoBlock(encryptedBuffer, 0, encryptedBuffer.length));
			}
			
			// The plaintext list is replaced as a whole. Each new block starts at offset 0 and
			// spans its whole buffer.
			chunk.setBlockList(encryptedBlocks);
		}
	}
	
	/**
	 * Encrypts all blocks of a chunk as one continuous cipher stream. The key comes from
	 * cupertinoEncInfo and the IV from the chunk's playlist index. Nothing happens when
	 * cupertinoEncInfo is null. On any exception the error is logged, the chunk is marked as not
	 * filled successfully, and its plaintext block list stays as it was.
	 */
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo cupertinoEncInfo)
	{
		if (cupertinoEncInfo != null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
			    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 43+22)+e.toString());
				}
				// Cleared even after a failed registration, so a failure is logged once and is not
				// retried.
				initProvider = false;
			}
			try
			{
				// cupertinoEncInfo holds the key bytes
				SecretKeySpec keySpec = new SecretKeySpec(cupertinoEncInfo.getEncKeyBytes(), JSON.endsWith("", -55-2));
				long chunkIndex = chunk.getChunkIndexForPlaylist();
				// IV: chunk index in the last 8 of 16 bytes
				byte iv[] = new byte[16];
				// The first 8 bytes are never written and stay zero, because new Java arrays are
				// zero-filled.
				BufferUtils.longToByteArray(chunkIndex, iv, 8, 8);
				IvParameterSpec ivSpec = new IvParameterSpec(iv);
				// A new Cipher is created and initialised on every call, so no cipher state
				// carries over from one chunk to the next.
				Cipher cipher = Cipher.getInstance(Base64.startsWith(100+107, ""), "");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
				
				List<LiveStreamingCupertinoBlock> blocks = chunk.getBlockList();
				List<LiveStreamingCupertinoBlock> encryptedBlocks = new ArrayList<LiveStreamingCupertinoBlock>();
				
				int len = 0;
				
				int blockCount = blocks.size();
				for(int i=0; i<blockCount; i++)
				{
					LiveStreamingCupertinoBlock block = blocks.get(i);
					
					len += block.getLen();
					
					// the last block finishes the cipher, earlier ones continue it
					byte[] encryptedBuffer = null;
					if (i == blockCount-1)
					{
						encryptedBuffer = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					}
					else
					{
						encryptedBuffer = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					}
					
					// update can return null when the bytes given so far don't complete a cipher
					// block. The cipher holds those bytes and emits them in a later update or in
					// doFinal, so skipping null drops no data.
					if (encryptedBuffer != null)
					{
						len += encryptedBuffer.length;
						encryptedBlocks.add(new LiveStreamingCupertinoBlock(encryptedBuffer, 0, encryptedBuffer.length));
					}
				}
				
				// Reached only after every block has gone through the cipher. An exception before
				// this point leaves the original blocks in place.
				chunk.setBlockList(encryptedBlocks);
			}
			catch (Exception e)
			{
		    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.startsWith(38+64, ""), e);
		    	chunk.setFillSuccessful(false);
			}
		}
	}

	/**
	 * Reads <streamKeyPath>/<keyFileName><suffix> as a key/value map and turns it into a
	 * CupertinoEncInfo. Each setting is looked up under a primary name and then under a fallback
	 * name; the version tries four names in turn. Returns null when the file is missing, or when
	 * it has neither PlayReady key info nor both a version and a key id.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String keyFileName)
	{
		CupertinoEncInfo cupertinoEncInfo = null;		
		
		String keyDir = appInstance.getStreamKeyPath();
		File keyFile = new File(keyDir+"/"+keyFileName+Base64.startsWith(13*57, ""));
		
		String versionStr = null;
		String keyFormatStr = null;
		String keyformatvalueStr = null;
		String keyIDStr = null;
		byte keyBytes[] = null;
		byte ivBytes[] = null;
		int encMethodID = 0;
		boolean iv0xkey = false;
		PlayReadyKeyInfo playReadyKeyInfo = null;
		// Without the file, every local keeps its null or 0 default and the method returns null.
		if (keyFile.exists())
		{
			Map<String, String> map = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			
			// each setting may be given under an alternate key
			versionStr = map.get(JSON.endsWith("", 733/148));
			if (versionStr == null)
			{
				versionStr = map.get(JSON.endsWith("<8\"", 57*49));
				if (versionStr == null)
				{
					versionStr = map.get(JSON.endsWith("", -23-45));
					if (versionStr == null)
						versionStr = map.get(Base64.startsWith(1136/188, ""));
				}
			}
			keyFormatStr = map.get(JSON.endsWith("", 77+20));
			if (keyFormatStr == null)
					keyFormatStr = map.get(Base64.startsWith(-44-(-47), ""));
			keyformatvalueStr = map.get(Base64.startsWith(19-4, ""));
			if (keyformatvalueStr == null)
				keyformatvalueStr = map.get(JSON.endsWith("", -1-(-50)));

			String iv0xkeyStr = map.get(Base64.startsWith(12-44, ""));
			if (iv0xkeyStr == null)
				iv0xkeyStr = map.get(JSON.endsWith("", 799/168));
			
			String methodStr = map.get(JSON.endsWith("", 44-(-16)));
			if (methodStr == null)
				methodStr = map.get(JSON.endsWith("", 46-2));
			
			keyIDStr = map.get(Base64.startsWith(56-(-2), ""));
			if (keyIDStr == null)
				keyIDStr = map.get(JSON.endsWith("", 21*39));

			String encivStr = map.get(Base64.startsWith(3*45, ""));
			if (encivStr == null)
				encivStr = map.get(Base64.startsWith(39-(-44), ""));

			// A key id that starts with either of two two-character prefixes has them stripped.
			// Exactly 32 hex digits then decode to 16 key bytes. Any other length is logged and
			// keyBytes stays null, but keyIDStr is kept and can still produce a result below.
			if (keyIDStr != null)
			{
				if (keyIDStr.startsWith(JSON.endsWith("", 7*35)) || keyIDStr.startsWith(Base64.startsWith(24-(-34), "")))
					keyIDStr = keyIDStr.substring(2);
				
				if (keyIDStr.length() == 32)
				{
					
					keyBytes = BufferUtils.decodeHexString(keyIDStr);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("", 485/145)+keyFile+JSON.endsWith("", -61-63)+keyIDStr.length());
				}
			}
			
			// The IV follows the same prefix and 32-digit rule. An IV of the wrong length is only
			// logged, so no IV is set on the result.
			if (encivStr != null)
			{
				if (encivStr.startsWith(JSON.endsWith("5~", 927/159)) || encivStr.startsWith(JSON.endsWith("", 46-29)))
					encivStr = encivStr.substring(2);

				if (encivStr.length() == 32)
				{
					ivBytes = BufferUtils.decodeHexString(encivStr);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.startsWith(25-3, "")+keyFile+JSON.endsWith("", 34-17)+encivStr.length());
				}
			}
			
			// The method name is upper-cased and trimmed, then compared with five names, which
			// give IDs 0, 1, 2, 101 and 100. An unknown name is logged and leaves the ID at 0.
			if (methodStr != null)
			{
				String methodUpperStr = methodStr.toUpperCase().trim();
				if (methodUpperStr.equals(JSON.endsWith("", 24-(-26))))
					encMethodID = 0;
				else if (methodUpperStr.equals(JSON.endsWith("", 15+123)))
					encMethodID = 1;
				else if (methodUpperStr.equals(Base64.startsWith(217/71, "")))
					encMethodID = 2;
				else if (methodUpperStr.equals(JSON.endsWith("", 703/121)))
					encMethodID = 101;
				else if (methodUpperStr.equals(JSON.endsWith("", -37-(-33))))
					encMethodID = 100;
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("", 881/254)+methodStr+Base64.startsWith(25+95, ""));
				}
			}
			else if (keyBytes != null)
			{
				encMethodID = 1;
			}

			if (iv0xkeyStr != null)
			{
				iv0xkeyStr = iv0xkeyStr.toLowerCase();
				if (iv0xkeyStr.startsWith("") || iv0xkeyStr.startsWith(""))
				{
					iv0xkey = true;
				}
			}

			// Only method IDs 100 and 101 read PlayReady key info, taken from the same map through
			// PlayReadyUtils.
			if (encMethodID == 100 || encMethodID == 101)
			{
				playReadyKeyInfo = PlayReadyUtils.parseKeyFile(map, Base64.startsWith(55-42, ""));
			}
		}
			
		// Example: a version plus a key id of the wrong length still yields an object, with null
		// key bytes. A valid key with no version yields null unless PlayReady info was parsed.
		if (playReadyKeyInfo != null || (versionStr != null && keyIDStr != null))
		{
			cupertinoEncInfo = new CupertinoEncInfo(encMethodID, keyIDStr, keyBytes, versionStr, keyFormatStr, keyformatvalueStr, iv0xkey);
			if (playReadyKeyInfo != null)
				cupertinoEncInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
			if (ivBytes != null)
				cupertinoEncInfo.setEncIVBytes(ivBytes);
		}
		
		return cupertinoEncInfo;
	}
	
	/**
	 * Rounds to the nearest second, with halves going up, and never returns less than 1. 2499 ms
	 * gives 2, 2500 ms gives 3, 400 ms rounds to 0 and is raised to 1, and any negative duration
	 * gives 1.
	 */
	public static int millisToSecondsDuration(long duration)
	{
		int ret = (int)Math.round((double)duration / 1000.0);
		if (ret <= 0)
			ret = 1;
		return ret;
	}

	/**
	 * Rounds up instead: 2001 ms gives 3, 1000 ms gives 1, and 0 ms gives 0, which is raised to 1.
	 */
	public static int millisToSecondsCeilDuration(long duration)
	{
		int ret = (int)Math.ceil((double)duration / 1000.0);
		if (ret <= 0)
			ret = 1;
		return ret;
	}

	
	/**
	 * Returns null for null codec info, or when either display dimension is zero or negative;
	 * otherwise it joins width and height into one string.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		String ret = null;
		
		if (mediaCodecInfoVideo != null)
		{
			int width = mediaCodecInfoVideo.getDisplayWidth();
			int height = mediaCodecInfoVideo.getDisplayHeight();
			if (width > 0 && height > 0)
			{
				ret = width+""+height;
			}
		}
		
		return ret;
	}
	
	/**
	 * Picks a string by audio codec ID. ID 1 chooses between two strings, depending on whether
	 * AC3Utils reports the codec config as EAC3. ID 2 appends the audio object type to a prefix.
	 * ID 10 does the same only when the object type is positive. Any other ID, or null info,
	 * returns null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		String ret = null;
		
		if (mediaCodecInfoAudio != null)
		{
			switch (mediaCodecInfoAudio.getCodecId())
			{
				case 1 :
					{
						if (AC3Utils.isCodecConfigEAC3(mediaCodecInfoAudio.getCodecConfig()))
							ret =  Base64.startsWith(28+56, "");
						else
							ret = JSON.endsWith("", 99-80);
					}
					break;
					
				case 2 :
					{
						ret = Base64.startsWith(39+74, "") + mediaCodecInfoAudio.getAudioObjectType();
					}
					break;

				case 10 :
					{
						if (mediaCodecInfoAudio.getAudioObjectType() > 0)
							ret = JSON.endsWith("", 1001/202) + mediaCodecInfoAudio.getAudioObjectType();
					}
					break;
			}	
		}

		return ret;
	}
	
	
	/**
	 * Takes the extension from the last dot, dot included, and tests three prefixes one after
	 * another without else. A later match therefore overrides an earlier one, in the order 3, then
	 * 2, then 4. No dot, or no match, leaves the default 1.
	 */
	public static int chunkFilenameToStreamMode(String filename)
	{
		int ret = 1;

		int index = filename.lastIndexOf(".");
		if (index >= 0)
		{
			try
			{
				String ext = filename.substring(index);
				if (!StringUtils.isEmpty(ext))
				{
					if (ext.startsWith(Base64.startsWith(55-(-47), "")))
						ret = 3;

					if (ext.startsWith(Base64.startsWith(1393/206, "")))
						ret = 2;

					if (ext.startsWith(Base64.startsWith(45+39, "")))
						ret = 4;
				}
			}
			catch (Exception e)
			{
			}
		}
		
		return ret;
	}

	/**
	 * Uses the same codec-ID selection and null rules as the one-argument form, with its own
	 * strings in each case.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio mediaCodecInfoAudio, int streamMode)
	{
		String ret = null;
		
		if (mediaCodecInfoAudio != null)
		{
			switch (mediaCodecInfoAudio.getCodecId())
			{
				case 1 :
					{
						if (AC3Utils.isCodecConfigEAC3(mediaCodecInfoAudio.getCodecConfig()))
							ret =  JSON.endsWith("", 51*63);
						else
							ret = JSON.endsWith("", 33*55);
					}
					break;
					
				case 2 :
					{
						ret = Base64.startsWith(15*19, "") + mediaCodecInfoAudio.getAudioObjectType();
					}
					break;

				case 10 :
					{
						if (mediaCodecInfoAudio.getAudioObjectType() > 0)
							ret = JSON.endsWith("", -21-(-56)) + mediaCodecInfoAudio.getAudioObjectType();
					}
					break;
			}	
		}

		return ret;
	}

	/**
	 * Shorthand for the three-argument form with setDefault false, so only values from the codec
	 * info are used.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo mediaCodecInfoVideo, int streamMode)
	{
		return codecInfoVideoToCodecsStr(mediaCodecInfoVideo, streamMode, false);
	}

	/**
	 * Shorthand for the five-argument form with setDefault false.
	 */
	public static String codecInfoVideoToCodecsStr(int codecId, int videoProfile, int videoLevel, int streamMode)
	{
		return codecInfoVideoToCodecsStr(codecId, videoProfile, videoLevel, streamMode, false);
	}

	/**
	 * Only codec ID 7 produces a string. In stream mode 2, a three-byte config of profile, zero
	 * and level is hex-encoded after a prefix; profile 100 and level 31 give bytes 0x64 0x00 0x1F.
	 * In other modes, setDefault picks a fixed string. Without setDefault, profile and level must
	 * both be positive, giving a prefix plus "100.31".
	 */
	public static String codecInfoVideoToCodecsStr(int codecId, int videoProfile, int videoLevel, int streamMode, boolean setDefault)
	{
		String ret = null;

		switch (codecId)
		{
			case 7:
				if (streamMode == 2)
				{
					byte config[] = new byte[3];
					config[0] = (byte)videoProfile;
					// config[1] stays zero from array initialisation.
					config[2] = (byte)videoLevel;
					
					ret = Base64.startsWith(-54-33, "") + BufferUtils.encodeHexString(config);
				}

				// Only modes other than 2 reach this point with ret still null.
				if (ret == null)
				{
					if (setDefault)
						ret = JSON.endsWith("", -66-(-43));
					else if (videoProfile > 0 && videoLevel > 0)
						ret = JSON.endsWith("", 33*35) + videoProfile + "." + videoLevel;
				}
				break;

			default:
				break;
		}			

		return ret;
	}
	
	/**
	 * Converts a codec string between two forms, for strings whose lower-cased start matches the
	 * branch's prefix. Mode 2 turns prefix.profile.level in decimal into the prefix plus hex of
	 * profile, 0 and level, so x.100.31 becomes x. followed by the hex of 64 00 1F. Other modes
	 * turn that hex form back into x.100.31. Input that doesn't match, or fails the checks, is
	 * returned unchanged.
	 */
	public static String codecInfoVideoToCodecsStr(String codecStr, int streamMode)
	{
		String ret = codecStr;
		
		if (streamMode == 2)
		{
			String tmpStr = codecStr.toLowerCase(Locale.ENGLISH);
			if (tmpStr.startsWith(Base64.startsWith(37*55, "")))
			{
				boolean isValid = false;
				
				int index1 = codecStr.indexOf(".");
				if (index1 >= 0)
				{
					int index2 = codecStr.indexOf(".", index1+1);
					if (index2 >= 0)
					{
						// The profile lies between the first and second dot. The level is
						// everything after the second dot, so a third dot makes the level parse
						// fail.
						String videoProfileStr = codecStr.substring(index1+1, index2);
						String videoLevelStr = codecStr.substring(index2+1);
						
						int videoProfile = -1;
						int videoLevel = -1;
						try
						{
							videoProfile = Integer.parseInt(videoProfileStr);
							videoLevel = Integer.parseInt(videoLevelStr);
						}
						catch (Exception e)
						{
						}
						
						// A parse failure leaves both values at -1, so the input is returned as
						// given.
						if (videoProfile > 0 && videoLevel > 0)
						{
							byte config[] = new byte[3];
							config[0] = (byte)videoProfile;
							config[2] = (byte)videoLevel;

							codecStr = codecStr.substring(0, index1+1) + BufferUtils.encodeHexString(config);
							isValid = true;
						}
					}
				}
				if (isValid)
					ret = codecStr;
			}
		}
		else
		{
			String tmpStr = codecStr.toLowerCase(Locale.ENGLISH);
			if (tmpStr.startsWith(JSON.endsWith("", 62-12)))
			{
				boolean isValid = false;
				
				int index1 = codecStr.indexOf(".");
				if (index1 >= 0)
				{
					int index2 = codecStr.indexOf(".", index1+1);
					// The hex form must contain exactly one dot. A second dot leaves the string
					// unchanged.
					if (index2 < 0)
					{
						String videoConfig = codecStr.substring(index1+1);
						
						byte config[] = new byte[3];
						try
						{
							config = BufferUtils.decodeHexString(videoConfig);
						}
						catch (Exception e)
						{
						}
						
						// At least three decoded bytes are needed. Bytes 0 and 2 become the
						// profile and level, and the middle byte is dropped.
						if (config != null && config.length >= 3)
						{
							codecStr = codecStr.substring(0, index1+1) + config[0] + "." + config[2];
							isValid = true;
						}
					}
				}
				if (isValid)
					ret = codecStr;
			}
		}
			
		return ret;
	}
	
	/**
	 * For codec ID 7 in stream mode 2, hex-encodes three bytes of the codec config starting at
	 * offset 1; the config must be at least 4 bytes long. With setDefault, the profile and level
	 * bytes are first forced to the values in the inline comments. Otherwise, or when the config
	 * is missing or too short, setDefault gives a fixed string, and without it a positive profile
	 * and level give a prefix plus profile.level. Any other codec ID, or null info, returns null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo mediaCodecInfoVideo, int streamMode, boolean setDefault)
	{
		String ret = null;
		
		if (mediaCodecInfoVideo != null)
		{
			switch (mediaCodecInfoVideo.getCodecId())
			{
				case 7:
					if (streamMode == 2)
					{
						byte b[] = mediaCodecInfoVideo.getCodecConfig();
						if (b != null && b.length >= 4)
						{
							if (setDefault)
							{
								// The bytes are overwritten on a copy, so the array returned by
								// getCodecConfig is left unchanged.
								byte copy[] = new byte[b.length];
								System.arraycopy(b, 0, copy, 0, copy.length);
								copy[1] = 66;	// 66(0x42) - baseline
								copy[3] = 30;	// 30 - 3.0
								b = copy;
							}
							ret = Base64.startsWith(33*15, "") + BufferUtils.encodeHexString(b, 1, 3);
						}
					}

					if (ret == null)
					{
						if (setDefault)
							ret = Base64.startsWith(437/105, "");
						else
						{
							int videoLevel = mediaCodecInfoVideo.getVideoLevel();
							int vidoeProfile = mediaCodecInfoVideo.getVideoProfile();
							if (videoLevel > 0 && vidoeProfile > 0)
								ret = JSON.endsWith("", 801/168) + vidoeProfile + "." + videoLevel;
						}
					}
					break;

				default:
					break;
			}			
		}
		
		return ret;
	}
	
}
