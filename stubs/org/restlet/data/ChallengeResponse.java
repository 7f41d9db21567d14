package org.restlet.data;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

// Small replacement for the Restlet library, which no registry serves: the credentials of an Authorization
// header (HTTP Basic, RFC 7617, or Digest, RFC 2617), read on the server side and written on the client side.
public class ChallengeResponse
{
	private final ChallengeScheme scheme;
	private final String identifier;
	private final char[] secret;
	/**
	 * This stub keeps the parameters in a plain map from name to value, where Restlet's
	 * getParameters gives a Series of Parameter objects. As a result, a name that appears twice
	 * keeps only its last value here.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public ChallengeResponse(ChallengeScheme scheme, String identifier, String secret)
	{
		this.scheme = scheme;
		this.identifier = identifier;
		this.secret = secret == null ? null : secret.toCharArray();
	}

	public ChallengeScheme getScheme()
	{
		return scheme;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public char[] getSecret()
	{
		return secret;
	}

	// the Digest fields: those of the Authorization header, or on the client side those of the server's challenge
	public Map<String, String> getParameters()
	{
		return parameters;
	}

	public static ChallengeResponse parse(String header)
	{
		if (header == null)
			return null;
		int space = header.indexOf(' ');
		if (space < 0)
			return null;
		String schemeName = header.substring(0, space);
		String rest = header.substring(space + 1).trim();
		if (schemeName.equalsIgnoreCase(ChallengeScheme.HTTP_BASIC.getTechnicalName()))
		{
			String credentials;
			try
			{
				credentials = new String(Base64.getDecoder().decode(rest), StandardCharsets.UTF_8);
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}
			int colon = credentials.indexOf(':');
			if (colon < 0)
				return null;
			return new ChallengeResponse(ChallengeScheme.HTTP_BASIC, credentials.substring(0, colon), credentials.substring(colon + 1));
		}
		if (schemeName.equalsIgnoreCase(ChallengeScheme.HTTP_DIGEST.getTechnicalName()))
		{
			Map<String, String> fields = parseParameters(rest);
			ChallengeResponse response = new ChallengeResponse(ChallengeScheme.HTTP_DIGEST, fields.get("username"), null);
			response.parameters.putAll(fields);
			return response;
		}
		return null;
	}

	// the header value for a call with this method to this request URI
	public String format(String method, String uri)
	{
		String password = secret == null ? "" : new String(secret);
		if (scheme == ChallengeScheme.HTTP_BASIC)
			return "Basic " + Base64.getEncoder().encodeToString((identifier + ":" + password).getBytes(StandardCharsets.UTF_8));

		String realm = parameters.get("realm");
		String nonce = parameters.get("nonce");
		String qop = parameters.get("qop");
		String ha1 = md5(identifier + ":" + realm + ":" + password);
		String ha2 = md5(method + ":" + uri);
		StringBuilder header = new StringBuilder("Digest username=\"" + identifier + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"");
		if (qop != null)
		{
			byte[] random = new byte[8];
			new SecureRandom().nextBytes(random);
			String cnonce = toHex(random);
			header.append(", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"");
			header.append(", response=\"" + md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) + "\"");
		}
		else
			header.append(", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"");
		if (parameters.get("opaque") != null)
			header.append(", opaque=\"" + parameters.get("opaque") + "\"");
		return header.toString();
	}

	// name=value pairs separated by commas, values quoted or not
	public static Map<String, String> parseParameters(String text)
	{
		Map<String, String> fields = new LinkedHashMap<String, String>();
		int i = 0;
		while (i < text.length())
		{
			int equals = text.indexOf('=', i);
			if (equals < 0)
				break;
			String name = text.substring(i, equals).trim().replaceAll("^,\\s*", "");
			StringBuilder value = new StringBuilder();
			i = equals + 1;
			if (i < text.length() && text.charAt(i) == '"')
			{
				i++;
				while (i < text.length() && text.charAt(i) != '"')
				{
					if (text.charAt(i) == '\\' && i + 1 < text.length())
						i++;
					value.append(text.charAt(i++));
				}
				i++;
			}
			else
			{
				while (i < text.length() && text.charAt(i) != ',')
					value.append(text.charAt(i++));
			}
			fields.put(name.trim(), value.toString().trim());
			while (i < text.length() && (text.charAt(i) == ',' || text.charAt(i) == ' '))
				i++;
		}
		return fields;
	}

	public static String md5(String text)
	{
		try
		{
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
