package org.restlet.ext.jackson;

import org.restlet.data.MediaType;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.representation.Representation;

// Small replacement for the Restlet library, which no registry serves: writes objects as JSON.
public class JacksonConverter extends ConverterHelper
{
	@Override
	public Representation toRepresentation(Object source, MediaType target)
	{
		if (target != null && !target.includes(MediaType.APPLICATION_JSON))
			return null;
		return new JacksonRepresentation<Object>(source);
	}
}
