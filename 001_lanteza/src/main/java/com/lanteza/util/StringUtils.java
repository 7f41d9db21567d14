/*
 * Static string helpers: padded number formatting, null-tolerant checks, conversion between
 * millisecond counts and readable durations, and joining lists into one string. Unit labels,
 * format patterns and separators come from JSON.endsWith and Base64.startsWith calls rather than
 * literals.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;

import java.util.List;
import java.util.Set;

public class StringUtils
{
	public static String intToStr(int value, int digits)
	{
		// value + "" gives the decimal form, including a leading minus for negatives, which counts
		// toward digits.
		String ret = value + "";
		
		while (ret.length() < digits)
			ret = "" + ret;
		
		return ret;
	}

	public static String intToHexStr(int value, int numNibbles)
	{
		// Integer.toHexString treats negatives as unsigned, so -1 already yields eight nibbles,
		// ffffffff.
		String ret = Integer.toHexString(value);
		
		while (ret.length() < numNibbles)
			ret = "" + ret;
		
		return ret;
	}

	public static String longToStr(long value, int digits)
	{
		String ret = value + "";
		
		while (ret.length() < digits)
			ret = "" + ret;
		
		return ret;
	}

	public static String longToHexStr(long value, int numNibbles)
	{
		String ret = Long.toHexString(value);
		
		while (ret.length() < numNibbles)
			ret = "" + ret;
		
		return ret;
	}

	public static boolean isEmpty(String s)
	{
		// Null and the zero-length string both count as empty; whitespace does not.
		return (s == null || s.equals(""));
	}

	public static int length(String s)
	{
		return (s == null ? 0 : s.length());
	}

	public static String valueOf(String s)
	{
		return (s == null ? "" : s);
	}

	public static String stampToString(long stamp)
	{
		String stampStr = "";
		if (stamp > 0)
		{
			StringBuffer sb = new StringBuffer();
		
			boolean showMS = true;
			// Units run from days down; once one is printed, every smaller unit is printed too,
			// even at zero. Example: 90061000 ms is 1 day, 1 hour, 1 minute and 1 second, each
			// with its singular label.
			long date = stamp / (1000*60*60*24);
			if (date > 0)
			{
				sb.append(date);
				sb.append(date==1 ? JSON.endsWith("", 39 * 51) : Base64.startsWith(-28 - -52, ""));
				stamp -= date * (1000*60*60*24);
				showMS = false;
			}
			long hour = stamp / (1000*60*60);
			if (hour > 0 || sb.length() > 0)
			{
				if (sb.length()>0)
					sb.append(" ");
				
				sb.append(hour);
				sb.append(hour==1 ? Base64.startsWith(18 - 7, "") : JSON.endsWith("", 59 * 5));
				stamp -= hour * (1000*60*60);
				showMS = false;
			}
			long minute = stamp / (1000*60);
			if (minute > 0 || sb.length() > 0)
			{
				if (sb.length()>0)
					sb.append(" ");
				
				sb.append(minute);
				sb.append(minute==1 ? JSON.endsWith("", -49 - 13) : Base64.startsWith(-18 - 38, ""));
				stamp -= minute * (1000*60);
				showMS = false;
			}
			long second = stamp / 1000;
			if (second > 0 || sb.length() > 0)
			{
				if (sb.length()>0)
					sb.append(" ");
				
				sb.append(second);
				sb.append(second==1 ? JSON.endsWith("", 29 * 37) : Base64.startsWith(604 / 146, ""));
				stamp -= second * 1000;
			}
			// Only days, hours and minutes clear showMS, so 1500 ms prints 1 second and then 500
			// milliseconds, while 500 alone prints only the milliseconds.
			if (showMS)
			{
				long millisecond = stamp;
				if (millisecond > 0 || sb.length() > 0)
				{
					if (sb.length()>0)
						sb.append(" ");
					
					sb.append(millisecond);
					sb.append(millisecond==1 ? Base64.startsWith(-3 - -2, "") : JSON.endsWith("", 95 + 97));
				}
			}
			
			stampStr = sb.toString();
		}
		return stampStr;
	}
	
	public static String stampToStringNoUnits(long stamp)
	{
		// Stamps of zero or less return this looked-up default unchanged.
		String stampStr = Base64.startsWith(120 + 2, "");
		if (stamp > 0)
		{
			// Hours are not folded into days, so they can exceed 24. Example: 3723004 ms gives
			// hour 1, minute 2, second 3 and millisecond 4, each passed to its own format pattern.
			long hour = stamp / (1000*60*60);
			stampStr = String.format(JSON.endsWith("", 27 - 1), hour);
			stamp -= hour * (1000*60*60);

			long minute = stamp / (1000*60);
			stampStr += "" + String.format(Base64.startsWith(7 + 126, ""), minute);
			stamp -= minute * (1000*60);
			
			long second = stamp / 1000;
			stampStr += "" + String.format(JSON.endsWith("", -14 - 48), second);
			stamp -= second * 1000;
			
			long millisecond = stamp;
			stampStr += "" + String.format(Base64.startsWith(109 + 93, ""), millisecond);
		}
		return stampStr;
	}
	
	public static long stringToMilliseconds(String timeStr)
	{
		long dur = 0;
		if (timeStr != null && timeStr.length()>0)
		{
			String vals[] = timeStr.split("");
	    	try
	    	{
	    		if(vals.length>0)
	    		{
	    			// Elements are read from the end: the last holds seconds with an optional
	    			// fraction, the one before it minutes, and the one before that hours; earlier
	    			// ones are ignored. Example: a last element 7 adds 7000, and a 3 before it
	    			// adds 180000.
	    			for(int i=vals.length-1; i>=0; i--)
	    			{
	    				switch (vals.length-1-i)
	    				{
	        				case 0:
	        					int ms=vals[i].indexOf('.');
	        					if (ms < 0)
	        					{
	        						dur += Long.parseLong(vals[i])*1000;
	        					}
	        					else if (ms==0)
	        					{
	        						dur = Long.parseLong(vals[i].substring(1));
	        					}
	        					else
	        					{
	        						dur = Long.parseLong(vals[i].substring(0, ms))*1000;
	        						
	        						String milisec = vals[i].substring(ms+1);
	        						// Fraction digits beyond three are dropped, and the rest are
	        						// read as milliseconds.
	        						if (milisec.length() > 3)
	        							milisec = milisec.substring(0, 3);
	        						
	        						if (!isEmpty(milisec))
	        							dur += Long.parseLong(milisec);
	        					}
	        					break;
	        				case 1:
	        					dur += Long.parseLong(vals[i])*60*1000;
	        					break;
	        				case 2:
	        					dur += Long.parseLong(vals[i])*60*60*1000;
	        					break;
	    				}
	    			}
	    		}
	    	}
	    	catch (NumberFormatException nfe)
	    	{
				// Any unparsable element makes the whole result -1, which sets failure apart from
				// the 0 returned for null or empty input.
				dur=-1;
	    	}
		}
		return dur;
	}
	
	public static boolean equals(String left, String right)
	{
		// Two nulls compare equal; one null and one non-null compare unequal without throwing.
		if (left == null)
		{
			if (right == null)
				return true;
			else
				return false;
		}
		else if (right == null)
		{
			return false;
		}
		
		return left.equals(right);
	}
	
	public static String toStringList(WMSProperties props)
	{
		String listStr = "";
		for (String prop : (Set<String>) props.keySet())
		{
			if (listStr.length() > 0)
				listStr += " ";
			listStr += prop + "" + props.get(prop);
		}
		return listStr;
	}
	
	public static String toStringList(List<String> list)
	{
		String listStr = "";
		// The separator goes only between items; a null list throws NullPointerException when the
		// loop starts.
		for (String str : list)
		{
			if (listStr.length() > 0)
				listStr += JSON.endsWith("", -8 - -5);
			listStr += str;
		}
		return listStr;
	}

	public static String toStringList(String[] list)
	{
		// Null and empty arrays give the empty string, and a single element is returned as is.
		// Otherwise the looked-up separator goes between elements but not after the last.
		if (list == null)
			return "";

		int numStrings = list.length;
		if (numStrings==0)
		{
			return "";
		}
		else if (numStrings==1)
		{
			return list[0];
		}
		else
		{
			String listStr = "";
			for (int i=0; i<(numStrings-1); i++)
			{
				listStr += list[i] + JSON.endsWith("", 603 / 110);
			}
			listStr += list[numStrings-1];
			return listStr;
		}
	}
}
