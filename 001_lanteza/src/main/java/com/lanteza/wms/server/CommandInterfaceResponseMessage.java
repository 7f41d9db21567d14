package com.lanteza.wms.server;

import java.nio.charset.StandardCharsets;

/**
 * The answer of the command interface: a response code and an optional body, encrypted with the
 * request's key when the request was authenticated.
 */
public class CommandInterfaceResponseMessage
{
	private int responseCode = 200;
	private byte[] body = null;
	private byte[] encryptionKey = null;

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}

	// the HTTP response: status line, headers, body
	public byte[] toBytes()
	{
		int length = body == null ? 0 : body.length;
		String header = "HTTP/1.1 " + responseCode + " " + (responseCode == 200 ? "OK" : responseCode == 404 ? "Not Found" : responseCode == 400 ? "Bad Request" : "Error") + "\r\n"
			+ "Date: " + CommandInterface.httpDate() + "\r\n"
			+ "Content-Length: " + length + "\r\n"
			+ "Connection: close\r\n\r\n";
		byte[] headerBytes = header.getBytes(StandardCharsets.US_ASCII);
		byte[] bytes = new byte[headerBytes.length + length];
		System.arraycopy(headerBytes, 0, bytes, 0, headerBytes.length);
		if (length > 0)
			System.arraycopy(body, 0, bytes, headerBytes.length, length);
		return bytes;
	}
}
