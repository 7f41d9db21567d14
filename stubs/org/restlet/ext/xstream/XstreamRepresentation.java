package org.restlet.ext.xstream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

// Small replacement for the Restlet library, which no registry serves: an object as XML, written and read with
// the served XStream; the annotations of the object's class are applied, and the class to read is allowed.
public class XstreamRepresentation<T> extends Representation
{
	private final Representation source;
	private final Class<T> targetClass;
	private T object;
	private XStream xstream;

	public XstreamRepresentation(T object)
	{
		super(MediaType.APPLICATION_XML);
		this.object = object;
		this.source = null;
		this.targetClass = null;
	}

	public XstreamRepresentation(Representation source, Class<T> targetClass)
	{
		super(source.getMediaType());
		this.source = source;
		this.targetClass = targetClass;
	}

	public XStream getXstream() throws IOException
	{
		if (xstream == null)
		{
			xstream = new XStream(new DomDriver(StandardCharsets.UTF_8.name()));
			if (targetClass != null)
			{
				xstream.processAnnotations(targetClass);
				xstream.allowTypeHierarchy(targetClass);
			}
			else if (object != null)
				xstream.processAnnotations(object.getClass());
		}
		return xstream;
	}

	public T getObject() throws IOException
	{
		if (object == null && source != null)
			object = targetClass.cast(getXstream().fromXML(source.getText()));
		return object;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
		getXstream().toXML(getObject(), writer);
		writer.flush();
	}
}
