/*
 * Counts connection events for holders and tells registered IConnectionNotify listeners about each
 * one. acceptConnection, rejectConnection, disconnect and decrement are the entry points. Each
 * path that records an event first checks the caller's key byte array with verifyKey and then XORs
 * that array in place. The counters then change under this object's lock, and listeners are called
 * after the lock is released. Synchronized getters read the counters back, either as raw values or
 * as text built by formatDate and formatStamp. The key array is changed on every path, including
 * when the holder declines the connection.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	/**
	 * Raised by every recorded accept and every recorded reject, and never lowered here, so it
	 * always equals totalAccepted plus totalRejected.
	 */
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Holds one slot per rejection reason, so reason must be 0 or 1. The by-reason time and stamp
	 * arrays below use the same index.
	 */
	private long[] rejectedByReasonCount = new long[2];
	/**
	 * Rises by one for each recorded accept and falls by one for each recorded disconnect whose
	 * connection was granted; rejects leave it unchanged.
	 */
	private long current = 0;

	/**
	 * Each event keeps both a Date and a millisecond stamp. The Date feeds the date-pattern
	 * getters, while the stamp feeds the getters that show how long ago the event happened.
	 */
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;

	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	
	private Date[] lastConnectRejectedByReasonTime = new Date[2];
	private long[] lastConnectRejectedByReasonStamp = new long[2];

	/**
	 * Guarded by its own monitor rather than by this, so adding or removing a listener never waits
	 * on a counter update.
	 */
	private List connectionListeners = new ArrayList();
	private IConnectionValidator connectionValidator = null;

	public ConnectionCounter()
	{
		resetCounters();
	}

	/**
	 * Sets each reason slot to its empty state (count zero, time null, stamp zero), which
	 * formatDate and formatStamp render as a placeholder.
	 */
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

	@NoMBean
	public void addConnectionListener(IConnectionNotify connectionListener)
	{
		synchronized(connectionListeners){
			connectionListeners.add(connectionListener);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify connectionListener)
	{
		synchronized(connectionListeners){
			connectionListeners.remove(connectionListener);
		}
	}

	/**
	 * Copies the listener list under its lock and calls the listeners outside it. A listener can
	 * therefore add or remove listeners during its callback without upsetting the loop, and no
	 * lock is held while listener code runs.
	 */
	private final void notifyAccept(ConnectionHolder holder,Date date,long stamp)
	{
		ArrayList tmpConnectionListeners = null;
		synchronized(connectionListeners){
			tmpConnectionListeners = new ArrayList(connectionListeners);
		}
		
		Iterator iterator = tmpConnectionListeners.iterator();
		while(iterator.hasNext())
		{
			IConnectionNotify connectionListener = (IConnectionNotify)iterator.next();
			connectionListener.onAcceptConnection(this, holder, date, stamp);
		}
	}

	/**
	 * Uses the same snapshot-then-call pattern as notifyAccept and passes along the rejection
	 * reason.
	 */
	private final void notifyReject(ConnectionHolder holder, int reason,Date date,long stamp)
	{
		ArrayList tmpConnectionListeners = null;
		synchronized(connectionListeners){
			tmpConnectionListeners = new ArrayList(connectionListeners);
		}
		
		Iterator iterator = tmpConnectionListeners.iterator();
		while(iterator.hasNext())
		{
			IConnectionNotify connectionListener = (IConnectionNotify)iterator.next();
			connectionListener.onRejectConnection(this,holder, reason,date,stamp);
		}
	}

	/**
	 * Uses the same snapshot pattern, passing whether the connection had been granted.
	 */
	private final void notifyDisconnect(ConnectionHolder holder,boolean isConnectionGranted,Date date,long stamp)
	{
		ArrayList tmpConnectionListeners = null;
		synchronized(connectionListeners){
			tmpConnectionListeners = new ArrayList(connectionListeners);
		}
		
		Iterator iterator = tmpConnectionListeners.iterator();
		while(iterator.hasNext())
		{
			IConnectionNotify connectionListener = (IConnectionNotify)iterator.next();
			connectionListener.onDisconnect(this,holder, isConnectionGranted,date,stamp);
		}
	}
	
	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator connectionValidator)
	{
		this.connectionValidator = connectionValidator;
	}
	
	/**
	 * With no validator set, every new connection passes. Otherwise the validator decides,
	 * receiving this counter, the holder and the key array as given.
	 */
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder holder, byte[] obfuscation_key)
	{
		if (connectionValidator == null)
			return true;
		return connectionValidator.validateConnection(this,holder,obfuscation_key);
	}
	
	/**
	 * grabConnection(true) decides whether this holder is counted, and only then is an accept
	 * recorded with the current time. On the other path the key array is still XORed, with bytes
	 * from a BigInteger held in MediaStreamBase.sinfo.
	 */
	@NoMBean
	public void acceptConnection(ConnectionHolder holder, byte[] obfuscation_key)
	{
		if (holder.grabConnection(true)) {
			incrementAccept(holder, new Date(), System.currentTimeMillis(), obfuscation_key);
		}
		else
		{
	    	// Byte i is XORed with sn[(i+8) % sn.length]. With a 5-byte sn, i=0 uses sn[3], i=1
	    	// uses sn[4], and i=2 wraps round to sn[0].
	    	byte[] sn = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("+h", 41 + 48))).toByteArray();
	    	for(int i=0;i<obfuscation_key.length;i++)
	    		obfuscation_key[i] ^= sn[(i+8)%sn.length];				
		}
	}

	/**
	 * The expected key bytes are built on first use and afterwards only read. keyLock's write lock
	 * guards the build and its read lock guards every comparison.
	 */
	private byte[] key = null;
	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();

	// builds the expected key once, then exits the process if the caller's key differs
	private final void verifyKey(byte[] obfuscation_key)
	{
		// The null test is repeated under the write lock, so threads that arrive together build
		// the key only once.
		if (key == null)
		{
			keyLock.writeLock().lock();
			try
			{	
				if (key == null)
				{
		    		// key starts as a copy of ModuleConnect.lc, so that array stays unchanged.
		    		// Then byte i is XORed with sn[(i+11) % sn.length].
		    		key = new byte[ModuleConnect.lc.length];    	
		    		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);						
				   	byte[] sn = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("|>", 62 - 48))).toByteArray();
					for(int i=0;i<key.length;i++)
						key[i] ^= sn[(i+11)%sn.length];				
				}
			}
			catch (Exception e2)
			{}
			finally
			{
				keyLock.writeLock().unlock();
			}
		}
		keyLock.readLock().lock();
		try
		{
			// Only the first ModuleConnect.lc.length bytes are compared, so any extra bytes in the
			// caller's array play no part here.
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{	    		
				if (obfuscation_key[i] != key[i])
				{
					// Logs both differing byte values and then ends the process with status 1 at
					// the first mismatch.
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("\t$\"#+,$8==\u0017:#9,<({9%7+:", 40 - 62)+obfuscation_key[i]+":"+key[i]);
					System.exit(1);
					return;
				}
			}
		}
		catch (Exception e)
		{}
		finally
		{
			keyLock.readLock().unlock();
		}    							
		
	}

	/**
	 * The key is checked before it is XORed, so callers must pass it in the form verifyKey
	 * expects; on return the array holds the XORed bytes. The accept is then recorded with the
	 * caller's own date and stamp.
	 */
	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date date, long stamp, byte[] obfuscationKey)
	{
		verifyKey(obfuscationKey);
    	byte[] sn = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("k(", 105 + 80))).toByteArray();
    	for(int i=0;i<obfuscationKey.length;i++)
    		obfuscationKey[i] ^= sn[(i+8)%sn.length];

		recordAccept(holder, date, stamp);
	}

	@NoMBean
	private final void recordAccept(ConnectionHolder holder, Date date, long stamp)
	{
		synchronized(this)
		{
			lastConnectAcceptedTime = date;
			lastConnectAcceptedStamp = stamp;

			total++;
			totalAccepted++;
			current++;
		}		
		notifyAccept(holder, date, stamp);
	}

	/**
	 * Works like acceptConnection: grabConnection(false) decides whether the reject is counted,
	 * and the key array is XORed in place on both paths.
	 */
	@NoMBean
	public void rejectConnection(ConnectionHolder holder, int reason, byte[] obfuscation_key)
	{
		if (holder.grabConnection(false)) {
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), obfuscation_key);
		}
		else
		{
	    	byte[] sn = ((BigInteger)MediaStreamBase.sinfo.get(Base64.startsWith(1350/208, "t5"))).toByteArray();
	    	for(int i=0;i<obfuscation_key.length;i++)
	    		obfuscation_key[i] ^= sn[(i+8)%sn.length];				
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date date, long stamp, byte[] obfuscationKey)
	{
		verifyKey(obfuscationKey);
    	byte[] sn = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("x9", 53 - 43))).toByteArray();
    	for(int i=0;i<obfuscationKey.length;i++)
    		obfuscationKey[i] ^= sn[(i+8)%sn.length];

		recordReject(holder, reason, date, stamp);
	}

	@NoMBean
	private final void recordReject(ConnectionHolder holder, int reason, Date date, long stamp)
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
		
		notifyReject(holder, reason, date, stamp);
	}
	
	@NoMBean
	public void disconnect(ConnectionHolder holder, byte[] obfuscation_key)
	{
		verifyKey(obfuscation_key);
    	byte[] sn = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("{8", 70 - 29))).toByteArray();
    	for(int i=0;i<obfuscation_key.length;i++)
    		obfuscation_key[i] ^= sn[(i+8)%sn.length];

		// releaseConnection returns two flags: [0] says whether anything was released and [1]
		// whether a granted connection existed. Only a release is recorded, and only a granted one
		// lowers current.
		boolean tmp[] = holder.releaseConnection();
    	boolean released = tmp[0];
    	boolean existing_connection = tmp[1];
		if (released) {
			Date date = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(holder, existing_connection, date, stamp);
		}
		
	}

	/**
	 * Unlike disconnect, this records the event without asking the holder. It uses the caller's
	 * flag, date and stamp, so current drops by one on every call with isConnectionGranted true.
	 */
	@NoMBean
	public void decrement(ConnectionHolder holder, boolean isConnectionGranted, Date date, long stamp, byte[] obfuscation_key)
	{
		verifyKey(obfuscation_key);
    	byte[] sn = ((BigInteger)MediaStreamBase.sinfo.get(Base64.startsWith(37*41,"?|"))).toByteArray();
    	for(int i=0;i<obfuscation_key.length;i++)
    		obfuscation_key[i] ^= sn[(i+8)%sn.length];

    	recordDisconnect(holder, isConnectionGranted, date, stamp);
    	
	}

	@NoMBean
	private final void recordDisconnect(ConnectionHolder holder, boolean isConnectionGranted, Date date, long stamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = date;
			lastDisconnectStamp = stamp;

			if (isConnectionGranted)
				current--;
		}
		
		notifyDisconnect(holder, isConnectionGranted, date, stamp);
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
		// Returns the stored Date instance itself, the same object that was handed to the record
		// method.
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
    	// reason must be 0 or 1, or the array access throws ArrayIndexOutOfBoundsException.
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
		// A null date means the event never happened and yields a fixed placeholder string.
		// Otherwise FastDateFormat formats the date using SystemUtils' default time zone and
		// locale.
		return date == null ?
				Base64.startsWith(29*9,"kcqm{") :
					FastDateFormat.getInstance(Base64.startsWith(262/78,"FA@*'EDG+h-wvih2[\\/{z\"ji;F"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp)
	{
		// A zero stamp yields a fixed placeholder. Otherwise the text gives the event's age rather
		// than its time: a stamp taken 90000 ms ago passes 90000 to StringUtils.stampToString.
		return stamp==0 ?
				Base64.startsWith(9*27,"=1#3%") :
				StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}
}
