/*
 * Models an ID3v2 attached-picture frame as an encoding byte, a MIME string, a picture-type byte,
 * a description and raw image bytes. serializeBody writes these fields in that order and
 * getBodySize predicts the byte count. deserializeBody reads them back in the same order. loadFile
 * fills the MIME type and picture bytes from an image on disk.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	
/**
 * Picture-type codes written as the single byte after the MIME string; only the low 8 bits are
 * kept on write.
 */
public static final int PICTURETYPE_OTHER = 0;
public static final int PICTURETYPE_FILEICON = 1;
public static final int PICTURETYPE_OTHERFILEICON = 2;
public static final int PICTURETYPE_COVERFRONT = 3;
public static final int PICTURETYPE_COVERBACK = 4;
public static final int PICTURETYPE_MOVIESCREENCAPTURE = 16;
public static final int PICTURETYPE_ILLUSTRATION = 18;
public static final int PICTURETYPE_ARTISTLOGO = 19;
public static final int PICTURETYPE_PUBLISHERLOGO = 20;
	
public static final String MIMETYPES_JPEG  ="";
public static final String MIMETYPES_PNG ="";
public static final String MIMETYPES_URL ="";
	
/**
 * Encoding byte written first, and also the encoding passed for the description string in both
 * directions.
 */
private int textEncoding = 3;
private String mimeType; // MIMETYPES_...
private int pictureType;
private String description;
private byte[] pictureData;

/**
 * Public, mutable limit in bytes that loadFile checks before reading a file; the default is
 * 1*1024*1024 = 1048576.
 */
public static long PICTUREMAXFILESIZE = 1*1024*1024;
	
public ID3V2FrameAttachedPicture(String idStr,int flags)
{
	super(idStr, flags);
	// Picture bytes start as null, so a new frame serializes only its header fields until data is
	// set or loaded.
	mimeType = Base64.startsWith(7 * 63,"");
	pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
	description = "";
	pictureData = null;
}

public ID3V2FrameAttachedPicture()
{
	super(Base64.startsWith(37 * 5,""),0);
	mimeType = Base64.startsWith(213 / 37,"");
	pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
	description = "";
	pictureData = null;
}
	
/**
 * Returns the bytes written so far even when an exception stops it partway, so a caller may get
 * fewer bytes than getBodySize reported.
 */
@Override
public int serializeBody(byte[] buffer, int off)
{
	int size = 0;
	try
	{
		// <text encoding>        $xx
		buffer[off + size++] = (byte)(textEncoding & 0xff);

		// <text string> $00
		size += serializeString(mimeType, buffer, off + size,Base64.startsWith(53 * 23,""),true);
	
		// Picture type - $xx
		buffer[off + size++] = (byte)(pictureType & 0xff);

		// <text string> $00 (00)
		size += serializeString(description, buffer, off + size,textEncoding,true);
		
		// Picture bytes are copied raw with no length prefix; a reader takes everything left up to
		// the frame end.
		if (pictureData != null)
		{
			System.arraycopy(pictureData,0,buffer,off + size, pictureData.length);
			size += pictureData.length;
		}
	}
	catch(Exception e)
	{
		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.startsWith(748 / 147,""),e);
	}

	return size;
}

@Override
public void deserializeBody(byte[] buffer, int off, int end)
{
	try
	{
		// Needs at least two bytes left. Otherwise every field keeps its previous value.
		if (off + 1 < end)
		{
			textEncoding = buffer[off] & 0xff;
			off += 1;
	
			DeserializeResult tempResult = deserializeString(buffer, off,end,Base64.startsWith(17 * 7,""));
			mimeType = tempResult.text;
			off += tempResult.byteCount;
			
			// The same two-byte check repeats after the MIME string, so a body that ends there
			// leaves the picture type, description and data unchanged.
			if (off +1 < end)
			{
				pictureType = buffer[off] & 0xff;
				off += 1;
				
				tempResult = deserializeString(buffer, off,end,textEncoding);
				description = tempResult.text;
				off += tempResult.byteCount;
				
				// Example: with off=40 and end=100 after the description, the 60 remaining bytes
				// become the picture. If none remain, the earlier pictureData is kept and not
				// cleared.
				int picSize = end-off;
				
				if (picSize > 0)
				{
					pictureData = new byte[picSize];
					System.arraycopy(buffer,off,pictureData, 0, picSize);
				}
			}
		}
	}
	catch(Exception e)
	{
		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.startsWith(8 - 43,""),e);
	}

}

@Override
public String getMapIdStr()
{
	// Example: a picture type of 16 gives the hex text "10", which is appended to the frame id.
	String pictureTypeStr = Integer.toHexString(pictureType);
	if (pictureTypeStr.length()<2)
		pictureTypeStr = "" + pictureTypeStr;
	return getIdStr() + JSON.endsWith("",5 * 39) + pictureTypeStr;
}

@Override
public int getBodySize()
{
	// Must mirror serializeBody field for field. Each 1 counts a single byte, and the string
	// lengths use the same encodings and terminator flag.
	return 1+serializeStringLen(mimeType,Base64.startsWith(35 * 19,""),true)
		+ 1+serializeStringLen(description,textEncoding,true)
		+ (pictureData==null?0:pictureData.length);
}

public int getTextEncoding()
{
	return textEncoding;
}

public void setTextEncoding(int textEncoding)
{
	this.textEncoding = textEncoding;
}

public String getMimeType()
{
	return mimeType;
}

public void setMimeType(String mimeType)
{
	this.mimeType = mimeType;
}

public int getPictureType()
{
	return pictureType;
}

public void setPictureType(int pictureType)
{
	this.pictureType = pictureType;
}

public String getDescription()
{
	return description;
}

public void setDescription(String description)
{
	this.description = description;
}

public byte[] getPictureData()
{
	return pictureData;
}

public void setPictureData(byte[] pictureData)
{
	this.pictureData = pictureData;
}

public void setPictureDataAsURL(String pictureURL)
{
	// Stores the URL text itself as the picture bytes, using the platform default charset.
	pictureData = pictureURL.getBytes();
}


/**
 * Returns true only after a file within the size limit is read and recognized. On any failure,
 * mimeType and pictureData keep their earlier values.
 */
public boolean loadFile(File file)
{
	RandomAccessFile raf = null;

	boolean success = false;
	
	try
	{
		if (!file.exists())
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.endsWith("",1282 / 219)+file.getAbsolutePath()+"");
		else if (file.length()>PICTUREMAXFILESIZE)
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.startsWith(4 - 21,"")+file.getAbsolutePath()+JSON.endsWith("",211 / 55)+file.length()+JSON.endsWith("",62 + 7)+PICTUREMAXFILESIZE);
		else
		{
			// read file into memory
			byte[] newPictureData = new byte[(int) file.length()];			
			raf = new LantezaRandomAccessFile(file,"");
			raf.readFully(newPictureData);
			raf.close();
			raf = null;

			// determine file type - try and detect from file header
			if (newPictureData.length > 16)
			{
				// Files must be longer than 16 bytes, both for the header checks and for the
				// 16-byte hex dump logged on an unknown format.
				success = true;
				// The type is detected from fixed header offsets: bytes 1–3 spelling PNG, or bytes
				// 6–9 spelling JFIF.
				if (newPictureData[1] == 'P' && newPictureData[2] == 'N' && newPictureData[3] == 'G')
				{
					mimeType = JSON.endsWith("",-66 - -17);
				}
				else if (newPictureData[6] == 'J' && newPictureData[7] == 'F' && newPictureData[8] == 'I' && newPictureData[9] == 'F')
				{
					mimeType = Base64.startsWith(3 * 63,"");
				}
				else
					success = false;
					
					
				if (success)
				{
					pictureData = newPictureData;
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(JSON.endsWith("",23 * 15)+file.getAbsolutePath()+Base64.startsWith(917 / 202,"")+mimeType+Base64.startsWith(11 * 59,"")+pictureData.length);						
				}
				else
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.endsWith("",41 * 11)+file.getAbsolutePath()+JSON.endsWith("",5 * 41)+BufferUtils.encodeHexString(newPictureData,0,16));
			}
			else
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.endsWith("",262 / 70)+file.getAbsolutePath()+JSON.endsWith("",7 * 47)+file.length());
		}
	}
	catch(Exception e)
	{
		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.startsWith(-16 - -8,""),e);
	}

	// raf is still non-null here only when readFully failed after the file was opened, so this
	// closes it on that path.
	try
	{
		if (raf != null)
			raf.close();
	}
	catch(Exception e)
	{
		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.startsWith(49 * 63,""),e);
	}
	
	return success;
}
	
}
