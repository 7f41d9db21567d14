package org.restlet.ext.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.StringRepresentation;

// Small replacement for the Restlet library, which no registry serves: the HTTP client connector, on the JDK's
// HttpURLConnection.
public class HttpClientHelper
{
	/**
	 * The client argument is ignored in this stub.
	 */
	public HttpClientHelper(Object client)
	{
	}

	public void handle(Request request, Response response)
	{
		try
		{
			URL url = new URL(request.getResourceRef().toString());
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod(request.getMethod());
			if (request.getChallengeResponse() != null)
				connection.setRequestProperty("Authorization", request.getChallengeResponse().format(request.getMethod(), url.getFile()));
			if (request.getEntity() != null)
			{
				connection.setDoOutput(true);
				if (request.getEntity().getMediaType() != null)
					connection.setRequestProperty("Content-Type", request.getEntity().getMediaType().getName() + "; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream())
				{
					request.getEntity().write(out);
				}
			}

			response.setStatus(Status.valueOf(connection.getResponseCode()));
			// Of the response headers only WWW-Authenticate is kept, and the body is always
			// decoded as UTF-8 whatever charset it declares, while Restlet keeps all headers and
			// honours the charset.
			if (connection.getHeaderField("WWW-Authenticate") != null)
				response.getHeaders().put("WWW-Authenticate", connection.getHeaderField("WWW-Authenticate"));
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in != null)
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream body = in)
				{
					body.transferTo(bytes);
				}
				if (bytes.size() > 0)
					response.setEntity(new StringRepresentation(new String(bytes.toByteArray(), StandardCharsets.UTF_8), MediaType.valueOf(connection.getContentType())));
			}
		}
		catch (IOException e)
		{
			response.setStatus(new Status(1001, "Communication error: " + e.getMessage()));
		}
	}
}
