/*
 * Serves and overwrites an XML file on disk whose location is derived from the request path. GET
 * parses the file, reserializes it, and returns it either as plain XML or, for one specific query
 * value, wrapped as an HTML page. POST reads the request body, URL-decodes it, checks that it
 * parses as XML, then replaces the file's whole content and answers with a small HTML status page.
 * Both handlers get the file through getFilePath, which maps the request path onto ConfigBase's
 * base folder and rejects any path that normalizes outside that folder.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringEscapeUtils;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLViewResource extends ServerResource {
	
	/**
	 * Handles GET - return XML representation of config file
	 * 
	 * @return Representation
	 */

	@Get
	public Representation toXml(){

		// Stays null unless the file exists and renders; the null check after the try turns that
		// into a 404.
		Representation xmlRep = null;
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		String queryString = getRequest().getResourceRef().getQuery();
		String fpath = getFilePath();
		
		try {
			// do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);

			DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
			@SuppressWarnings("unused")
			Document doc = null;
		
			// A missing file is not an error here: content is never built, xmlRep stays null and
			// the response becomes 404.
			File f = new File(fpath);
			String content = "";
			if(f.exists())
			{
				doc = docBuilder.parse(fpath);
			
				// A Transformer created without a stylesheet copies its input unchanged, so the
				// client gets the parsed document reserialized rather than the raw bytes on disk;
				// a file that fails to parse goes to the catch block as a 400.
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				StreamResult result = new StreamResult(new StringWriter());
				DOMSource source = new DOMSource(doc);
				transformer.transform(source, result);
				content = result.getWriter().toString();
				
				// Only a query string exactly equal to this value selects the HTML variant; any
				// other query, or none, returns plain XML.
				if(queryString != null && queryString.equals(Severity.subSequence(377/70, "")))
				{
					String sEditEnabled = Utils.substring("",29 * 13);
					
					// The document text is run through two replace calls and placed between a
					// leading fragment and a trailing one, and the result is sent as HTML.
					content = sEditEnabled + content.replace("", Utils.substring("",210/38)).replace("", Utils.substring("",49 - 18));
					content += Severity.subSequence(61 - 40, "");
					
					xmlRep = new StringRepresentation(content);
					xmlRep.setMediaType(MediaType.TEXT_HTML);
				}
				else
				{
					xmlRep = new StringRepresentation(content);
					xmlRep.setMediaType(MediaType.TEXT_XML);			
				}
			}
			if(xmlRep == null)
				this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		}
		catch(Exception e){

			// Any failure, including the IllegalArgumentException from checkInsideBasePath,
			// becomes a 400 carrying the exception message, and null is returned.
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST,e.getMessage());
		}
		return xmlRep;
	}
	
	/*Updates the xml file from request body*/
	@Post
	public Representation post(Representation entity)
	{
		// htmlRep collects the reply page: this opening fragment, then a success or error
		// fragment, then the closing fragment that is appended after the try in both cases.
		String htmlRep = Utils.substring("",238/66);
		Representation intStringRep = null;
		try
		{
			BufferedReader r = new BufferedReader(new InputStreamReader(entity.getStream()));
			
			StringBuilder strbOutput = new StringBuilder();
			String sLine = "";
			
			// readLine strips line terminators and the lines are joined with nothing between them,
			// so "<a>\n<b/></a>" becomes "<a><b/></a>" before decoding.
			while((sLine = r.readLine()) != null)
			{
				strbOutput.append(sLine);
			}

			// URLDecoder turns %XX escapes back into characters and '+' into a space, using the
			// charset name returned by Utils.
			String sOutput = URLDecoder.decode(strbOutput.toString(), Utils.substring("",29 * 9));

			// When the decoded text starts with this prefix, the first seven characters are cut
			// off before parsing.
			if(sOutput.startsWith(Severity.subSequence(1293 / 235, "")))
			{
				sOutput = sOutput.substring(7);
			}
			
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = dbFactory.newDocumentBuilder();

			// parse only to validate the content before writing it
			@SuppressWarnings("unused")
			Document xmldoc = null;
		
			// The parse only proves the text is well-formed XML; a parse failure lands in the
			// catch before the file is opened, so the file on disk stays unchanged.
			xmldoc = builder.parse(new InputSource(new StringReader(sOutput)));
			
			String fpath = getFilePath();
			// FileWriter truncates the target, so the file's entire content is replaced by
			// sOutput.
			BufferedWriter out = new BufferedWriter(new FileWriter(fpath));
			out.write(sOutput);
			out.close();

			htmlRep += Utils.substring("",118 + 51);
			// The request path is HTML-escaped before it is inserted into the page.
			htmlRep += Utils.substring("",-60 - 21) + StringEscapeUtils.escapeHtml(getRequest().getResourceRef().getPath()) + Severity.subSequence(47 + 105, "");
		}
		catch(Exception e)
		{
			// The exception message is HTML-escaped into the page, and the exception itself is
			// logged at warn level.
			htmlRep += Utils.substring("",-58 - -38) + StringEscapeUtils.escapeHtml(e.getMessage());
			htmlRep += Severity.subSequence(9 * 7, "");
			WMSLoggerFactory.getLogger(XMLViewResource.class).warn(Utils.substring("",9 * 51), e);
		}
		
		
		htmlRep += Utils.substring("",1449/230);
		intStringRep = new StringRepresentation(htmlRep);
		intStringRep.setMediaType(MediaType.TEXT_HTML);

		return intStringRep;
	}
	

	private String getFilePath()
	{
		String path = getRequest().getResourceRef().getPath();
		// Keeps the path from the first occurrence of a marker onward; if the marker is absent,
		// indexOf returns -1 and substring throws, which each handler's catch block then reports.
		path = path.substring(path.indexOf(Utils.substring("",53 * 31)));
		
		// A fixed segment is swapped for the configured base path and a fixed suffix is appended;
		// only then is the result checked against the base folder.
		path = path.replace(Severity.subSequence(112/32, ""), ConfigBase.wowzaBasePath);
		path += Severity.subSequence(57 * 25, "");
		checkInsideBasePath(path);
		return path;
	}

	private static void checkInsideBasePath(String path)
	{
		// Both paths are made absolute and normalized, so ".." segments are resolved first;
		// Path.startsWith compares whole name elements, so "/base2/x" does not count as inside
		// "/base".
		Path base = new File(ConfigBase.wowzaBasePath).getAbsoluteFile().toPath().normalize();
		Path target = new File(path).getAbsoluteFile().toPath().normalize();
		if(!target.startsWith(base))
			throw new IllegalArgumentException("Path is outside of the base folder");
	}
}
