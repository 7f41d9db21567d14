/*
 * Keeps the same connection statistics as ConnectionCounter but has no listeners, no validator and
 * no key checks. The three update methods only change fields under this object's lock, and
 * synchronized getters read them back either raw or formatted. total rises on every accept and
 * reject, while current rises on each accept and falls only on disconnects marked as granted.
 * Rejects are also counted per reason in two-slot arrays.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple  extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Has one slot per rejection reason, so reason must be 0 or 1; the by-reason time and stamp
	 * arrays share this index.
	 */
	private long[] rejectedByReasonCount = new long[2];
	private long current = 0;

	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;

	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	
	private Date[] lastConnectRejectedByReasonTime = new Date[2];
	private long[] lastConnectRejectedByReasonStamp = new long[2];

	
	public ConnectionCounterSimple()
	{
		// Sets each reason slot to zero or null, the values that formatDate and formatStamp turn
		// into a placeholder.
		resetCounters();
	}
	
	private final void resetCounters()
	{
		// reset rejected stats
		for(int i=0; i<rejectedByReasonCount.length; i++)
		{
			rejectedByReasonCount[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0l;
		}		
	}

	/**
	 * holder is not used. The caller supplies the date and stamp, and total, totalAccepted and
	 * current each rise by one.
	 */
	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date date, long stamp)
	{
		synchronized(this)
		{
			lastConnectAcceptedTime = date;
			lastConnectAcceptedStamp = stamp;

			total++;
			totalAccepted++;
			current++;
		}		
	}

	/**
	 * A reason outside 0..1 throws after the overall last-reject time and stamp are already set,
	 * so total and totalRejected stay unchanged.
	 */
	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date date, long stamp)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = date;
			lastConnectRejectedStamp = stamp;

			lastConnectRejectedByReasonTime[reason] = date;
			lastConnectRejectedByReasonStamp[reason] = stamp;
			rejectedByReasonCount[reason]++;
			
			total++;
			totalRejected++;
		}
		
	}

	
	/**
	 * Nothing here checks the holder: current falls by one for each call with isConnectionGranted
	 * true, and the last-disconnect fields are updated either way.
	 */
	@NoMBean
	public void decrement(ConnectionHolder holder, boolean isConnectionGranted, Date date, long stamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = date;
			lastDisconnectStamp = stamp;

			if (isConnectionGranted)
				current--;
		}
		
	}
	
	/*
	 * Getters
	 */
	
	public synchronized long getCurrent()
	{
    	return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

    public synchronized String getLastConnectAcceptedStampString()
    {
    	return formatStamp(lastConnectAcceptedStamp);
    }

    public synchronized Date getLastConnectAcceptedTime()
    {
		// Returns the stored Date instance itself rather than a new one.
		return lastConnectAcceptedTime;
	}

    public synchronized String getLastConnectAcceptedTimeString()
    {
		return formatDate(lastConnectAcceptedTime);
	}
	
	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

    public synchronized String getLastConnectRejectedStampString()
    {
    	return formatStamp(lastConnectRejectedStamp);
    }

    public synchronized Date getLastConnectRejectedTime()
    {
		return lastConnectRejectedTime;
	}

    public synchronized String getLastConnectRejectedTimeString()
    {
		return formatDate(lastConnectRejectedTime);
	}

    public synchronized String getLastConnectRejectedByReasonStampString(int reason)
    {
    	// reason must be 0 or 1, or the array access throws.
    	return formatStamp(lastConnectRejectedByReasonStamp[reason]);
    }

    public synchronized long getLastConnectRejectedByReasonStamp(int reason)
    {
    	return lastConnectRejectedByReasonStamp[reason];
    }

	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTime[reason];
	}
	
    public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
    {
		return formatDate(lastConnectRejectedByReasonTime[reason]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}
	    
	public synchronized long getLastDisconnectStamp()
    {
    	return lastDisconnectStamp;
    }
    
    public synchronized Date getLastDisconnectTime()
    {
    	return lastDisconnectTime;
    }

    public synchronized String getLastDisconnectTimeString()
    {
    	return formatDate(lastDisconnectTime);
    }

	public synchronized long getTotal()
	{
    	return total;
	}

	public synchronized long getTotalAccepted()
	{
    	return totalAccepted;
	}	

	public synchronized long getTotalRejected()
	{
    	return totalRejected;
	}	


	/*
	 * Internal Support Methods
	 */
	private final String formatDate(Date date)
	{
		// A null date means the event never happened and gives a fixed placeholder. Otherwise
		// FastDateFormat formats it using SystemUtils' default time zone and locale.
		return date == null ?
				JSON.endsWith("j`pbz", 102 - 66) :
					FastDateFormat.getInstance(Base64.startsWith(828/236,"FA@*'EDG+h-wvih2[\\/{z\"ji;F"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp)
	{
		// A zero stamp gives a fixed placeholder. Otherwise the text shows elapsed time: a stamp
		// taken 2000 ms ago passes 2000 to StringUtils.stampToString.
		return stamp==0 ?
				Base64.startsWith(713/111,"hb~lx") :
				StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}
}
