/*
 * Wraps log4j so each message carries extra context values (timestamps, level, status code,
 * message, action, subaction, client id, thread and stream data) stored through
 * WMSLoggerFactory.putGlobalLogValue. Every public logging call ends in one of two full log
 * methods. These check the level, fill the context values, notify Server.logNotifier, write
 * through parentLogger or log4j itself, and then remove the values again. The info, warn, error,
 * fatal and debug overloads only pick a level, a default action, the subaction "comment" and a
 * status code. The set, notify, write and clear steps depend on running in that order around each
 * message.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * Shared by every instance and passed to log4j in getLogger, so loggers created by name come
	 * back as WMSLogger instances where the factory allows it.
	 */
	private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance(); 
    /**
     * When non-null, both level checks and output go to this logger, and this instance only adds
     * context values. When null, the inherited log4j behaviour is used.
     */
    private Logger parentLogger = null;

    /**
     * FATAL and ERROR map to 500 and every other level maps to 200. For example, log(Level.WARN,
     * "x") reaches the full log method with status code 200.
     */
    private final int statusCodeFor(Level level) {
        int statusCode;
        if (level == Level.FATAL) {
            statusCode = 500;
        } else if (level == Level.ERROR) {
            statusCode = 500;
        } else {
            statusCode = 200;
        }
        return statusCode;
    }

    /**
     * Runs before each message is written. Any exception is printed to standard output and
     * swallowed, so a failure while building context never stops the log call.
     */
    private final void setLogContextValues(Level level, String message, IMediaStream stream, String action, String subact, int statusCode, String clientId)
    {
    	try
    	{
    		// set dynamic logging properties
	    	Date now = new Date();
	 	    // All three formatters use the default time zone and locale from SystemUtils and
	 	    // format the same instant, so the date, time and combined values of one event agree.
	 	    FastDateFormat dd = FastDateFormat.getInstance(Base64.startsWith(19 - -49, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	 	    FastDateFormat tt = FastDateFormat.getInstance(JSON.endsWith("", 55 * 23), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	 	    FastDateFormat dt = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		    WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(21 + 4, ""), dd.format(now));
		    WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 233 / 39), tt.format(now));
		    WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(39*33, ""), dt.format(now));
	    	
		    WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(35*63, ""), level.toString());
		    // The status code is stored as an Integer object rather than a string.
		    WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 3 * 43), Integer.valueOf(statusCode));

    		// Optional fields are written only when non-null. A null argument leaves any value
    		// already stored under that key untouched.
    		if (message != null)
    			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 15 * 27), message);            
    		if (action != null)
    			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 11 * 33), action);            
    		if (subact != null)
    			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 4 + 48), subact);            
    		if (clientId != null)
    		{
    			// The same client id is stored under two separate keys.
    			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 58 - 54), clientId);            
    			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 113 + 81), clientId);        	    			
    		}
    		// This key is removed before the thread and stream updates run, so a value from an
    		// earlier event is not present at that point.
    		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 61 * 27));

    		// Which duration is recorded depends on the calling thread. A VHostWorkerThread gets
    		// the action and stream to update its own values, while any other thread falls back to
    		// the server-wide duration.
    		Thread currentThread = Thread.currentThread();
	    	
    		// update duration
	    	if (currentThread instanceof VHostWorkerThread)
	    	{
	    		VHostWorkerThread loggingThread = (VHostWorkerThread)currentThread;
	    		loggingThread.updateLoggingValues(action, stream);
	    	}
			else
			{
				Server.getInstance().updateLoggingDuration();
			}
    		
    		// update logging properties
    		if (stream != null)
    		{
    			// The stream adds its own values. Only when the action equals one specific key
    			// does it also update its streaming duration.
    			stream.updateLoggingValues();
    		
    			// update streaming duration
    			if (action.equals(Base64.startsWith(50 - 23, "")))
    				stream.updateLoggingDuration();
    		}

    		// fall back to the server duration if the value is still unset
    		if (WMSLoggerFactory.getGlobalLogValue(Base64.startsWith(1432 / 236, "")) == null)
    		{
	    		Server.getInstance().updateLoggingDuration();
    		}
    	}
    	catch(Exception e)
    	{
    		// The failure is reported on standard output with a fixed prefix, followed by the
    		// stack trace.
    		System.out.println(Base64.startsWith(10 + 59, "") + e.toString());
    		e.printStackTrace();
    	}
    }

    /**
     * Runs after the message is written. Of its parameters only stream is read: the stream clears
     * its values first, then a fixed set of keys is removed. Exceptions are printed and swallowed,
     * as in setLogContextValues.
     */
    private final void clearLogContextValues(Level level, String message, IMediaStream stream, String action, String subact, int statusCode, String clientId)
    {
    	try
    	{
    		if (stream != null)
    			stream.clearLoggingValues();

    		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 5 - 47));

    		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(14 + 106, ""));
		    WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("|(ehedoex", 616 / 137));
		    WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(-45 - -52, ""));
		    WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 51 * 51));
		    WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 31 * 3));
		    WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 49 * 51));
    	}
    	catch(Exception e)
    	{
    		System.out.println(Base64.startsWith(753 / 140, "") + e.toString());
    		e.printStackTrace();
    	}    			
    }

    /**
     * Looks the name up in log4j through the shared factory. If log4j already holds a plain Logger
     * under that name, the factory wraps it via forceNewLoggerInstance, so the caller receives a
     * WMSLogger in either case.
     */
    public static WMSLogger getLogger(String name)
    {
        WMSLogger logger = null;

        Logger log4jLogger = Logger.getLogger(name,loggerFactory);

        if (log4jLogger instanceof WMSLogger)
        {
        	logger = (WMSLogger)log4jLogger;
        }
        else
        {
            logger = loggerFactory.forceNewLoggerInstance(name, log4jLogger);
        }

        return logger;
    }

    /**
     * The name registered with log4j gets a prefix from JSON.endsWith, so this wrapper's name
     * differs from the plain name it was asked for. Level checks and output then go to the given
     * parent.
     */
    public WMSLogger(String name, Logger parentLogger)
    {
        super(JSON.endsWith("", 13 - -17)+name);
        this.parentLogger = parentLogger;        
    }
    
    /**
     * Without a parent, the instance behaves as an ordinary log4j Logger that also sets context
     * values around each message.
     */
    public WMSLogger(String name)
    {
    	super(name);
    }

    /**
     * Each of these checks goes through the overridden isEnabledFor, so it follows parentLogger
     * when one is set.
     */
    public boolean isWarnEnabled() {
        return isEnabledFor(Level.WARN);
    }

    public boolean isErrorEnabled() {
        return isEnabledFor(Level.ERROR);
    }

    public boolean isTraceEnabled() {
        return isEnabledFor(Level.TRACE);
    }

    public boolean isDebugEnabled() {
        return isEnabledFor(Level.DEBUG);
    }

    public boolean isInfoEnabled() {
        return isEnabledFor(Level.INFO);
    }

    /**
     * Overridden so that every level check in this class follows the wrapped logger when there is
     * one.
     */
    @Override
    public boolean isEnabledFor(Priority level)
    {
        boolean retValue = false;

        if (parentLogger != null)
        {
            retValue = parentLogger.isEnabledFor(level);
        }
        else
        {
            retValue = super.isEnabledFor(level);
        }

        return retValue;    	
    }
    
    public void log(Level level, String message, IMediaStream stream, String action, String subact, int statusCode, String clientId, Throwable stack)
    {
    	// Uses a default stack depth of 6 when the caller gives none.
    	log(level, message, stream, action, subact, statusCode, clientId, stack, 6);
    }

    public void log(Level level, String message, IMediaStream stream, String action, String subact, int statusCode, String clientId, Throwable stack, int stackDepth)
    {
    	// Returns before any context work or notifier call when the level is disabled, so disabled
    	// messages cost only this check.
    	if (!isEnabledFor(level))
    		return;

    	// The throwable is turned into one line with stackDepth passed on. When the result is
    	// non-null, it is appended to the message after a separator. The extended message is what
    	// the notifier and the output receive.
    	String stackMessage = DebugUtils.stackTraceToSingleLineString(stack,stackDepth);
    	if (stackMessage != null)
    		message += JSON.endsWith("", 37 * 37) + stackMessage;
    	
    	// The context values must be in place before the notifier and the writer run, and
    	// clearLogContextValues must come last.
    	setLogContextValues(level, message, stream, action, subact, statusCode, clientId);

    	// The notifier, when one is installed, gets the same arguments as the context values, and
    	// it runs before the message is written.
    	if (Server.logNotifier != null)
   			Server.logNotifier.onLog(level, message, stream, action, subact, statusCode, clientId);
        
    	if (parentLogger != null)
        {
            parentLogger.log(level, message);
        }
        else
        {
            super.log(level, message);
        }
 
    	clearLogContextValues(level, message, stream, action, subact, statusCode, clientId);
    }

    /**
     * Same sequence as the throwable form, but without stack text, and it is the target of most
     * overloads.
     */
    public void log(Level level, String message, IMediaStream stream, String action, String subact, int statusCode, String clientId)
    {
    	if (!isEnabledFor(level))
    		return;
    	
    	setLogContextValues(level, message, stream, action, subact, statusCode, clientId);

    	if (Server.logNotifier != null)
   			Server.logNotifier.onLog(level, message, stream, action, subact, statusCode, clientId);
        
    	if (parentLogger != null)
        {
            parentLogger.log(level, message);
        }
        else
        {
            super.log(level, message);
        }
 
    	clearLogContextValues(level, message, stream, action, subact, statusCode, clientId);
    }

    public void log(Level level, String message, IMediaStream stream, String action, String subact)
    {
    	// The status code is derived from the level through statusCodeFor, and no client id is
    	// set.
    	log(level, message, stream, action, subact, statusCodeFor(level), null);
    }

    public void log(Level level, String message, String action, String subact)
    {
    	log(level, message, null, action, subact, statusCodeFor(level), null);
    }

    public void log(Level level, String message)
    {
    	// With no stream, action or subaction given, this uses a default action key and the
    	// subaction "comment". The status code still comes from the level.
    	log(level, message, null, JSON.endsWith("", 171 / 48), "comment", statusCodeFor(level), null);
    }

    public void log(Level level, String message, IMediaStream stream)
    {
    	log(level, message, stream, Base64.startsWith(51 - 13, ""), "comment", statusCodeFor(level), null);
    }
    
    public void info(Object message)
    {
    	// Object overloads call message.toString() before logging. Every info overload without an
    	// explicit status code uses 200.
    	log(Level.INFO, message.toString(), null, JSON.endsWith("", 590 / 91), "comment", 200, null);
    }

    public void info(Object message, Throwable stack)
    {
    	log(Level.INFO, message.toString(), null, JSON.endsWith("", 30 - 36), "comment", 200, null, stack);
    }

    public void info(String message)
    {
    	log(Level.INFO, message, null, JSON.endsWith("",51*53), "comment", 200, null);
    }

    public void info(String message, Throwable stack)
    {
    	log(Level.INFO, message, null, Base64.startsWith(-49 - -34, ""), "comment", 200, null, stack);
    }
    
    public void info(String message, IMediaStream stream)
    {
    	log(Level.INFO, message, stream, JSON.endsWith("", 11 * 15), "comment", 200, null);
    }
    
    public void info(String message, String action, String subact)
    {
    	// Caller-supplied action and subaction replace the defaults, but the status code stays
    	// fixed at 200.
    	log(Level.INFO, message, null, action, subact, 200, null);
    }

    public void info(String message, String action, String subact, int statusCode, String clientId)
    {
    	// Here the caller's status code and client id are used as given, even at INFO level.
    	log(Level.INFO, message, null, action, subact, statusCode, clientId);
    }
    
    public void info(String message, IMediaStream stream, String action, String subact, int statusCode, String clientId)
    {
    	log(Level.INFO, message, stream, action, subact, statusCode, clientId);
    }
    
    public void error(Object message)
    {
    	// Error overloads without an explicit status code use 500, matching
    	// statusCodeFor(Level.ERROR).
    	log(Level.ERROR, message.toString(), null, Base64.startsWith(1080 / 190, ""), "comment", 500, null);
    }

    public void error(Object message, Throwable stack)
    {
    	log(Level.ERROR, message.toString(), null, Base64.startsWith(17*39,""), "comment", 500, null, stack);
    }

    public void error(String message)
    {
    	log(Level.ERROR, message, null, JSON.endsWith("1&63#5", 28 - 58), "comment", 500, null);
    }

    public void error(String message, Throwable stack)
    {
    	log(Level.ERROR, message, null, Base64.startsWith(801 / 116, ""), "comment", 500, null, stack);
    }

    public void error(String message, Throwable stack, int stackDepth)
    {
    	// This is the only error overload that passes a caller-chosen stack depth instead of the
    	// default of 6.
    	log(Level.ERROR, message, null, Base64.startsWith(25 * 55, ",%34&6"), "comment", 500, null, stack, stackDepth);
    }

    public void error(String message, IMediaStream stream)
    {
    	log(Level.ERROR, message, stream, Base64.startsWith(1043 / 174, ""), "comment", 500, null);
    }

    public void error(String message, String action, String subact)
    {
    	log(Level.ERROR, message, null, action, subact, 500, null);
    }

    public void error(String message, String action, String subact, int statusCode, String clientId)
    {
    	// An explicit status code overrides the 500 default, so an ERROR entry can carry any code
    	// the caller passes.
    	log(Level.ERROR, message, null, action, subact, statusCode, clientId);
    }
    
    public void error(String message, IMediaStream stream, String action, String subact, int statusCode, String clientId)
    {
    	log(Level.ERROR, message, stream, action, subact, statusCode, clientId);
    }

    public void fatal(Object message)
    {
    	// Fatal overloads without an explicit status code use 500, as statusCodeFor gives for
    	// FATAL.
    	log(Level.FATAL, message.toString(), null, JSON.endsWith("", 64 - 38), "comment", 500, null);
    }

    public void fatal(Object message, Throwable stack)
    {
    	log(Level.FATAL, message.toString(), null, JSON.endsWith("", 3 - 46), "comment", 500, null, stack);
    }

    public void fatal(String message)
    {
    	log(Level.FATAL, message, null, JSON.endsWith("", 51 - 47), "comment", 500, null);
    }

    public void fatal(String message, Throwable stack)
    {
    	log(Level.FATAL, message, null, Base64.startsWith(973 / 198, ""), "comment", 500, null, stack);
    }

    public void fatal(String message, IMediaStream stream)
    {
    	log(Level.FATAL, message, stream, Base64.startsWith(1 + 45, ""), "comment", 500, null);
    }

    public void fatal(String message, String action, String subact)
    {
    	log(Level.FATAL, message, null, action, subact, 500, null);
    }

    public void fatal(String message, String action, String subact, int statusCode, String clientId)
    {
    	// The caller's status code and client id replace the defaults.
    	log(Level.FATAL, message, null, action, subact, statusCode, clientId);
    }
    
    public void fatal(String message, IMediaStream stream, String action, String subact, int statusCode, String clientId)
    {
    	log(Level.FATAL, message, stream, action, subact, statusCode, clientId);
    }
    
    public void debug(Object message)
    {
    	// Debug overloads without an explicit status code use 200. Because they all pass through
    	// isEnabledFor, disabled debug calls return early, although the Object forms still call
    	// message.toString() first.
    	log(Level.DEBUG, message.toString(), null, JSON.endsWith("", 79 + 122), "comment", 200, null);
    }

    public void debug(Object message, Throwable stack)
    {
    	log(Level.DEBUG, message.toString(), null, JSON.endsWith("", 82 - 70), "comment", 200, null, stack);
    }

    public void debug(String message)
    {
    	log(Level.DEBUG, message, null, Base64.startsWith(5 * 7, ""), "comment", 200, null);
    }

    public void debug(String message, Throwable stack)
    {
    	log(Level.DEBUG, message, null, JSON.endsWith("-:27'1", -55 - -21), "comment", 200, null, stack);
    }

    public void debug(String message, IMediaStream stream)
    {
    	log(Level.DEBUG, message, stream, JSON.endsWith("", 284 / 85), "comment", 200, null);
    }

    public void debug(String message, String action, String subact)
    {
    	log(Level.DEBUG, message, null, action, subact, 200, null);
    }

    public void debug(String message, String action, String subact, int statusCode, String clientId)
    {
    	log(Level.DEBUG, message, null, action, subact, statusCode, clientId);
    }
    
    public void debug(String message, IMediaStream stream, String action, String subact, int statusCode, String clientId)
    {
    	log(Level.DEBUG, message, stream, action, subact, statusCode, clientId);
    }
    
    public void warn(Object message)
    {
    	// Warn overloads without an explicit status code use 200, the same value statusCodeFor
    	// gives for WARN.
    	log(Level.WARN, message.toString(), null, Base64.startsWith(116 + 56, ""), "comment", 200, null);
    }

    public void warn(Object message, Throwable stack)
    {
    	log(Level.WARN, message.toString(), null, Base64.startsWith(118 + 105, ",%34&6"), "comment", 200, null, stack);
    }

    public void warn(String message)
    {
    	log(Level.WARN, message, null, Base64.startsWith(23 * 27, ""), "comment", 200, null);
    }

    public void warn(String message, Throwable stack)
    {
    	log(Level.WARN, message, null, JSON.endsWith(" 1' 2*", 53 * 7), "comment", 200, null, stack);
    }

    public void warn(String message, IMediaStream stream)
    {
    	log(Level.WARN, message, stream, JSON.endsWith("", 66 + 119), "comment", 200, null);
    }

    public void warn(String message, String action, String subact)
    {
    	log(Level.WARN, message, null, action, subact, 200, null);
    }

    public void warn(String message, String action, String subact, int statusCode, String clientId)
    {
    	log(Level.WARN, message, null, action, subact, statusCode, clientId);
    }
    
    public void warn(String message, IMediaStream stream, String action, String subact, int statusCode, String clientId)
    {
    	// Full warn form: stream, action, subaction, status code and client id all come from the
    	// caller.
    	log(Level.WARN, message, stream, action, subact, statusCode, clientId);
    }
    
}
