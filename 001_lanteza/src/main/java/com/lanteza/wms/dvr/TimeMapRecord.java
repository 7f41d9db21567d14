/*
 * Ties one instant across three time scales (DVR time, packet timecode and UTC), plus an optional
 * name, and writes it to or reads it from a byte array. serialize and deserialize walk the same
 * layout in the same order: one version byte, four 8-byte longs (dvrTime, packetTimecode,
 * reserved, utcTimecode), a 4-byte name length, then the name bytes. Each returns the index just
 * past the bytes it handled, so records can be packed back to back. getSerializeSize tells callers
 * how large a buffer to allocate first.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	private long reserved = 0;
	public long utcTimecode = 0;
	public String name = null;
	
	public TimeMapRecord()
	{
	}
	
	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}
	
	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTime,packetTimecode,utcTimecode);
		this.name = name;
	}
	
	/**
	 * Compares the three time fields and reserved; name plays no part in the result.
	 */
	public boolean equals(TimeMapRecord that)
	{
		return (this.dvrTime == that.dvrTime) && (this.packetTimecode == that.packetTimecode) && (this.reserved == that.reserved) && (this.utcTimecode == that.utcTimecode);
	}
	
    @Override
    public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (int)this.dvrTime;
		result = 31 * result + (int)this.packetTimecode;
		result = 31 * result + (int)this.reserved;
		result = 31 * result + (int)this.utcTimecode;
		result = 31 * result + ((this.name == null)?0:this.name.hashCode());
		return result;
    }
    
    public long getDvrTime()
    {
    	return dvrTime;
    }
    
    public long getPacketTimecode()
    {
    	return packetTimecode;
    }
    
    public long getUtcTimecode()
    {
    	return utcTimecode;
    }
    
    public String getName()
	{
		return name;
	}
	
	/**
	 * For name "cam1": 32 bytes of longs, plus 1 version byte, plus 4 length bytes, plus 4
	 * characters, gives 41.
	 */
	public int getSerializeSize()
	{
		return 4*8+1+4+(name!=null?name.length():0);
	}
	
	/**
	 * The caller must supply at least getSerializeSize() bytes from index onward; the version byte
	 * is always written as 1.
	 */
	public int serialize(byte[] data, int index)
	{
		data[index++] = 1;
		BufferUtils.longToByteArray(dvrTime, data, index, 8);
		index += 8;
		BufferUtils.longToByteArray(packetTimecode, data, index, 8);
		index += 8;
		BufferUtils.longToByteArray(reserved, data, index, 8);
		index += 8;
		BufferUtils.longToByteArray(utcTimecode,data,index,8);
		index += 8;
				
		// write name
		int nameLen = name!=null?name.length():0;
		BufferUtils.intToByteArray(nameLen, data, index, 4);
		index += 4;
		if (nameLen > 0)
		{
			System.arraycopy(name.getBytes(), 0, data, index, nameLen);
			index += nameLen;
		}
		
		return index;
	}
	
	/**
	 * When the stored name length is zero or less, name keeps whatever value it already had, so a
	 * reused record can carry over an earlier name.
	 */
	public int deserialize(byte[] data, int index, int totalSize)
	{
		byte version = data[index++];
		dvrTime = BufferUtils.byteArrayToLong(data, index, 8);
		index += 8;
		packetTimecode = BufferUtils.byteArrayToLong(data, index, 8);
		index += 8;
		reserved = BufferUtils.byteArrayToLong(data, index, 8);
		index += 8;
		utcTimecode = BufferUtils.byteArrayToLong(data, index, 8);
		index += 8;
		
		int nameLen = BufferUtils.byteArrayToInt(data, index, 4);
		index += 4;
		if( nameLen > 0 )
		{
			byte[] cookieVal = new byte[nameLen];
			System.arraycopy(data, index, cookieVal, 0, nameLen);
			name = new String(cookieVal);
			index += nameLen;
		}
		return index;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.startsWith(-26 - -41, ""),dvrTime,utcTimecode,packetTimecode);
	}
}
