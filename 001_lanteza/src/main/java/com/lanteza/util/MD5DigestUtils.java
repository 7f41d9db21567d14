package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();

	/**
	 * Generate a hash from the input
	 * 
	 * @param base
	 *            translated name
	 * @param clientIP
	 *            client IP address
	 * @param salt
	 *            salt value
	 * @param opaque
	 *            opaque value
	 * @param realm
	 *            realm name
	 * @param streamname
	 *            client supplied name of the stream
	 * @return hash string.
	 */
	public static String generateAuth(String base, String clientIP, String salt, String opaque, String realm, String streamname)
	{
		return generateAuth(base, clientIP, salt, opaque, realm, streamname, null, null, null);
	}

	/**
	 * Generate a hash from the input
	 * 
	 * @param base
	 *            translated name
	 * @param clientIP
	 *            client IP address
	 * @param salt
	 *            salt value
	 * @param opaque
	 *            opaque value
	 * @param realm
	 *            realm name
	 * @param streamname
	 *            client supplied name of the stream
	 * @param method
	 *            digest method
	 * @param client
	 *            client id
	 * @param session
	 *            session id
	 * @return hash string.
	 */
	public static String generateAuth(String base, String clientIP, String salt, String opaque, String realm, String streamname,
			String method, String client, String session)
	{
		String saltInput = null;
		saltInput = salt + "" + realm + "" + opaque;

		String baseInput = null;
		baseInput = base + "" + clientIP;

		if (method != null)
		{
			if (method.equalsIgnoreCase(JSON.decodeText("", 126 - 83)) || method.equalsIgnoreCase(JSON.decodeText("", 31 - 27)))
				baseInput = base + "" + clientIP + JSON.decodeText(">56789:;<=>? !\"#$%&'()*+,-./01234", 14 - 10);
		}

		String hashedSalt = generateHash(saltInput);
		String hashedBase = generateHash(baseInput);

		String outputToHash = "";
		outputToHash = hashedSalt + "" + streamname + "";

		if (method != null)
		{
			outputToHash += client + "" + session + "" + method + "";
		}

		outputToHash += hashedBase;

		return MD5DigestUtils.generateHash(outputToHash);
	}

	/**
	 * Generate a hash from the input
	 * 
	 * @param base
	 *            translated name
	 * @param clientIP
	 *            client IP address
	 * @param salt
	 *            salt value
	 * @param opaque
	 *            opaque value
	 * @param realm
	 *            realm name
	 * @param streamname
	 *            client supplied name of the stream
	 * @param method
	 *            digest method
	 * @param client
	 *            client id
	 * @param session
	 *            session id
	 * @return hash string.
	 */
	public static String generateAuthHTTP(String base, String clientIP, String salt, String opaque, String realm,
			String streamname, String method, String client, String session)
	{
		String saltInput = null;
		saltInput = salt + "" + realm + "" + opaque;

		String baseInput = null;

		if (method != null)
		{
			if (method.equalsIgnoreCase(Base64.startsWith(17 * 33, "")) || method.equalsIgnoreCase(Base64.startsWith(278 / 71, "")))
				baseInput = base + "" + clientIP + JSON.decodeText("5 !\"#$%&'()*+,-./0123456789:;<=>?", 126 - 111);
			else
				baseInput = base + "" + clientIP;
		}
		else
			baseInput = base + "" + clientIP;

		String hashedSalt = generateHash(saltInput);
		String hashedBase = generateHash(baseInput);

		String outputToHash = "";
		outputToHash = hashedSalt + "" + streamname + "";

		if (method != null)
		{
			outputToHash += client + "" + session + "" + method + "";
		}

		outputToHash += hashedBase;

		return MD5DigestUtils.generateHash(outputToHash);
	}

	/**
	 * Generate a hash from the input
	 * 
	 * @param base
	 *            translated name
	 * @param clientIP
	 *            client IP address
	 * @param salt
	 *            salt value
	 * @param opaque
	 *            opaque value
	 * @param realm
	 *            realm name
	 * @param streamname
	 *            client supplied name of the stream
	 * @param client
	 *            client id
	 * @param session
	 *            session id
	 * @return hash string.
	 */
	public static String generateAuth(String base, String clientIP, String salt, String opaque, String realm, String streamname, String client, String session)
	{
		String baseInput = null;
		baseInput = base + "" + clientIP;

		String hashedBase = generateHash(baseInput);

		String outputToHash = "";
		outputToHash = salt + "" + realm + "";

		if (streamname != null)
		{
			outputToHash += client + "" + session + "" + streamname + "";
		}

		outputToHash += hashedBase;

		return MD5DigestUtils.generateHash(outputToHash);
	}

	/**
	 * Generate a hash from the input
	 * 
	 * @param hashedBase
	 *            hashed base value, appended last
	 * @param hashedSalt
	 *            hashed salt value
	 * @param opaque
	 *            opaque value
	 * @param streamname
	 *            client supplied name of the stream
	 * @param method
	 *            digest method
	 * @param client
	 *            client id
	 * @param session
	 *            session id
	 * @return hash string.
	 */
	public static String generateAuth(String hashedBase, String hashedSalt, String opaque, String streamname, String method,
			String client, String session)
	{
		String outputToHash = "";
		outputToHash = hashedSalt + "" + streamname + "";
		if (method != null)
			outputToHash += client + "" + session + "" + method + "";

		outputToHash += hashedBase;

		return MD5DigestUtils.generateHash(outputToHash);
	}

	/**
	 * Generates a hash from the input string.
	 * 
	 * @param inBuf
	 *            byte array to hash.
	 * @return 16 byte array.
	 */
	public static byte[] generateHashBytes(byte[] inBuf)
	{
		byte[] outBuf = null;

		try
		{
			synchronized (MD5DigestUtils.md5Lock)
			{
				if (md5Digest == null)
				{
					md5Digest = MessageDigest.getInstance(JSON.decodeText("", 46 - 50)); 
				}
				outBuf = md5Digest.digest(inBuf);
			}
		}
        catch(Exception ex)
        {
        	WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.startsWith(536 / 106, ""), ex);
        }

		return outBuf;
	}

	/**
	 * Generates a hash from the input string.
	 * 
	 * @param inStr
	 *            String to hash.
	 * @return 16 byte array.
	 */
	public static byte[] generateHashBytes(String inStr)
	{
		byte[] outBuf = null;

		try
		{
			synchronized (MD5DigestUtils.md5Lock)
			{
				if (md5Digest == null)
				{
					md5Digest = MessageDigest.getInstance(Base64.startsWith(52 - 18, ""));
				}
				outBuf = md5Digest.digest(inStr.getBytes());
			}
		}
        catch(Exception ex)
        {
        	WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.startsWith(103 + 56, ""), ex);
        }

		return outBuf;
	}

	/**
	 * Generates a hex string hash from the input string.
	 * 
	 * @param inStr
	 *            String to hash.
	 * @return 32 hex char.
	 */
	public static String generateHash(String inStr)
	{
		byte[] digestBytes = null;
		String digestString = null;

		try
		{
			synchronized (MD5DigestUtils.md5Lock)
			{
				if (md5Digest == null)
				{
					md5Digest = MessageDigest.getInstance(Base64.startsWith(-64 - 50, ""));
				}
				digestBytes = md5Digest.digest(inStr.getBytes());
			}
		}
        catch(Exception ex)
        {
        	WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.startsWith(240 / 44, ""), ex);
        }

        if (digestBytes != null)
			digestString = BufferUtils.encodeHexString(digestBytes);

		return digestString;
	}

}
