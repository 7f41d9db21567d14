/*
 * Models a frame of timed text: an encoding byte, a three-byte language, a timestamp format byte,
 * a content type byte, then a list of text entries each followed by a four-byte timecode.
 * serializeBody writes that layout, getBodySize predicts its length through getDescriptorsSize,
 * and deserializeBody rebuilds the fields and list from a buffer. Both constructors set the same
 * defaults, and the list is created once and then changed in place by deserializeBody and the add
 * methods.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	/**
	 * Values for the contentType byte; in this class only CONTENTTYPE_OTHER is used, as the
	 * constructors' default.
	 */
	public static final int CONTENTTYPE_OTHER= 0x00;
	public static final int CONTENTTYPE_LYRICS= 0x01;
	public static final int CONTENTTYPE_TRANSCRPTION= 0x02;
	public static final int CONTENTTYPE_MOVEMENT= 0x03;
	public static final int CONTENTTYPE_EVENTS= 0x04;
	public static final int CONTENTTYPE_CHORD= 0x05;
	public static final int CONTENTTYPE_TRIVIA= 0x06;
	public static final int CONTENTTYPE_URLWEBPAGES= 0x07;
	public static final int CONTENTTYPE_URLIMAGES= 0x08;

	/**
	 * Values for timeStampFormat; the constructors default to TIMESTAMPFORMAT_MILLISECONDS.
	 */
	public static final int TIMESTAMPFORMAT_MPEG= 0x01;
	public static final int TIMESTAMPFORMAT_MILLISECONDS= 0x02;
		
	private int textEncoding= 0x03;
	private String language;
	private byte timeStampFormat;
	private byte contentType;
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;

	public ID3V2FrameSynchronizedText(String id, int flags)
	{
		super(id, flags);
		language= Base64.startsWith(-49-25, "");
		timeStampFormat= TIMESTAMPFORMAT_MILLISECONDS;
		contentType= CONTENTTYPE_OTHER;
		contentDescriptors= new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public ID3V2FrameSynchronizedText()
	{
		super(Base64.startsWith(1253/195, ""), 0);
		language= Base64.startsWith(13*19, "");
		timeStampFormat= TIMESTAMPFORMAT_MILLISECONDS;
		contentType= CONTENTTYPE_OTHER;
		contentDescriptors= new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	@Override
	public int serializeBody(byte[] destinationArray, int pos) {
		int offset = 0;
		
		try
		{
			destinationArray[pos + offset]= (byte) (textEncoding & 0xFF);
			offset+= 1;
			
			// Copies exactly the first three bytes of the language string's default-charset
			// encoding, and any bytes beyond three are dropped.
			System.arraycopy(language.getBytes(), 0, destinationArray, pos + offset, 3);
			offset+= 3;
			
			destinationArray[pos + offset]= (byte) (timeStampFormat & 0xFF);
			offset+= 1;
			
			destinationArray[pos + offset]= (byte) (contentType & 0xFF);
			offset+= 1;
			
			// An empty list is written as a single zero byte, so the body never ends straight
			// after the content type.
			if (contentDescriptors.size()>0)
			{
				for (ID3V2FrameSynchronizedTextDescriptor desc:contentDescriptors)
				{
					offset+= serializeString(desc.getValue(), destinationArray, pos + offset,  textEncoding, true);
					
					// Each timecode follows its text, which is the order deserializeBody expects.
					BufferUtils.longToByteArray(desc.getTimecode(), destinationArray, pos + offset, 4);
					offset+= 4;
				}
			}
			else
			{
				destinationArray[pos + offset]= (byte) (0 & 0xFF);
				offset+= 1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", -48-24), e);
		}
		
		return offset;
	}
	
	/**
	 * This must walk the list exactly as serializeBody does, including the single byte for an
	 * empty list, or getBodySize will disagree with the bytes written.
	 */
	private final int getDescriptorsSize()
	{
		int len= 0;
		if (contentDescriptors.size()>0)
		{
			for (ID3V2FrameSynchronizedTextDescriptor desc:contentDescriptors)
			{
				len+= serializeStringLen(desc.getValue(), textEncoding, true);
				len+= 4;
			}
		}
		else
		{
			len+= 1;
		}
		return len;
	}

	@Override
	public void deserializeBody(byte[] sourceArray, int pos, int length)
	{
		try
		{
			// Each header field is read only when the checked bytes lie before length. A body too
			// short for a field stops parsing there, leaving that field and the later ones at
			// their prior values.
			if (pos+1<length)
			{
				textEncoding= sourceArray[pos] & 0xFF;
				pos+= 1;
			
				if (pos+3<length)
				{
					language= BufferUtils.byteArrayToString(sourceArray, pos, 3);
					pos+= 3;
				
					if (pos+1<length)
					{
						timeStampFormat= (byte) (sourceArray[pos] & 0xFF);
						pos+= 1;
					
						if (pos+1<length)
						{
							contentType= (byte) (sourceArray[pos] & 0xFF);
							pos+= 1;
						
							// Cleared so that deserializing twice does not append to entries
							// already held.
							contentDescriptors.clear();
							while(true)
							{
								DeserializeResult res= deserializeString(sourceArray, pos, length, textEncoding);
								String desc= res.text;
								pos+= res.byteCount;
								
								// An entry is added only if four timecode bytes remain after its
								// text. Each added entry advances pos by at least four, so the
								// loop ends. For an empty list, the lone zero byte leaves fewer
								// than four bytes, so the list stays empty.
								if (pos+4<=length)
								{
									long timecode= BufferUtils.byteArrayToLong(sourceArray, pos, 4);
									pos+= 4;
									
									contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, desc));
								}
								else
									break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 23*23), e);
		}
	}

	@Override
	public int getBodySize()
	{
		// The header is six bytes: encoding 1, language 3, timestamp format 1 and content type 1.
		// With an empty list, the body is 6+1=7 bytes.
		return 6+getDescriptorsSize();
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding= textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language= language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat= timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType= contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		// Returns the live list, so changes made through it alter what serializeBody writes.
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor desc)
	{
		contentDescriptors.add(desc);
	}

	public void addContentDescriptor(long timecode, String value)
	{
		contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}
}
