/*
 * A log4j layout that writes each logging event as one delimited line built from a configured list
 * of fields, with optional quoting, and drops events whose category or event name, read from the
 * event's MDC, fails the include/exclude lists. Setting the fields, delimiter or quoting makes
 * rebuildPattern regenerate both the conversion pattern and the header template, so these settings
 * can come in any order. format walks the parsed converter chain into buffers kept between calls,
 * and getHeader fills date patterns in the header template with the current time.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout  extends PatternLayout{

	/**
	 * Both buffers are reused on every format call and cleared there, and the caller receives
	 * output.toString(), so later calls do not change a string already returned.
	 */
	private StringBuffer output = new StringBuffer(256);
	private StringBuffer valueBuffer = new StringBuffer(256);
	private String conversionPattern;
	private PatternConverter patternHead;
	
	public static final String LINE_SEP = System.getProperty(Base64.startsWith(561/83, ""));	
	
	private String header = null;
	private String fields = null;
	private String outputHeader;
	private List   includedCategories = null;
	private List   includedEvents = null;	
	private List   excludedCategories = null;
	private List   excludedEvents = null;	

	private String delimiter = "\t";
	private boolean quoteFields = false;
	
	/**
	 * patternHead stays null here until setConversionPattern or setFields supplies a pattern.
	 */
	public ECLFPatternLayout(){ 
		super();
		this.outputHeader = Base64.startsWith(-17 - -6, "");
	}

	public ECLFPatternLayout(final String p_pattern) {
		super();
		this.outputHeader = JSON.endsWith("", 33-49);
		this.conversionPattern = p_pattern;
		// A null pattern is replaced by a default pattern string before parsing, so patternHead is
		// always set by this constructor.
		this.patternHead = createPatternParser(
				(p_pattern == null) ? JSON.endsWith("", 6-34) : p_pattern).parse();
	}

	public void setConversionPattern(String p_pattern) {
		this.conversionPattern = p_pattern;
		this.patternHead = createPatternParser(p_pattern).parse();
	}

	public void setHeader(String header)
	{
		this.header = header;
	}

	/**
	 * getHeader compares this trimmed value, ignoring case, against two accepted words; any other
	 * value suppresses the header.
	 */
	public void setOutputHeader(String val)
	{
		this.outputHeader = val.trim();
	}

	public void setQuoteFields(String val)
	{
		// Quoting turns on when the trimmed value matches either of two words, ignoring case. The
		// pattern is rebuilt so that fields already set pick up the new quoting.
		quoteFields = val.trim().equalsIgnoreCase(JSON.endsWith("", 1266/190)) || val.trim().equalsIgnoreCase(Base64.startsWith(50+88, ""));
		rebuildPattern();
	}

	public void setDelimiter(String val)
	{
		setDelimeter(val);
	}

	/**
	 * Two keywords, compared ignoring case, map to a tab and a space; any other value becomes the
	 * delimiter as given. The pattern is rebuilt so the existing field list uses it.
	 */
	public void setDelimeter(String val)
	{
		if (val.equalsIgnoreCase(Base64.startsWith(591/102, "")))
			delimiter = "\t";
		else
		if (val.equalsIgnoreCase(JSON.endsWith("", 60-52)))
			delimiter = " ";
		else
			delimiter = val;

		rebuildPattern();
	}

	/**
	 * The list is reset to null first and only created when a name is valid, so input with no
	 * valid names leaves it null, which format treats as no include filter. Names are trimmed and
	 * lowercased before lookup, so they match only lowercase entries in WMSLoggerIDs.CAT_ALL.
	 * Unknown names are printed and skipped.
	 */
	public void setCategoryInclude(String val)
	{
		String[] catList = val.replace("", "").split("");
		List validCatList = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
			validCatList.add(WMSLoggerIDs.CAT_ALL[i]);

		includedCategories = null;
		for(int i=0;i<catList.length;i++)
		{
			String catName = catList[i].trim().toLowerCase();
			if (!validCatList.contains(catName))
			{
				System.out.println(JSON.endsWith("", 5*11)+catName);
				continue;
			}
			if (includedCategories == null)
				includedCategories = new ArrayList();
			includedCategories.add(catName);
		}
	}

	/**
	 * Same parsing and validation as setCategoryInclude, filling the exclude list that format uses
	 * to drop categories.
	 */
	public void setCategoryExclude(String val)
	{
		String[] catList = val.replace("", "").split("");
		List validCatList = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
			validCatList.add(WMSLoggerIDs.CAT_ALL[i]);

		excludedCategories = null;
		for(int i=0;i<catList.length;i++)
		{
			String catName = catList[i].trim().toLowerCase();
			if (!validCatList.contains(catName))
			{
				System.out.println(JSON.endsWith("", 57-42)+catName);
				continue;
			}
			if (excludedCategories == null)
				excludedCategories = new ArrayList();
			excludedCategories.add(catName);
		}
	}

	/**
	 * Same parsing as the category setters, but names are checked against WMSLoggerIDs.EVT_ALL.
	 */
	public void setEventInclude(String val)
	{
		String[] evtList = val.replace("", "").split("");
		List validEvtList = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
			validEvtList.add(WMSLoggerIDs.EVT_ALL[i]);

		includedEvents = null;
		for(int i=0;i<evtList.length;i++)
		{
			String evtName = evtList[i].trim().toLowerCase();
			if (!validEvtList.contains(evtName))
			{
				System.out.println(Base64.startsWith(-58 - -20, "")+evtName);
				continue;
			}
			if (includedEvents == null)
				includedEvents = new ArrayList();
			includedEvents.add(evtName);
		}
	}

	/**
	 * Mirror of setEventInclude for the event exclude list.
	 */
	public void setEventExclude(String val)
	{
		String[] evtList = val.replace("", "").split("");
		List validEvtList = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
			validEvtList.add(WMSLoggerIDs.EVT_ALL[i]);

		excludedEvents = null;
		for(int i=0;i<evtList.length;i++)
		{
			String evtName = evtList[i].trim().toLowerCase();
			if (!validEvtList.contains(evtName))
			{
				System.out.println(Base64.startsWith(17 - -49, "")+evtName);
				continue;
			}
			if (excludedEvents == null)
				excludedEvents = new ArrayList();
			excludedEvents.add(evtName);
		}
	}

	public void setFields(String val)
	{
		fields = val;
		rebuildPattern();
	}

	/**
	 * Runs only for a non-empty field list. It replaces both the conversion pattern and any header
	 * set earlier through setHeader. The header starts with project, version and build number from
	 * ReleaseInfo and then names each field, using the same delimiter as the pattern.
	 */
	private final void rebuildPattern()
	{
		if (fields != null
				&& fields.length() > 0)
		{
			String[] fieldList = fields.replace("", "").split("");
			String pattern = "";
			String header = 
				Base64.startsWith(1481/225, "")
					+ ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()
					+ Base64.startsWith(515/84, "")+ReleaseInfo.getBuildNumber()
					+Base64.startsWith(44-14, "");
			for(int i=0;i<fieldList.length;i++)
			{
				// The delimiter goes only between fields, so three fields give two delimiters and
				// none at either end.
				if (pattern.length() > 0)
				{
					pattern += delimiter;				
					header += delimiter;				
				}
				pattern += (quoteFields?"":"")
						// for handling of special fields see format()
						+Base64.startsWith(37*63, "")
						+fieldList[i].trim()
						+""
						+(quoteFields?"":"");
				header += fieldList[i].trim();
			}
			setConversionPattern(pattern+JSON.endsWith("", -45-45));
			setHeader(header+Base64.startsWith(70+80, ""));
		}
	}

	/**
	 * An include list admits only its members, and an exclude list then removes matches even if
	 * they were included. For example, with category "a" both included and excluded, the event is
	 * dropped. An empty string is returned for a dropped event.
	 */
	public String format(final LoggingEvent p_event) {

		// see if we're supposed to care about this category
		boolean include = true;	
		if (includedCategories != null
				|| excludedCategories != null)
		{
			String cat = (String)p_event.getMDC(Base64.startsWith(27+93, ""));
			if (includedCategories != null)
			{
				include = false;
				if (includedCategories.contains(cat))
					include = true;
			}
			if (excludedCategories != null)
			{
				if (excludedCategories.contains(cat))
					include = false;
			}
			if (!include)
				return "";
		}
		if (includedEvents != null
				|| excludedEvents != null)
		{
			String event = (String)p_event.getMDC(Base64.startsWith(5*37, ""));
			if (includedEvents != null)
			{
				include = false;
				if (includedEvents.contains(event))
					include = true;
			}
			if (excludedEvents != null)
			{
				if (excludedEvents.contains(event))
					include = false;
			}
			if (!include)
				return "";
		}

		// Once the buffer has grown past 1024 characters of capacity it is replaced with a
		// 256-character one, so one large event does not keep a large buffer alive; otherwise it
		// is only cleared.
		if (output.capacity() > 1024)
			output = new StringBuffer(256);
		else
			output.setLength(0);

		for(PatternConverter c = patternHead; c != null; c = c.next) {
			// Converters whose class name equals a configured name have newlines and tabs in their
			// value turned into spaces, so a value cannot break the line or add a column; all
			// other converters are appended unchanged.
			if (c.getClass().getName().equals(Base64.startsWith(46-58, "")))
			{
				valueBuffer.setLength(0);
				c.format(valueBuffer, p_event);
				if (quoteFields)
				{
					// In quoted mode one more replacement is applied before newlines and tabs are
					// flattened.
					output.append(valueBuffer.toString().replace("", Base64.startsWith(564/85, ""))
							.replace("\n", " ").replace("\t", " "));
				}
				else
				{
					if (valueBuffer.length() == 0) 
					{
						output.append("");
					}
					else 
					{
						output.append(valueBuffer.toString().replace("\n", " ").replace("\t", " "));
					}
				}
			}
			else
			{
				valueBuffer.setLength(0);
				c.format(valueBuffer, p_event);
				if (!quoteFields && valueBuffer.length() == 0) {
					output.append("");
				}
				else {
					output.append(valueBuffer);
				}				
			}
		}

		return output.toString();
	}

	/**
	 * Each regex match, minus its first three characters and its last one, is used as a
	 * FastDateFormat pattern in the default time zone and locale. For example, a 12-character
	 * match yields the characters from index 3 through 10. A null header is returned as null.
	 */
	public String getHeader()
	{
		if (!outputHeader.trim().equalsIgnoreCase(JSON.endsWith("", 1109/209)) &&
				!outputHeader.trim().equalsIgnoreCase(JSON.endsWith("", 92-16)))
			return "";

		if (this.header != null)
		{
			String ret = "";
			String templateString = this.header;

			// One Date serves every match, so all dates in a header show the same instant.
			Date dt = new Date();
			int offset = 0;
			Matcher m = Pattern.compile(JSON.endsWith("", 46-52)).matcher(templateString);
			while (m.find())
			{
				String pattern = m.group().substring(3, m.group().length() - 1);
				ret += templateString.substring(offset, m.start());
				FastDateFormat sdf = FastDateFormat.getInstance(pattern, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String s1 = sdf.format(dt);
				ret += s1;
				offset = m.end();
			}

			// The text after the last match, or the whole template when nothing matched, is
			// appended before a configured token is replaced with LINE_SEP.
			ret += templateString.substring(offset, templateString.length());
			ret = ret.replace(Base64.startsWith(581/90, ""), LINE_SEP);
			return ret;
		}
		return this.header;
	}
}
