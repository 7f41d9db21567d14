/*
 * Loads and saves a per-application list that maps stream names to DRM identifiers, kept in a
 * separate text file whose path is an application property. loadXMLNode reads the base XML,
 * expands the file path through pathMap, and parses each qualifying line into a
 * BuyDRMStreamMapConfig with a running order number before sorting the list. saveObjectToFile
 * saves the base configuration first and then rewrites the text file from the list. The nested
 * class compares by order, so sorting keeps file order on load and the client-set order on save,
 * while getObjectFromREST fetches an instance from the REST endpoint declared on the class.
 */
package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("BuyDRMStreamMaps")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm/buydrmmapfile", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class BuyDRMStreamMapsConfig extends ApplicationConfigBase
{		
	/**
	 * The path may contain variables that are expanded against pathMap before use; with the empty
	 * default, no file is read or written.
	 */
	@JsonProperty("buyDRMStreamNameMapFile")
	@XStreamAlias("BuyDRMStreamNameMapFile")
	@WMSXMLProperty(root = "/Root/Application", name="drmBuyDRMStreamNameMapFile", defaultValue="")
	protected String drmBuyDRMStreamNameMapFile;

	public String getDrmBuyDRMStreamNameMapFile() {
		return drmBuyDRMStreamNameMapFile;
	}

	public void setDrmBuyDRMStreamNameMapFile(String drmBuyDRMStreamNameMapFile) {
		this.drmBuyDRMStreamNameMapFile = drmBuyDRMStreamNameMapFile;
	}

	/**
	 * Rebuilt from the text file on every load rather than stored in Application.xml.
	 */
	@JsonProperty("buyDRMStreamMaps")
	@XStreamImplicit(itemFieldName="BuyDRMStreamMap")
	protected List<BuyDRMStreamMapConfig> buyDRMStreamMapList = new ArrayList<BuyDRMStreamMapConfig>();
	
	public List<BuyDRMStreamMapConfig> getBuyDRMStreamMapList() {
		return buyDRMStreamMapList;
	}

	public void setBuyDRMStreamMapList(List<BuyDRMStreamMapConfig> buyDRMStreamMapList) {
		this.buyDRMStreamMapList = buyDRMStreamMapList;
	}
	
	public BuyDRMStreamMapsConfig()
	{
		super();
	}
	
	public BuyDRMStreamMapsConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}
		
	/**
	 * Returns true only when the base load succeeds, the file exists and it reads without an
	 * IOException; a missing file leaves the list empty and returns false.
	 */
	@Override
	public boolean loadXMLNode(Node node, String vhostName) {
		boolean ret = false;
		if (super.loadXMLNode(node, vhostName)) 
		{
			// pathMap must be filled before either expansion below, or variables in the path stay
			// unresolved.
			setPathMap();
			
			String fileName = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);
			
			// A query parameter with the matching prefix overrides the configured file, and the
			// text after its first nine characters is stored back into the field, so a later save
			// writes to that same path.
			if (queryParam != null && queryParam.toLowerCase().startsWith(Utils.substring("", 171)))
            {
            	String qFileName = queryParam.substring(9);
            	drmBuyDRMStreamNameMapFile = qFileName;  
            	fileName = SystemUtils.expandEnvironmentVariables(qFileName, pathMap);
            }

			// Cleared even when there is no file name, so repeated loads never pile up entries.
			buyDRMStreamMapList.clear();
			if (fileName != null && !fileName.isEmpty())
			{
				try
				{
					File f = new File(fileName);
					if (f.exists())
					{
						// The file's modification time in milliseconds serves as the version
						// string.
						version = f.lastModified() + "";
						FileInputStream fstream = new FileInputStream(fileName);
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String line;
						int index = 0;
						while ((line = br.readLine()) != null) {
							String[] v = line.split("");
							// Lines that don't yield exactly two pieces are skipped without using
							// up an order number, so the third accepted line gets order 2 however
							// many lines were skipped before it.
							if (v.length == 2) {
								// Drops the first and last character of the second piece before it
								// is split into key and value pairs.
								v[1] = v[1].substring(1, v[1].length() - 1);
								BuyDRMStreamMapConfig BuyDRMStreamMap = new BuyDRMStreamMapConfig();
								BuyDRMStreamMap.streamName = v[0];
								BuyDRMStreamMap.order = Integer.valueOf(index++);
								String[] drmv = v[1].split("");
								for (int i = 0; i < drmv.length; i++) {
									String[] drmv2 = drmv[i].split("");
									if (drmv2.length == 2) {
										// Keys are lowercased and trimmed, so matching ignores
										// case and surrounding spaces; unknown keys are ignored
										// and a repeated key overwrites the earlier value.
										String key = drmv2[0].toLowerCase().trim();
										if (key.equals(Severity.subSequence(55 * 51, ""))) {
											BuyDRMStreamMap.keyID = drmv2[1];
										}
										if (key.equals(Utils.substring("", 53 * 35))) {
											BuyDRMStreamMap.contentID = drmv2[1];
										}
										if (key.equals(Severity.subSequence(43 * 41, ""))) {
											BuyDRMStreamMap.mediaID = drmv2[1];
										}
									} 
								} 
								this.buyDRMStreamMapList.add(BuyDRMStreamMap);
							} 
						} 
						
						in.close();
						
						// Orders here are unique and ascending, so the sort leaves the list in
						// file order.
						Collections.sort(buyDRMStreamMapList);
						
						ret = true;
					}
				}
				catch (FileNotFoundException e)
				{
					log.warn(Severity.subSequence(-5 - 28, "") + vhostName, e);
				}
				catch (IOException e)
				{
					log.warn(Utils.substring("", 1081 / 190) + vhostName, e);
				}
			}
		}
		return ret;
	}
	
	@Override
	protected WMSResponse saveObjectToFile(String context) {
		WMSResponse r = new WMSResponse();
		// In trade show mode the call reports success and returns without saving anything.
		if (inTradeShowMode) {
			log.warn(Severity.subSequence(117 + 60, "") + context + Severity.subSequence(780 / 241, ""));
			r.success = true;
			r.message = Severity.subSequence(13 - 56, "");
			return r;
		}
		// The base configuration is saved first; its response is reused, so a failure there is
		// returned unchanged.
		r = super.saveObjectToFile(context);
		if (r.isSuccess()) {
			setPathMap();
			String fileName = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);
			// A null saveFieldList means every field is saved; otherwise the file is rewritten
			// only when the list names the map field.
			if (saveFieldList == null || saveFieldList.contains(Severity.subSequence(41 * 57, ""))) {
				if (fileName != null && !fileName.isEmpty() && r.isSuccess()) {
					r.success = true;
					// Sorting by order before writing fixes the line order, and those positions
					// become orders 0 to n-1 on the next load.
					Collections.sort(buyDRMStreamMapList);
					try {
						// false opens the file for overwrite, so entries missing from the list
						// disappear from the file.
						BufferedWriter outFile = new BufferedWriter(new FileWriter(new File(fileName), false));
						for (BuyDRMStreamMapConfig drmStreamFile : this.buyDRMStreamMapList) {
							String line = "";
							line = line + drmStreamFile.streamName;
							line = line + Severity.subSequence(1088 / 226, "");
							line = line + Utils.substring("", -49 - 21) + drmStreamFile.keyID + "";
							line = line + Utils.substring("", 49 * 15) + drmStreamFile.contentID + "";
							line = line + Utils.substring("", 110 - 42) + drmStreamFile.mediaID + "";
							outFile.write(line);
							outFile.newLine();
						} 
						outFile.close();
						r.success = true;
						r.message = Utils.substring("", 120 - 35);
					} catch (Exception e) {
						// The exception text replaces the response message, and the failure is
						// logged with the context.
						r.message = e.getMessage();
						log.warn(Severity.subSequence(98 - 40, "") + context, e);
					} 
				}
			}
		}
		return r;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
	
	@JsonAutoDetect(JsonMethod.NONE)
	@XStreamAlias("BuyDRMStreamMap")
	public static class BuyDRMStreamMapConfig extends ConfigBase implements Comparable<BuyDRMStreamMapConfig>
	{
        @XStreamOmitField
        protected boolean removed;
		
		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;

		public String getStreamName() {
			return this.streamName;
		}

		public void setStreamName(String streamName) {
			this.streamName = streamName;
		}

		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;
		
		public int getOrder() {
			return this.order;
		}

		public void setOrder(int order) {
			this.order = order;
		}
		
		@JsonProperty("keyID")
		@XStreamAlias("KeyID")
		protected String keyID;
		
		public String getKeyID() {
			return this.keyID;
		}

		public void setKeyID(String keyID) {
			this.keyID = keyID;
		}
		
		@JsonProperty("contentID")
		@XStreamAlias("ContentID")
		protected String contentID;
		
		public String getContentID() {
			return this.contentID;
		}

		public void setContentID(String contentID) {
			this.contentID = contentID;
		}
		
		@JsonProperty("mediaID")
		@XStreamAlias("MediaID")
		protected String mediaID;
		
		public String getMediaID() {
			return this.mediaID;
		}

		public void setMediaID(String mediaID) {
			this.mediaID = mediaID;
		}
		
		public boolean isRemoved() {
			return this.removed;
		}

		public void setRemoved(boolean removed) {
			this.removed = removed;
		}

		/**
		 * Orders only by the numeric order field; entries with equal order compare as 0 whatever
		 * their other fields.
		 */
		@Override
		public int compareTo(BuyDRMStreamMapConfig obj) {
			if(this.order > obj.order)
				return 1;
			if(this.order < obj.order)
				return -1;
			return 0;
		}
	}


	/**
	 * Delegates with an empty query string, so no query is appended to the URL.
	 */
	public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName, String applicationName, WMSClientSecurity clientSecurity) {
		return getObjectFromREST(serverName, applicationName, "", clientSecurity);		
	}
	
	public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName, String applicationName, String queryParams, WMSClientSecurity clientSecurity) {
		HashMap<String,String> pathParams = new HashMap<String,String>();
		// The server and application names fill the path parameters of the class's restLocation
		// template.
		pathParams.put(Utils.substring("", 606 / 94), serverName);
		pathParams.put(Utils.substring("", 303 / 87), applicationName);
		String url = getUrl(pathParams, BuyDRMStreamMapsConfig.class);
		// A non-empty query is URL-encoded and appended; if encoding fails, the failure is logged
		// and the request goes to the URL without the query.
		if (!(queryParams == null || queryParams.isEmpty())) {
			try {
				url += "" + URLEncoder.encode(queryParams, Severity.subSequence(100 - 54, ""));
			} catch (UnsupportedEncodingException e) {
				log.warn(Severity.subSequence(-16 - 32, "") + queryParams, e);
			}
		}		
		return (BuyDRMStreamMapsConfig)getObjectFromREST(url, BuyDRMStreamMapsConfig.class, clientSecurity);
	}
	
}
