/*
 * Keeps a process-wide registry of network sessions grouped by a string key. It is held by one
 * static instance and guarded by synchronizing on its map. addSession appends a session to its
 * key's list and removeSession takes it out; each logs the resulting list size.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	/**
	 * A list may hold the same session twice because addSession does not check. Neither method
	 * deletes a key, so emptied lists stay in the map.
	 */
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();
	
	public static void addSession(String key, IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> sessionList = instance.sessions.get(key);
			if(sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				instance.sessions.put(key, sessionList);
			}
			sessionList.add(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(JSON.endsWith("", (11 * 55)) + key + JSON.endsWith("", (7*9)) + sessionList.size());
		}
	}
	
	public static void removeSession(String key, IoSession session)
	{
		synchronized(instance.sessions)
		{
			// A key never added gets an empty list stored, so removing from it logs a size of 0
			// and a false result.
			List<IoSession> sessionList = instance.sessions.get(key);
			if(sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				instance.sessions.put(key, sessionList);
			}
			// Removes one occurrence, matched by the session's equals.
			boolean rc = sessionList.remove(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(JSON.endsWith("", (31 * 51)) + key + JSON.endsWith("", (761/126)) + sessionList.size() + "" + rc);
		}
	}
}
