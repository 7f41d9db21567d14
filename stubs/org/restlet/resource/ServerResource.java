package org.restlet.resource;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

// Small replacement for the Restlet library, which no registry serves: a resource, created for one call; it
// answers through its @Get / @Post method, else through get(), put(), post() or delete(). The fields are
// transient so that serializers of subclasses leave them out.
public class ServerResource
{
	private transient Context context;
	private transient Request request;
	private transient Response response;

	/**
	 * Only stores the three objects; doInit runs later in handle, unlike Restlet, whose init calls
	 * doInit itself.
	 */
	public void init(Context context, Request request, Response response)
	{
		this.context = context;
		this.request = request;
		this.response = response;
	}

	protected void doInit() throws ResourceException
	{
	}

	protected void doRelease() throws ResourceException
	{
	}

	public Context getContext()
	{
		return context;
	}

	public Request getRequest()
	{
		return request;
	}

	public Response getResponse()
	{
		return response;
	}

	public Map<String, Object> getRequestAttributes()
	{
		return request == null ? null : request.getAttributes();
	}

	/**
	 * Gives the raw query string, where Restlet's getQuery gives a parsed Form.
	 */
	public String getQuery()
	{
		return request == null ? null : request.getResourceRef().getQuery();
	}

	public Status getStatus()
	{
		return response == null ? null : response.getStatus();
	}

	public void setStatus(Status status)
	{
		if (response != null)
			response.setStatus(status);
	}

	public void setStatus(Status status, String description)
	{
		setStatus(new Status(status, description));
	}

	public Representation get()
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	public Representation put(Representation entity)
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	public Representation post(Representation entity)
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	public Representation delete()
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	public void handle()
	{
		try
		{
			doInit();
			Representation result = dispatch();
			if (result != null)
				response.setEntity(result);
		}
		catch (ResourceException e)
		{
			response.setStatus(e.getStatus());
		}
		catch (Exception e)
		{
			Logger.getLogger(ServerResource.class.getName()).log(Level.WARNING, "Resource failed: " + request.getResourceRef(), e);
			response.setStatus(Status.SERVER_ERROR_INTERNAL);
		}
		finally
		{
			doRelease();
		}
	}

	private Representation dispatch() throws Exception
	{
		String method = request.getMethod();
		Class<? extends Annotation> annotation = method.equals("GET") ? Get.class : method.equals("POST") ? Post.class : null;
		if (annotation != null)
		{
			for (Method handler : getClass().getMethods())
			{
				if (handler.isAnnotationPresent(annotation))
				{
					try
					{
						// Only @Get and @Post are looked for; the entity goes in unconverted and
						// the result is cast, whereas Restlet converts both through its converter
						// service.
						return (Representation)(handler.getParameterCount() == 0 ? handler.invoke(this) : handler.invoke(this, request.getEntity()));
					}
					catch (InvocationTargetException e)
					{
						throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e;
					}
				}
			}
		}
		switch (method)
		{
			case "GET":
				return get();
			case "PUT":
				return put(request.getEntity());
			case "POST":
				return post(request.getEntity());
			case "DELETE":
				return delete();
			default:
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				return null;
		}
	}
}
