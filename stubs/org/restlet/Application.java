package org.restlet;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.data.Status;
import org.restlet.service.StatusService;

// Small replacement for the Restlet library, which no registry serves: an application builds its chain of
// restlets once (createInboundRoot) and gives error statuses without a body the status service's page.
public class Application extends Restlet
{
	private String name;
	private String description;
	private String owner;
	private String author;
	private StatusService statusService = new StatusService();
	private Restlet inboundRoot;

	public Application()
	{
		super(new Context());
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public StatusService getStatusService()
	{
		return statusService;
	}

	public void setStatusService(StatusService statusService)
	{
		this.statusService = statusService;
	}

	public Restlet createInboundRoot()
	{
		return null;
	}

	public synchronized Restlet getInboundRoot()
	{
		if (inboundRoot == null)
			inboundRoot = createInboundRoot();
		return inboundRoot;
	}

	@Override
	public void start() throws Exception
	{
		Restlet root = getInboundRoot();
		if (root != null)
			root.start();
	}

	@Override
	public void handle(Request request, Response response)
	{
		Restlet root = getInboundRoot();
		try
		{
			if (root == null)
				response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			else
				root.handle(request, response);
		}
		catch (Throwable t)
		{
			Logger.getLogger(Application.class.getName()).log(Level.WARNING, "Call failed: " + request.getResourceRef(), t);
			response.setStatus(Status.SERVER_ERROR_INTERNAL);
		}
		if (response.getStatus().isError() && response.getEntity() == null && statusService != null)
		{
			// the status stays as it is when the status service cannot write its page
			try
			{
				response.setEntity(statusService.getRepresentation(response.getStatus(), request, response));
			}
			catch (RuntimeException e)
			{
				Logger.getLogger(Application.class.getName()).log(Level.WARNING, "Status service failed for " + response.getStatus(), e);
			}
		}
	}
}
