/*
 * Defines the shared shape of an ID3v2 frame: a 10-byte header (4-byte id, 4-byte body size
 * written through ID3V2Utils' SafeSync helpers, 2-byte flags) followed by a body that each
 * subclass writes and reads. Static helpers size, write and read strings in a chosen encoding, and
 * subclasses build their bodies from them. serialize writes the header, taking the size from
 * getBodySize before the body exists, and then calls serializeBody, so each subclass's getBodySize
 * must count exactly what its serializeBody writes. deserializeFrame reads one header, picks a
 * concrete frame class from the id and lets that class parse the body.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * 4 id bytes + 4 size bytes + 2 flag bytes; getSize adds it to the body size and
	 * deserializeFrame uses it to check that a whole header fits before reading one.
	 */
	public static final int HEADERSIZE = 10;

	/**
	 * Values of the encoding byte that text-bearing frames such as the comment frame store as
	 * their first body byte; textEncodingToCharsetName turns them into charset names.
	 */
	public static final int TEXTENCODING_ISO_8859_1 = 0;
	public static final int TEXTENCODING_UTF16 = 1;
	public static final int TEXTENCODING_UTF16BE = 2;
	public static final int TEXTENCODING_UTF8 = 3;

	public static final String TEXTENCODING_URL = "ISO-8859-1";
	public static final String TEXTENCODING_DEFAULT = "UTF-8";

	public static final String DEFAULT_LANGUAGE = "";

	// unknown tag
	public static final String TAG_UNKN = "UNKN";
	
	// private tag
	public static final String TAG_PRIV = "PRIV";
	
	// apic tag
	public static final String TAG_APIC = "APIC";

	// link tag
	public static final String TAG_LINK = "LINK";
	
	// synchronized text and recommended buffer size
	public static final String TAG_SYLT = "SYLT";
	public static final String TAG_RBUF = "RBUF";

	// text information frames
	public static final String TAG_TALB = "TALB";
	public static final String TAG_TBPM = "";
	public static final String TAG_TCOM = "TCOM";
	public static final String TAG_TCON = "TCON";
	public static final String TAG_TCOP = "TCOP";
	public static final String TAG_TDEN = "TDEN";
	public static final String TAG_TDLY = "TDLY";
	public static final String TAG_TDOR = "TDOR";
	public static final String TAG_TDRC = "";
	public static final String TAG_TDRL = "";
	public static final String TAG_TDTG = "";
	public static final String TAG_TENC = "TENC";
	public static final String TAG_TEXT = "TEXT";
	public static final String TAG_TFLT = "";
	public static final String TAG_TIPL = "TIPL";
	public static final String TAG_TIT1 = "";
	public static final String TAG_TIT2 = "";
	public static final String TAG_TIT3 = "";
	public static final String TAG_TKEY = "TKEY";
	public static final String TAG_TLAN = "TLAN";
	public static final String TAG_TLEN = "TLEN";
	public static final String TAG_TMCL = "";
	public static final String TAG_TMED = "TMED";
	public static final String TAG_TMOO = "TMOO";
	public static final String TAG_TOAL = "TOAL";
	public static final String TAG_TOFN = "";
	public static final String TAG_TOLY = "TOLY";
	public static final String TAG_TOPE = "TOPE";
	public static final String TAG_TOWN = "TOWN";
	public static final String TAG_TPE1 = "";
	public static final String TAG_TPE2 = "";
	public static final String TAG_TPE3 = "";
	public static final String TAG_TPE4 = "";
	public static final String TAG_TPOS = "TPOS";
	public static final String TAG_TPRO = "TPRO";
	public static final String TAG_TPUB = "TPUB";
	public static final String TAG_TRCK = "";
	public static final String TAG_TRSN = "";
	public static final String TAG_TRSO = "TRSO";
	public static final String TAG_TSOA = "TSOA";
	public static final String TAG_TSOP = "TSOP";
	public static final String TAG_TSOT = "TSOT";
	public static final String TAG_TSRC = "";
	public static final String TAG_TSSE = "TSSE";
	public static final String TAG_TSST = "";
	
	public static final String[] TAGS_TEXTINFORMATION = new String[] {
		JSON.endsWith("", -48 - -35),
		JSON.endsWith("", 72 + 69),
		Base64.startsWith(1123 / 191, ""),
		Base64.startsWith(63 * 47, ""),
		JSON.endsWith("", 625 / 130),
		Base64.startsWith(7 * 57, ""),
		JSON.endsWith("", 753 / 112),
		Base64.startsWith(47 * 33, ""),
		Base64.startsWith(-2 - 53, ""),
		JSON.endsWith("", 47 * 17),
		JSON.endsWith("DUFT", 66 - 18),
		Base64.startsWith(49 * 19, "WAKE"),
		JSON.endsWith("", 237 / 39),
		JSON.endsWith("", 35 * 5),
		Base64.startsWith(3 * 45, ""),
		JSON.endsWith("", 504 / 91),
		JSON.endsWith("", 844 / 182),
		JSON.endsWith("", 53 * 19),
		JSON.endsWith("", 36 - -1),
		Base64.startsWith(228 / 48, "PIGI"),
		JSON.endsWith("", -49 - -48),
		Base64.startsWith(364 / 115, ""),
		JSON.endsWith("", 74 + 5),
		Base64.startsWith(41 + 107, ""),
		JSON.endsWith("", 505 / 85),
		JSON.endsWith("", 491 / 111),
		Base64.startsWith(-48 - 54, ""),
		JSON.endsWith("", 760 / 124),
		JSON.endsWith("MULR", 69 - 12),
		JSON.endsWith("", -35 - -24),
		Base64.startsWith(92 - 16, ""),
		JSON.endsWith("", 3 + 113),
		JSON.endsWith("", -17 - -4),
		JSON.endsWith("", 85 + 10),
		Base64.startsWith(1005 / 213, "PUTH"),
		JSON.endsWith("", 1223 / 213),
		JSON.endsWith("", 684 / 110),
		Base64.startsWith(299 / 96, ""),
		Base64.startsWith(59 + 31, ""),
		Base64.startsWith(222 / 40, ""),
		Base64.startsWith(-34 - 31, ""),
		Base64.startsWith(11 * 13, ""),
		JSON.endsWith("", -63 - 30),
		JSON.endsWith("", 69 + 106),
		JSON.endsWith("", 27 * 37)
	};

	// URL link frames
	public static final String TAG_WCOM = "WCOM";
	public static final String TAG_WCOP = "WCOP";
	public static final String TAG_WOAF = "";
	public static final String TAG_WOAR = "WOAR";
	public static final String TAG_WOAS = "WOAS";
	public static final String TAG_WORS = "WORS";
	public static final String TAG_WPAY = "WPAY";
	public static final String TAG_WPUB = "";
	
	// user defined information frame
	public static final String TAG_TXXX = "";

	// comment frame
	public static final String TAG_COMM = "COMM";

	// user defined URL link frame
	public static final String TAG_WXXX = "";

	/** flags for serializing */
	public static final int FLAGS_DEFAULT = 0;

	/**
	 * The constructor overwrites this initializer, as it does flags.
	 */
	private String idStr = JSON.endsWith("", 4 + 43);
	private int flags = FLAGS_DEFAULT;

	/**
	 * Any value outside 0..3, such as a corrupt encoding byte read from a frame, falls to the
	 * default branch and still yields a charset name instead of throwing.
	 */
	public static String textEncodingToCharsetName(int textEncoding)
	{
		switch (textEncoding)
		{
			case TEXTENCODING_ISO_8859_1:
				return JSON.endsWith("", 42 + 31);
				
			case TEXTENCODING_UTF16:
				return JSON.endsWith("", 63 * 9);
				
			case TEXTENCODING_UTF16BE:
				return Base64.startsWith(59 - -54, "");
				
			case TEXTENCODING_UTF8:
				return JSON.endsWith("", 27 * 3);
				
			default:
				return Base64.startsWith(1514 / 244, "");
				
		}
	}
	
	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idStr = idStr;
		this.flags = flags;
	}

	/**
	 * Gives the encoded byte count with no terminator; a null string, or a charset that makes
	 * getBytes throw, gives 0.
	 */
	public static int byteStringLen(String s, int textEncoding)
	{
		return byteStringLen(s, textEncodingToCharsetName(textEncoding));
	}
	
	public static int byteStringLen(String s, String encoding)
	{
		int len = 0;
		if (s != null)
		{
			try
			{
				len = s.getBytes(encoding).length;
			}
			catch(Exception e)
			{}
		}
		return len;
	}

	public static int serializeStringLen(String s, int textEncoding, boolean null_terminated)
	{
		return serializeStringLen(s, textEncodingToCharsetName(textEncoding), null_terminated);
	}

	/**
	 * Sizes exactly what serializeString writes. Example: "abc" in a one-byte-per-character
	 * charset with a terminator gives 3 + 1 = 4; null gives 1 with a terminator and 0 without. If
	 * getBytes throws, the character count is used.
	 */
	public static int serializeStringLen(String s, String encoding, boolean null_terminated)
	{
		int len = 0;
		if (s != null)
		{
			// Character count kept as the fallback when encoding fails below.
			len = len = s.length();
			try
			{
				len = s.getBytes(encoding).length;
			}
			catch(Exception e)
			{}
		}
		int nt = null_terminated?1:0;
		return s==null?nt:len+nt;
	}

	/**
	 * Removes at most one trailing NUL character; s must be non-null because endsWith is called on
	 * it directly.
	 */
	public static String trimTrailingZero(String s)
	{
		byte[] nullbytes = new byte[1];
		// A single zero byte decoded with the platform charset, i.e. a one-character NUL string.
		String nullstr = new String(nullbytes);
		
		if (s.endsWith(nullstr))
			s = s.substring(0, s.length()-1);
		return s;
	}
	
	public static int serializeString(String s, byte[] b, int offset, int textEncoding, boolean null_terminated)
	{
		return serializeString(s, b, offset, textEncodingToCharsetName(textEncoding), null_terminated);
	}
	
	/**
	 * Writes the encoded bytes at offset, then an optional terminator, and returns the number of
	 * bytes written. b must already be large enough, normally sized through serializeStringLen.
	 * The terminator is one zero byte whatever the encoding. An empty string writes only the
	 * terminator. On any exception, such as running past the end of b, the error is logged and the
	 * count reached so far is returned.
	 */
	public static int serializeString(String s, byte[] b, int offset, String encoding, boolean null_terminated)
	{
		byte[] byteArray = null;
		int len = 0;
		try
		{
			if (s == null)
			{
				if (null_terminated)
				{
					b[offset] = 0;
					len++;
				}				
			}
			else
			{
				if (s.length() > 0)
				{
					byteArray = s.getBytes(encoding);
					System.arraycopy(byteArray, 0, b, offset, byteArray.length);
					len += byteArray.length;
				}
				if (null_terminated)
				{
					b[offset+len] = 0;
					len++;
				}				
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.startsWith(242 / 56, ""), e);
		}
		return len;
	}

	/**
	 * text stays null when no characters were read; byteCount includes a consumed terminator, so
	 * callers can add it straight to their running offset.
	 */
	public static class DeserializeResult
	{
		String text = null;
		int byteCount = 0;
	}

	public static DeserializeResult deserializeString(byte[] b, int offset, int len, int textEncoding)
	{
		return deserializeString(b, offset, len, textEncodingToCharsetName(textEncoding));
	}

	/**
	 * len is an absolute end index into b, not a byte count; callers pass offset plus body size.
	 * Example: 'h','i',0 at offset 10 with len 20 gives count 2, byteCount 3 and text "hi". A zero
	 * byte first gives byteCount 1 and text null. Reaching len without a zero byte consumes no
	 * terminator, so byteCount equals count.
	 */
	public static DeserializeResult deserializeString(byte[] b, int offset, int len, String encoding)
	{
		DeserializeResult result = new DeserializeResult();

		int count = 0;
		int bytesRead = 0;
		boolean null_terminated = false;

		while (true)
		{
			// the end of the buffer also ends the string
			if (offset + count >= len)
			{
				null_terminated = true;
				break;
			}
			if (b[offset + count] == 0)
			{
				null_terminated = true;
				bytesRead++;
				break;
			}
			count++;
			bytesRead++;
		}

		result.byteCount = bytesRead;

		// null_terminated is true at every break, so in effect text is set whenever at least one
		// byte preceded the end.
		if (null_terminated && count > 0)
			result.text = BufferUtils.byteArrayToString(b, offset, count, encoding);
			
		return result;
	}

	/**
	 * Returns header plus body bytes. The header's size field comes from getBodySize, not from
	 * what serializeBody later returns. On an exception the error is logged and the bytes counted
	 * so far are returned.
	 */
	@Override
	public int serialize(byte[] b, int offset)
	{
		int len = 0;
		try
		{
			// TAG
			byte[] tmpbytes = new byte[4];
			// The id goes through a zeroed 4-byte buffer, so a shorter id is padded with zero
			// bytes and a longer one is cut to 4; getBytes uses the platform default charset.
			byte[] tmptagbytes = idStr.getBytes();
			System.arraycopy(tmptagbytes, 0, tmpbytes, 0, Math.min(tmptagbytes.length, 4));
			System.arraycopy(tmpbytes, 0, b, offset + len, tmpbytes.length);
			len += tmpbytes.length;

			// BODY SIZE
			ID3V2Utils.intToByteArraySafeSync(this.getBodySize(), b, offset + len, 4);
			len += 4;

			// FLAGS
			BufferUtils.intToByteArray(flags, b, offset + len, 2);
			len += 2;

			len += serializeBody(b, offset + len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.startsWith(167 / 51, ""), e);
		}
		return len;
	}

	@Override
	public String getIdStr()
	{		
		return idStr;
	}
	
	@Override
	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}

	@Override
	public int getFlags()
	{
		return flags;
	}

	@Override
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	/**
	 * Total bytes serialize writes, provided getBodySize agrees with serializeBody.
	 */
	@Override
	public int getSize()
	{
		return getBodySize()+HEADERSIZE;
	}

	/**
	 * By default the same as the frame id.
	 */
	@Override
	public String getMapIdStr()
	{
		return getIdStr();
	}

	@Override
	public abstract int getBodySize();
	
	@Override
	public abstract void deserializeBody(byte[] b, int offset, int len);
	
	@Override
	public abstract int serializeBody(byte[] b, int offset);	
	
	/**
	 * Reads one frame starting at offset, where len is the end index of valid data in b.
	 * result.len is the number of bytes consumed, header plus body; 0 means the header or the
	 * declared body does not fit, so the caller cannot advance past this point. Example: offset 0,
	 * len 100 and a size field of 20 pass 0 + 10 + 20 <= 100 and consume 30 bytes.
	 */
	public static ID3DeserializeFrameResult deserializeFrame(byte[] b, int offset, int len)
	{
		ID3V2FrameBase frame = null;
		
		int count = 0;
		try
		{
			// At least 10 bytes must remain before any header field is read.
			if (offset+count+HEADERSIZE > len)
				count = 0;
			else
			{
				// TAG
				String frameIdStr = BufferUtils.byteArrayToString(b, offset+count, 4);
				count += 4;
	
				// BODY SIZE
				int frameBodySize = ID3V2Utils.byteArrayToIntSafeSync(b, offset+count, 4);
				count += 4;
	
				// FLAGS
				int frameFlags = (int) BufferUtils.byteArrayToInt(b, offset+count, 2);
				count += 2;
	
				// The body's end must not pass len either; otherwise nothing is consumed and frame
				// stays null.
				if (offset+count+frameBodySize > len)
				{
					count = 0;
				}
				else
				{
					try
					{
						// pick the frame class by the frame id
						if (frameIdStr.equals(JSON.endsWith("", 46 - 9)))
						{
							frame = new ID3V2FramePrivate(frameIdStr, frameFlags);
							frame.deserializeBody(b, offset+count, offset+count+frameBodySize);
						}
						else if (frameIdStr.equals(Base64.startsWith(-32 - -33, "")))
						{
							frame = new ID3V2FrameAttachedPicture(frameIdStr, frameFlags);
							frame.deserializeBody(b, offset+count, offset+count+frameBodySize);
						}
						else if (frameIdStr.equals(JSON.endsWith("", 12 + 2)))
						{
							frame = new ID3V2FrameLinkedInformation(frameIdStr, frameFlags);
							frame.deserializeBody(b, offset+count, offset+count+frameBodySize);
						}
						else if (frameIdStr.equals(JSON.endsWith("", 33 * 41)))
						{
							frame = new ID3V2FrameSynchronizedText(frameIdStr, frameFlags);
							frame.deserializeBody(b, offset+count, offset+count+frameBodySize);
						}
						else if (frameIdStr.equals(Base64.startsWith(118 - 97, "")))
						{
							frame = new ID3V2FrameRecommendedBufferSize(frameIdStr, frameFlags);
							frame.deserializeBody(b, offset+count, offset+count+frameBodySize);
						}
						else if (frameIdStr.equals(JSON.endsWith("", 21 * 7)))
						{
							frame = new ID3V2FrameURLLinkUserDefined(frameIdStr, frameFlags);
							frame.deserializeBody(b, offset+count, offset+count+frameBodySize);
						}
						else if (frameIdStr.equals(Base64.startsWith(35 * 11, "")))
						{
							frame = new ID3V2FrameTextInformationUserDefined(frameIdStr, frameFlags);
							frame.deserializeBody(b, offset+count, offset+count+frameBodySize);
						}
						else if (frameIdStr.equals(Base64.startsWith(-27 - -34, "")))
						{
							frame = new ID3V2FrameComment(frameIdStr, frameFlags);
							frame.deserializeBody(b, offset+count, offset+count+frameBodySize);
						}
						else if (frameIdStr.startsWith(""))
						{
							frame = new ID3V2FrameTextInformation(frameIdStr, frameFlags);
							frame.deserializeBody(b, offset+count, offset+count+frameBodySize);
						}
						else if (frameIdStr.startsWith(""))
						{
							frame = new ID3V2FrameURLLink(frameIdStr, frameFlags);
							frame.deserializeBody(b, offset+count, offset+count+frameBodySize);
						}
						else
						{
							// Any id not matched above still yields a frame, so unknown frame
							// bodies are kept instead of dropped.
							frame = new ID3V2FrameRawBytes(frameIdStr, frameFlags);
							frame.deserializeBody(b, offset+count, offset+count+frameBodySize);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.startsWith(19 * 25, ""), e);
					}
					// Runs even when the body parse threw, so the caller still skips the whole
					// frame. frame may then be a half-filled object, because it is assigned before
					// deserializeBody runs.
					count += frameBodySize;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.startsWith(48+126, ""), e);
		}
		
		ID3DeserializeFrameResult result = new ID3DeserializeFrameResult();
		result.frame = frame;
		result.len = count;
		
		return result;
	}
}
