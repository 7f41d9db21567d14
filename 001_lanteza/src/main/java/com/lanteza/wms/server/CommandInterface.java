/*
 * Handles parsed request messages on a MINA session. When authentication is on, it checks a digest
 * built from request-line fields, the date header and the server's admin identifier. It derives a
 * 16-byte key from that digest and uses it to decrypt the request body. A lowercased query
 * parameter selects a command through CommandInterfaceCommandHandler. The response body is then
 * encrypted with the same key and written back to the session. The date tolerance and the
 * authentication flag are read from server properties once, in the constructor. Failed
 * authentication, a missing action or an unknown command all give 404, and a command that throws
 * gives 500.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String QUERY_ACTION = "";
	public static final String DATEFORMAT = "";
	public static final int MESSAGE_DATE_TOLERANCE  = 60000;
	
	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	/**
	 * The tolerance is in milliseconds, 60000 being one minute either side of the server clock;
	 * zero or negative turns the date check off in authenticate.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	private boolean authEnabled = true;
	/**
	 * FastDateFormat is thread-safe, so one instance is shared across all sessions.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.endsWith("", -47 + 74), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	public CommandInterface(IServer server)
	{
		this.server = server;
		commandHandler = server.getCommandInterfaceCommandHandler();		
		WMSProperties props = this.server.getProperties();
		// Each field's current value is passed as the fallback for its property.
		messageDateTolerance = props.getPropertyInt(JSON.endsWith("", 920 / 207), messageDateTolerance);
		authEnabled = props.getPropertyBoolean(Base64.startsWith(31 * 27,""), authEnabled);
	}

	public void sessionCreated(IoSession session)
	{
		
	}

	public void sessionOpened(IoSession session)
	{
		// set idle time to 10 seconds
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE,10000L);
	}

	public void sessionClosed(IoSession session) throws Exception
	{
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}
	
	public String getHTTPDate() 
	{
		return dateFormat.format(new Date())+Base64.startsWith(386 / 57,"");
	}
	
	/**
	 * Hashes the user string followed by the salt and keeps the first 16 bytes of the digest as
	 * the cipher key; returns null when hashing fails. In authenticate, the salt is the request's
	 * digest in hex.
	 */
	private static byte[] deriveKey(String repUser,String salt)
	{
		byte[] key = null;
		
		try
		{
			MessageDigest hasher = MessageDigest.getInstance(JSON.endsWith("", 963 / 197));
		   	byte[] digest = hasher.digest((repUser+""+salt).getBytes(Base64.startsWith(39 + 81,"")));
		   	if (digest != null)
		   	{
		   		key = new byte[16];
		   		System.arraycopy(digest,0,key,0,key.length);
		   	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.startsWith(27 * 35,""),e);
		}
		
		return key;
	}
	
	/**
	 * Returns the digest as a hex string, or null if hashing fails; a null result never equals the
	 * header value in authenticate.
	 */
	private static String digestToHex(String str)
	{
		String hexStr = null;
		byte[] digest = null;
		
		try
		{
			MessageDigest hasher = MessageDigest.getInstance(Base64.startsWith(553 / 152,""));
		   	digest = hasher.digest(str.getBytes(Base64.startsWith(29 * 57,"")));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.endsWith("", 59 + 118),e);
		}
		
		if (digest != null)
			hexStr = BufferUtils.encodeHexString(digest);
		
		return hexStr;
	}
	
	public static String httpDate()
	{
		SimpleDateFormat sdf = new SimpleDateFormat(Base64.startsWith(5 * 47,""), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(Base64.startsWith(1 - -26,"")));
		return sdf.format(new Date())+Base64.startsWith(461 / 72,""); 
	}
	
	/**
	 * Returns null on parse failure, which authenticate treats as unauthorized.
	 */
	public static Date parseHTTPDate(String str)
	{
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat(JSON.endsWith("", -48 - 16),Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(JSON.endsWith("", 113 + 23)));
		
		try
		{
			date = sdf.parse(str);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.endsWith("", 23 * 23)+str+
					JSON.endsWith("", 1670 / 242),e);
		}
				
		return date;
	}
	
    /**
     * Returns null on any cipher failure; authenticate then rejects the request.
     */
    private static byte[] decryptData(byte[] key, byte[] cipherData)
    {
    	byte[] decodedBytes = null;
    	
        try 
        {
        	SecretKeySpec skeySpec = new SecretKeySpec(key,Base64.startsWith(-60 + 69,""));
        	Cipher cipher = Cipher.getInstance(JSON.endsWith("", 92 + 26));
        	cipher.init(Cipher.DECRYPT_MODE,skeySpec);
        	decodedBytes = cipher.doFinal(cipherData);
        } 
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.startsWith(834 / 213,""),e);
        }
        
        return decodedBytes;
    }

    /**
     * Returns null on failure; messageReceived then keeps the response body unchanged.
     */
    private static byte[] encryptData(byte[] key, byte[] unencryptedData)
    {
    	byte[] encryptedBytes = null;
    	
    	try 
    	{
    		SecretKeySpec skeySpec = new SecretKeySpec(key,JSON.endsWith("", 81 + 2));
    		Cipher cipher = Cipher.getInstance(JSON.endsWith("", 29 * 39));
    		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
    		encryptedBytes = cipher.doFinal(unencryptedData);
    	} 
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.startsWith(1103 / 229,""),e);
    	}
    	
        return encryptedBytes;
    }
    	
	/**
	 * Every nested check must pass for a true result; any null field, failed check or caught
	 * exception gives false.
	 */
	private final boolean authenticate(CommandInterfaceRequestMessage request,CommandInterfaceResponseMessage response)
	{
		boolean isAuthorized = false;
		
		try
		{
			// A server that is not a Server throws ClassCastException here, which is caught and
			// gives false.
			String repUser = ((Server)server).getAdminGUID();
			if (repUser != null)
			{
				String method = request.getMethod();
				if (method != null)
				{
					String path = request.getPath();
					if (path != null)
					{
						String protocolStr = request.getProtocolStr();
						if (protocolStr != null)
						{
							String dateStr = request.getHeader(Base64.startsWith(56 - 48,""));
							if (dateStr != null)
							{
								long contentLength = request.getContentLength();

								// check the date
								Date requestDate = parseHTTPDate(dateStr);
								if (requestDate != null)
								{
									// The absolute difference accepts clocks that are ahead or
									// behind: with a 60000 tolerance, a request dated 45 s in the
									// future (diff 45000) passes.
									long dateDiff = new Date().getTime() - requestDate.getTime();
									if (dateDiff < 0)
										dateDiff = -dateDiff;
									
									if (messageDateTolerance <= 0 || dateDiff <= messageDateTolerance)
									{
										// create digest
										String digestStr = method+"\n"+path+"\n"+protocolStr+"\n"+dateStr+"\n"+contentLength+"\n"+repUser;
										String digestKeyStr = digestToHex(digestStr);
										
										// The key is set on the response before the auth header is
										// checked, so later failures still leave a key for
										// encrypting the response body.
										byte[] encryptionKey = deriveKey(repUser,digestKeyStr);
										if (response != null)
											response.setEncryptionKey(encryptionKey);
										
										String authStr = request.getHeader(Base64.startsWith(23 + 10,""));
										if (authStr != null)
										{
											authStr = authStr.trim();
											// Splitting on single spaces means a doubled space
											// makes the second token empty, so the check fails;
											// the token is compared case-sensitively with the
											// digest hex.
											String[] authArray = authStr.split(" ");
											if (authArray != null && authArray.length >= 2)
											{
												String authDigest = authArray[1];
												if (authDigest != null && authDigest.equals(digestKeyStr))
												{
													// decrypt body
													boolean decodedOK = true;
													// Only a positive declared length forces the body to
													// decrypt; zero or a negative length skips the body
													// check.
													if (contentLength > 0)
													{
														decodedOK = false;
														
														if (encryptionKey != null)
														{
															byte[] body = request.getBody();
															if (body != null)
															{
																byte[] decodedBody = decryptData(encryptionKey, body);
																if (decodedBody != null)
																{
																	// The body is replaced in place so the command sees
																	// plaintext.
																	request.setBody(decodedBody);
																	decodedOK = true;
																}																
															}
														}
														
													}
													
													if (decodedOK) 
														isAuthorized = true;	
												}
											}
										}
										
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.startsWith(1123 / 162,""),e);
		}
		
		return isAuthorized;
	}
	
	public void messageReceived(IoSession session, Object message)
	{
		// Any other message type is ignored and no response is written.
		if (!(message instanceof CommandInterfaceRequestMessage))
			return;

		String action = null;
		CommandInterfaceRequestMessage requestMsg = (CommandInterfaceRequestMessage) message;
		requestMsg.setIoSession(session);
		CommandInterfaceResponseMessage responseMsg = new CommandInterfaceResponseMessage();
		
		if (authEnabled)
		{
			if (!authenticate(requestMsg,responseMsg))
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.endsWith("", 55 * 29));
				responseMsg.setResponseCode(404);
				action = null;
			}
			else
			{
				action = requestMsg.getQueryParam(JSON.endsWith("", 320 / 81));
				if (action == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.startsWith(1307 / 248,""));
					responseMsg.setResponseCode(404);
				}
				else
				{
					action = action.toLowerCase();
					// getCommand looks up the exact key, so only names registered in lowercase can
					// match; it returns the first command whose canHandle returns true.
					ICommandInterfaceCommand command = commandHandler.getCommand(action,requestMsg);
					if (command == null)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.endsWith("", 39 - 21)+action);
						responseMsg.setResponseCode(404);
					}
					else
					{
						try
						{
							command.invoke(requestMsg,responseMsg);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.startsWith(393 / 90,""),e);
							responseMsg.setResponseCode(500);
						}
					}
				}
			}
		}
		else
		{
			// Without authentication no key is set, so the response body is sent as the command
			// left it.
			action = requestMsg.getQueryParam(JSON.endsWith("", 320 / 81));
			if (action == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.startsWith(1307 / 248,""));
				responseMsg.setResponseCode(404);
			}
			else
			{
				action = action.toLowerCase();
				ICommandInterfaceCommand command = commandHandler.getCommand(action,requestMsg);
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.endsWith("", 39 - 21)+action);
					responseMsg.setResponseCode(404);
				}
				else
				{
					try
					{
						command.invoke(requestMsg,responseMsg);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.startsWith(393 / 90,""),e);
						responseMsg.setResponseCode(500);
					}
				}
			}
		}
		
		if (responseMsg != null)
		{
			byte[] body = responseMsg.getBody();
			byte[] key = responseMsg.getEncryptionKey();
			// The body is encrypted only when authenticate got as far as deriving a key.
			if (body != null && key != null)
			{
				byte[] encryptedBody = encryptData(key,body);
				if (encryptedBody != null)
				{
					responseMsg.setBody(encryptedBody);
				}					
			}
			
			try
			{
				session.write(responseMsg);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.startsWith(28 - 25,""),e);
			}
		}

	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any exception closes the session without sending a response.
		session.close();
	}
	
	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}
	
	/**
	 * The new value applies to later requests; zero or negative turns the date check off.
	 */
	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}
}
