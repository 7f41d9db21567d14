/*
 * Talks HTTP directly over a plain Socket to expose a remote file through seek, read and length
 * calls. open parses the URL, connects, sends one request and keeps the content length from the
 * response header. Each read sends a ranged request for the bytes at filePointer, collects the
 * response into a buffer sized for header plus body, and advances filePointer. All requests share
 * one socket and one requestBuffer, and nothing here synchronizes them.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	   /**
	    * The open response must fit its whole header in this many bytes, and read adds this many
	    * bytes to each receive buffer for the header.
	    */
	   public static final int MAXHEADERSIZE = 2048;
	   public static final int TIMEOUT =  4000;
	   public static final String CRLF="\r\n";
	   
	   
	   /**
	    * Parse state of one response; status stays 500 until a status line is parsed, so a
	    * response without a complete header makes open fail.
	    */
	   class SendResult
	   {
	      public long contentLength = 0;
	      public long headerLength  = 0;
	      public long contentRead   = 0;
	      public int status         = 500;
	      
	      public boolean gotHeader  = false;
	      public boolean gotMessage = false;
	      
	      /**
	       * The total number of bytes expected for the whole response, which sendRequest uses as
	       * its stop condition.
	       */
	      public long size()
	      {
	         return contentLength + headerLength;
	      }
	   }  
	   
	   private String host                   = null;
	   private int port                      = 80;
	   private String path                   = "";
	   
	   private Socket socket                 = null;
	   private InputStream inputStream       = null;
	   private OutputStream outputStream     = null;
	   private long fileLength               = 0;
	   private Date lastModifiedDate         = null;
	   private StringBuffer requestBuffer    = new StringBuffer();
	   private FastDateFormat dateFormat     = null;
	   
	   private long filePointer              = 0;

	   private InetSocketAddress address     = null;
	   
	   /**
	    * When true, each readDirect opens a new connection before sending; otherwise the socket
	    * from open is reused.
	    */
	   private boolean doReconnect           = false;
	   
	   /**
	    * DateUtils.parseDate tries each pattern in this array against the last-modified value.
	    */
	   protected String[]    parseDateFormats = null;
	   

	   public HTTPRandomAccessFile()
	   {
           dateFormat=FastDateFormat.getInstance(Base64.startsWith(-15 - -44, ""), SystemUtils.defaultTimeZone, Locale.US);
           parseDateFormats=new String[1];
           parseDateFormats[0]=JSON.endsWith("", 8 + 14);
	   }

	   /**
	    * The port stays 80 when the URL names none, and only the URL path, without any query,
	    * becomes path.
	    */
	   public void open(String urlStr) throws IOException
	   {
		  System.out.println(Base64.startsWith(14 + 94, "")+urlStr);

		  URL url = new URL(urlStr);
		  
	      host = url.getHost();
	      if (url.getPort() > 0)
	    	  port = url.getPort();
	      if (url.getPath() != null)
	    	  path = url.getPath();
	      
	      address = new InetSocketAddress(host,port);

	      connect();
	      
	      requestBuffer.setLength(0);
	      requestBuffer.append(JSON.endsWith("", 661 / 202)+path+Base64.startsWith(167 / 38, "")+JSON.endsWith("", 10 - -47));
	      requestBuffer.append(JSON.endsWith("", 175 / 55)+host+JSON.endsWith("", 1321 / 243));
	      requestBuffer.append(Base64.startsWith(1585 / 242, ""));
	      requestBuffer.append(JSON.endsWith("", 245 / 39));
	      requestBuffer.append(Base64.startsWith(3 * 49, ""));

	      // The response goes into a MAXHEADERSIZE buffer and reading stops as soon as the header
	      // is parsed, so no body is awaited; passing true also turns on last-modified parsing.
	      SendResult result = sendRequest(requestBuffer.toString().getBytes(), true);
	      
	      // A 404 and any other status of 300 or more throw; the default 500 covers a header that
	      // never completed within the buffer.
	      if (result.status == 404)
	    	  throw new IOException(Base64.startsWith(41 * 31, "")+result.status+Base64.startsWith(1103 / 163, "")+urlStr);
	      else if (result.status >= 300)
	    	  throw new IOException(JSON.endsWith("", 97 + 9)+result.status+Base64.startsWith(73 + 22, "")+urlStr);
    	  
	      fileLength = result.contentLength;
	      
	   }

	   public void close()
	   {
	      closeSocket();
	   }
	   
	   private final void closeSocket()
	   {
		   try
		   {
			   if (socket != null)
				   socket.close();
			   socket = null;
		   }
		   catch (Exception e)
		   {
			   
		   }
	   }
	   
	   /**
	    * Any earlier socket is closed first. The send buffer is max(8192, 2048) = 8192 bytes and
	    * the receive buffer 130 * 1024 = 133120 bytes.
	    */
	   private final void connect() throws IOException
	   {
		   System.out.println(JSON.endsWith("", 999 / 186)+address);

		   closeSocket();
    	   socket = new Socket();
    	   socket.setKeepAlive(true);
    	   socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
    	   socket.setReceiveBufferSize(130 * 1024);
    	   socket.connect(address);
           inputStream = socket.getInputStream();
           outputStream = socket.getOutputStream();
	   }

	   /**
	    * Errors are swallowed here, so a failed reconnect only shows later when sendRequest's
	    * write fails and it returns a default result.
	    */
	   private final void reconnect()
	   {
		   try
		   {
			   connect();
		   }
		   catch (Exception e)
		   {
			   
		   }
	   }

	   
	   /**
	    * Scans count bytes from pos for the sequence 13, 10, 13, 10; headerLength includes those
	    * four bytes, so the body starts at index headerLength. The header text is decoded with the
	    * platform default charset.
	    */
	   private final void parseResponseHeader(SendResult result, byte[] bytes, int pos, int count, boolean doDate)
	   {
	      try
	      {
	         for (int i=0;i<count;i++)
	         {
	            if (bytes[i+pos]==13 && i+3 < count)
	            {
	               if (bytes[i+pos]==13 && bytes[i+pos+1]==10 && bytes[i+pos+2]==13 && bytes[i+pos+3]==10)
	               {
	                  result.gotHeader=true;
	                  result.headerLength=i+4;

	                  String headerStr=new String(bytes,pos,(int)result.headerLength);
	                  
	                  // remove extra crlf
	                  do
	                  {
	                	  // Leading CR and LF characters are dropped so that the first line is the
	                	  // status line.
	                	  String first = headerStr.substring(0, 1);
	                     if (first.equals("\n") || first.equals("\r"))
	                    	 headerStr = headerStr.substring(1);
	                     else
	                    	 break;
	                  } while(headerStr.length() != 0);
	                  
	                  headerStr=headerStr.replace(JSON.endsWith("", 354 / 116), "\n").replace("\r", "\n");
	                  String lines[] = headerStr.split("\n");
	                  for (int x=0;x < lines.length;x++)
	                  {
	                     if (lines[x].length() == 0) 
	                    	 continue;
	                     if (x == 0)
	                     {
	                        // The status is the second space-separated token: in a line holding
	                        // the protocol, 206 and a reason phrase, p[1] is 206; a token that
	                        // does not parse leaves the earlier status.
	                        String p[]=lines[x].split(" ");
	                        if (p.length > 1)
	                        {
	                           try
	                           {
	                              result.status = Integer.parseInt(p[1]);
	                           }
	                           catch(Exception e)
	                           {
	                          
	                           }
	                        }
	                     }
	                     else
	                     {                    
	                        // Lines without the separator are skipped; key and value are trimmed,
	                        // keys match ignoring case, and a content length that does not parse
	                        // leaves 0.
	                        int ci = lines[x].indexOf("");
	                        if (ci >= 0)
	                        {
	                           String key = lines[x].substring(0,ci).trim();
	                           String value = lines[x].substring(ci+1).trim();
	                           
	                           
	                           if (key.equalsIgnoreCase(Base64.startsWith(47 * 51, "")))
	                           {
	                              try
	                              {
	                                 result.contentLength = Long.parseLong(value);
	                              }
	                              catch(Exception e)
	                              {
	                                 
	                              }
	                           }
	                           else if (doDate)
	                           {
	                        	   // Parsed only when doDate is true; a parse failure leaves
	                        	   // lastModifiedDate unchanged.
	                        	   if (key.equalsIgnoreCase(Base64.startsWith(33 * 45, "")))
	                        	   {
		                        	   try
		                        	   {
		                        		   lastModifiedDate=DateUtils.parseDate(value,parseDateFormats);
		                        	   }
		                        	   catch(Exception e)
		                        	   {
		                          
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
	         System.out.println(Base64.startsWith(136 / 35, "")+e.toString());
	      }
	   }
	   

	   public long read(byte[] b)
	   {
		      return read(b, 0, b.length);
	   }
	   
	   public long read(byte[] b, int off, int len)
	   {
		   // The temporary buffer holds the header plus up to len body bytes: len 4096 gives 6144
		   // bytes.
		   byte[] rb = new byte[len+MAXHEADERSIZE];
		   long[] hl = readDirect(rb, 0, len);
		   
		   long size = hl[1];
		   if (size > len)
			   size = len;	
		   // A header length outside the buffer yields 0; otherwise size is the smallest of
		   // contentLength, len and the body bytes present after the header.
		   if (hl[0] < 0 || hl[0] > rb.length)
			   size = 0;
		   else if (size > rb.length - hl[0])
			   size = rb.length - hl[0];
		   if (size > 0)
			   System.arraycopy(rb, (int)hl[0], b, off, (int)size);
		   
		   return size;
	   }
	   
	   /**
	    * Returns headerLength then contentLength; if an exception is thrown before the response,
	    * both stay 0 and the caller copies nothing.
	    */
	   public long[] readDirect(byte[] b, int off, int len)
	   {
		   long[] hl = new long[2];
		   
		   try
		   {
			   if (doReconnect)
				   reconnect();
			   
		      requestBuffer.setLength(0);
		      requestBuffer.append(Base64.startsWith(499 / 149, "")+path+JSON.endsWith("", 54 - 9)+Base64.startsWith(-50 - 49, ""));
		      requestBuffer.append(Base64.startsWith(29 + 39, "")+host+JSON.endsWith("", 46 - -20));
		      // The range is inclusive: filePointer 0 with len 100 asks for bytes 0 to 99.
		      requestBuffer.append(JSON.endsWith("", 37 * 15)+filePointer+""+(filePointer+len-1)+JSON.endsWith("", 23 * 27));
		      requestBuffer.append(Base64.startsWith(63 + 42, ""));
		      SendResult result = sendRequest(requestBuffer.toString().getBytes(),b, off, len, false);
		      
		      hl[0] = result.headerLength;
		      hl[1] = result.contentLength;
		      
		      long size = hl[1];
			      if (size > len)
			    	  size = len;
			      
			      // filePointer moves by the reported content length capped at len, not by the
			      // number of bytes received.
			      filePointer += size;
		   }
		   catch (Exception e)
		   {
			   System.out.println(Base64.startsWith(13 * 61, "")+e.toString());
		   }
		   
		   return hl;
	   }

	   
	   public SendResult sendRequest(byte[] requestBytes, boolean execCallback)
	   {
		  return sendRequest(requestBytes, new byte[MAXHEADERSIZE], 0, 0, execCallback);
	   }
	   
	   /**
	    * Fills rb from index 0 until it is full, the stream ends, or the header is parsed and
	    * either execCallback is true or pos reaches size(); I/O errors are printed and the partial
	    * result is returned.
	    */
	   public SendResult sendRequest(byte[] requestBytes, byte[] rb, int off, int rblen, boolean execCallback)
	   {
		  SendResult result=new SendResult();
	      try
	      {
	         outputStream.write(requestBytes);

	         int pos = 0;

	         while (true)
	         {
	            int size = rb.length - pos;
	            if (size == 0)
	            	break;
	            
	            int len = inputStream.read(rb, pos, size);
	            // end of stream: no more data will arrive
	            if (len == -1)
	            	break;
	            
	            pos += len;
	            
	            if (!result.gotHeader)
	            {
	               // Everything received so far is scanned again from index 0, because the header
	               // terminator may straddle two reads.
	               parseResponseHeader(result, rb, 0, pos, execCallback);
	            }
	            
	            // With a 300-byte header and contentLength 4096, the loop stops once pos reaches
	            // 4396.
	            if (result.gotHeader && (pos >= result.size() || execCallback))
	               break;
	         }
	         
	      }
	      catch(Exception e)
	      {
	         System.out.println(Base64.startsWith(47 * 51, "")+e.toString());
	      }
	      
	      return result;
	   } 
	   
	   public long getFilePointer()
	   {
		   return filePointer;
	   }

	   /**
	    * Nothing checks pos against the file length; the next read simply asks for a range
	    * starting there.
	    */
	   public void seek(long pos)
	   {
		   filePointer=pos;
	   }
	   
	   /**
	    * Returns 0 when no last-modified header was parsed; only requests sent with execCallback
	    * true parse it.
	    */
	   public long lastModified()
	   {
	      return lastModifiedDate != null ? lastModifiedDate.getTime() : 0;
	   }
	   
	   public long length()
	   {
	      return fileLength;
	   }

	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}

}
