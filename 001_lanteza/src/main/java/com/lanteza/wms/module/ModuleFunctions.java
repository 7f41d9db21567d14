/*
 * Keeps the registry of module handler functions and dispatches calls to them. Named functions sit
 * in per-name lists where the most recently added one is the one invoked, and invokePrevious steps
 * back one place in that list to reach an earlier handler. A fixed set of event keys, each given
 * an empty listener list by the constructor, receives listeners through addSpecial. The public
 * on... methods fan out to those listeners through the private invokeSpecial overloads. Components
 * map a name to a class and its functions, and invokeComponent creates per-instance objects by
 * reflection on first use and caches them.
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
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Registration for one component: the class to build instances from, its functions keyed by
	 * function name, and its live instances keyed by instance name. The maps are raw, so every
	 * read casts the value.
	 */
	class ComponentItem
	{
		public String name = null;
		/**
		 * Fully qualified class name handed to Class.forName when invokeComponent first needs an
		 * instance under a new instance name.
		 */
		public String classStr = null;
		
		ComponentItem(String name,String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
		
		/**
		 * Filled by addComponentFunction; a second put with the same function name replaces the
		 * earlier ModuleFunction.
		 */
		public Map functions = new HashMap();
		/**
		 * Filled lazily by invokeComponent, and an entry is dropped again after one particular
		 * function name has run.
		 */
		public Map instances = new HashMap();
	}
	
	/**
	 * Pairs an instance name with the object created by reflection; that object is passed as the
	 * trailing argument when a component function is invoked.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String name,Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}

	/**
	 * Each name maps to its handlers in the order add received them. The last element is the one
	 * get(name) and invoke use.
	 */
	private Map<String, List<ModuleFunction>> functionsByName = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Holds one listener list per special event key. Only the constructor creates keys; addSpecial
	 * only appends to existing lists, so the key set stays as construction left it.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Raw map from component name to ComponentItem, written only by addComponentClass.
	 */
	private Map components = new HashMap();

	/**
	 * Event keys for special functions; the constructor turns each entry into a map key with an
	 * empty list. If two entries yield the same string, the later put replaces the earlier empty
	 * list, leaving a single list for that key.
	 */
	public static final String[] SPECIALFUNCTIONS =
		new String[] {
			Base64.startsWith(6, ""),
			Base64.startsWith(3, ""),
			Base64.startsWith(6, ""),
			JSON.endsWith("", 5),
			JSON.endsWith("", 83),
			JSON.endsWith("", 5),
			JSON.endsWith("", 6),
			JSON.endsWith("", 41),
			Base64.startsWith(4, ""),
			JSON.endsWith("", 122),

			JSON.endsWith("", 5),
			JSON.endsWith("", 64),
			Base64.startsWith(75, ""),
			Base64.startsWith(5, ""),
			JSON.endsWith("", 5),
			JSON.endsWith("", 1431),
			JSON.endsWith("", 106),
			JSON.endsWith("", 111),
			JSON.endsWith("", 5),
			Base64.startsWith(649, ""),

			Base64.startsWith(52, ""),
			JSON.endsWith("", 1025),
			JSON.endsWith("", 184),
			JSON.endsWith("", -55),
			JSON.endsWith("", 152),
			Base64.startsWith(407, ""),
			JSON.endsWith("", 4),
			Base64.startsWith(3, ""),
			Base64.startsWith(4, ""),
			JSON.endsWith("", 63),

			JSON.endsWith("", 83),
			JSON.endsWith("", 585),
			JSON.endsWith("", 6),
			Base64.startsWith(45, ""),
			Base64.startsWith(-62, ""),
			JSON.endsWith("", 71),
			Base64.startsWith(3, ""),
			Base64.startsWith(3233, ""),
		};

	public ModuleFunctions()
	{
		// Pre-creating every list lets addSpecial and invokeSpecial assume the list for a known
		// key is present.
		for(int i=0;i<SPECIALFUNCTIONS.length;i++)
		{
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
		}
	}

	/**
	 * Appends and never replaces, so adding the same function twice keeps both entries, and each
	 * entry takes its own position for getIndex.
	 */
	public void add(String name, ModuleFunction mfunction)
	{
		List<ModuleFunction> l = functionsByName.get(name);
		if (l == null)
		{
			l = new ArrayList<ModuleFunction>();
			functionsByName.put(name, l);
		}

		l.add(mfunction);
	}

	/**
	 * Drops the function silently when name is not one of the constructor's keys, so other names
	 * must go through add instead.
	 */
	public void addSpecial(String name, ModuleFunction mfunction)
	{
		List<ModuleFunction> l = specialFunctions.get(name);
		if (l != null)
			l.add(mfunction);
	}

	/**
	 * Counts distinct names, not functions: three adds under one name give 1.
	 */
	public int size()
	{
		return functionsByName.size();
	}

	/**
	 * Returns the newest handler: after add("x", A) and add("x", B) it returns B. This class never
	 * removes from the lists, so a present list has at least one element and size()-1 is at least
	 * 0.
	 */
	public ModuleFunction get(String name)
	{
		List<ModuleFunction> l = functionsByName.get(name);
		if (l != null)
			return l.get(l.size() - 1);
		return null;
	}

	/**
	 * The index goes straight to List.get with no bounds check, so a value outside 0..size-1
	 * throws IndexOutOfBoundsException.
	 */
	public ModuleFunction get(String name, int index)
	{
		List<ModuleFunction> l = functionsByName.get(name);
		if (l != null)
			return l.get(index);
		return null;
	}

	/**
	 * Compares each handler's target by identity (==), not equals, and returns the first matching
	 * position. It returns -1 when the name is unknown or no handler has that target.
	 */
	public int getIndex(String name, Object object)
	{
		List<ModuleFunction> l = functionsByName.get(name);
		if (l != null)
		{
			int i = 0;
			for(ModuleFunction f : l)
			{
				if (f.target == object)
					return i;
				i++;
			}
		}
		return -1;
	}

	public boolean exists(String name)
	{
		return functionsByName.containsKey(name);
	}

	/**
	 * Lets a handler chain to the one registered just before it. Example: list [A, B, C] and
	 * object is C's target, so getIndex gives 2, the index drops to 1, B runs and true is
	 * returned. A match at index 0, or no match (-1), runs nothing and returns false.
	 */
	public boolean invokePrevious(String name, Object object, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean invoked = false;

		int index = getIndex(name, object);
		if (index > 0)
		{
			// Since index was above 0, the decremented value is still a valid position.
			index--;
			ModuleFunction f = get(name, index);
			if (f != null)
			{
				f.invoke(client, function, params);
				invoked = true;
			}
		}
		
		return invoked;
	}
	
	/**
	 * Runs only the newest handler for the name; earlier ones run only if that handler calls
	 * invokePrevious.
	 */
	public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleFunction f = get(name);
		if (f != null)
		{
			f.invoke(client, function, params);
			return true;
		}
		return false;
	}

	/**
	 * The name must split into exactly three parts: component, instance and function. For example
	 * "a", separator, "b", separator, "c" yields component "a", instance "b" and function "c". Any
	 * other part count returns false with no side effects. String.split treats the separator as a
	 * regular expression and drops trailing empty parts.
	 */
	public boolean invokeComponent(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		String[] nameParts = name.split(Base64.startsWith(95, ""));
		if (nameParts.length != 3)
			return false;
		
		String componentName = nameParts[0];
		String instanceName = nameParts[1];
		String functionName = nameParts[2];

		// An unregistered component name falls through to return false.
		ComponentItem componentItem = (ComponentItem)components.get(componentName);
		if (componentItem != null)
		{
			ComponentInstance componentInstance = (ComponentInstance)componentItem.instances.get(instanceName);
			// An instance is built on the first call for each instance name and then reused, so
			// state kept in the component object lasts across calls with the same instance name.
			if (componentInstance == null)
			{
				// Create instance
				try
				{
					Class c = Class.forName(componentItem.classStr);
					if (c != null)
					{
						// Class.newInstance needs an accessible no-argument constructor. Any
						// exception is logged with the class name and nothing is cached, so the
						// next call under that instance name tries again.
						Object componentObject = c.newInstance();
						componentInstance = new ComponentInstance(instanceName, componentObject);
						componentItem.instances.put(instanceName,componentInstance);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("", 1113) + componentItem.classStr + Base64.startsWith(3, ""), e);
				}
			}
			
			// The function lookup is independent of the instance step; true is returned only when
			// the function name is registered for the component.
			ModuleFunction componentFunction = (ModuleFunction)componentItem.functions.get(functionName);
			if (componentFunction != null)
			{
				// Passing the component object as an extra argument lets one ModuleFunction serve
				// every instance of the component.
				componentFunction.invoke(client, function, params,componentInstance.instance);
				
				// After the function whose name equals this key has run, the cached instance is
				// removed, so the next call with the same instance name builds a fresh object.
				if (functionName.equals(Base64.startsWith(28, "")))
					componentItem.instances.remove(instanceName);
				
				return true;
			}
		}
		
		return false;
	}	
	
	/**
	 * Every invokeSpecial overload follows one pattern: fetch the list for type, call each
	 * non-null entry in registration order, and return true if at least one ran. type must be one
	 * of the keys the constructor created. This form passes a target string ahead of the request
	 * values and is the one onCall reaches.
	 */
	private final boolean invokeSpecial(String type,String target, IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleFunction f;
		boolean invoked = false;
		List<ModuleFunction> l = specialFunctions.get(type);
		Iterator<ModuleFunction> i = l.iterator();
		while(i.hasNext())
		{
			f = i.next();
			if (f != null)
			{
				f.invoke(target, client, function, params);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Request form: each listener gets the client, the request function and its AMF parameters, as
	 * onConnect supplies them.
	 */
	private final boolean invokeSpecial(String type, IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleFunction f;
		boolean invoked = false;
		List<ModuleFunction> l = specialFunctions.get(type);
		Iterator<ModuleFunction> i = l.iterator();
		while(i.hasNext())
		{
			f = i.next();
			if (f != null)
			{
				f.invoke(client, function, params);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * HLS session form that also hands over the HTTP request and response, used for key requests.
	 */
	private final boolean invokeSpecial(String type, HTTPStreamerSessionCupertino httpSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		ModuleFunction f;
		boolean invoked = false;
		List<ModuleFunction> l = specialFunctions.get(type);
		Iterator<ModuleFunction> i = l.iterator();
		while(i.hasNext())
		{
			f = i.next();
			if (f != null)
			{
				f.invoke(httpSession, httpRequest, httpResponse);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Same as the request and response form, plus the key bytes, for the key-data event.
	 */
	private final boolean invokeSpecial(String type, HTTPStreamerSessionCupertino httpSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse, byte[] encryptionBytes)
	{
		ModuleFunction f;
		boolean invoked = false;
		List<ModuleFunction> l = specialFunctions.get(type);
		Iterator<ModuleFunction> i = l.iterator();
		while(i.hasNext())
		{
			f = i.next();
			if (f != null)
			{
				f.invoke(httpSession, httpRequest, httpResponse, encryptionBytes);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * San Jose session counterpart of the HLS request and response form.
	 */
	private final boolean invokeSpecial(String type, HTTPStreamerSessionSanJose httpSession, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		ModuleFunction f;
		boolean invoked = false;
		List<ModuleFunction> l = specialFunctions.get(type);
		Iterator<ModuleFunction> i = l.iterator();
		while(i.hasNext())
		{
			f = i.next();
			if (f != null)
			{
				f.invoke(httpSession, httpRequest, httpResponse);
				invoked = true;
			}
		}
		return invoked;
	}
	
	/**
	 * Session plus key bytes with no HTTP exchange, used when a VOD key is created for an HLS
	 * session.
	 */
	private final boolean invokeSpecial(String type, HTTPStreamerSessionCupertino httpSession, byte[] encryptionBytes)
	{
		ModuleFunction f;
		boolean invoked = false;
		List<ModuleFunction> l = specialFunctions.get(type);
		Iterator<ModuleFunction> i = l.iterator();
		while(i.hasNext())
		{
			f = i.next();
			if (f != null)
			{
				f.invoke(httpSession, encryptionBytes);
				invoked = true;
			}
		}
		return invoked;
	}
	
	/**
	 * Per-chunk HLS form carrying the index, encryption info and two numeric values through to
	 * each listener unchanged.
	 */
	private final boolean invokeSpecial(String type, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long offset, int length)
	{
		ModuleFunction f;
		boolean invoked = false;
		List<ModuleFunction> l = specialFunctions.get(type);
		Iterator<ModuleFunction> i = l.iterator();
		while(i.hasNext())
		{
			f = i.next();
			if (f != null)
			{
				f.invoke(httpSession, index, encInfo, offset, length);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * San Jose counterpart of the session-plus-key-bytes form for VOD key creation.
	 */
	private final boolean invokeSpecial(String type, HTTPStreamerSessionSanJose httpSession, byte[] encryptionBytes)
	{
		ModuleFunction f;
		boolean invoked = false;
		List<ModuleFunction> l = specialFunctions.get(type);
		Iterator<ModuleFunction> i = l.iterator();
		while(i.hasNext())
		{
			f = i.next();
			if (f != null)
			{
				f.invoke(httpSession, encryptionBytes);
				invoked = true;
			}
		}
		return invoked;
	}
	
	/**
	 * Application-level form with a stream name and key bytes, shared by the HLS and San Jose live
	 * key-creation events.
	 */
	private final boolean invokeSpecial(String type, IApplicationInstance appInstance, String hlsStreamName, byte[] encryptionBytes)
	{
		ModuleFunction f;
		boolean invoked = false;
		List<ModuleFunction> l = specialFunctions.get(type);
		Iterator<ModuleFunction> i = l.iterator();
		while(i.hasNext())
		{
			f = i.next();
			if (f != null)
			{
				f.invoke(appInstance, hlsStreamName, encryptionBytes);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Live-packetizer form for HLS chunks: stream alias, encryption info, size and duration go to
	 * each listener.
	 */
	private final boolean invokeSpecial(String type, ILiveStreamPacketizer liveStreamPacketizer, String streamNameAlias, CupertinoEncInfo encInfo, long fileSize, int chunkDuration)
	{
		ModuleFunction f;
		boolean invoked = false;
		List<ModuleFunction> l = specialFunctions.get(type);
		Iterator<ModuleFunction> i = l.iterator();
		while(i.hasNext())
		{
			f = i.next();
			if (f != null)
			{
				f.invoke(liveStreamPacketizer, streamNameAlias, encInfo, fileSize, chunkDuration);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Smooth Streaming session plus PlayReady key info, used for VOD key creation.
	 */
	private final boolean invokeSpecial(String type, HTTPStreamerSessionSmoothStreamer httpSessionSmoothStreamer, PlayReadyKeyInfo playReadyKeyInfo)
	{
		ModuleFunction f;
		boolean invoked = false;
		List<ModuleFunction> l = specialFunctions.get(type);
		Iterator<ModuleFunction> i = l.iterator();
		while(i.hasNext())
		{
			f = i.next();
			if (f != null)
			{
				f.invoke(httpSessionSmoothStreamer, playReadyKeyInfo);
				invoked = true;
			}
		}
		return invoked;
	}	

	/**
	 * MPEG-DASH per-chunk form with index, CENC info and transferred size.
	 */
	private final boolean invokeSpecial(String type, HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex index, CencInfo encInfo, long fileTransferredSize)
	{
		ModuleFunction f;
		boolean invoked = false;
		List<ModuleFunction> l = specialFunctions.get(type);
		Iterator<ModuleFunction> i = l.iterator();
		while(i.hasNext())
		{
			f = i.next();
			if (f != null)
			{
				f.invoke(httpSession, index, encInfo, fileTransferredSize);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Live-packetizer form for MPEG-DASH chunks, carrying the stream alias, CENC info and
	 * transferred size.
	 */
	private final boolean invokeSpecial(String type, ILiveStreamPacketizer liveStreamPacketizer, String dashStreamNameAlias, CencInfo encInfo, long fileTransferredSize)
	{
		ModuleFunction f;
		boolean invoked = false;
		List<ModuleFunction> l = specialFunctions.get(type);
		Iterator<ModuleFunction> i = l.iterator();
		while(i.hasNext())
		{
			f = i.next();
			if (f != null)
			{
				f.invoke(liveStreamPacketizer, dashStreamNameAlias, encInfo, fileTransferredSize);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Application-level form with a stream name and PlayReady key info, used for live Smooth
	 * Streaming key creation.
	 */
	private final boolean invokeSpecial(String type, IApplicationInstance appInstance, String dashStreamNameAlias, PlayReadyKeyInfo playReadyKeyInfo)
	{
		ModuleFunction f;
		boolean invoked = false;
		List<ModuleFunction> l = specialFunctions.get(type);
		Iterator<ModuleFunction> i = l.iterator();
		while(i.hasNext())
		{
			f = i.next();
			if (f != null)
			{
				f.invoke(appInstance, dashStreamNameAlias, playReadyKeyInfo);
				invoked = true;
			}
		}
		return invoked;
	}	
	
	/**
	 * Push-publish form: stream name, media stream and session, for push-publish create and
	 * destroy events.
	 */
	private final boolean invokeSpecial(String type, String streamName, IMediaStream stream, IPushPublishSession session)
	{
		ModuleFunction f;
		boolean invoked = false;
		List<ModuleFunction> l = specialFunctions.get(type);
		Iterator<ModuleFunction> i = l.iterator();
		while(i.hasNext())
		{
			f = i.next();
			if (f != null)
			{
				f.invoke(streamName, stream, session);
				invoked = true;
			}
		}
		return invoked;
	}
	
	/**
	 * Single-value form. Because the parameter is Object, every on... method that passes one value
	 * resolves here, including the client-only connect events.
	 */
	private final boolean invokeSpecial(String type,Object target)
	{
		ModuleFunction f;
		boolean invoked = false;
		List<ModuleFunction> l = specialFunctions.get(type);
		Iterator<ModuleFunction> i = l.iterator();
		while(i.hasNext())
		{
			f = i.next();
			if (f != null)
			{
				f.invoke(target);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Like every on... method, this ignores the result of invokeSpecial, so callers cannot tell
	 * whether any listener ran.
	 */
	public void onAppStart(IApplicationInstance target)
	{
		invokeSpecial(JSON.endsWith("", 94),target);
	}

	public void onAppStop(IApplicationInstance target)
	{
		invokeSpecial(JSON.endsWith("", 4),target);
	}

	public void onAppCreate(IApplicationInstance target)
	{
		invokeSpecial(Base64.startsWith(4, ""),target);
	}

	public void onAppDestroy(IApplicationInstance target)
	{
		invokeSpecial(Base64.startsWith(238, ""),target);
	}

	/**
	 * Passes the whole connect request so listeners see the same function and parameters the
	 * client sent.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecial(Base64.startsWith(86, ""), client, function, params);
	}
	
	/**
	 * Only the client is passed, through the single-value form.
	 */
	public void onDisconnect(IClient client)
	{
		invokeSpecial(JSON.endsWith("", 1449), client);
	}

	public void onConnectAccept(IClient client)
	{
		invokeSpecial(JSON.endsWith("", 3), client);
	}

	public void onConnectReject(IClient client)
	{
		invokeSpecial(JSON.endsWith("", 663), client);
	}

	/**
	 * Stream create and destroy hand listeners the media stream itself.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecial(Base64.startsWith(5, ""), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecial(Base64.startsWith(3477, ""), stream);
	}
	
	/**
	 * Listeners receive the stream name alongside the stream and the push-publish session.
	 */
	public void onPushPublishSessionCreate(String streamName, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		invokeSpecial(Base64.startsWith(805, ""), streamName, stream, pushPublishSession);
	}

	public void onPushPublishSessionDestroy(String streamName, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		invokeSpecial(JSON.endsWith("", 4), streamName, stream, pushPublishSession);
	}

	/**
	 * Generic HTTP session create; the protocol-specific session events below each use their own
	 * key.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpStreamerSession)
	{
		invokeSpecial(Base64.startsWith(104, ""), httpStreamerSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpStreamerSession)
	{
		invokeSpecial(Base64.startsWith(1593, ""), httpStreamerSession);
	}

	/**
	 * Fires on the HLS session key, separate from the generic HTTP session create event.
	 */
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSessionCupertino)
	{
		invokeSpecial(JSON.endsWith("", 35), httpSessionCupertino);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSessionSanJose)
	{
		invokeSpecial(Base64.startsWith(765, ""), httpSessionSanJose);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSessionCupertino)
	{
		invokeSpecial(Base64.startsWith(165, ""), httpSessionCupertino);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSessionSanJose)
	{
		invokeSpecial(JSON.endsWith("", -6), httpSessionSanJose);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSessionSmoothStreamer)
	{
		invokeSpecial(JSON.endsWith("", 5), httpSessionSmoothStreamer);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSessionSmoothStreamer)
	{
		invokeSpecial(JSON.endsWith("", 6), httpSessionSmoothStreamer);
	}

	public void onHTTPMPEGDashStreamingSessionCreate(HTTPStreamerSessionMPEGDash httpSessionMPEGDash)
	{
		invokeSpecial(Base64.startsWith(44, ""), httpSessionMPEGDash);
	}

	public void onHTTPMPEGDashStreamingSessionDestroy(HTTPStreamerSessionMPEGDash httpSessionMPEGDash)
	{
		invokeSpecial(Base64.startsWith(6, ""), httpSessionMPEGDash);
	}

	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecial(Base64.startsWith(4, ""), rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecial(JSON.endsWith("", 3717), rtpSession);
	}

	/**
	 * Listeners get the live HTTP exchange, so they can shape the key response.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino cupertinoSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecial(Base64.startsWith(29, ""), cupertinoSession, req, resp);
	}
	
	/**
	 * Listeners receive the key bytes together with the request and response.
	 */
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino cupertinoSession, IHTTPRequest req, IHTTPResponse resp, byte[] encryptionBytes)
	{
		invokeSpecial(Base64.startsWith(5, ""), cupertinoSession, req, resp, encryptionBytes);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose cupertinoSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecial(JSON.endsWith("", 1449), cupertinoSession, req, resp);
	}
	
	/**
	 * Key creation for an HLS VOD session, before any chunk is served.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSessionCupertino, byte[] encryptionBytes)
	{
		invokeSpecial(Base64.startsWith(41, ""), httpSessionCupertino, encryptionBytes);
	}

	/**
	 * Forwards fileSize and chunkDuration into the per-chunk overload's two numeric parameters, in
	 * that order.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSessionCupertino, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long fileSize, int chunkDuration)
	{
		invokeSpecial(Base64.startsWith(483, ""), httpSessionCupertino, index, encInfo, fileSize, chunkDuration);
	}	

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSessionSanJose, byte[] encryptionBytes)
	{
		invokeSpecial(Base64.startsWith(-7, ""), httpSessionSanJose, encryptionBytes);
	}
	
	/**
	 * Live HLS key creation is keyed by application and stream name rather than by a session.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String hlsStreamName, byte[] encryptionBytes)
	{
		invokeSpecial(Base64.startsWith(5, ""), appInstance, hlsStreamName, encryptionBytes);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamNameAlias, CupertinoEncInfo cupertinoEncInfo, long fileSize, int chunkDuration)
	{
		invokeSpecial(Base64.startsWith(82, ""), liveStreamPacketizer, streamNameAlias, cupertinoEncInfo, fileSize, chunkDuration);
	}	

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String hlsStreamName, byte[] encryptionBytes)
	{
		invokeSpecial(Base64.startsWith(68, ""), appInstance, hlsStreamName, encryptionBytes);
	}	

	/**
	 * Smooth Streaming VOD receives PlayReady key info instead of raw key bytes.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSessionSmoothStreamer, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecial(Base64.startsWith(4, ""), httpSessionSmoothStreamer, playReadyKeyInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String hlsStreamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecial(JSON.endsWith("", 82), appInstance, hlsStreamName, playReadyKeyInfo);
	}	


	/**
	 * Per-chunk MPEG-DASH VOD event with CENC info and the size transferred so far.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSessionMPEGDash, IHTTPStreamerMPEGDashIndex index, CencInfo encInfo, long fileTransferredSize)
	{
		invokeSpecial(Base64.startsWith(46, ""), httpSessionMPEGDash, index, encInfo, fileTransferredSize);
	}

	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String dashStreamNameAlias, CencInfo cencInfo, long fileTransferredSize)
	{
		invokeSpecial(JSON.endsWith("",689), liveStreamPacketizer, dashStreamNameAlias, cencInfo, fileTransferredSize);
	}	
	
	/**
	 * Uses the target-string form, so every listener receives the handler name ahead of the
	 * request values.
	 */
	public void onCall(String handlerName, IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecial(JSON.endsWith("", 6), handlerName, client, function, params);
	}

	/**
	 * True when at least one listener is registered under this key; the key must be one the
	 * constructor created.
	 */
	public boolean isOnCall()
	{
		return specialFunctions.get(Base64.startsWith(43, "")).size()>0;
	}

	/**
	 * Checks only membership in the fixed key set, not whether any listener has been added.
	 */
	public boolean isSpecial(String name)
	{
		return specialFunctions.containsKey(name);
	}
	
	/**
	 * addComponentClass must run first for componentName; otherwise the function is ignored
	 * without notice.
	 */
	public void addComponentFunction(String componentName,String functionName,ModuleFunction mfunction)
	{
		ComponentItem item = (ComponentItem)components.get(componentName);
		if (item != null)
			item.functions.put(functionName, mfunction);
	}
	
	/**
	 * The first registration wins: a later call with the same name but a different class keeps the
	 * original classStr and the existing functions and instances.
	 */
	public void addComponentClass(String componentName,String classStr)
	{
		ComponentItem item = (ComponentItem)components.get(componentName);
		if (item == null)
		{
			item = new ComponentItem(componentName,classStr);
			components.put(componentName, item);
		}
	}
}
