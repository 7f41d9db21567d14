package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The password files in use, one object per file path, shared by the modules and the
 * administration interface that read and write them.
 */
public class AuthenticationPasswordFiles
{
	private static AuthenticationPasswordFiles instance = new AuthenticationPasswordFiles();

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		return instance;
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		String path = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(path);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(new File(path));
			passwordFiles.put(path, passwordFile);
		}
		return passwordFile;
	}
}
