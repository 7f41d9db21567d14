/*
 * Maps stream names to aliases read from a text file, one pattern, delimiter, alias entry per
 * line, with the delimiter supplied by BuyDRMStreamNameMapFiles. The constructor loads the file,
 * and each findMap call first reloads it if its modification time or length has changed, checking
 * the disk at most once every two seconds. Entries are split into exact and wildcard ones. While
 * exactMode holds, lookups use a hash map; otherwise they walk the list in file order and the
 * first match wins.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * One parsed entry: the text left of the delimiter and the text right of it, both trimmed.
	 */
	class StreamAlias
	{
		String pattern = null;
		String alias = null;
		
		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}
		
		public String toString()
		{
			StringBuffer s = new StringBuffer();
			s.append(Base64.startsWith(1667 / 239, "") + this.pattern + Base64.startsWith(46 + 54, ""));
			s.append(this.alias + Base64.startsWith(-15 - -16, ""));
			return s.toString();
		}
	}
	
	/**
	 * Snapshot of the file as last loaded, compared against the disk by needReload; -1 means
	 * nothing has been loaded yet.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> exactAliases = new HashMap<String, StreamAlias>();
	private boolean exactMode = true;
	private boolean hasCatchAll = false;
	/**
	 * -1 makes the first needReload call go to the disk.
	 */
	private long lastCheckTime = -1;
		
	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		loadFile();
	}
	
	/**
	 * Rebuilds all state from scratch. Read errors are logged, not thrown, and the file stamp is
	 * still recorded, so a failing file is not read again until it changes.
	 */
	private final void loadFile()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(Base64.startsWith(-41 - -47, "") + this.file.getAbsolutePath());
		// Cleared first so that a reload never mixes old entries with new ones.
		this.aliases.clear();
		this.exactAliases.clear();
		this.exactMode = true;
		this.hasCatchAll = false;
		String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
		BufferedReader bufferedReader = null;
		try
		{
			String line = null;
			int wildcardLineCount = 0;
			bufferedReader = new BufferedReader(new FileReader(file));
			while ((line = bufferedReader.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;
				
				String pattern = null;
				String alias = null;
				
				int linePos = line.indexOf(nameDelimeter);
				if (linePos >= 0)
				{
					pattern = line.substring(0, linePos).trim();
					// The alias starts one character after the delimiter's position, which splits
					// the line correctly for a one-character delimiter.
					alias = line.substring(linePos + 1).trim();
				}
				
				// A line without the delimiter leaves both values null and is dropped.
				if (pattern != null && alias != null)
				{
					StreamAlias streamAlias = new StreamAlias(pattern, alias);
					aliases.add(streamAlias);
					
					boolean isWildcardLine = (pattern.indexOf("") >= 0 ? true : false);
					if (!isWildcardLine)
					{
						this.exactAliases.put(pattern, streamAlias);
					}
					else
					{
						wildcardLineCount++;
					}
				}
			}
			
			// A catch-all counts only as the last entry and is taken out of the wildcard count.
			// For example, two wildcard lines followed by a trailing catch-all give a count of 2
			// and then 1, so the loader switches to list mode.
			if (this.aliases.size() > 0)
			{
				StreamAlias lastAlias = aliases.get(aliases.size() - 1);
				if (lastAlias.pattern.equals(""))
				{
					this.hasCatchAll = true;
					wildcardLineCount--;
				}
			}
			
			// Any remaining wildcard line drops the hash map, because the map alone cannot keep
			// the order of the patterns.
			if (wildcardLineCount > 0)
			{
				this.exactAliases.clear();
				this.exactMode = false;
			}
			
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(Base64.startsWith(-24 - 35, "") + this.file.getAbsolutePath() + JSON.endsWith("", 47 * 45) + this.exactAliases.size() + "" + this.aliases.size() + Base64.startsWith(13 * 35, "") + this.exactMode + Base64.startsWith(117 + 36, "") + this.hasCatchAll);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.endsWith("", 47 * 49), e);
		}
		
		// The close runs outside the try above, so it also happens after a read failure.
		try
		{
			if (bufferedReader != null)
				bufferedReader.close();
			bufferedReader = null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.endsWith("", 88 - 53), ex);
		}

		
		this.lastModified = file.lastModified();
		this.fileLength = file.length();
	}
	
	private final void reloadIfModified()
	{
		if (needReload())
			loadFile();
	}
	
	/**
	 * Within 2000 ms of the previous check this returns false without reading the file. Otherwise
	 * it records the time and compares the file's modification time and length with the snapshot.
	 * For example, with checks at 0 ms and 1500 ms, the second returns false even if the file has
	 * changed.
	 */
	public boolean needReload()
	{
		long ts = System.currentTimeMillis();
		if (this.lastCheckTime >= 0 && ts - this.lastCheckTime <= 2000)
			return false;
		this.lastCheckTime = ts;
		boolean needRelad = this.lastModified != file.lastModified() || this.fileLength != file.length();
		return needRelad;
	}
	
	/**
	 * Returns null when there is no match. The catch-all yields one capture holding the whole
	 * name. Any other pattern becomes a regex that must cover the entire name, and each capture
	 * group becomes one wildcardMatches entry in group order.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias)
	{
		BuyDRMStreamNameMapMatch streamMatch = null;
		String pattern = streamAlias.pattern;
		if (pattern.equals(""))
		{
			streamMatch = new BuyDRMStreamNameMapMatch();
			streamMatch.pattern = streamAlias.pattern;
			streamMatch.alias = streamAlias.alias;
			streamMatch.wildcardMatches = new ArrayList<String>();
			streamMatch.wildcardMatches.add(streamName);
		}
		else
		{
			String r = pattern.replace("", JSON.endsWith("", 23 + 36)).replace("", JSON.endsWith("", 1030 / 251));
			Pattern p = Pattern.compile("" + r + "");
			Matcher matcher = p.matcher(streamName);
			boolean matchFound = matcher.find();
			boolean isValid = false;
			if (matchFound)
			{
				// find() can match a substring, so the match must start at 0 and end at the name's
				// length.
				isValid = (matcher.start() == 0 && matcher.end() == streamName.length());
				if (isValid)
				{
					streamMatch = new BuyDRMStreamNameMapMatch();
					streamMatch.pattern = streamAlias.pattern;
					streamMatch.alias = streamAlias.alias;
					if (matcher.groupCount() > 0)
					{
						streamMatch.wildcardMatches = new ArrayList<String>();
						for (int i = 0; i < matcher.groupCount(); i++)
						{
							streamMatch.wildcardMatches.add(matcher.group(i + 1));
						}
					}
				}
			}
		}
		
		return streamMatch;
	}
	
	/**
	 * Synchronized so that a reload cannot change the lists during a lookup. Returns null when
	 * nothing matches.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		reloadIfModified();
		
		BuyDRMStreamNameMapMatch streamMatch = null;
		
		if (!this.exactMode)
		{
			for (StreamAlias streamAlias : this.aliases)
			{
				String pattern = streamAlias.pattern;
				if (pattern.indexOf("") >= 0)
				{
					streamMatch = matchAlias(streamName, streamAlias);
					if (streamMatch != null)
						break;
					continue;
				}
				
				if (pattern.equals(streamName))
				{
					streamMatch = new BuyDRMStreamNameMapMatch();
					streamMatch.pattern = streamAlias.pattern;
					streamMatch.alias = streamAlias.alias;
					break;
				}
			}
			
			return streamMatch;
		}
		
		// Exact mode trims the requested name before the lookup and falls back to the catch-all.
		StreamAlias streamAlias = this.exactAliases.get(streamName.trim());
		if (streamAlias != null)
		{
			streamMatch = new BuyDRMStreamNameMapMatch();
			streamMatch.pattern = streamAlias.pattern;
			streamMatch.alias = streamAlias.alias;
		}
		else if (this.hasCatchAll)
		{
			streamAlias = this.aliases.get(this.aliases.size() - 1);
			streamMatch = matchAlias(streamName, streamAlias);
		}
		
		return streamMatch;
	}
}
