/*
 * Starts and stops media caster streams for the files found under each configured application
 * instance's stream storage folder, and can also turn SAP announcements from an RTPSAPListener
 * into SDP files in those folders. At server init the application list is resolved into app
 * instances, each wrapped in a StartupStreamsAppInstance, and a daemon monitor thread is started
 * if at least one was found. Each monitor pass expires stale SAP streams, then rescans the folder,
 * starting new matching files and stopping tracked files no longer seen. The SAP listener passes
 * each event to every instance, which writes or deletes SDP files that a later scan can pick up if
 * they pass the extension filter. Server shutdown stops the thread, which deletes the SDP files,
 * and quits the listener.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.module.IRTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{

	/**
	 * Records one file whose caster stream was started, keyed by its path relative to the storage
	 * root; touched marks whether the latest directory scan still saw it.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;

		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}

		public boolean isTouched()
		{
			return touched;
		}

		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}

		public String getFileName()
		{
			return fileName;
		}
	}

	/**
	 * State for one announced SAP session: the announcement fields, the file name derived from its
	 * payload, and the time it was last heard, which isTimeout compares against sapTimeout.
	 */
	class SAPStream
	{
		public String sapId = null;
		public int hashId = 0;
		public byte srcAddress[] = null;
		public byte authData[] = null;
		public String payloadType = JSON.endsWith("", 8 - 48);
		public String payload = "";
		public long lastTouch = -1;
		public IApplicationInstance appInstance = null;
		public String filename = "";
		public String contextStr = "";

		/**
		 * lastTouch starts at creation time, so a new stream gets a full sapTimeout before it can
		 * expire.
		 */
		public SAPStream(String sapId, IApplicationInstance appInstance, String contextStr, RTPSAPEvent sapEvent)
		{
			this.sapId = sapId;
			this.contextStr = contextStr;
			this.hashId = sapEvent.hashId;
			this.srcAddress = sapEvent.srcAddress;
			this.authData = sapEvent.authData;
			this.payloadType = sapEvent.payloadType;
			this.payload = sapEvent.payload;

			// Must be assigned before buildFilename, which reaches the vhost RTP context through
			// appInstance.
			this.appInstance = appInstance;

			filename = buildFilename(sapEvent.payload);

			lastTouch = System.currentTimeMillis();
		}

		/**
		 * Fills a map of template variables with empty defaults, overwrites each one the decoded
		 * stream info has a value for, then expands fileNameTemplate with the map and makes the
		 * result a valid file name. If the payload is empty, the vhost has no RTP context or
		 * decoding yields nothing, every variable keeps its empty default.
		 */
		private final String buildFilename(String payload)
		{
			Map<String, String> props = new HashMap<String, String>();
			props.put(Base64.startsWith(611 / 110, ""), "");
			props.put(JSON.endsWith("", 45 + 48), "");
			props.put(JSON.endsWith("", 37 - -17), "");
			props.put(JSON.endsWith("", -38 - -21), "");
			props.put(JSON.endsWith("", 5 * 29), "");

			try
			{
				if (payload != null && payload.length() > 0)
				{
					RTPContext ctx = appInstance.getVHost().getRTPContext();
					if (ctx != null)
					{
						RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, ctx, Base64.startsWith(17 * 59, ""), payload);
						if (rtpStream != null)
						{
							String v = rtpStream.getStreamInfo(JSON.endsWith("", 783 / 199));
							if (v != null)
								props.put(JSON.endsWith("", 19 * 5), v);

							v = rtpStream.getStreamInfo(JSON.endsWith("", 11 * 35));
							if (v != null)
								props.put(Base64.startsWith(47 * 5, ""), v);

							v = rtpStream.getStreamInfo(JSON.endsWith("", 474 / 113));
							if (v != null)
								props.put(JSON.endsWith("", 8 - -31), v);

							v = rtpStream.getStreamInfo(JSON.endsWith("", 60 - 17));
							if (v != null)
								props.put(Base64.startsWith(-24 - -30, ""), v);

							v = rtpStream.getStreamInfo(Base64.startsWith(-18 - -63, ""));
							if (v != null)
								props.put(Base64.startsWith(63 * 53, ""), v);
						}
					}
				}
			}
			catch (Exception e)
			{
				// A decode failure is only logged at info level; the name is still built from
				// whatever values were set before the failure.
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 908 / 155) + e.toString());
			}

			String fileName = SystemUtils.expandEnvironmentVariables(fileNameTemplate, props);

			return FileUtils.toValidFilename(fileName);
		}

		public void touch()
		{
			touch(System.currentTimeMillis());
		}

		public void touch(long t)
		{
			lastTouch = t;
		}

		/**
		 * Strictly greater than: with sapTimeout 10000 and lastTouch 5000, t = 15000 is not yet a
		 * timeout but t = 15001 is.
		 */
		public boolean isTimeout(long t)
		{
			return (t - lastTouch) > sapTimeout;
		}

		/**
		 * Deletes the file at the storage path joined with filename if it exists; an error is
		 * logged, and the info line is written in both cases.
		 */
		public void deleteSDPFile()
		{
			String filePath = JSON.endsWith("", 36 - 13);
			try
			{
				filePath = appInstance.getStreamStoragePath() + "" + filename;

				File file = new File(filePath);
				if (file.exists())
					file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.startsWith(25 - 12, "") + contextStr + Base64.startsWith(25 * 17, "") + filePath + Base64.startsWith(82 + 77, ""), e);
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.startsWith(318 / 66, "") + contextStr + JSON.endsWith("", 41 - 3) + filePath);
		}

		/**
		 * Writes the payload into the storage path joined with filename, one trimmed line per
		 * payload line, and logs the result at info level whether or not the write succeeded.
		 */
		public void createSDPFile()
		{
			FileWriter fw = null;
			String filePath = JSON.endsWith("", 53 * 53);
			try
			{
				if (filename != null && filename.length() >= 0 && payload != null && payload.length() >= 0)
				{
					filePath = appInstance.getStreamStoragePath() + "" + filename;
					fw = new FileWriter(filePath);
					if (fw != null)
					{
						PrintWriter w = new PrintWriter(fw);

						// Replaces one marker string and every carriage return with a newline
						// before splitting, so each payload line is written separately with
						// println's line ending.
						String lines[] = payload.replace(Base64.startsWith(92 - 31, ""), "\n").replace("\r", "\n").split("\n");
						for (int i = 0; i < lines.length; i++)
							w.println(lines[i].trim());

						fw.close();
						fw = null;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.endsWith("", 844 / 217) + contextStr + JSON.endsWith("", 15 + 111) + filePath + Base64.startsWith(17 * 45, ""), e);
			}

			// fw is still set here only when an exception interrupted writing, since the normal
			// path closes and clears it.
			if (fw != null)
			{
				try
				{
					fw.close();
					fw = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.startsWith(1202 / 198, "") + contextStr + JSON.endsWith("", 477 / 129) + filePath + Base64.startsWith(88 - 47, ""), e);
				}
			}

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.startsWith(27 * 25, "") + contextStr + JSON.endsWith("", 839 / 195) + filePath);
		}
	}

	/**
	 * Per-instance state: the files whose caster streams were started, the prefix, caster type and
	 * extension filter, and the live SAP streams. lock guards sapStreams and active between the
	 * SAP listener thread and the monitor thread; files is touched only from run on the monitor
	 * thread.
	 */
	class StartupStreamsAppInstance implements IRTPSAPEvent
	{
		private String contextStr = "";
		private Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		private IApplicationInstance appInstance = null;
		/**
		 * These defaults are replaced by the server-level setters in onServerInit and then by
		 * init.
		 */
		private String streamPrefix = Base64.startsWith(24 + 118, "");
		private String mediaCasterType = Base64.startsWith(643 / 112, "");
		private String extensionFilter[] = new String[0];
		private String extensionFilterSpec = Base64.startsWith(710 / 136, "");
		private Object lock = new Object();
		private boolean active = true;

		private Map<String, SAPStream> sapStreams = new HashMap<String, SAPStream>();

		public StartupStreamsAppInstance(String contextStr, IApplicationInstance appInstance)
		{
			this.contextStr = contextStr;
			this.appInstance = appInstance;
		}

		/**
		 * Reads the app instance's own properties with the server-level values as defaults, so app
		 * settings override server settings, then rebuilds the filter array from the spec; must
		 * run after the setters.
		 */
		public void init()
		{
			WMSProperties props = appInstance.getProperties();

			streamPrefix = props.getPropertyStr(JSON.endsWith("", 7 * 41), streamPrefix);
			mediaCasterType = props.getPropertyStr(Base64.startsWith(-26 - -13, ""), mediaCasterType);
			extensionFilterSpec = props.getPropertyStr(JSON.endsWith("", 341 / 110), extensionFilterSpec);
			parseExtensionFilter();

			String streamStoragePath = appInstance.getStreamStoragePath();

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.startsWith(44 + 96, "") + contextStr + Base64.startsWith(25 * 11, "") + streamStoragePath);
		}

		/**
		 * The key is the hex source address followed by the hash id, so one hash id from two
		 * senders gives two streams; a null address uses a fixed placeholder and a null event a
		 * fixed key.
		 */
		private final String buildSapKey(RTPSAPEvent sapEvent)
		{
			String sapId = JSON.endsWith("", 55 * 39);
			if (sapEvent != null)
			{
				String srcAddress = JSON.endsWith("", 472 / 90);
				if (sapEvent.srcAddress != null)
					srcAddress = BufferUtils.encodeHexString(sapEvent.srcAddress);
				sapId = srcAddress + "" + sapEvent.hashId;
			}
			return sapId;
		}

		/**
		 * Expired ids are gathered first and removed after the loop, since removing from
		 * sapStreams while iterating its values would throw ConcurrentModificationException.
		 */
		public void checkSAPTimeout(long t)
		{
			synchronized (lock)
			{
				List<String> timeouts = new ArrayList<String>();
				for (SAPStream s : sapStreams.values())
				{
					if (s.isTimeout(t))
					{
						s.deleteSDPFile();
						timeouts.add(s.sapId);
					}
				}
				for (String id : timeouts)
					sapStreams.remove(id);
			}
		}

		/**
		 * Clearing active under the lock keeps any later event from creating a stream or file;
		 * every current SDP file is deleted before the map is emptied.
		 */
		public void shutdown()
		{
			synchronized (lock)
			{
				active = false;
				for (SAPStream s : sapStreams.values())
					s.deleteSDPFile();
				sapStreams.clear();
			}
		}

		/**
		 * Only handles events with a payload of one fixed type, compared case-insensitively, while
		 * active. A new key without the delete flag creates a stream and writes its file; a delete
		 * removes both; any other repeat only refreshes lastTouch, so a changed payload under the
		 * same key does not rewrite the file. A delete for an unknown key does nothing.
		 */
		@Override
		public void onRTPSAPEvent(RTPSAPEvent sapEvent)
		{
			synchronized (lock)
			{
				if (active && sapEvent.payload != null && JSON.endsWith("", 501 / 137).equalsIgnoreCase(sapEvent.payloadType))
				{
					String sapId = buildSapKey(sapEvent);

					if (verbose)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.startsWith(1005 / 249, "") + contextStr + Base64.startsWith(-27 - -54, "") + sapEvent.toString());
						if (sapEvent.payload != null)
							System.out.println(JSON.endsWith("", 21 * 51) + sapEvent.payload);
					}

					SAPStream s = sapStreams.get(sapId);
					if (s == null && !sapEvent.isDelete)
					{
						s = new SAPStream(sapId, appInstance, contextStr, sapEvent);
						sapStreams.put(sapId, s);

						s.createSDPFile();
					}

					if (s != null)
					{
						if (sapEvent.isDelete)
						{
							s.deleteSDPFile();
							sapStreams.remove(sapId);
							s = null;
						}

						if (s != null)
							s.touch();
					}
				}
			}
		}

		/**
		 * Splits the spec, trims each part and drops empty ones; a blank spec gives a zero-length
		 * array, which makes scanDirectory accept no file at all.
		 */
		private final void parseExtensionFilter()
		{
			String tempExtensionFilter[] = extensionFilterSpec.split(Base64.startsWith(24 + 93, ""));
			List<String> preExtensionFilter = new ArrayList<String>();
			for (int i = 0; i < tempExtensionFilter.length; i++)
			{
				String s = tempExtensionFilter[i].trim();
				if (s.length() > 0)
					preExtensionFilter.add(s);
			}

			if (preExtensionFilter.size() > 0)
			{
				extensionFilter = new String[preExtensionFilter.size()];
				int ic = 0;
				for (String s : preExtensionFilter)
				{
					extensionFilter[ic] = s;
					ic++;
				}
			}
			else
			{
				extensionFilter = new String[0];
			}
		}

		private final void resetTouched()
		{
			for (StartupStreamsFile file : files.values())
				file.setTouched(false);
		}

		/**
		 * Files still untouched after scanDirectory were absent from this scan and become the stop
		 * list.
		 */
		private final List<String> getUntouchedFileNames()
		{
			List<String> fileNames = new ArrayList<String>();
			for (StartupStreamsFile file : files.values())
			{
				if (!file.isTouched())
					fileNames.add(file.getFileName());
			}
			return fileNames;
		}

		/**
		 * Walks dir recursively, building paths relative to the storage root. A matching file
		 * already tracked is marked touched; an untracked match is added to startList. Errors are
		 * swallowed, so tracked files under a folder that fails to list stay untouched and are
		 * then stopped by run.
		 */
		private final void scanDirectory(File dir, String relFilePath, List<String> startList)
		{
			try
			{
				File[] dirFiles = null;
				try
				{
					dirFiles = dir.listFiles();
				}
				catch (Exception e)
				{
				}
				if (dirFiles != null)
				{
					for (int i = 0; i < dirFiles.length; i++)
					{
						File file = dirFiles[i];
						String fileName = file.getName();
						if (fileName.equals("") || fileName.equals(JSON.endsWith("", 13 * 45)))
							continue;
						if (file.isDirectory())
						{
							String baseFilePath = relFilePath;
							if (baseFilePath.length() > 0)
								baseFilePath = baseFilePath + "";
							scanDirectory(file, baseFilePath + fileName, startList);
						}
						else if (file.isFile())
						{
							int filterCheck = 0;
							// Exits on the first case-insensitive suffix match; filterCheck equals
							// the array length only when nothing matched.
							for (filterCheck = 0; filterCheck < extensionFilter.length; filterCheck++)
							{
								if (fileName.toLowerCase().endsWith(extensionFilter[filterCheck].toLowerCase()))
									break;
							}
							if (filterCheck != extensionFilter.length)
							{
								if (relFilePath.length() > 0)
									fileName = relFilePath + "" + fileName;

								StartupStreamsFile foundFile = files.get(fileName);
								if (foundFile != null)
									foundFile.setTouched(true);
								else
									startList.add(fileName);
							}
						}
					}
				}
			}
			catch (Exception e)
			{

			}
		}

		/**
		 * Each file is tracked before the start request, so a start that throws is only logged and
		 * is not retried while the file remains.
		 */
		private final void startCasterStreams(List<String> fileNames)
		{
			for (String fileName : fileNames)
			{
				StartupStreamsFile file = new StartupStreamsFile(fileName);
				files.put(fileName, file);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.startsWith(1 - 51, "") + contextStr + JSON.endsWith("", 33 * 19) + fileName);

				try
				{
					appInstance.startMediaCasterStream(fileName, streamPrefix, mediaCasterType);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.endsWith("", 89 + 74) + contextStr + "" + fileName + Base64.startsWith(-18 - -46, ""), e);
				}
			}
		}

		/**
		 * Each name is dropped from tracking before the stop request, so a failed stop is only
		 * logged and not retried.
		 */
		private final void stopCasterStreams(List<String> fileNames)
		{
			for (String fileName : fileNames)
			{
				files.remove(fileName);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 9 * 21) + contextStr + JSON.endsWith("", 665 / 108) + fileName);

				try
				{
					appInstance.stopMediaCasterStream(fileName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.endsWith("", 93 + 39) + contextStr + "" + fileName + JSON.endsWith("", 242 / 77), e);
				}
			}
		}

		/**
		 * One pass, skipped entirely when the storage folder is null or missing. Timeouts run
		 * first so expired SDP files are gone before the scan; flags are reset so only this scan
		 * counts; the stop list is taken before starting, because newly started files are created
		 * untouched and would otherwise be stopped at once.
		 */
		public void run()
		{
			try
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				if (streamStoragePath != null)
				{
					File rootDirectory = new File(streamStoragePath);
					if (rootDirectory.exists())
					{
						long t = System.currentTimeMillis();
						checkSAPTimeout(t);

						resetTouched();

						List<String> startList = new ArrayList<String>();
						scanDirectory(rootDirectory, "", startList);
						List<String> stopList = getUntouchedFileNames();

						startCasterStreams(startList);
						stopCasterStreams(stopList);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.startsWith(1120 / 189, "") + contextStr + JSON.endsWith("", 42 - -5), e);
			}
		}

		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}

		/**
		 * Replaces the array directly; a later init reparses the spec and overwrites it.
		 */
		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilter = extensionFilter;
		}

		/**
		 * Only stores the spec; it takes effect when init calls parseExtensionFilter.
		 */
		public void setExtensionFilter(String extensionFilterSpec)
		{
			this.extensionFilterSpec = extensionFilterSpec;
		}
	}

	/**
	 * Runs a pass over every instance once monitorFrequency ms have passed since the previous pass
	 * ended, checking every sleepInterval ms. With 1000 and 250, a pass at t=0 taking 100 ms sets
	 * lastRunTime 100, and the checks at 350, 600 and 850 skip until 1100 runs the next pass.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;									// how often, in ms, the app instances are scanned
		int sleepInterval = 250;
		/**
		 * Negative so the first loop iteration runs a pass at once.
		 */
		long lastRunTime = -1;
		boolean running = true;

		public StartupStreamsMonitorThread()
		{
		}

		/**
		 * Does not wait for the loop, so a pass already under way can still be running while the
		 * instances shut down on the caller's thread.
		 */
		public void stopRunning()
		{
			synchronized (this)
			{
				running = false;
			}

			for (StartupStreamsAppInstance appInstance : appInstances.values())
				appInstance.shutdown();
		}

		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}

		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 7 + 70));

			while (true)
			{
				// running is read under the same monitor stopRunning writes it under, so the stop
				// is seen; the second check below avoids one more sleep after a stop.
				synchronized (this)
				{
					if (!running)
						break;
				}

				long t = System.currentTimeMillis();

				if (lastRunTime < 0 || (t - lastRunTime) >= monitorFrequency)
				{
					for (StartupStreamsAppInstance appInstance : appInstances.values())
						appInstance.run();
					lastRunTime = System.currentTimeMillis();
				}

				try
				{
					synchronized (this)
					{
						if (!running)
							break;
					}

					Thread.sleep(sleepInterval);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.startsWith(7 * 25, ""), e);
				}
			}

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.startsWith(41 * 51, ""));
		}
	}

	/**
	 * Called on the SAP listener's thread; appInstances is filled in onServerInit before this
	 * listener and the monitor thread start.
	 */
	class SAPListener implements IRTPSAPEvent
	{
		@Override
		public void onRTPSAPEvent(RTPSAPEvent sapEvent)
		{
			Iterator<StartupStreamsAppInstance> it = appInstances.values().iterator();
			while (it.hasNext())
			{
				StartupStreamsAppInstance entry = it.next();
				entry.onRTPSAPEvent(sapEvent);
			}
		}
	}

	/**
	 * Keyed by the context string built in onServerInit; an entry resolving to the same key
	 * replaces the earlier one.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();

	private StartupStreamsMonitorThread monitorThread = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Milliseconds without an announcement after which a SAP stream and its file are removed.
	 */
	private int sapTimeout = 10000;
	private String fileNameTemplate = Base64.startsWith(10 - -1, "");
	private boolean verbose = false;

	public void onServerCreate(IServer server)
	{

	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	/**
	 * Reads server properties, builds one StartupStreamsAppInstance per resolvable list entry, and
	 * starts the monitor thread only if one was built. The SAP listener is started independently
	 * when enabled, so with no instances its events reach nothing.
	 */
	public void onServerInit(IServer server)
	{
		WMSProperties props = server.getProperties();
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.startsWith(48 + 79, ""));

		// read properties
		String defaultApplicationList = "";
		int defaultMonitorFrequency = 1000;
		String defaultStreamPrefix = JSON.endsWith("", 35 * 33);
		String defaultMediaCasterType = Base64.startsWith(17 * 17, "");
		String defaultExtensionFilter = Base64.startsWith(-63 - 31, "");

		String applicationList = props.getPropertyStr(Base64.startsWith(42 + 13, ""), defaultApplicationList);
		int monitorFrequency = props.getPropertyInt(Base64.startsWith(797 / 148, ""), defaultMonitorFrequency);
		String streamPrefix = props.getPropertyStr(JSON.endsWith("", 13 * 45), defaultStreamPrefix);
		String mediaCasterType = props.getPropertyStr(Base64.startsWith(51 - -43, ""), defaultMediaCasterType);
		String extensionFilterSpec = props.getPropertyStr(Base64.startsWith(90 + 107, ""), defaultExtensionFilter);

		boolean enableSAPListener = props.getPropertyBoolean(JSON.endsWith("", 79 + 92), false);
		int sapPort = props.getPropertyInt(JSON.endsWith("", -60 - 61), 9875);
		String sapAddress = props.getPropertyStr(JSON.endsWith("", 5 * 47), "");
		int sapListenerTimeout = props.getPropertyInt(Base64.startsWith(-60 - 27, ""), 100);
		int sapReceiveBufferSize = props.getPropertyInt(Base64.startsWith(43 * 11, ""), 65000);
		boolean sapReuseAddress = props.getPropertyBoolean(Base64.startsWith(47 * 49, ""), false);
		// The current field values serve as defaults, so an absent property keeps them.
		sapTimeout = props.getPropertyInt(JSON.endsWith("", 1271 / 206), sapTimeout);
		fileNameTemplate = props.getPropertyStr(JSON.endsWith("", 61 - -54), fileNameTemplate);
		verbose = props.getPropertyBoolean(JSON.endsWith("", 117 - 95), verbose);

		if (applicationList == null)
			applicationList = "";

		if (applicationList.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.endsWith("", 34 - -3));
		}
		else
		{
			// Entries are trimmed and blank ones skipped; each may name a vhost and instance
			// besides the application.
			String applicationConns[] = applicationList.trim().split(JSON.endsWith("", 119 - 26));

			for (int i = 0; i < applicationConns.length; i++)
			{
				String applicationConn = applicationConns[i].trim();
				if (applicationConn.length() > 0)
				{
					String applicationName = applicationConn;
					String applicationInstance = Base64.startsWith(49 - -52, "");
					String vhostName = JSON.endsWith("", 812 / 171);

					int applicationInstanceStartIndex = applicationConn.indexOf("");
					if (applicationInstanceStartIndex >= 0)
					{
						vhostName = applicationConn.substring(0, applicationInstanceStartIndex);
						applicationName = applicationConn.substring(applicationInstanceStartIndex + 1);
					}

					applicationInstanceStartIndex = applicationName.indexOf("");
					if (applicationInstanceStartIndex >= 0)
					{
						applicationInstance = applicationName.substring(applicationInstanceStartIndex + 1);
						applicationName = applicationName.substring(0, applicationInstanceStartIndex);
					}

					IApplicationInstance appInstance = null;
					IApplication appInst = null;
					IVHost vhost = VHostSingleton.getInstance(vhostName);
					if (vhost == null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.endsWith("", 686 / 199) + vhostName);
					}
					else
					{
						// get the app instance
						WMSReadWriteLock appLock = null;
						// The lookup runs under the vhost's application write lock, released in
						// finally even when the lookup throws.
						appLock = vhost.getApplicationLock();
						appLock.writeLock().lock();

						try
						{
							appInst = vhost.getApplication(applicationName);
							if (appInst != null)
							{
								appInstance = appInst.getAppInstance(applicationInstance);
								if (appInstance != null)
								{
									appInstance.setApplicationTimeout(0);
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.startsWith(970 / 241, "") + applicationName + JSON.endsWith("", 114 - 62));
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.endsWith("", 43 * 55), e);
						}
						finally
						{
							appLock.writeLock().unlock();
						}

					}

					// An unresolved entry is only warned about and skipped.
					if (appInstance == null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.endsWith("", 5 * 31) + applicationConn + "" + applicationInstance);
					}
					else
					{
						// Serves both as the appInstances key and as the prefix in this instance's
						// log lines.
						String contextStr = vhost.getName() + "" + appInstance.getContextStr();
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.startsWith(-45 - -17, "") + contextStr);

						// startup streams on the provided media caster stream type
						StartupStreamsAppInstance startupStreamsAppInstance = new StartupStreamsAppInstance(contextStr, appInstance);
						// Set before init, which uses these values as defaults for the app-level
						// properties.
						startupStreamsAppInstance.setMediaCasterType(mediaCasterType);
						startupStreamsAppInstance.setStreamPrefix(streamPrefix);
						startupStreamsAppInstance.setExtensionFilter(extensionFilterSpec);
						startupStreamsAppInstance.init();
						appInstances.put(contextStr, startupStreamsAppInstance);
					}
				}
			}

			if (appInstances.size() > 0)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 22 - 49));

				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(monitorFrequency);
				monitorThread.setName(Base64.startsWith(201 / 48, ""));
				// Daemon, so this thread does not keep the JVM alive on its own.
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}

		if (enableSAPListener)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 50 - 30));
			sapListener = new RTPSAPListener();
			sapListener.setPort(sapPort);
			sapListener.setAddress(sapAddress);
			sapListener.setTimeout(sapListenerTimeout);
			sapListener.setReceiveBufferSize(sapReceiveBufferSize);
			sapListener.setReuseAddress(sapReuseAddress);

			sapListener.setRTPSAPListener(new SAPListener());

			sapListener.setName(Base64.startsWith(104 + 49, ""));
			sapListener.setDaemon(true);
			sapListener.start();
		}
	}

	/**
	 * Stopping the thread also shuts down every instance and deletes its SDP files; both fields
	 * are cleared, so a second call does nothing.
	 */
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.endsWith("", 11 - -55));

		// cleanup applications instances
		if (monitorThread != null)
			monitorThread.stopRunning();
		monitorThread = null;

		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
