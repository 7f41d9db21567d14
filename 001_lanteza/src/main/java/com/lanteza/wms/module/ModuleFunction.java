/*
 * Wraps one reflected Method and the object it is called on, so module callbacks can be fired with
 * typed argument lists. Each invoke overload packs its parameters into an Object array in the
 * order given and hands that array to Method.invoke. Which overload runs is fixed at compile time
 * by the caller's argument types, so the stored Method must take exactly that list of parameters.
 * Any exception is caught and logged with the method name and never reaches the caller: one thrown
 * inside the callback and wrapped, an argument count or type mismatch, or a null method. The
 * callback's return value is dropped.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	/**
	 * The constructor sets these four fields and the shown code never changes them. target may be
	 * null, which Method.invoke accepts only for a static method; otherwise the
	 * NullPointerException ends up in the catch blocks below.
	 */
	Class targetClass = null;
	Method method = null;
	String methodName = null;
	Object target = null;
	
	public ModuleFunction(Class targetClass, Method method, String methodName, Object target)
	{
		this.targetClass = targetClass;
		this.method = method;
		this.methodName = methodName;
		this.target = target;
	}

	/**
	 * notes goes first, then client, function and result. Because nothing is returned, any output
	 * has to go through the passed objects.
	 */
	public void invoke(String notes, IClient client, RequestFunction function, AMFDataList result)
	{
		try
		{
			method.invoke(target, new Object[] { notes, client, function, result });
		}
		catch (Exception e)
		{
			// The log text is the helper call's result followed by the method name and a closing
			// parenthesis. The exception is passed along so its stack trace is logged too.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("f~g}xq=", 29 * 27)+this.methodName+")", e);
		}
	}
	
	/**
	 * Unlike the other overloads, this one calls the method on the target argument, which hides
	 * the field. The same Method can therefore be run against different objects, and a null
	 * argument works only for a static method.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList result, Object target)
	{
		try
		{
			method.invoke(target, new Object[] { client, function, result });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.startsWith(8 - -12,  "}{`xs|2")+this.methodName+")", e);
		}
	}
	
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, req, resp });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.startsWith(41 * 47, "nf\u007fe`i%")+this.methodName+")", e);
		}
	}
	
	/**
	 * The byte array is added after the response as a fourth slot, so the callback must take these
	 * four parameters in this order.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, req, resp, data });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.startsWith(19 * 45, ">6/509u")+this.methodName+")", e);
		}
	}

	public void invoke(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, req, resp });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("\"\";!$5y", 53 * 31)+this.methodName+")", e);
		}
	}
	
	/**
	 * Only the session and the raw bytes are passed; a null array is forwarded as it is.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, byte[] data)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, data });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.startsWith(50 + 39, "04-36;w")+this.methodName+")", e);
		}
	}
	
	/**
	 * startTimecode and bitrate are boxed into Long and Integer inside the array, and
	 * Method.invoke unboxes them again, so the target may declare long and int parameters. For
	 * example, 9000 goes in as Long 9000 and reaches the callback as the primitive 9000.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo cencInfo , long startTimecode, int bitrate)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, index, cencInfo, startTimecode, bitrate });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.startsWith(55 + 26, "8<%;>3\u007f")+this.methodName+")", e);
		}
	}

	public void invoke(HTTPStreamerSessionSanJose httpSession, byte[] data)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, data });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("6nwmha-", 17 * 15)+this.methodName+")", e);
		}
	}

	public void invoke(IApplicationInstance applicationInstance, String key, byte[] data)
	{
		try
		{
			method.invoke(target, new Object[] { applicationInstance, key, data });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.startsWith(3 * 25, "\"\";!$5y")+this.methodName+")", e);
		}
	}

	/**
	 * This uses the same five-slot layout as the Cupertino index overload, with a packetizer and
	 * an alias in front; timecode and bitrate are boxed the same way.
	 */
	public void invoke(ILiveStreamPacketizer streamPacketizer, String canonicalAlias, CupertinoEncInfo cencInfo, long timecode, int bitrate)
	{
		try
		{
			method.invoke(target, new Object[] { streamPacketizer, canonicalAlias, cencInfo, timecode, bitrate });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("jjsilm!", 184 / 52)+this.methodName+")", e);
		}
	}

	public void invoke(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo prKeyInfo)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, prKeyInfo });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.startsWith(42 - -56, "+-2*-\"`")+this.methodName+")", e);
		}
	}

	/**
	 * The CencInfo overloads carry a timecode but no bitrate, so their targets take four
	 * parameters.
	 */
	public void invoke(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex index, CencInfo cencInfo, long startTimecode)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, index, cencInfo, startTimecode });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.startsWith(558 / 120, "mkphcl\"")+this.methodName+")", e);
		}		
	}
	
	public void invoke(ILiveStreamPacketizer streamPacketizer, String canonicalAlias, CencInfo cencInfo, long timecode)
	{
		try
		{
			method.invoke(target, new Object[] { streamPacketizer, canonicalAlias, cencInfo, timecode });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.startsWith(51 - -43, "716.)&l")+this.methodName+")", e);
		}		
	}
	
	public void invoke(String dstStreamName, IMediaStream srcMediaStream, IPushPublishSession pushPublishSession)
	{
		try
		{
			method.invoke(target, new Object[] { dstStreamName, srcMediaStream, pushPublishSession });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.startsWith(1208 / 205, "lhqgbo#")+this.methodName+")", e);
		}		
	}
	
	/**
	 * This has the same shape as the key-and-bytes overload but ends in PlayReadyKeyInfo, so the
	 * static type of the last argument picks the overload. A literal null there matches both
	 * overloads and does not compile.
	 */
	public void invoke(IApplicationInstance applicationInstance, String canonicalAlias, PlayReadyKeyInfo prKeyInfo)
	{
		try
		{
			method.invoke(target, new Object[] { applicationInstance, canonicalAlias, prKeyInfo });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("|xawr\u007f3", 17 + 36)+this.methodName+")", e);
		}
	}
	
	/**
	 * The parameter types match the four-argument client overload without its target, and this one
	 * calls the method on the target field.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			method.invoke(target, new Object[] { client, function, params });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("::#9<=q", 17 * 35)+this.methodName+")", e);
		}
	}

	/**
	 * The argument is wrapped in an explicit one-element array, so even an array passed as
	 * moduleBase reaches the callback as a single parameter.
	 */
	public void invoke(Object moduleBase)
	{
		try
		{
			method.invoke(target, new Object[] { moduleBase });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("zzcy|}1", 25 - 6)+this.methodName+")", e);
		}
	}
	
}
