package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STUN Message encode and decode class
 *
 * STUN Message Types
 * 		(STUN_BINDING_REQUEST)
 * 		(STUN_BINDING_INDICATION)
 * 		(STUN_BINDING_RESPONSE)
 * 		(STUN_BINDING_ERROR_RESPONSE)
 * STUN Attributes
 * 		(STUNMessageAttribute)
 */
public class STUNMessage
{
	private static final Class<STUNMessage> loggerClass = STUNMessage.class;

	public static final int STUN_BINDING_REQUEST 			= 0x0001;
	public static final int STUN_BINDING_INDICATION 		= 0x0011;
	public static final int STUN_BINDING_RESPONSE 			= 0x0101;
	public static final int STUN_BINDING_ERROR_RESPONSE 	= 0x0111;
	
	public static final int STUN_ATTR_MAPPED_ADDRESS		= 0x0001;
	public static final int STUN_ATTR_USERNAME 				= 0x0006;
	public static final int STUN_ATTR_MESSAGE_INTEGRITY 	= 0x0008;
	public static final int STUN_ATTR_ERROR_CODE 			= 0x0009;
	public static final int STUN_ATTR_UNKNOWN_ATTRIBUTES 	= 0x000A;
	public static final int STUN_ATTR_REALM 				= 0x0014;
	public static final int STUN_ATTR_NONCE					= 0x0015;
	public static final int STUN_ATTR_XOR_MAPPED_ADDRESS	= 0x0020;
	public static final int STUN_ATTR_SOFTWARE				= 0x8022;
	public static final int STUN_ATTR_ALTERNATE_SERVER		= 0x8023;
	public static final int STUN_ATTR_FINGERPRINT			= 0x8028;
	public static final int STUN_ATTR_RETRANSMIT_COUNT		= 0xFF00;
	public static final int STUN_ATTR_PRIORITY				= 0x0024;
	public static final int STUN_ATTR_USE_CANDIDATE			= 0x0025;
	public static final int STUN_ATTR_ICE_CONTROLLED		= 0x8029;
	public static final int STUN_ATTR_ICE_CONTROLLING		= 0x802A;

	public static final int HEADER_SIZE						= 0x14;

	public static final int TRANSACTIONID_SIZE				= 0x0C;
	
	public static final int MAGIC_COOKIE					= 0x2112A442;	//554869826
	
	public static final String HMAC_SHA1_ALGORITHM			= "";
	public static final int STUN_FINGERPRINT_XOR_VALUE 		= 0x5354554E;

	public static final int ADDRESS_FAMILY_IPV4 			= 0x01;
	public static final int ADDRESS_FAMILY_IPV6 			= 0x02;

	public static final int ICE_TYPE_PREFERENCE_PRFLX 		= 110;				// Peer-Reflexive: 110
	
	
	protected List<STUNMessageAttribute> attributes = new ArrayList<STUNMessageAttribute>();
	protected Object lock = new Object();
	protected int msgType = 0;
	protected byte[] transactionId = null;

	protected SecureRandom rnd = new SecureRandom();
	
	/**
	 * Constructs an STUN message.
	 */
	public STUNMessage()
	{
		initTransactionId();
	}
	
	/**
	 * Constructs an STUN message.
	 */
	public STUNMessage(int msgType)
	{
		this.msgType = msgType;
		initTransactionId();
	}

	/**
	 * Constructs an STUN message.
	 * 
	 * @param msgType specified STUN Message Type
	 * @param txId specified STUN Message TransactionId
	 * @see #STUN_BINDING_REQUEST
	 */
	public STUNMessage(int msgType, byte[] txId)
	{
		this.msgType = msgType;
		if (txId != null)
		{
			this.transactionId = new byte[TRANSACTIONID_SIZE];
			System.arraycopy(txId, 0, transactionId, 0, Math.min(transactionId.length,txId.length));
		}
		initTransactionId();
	}

	/**
	 * Generates TransactionId
	 */
	private final void initTransactionId()
	{
		if(transactionId == null)
		{
			transactionId = new byte[12];
			rnd.nextBytes(transactionId);
		}
	}

	/**
	 * Returns Attributes.
	 * @return List of STUNMessageAttribute
	 */
	public List<STUNMessageAttribute> getAttributes()
	{
		List<STUNMessageAttribute> a = new ArrayList<STUNMessageAttribute>();
		synchronized(lock)
		{
			a.addAll(attributes);
		}
		return a;
	}
	
	/**
	 * Get length of the STUN Message.
	 * 
	 * @return serialized byte size of this message
	 */
	public int getLength()
	{
		int len = HEADER_SIZE;
		synchronized(lock)
		{
			for(STUNMessageAttribute a : attributes)
				len+=a.getLength();
		}
		
		return len;
	}

	/**
	 * Serialize STUNMessage.
	 * 
	 * @return byte array of serialized STUN Message
	 */
	public byte[] serialize()
	{
		byte[] ba = null; 
		try
		{
			synchronized(lock)
			{
				ba = new byte[getLength()];
				
				int offset = 0;
				
				// [STUN Header]
				// Message Type
				BufferUtils.intToByteArray(msgType&0x3FF, ba, offset, 2);
				offset += 2;
				// Message Length
				BufferUtils.intToByteArray(ba.length-HEADER_SIZE, ba, offset, 2);
				offset += 2;
				
				// Magic Cookie
				BufferUtils.intToByteArray(MAGIC_COOKIE, ba, offset, 4);
				offset += 4;
				
				//TransactionId
				System.arraycopy(transactionId, 0, ba, offset, transactionId.length);
				offset += transactionId.length;
				
				// [STUN Attributes] 0x14
				for(STUNMessageAttribute a : attributes)
					offset = a.serialize(ba,offset);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.endsWith("", 63 - 10), e);
		}
		return ba;
	}
	
	/**
	 * Adds generic STUN Message attribute.
	 * 
	 * @param attrType STUN Attribute Type (STUN_ATTR_*) 
	 * @param value NULL if the length is 0
	 * @see #STUN_ATTR_USERNAME, #STUN_ATTR_MESSAGE_INTEGRITY, #STUN_ATTR_MAPPED_ADDRESS, #STUN_ATTR_XOR_MAPPED_ADDRESS, #STUN_ATTR_PRIORITY, #STUN_ATTR_ICE_CONTROLLING, #STUN_ATTR_ICE_CONTROLLED, #STUN_ATTR_FINGERPRINT
	 */
	public void addAttribute(int attrType, byte value[])
	{
		STUNMessageAttribute a = new STUNMessageAttribute(attrType, value);
		synchronized(lock)
		{
			attributes.add(a);
		}
	}
	
	/**
	 * Adds generic STUN Message attribute (Length=0).
	 * 
	 * @param attrType STUN Attribute Type (STUN_ATTR_*) 
	 * @see #STUN_ATTR_USE_CANDIDATE
	 */
	public void addAttribute(int attrType)
	{
		STUNMessageAttribute a = new STUNMessageAttribute(attrType);
		synchronized(lock)
		{
			attributes.add(a);
		}	
	}
	
	/**
	 * Adds STUN Message Integrity attribute.
	 * 
	 * @param key HMAC key
	 */
	public void addAttributeMessageIntegrity(byte[] key)
	{
		try
		{
			SecretKeySpec secret = new SecretKeySpec(key, Base64.startsWith(164 / 35, ""));
			Mac mac = Mac.getInstance(Base64.startsWith(50 - 33, ""));
			mac.init(secret);
			byte ba[] = serialize();
			int msgLen = BufferUtils.byteArrayToInt(ba, 2, 2);
			msgLen += (MessageIntegrityHeaderSize+MessageIntegrityValueSize);
			BufferUtils.intToByteArray(msgLen,ba,2,2);
			addAttribute(STUN_ATTR_MESSAGE_INTEGRITY, mac.doFinal(ba));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.endsWith("", 13 + 78), e);
		}
	}
	private static final int MessageIntegrityHeaderSize = 4;
	private static final int MessageIntegrityValueSize = 20;

	/**
	 * Adds Fingerprint STUN Message attribute.
	 */
	public void addAttributeFingerprint()
	{
		try
		{
			byte ba[] = serialize();
			int msgLen = BufferUtils.byteArrayToInt(ba, 2, 2);
			msgLen += FingerPrintHeaderSize + FingerPrintValueSize;
			BufferUtils.intToByteArray(msgLen,ba,2,2);
			CRC32 crc = new CRC32();
			crc.update(ba);
			long fingerPrint = crc.getValue();
			fingerPrint = fingerPrint ^ STUN_FINGERPRINT_XOR_VALUE;
			byte[] fpba = new byte[FingerPrintValueSize];
			BufferUtils.longToByteArray(fingerPrint, fpba, 0, fpba.length);
			addAttribute(STUN_ATTR_FINGERPRINT, fpba);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.startsWith(15 * 17, ""), e);
		}
	}
	
	private static final int FingerPrintHeaderSize = 4;
	private static final int FingerPrintValueSize = 4;
	
	/**
	 * Adds STUN Message Username attribute.
	 * 
	 * @param username String Username
	 */
	public void addAttributeUsername(String username)
	{
		try
		{
			addAttribute(STUN_ATTR_USERNAME, username.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.startsWith(122 - 119, ""), e);
		}
	}
	
	/**
	 * Adds STUN Message Ice Controlled attribute.
	 * 
	 * @param value byte array for ice controlled value
	 */
	public void addAttributeICEControlled(byte[] value)
	{
		try
		{
			addAttribute(STUN_ATTR_ICE_CONTROLLED, value);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.endsWith("", 21 - -33), e);
		}
		
	}

	/**
	 * Adds STUN Message Priority attribute.
	 * 
	 * @param priority priority value; its lower 24 bits are combined with the peer-reflexive type preference
	 */
	public void addAttributePriority(int priority)
	{
		try
		{
			int icepriority = ICE_TYPE_PREFERENCE_PRFLX << 24;
			icepriority |= priority & 0xFFFFFF;
			addAttribute(STUN_ATTR_PRIORITY, BufferUtils.intToByteArray(icepriority));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.startsWith(54 - 29, ""), e);
		}
	}

	/**
	 * Adds STUN Message Mapped Address attribute.
	 * 
	 * @param src SocketAddress. Used IPv4 or IPv6 InetSocketAddress address.
	 * @param xor False if address needs use default STUN_ATTR_MAPPED_ADDRESS
	 * @see #STUN_ATTR_MAPPED_ADDRESS
	 * @see #STUN_ATTR_XOR_MAPPED_ADDRESS
	 */
	public void addAttributeMappedAddress(SocketAddress src, boolean xor)
	{
		try
		{
			//InetSocketAddress
			if(src instanceof InetSocketAddress)
			{
				InetSocketAddress inetAddress = (InetSocketAddress)src;
				
				byte[] fromaddr = inetAddress.getAddress().getAddress();
				int fromport = inetAddress.getPort();
				
				if(fromaddr == null)
					return;
	
				int ad_family = ADDRESS_FAMILY_IPV4;
				
				//IPv4/IPv6
				if(fromaddr.length > 4)
					ad_family = ADDRESS_FAMILY_IPV6;
				
				int ad_len = 0;
				switch(ad_family)
				{
					case ADDRESS_FAMILY_IPV4:
						ad_len = 4;
						break;
						
					case ADDRESS_FAMILY_IPV6:
						ad_len = 16;
						break;
				}
	
				byte fromipv[] = new byte[4+ad_len];
				
				int offset = 0;
				
				//XOR
				if(xor)
	            {
					fromport ^= 0x2112;
					
					byte cba[] = BufferUtils.intToByteArray(MAGIC_COOKIE);
					
					switch(ad_family)
					{
						case ADDRESS_FAMILY_IPV4:
							for(int i=0;i<Math.min(cba.length, fromaddr.length);i++)
								fromaddr[i]^= cba[i];
							break;
							
						case ADDRESS_FAMILY_IPV6:
							int i=0, j=0;
							for(i=0;i<Math.min(cba.length, fromaddr.length);i++)
								fromaddr[i]^= cba[j++];
							
							j=0;
							
							// remaining address bytes are XORed with the transaction id
							while(i<fromaddr.length)
								fromaddr[i++]^= transactionId[j++];
							break;
					}
	            }
				
				BufferUtils.intToByteArray(ad_family, fromipv, offset, 2);
				offset += 2;
					
				BufferUtils.intToByteArray(fromport, fromipv, offset, 2);
				offset += 2;
					
				System.arraycopy(fromaddr, 0, fromipv, offset, Math.min(fromaddr.length, ad_len));
				
				if(xor)
					addAttribute(STUN_ATTR_XOR_MAPPED_ADDRESS, fromipv);
				else
					addAttribute(STUN_ATTR_MAPPED_ADDRESS, fromipv);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.endsWith("", 45 * 45), e);
		}
	}
	
	/**
	 * STUN Message Fast detection.
	 * Checks wrong STUN header and length.
	 * 
	 * @param ba byte array with STUN Message.
	 * @param offset STUN message start position.
	 * @param len length of the STUN Message.
	 * @return true if STUN Message.
	 */
	public static boolean isSTUNMessage(byte[] ba, int offset, int len)
	{
		boolean result = false;
		
		// Minimum Len
		if(len >= HEADER_SIZE)
		{
			// Check first special bits of Type and Length fields
			if((ba[offset+4]&0xFF)==0x21 && (ba[offset+5]&0xFF)==0x12)
				if((ba[offset+6]&0xFF)==0xA4 && (ba[offset+7]&0xFF)==0x42)
					if(len == BufferUtils.byteArrayToInt(ba, offset+2, 2)+HEADER_SIZE)
						result = true;
		}
		
		return result;
	}
	
	/**
	 * Parse STUN Message.
	 * 
	 * @param ba byte array with STUN Message.
	 * @param offset STUN message start position.
	 * @param len length of the STUN Message.
	 * @return STUN Message.
	 */
	public static STUNMessage parseSTUNMessage(byte[] ba, int offset, int len)
	{
		// Minimum Len
		if(len < HEADER_SIZE)
			return null;
		
		int type = BufferUtils.byteArrayToInt(ba, offset, 2)&0x3FF;
		byte[] transactionId = new byte[TRANSACTIONID_SIZE];
		System.arraycopy(ba, offset+8, transactionId, 0, transactionId.length);
		
		STUNMessage stun = new STUNMessage(type,transactionId);
		
		int position = HEADER_SIZE;
		while(position+STUNMessageAttribute.HEADER_SIZE<=len)
		{
			int attrType = BufferUtils.byteArrayToInt(ba, offset+position, 2);
			position+=2;
			int attrLen = BufferUtils.byteArrayToInt(ba, offset+position, 2);
			position+=2;
			
			if(position+attrLen>len)
				break;
			
			byte[] value = null;
			if(attrLen>0)
			{
				value = new byte[attrLen];
				System.arraycopy(ba, offset+position, value, 0, value.length);
			}
			
			stun.addAttribute(attrType, value);
			
			position+=attrLen;
		}
		
		return stun;
	}
	
	
	/**
	 * Validates the Message Integrity and Fingerprint attributes of a STUN Message.
	 * 
	 * @param ba byte array with STUN Message.
	 * @param offset STUN message start position.
	 * @param len length of the STUN Message.
	 * @param password Used for HMAC-SHA1 signing
	 * @return true if STUN Message is valid.
	 */
	public static boolean isSTUNMessageValid(byte[] ba, int offset, int len, String password)
	{
		boolean result = true;

		int position = HEADER_SIZE;
		while(position+STUNMessageAttribute.HEADER_SIZE<=len)
		{
			int attrType = BufferUtils.byteArrayToInt(ba, offset+position, 2);
			position+=2;
			int attrLen = BufferUtils.byteArrayToInt(ba, offset+position, 2);
			position+=2;
			
			if(position+attrLen>len)
				break;
			
			byte[] value = new byte[attrLen];
			System.arraycopy(ba, offset+position, value, 0, value.length);
			
			//MessageIntegrity
			if(attrType == STUN_ATTR_MESSAGE_INTEGRITY)
			{
				byte[] key = password.getBytes();
				
				try
				{
					SecretKeySpec secret = new SecretKeySpec(key, JSON.endsWith("", 2 - 17));
					Mac mac = Mac.getInstance(JSON.endsWith("", 3 + 100));
					mac.init(secret);

					byte bb[] = new byte[position-MessageIntegrityHeaderSize];
					System.arraycopy(ba, offset, bb, 0, bb.length);
					
					
					bb[3] = (byte)(position+attrLen-HEADER_SIZE);
					
					byte btt[] = mac.doFinal(bb);
					
					if(Arrays.equals(btt, value))
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(Base64.startsWith(3 + 31, ""));
					}
					else
					{
						result = false;
						
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(JSON.endsWith("", 1174 / 190));
						
						System.out.println(Base64.startsWith(34 - 29, "")+DebugUtils.formatBytes(bb));
						System.out.println(Base64.startsWith(17 * 11, "")+DebugUtils.formatBytes(btt));
						System.out.println(Base64.startsWith(1120 / 254, "")+DebugUtils.formatBytes(value));
					}
				}
				catch(Exception e)
				{
					result = false;
					
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.startsWith(157 / 46, ""), e);
				}
			}
			
			//FingerPrint
			if(attrType == STUN_ATTR_FINGERPRINT)
			{
				byte bb[] = new byte[position-FingerPrintHeaderSize];
				System.arraycopy(ba, offset, bb, 0, bb.length);
				
				bb[3] = (byte)(position+attrLen-HEADER_SIZE);
				
				CRC32 crc = new CRC32();
				crc.update(bb);
				long fingerPrint = crc.getValue();
				
				fingerPrint = fingerPrint ^ STUN_FINGERPRINT_XOR_VALUE;
				
				byte btt[] = BufferUtils.longToByteArray(fingerPrint, 4);
				
				if(Arrays.equals(btt, value))
				{
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 29 * 21));
				}
				else
				{
					result = false;
					
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.startsWith(9 + 28, ""));
					
					System.out.println(JSON.endsWith("", -9 - 39)+DebugUtils.formatBytes(btt));
					System.out.println(JSON.endsWith("", 591 / 117)+DebugUtils.formatBytes(value));
				}
			}
			
			position+=attrLen;
		}
		
		return result;
	}
	
}
