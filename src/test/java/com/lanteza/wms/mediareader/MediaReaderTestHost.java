/*
 * Stands in for the server around a media reader with dynamic proxies that all share one answer
 * routine. The vhost and application instance proxies carry no file, while the stream proxy
 * carries the file passed to the constructor. Calls are answered first by method name and then by
 * return type, so any method returning IVHost or IOScheduler gets this host's single instance.
 */
package com.lanteza.wms.mediareader;

import com.lanteza.io.IOScheduler;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * The host a media reader runs in, as plain answers: an application instance whose virtual host has an IO
 * scheduler, and a stream that plays one file.
 */
public class MediaReaderTestHost
{
	public final IOScheduler ioScheduler = new IOScheduler();
	public final IVHost vhost = (IVHost)proxy(IVHost.class, null);
	public final IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, null);
	public final IMediaStream stream;

	public MediaReaderTestHost(File file)
	{
		stream = (IMediaStream)proxy(IMediaStream.class, file);
	}

	private Object proxy(Class<?> type, final File file)
	{
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (p, method, args) -> answer(method, file));
	}

	/**
	 * Name checks run before type checks, so getStreamFileForRead returns the file rather than
	 * falling through to the type rules; the vhost and application instance proxies return null
	 * there.
	 */
	private Object answer(Method method, File file)
	{
		String name = method.getName();
		Class<?> type = method.getReturnType();
		if (name.equals("getStreamFileForRead"))
			return file;
		// Each call builds a fresh MediaStreamMap, so nothing added to one map is seen by a later
		// call.
		if (name.equals("getStreams"))
			return new MediaStreamMap(appInstance);
		if (type == IVHost.class)
			return vhost;
		if (type == IOScheduler.class)
			return ioScheduler;
		if (type == WMSProperties.class)
			return new WMSProperties();
		if (type == Map.class)
			return new HashMap<Object, Object>();
		if (type == String.class)
			return "";
		// Boolean methods answer true only when their name starts with isReceive, and false for
		// every other name.
		if (type == boolean.class)
			return name.startsWith("isReceive");
		if (type == int.class)
			return 0;
		if (type == long.class)
			return 0L;
		if (type == double.class)
			return 0.0;
		// Void methods and any other return type get null.
		return null;
	}
}
