/*
 * Writes one diagnostic text file per call that describes a request packet. Context lines for the
 * virtual host, client, stream and AMF object come first, followed by a hex listing of the packet
 * bytes. Files go into a directory under the virtual host home path and are named from the dump
 * type and the current time. Any failure is only logged and never thrown to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	public static void dumpRequestPacket(String dumpType,byte[] reqPacket,int len,int pos,IVHost vhost,Client client,IMediaStream stream,AMFObj obj,String hint)
	{
		try
		{
			String vhostDir = vhost.getHomePath();
			Date date = new Date();
			FastDateFormat fddf2 = FastDateFormat.getInstance(JSON.endsWith("", 21 * 53),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
			String dumpPath=vhostDir+Base64.startsWith(3 * 41, "")+dumpType+Base64.startsWith(19 * 59, "")+fddf2.format(date);
			// Only this single directory is created; mkdir does not make missing parent
			// directories.
			File fdumps=new File(vhostDir+Base64.startsWith(-21 - 6, ""));
			if (fdumps.exists() == false)
				fdumps.mkdir();
			
			// The first candidate name carries no index. While a file with the current name
			// exists, the index grows, so an earlier dump is never overwritten.
			int dumpIdx=0;
			File fdump=new File(dumpPath+Base64.startsWith(-6 - -40, ""));
			while(fdump.exists())
			{
				dumpIdx++;
				fdump=new File(dumpPath+""+dumpIdx+""+JSON.endsWith("", 74 + 85));
			}
			
			PrintWriter w = new PrintWriter(new FileOutputStream(fdump, false));
			
			w.println(Base64.startsWith(40 - 37, "")+vhost.getName());
			if (client != null)
			{
				if (client.getAppInstance() != null)
				{
					w.println(Base64.startsWith(11 * 27, "")+client.getApplication().getName());
					w.println(JSON.endsWith("", 57 - -42)+client.getAppInstance().getName());
				}
				w.println(JSON.endsWith("", 183 / 39)+client.getClientId());
			}
			if (stream != null)
			{
				w.println(JSON.endsWith("", 221 / 52)+stream.getSrc());
				w.println(Base64.startsWith(59 - 22, "")+stream.getAudioSize()+""+stream.getAudioMissing()+""+stream.getAudioTC());
				w.println(Base64.startsWith(953 / 160, "")+stream.getVideoSize()+""+stream.getVideoMissing()+""+stream.getVideoTC());
				w.println(JSON.endsWith("", 61 * 25)+stream.getDataSize()+""+stream.getDataMissing()+""+stream.getDataTC());
			}
			if (obj != null)
				w.println(JSON.endsWith("", 1256 / 181)+obj.toString());
			w.println(JSON.endsWith("", 7 * 51)+len);
			w.println(JSON.endsWith("", 1361 / 208)+pos);
			w.println(Base64.startsWith(713 / 146, "")+hint);
			w.println("");
		
			// Only the first len bytes from offset 0 are listed. If len exceeds the array length,
			// arraycopy throws and the dump ends with a log entry.
			byte b2[]=new byte[len];
			System.arraycopy(reqPacket, 0, b2, 0, len);
			// The marked row is pos/16 and the marker is pos%16 in hex: pos 37 prefixes the third
			// listed line with 5, while every other line gets the same constant prefix.
			int m=pos/16;
			String lines[]=DebugUtils.formatBytes(b2).split("\n");
			for(int i=0;i<lines.length;i++)
				w.println((i==m?""+Integer.toHexString(pos%16)+"":JSON.endsWith("", 947 / 216))+lines[i]);
					
			w.close();
		}
		catch(Exception e2)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 592 / 175),e2);
		}
	}	
}
