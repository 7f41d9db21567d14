/*
 * Keeps the file's users in two maps keyed by user name, one for passwords and one for group
 * lists, in file order. Every public call first runs load, which rereads the file only when its
 * modification time differs from the one last seen, so edits made elsewhere show up on the next
 * call. Changes go through putUser, which checks the values and then writes the whole file back
 * with save. save records the new time, so the write is not read in again. Methods are
 * synchronized, so each object serves one call at a time.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A password file: one user a line, "name password [group|group...]", fields separated by
 * white space, lines starting with # are comments. It is read again when the file changes.
 */
public class AuthenticationPasswordFile implements IAuthenticateUsernamePasswordProvider
{
	private File file = null;
	/**
	 * -1 means no successful read, which forces the next load to read the file.
	 */
	private long lastModified = -1;
	private Map<String, String> passwordVals = new LinkedHashMap<String, String>();
	private Map<String, List<String>> groupVals = new LinkedHashMap<String, List<String>>();

	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
	}

	public void setClient(IClient client)
	{
	}

	public synchronized String getPassword(String username)
	{
		load();
		return passwordVals.get(username);
	}

	public synchronized Map<String, String> getPasswordVals()
	{
		load();
		return new LinkedHashMap<String, String>(passwordVals);
	}

	public synchronized Map<String, List<String>> getGroupVals()
	{
		load();
		return new LinkedHashMap<String, List<String>>(groupVals);
	}

	public synchronized boolean addUser(String username, String password, Collection<String> groups)
	{
		load();
		if (passwordVals.containsKey(username))
			return false;
		return putUser(username, password, groups);
	}

	public synchronized boolean updateUser(String username, String password, Collection<String> groups)
	{
		load();
		if (!passwordVals.containsKey(username))
			return false;
		// A null password keeps the current one, while groups are replaced as given, and null
		// clears them.
		return putUser(username, password == null ? passwordVals.get(username) : password, groups);
	}

	public synchronized boolean deleteUser(String username)
	{
		load();
		// An unknown name returns false without writing the file.
		if (passwordVals.remove(username) == null)
			return false;
		groupVals.remove(username);
		return save();
	}

	private boolean putUser(String username, String password, Collection<String> groups)
	{
		// White space is refused because load splits lines on it; a space in a password would push
		// its second half into the group field.
		if (username.length() == 0 || password == null || password.length() == 0 || username.matches(".*\\s.*") || password.matches(".*\\s.*"))
			return false;
		if (groups != null)
		{
			for (String group : groups)
			{
				// A group cannot hold white space or "|", the group separator; (?s) lets . match
				// line breaks, so a newline is caught too.
				if (group == null || group.matches("(?s).*[\\s|].*"))
					return false;
			}
		}
		passwordVals.put(username, password);
		// The groups are copied, so later changes to the caller's collection don't reach the
		// stored list.
		groupVals.put(username, groups == null ? new ArrayList<String>() : new ArrayList<String>(groups));
		return save();
	}

	private void load()
	{
		if (!file.exists())
		{
			passwordVals.clear();
			groupVals.clear();
			lastModified = -1;
			return;
		}
		if (file.lastModified() == lastModified)
			return;
		// Cleared before reading; if the read fails, lastModified is left unchanged, so the next
		// call tries again.
		passwordVals.clear();
		groupVals.clear();
		try
		{
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				// E.g. "alice pw admin|ops" gives fields alice, pw and admin|ops, so groups admin
				// and ops; a fourth field is ignored and a one-field line is skipped.
				String[] fields = line.split("\\s+");
				if (fields.length < 2)
					continue;
				List<String> groups = new ArrayList<String>();
				if (fields.length > 2)
				{
					for (String group : fields[2].split("\\|"))
					{
						if (group.length() > 0)
							groups.add(group);
					}
				}
				// A name that appears again on a later line replaces the earlier entry.
				passwordVals.put(fields[0], fields[1]);
				groupVals.put(fields[0], groups);
			}
			lastModified = file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error("AuthenticationPasswordFile.load: " + file, e);
		}
	}

	private boolean save()
	{
		try
		{
			PrintWriter writer = new PrintWriter(file, "UTF-8");
			for (Map.Entry<String, String> entry : passwordVals.entrySet())
			{
				List<String> groups = groupVals.get(entry.getKey());
				String line = entry.getKey() + " " + entry.getValue();
				if (groups != null && groups.size() > 0)
					line += " " + String.join("|", groups);
				writer.println(line);
			}
			writer.close();
			// PrintWriter does not throw on write errors, so they are found with checkError after
			// close.
			if (writer.checkError())
				throw new IOException("error writing password file");
			// The time is taken after the write, so the next load sees no change and skips the
			// reread.
			lastModified = file.lastModified();
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error("AuthenticationPasswordFile.save: " + file, e);
			// -1 makes the next call reread the disk, so the maps again match what is stored.
			lastModified = -1;
			return false;
		}
	}
}
