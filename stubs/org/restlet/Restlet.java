package org.restlet;

// Small replacement for the Restlet library, which no registry serves: something that handles calls.
public abstract class Restlet
{
	private Context context;

	public Restlet()
	{
		this(null);
	}

	public Restlet(Context context)
	{
		this.context = context;
	}

	public Context getContext()
	{
		return context;
	}

	public abstract void handle(Request request, Response response);

	public void start() throws Exception
	{
	}

	public void stop() throws Exception
	{
	}
}
