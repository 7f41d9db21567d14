package org.restlet.ext.jackson;

import java.io.IOException;
import java.io.OutputStream;

import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

// Small replacement for the Restlet library, which no registry serves: an object as JSON, written and read
// with the served Jackson 1 (org.codehaus.jackson), whose annotations the program's classes carry.
public class JacksonRepresentation<T> extends Representation
{
	private final ObjectMapper mapper = new ObjectMapper();
	private final Representation source;
	private final Class<T> objectClass;
	private T object;

	public JacksonRepresentation(T object)
	{
		super(MediaType.APPLICATION_JSON);
		this.object = object;
		this.source = null;
		this.objectClass = null;
	}

	public JacksonRepresentation(Representation source, Class<T> objectClass)
	{
		super(source.getMediaType());
		this.source = source;
		this.objectClass = objectClass;
	}

	public T getObject() throws IOException
	{
		if (object == null && source != null)
			object = mapper.readValue(source.getText(), objectClass);
		return object;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		mapper.writeValue(outputStream, getObject());
	}
}
