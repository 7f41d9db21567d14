/*
 * Runs the client side of a licence handshake in a set order. generateNonce makes the client
 * nonce, authorize checks the server's HMAC of it, and getAuhtorizeResponse answers the server's
 * nonce. getDHKey and calculateEncryptionKey then agree a session key, which getValidateResponse
 * uses. Each step reads state that an earlier one stored (clientNonce, dhKeyPair, encKey), so a
 * skipped step makes later answers null or false. processHeaders keeps each HTTP answer's cookies
 * and date, and getCookieValues sends the cookies back on the next request.
 */
package com.lanteza.wms.server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One exchange of SubCL with the licence server: the client nonce, the server's nonce and realm, a
 * Diffie-Hellman key exchange for the session key, the cookies and the date of the server's answers, and the
 * HMAC-SHA256 answers that prove each side. It holds no key of its own: nothing passes without the server.
 */
public class SubSes
{
	/**
	 * Only stored and returned for callers; getValidateResponse takes its serial number as a
	 * parameter and does not read this field.
	 */
	private String serialNumber = null;
	private String macAddress = null;
	private String proVersion = null;

	/**
	 * Set by generateNonce; both the token check and the realm answer are computed over it.
	 */
	private String clientNonce = null;
	/**
	 * Kept for the caller through the setters; getAuhtorizeResponse takes its nonce and realm as
	 * arguments and does not read these fields.
	 */
	private String serverNonce = null;
	private String serverRealm = null;
	/**
	 * Each getDHKey call replaces it, so calculateEncryptionKey must pair with the call whose
	 * public value the server received.
	 */
	private KeyPair dhKeyPair = null;
	/**
	 * The 32-byte SHA-256 of the DH secret, or null until calculateEncryptionKey succeeds.
	 */
	private byte[] encKey = null;
	/**
	 * Cookie name to value in first-seen order; a later Set-Cookie with the same name replaces the
	 * value but keeps its place.
	 */
	private Map<String, String> cookies = new LinkedHashMap<String, String>();
	private Date lastHeaderDate = null;

	/**
	 * Copies len bytes from offset and writes URL-safe Base64 without '=' padding, so 16 bytes
	 * give 22 characters and a 32-byte HMAC gives 43; a range outside data throws.
	 */
	public String encodeToStr(byte[] data, int offset, int len)
	{
		byte[] part = new byte[len];
		System.arraycopy(data, offset, part, 0, len);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(part);
	}

	/**
	 * Reads the unpadded URL-safe form that encodeToStr writes; any other character throws
	 * IllegalArgumentException, which the callers turn into a null key or answer.
	 */
	private byte[] decodeStr(String str)
	{
		return Base64.getUrlDecoder().decode(str);
	}

	/**
	 * Computes HMAC-SHA256 over the UTF-8 bytes of value and returns it in encodeToStr's form; an
	 * empty key makes SecretKeySpec throw.
	 */
	private String hmac(byte[] key, String value) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		byte[] b = mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
		return encodeToStr(b, 0, b.length);
	}

	public String generateNonce()
	{
		// 16 random bytes give a 128-bit nonce; each call replaces the stored one, so a token made
		// for the earlier nonce no longer matches.
		byte[] b = new byte[16];
		new SecureRandom().nextBytes(b);
		clientNonce = encodeToStr(b, 0, b.length);
		return clientNonce;
	}

	// the server's token must be the HMAC of our nonce under the shared secret
	public boolean authorize(String authToken, String secret)
	{
		try
		{
			// With no nonce or an empty secret the check fails instead of throwing; a null token
			// throws inside the try and also yields false.
			if (clientNonce == null || secret == null || secret.length() == 0)
				return false;
			return authToken.equals(hmac(secret.getBytes(StandardCharsets.UTF_8), clientNonce));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public String getAuhtorizeResponse(String nonce, String realm)
	{
		try
		{
			// The realm is the key and the message is the server's nonce followed by the client
			// nonce, so nonce "A" with client nonce "B" signs "AB"; a null realm returns null.
			return hmac(realm.getBytes(StandardCharsets.UTF_8), nonce + clientNonce);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String getDHKey()
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
			// Uses a 2048-bit modulus; calculateEncryptionKey later reuses this pair's P and G for
			// the server's value.
			generator.initialize(2048);
			dhKeyPair = generator.generateKeyPair();
			// BigInteger.toByteArray is signed big-endian, so it adds a leading zero byte whenever
			// the top bit of Y is set.
			byte[] y = ((DHPublicKey)dhKeyPair.getPublic()).getY().toByteArray();
			return encodeToStr(y, 0, y.length);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// the session key: SHA-256 of the Diffie-Hellman secret agreed with the server's public value
	public void calculateEncryptionKey(String serverKey)
	{
		// Cleared first so that any failure below, including getDHKey never having run, leaves no
		// key from an earlier exchange.
		encKey = null;
		try
		{
			DHPublicKey ownKey = (DHPublicKey)dhKeyPair.getPublic();
			// Reads the server's value as an unsigned big-endian number and puts it in this pair's
			// own group, so the agreement only matches if the server used the same P and G.
			DHPublicKeySpec spec = new DHPublicKeySpec(new BigInteger(1, decodeStr(serverKey)), ownKey.getParams().getP(), ownKey.getParams().getG());
			KeyAgreement agreement = KeyAgreement.getInstance("DH");
			agreement.init(dhKeyPair.getPrivate());
			agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(spec), true);
			// The hash turns the DH secret, whose length depends on the modulus, into a fixed
			// 32-byte HMAC key.
			encKey = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
		}
		catch (Exception e)
		{
			encKey = null;
		}
	}

	public byte[] getEncKey()
	{
		return encKey;
	}

	public String getValidateResponse(String serialNumber, String salt)
	{
		try
		{
			// Stays null until a key is agreed, so no answer is possible without the server's DH
			// value.
			if (encKey == null)
				return null;
			// Signs the serial number and the salt joined with no separator.
			return hmac(encKey, serialNumber + salt);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String getCookieValues()
	{
		// Builds the Cookie header form, so sid=1 and lang=en give "sid=1; lang=en"; with no
		// cookies the result is an empty string.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> cookie : cookies.entrySet())
		{
			if (sb.length() > 0)
				sb.append("; ");
			sb.append(cookie.getKey()).append('=').append(cookie.getValue());
		}
		return sb.toString();
	}

	// the answer's parameters: the status code under "status", each header, and the name=value pairs
	// (separated by '&') of every header value; cookies and the date are kept for the next request
	public Map processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> header : headers.entrySet())
		{
			String key = header.getKey();
			for (String value : header.getValue())
			{
				// A null key holds the status line, which is split on spaces, so "HTTP/1.1 200 OK"
				// gives status "200".
				if (key == null)
				{
					String[] parts = value.split(" ");
					if (parts.length > 1)
						params.put("status", parts[1]);
					continue;
				}
				// When a header repeats, only its last value remains under the header name.
				params.put(key, value);
				if (key.equalsIgnoreCase("Set-Cookie"))
				{
					// Only the name=value part before the first ';' is kept, so "sid=abc; Path=/"
					// stores sid=abc. A pair with no '=' or with an empty name is skipped.
					String pair = value.split(";")[0];
					int eq = pair.indexOf('=');
					if (eq > 0)
						cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
				else if (key.equalsIgnoreCase("Date"))
				{
					try
					{
						// Parses the RFC 1123 date form; Locale.US matches English day and month
						// names. A value that fails to parse leaves the previous date in place.
						lastHeaderDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value);
					}
					catch (Exception e)
					{
					}
				}
				// Also runs on Set-Cookie and Date values: "code=1&msg=ok" adds code=1 and msg=ok,
				// while "sid=abc; Path=/" adds sid with the value "abc; Path=/".
				for (String pair : value.split("&"))
				{
					int eq = pair.indexOf('=');
					if (eq > 0)
						params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}
		}
		return params;
	}

	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getProVersion()
	{
		return proVersion;
	}

	public void setProVersion(String proVersion)
	{
		this.proVersion = proVersion;
	}
}
