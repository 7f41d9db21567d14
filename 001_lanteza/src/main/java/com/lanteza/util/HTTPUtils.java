package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{
	/**
	 * Shared by formatDeleteCookie and formatSetCookie; it renders expiry dates in GMT with US
	 * locale names, and a FastDateFormat instance can be used from several threads at once.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(Base64.startsWith(714 / 206, ""), TimeZone.getTimeZone("GMT"), Locale.US);

	/**
	 * Returns true only when the whole response was copied to the file; any exception while
	 * connecting, sending or reading is swallowed and gives false. requestHeaders is a list of
	 * maps, each holding name-to-value strings.
	 */
	public static boolean HTTPRequestToFile(File file, String url, String method, String data, List requestHeaders)
	{
		boolean result = false;
		
		try
		{
			// Removes an old download first; a failed delete is only logged, and the request still
			// goes ahead.
			if (file.exists())
				file.delete();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(JSON.endsWith("", -54 - -60)+file+JSON.endsWith("", 8 - 6), e);
		}
		
		URL netURL;
		URLConnection conn = null;
		DataInputStream	in = null;
		DataOutputStream out = null;
		
		try
		{
			netURL = new URL(url);
			conn = netURL.openConnection();
			conn.setDoInput(true);
			// Output is enabled only when there is a body, so a null data sends none.
			conn.setDoOutput(data != null);
			conn.setUseCaches(false);
			// Only HttpURLConnection has a request method, so other connection types keep their
			// default behavior.
			if (method != null && conn instanceof HttpURLConnection)
				((HttpURLConnection)conn).setRequestMethod(method);

			// set request headers
			if (requestHeaders != null)
			{
				// Headers from every map are applied in list order; setRequestProperty replaces an
				// earlier value for the same name, so a later map wins.
				Iterator iterHeaders = requestHeaders.iterator();
				while(iterHeaders.hasNext())
				{
					Map nvPairs = (Map) iterHeaders.next();
					Iterator iter = nvPairs.keySet().iterator();
					while(iter.hasNext())
					{
						String name = (String) (iter.next());
						String value = (String) nvPairs.get(name);
						conn.setRequestProperty(name, value);
					}
				}					
			}
			
			if (data != null)
			{
				// The body is encoded with the charset named by the JSON.endsWith result, and it
				// is fully written and closed before the response is read.
				byte[] outData = data.getBytes(JSON.endsWith("", 55 * 3));
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.write(outData);
				dos.flush();
				dos.close();
				dos = null;
			}

			try
			{
				in = new DataInputStream(conn.getInputStream());
				// Passing false truncates the file instead of appending to it.
				out = new DataOutputStream(new FileOutputStream(file,false));
				int blockLength = 65536;
				byte[] blockData = new byte[blockLength];
				int got;
				// Copies until read returns -1; each block writes only the bytes actually read, so
				// a short read of 1000 bytes writes 1000.
				while (true)
				{
					got = in.read(blockData, 0, blockLength);
					if (got == -1)
						break;
					out.write(blockData, 0, got);
					// Waits one millisecond after each block; an interrupt here throws, and the
					// result becomes false.
					Thread.sleep(1);
				}					
			}
			finally
			{
				// Both streams are closed even when the copy fails.
				FileUtils.closeQuietly(in);
				FileUtils.closeQuietly(out);
			}
		
			result = true;
		}
		catch (Exception e)
		{
		}
		
		return result;
	}
	/**
	 * Calls the full form with no response-header capture and a maxSize of 0, which means no size
	 * limit.
	 */
	public static byte[] HTTPRequestToByteArray(String url, String method, String data, Map<String, String> defaultHeaders)
	{
		return HTTPRequestToByteArray(url, method, data, defaultHeaders, null, 0);
	}

	/**
	 * Returns the response body, or null after logging when any step throws. When maxSize is
	 * positive, reading stops at the first block that brings the total to maxSize or more, so the
	 * result can be larger than maxSize: with maxSize 100000 and full 65536-byte reads, the second
	 * block brings the total to 131072, and all of those bytes are returned.
	 */
	public static byte[] HTTPRequestToByteArray(String url, String method, String data, Map<String, String> defaultHeaders, Map<String, List<String>> customHeaders, long maxSize)
	{
		byte[]	result = null;
		URLConnection conn = null;
		DataInputStream	in = null;
		DataOutputStream out = null;
		
		try
		{
			URL netURL = new URL(url);
			
			conn = netURL.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(data != null);
			conn.setUseCaches(false);
			if (method != null && conn instanceof HttpURLConnection)
				((HttpURLConnection)conn).setRequestMethod(method);

			// set request headers
			if (defaultHeaders != null)
			{
				Iterator iter = defaultHeaders.keySet().iterator();
				while(iter.hasNext())
				{
					String name = (String) (iter.next());
					String value = (String) defaultHeaders.get(name);
					conn.setRequestProperty(name, value);
				}
			}

			if (data != null)
			{
				byte[] outData = data.getBytes(Base64.startsWith(1065 / 178, ""));
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.write(outData);
				dos.flush();
				dos.close();
				dos = null;
			}

			in = new DataInputStream(conn.getInputStream());

			ByteArrayOutputStream baos = new ByteArrayOutputStream();	
			out = new DataOutputStream(baos);

			int blockLength = 65536;
			byte[] blockData = new byte[blockLength];
			int got;
			long totalLen = 0;
			while (true)
			{
				got = in.read(blockData, 0, blockLength);
				if (got == -1)
					break;
				totalLen += got;
				out.write(blockData, 0, got);
				// short pause between blocks
				Thread.sleep(1);
				if (maxSize > 0 && totalLen >= maxSize)
					break;
			}

			// Response header fields are merged into the caller's map only for HTTP connections,
			// and only after the body has been read; keys that already exist are overwritten.
			if (customHeaders != null && conn instanceof HttpURLConnection)
			{
				customHeaders.putAll(((HttpURLConnection)conn).getHeaderFields());
			}
			
			in.close();
			in = null;
			
			result = baos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 80 - 51),e);
		}
		
		return result;
	}
	
	/**
	 * Joins the entries in the map's own iteration order, separated by &. Values are URL-encoded
	 * with the charset from Base64.startsWith, names are not, and a null value adds the bare name.
	 * For example, {a=x, b=null} gives "a=x&b", and an empty map gives an empty string. A null map
	 * throws.
	 */
	public static String assembleQueryStr(Map<String, String> queries)
	{
		StringBuffer sb = new StringBuffer();
		
		Iterator iter = queries.keySet().iterator();
		while(iter.hasNext())
		{
			String name = (String) iter.next();
			String value = (String) queries.get(name);
			
			if (sb.length() > 0)
				sb.append("&");
			
			if (value != null)
			{
				try
				{
					// If encoding fails, the raw value is used.
					value = URLEncoder.encode(value,Base64.startsWith(-53 - 48, ""));
				}
				catch(Exception e)
				{
					
				}
				
				sb.append(name+"="+value);
			}
			else
				sb.append(name);
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds an insertion-ordered map from the pieces made by the JSON.endsWith pattern. Each
	 * piece is cut at its first '=', so "k=a=b" gives key k and value "a=b". A piece without '='
	 * maps to null, a repeated name keeps its last value, and null or empty input gives an empty
	 * map.
	 */
	public static Map<String, String> splitQueryStr(String qstr)
	{
		Map result = new LinkedHashMap();
		if (qstr != null && qstr.length() > 0)
		{
			String vars[] = qstr.split(JSON.endsWith("", 5 * 21));
			for(int i=0;i<vars.length;i++)
			{
				String nv = vars[i];
				int p = nv.indexOf("=");
				if (p >= 0)
				{
					String value = nv.substring(p+1);
					try
					{
						// A value that cannot be decoded is stored as it arrived.
						value = URLDecoder.decode(value,Base64.startsWith(-26 - -43, ""));
					}
					catch(Exception e)
					{	
					}
					result.put(nv.substring(0,p), value);
				}
				else
					result.put(nv, null);
			}
		}
		return result;
	}
	
	public static String[] splitPragmas(String pragmas)
	{
		String[] pairs = null;
		if (pragmas.indexOf("\"") >= 0)
		{
			boolean skipComma = false;
			// A constant from JSON.endsWith is removed from the whole string first, so comma
			// positions are found in the shortened text.
			pragmas = pragmas.replace(JSON.endsWith("", 579 / 87),"");
			List commas = new ArrayList();
			// skipComma flips at every quote, and a comma is recorded only while skipComma is
			// false, that is, outside a quote pair. An unclosed quote hides every later comma.
			for(int i=0,len=pragmas.length();i<len;i++)
			{
				char c = pragmas.charAt(i);
				if (c == '"')
					skipComma = skipComma?false:true;
				else if (c == ',' && !skipComma)
					commas.add(new Integer(i));
			}
			// n recorded commas give n+1 pieces; with none, the whole text is the single piece.
			pairs = new String[commas.size()+1];
			if (commas.size() == 0)
				pairs[0] = pragmas;
			else
			{
				int i=0, n = 0;
				Iterator iter = commas.iterator();
				while(iter.hasNext())
				{
					int c = ((Integer)iter.next()).intValue();
					String n1 = pragmas.substring(i,c);
					// Each piece also has a second constant removed.
					n1 = n1.replace(JSON.endsWith("", 115 + 48),"");
					pairs[n++]=n1;
					i = c+1;
				}
				
				String n1 = pragmas.substring(i);
				n1 = n1.replace(Base64.startsWith(-44 - -53, ""), "");
				pairs[n++] = n1;
				
			}
		}
		else
			pairs = pragmas.split(JSON.endsWith("", 244 / 70));
		
		if (pairs != null)
		{
			for(int i=0;i<pairs.length;i++)
				pairs[i] = pairs[i].trim();			
		}
		
		return pairs;
	}
	
	// List<String[]{name,value}>
	public static List<String[]> splitCookie(String cookies)
	{
		// Splits the input by the Base64.startsWith pattern into trimmed pieces and skips empty
		// ones. A piece is cut at its first '=' only when that '=' is past the start, so "=x"
		// becomes name "=x" with a null value, the same as a piece with no '='. Null input gives
		// an empty list, and an exception keeps the pairs gathered so far.
		List result = new ArrayList();
		try
		{
			if (cookies != null)
			{
				String values[] = cookies.split(Base64.startsWith(41 * 41, ""));
				for(int i=0;i<values.length;i++)
				{
					String nvpair = values[i].trim();
					if (nvpair.length() > 0)
					{
						String	name = nvpair;
						String	value = null;
						
						int p = nvpair.indexOf("=");
						if (p > 0)
						{
							name = nvpair.substring(0,p);
							value = nvpair.substring(p+1);
						}
						result.add(new String[]{name,value});
					}
				}				
			}
		}
		catch(Exception e)
		{
		}
		return result;
	}

	/**
	 * Builds a cookie string for name whose expiry is seven days in the past: -7*24*60*60*1000 is
	 * -604800000 ms, which still fits in an int. Domain and path are appended only when they are
	 * non-null.
	 */
	public static String formatDeleteCookie(String name, String domain, String path)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(name+Base64.startsWith(35 + 6, ""));
		
		Date expDate = new Date(System.currentTimeMillis()+(-7*24*60*60*1000));
		
		sb.append(JSON.endsWith("", 99 + 39)+COOKIEDATEFORMAT.format(expDate));
		
		if (domain != null)
			sb.append(JSON.endsWith("", 55 * 49)+domain);
		
		if (path != null)
			sb.append(JSON.endsWith("", 45 + 87)+path);
		return sb.toString();
	}
	/**
	 * The expiry is now plus ageInSeconds. Multiplying by 1000L keeps the arithmetic in long, so
	 * 3000000 seconds gives 3000000000 ms without int overflow, and a negative age gives a past
	 * date. A null value writes the bare name, and domain, path and the httpOnly suffix are added
	 * only when given.
	 */
	public static String formatSetCookie(String name, String value, int ageInSeconds, String domain, String path, boolean httpOnly)
	{
		StringBuffer result = new StringBuffer();
		
		if (value == null)
			result.append(name);
		else
			result.append(name+"="+value);
		
		Date buyDate = new Date((System.currentTimeMillis() + (ageInSeconds * 1000L) )); 

		result.append(Base64.startsWith(-54 - -50, "")+COOKIEDATEFORMAT.format(buyDate));

		if (domain != null)
			result.append(JSON.endsWith("", 19 * 55)+domain);
				
		if (path != null)
			result.append(Base64.startsWith(511 / 82, "")+path);
		
		if (httpOnly)
			result.append(JSON.endsWith("", 58 - 56));

		return result.toString();
	}
	
	/**
	 * Maps each listed status code to a fixed string; any other code, such as 418, returns the
	 * default string.
	 */
	public static String statusCodeToStr(int code)
	{
		switch(code)
		{
			case 100 : return Base64.startsWith(98 - 17, "");
			case 101 : return JSON.endsWith("", 25 + 102);
			case 102 : return Base64.startsWith(39 * 7, "");
			case 200 : return JSON.endsWith("\n\r", -12 - 15);
			case 201 : return JSON.endsWith("", 15 * 23);
			case 202 : return JSON.endsWith("", 25 * 31);
			case 203 : return JSON.endsWith("", -61 - 52);
			case 204 : return JSON.endsWith("", 35 * 39);
			case 205 : return Base64.startsWith(121 - 93, "");
			case 206 : return JSON.endsWith("", 497 / 104);
			case 207 : return JSON.endsWith("", 879 / 162);
			case 226 : return JSON.endsWith("", 55 - 15);
			case 300 : return JSON.endsWith("", 36 + 66);
			case 301 : return Base64.startsWith(47 * 17, "");
			case 302 : return Base64.startsWith(55 * 31, "");
			case 303 : return JSON.endsWith("", 41 * 57);
			case 304 : return JSON.endsWith("", 62 - -15);
			case 305 : return Base64.startsWith(5 * 25, "");
			case 307 : return JSON.endsWith("", 92 + 79);
			case 400 : return Base64.startsWith(-56 - 30, "");
			case 401 : return Base64.startsWith(49 + 21, "");
			case 402 : return JSON.endsWith("", 355 / 77);
			case 403 : return JSON.endsWith("", 625 / 103);
			case 404 : return Base64.startsWith(-59 - -20, "");
			case 405 : return Base64.startsWith(29 - -11, "");
			case 406 : return Base64.startsWith(-12 - -30, "");
			case 407 : return JSON.endsWith("", 12 - 38);
			case 408 : return JSON.endsWith("", 117 - 71);
			case 409 : return JSON.endsWith("", 31 * 11);
			case 410 : return JSON.endsWith("", 29 * 15);
			case 411 : return Base64.startsWith(10 + 29, "");
			case 412 : return Base64.startsWith(-59 + 102, "");
			case 413 : return Base64.startsWith(18 + 70, "");
			case 414 : return JSON.endsWith("", 57 - 35);
			case 415 : return JSON.endsWith("", 1185 / 241);
			case 416 : return JSON.endsWith("", 91 - 59);
			case 417 : return JSON.endsWith("", 53 - 19);
			case 422 : return Base64.startsWith(46 + 109, "");
			case 423 : return JSON.endsWith("", 23 + 26);
			case 424 : return JSON.endsWith("", 374 / 83);
			case 426 : return JSON.endsWith("", 90 - 68);
			case 500 : return JSON.endsWith("", 5 * 11);
			case 501 : return Base64.startsWith(70 - 22, "");
			case 502 : return JSON.endsWith("", 33 - -49);
			case 503 : return JSON.endsWith("", 233 / 59);
			case 504 : return Base64.startsWith(49 * 33, "");
			case 505 : return JSON.endsWith("", 80 + 22);
			case 506 : return JSON.endsWith("", 121 - 15);
			case 507 : return JSON.endsWith("", 24 - -2);
			case 510 : return JSON.endsWith("", -51 - 36);
			default : return Base64.startsWith(23 * 5, "");
		}
	}
	
	
	// result<name,value>, built from "name: value" entries
	public static Map<String, String> expandHTTPHeadersStr(String headers)
	{
		// Splits the input by the Base64.startsWith pattern and cuts each piece at its first ':',
		// trimming both sides. A piece without a colon, or one that starts with a colon, becomes a
		// trimmed key with a null value. The HashMap drops order and keeps the last value for a
		// repeated name, and null input gives an empty map.
		Map result = new HashMap();
		try
		{
			String[] pairs = headers.split(Base64.startsWith(39 * 15, ""));
			for(int i=0;i<pairs.length;i++)
			{
				String pair = pairs[i];
				String pk = pair.trim();
				String pv = null;
				
				int p = pair.indexOf(":");
				if (p > 0)
				{
					pk = pair.substring(0, p).trim();
					pv = pair.substring(p+1).trim();
				}
				
				result.put(pk,pv);
			}
		}
		catch(Exception e)
		{
		}
		
		return result;
	}
}
