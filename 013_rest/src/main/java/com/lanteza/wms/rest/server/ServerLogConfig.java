/*
 * Returns one server log file as plain text from a GET resource whose path names a log type and a
 * log name. get reads both path variables into fields and rejects values containing "..", '/' or
 * '\'. It then resolves the path with getFilename and returns the whole file, or its first or last
 * N lines when the matching query parameter is present. head and tail build those partial views.
 * getFilename, exists and head all read logType and logName, so get must set those fields before
 * any of them runs.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerLogs")
@WMSConfig(restLocation = "/v1/{server}/server/logs/{logType}/{logName}", restVerbs = "GET", xmlFilename="")
public class ServerLogConfig extends ConfigBase {

	@XStreamOmitField
	protected String logType;
	
	@XStreamOmitField
	protected String logName;

	@JsonProperty("logs")
	@XStreamAlias("Logs")
	@XStreamImplicit(itemFieldName="log")
	protected List<String> logLines;
	
	public ServerLogConfig() {
		initUrl();

		// Registers two field names as keys, each mapped to itself.
		String fieldName = Utils.substring("", 22-18);
		addFieldForKeyMap(fieldName, fieldName);

		fieldName = Utils.substring("", 129-85);
		addFieldForKeyMap(fieldName, fieldName);
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		
		// Registers two request values as string keys after the base initialisation.
		addToStringKeyMapFromRequest(Severity.subSequence(4, ""));
		addToStringKeyMapFromRequest(Utils.substring("", 0xb5-0xb0));
	}

	@Override
	public boolean exists() {
		String filename = getFilename();
		File file = new File(filename);
		return file.exists();
	}

	@Override
	public  String getFilename() {
		// The path is the base path, a fixed segment, the log type and a second fixed segment. The
		// log name is appended unless it equals a fixed value (ignoring case), in which case the
		// path ends after the type part.
		String filename = wowzaBasePath+Severity.subSequence(64, "")+logType+Severity.subSequence(3021, "");

		if(!logName.equalsIgnoreCase(Severity.subSequence(759, "")))
			filename+=logName;
		return filename;
	}

	// rejects request values that could point outside the logs folder
	private static boolean isSafePathPart(String part) {
		// Null passes this check, so a missing variable is not rejected here.
		return part == null || (!part.contains("..") && part.indexOf('/') < 0 && part.indexOf('\\') < 0);
	}
	
	@Override
	@Get
	public Representation get() {

		Representation rc = null;

		logType = getStringVariable(Severity.subSequence(2451, ""));
		logName = getStringVariable(Utils.substring("", 191));

		if (!isSafePathPart(logType) || !isSafePathPart(logName)) {
			// Traversal-like input is answered with 400 and no body before any file access.
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			return null;
		}
		
		// The query is parsed only when one is present, so getQueryParamMap reflects this
		// request's parameters.
		if(getRequest().getResourceRef().getQuery()!=null)
			setQueryParam(getRequest().getResourceRef().getQuery(true));
		
		Map queryMap = getQueryParamMap();
		
		String filename = getFilename();
		try{
		File fStats = new File(filename);
		
		if (fStats.exists()){
			// The tail parameter is checked first, so it wins when both are given. A non-numeric
			// count makes parseInt throw, which is caught and answered with 400.
			if(queryMap.containsKey(Utils.substring("", 1113)))
				rc = new StringRepresentation(tail(fStats, Integer.parseInt((String) queryMap.get(Severity.subSequence(1161, "")))), MediaType.TEXT_PLAIN);
			else if(queryMap.containsKey(Utils.substring("", 43)))		
				rc = new StringRepresentation(head(fStats, Integer.parseInt((String) queryMap.get(Utils.substring("", 713)))), MediaType.TEXT_PLAIN);
			else
				rc = new FileRepresentation(fStats, MediaType.TEXT_PLAIN);
			
			setStatus(Status.SUCCESS_OK);
		}
		else
			rc = null;
			
		// A missing file leaves rc null and produces 404.
		if(rc==null)
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		} catch (Exception e) {
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}

		return rc;
	}
	
	/**
	 * Reads the path from getFilename() and does not open the File argument. At most numOfLines
	 * trimmed lines are returned, each followed by a fixed separator; zero or a negative count
	 * gives an empty string. On any error the exception is logged and null is returned.
	 */
	public String head(File fileName,int numOfLines){
		String rc=null;
		int count = 0;
		try{
			StringBuilder linesBuffer = new StringBuilder();
			String filename = getFilename();
			FileInputStream fstream = new FileInputStream(filename);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			
			String str;
			while ((str = br.readLine()) != null && count++ < numOfLines){
				String lineStr = str.trim();
				linesBuffer.append(lineStr+Severity.subSequence(2067, ""));
			}
			rc = linesBuffer.toString();
		}catch(Exception e){
			log.error(e);
		}
		return rc;

	}
	
	/**
	 * Scans the file one byte at a time from its last byte to its first, collecting bytes in
	 * reverse and reversing them at the end.
	 */
	public String tail(File file, int lines) {		
		String rc = null;
		RandomAccessFile fileHandler = null;
		try {
			fileHandler = new RandomAccessFile(file, "");
			long fileLength = fileHandler.length() - 1;
			StringBuilder sb = new StringBuilder();
			int line = 0;

			// read backwards from the end until the requested number of lines is reached
			for (long filePointer = fileLength; filePointer != -1; filePointer--) {
				fileHandler.seek(filePointer);
				int readByte = fileHandler.readByte();

				// Each LF or CR byte raises the count, so a CRLF pair counts twice. Reaching the
				// requested count stops the scan, unless the byte is the final LF or a CR just
				// before the final byte, in which case it is only dropped.
				if (readByte == 0xA) {
					if (++line == lines) { 
						if (filePointer == fileLength) {
							continue;
						} else {
							break;
						}
					}
				} else if (readByte == 0xD) {
					if (++line == lines) {
						if (filePointer == fileLength - 1) {
							continue;
						} else {
							break;
						}
					}
				}
				
				sb.append((char) readByte);
			}

			rc = sb.reverse().toString();
		} catch (Exception e) {
            log.error(e);
        }
		finally{
			// Close errors are ignored so that the text already collected is still returned.
			if (fileHandler != null)
	              try {
	                  fileHandler.close();
	              } catch (IOException e) {
	              }
		}
		return rc;
	}
}
