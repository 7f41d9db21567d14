package org.restlet.routing;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;
import org.restlet.resource.ServerResource;

// Small replacement for the Restlet library, which no registry serves: routes a call by its remaining path to
// the most specific matching template, a restlet or a resource class (a new instance for each call), and puts
// the template's variables into the request attributes.
public class Router extends Restlet
{
	private final List<Route> routes = new CopyOnWriteArrayList<Route>();
	private Restlet defaultRoute;
	private int defaultMatchingMode = Template.MODE_EQUALS;

	public Router(Context context)
	{
		super(context);
	}

	public void setDefaultMatchingMode(int defaultMatchingMode)
	{
		this.defaultMatchingMode = defaultMatchingMode;
	}

	public Route attach(String pathTemplate, Restlet target)
	{
		Route route = new Route(new Template(pathTemplate, defaultMatchingMode), target, null);
		routes.add(route);
		return route;
	}

	public Route attach(String pathTemplate, Class<?> resourceClass)
	{
		Route route = new Route(new Template(pathTemplate, defaultMatchingMode), null, resourceClass);
		routes.add(route);
		return route;
	}

	// the restlet for the calls that no template matches
	public void attach(Restlet target)
	{
		defaultRoute = target;
	}

	@Override
	public void start() throws Exception
	{
		for (Route route : routes)
		{
			if (route.target != null)
				route.target.start();
		}
		if (defaultRoute != null)
			defaultRoute.start();
	}

	@Override
	public void handle(Request request, Response response)
	{
		String path = request.getRemainingPart();
		Route best = null;
		Map<String, String> bestValues = null;
		int bestLength = 0;
		for (Route route : routes)
		{
			Map<String, String> values = new HashMap<String, String>();
			int length = route.template.match(path, values);
			// Routes are ranked only by the fixed-text length of their templates, with an earlier
			// route winning ties, and there is no routing mode to choose, unlike Restlet's Router.
			if (length >= 0 && (best == null || route.template.getScore() > best.template.getScore()))
			{
				best = route;
				bestValues = values;
				bestLength = length;
			}
		}
		if (best == null)
		{
			if (defaultRoute != null)
				defaultRoute.handle(request, response);
			else
				response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return;
		}
		request.getAttributes().putAll(bestValues);
		request.setRemainingPart(path.substring(bestLength));
		best.handle(request, response);
	}

	public class Route
	{
		private final Template template;
		private final Restlet target;
		private final Class<?> resourceClass;

		Route(Template template, Restlet target, Class<?> resourceClass)
		{
			this.template = template;
			this.target = target;
			this.resourceClass = resourceClass;
		}

		public Template getTemplate()
		{
			return template;
		}

		void handle(Request request, Response response)
		{
			if (target != null)
			{
				target.handle(request, response);
				return;
			}
			ServerResource resource;
			try
			{
				Constructor<?> constructor = resourceClass.getDeclaredConstructor();
				constructor.setAccessible(true);
				resource = (ServerResource)constructor.newInstance();
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Cannot create the resource " + resourceClass.getName(), e);
			}
			resource.init(getContext(), request, response);
			resource.handle();
		}
	}
}
