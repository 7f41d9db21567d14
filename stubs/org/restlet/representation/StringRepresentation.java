package org.restlet.representation;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;

// Small replacement for the Restlet library, which no registry serves: a text body, written as UTF-8.
public class StringRepresentation extends Representation
{
	private final String text;

	public StringRepresentation(CharSequence text)
	{
		this(text, MediaType.TEXT_PLAIN);
	}

	public StringRepresentation(CharSequence text, MediaType mediaType)
	{
		super(mediaType);
		this.text = text == null ? null : text.toString();
	}

	@Override
	public String getText()
	{
		return text;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		if (text != null)
			outputStream.write(text.getBytes(StandardCharsets.UTF_8));
	}
}
