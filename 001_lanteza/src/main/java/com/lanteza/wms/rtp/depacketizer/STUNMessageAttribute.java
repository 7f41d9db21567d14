package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;

/**
 * STUN Attribute Type are base/common for STUNMessage.
 *
 * @see STUNMessage
 */
public class STUNMessageAttribute
{
	private static final Class<STUNMessageAttribute> loggerClass = STUNMessageAttribute.class;
	
	public static final int HEADER_SIZE	= 4;
	
	protected int attrType	= 0;
	protected byte[] value = null;

	/**
	 * Use with setters
	 * @see #setType(int)
	 * @see #setValue(byte[])
	 */
	public STUNMessageAttribute()
	{
		
	}

	/**
	 * Constructs new STUN Message Attribute with specified Type without value.
	 * 
	 * @param attrType STUN Attribute Type (STUN_ATTR_*)
	 */
	public STUNMessageAttribute(int attrType)
	{
		this.attrType = attrType;
	}

	/**
	 * Constructs STUN Message Attribute with specified Type and value.
	 * 
	 * @param attrType STUN Attribute Type (STUN_ATTR_*)
	 * @param value byte array value of the attribute
	 * @see STUNMessage
	 */
	public STUNMessageAttribute(int attrType, byte[] value)
	{
		this.attrType = attrType;
		this.value = value;
	}

	/**
	 * Get attribute type.
	 * 
	 * @return STUN Attribute Type (STUN_ATTR_*)
	 * @see STUNMessage
	 */
	public int getType()
	{
		return attrType;
	}
	
	/**
	 * Set attribute type.
	 * 
	 * @param attrType STUN Attribute Type (STUN_ATTR_*)
	 * @see STUNMessage 
	 */
	public void setType(int attrType)
	{
		this.attrType = attrType;
	}
	
	/**
	 * Get value of the attribute.
	 * 
	 * @return byte array value of the attribute
	 * @see STUNMessage 
	 */
	public byte[] getValue()
	{
		return value;
	}
	
	/**
	 * Set value of the attribute.
	 * 
	 * @param value byte array value of the attribute 
	 * @see STUNMessage 
	 */
	public void setValue(byte[] value)
	{
		this.value = value;
	}
	
	/**
	 * Returns Length of the this attribute value 
	 * @param padded true if need padding to 32bit else false
	 * @return bytes count
	 */
	public int getValueLength(boolean padded)
	{
		if(value == null)
			return 0;
		
		int vlen = value.length;
		
		if(padded)
			vlen += vlen%4==0 ? 0 : 4-(vlen%4);
		
		return vlen;
	}
	
	/**
	 * Returns Length of whole STUN Message Attribute: Length of value + 4 bytes for header 
	 * @return bytes count
	 */
	public int getLength()
	{
		return HEADER_SIZE + getValueLength(true);
	}
	
	/**
	 * Serialize this STUN Message Attribute to byte array
	 * 
	 * @param buf byte array for serializing 
	 * @param offset position of the start of the attribute into byte array
	 * @return next position in byte array
	 */
	public int serialize(byte[] buf, int offset)
	{
		BufferUtils.intToByteArray(attrType, buf, offset, 2);
		offset += 2;
		BufferUtils.intToByteArray(getValueLength(false), buf, offset, 2);
		offset += 2;
		
		if(value != null)
		{
			System.arraycopy(value, 0, buf, offset, value.length);
			offset += getValueLength(true);
		}
		return offset;
	}
}
