package org.restlet.ext.xml;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.w3c.dom.Document;

// Small replacement for the Restlet library, which no registry serves: an XML document built in memory.
public class DomRepresentation extends Representation
{
	private Document document;

	public DomRepresentation(MediaType mediaType)
	{
		super(mediaType);
	}

	public Document getDocument() throws IOException
	{
		if (document == null)
		{
			try
			{
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			}
			catch (ParserConfigurationException e)
			{
				throw new IOException(e);
			}
		}
		return document;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		try
		{
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(getDocument()), new StreamResult(outputStream));
		}
		catch (TransformerException e)
		{
			throw new IOException(e);
		}
	}
}
