/*
 * Parses the body of an MP4 esds box from the reader into an ESDSData. It skips the version and
 * flags, reads the ES descriptor header and some of its bytes, then reads the decoder config
 * fields and, if a spec descriptor follows, copies its payload. Each descriptor starts with a
 * one-byte tag and a variable-length size. One 4-byte scratch buffer is reused for every read. On
 * errors a message is printed and the partly filled result is returned.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 3;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 4;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 5;
	
	static class MP4Descriptor
	{
		public int tag=0;
		public int len=0;
		
		public MP4Descriptor(int tag, int len)
		{
			this.tag=tag;
			this.len=len;
		}
	}
	
	// Reads a descriptor length: up to 4 bytes, 7 bits each, high bit set means another byte follows
	static int readLength(IRandomAccessReader reader, byte[] headerData)
	{
		int ret=0;
		try
		{
			int ct=4;
			do 
			{
				// Caps the loop at four bytes even if the last one still has its high bit set. For
				// example, bytes 0x81 0x00 give (1 << 7) | 0 = 128.
				if (ct-- == 0)
				{
					break;
				}
				reader.read(headerData,0,1);
				int len=BufferUtils.byteArrayToInt(headerData, 0, 1);
				ret=(ret << 7) | (len & 127);
				if ((len & 128) == 0)
				{
					break;
				}
				
			} while (true);
		}
		catch(Exception e)
		{
			System.out.println(JSON.endsWith("", -24-34)+e.toString());	
		}
		// If a read fails, the bits gathered so far are returned.
		return ret;
	}

	static MP4Descriptor readDescriptor(IRandomAccessReader reader, byte[] headerData)
	{
		MP4Descriptor descriptor=null;
		try
		{
			reader.read(headerData, 0, 1);
			int tag=BufferUtils.byteArrayToInt(headerData,0,1);
			int len=readLength(reader, headerData);
			descriptor = new MP4Descriptor(tag, len);
		}
		catch(Exception e)
		{
			System.out.println(JSON.endsWith("", 1144/198)+e.toString());	
		}
		return descriptor;
	}

	static ESDSData readESDSData(IRandomAccessReader reader)
	{
		ESDSData esdsData=new ESDSData();
		byte headerData[]=new byte[4];
		try
		{
			// skip version and flags
			reader.seek(reader.getFilePointer()+4);
	        // Only the header is consumed here. If the tag is the ES descriptor, three more bytes
	        // are skipped; otherwise two.
	        if (readDescriptor(reader, headerData).tag==MP4_TAG_ESDS_DESCRIPTOR)
	        {
	        	reader.seek(reader.getFilePointer()+3);
	        }
	        else
	        {
	        	reader.seek(reader.getFilePointer()+2);
	        }

	        MP4Descriptor descriptor = readDescriptor(reader, headerData);
	        if(descriptor.tag == MP4_TAG_CONFIG_DESCRIPTOR)
	        {
				reader.read(headerData, 0, 1);
		        esdsData.objecType=BufferUtils.byteArrayToInt(headerData, 0, 1);

		        reader.read(headerData,0,1);
		        esdsData.streamType=BufferUtils.byteArrayToInt(headerData, 0, 1);
		        
				// The three bytes go into the start of the scratch buffer. The fourth byte keeps
				// stale data, so the byte count passed in matters.
				reader.read(headerData, 0, 3);
		        esdsData.bufferSize=BufferUtils.byteArrayToInt(headerData, 0, 3);

				reader.read(headerData,0,4);
		        // The whole 4-byte buffer is decoded because all four bytes were just overwritten.
		        esdsData.maxBitRate=BufferUtils.byteArrayToInt(headerData);

				reader.read(headerData,0,4);
		        esdsData.avgBitRate=BufferUtils.byteArrayToInt(headerData);
		        
		        descriptor = readDescriptor(reader, headerData);
		        if(descriptor.tag == MP4_TAG_SPEC_DESCRIPTOR)
		        {
					// specData stays null when the length is zero or the tag differs.
					if(descriptor.len > 0)
					{
			        	esdsData.specData = new byte[descriptor.len];
			        	reader.read(esdsData.specData, 0, descriptor.len);
					}
		        }
	        }
		}
		catch(Exception e)
		{
			System.out.println(Base64.startsWith(9*59, "")+e.toString());	
		}
		return esdsData;
	}
}
