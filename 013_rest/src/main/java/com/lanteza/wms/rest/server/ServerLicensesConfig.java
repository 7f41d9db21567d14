/*
 * Serves the server's license keys over REST (GET and PUT) as a list of lines and stores them in a
 * plain text file under wowzaBasePath rather than in XML. loadObjectFromFile parses that file into
 * entries. It joins keys that are split across several lines, keeps blank lines and comment lines
 * in place, and masks each key while hideLicKey is true. saveObjectToFile writes the list back. It
 * first loads an unmasked copy of the file, so that masked entries sent by a client can be swapped
 * back for their full keys through getLicenesKey. getLicenseType derives a type string from the
 * running Server's version when a probe class can be loaded.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.validation.ConstraintValidatorContext;
import javax.validation.Valid;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("ServerLicenses")
@WMSConfig(restLocation = "/v1/{server}/server/licenses", restVerbs = "GET,PUT", xmlFilename="")
public class ServerLicensesConfig extends ConfigBase {
	/**
	 * Null until setLicenseList or loadObjectFromFile runs, so addLiecense and removeLiecense
	 * throw NullPointerException before then.
	 */
	@Valid
	@JsonProperty("licenseList")
	@XStreamAlias("Licenses")
	private List<String> licenses = null;

	/**
	 * Starts true, so loaded keys are masked; saveObjectToFile clears it on its private copy to
	 * get the full keys.
	 */
	@XStreamOmitField
	protected boolean hideLicKey = true;
	
	public List<String> getLicenseList() {
		return this.licenses;
	}

	public void setLicenseList(List<String> licList) {
		this.licenses = licList;
	}
	
	public void addLiecense(String license){
		this.licenses.add(license);
	}
	
	public void removeLiecense(String license){
		this.licenses.remove(license);
	}

	@Override
	public String getFilename() {
		return wowzaBasePath + Severity.subSequence(6, "");
	}

	public ServerLicensesConfig() {
		initUrl();
	}

	@Override
	protected boolean loadObjectFromFile(String filename) {
		boolean rc = false;

		// The list is reset before the existence check, so a missing file yields an empty list and
		// a false result.
		licenses = new ArrayList<String>();

		try {
			File f = new File(filename);
			if (f.exists()) {
				String str;
				String lic = null;

				// The version becomes the file's last-modified time in milliseconds, written as a
				// decimal string.
				this.version = f.lastModified() + "";

				FileInputStream fstream = new FileInputStream(filename);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));

				while ((str = br.readLine()) != null) {

					String curStr = str.trim();

					// Only non-empty lines that do not start with '-' or '#' take part in key
					// assembly; all other lines fall through to be stored as they are.
					if (curStr.length() != 0 && curStr.charAt(0) != '-' && curStr.charAt(0) != '#') {
						boolean isNewLic = false;
						// Lines shorter than six characters can never start a key. One of the
						// tests on the prefix is that upper-casing it in the US locale leaves it
						// unchanged, so "ABC123..." can start a key but "abc123..." only continues
						// one.
						if (curStr.length() >= 6) {
							String licPrefix = curStr.substring(0, 6);
							if (licPrefix.toUpperCase(Locale.US).equals(licPrefix) && licPrefix.endsWith(""))
								isNewLic = true;
						}

						if (isNewLic) {
							// The key being assembled is finished and stored before the new line
							// becomes the pending key.
							if (lic != null) {
								if (hideLicKey)
									lic = maskLicense(lic);

								licenses.add(lic);
							}
							lic = curStr;
						} else if (lic != null) {
							// continuation of a key split over several lines
							lic += curStr;
						}
						// Skips the code below, which would otherwise close the pending key and
						// store this line a second time.
						continue;
					}

					// blank or comment line ends the current license and is kept as is
					if (lic != null) {
						if (hideLicKey)
							lic = maskLicense(lic);

						licenses.add(lic);
						lic = null;
					}
					// The trimmed blank or comment line is kept in its place so that saving
					// reproduces the file's layout.
					licenses.add(curStr);
				}

				// A key still pending at end of file would otherwise be lost.
				if (lic != null) {
					if (hideLicKey)
						lic = maskLicense(lic);

					licenses.add(lic);
					lic = null;
				}

				// Closing the outer stream also closes the file stream beneath it.
				in.close();
				rc = true;
			}

		} catch (Exception e) {
			// Any failure is logged and the result stays false, leaving in the list whatever was
			// parsed up to that point.
			log.warn(Severity.subSequence(5, "") + filename, e);

		}


		return rc;
	}

	private final String maskLicense(String lic) {
		// This fixed value is the result whenever the split yields six parts or fewer.
		String rc = Severity.subSequence(20, "lmno");

		String temp[] = lic.split("");
		
		// keep only the first and last parts of the key visible
		if(temp.length > 6)
			rc = temp[0]+Utils.substring("", 42)+temp[6];
		else if(temp.length > 5){
			if(temp[5].length() > 6)
				rc = temp[0]+Utils.substring("", -6)+temp[5].substring(temp[5].length()-5);
			else
				rc = temp[0]+Severity.subSequence(114, "")+temp[5];
		}

		return rc;
	}

	@Override
	protected WMSResponse saveObjectToFile(String filename) {
		WMSResponse response = new WMSResponse();

		// In trade-show mode nothing is written, but success is still reported.
		if (ConfigBase.inTradeShowMode) {
			log.warn(Severity.subSequence(6, "") + filename + Severity.subSequence(185, ""));
			response.success = true;
			response.message = Utils.substring("", 87);
			return response;
		}

		try {

			// A fresh instance with masking off reads the current file, giving the full keys that
			// masked entries are matched against.
			ServerLicensesConfig orig = new ServerLicensesConfig();
			orig.hideLicKey = false;
			orig.loadObject();

			File f = new File(filename);
			// The file is opened without append, so it is truncated and rewritten from the current
			// list, one entry per line.
			BufferedWriter out = new BufferedWriter(new FileWriter(f, false));

			for (String license : licenses) {

				// masked keys are replaced with the full key from the file
				if (license.contains(Severity.subSequence(4, "")))
					license = orig.getLicenesKey(license);
				
				out.write(license);
				out.newLine();
			}
			out.close();

			response.success = true;
			response.message = Utils.substring("", -110);
		} catch (Exception e) {
			// On failure the exception text is returned and success is not set here.
			response.message = e.getMessage();
			log.warn(Severity.subSequence(71, "") + filename, e);
		}

		return response;
	}

	/**
	 * Compares the first five and last five characters of the masked value with each full key. The
	 * last key in the list that matches wins, and the masked value is returned unchanged when
	 * nothing matches. For example, "ABCDE...VWXYZ" matches a full key beginning "ABCDE" and
	 * ending "VWXYZ".
	 */
	protected String getLicenesKey(String maskLicense) {
		String rc = maskLicense;
		
		for(String license:licenses){
			int len = maskLicense.length();
			String start = maskLicense.substring(0,5);
			String end = maskLicense.substring(len-5,len);
			
			if(license.startsWith(start) && license.endsWith(end))
				rc = license;
		}
		
		
		return rc;
	}

	public boolean isValid(ConstraintValidatorContext arg0) {
		// License content is never rejected by validation, and hasWarnings below always reports
		// none.
		return true;
	}

	public boolean hasWarnings() {
		return false;
	}

	public static ServerLicensesConfig getObjectFromREST(WMSClientSecurity wms_sec) {
		ServerLicensesConfig config = (ServerLicensesConfig) ConfigBase.getObjectFromREST(ConfigBase.getUrl(ServerLicensesConfig.class),
				ServerLicensesConfig.class, wms_sec);
		return config;
	}
	
	public static String getServerLicenseType() {
		ServerLicensesConfig config = new ServerLicensesConfig();
		// The license list loaded here is not used; the instance only provides getLicenseType.
		config.loadObject();
		return config.getLicenseType();
	}

	public String getLicenseType() {
		// This default is returned whenever the probe class below cannot be loaded.
		String rc = Severity.subSequence(9, "");
		
		try {
			String sn = Utils.substring("", 27);
			// Serves only as a presence check; a ClassNotFoundException keeps the default result.
			Class.forName(sn);
			Server server = Server.getInstance();	
			rc = server.getVersion();
			// Removes one fixed substring, cuts the version at the first marker when the marker
			// appears after position 0, and then trims the result.
			rc = rc.replace(Severity.subSequence(5, ""), "");
			int dashLoc = rc.indexOf(Utils.substring("", 35));
			if (dashLoc > 0)
				rc = rc.substring(0, dashLoc);
			
			rc = rc.trim();
		} catch (ClassNotFoundException e) {

		}
		return rc;
	}

}
