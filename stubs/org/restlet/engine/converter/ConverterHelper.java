package org.restlet.engine.converter;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

// Small replacement for the Restlet library, which no registry serves: turns an object into a representation.
public abstract class ConverterHelper
{
	// null when this converter cannot write the object
	public abstract Representation toRepresentation(Object source, MediaType target);
}
