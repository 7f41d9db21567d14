package org.restlet.representation;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.restlet.data.MediaType;

// Small replacement for the Restlet library, which no registry serves: a file as a body.
public class FileRepresentation extends Representation
{
	private final File file;

	public FileRepresentation(File file, MediaType mediaType)
	{
		super(mediaType);
		this.file = file;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		Files.copy(file.toPath(), outputStream);
	}
}
