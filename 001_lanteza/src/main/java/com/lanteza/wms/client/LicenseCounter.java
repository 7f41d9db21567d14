/*
 * Counts connection events for LicenseHolder objects under one license type and reports each event
 * to ILicenseNotify listeners. acceptConnection, rejectConnection, disconnect and decrement are
 * the entry points. Each path that records an event first checks the caller's key array with
 * verifyKey and then XORs that array in place. The counters then change under this object's lock,
 * and listeners are called from a copy of their list after that lock is released. The key array is
 * changed on every path, including when the holder declines. An optional ILicenseValidator decides
 * whether new connections pass.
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

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Set once by the constructor and only read back through getLicenseType.
	 */
	private int licenseType = 0;
	
	/**
	 * Raised by every recorded accept and reject and never lowered, so it equals totalAccepted
	 * plus totalRejected.
	 */
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Has one slot per rejection reason, so reason must be 0 or 1, as in the two by-reason arrays
	 * below.
	 */
	private long[] rejectedByReasonCount = new long[2];
	/**
	 * Rises with each recorded accept and falls only on disconnects marked as granted.
	 */
	private long current = 0;

	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;

	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	
	private Date[] lastConnectRejectedByReasonTime = new Date[2];
	private long[] lastConnectRejectedByReasonStamp = new long[2];

	private ILicenseValidator licenseValidator = null;
	
	/**
	 * Guarded by its own monitor, separate from the counters' lock.
	 */
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	
	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
		resetCounters();
	}

	/**
	 * Sets each reason slot to zero or null, which the format methods render as a placeholder.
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
	public synchronized void setLicenseValidator(ILicenseValidator licenseValidator)
	{
		this.licenseValidator = licenseValidator;
	}
	
	/**
	 * With no validator set, every connection passes. Otherwise the validator decides, receiving
	 * this counter, the holder and the key array.
	 */
	@NoMBean
	public boolean validateNewConnection(LicenseHolder holder, byte[] obfuscation_key)
	{
		if (licenseValidator == null)
			return true;
		return licenseValidator.validateLicense(this,holder,obfuscation_key);
	}
	
	/**
	 * grabConnection(true) decides whether this holder is counted. If it is not, the key array is
	 * still XORed with sn[(i+8) % sn.length], drawn from a BigInteger in MediaStreamBase.sinfo;
	 * with a 4-byte sn, i=0 uses sn[0].
	 */
	@NoMBean
	public void acceptConnection(LicenseHolder holder, byte[] obfuscation_key)
	{
		if (holder.grabConnection(true)) {
			incrementAccept(holder, new Date(), System.currentTimeMillis(), obfuscation_key);
		}
		else
		{
	    	byte[] sn = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("q6", 185 / 59))).toByteArray();
	    	for(int i=0;i<obfuscation_key.length;i++)
	    		obfuscation_key[i] ^= sn[(i+8)%sn.length];				
		}
	}

	/**
	 * The expected key bytes are built on first use and afterwards only read. keyLock's write lock
	 * guards the build and its read lock guards each comparison.
	 */
	private byte[] key = null;
	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();

	// builds the expected key once, then exits the process if the caller's key differs
	private final void verifyKey(byte[] obfuscation_key)
	{
		// The null test is repeated under the write lock, so threads arriving together build the
		// key only once.
		if (key == null)
		{
			keyLock.writeLock().lock();
			try
			{	
				if (key == null)
				{
		    		// key starts as a copy of ModuleConnect.lc, which stays unchanged, and then
		    		// byte i is XORed with sn[(i+11) % sn.length].
		    		key = new byte[ModuleConnect.lc.length];    	
		    		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
				   	byte[] sn = ((BigInteger)MediaStreamBase.sinfo.get(Base64.startsWith(89+68,"o/"))).toByteArray();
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
			// Compares the first ModuleConnect.lc.length bytes and, at the first difference, logs
			// both byte values and ends the process with status 1.
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{	    		
				if (obfuscation_key[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.startsWith(49*15,"\u001c//,&'1/(&\n%>\"9+=p4*: o")+obfuscation_key[i]+":"+key[i]);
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
	 * Checks the key before XORing it, so the array must arrive in the form verifyKey expects; on
	 * return it holds the XORed bytes. The accept is then recorded with the caller's date and
	 * stamp.
	 */
	@NoMBean
	public void incrementAccept(LicenseHolder holder, Date date, long stamp, byte[] obfuscationKey)
	{
		verifyKey(obfuscationKey);
    	byte[] sn = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith(")n", -13 - -8))).toByteArray();
    	for(int i=0;i<obfuscationKey.length;i++)
    		obfuscationKey[i] ^= sn[(i+8)%sn.length];

		recordAccept(holder, date, stamp);
	}

	@NoMBean
	private final void recordAccept(LicenseHolder holder, Date date, long stamp)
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
	 * and the key array is XORed in place either way.
	 */
	@NoMBean
	public void rejectConnection(LicenseHolder holder, int reason, byte[] obfuscation_key)
	{
		if (holder.grabConnection(false)) {
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), obfuscation_key);
		}
		else
		{
	    	byte[] sn = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("d%", 24 - 2))).toByteArray();
	    	for(int i=0;i<obfuscation_key.length;i++)
	    		obfuscation_key[i] ^= sn[(i+8)%sn.length];				
		}
	}

	@NoMBean
	public void incrementReject(LicenseHolder holder, int reason, Date date, long stamp, byte[] obfuscationKey)
	{
		verifyKey(obfuscationKey);
    	byte[] sn = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("!f", 41 * 27))).toByteArray();
    	for(int i=0;i<obfuscationKey.length;i++)
    		obfuscationKey[i] ^= sn[(i+8)%sn.length];

		recordReject(holder, reason, date, stamp);
	}

	@NoMBean
	private final void recordReject(LicenseHolder holder, int reason, Date date, long stamp)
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
	public void disconnect(LicenseHolder holder, byte[] obfuscation_key)
	{
		verifyKey(obfuscation_key);
    	byte[] sn = ((BigInteger)MediaStreamBase.sinfo.get(Base64.startsWith(43*49,"i."))).toByteArray();
    	for(int i=0;i<obfuscation_key.length;i++)
    		obfuscation_key[i] ^= sn[(i+8)%sn.length];

		// releaseConnection returns two flags: [0] says whether anything was released and [1]
		// whether a granted connection existed. A disconnect is recorded only on release, and
		// current drops only when the connection was granted.
		boolean tmp[] = holder.releaseConnection();
    	boolean released = tmp[0];
    	boolean existing_connection = tmp[1];
		if (released) {
			Date date = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(holder, existing_connection, date, stamp);
		}
		
	}

	@NoMBean
	public void decrement(LicenseHolder holder, boolean isConnectionGranted, Date date, long stamp, byte[] obfuscation_key)
	{
		verifyKey(obfuscation_key);
    	byte[] sn = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("1v", 13 * 47))).toByteArray();
    	for(int i=0;i<obfuscation_key.length;i++)
    		obfuscation_key[i] ^= sn[(i+8)%sn.length];

    	recordDisconnect(holder, isConnectionGranted, date, stamp);
    	
	}

	@NoMBean
	private final void recordDisconnect(LicenseHolder holder, boolean isConnectionGranted, Date date, long stamp)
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
		// A null date gives a fixed placeholder. Otherwise FastDateFormat formats the date using
		// SystemUtils' default time zone and locale.
		return date == null ?
				JSON.endsWith("dnzh|", -37 - -47) :
					FastDateFormat.getInstance(JSON.endsWith("FA@*'EDG+h-wvih2[\\/{z\"ji;F", 276 / 74), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp)
	{
		// A zero stamp means the event never happened and gives a placeholder. Otherwise the text
		// shows the event's age: a stamp taken 60000 ms ago passes 60000 to
		// StringUtils.stampToString.
		return stamp==0 ?
				JSON.endsWith(")-?/9", -17 - 40) :
				StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}
	
	public int getLicenseType()
	{
		return licenseType;
	}

	@NoMBean
	public void addLicenseListener(ILicenseNotify licenseListener)
	{
		synchronized(licenseListeners){
			licenseListeners.add(licenseListener);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify licenseListener)
	{
		synchronized(licenseListeners){
			licenseListeners.remove(licenseListener);
		}
	}

	/**
	 * Copies the listener list under its lock and then calls each listener unlocked. Listeners can
	 * therefore change the list during a callback without breaking the loop, and no lock is held
	 * while their code runs.
	 */
	private final void notifyAccept(LicenseHolder holder,Date date,long stamp)
	{
		ArrayList<ILicenseNotify> tmpLicenseListeners = null;
		synchronized(licenseListeners){
			tmpLicenseListeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		Iterator<ILicenseNotify> iterator = tmpLicenseListeners.iterator();
		while(iterator.hasNext())
		{
			ILicenseNotify licenseListener = iterator.next();
			licenseListener.onAcceptLicense(this, holder, date, stamp);
		}
	}

	/**
	 * Uses the same snapshot pattern as notifyAccept, passing the rejection reason to
	 * onRejectLicense.
	 */
	private final void notifyReject(LicenseHolder holder, int reason,Date date,long stamp)
	{
		ArrayList<ILicenseNotify> tmpLicenseListeners = null;
		synchronized(licenseListeners){
			tmpLicenseListeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		Iterator<ILicenseNotify> iterator = tmpLicenseListeners.iterator();
		while(iterator.hasNext())
		{
			ILicenseNotify licenseListener = iterator.next();
			licenseListener.onRejectLicense(this,holder, reason,date,stamp);
		}
	}

	/**
	 * Uses the same snapshot pattern, passing whether the connection had been granted.
	 */
	private final void notifyDisconnect(LicenseHolder holder,boolean isConnectionGranted,Date date,long stamp)
	{
		ArrayList<ILicenseNotify> tmpLicenseListeners = null;
		synchronized(licenseListeners){
			tmpLicenseListeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		Iterator<ILicenseNotify> iterator = tmpLicenseListeners.iterator();
		while(iterator.hasNext())
		{
			ILicenseNotify licenseListener = iterator.next();
			licenseListener.onDisconnect(this,holder, isConnectionGranted,date,stamp);
		}
	}		
	
}
