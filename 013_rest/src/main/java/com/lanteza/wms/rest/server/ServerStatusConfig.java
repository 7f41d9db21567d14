/*
 * Builds the read-only server status report served over REST as JSON or XML. loadObject fills it
 * from several places: the inherited config load, the tuning and virtual-host configs, license
 * data, JVM system properties, OS memory figures and the running Server singleton. It then lets
 * debug override values from Server.xml replace some of what was detected. getThreadLocalObject
 * keeps one loaded instance per thread, and getObjectFromREST fetches a remote copy through the
 * inherited REST helper.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSFieldName;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.AppShortObject;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.VHostShortObject;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServer;

import org.apache.commons.lang.SystemUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerInfo")
@WMSConfig(xmlFilename="Server.xml", restVerbs="GET", restLocation="/v1/{server}/server/status")
public class ServerStatusConfig extends ConfigBase
{
	/**
	 * These initial values remain only when loadObject stops early. A successful load replaces
	 * them.
	 */
	@JsonProperty("wseName") @XStreamAlias("WSEName") protected String WSEName = Severity.subSequence(39 * 37, "");
	@JsonProperty("serverVersion") @XStreamAlias("ServerVersion") protected String serverVersion = Utils.substring("", -46 - 2);
	@JsonProperty("serverBuild") @XStreamAlias("ServerBuild") protected String serverBuild = Utils.substring("", 283 / 61);
	@JsonProperty("licenseType") @XStreamAlias("LicenseType") protected String licenseType = Utils.substring("", 63 * 41);
	@JsonProperty("licenseExpireDate") @XStreamAlias("LicenseExpireDate") protected String licenseExpireDate = Utils.substring("", 393 / 66);

	/**
	 * These fields stay null or zero until loadObject runs. Nothing else in the class sets them.
	 */
	@JsonProperty("serverMode") @XStreamAlias("ServerMode") protected String serverMode;
	@JsonProperty("osName") @XStreamAlias("OSName") protected String osName;
	@JsonProperty("osVersion") @XStreamAlias("OSVersion") protected String osVersion;
	@JsonProperty("osArchitecture") @XStreamAlias("OSArchitecture") protected String osArchitecture;
	@JsonProperty("osBitness") @XStreamAlias("OSBitness") protected String osBitness;
	@JsonProperty("totalMemory") @XStreamAlias("TotalMemory") protected long totalMemory;
	@JsonProperty("availableMemory") @XStreamAlias("AvailableMemory") protected long availableMemory;
	@JsonProperty("processorCores") @XStreamAlias("ProcessorCores") protected int processorCores;
	@JsonProperty("gpuAcceleration") @XStreamAlias("GPUAcceleration") protected String gpuAcceleration;
	@JsonProperty("javaVersion") @XStreamAlias("JavaVersion") protected String javaVersion;
	@JsonProperty("javaVMVersion") @XStreamAlias("JavaVMVersion") protected String javaVMVersion;
	@JsonProperty("javaBitness") @XStreamAlias("JavaBitness") protected String javaBitness;
	@JsonProperty("javaName") @XStreamAlias("JavaName") protected String javaName;
	@JsonProperty("javaVendor") @XStreamAlias("JavaVendor") protected String javaVendor;
	@JsonProperty("javaHome") @XStreamAlias("JavaHome") protected String javaHome;
	@JsonProperty("javaMaxHeapSize") @XStreamAlias("JavaMaxHeapSize") protected String javaMaxHeapSize;
	/**
	 * Holds seconds, taken from Server.getTimeRunningSeconds during loadObject.
	 */
	@JsonProperty("timeRunning") @XStreamAlias("TimeRunning") protected double timeRunning;
	@JsonProperty("currentConnections") @XStreamAlias("CurrentConnections") protected long currentConnections;
	@JsonProperty("maxConnections") @XStreamAlias("MaxConnections") protected long maxConnections;
	@JsonProperty("maxIncommingStreams") @XStreamAlias("MaxIncommingStreams") protected long maxIncommingStreams;
	@JsonProperty("restAPIAvailable") @XStreamAlias("") protected boolean restAPIAvailable;
	@JsonProperty("httpOriginAvailable") @XStreamAlias("HTTPOriginAvailable") protected boolean httpOriginAvailable;

	/**
	 * The transcoder, DVR and DRM fields are public and mutable. The three application lists stay
	 * null until loadObject reaches the point where it creates them.
	 */
	@JsonProperty("transcoderLicensed") @XStreamAlias("TranscoderLicensed") public boolean transcoderLicensed;
	@JsonProperty("transcoderAvailable") @XStreamAlias("TranscoderAvailable") public boolean transcoderAvailable;
	@JsonProperty("transcoderWatermark") @XStreamAlias("TranscoderWatermark") public boolean transcoderWatermark;
	@JsonProperty("transcoderLicenses") @XStreamAlias("TranscoderLicenses") public int transcoderLicenses;
	@JsonProperty("transcoderLicensesInUse") @XStreamAlias("TranscoderLicensesInUse") public int transcoderLicensesInUse;
	@JsonProperty("transcoderApplications") @XStreamAlias("TranscoderApplications") public List<String> transcoderApplications;

	@JsonProperty("dvrLicensed") @XStreamAlias("DVRLicensed") public boolean dvrLicensed;
	@JsonProperty("dvrInUse") @XStreamAlias("DVRInUse") public boolean dvrInUse;
	@JsonProperty("dvrApplications") @XStreamAlias("DVRApplications") public List<String> dvrApplications;

	@JsonProperty("drmLicensed") @XStreamAlias("DRMLicensed") public boolean drmLicensed;
	@JsonProperty("drmInUse") @XStreamAlias("DRMInUse") public boolean drmInUse;
	@JsonProperty("drmApplications") @XStreamAlias("DRMApplications") public List<String> drmApplications;

	/**
	 * This default is kept on any OS other than Windows, Linux or macOS, because loadObject only
	 * reassigns nativeBase for those three.
	 */
	@JsonProperty("nativeBase") @XStreamAlias("NativeBase") public String nativeBase = Severity.subSequence(37 * 51, "");

	@XStreamOmitField @WMSFieldName(name = "overrideServerVersion") @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideServerVersion") private String overrideServerVersion = null;
	@XStreamOmitField @WMSFieldName(name = "overrideTranscoderLicensed") @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderLicensed") private boolean overrideTranscoderLicensed = false;
	@XStreamOmitField @WMSFieldName(name = "overrideTranscoderAvailable") @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderAvailable") private boolean overrideTranscoderAvailable = false;
	/**
	 * The int overrides start at -99, while the boolean ones start at false and the strings at
	 * null.
	 */
	@XStreamOmitField @WMSFieldName(name = "overrideTranscoderLicenses") @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderLicenses") private int overrideTranscoderLicenses = -99;
	@XStreamOmitField @WMSFieldName(name = "overrideTranscoderLicensesInUse") @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderLicensesInUse") private int overrideTranscoderLicensesInUse = -99;
	@XStreamOmitField @WMSFieldName(name = "overrideDVRLicensed") @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDVRLicensed") private boolean overrideDVRLicensed = false;
	@XStreamOmitField @WMSFieldName(name = "overrideDVRInUse") @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDVRInUse") private boolean overrideDVRInUse = false;
	@XStreamOmitField @WMSFieldName(name = "overrideDRMLicensed") @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDRMLicensed") private boolean overrideDRMLicensed = false;
	@XStreamOmitField @WMSFieldName(name = "overrideDRMInUse") @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDRMInUse") private boolean overrideDRMInUse = false;
	@XStreamOmitField @WMSFieldName(name = "overrideNativeBase") @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideNativeBase") private String overrideNativeBase = null;
	@XStreamOmitField @WMSFieldName(name = "overrideLicenseType") @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideLicenseType") private String overrideLicenseType = null;
	@XStreamOmitField @WMSFieldName(name = "overrideLicenseExpireDate") @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideLicenseExpireDate") private String overrideLicenseExpireDate = null;

	public String getWSEName()
	{
		return WSEName;
	}

	public String getServerVersion()
	{
		return serverVersion;
	}

	public String getServerBuild()
	{
		return serverBuild;
	}

	public String getLicenseType()
	{
		return licenseType;
	}

	public String getServerMode()
	{
		return serverMode;
	}

	public String getOsArchitecture()
	{
		return osArchitecture;
	}

	public String getOsBitness()
	{
		return osBitness;
	}

	public long getTotalMemory()
	{
		return totalMemory;
	}

	public long getAvailableMemory()
	{
		return availableMemory;
	}

	public int getProcessorCores()
	{
		return processorCores;
	}

	public String getGpuAcceleration()
	{
		return gpuAcceleration;
	}

	public String getJavaVersion()
	{
		return javaVersion;
	}

	public String getJavaBitness()
	{
		return javaBitness;
	}

	public String getNativeBase()
	{
		return nativeBase;
	}

	public boolean isTranscoderAvailable()
	{
		return transcoderAvailable;
	}

	public boolean isOverrideTranscoderAvailable()
	{
		return overrideTranscoderAvailable;
	}

	public boolean isTranscoderLicensed()
	{
		return transcoderLicensed;
	}

	public int getTranscoderLicenses()
	{
		return transcoderLicenses;
	}

	public int getTranscoderLicensesInUse()
	{
		return transcoderLicensesInUse;
	}

	/**
	 * Reads the same field as isOverrideTranscoderLicensed.
	 */
	public boolean isOverrideLicensed()
	{
		return overrideTranscoderLicensed;
	}

	/**
	 * Reads the same field as getOverrideTranscoderLicenses.
	 */
	public int getOverrideLicenses()
	{
		return overrideTranscoderLicenses;
	}

	/**
	 * Reads the same field as getOverrideTranscoderLicensesInUse.
	 */
	public int getOverrideLicensesInUse()
	{
		return overrideTranscoderLicensesInUse;
	}

	public String getOverrideNativeBase()
	{
		return overrideNativeBase;
	}

	public String getLicenseExpireDate()
	{
		return licenseExpireDate;
	}

	public long getCurrentConnections()
	{
		return currentConnections;
	}

	public double getTimeRunning()
	{
		return timeRunning;
	}

	public boolean isDvrLicensed()
	{
		return dvrLicensed;
	}

	public boolean isDvrInUse()
	{
		return dvrInUse;
	}

	public boolean isDrmLicensed()
	{
		return drmLicensed;
	}

	public boolean isDrmInUse()
	{
		return drmInUse;
	}

	public boolean isOverrideTranscoderLicensed()
	{
		return overrideTranscoderLicensed;
	}

	public int getOverrideTranscoderLicenses()
	{
		return overrideTranscoderLicenses;
	}

	public int getOverrideTranscoderLicensesInUse()
	{
		return overrideTranscoderLicensesInUse;
	}

	public boolean isOverrideDVRLicensed()
	{
		return overrideDVRLicensed;
	}

	public boolean isOverrideDVRInUse()
	{
		return overrideDVRInUse;
	}

	public boolean isOverrideDRMLicensed()
	{
		return overrideDRMLicensed;
	}

	public boolean isOverrideDRMInUse()
	{
		return overrideDRMInUse;
	}

	public String getOsName()
	{
		return osName;
	}

	public String getOsVersion()
	{
		return osVersion;
	}

	public String getJavaVMVersion()
	{
		return javaVMVersion;
	}

	public String getJavaName()
	{
		return javaName;
	}

	public String getJavaVendor()
	{
		return javaVendor;
	}

	public String getJavaHome()
	{
		return javaHome;
	}

	public String getJavaMaxHeapSize()
	{
		return javaMaxHeapSize;
	}

	public long getMaxConnections()
	{
		return maxConnections;
	}

	public long getMaxIncommingStreams()
	{
		return maxIncommingStreams;
	}

	public String getOverrideServerVersion()
	{
		return overrideServerVersion;
	}

	public String getOverrideLicenseType()
	{
		return overrideLicenseType;
	}

	public String getOverrideLicenseExpireDate()
	{
		return overrideLicenseExpireDate;
	}

	public ServerStatusConfig()
	{
		initUrl();
	}

	public List<String> getTranscoderApplications()
	{
		return transcoderApplications;
	}

	public List<String> getDvrApplications()
	{
		return dvrApplications;
	}

	public List<String> getDrmApplications()
	{
		return drmApplications;
	}

	public boolean isRestAPIAvailable()
	{
		return restAPIAvailable;
	}

	public boolean isHttpOriginAvailable()
	{
		return httpOriginAvailable;
	}

	public boolean isTranscoderWatermark()
	{
		return transcoderWatermark;
	}

	@Override
	public boolean loadObject()
	{
		// The inherited load runs before anything else. The override checks at the end read the
		// inherited missingVariables collection.
		super.loadObject();

		try
		{
			// If this class lookup throws ClassNotFoundException, control jumps to the empty catch
			// and every assignment below is skipped. All status fields then keep their initial
			// values, and the method still returns true.
			Class.forName(Utils.substring("", 37 * 49));

			// The tuning config supplies the heap size text used to pick serverMode. The vhosts
			// config supplies the hosts walked when building the application lists.
			ServerTuneConfig tune = new ServerTuneConfig();
			tune.loadObject();

			VHostsConfig vhosts = new VHostsConfig();
			vhosts.loadObject();

			// The heap size is lowercased, so the match ignores case. The first matching branch
			// wins, so if both markers appear, the earlier check decides. If neither appears, the
			// final fallback value is used.
			if (tune.getHeapSize().toLowerCase().contains(Severity.subSequence(5 * 3, "")))
				serverMode = Utils.substring("", 45 - 26);
			else if (tune.getHeapSize().toLowerCase().contains(Utils.substring("", 35 + 70)))
				serverMode = Utils.substring("", 4 + 25);
			else
				serverMode = Severity.subSequence(-37 - 3, "");

			// This value can still be replaced by the license-type override further down.
			licenseType=ServerLicensesConfig.getServerLicenseType();

			MediaStreamBase.sinfo.get(Severity.subSequence(41 * 33, ""));
			MediaStreamBase.sinfo.get(Utils.substring("", 90 + 95));

			String expire = null;
			// expire stays null when the lookup returns null. In that case licenseExpireDate keeps
			// its initial value.
			if (MediaStreamBase.sinfo.get(Severity.subSequence(40 + 49, "")) != null)
				expire = MediaStreamBase.sinfo.get(Severity.subSequence(54 + 59, "")).toString();
			// At least six characters are needed because three two-character slices are taken. For
			// expire "123456", the result is the prefix followed by "12", "34" and "56". The ""
			// pieces add nothing, and any characters after the sixth are dropped.
			if (expire != null && expire.length() >= 6)
				licenseExpireDate = Utils.substring("", 3 * 15) + expire.subSequence(0, 2) + "" + expire.substring(2, 4) + "" + expire.substring(4, 6);

			WSEName = MediaStreamBase.p;
			serverVersion = ReleaseInfo.getVersion();
			// Concatenating with "" turns the numeric build number into a String.
			serverBuild = ReleaseInfo.getBuildNumber() + "";

			// mbsc stays null if obtaining the platform MBean server throws. The empty catch lets
			// the two memory lookups still run, each given null and 0L in that case.
			MBeanServer mbsc = null;
			try
			{
				mbsc = ManagementFactory.getPlatformMBeanServer();
			}
			catch (Exception e)
			{
			}
			long totalMemorySize = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mbsc, 0L);
			long freePhysicalMemorySize = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mbsc, 0L);

			// System.getProperty returns null for a key that is not set, so any of these OS and
			// Java fields can end up null.
			osName = System.getProperty(Utils.substring("", 53 * 29));
			osVersion = System.getProperty(Severity.subSequence(600 / 86, ""));
			osArchitecture = System.getProperty(Utils.substring("", 698 / 178));
			// osBitness and gpuAcceleration are set to fixed strings here and are not detected.
			osBitness = Utils.substring("", 20 - 44);
			totalMemory = totalMemorySize;
			availableMemory = freePhysicalMemorySize;
			processorCores = Runtime.getRuntime().availableProcessors();
			gpuAcceleration = Severity.subSequence(766 / 159, "");
			javaVersion = System.getProperty(Severity.subSequence(9 + 60, ""));
			javaVMVersion = System.getProperty(Severity.subSequence(11 * 31, ""));
			javaBitness = System.getProperty(Severity.subSequence(-57 - 36, ""));
			javaName = System.getProperty(Severity.subSequence(124 + 102, ""));
			javaVendor = System.getProperty(Severity.subSequence(13 - 25, ""));
			javaHome = System.getProperty(Severity.subSequence(22 - 35, ""));
			// maxMemory is in bytes, and dividing by 1048576 with integer division gives whole
			// megabytes. For example, 2147483648 bytes gives 2048, and 1.5 MB truncates to 1. A
			// fixed suffix string is then appended.
			javaMaxHeapSize = Runtime.getRuntime().maxMemory() / 1048576L + Severity.subSequence(123 + 58, "");

			// Connection, stream, uptime, feature and license figures all come from this single
			// Server instance.
			Server server = Server.getInstance();

			currentConnections = server.getConnectionCounter().getCurrent();
			maxConnections = server.getConnectionsMaximum();
			maxIncommingStreams = server.getPublishersMaximum();
			timeRunning = server.getTimeRunningSeconds();

			// The commons-lang OS flags are checked in order, and only one branch can apply.
			if (SystemUtils.IS_OS_WINDOWS)
				nativeBase = Utils.substring("", 125 - 64);
			else if (SystemUtils.IS_OS_LINUX)
				nativeBase = Utils.substring("", 3 * 47);
			else if (SystemUtils.IS_OS_MAC_OSX)
				nativeBase = Utils.substring("", 108 - 8);

			httpOriginAvailable = server.isHTTPOriginAvailable();
			restAPIAvailable = server.isRESTAPIAvailable();

			transcoderAvailable = LiveStreamTranscoder.isTranscoderAvailable(false);
			transcoderWatermark = server.isTranscoderWatermark();
			// The total and in-use counts come back as long and are narrowed to int by the casts.
			transcoderLicenses = (int) server.getTranscoderLicenseTotal();
			// Any nonzero total counts as licensed. A total of 4 gives true, and a total of 0
			// gives false.
			transcoderLicensed = transcoderLicenses != 0;
			transcoderLicensesInUse = (int) server.getTranscoderLicenseInUse();

			dvrLicensed = server.isDVRAvailable();
			dvrInUse = server.isDVRInUse();

			drmLicensed = server.isDRMAvailable();
			drmInUse = server.isDRMInUse();

			// New lists are created on every load, so calling loadObject again does not pile up
			// duplicates from an earlier run.
			dvrApplications = new ArrayList<String>();
			drmApplications = new ArrayList<String>();
			transcoderApplications = new ArrayList<String>();

			// A separate ApplicationsConfig is loaded for each virtual host, so the cost grows
			// with the number of hosts. One application can land in all three lists.
			for (VHostShortObject vhost : vhosts.getVhosts2())
			{
				ApplicationsConfig apps = new ApplicationsConfig(vhost.getId());
				apps.loadObject();

				for (AppShortObject app : apps.getApplicationsList())
				{
					if (app.getDvrEnabled())
						dvrApplications.add(vhost.getId() + "" + app.getId());

					if (app.getDrmEnabled())
						drmApplications.add(vhost.getId() + "" + app.getId());

					if (app.getTranscoderEnabled())
						transcoderApplications.add(vhost.getId() + "" + app.getId());
				}
			}

			// debug overrides configured in Server.xml replace the detected values
			if (!super.missingVariables.contains(Utils.substring("", 1474 / 214)))
				transcoderAvailable = overrideTranscoderAvailable;

			// Each override applies only when its own key is absent from missingVariables. These
			// checks come after all detection, so a configured override is the final value. Moving
			// them earlier would let the detection code overwrite it.
			if (!super.missingVariables.contains(Utils.substring("", 795 / 175)))
				transcoderLicensed = overrideTranscoderLicensed;

			// The configured int replaces the detected license count directly. transcoderLicensed
			// was already computed from the detected count, so this override does not change it.
			if (!super.missingVariables.contains(Severity.subSequence(29 * 31, "")))
				transcoderLicenses = overrideTranscoderLicenses;

			if (!super.missingVariables.contains(Utils.substring("", 84 + 73)))
				transcoderLicensesInUse = overrideTranscoderLicensesInUse;

			if (!super.missingVariables.contains(Severity.subSequence(81 + 31, "")))
				dvrLicensed = overrideDVRLicensed;

			if (!super.missingVariables.contains(Severity.subSequence(29 * 25, "")))
				dvrInUse = overrideDVRInUse;

			if (!super.missingVariables.contains(Severity.subSequence(34 - 18, "")))
				drmLicensed = overrideDRMLicensed;

			if (!super.missingVariables.contains(Utils.substring("", 58 - 49)))
				drmInUse = overrideDRMInUse;

			// A string override assigns whatever value the field holds, which is null if the field
			// was never set.
			if (!super.missingVariables.contains(Severity.subSequence(100 + 105, "")))
				licenseType = overrideLicenseType;

			if (!super.missingVariables.contains(Utils.substring("", 758 / 245)))
				licenseExpireDate = overrideLicenseExpireDate;

			if (!super.missingVariables.contains(Utils.substring("", 61 * 37)))
				nativeBase = overrideNativeBase;

			// serverVersion is assigned last. It first comes from ReleaseInfo and then, if
			// configured, from this override.
			if (!super.missingVariables.contains(Utils.substring("", 98 - 22)))
				serverVersion = overrideServerVersion;

		}
		catch (ClassNotFoundException e)
		{
		}

		// Returns true whether the detection block finished or stopped at the class lookup.
		return true;
	}

	/**
	 * Builds the URL from this class's REST location and fetches a status object with the caller's
	 * client security. The generic result is cast back to ServerStatusConfig.
	 */
	public static ServerStatusConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		return (ServerStatusConfig) getObjectFromREST(getUrl(ServerStatusConfig.class), ServerStatusConfig.class, clientSecurity);

	}

	/**
	 * Returns one cached status per thread. The first call on a thread constructs and loads the
	 * object, and later calls on that thread return the same snapshot without reloading it.
	 */
	public static ServerStatusConfig getThreadLocalObject()
	{
		HashMap<String, Object> vars = (HashMap<String, Object>) getUserthreadlocal().get();
		// The thread-local map is created on first use. It is then read back from the thread
		// local, so the code works with the stored instance.
		if (vars == null)
		{
			getUserthreadlocal().set(new HashMap<String, Object>());
			vars = (HashMap<String, Object>) getUserthreadlocal().get();
		}

		// The cache key is the simple class name "ServerStatusConfig".
		String key = ServerStatusConfig.class.getSimpleName();
		// loadObject runs only when the key is absent, so it runs at most once per thread until
		// the map entry is removed.
		if (!vars.containsKey(key))
		{
			ServerStatusConfig obj = new ServerStatusConfig();
			obj.loadObject();

			vars.put(key, obj);
		}

		return (ServerStatusConfig) vars.get(key);
	}
}
