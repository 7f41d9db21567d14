package com.lanteza.wms.stream;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The product's names, and the licence information of the running server by key. No licence key is
 * held here, so each licence check that reads this information refuses.
 */
public class MediaStreamBase
{
	public static final String productName = "Lanteza Media Server";
	public static final String serverName = "LantezaMediaServer";
	public static final String p = productName;

	public static final Map<String, Object> sinfo = new ConcurrentHashMap<String, Object>();
}
