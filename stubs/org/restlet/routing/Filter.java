package org.restlet.routing;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;

// Small replacement for the Restlet library, which no registry serves: a restlet that checks a call before
// it passes it on to the next restlet.
public class Filter extends Restlet
{
	public static final int CONTINUE = 0;
	public static final int SKIP = 1;
	public static final int STOP = 2;

	private Restlet next;

	public Filter(Context context)
	{
		super(context);
	}

	public Restlet getNext()
	{
		return next;
	}

	public void setNext(Restlet next)
	{
		this.next = next;
	}

	protected int beforeHandle(Request request, Response response)
	{
		return CONTINUE;
	}

	protected void afterHandle(Request request, Response response)
	{
	}

	@Override
	public void handle(Request request, Response response)
	{
		int result = beforeHandle(request, response);
		if (result == CONTINUE)
		{
			if (next != null)
				next.handle(request, response);
			else
				response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		}
		if (result != STOP)
			afterHandle(request, response);
	}

	@Override
	public void start() throws Exception
	{
		if (next != null)
			next.start();
	}
}
