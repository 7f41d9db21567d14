package org.restlet.representation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;

// Small replacement for the Restlet library, which no registry serves: the body of a call and its media type.
public abstract class Representation
{
	private MediaType mediaType;

	public Representation(MediaType mediaType)
	{
		this.mediaType = mediaType;
	}

	public MediaType getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(MediaType mediaType)
	{
		this.mediaType = mediaType;
	}

	public abstract void write(OutputStream outputStream) throws IOException;

	public InputStream getStream() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		write(bytes);
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	/**
	 * This always decodes as UTF-8 because this stub has no character set, while Restlet's
	 * Representation uses its own.
	 */
	public String getText() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		write(bytes);
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
