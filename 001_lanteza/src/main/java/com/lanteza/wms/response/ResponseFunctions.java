package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// messages waiting to go out to a client, in order
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public void add(ResponseFunction function)
	{
		synchronized (functions)
		{
			functions.add(function);
		}
	}

	public void clear()
	{
		synchronized (functions)
		{
			functions.clear();
		}
	}

	public boolean isPending()
	{
		synchronized (functions)
		{
			return functions.size() > 0;
		}
	}

	// writes the waiting messages up to and including the first break; returns the bytes written
	public int output(OutputStream out, int chunkSize)
	{
		int len = 0;
		while (true)
		{
			ResponseFunction function = null;
			synchronized (functions)
			{
				if (functions.size() == 0)
					break;
				function = functions.remove(0);
			}
			len += function.write(out, chunkSize);
			if (function.doBreak)
				break;
		}
		return len;
	}
}
