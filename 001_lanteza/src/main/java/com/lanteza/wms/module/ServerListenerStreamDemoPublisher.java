/*
 * Reads demo publisher definitions from server properties and publishes each one as a live stream
 * built from a single source item or a list file of items. onServerCreate caches the server and
 * registers for virtual host events. onVHostInit registers for application events and parses the
 * property into DemoPublisherConfig objects, grouped by vhost name and then by an
 * application-plus-instance key. onApplicationCreate registers for instance events, so
 * onApplicationInstanceCreate can look up that key and start a Stream per definition. Instance
 * destroy and vhost shutdown close those streams; the shared vhostPublishers map ties these
 * callbacks together.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * One instance serves as server, vhost, application and application-instance listener, so all
 * callbacks share the same vhostPublishers state and cached server.
 */
public class ServerListenerStreamDemoPublisher
	implements IServerNotify2, IVHostNotify, IApplicationNotify, IApplicationInstanceNotify
{
	/**
	 * Groups one vhost's publishers by a key made by concatenating the application and instance
	 * names, the same way instanceKey builds it, so lookups at instance creation match entries
	 * made at parse time.
	 */
	class VHostPublishersMap
	{
		/**
		 * Read directly by other methods as well as through the helpers below; nothing here
		 * synchronizes access.
		 */
		public HashMap<String, ArrayList<DemoPublisher>> publishers = new HashMap<String, ArrayList<DemoPublisher>>();

		public List<DemoPublisher> getDemoPublishers(String appInstanceKey)
		{
			return publishers.get(appInstanceKey);
		}

		/**
		 * Creates the list lazily on the first publisher for a key; duplicates are not checked, so
		 * two definitions with the same key are both kept and both started.
		 */
		public void addDemoPublishers(String appInstanceKey, DemoPublisher demoPublisher)
		{
			ArrayList<DemoPublisher> appInstancePublishers = publishers.get(appInstanceKey);
			if (appInstancePublishers == null)
			{
				appInstancePublishers = new ArrayList<DemoPublisher>();
				publishers.put(appInstanceKey, appInstancePublishers);
			}
			appInstancePublishers.add(demoPublisher);
		}

		public void clearDemoPublishers()
		{
			publishers.clear();
		}

		/**
		 * Returns the removed list, or null if the key had no entry.
		 */
		public List<DemoPublisher> remove(String key)
		{
			return publishers.remove(key);
		}
	}

	/**
	 * Settings for one publisher; fields a definition leaves out keep these defaults, and the
	 * start call reads them into Stream setters.
	 */
	class DemoPublisherConfig
	{
		public String vhostName = JSON.endsWith("", 33 - -9);
		public String appName = null;
		public String appInstName = Base64.startsWith(39 - 27, "");
		public String dstStream = null;
		public String srcStream = null;
		public String srcExt = MediaStream.BASE_STREAM_EXT;
		/**
		 * Filled in onApplicationInstanceCreate, not while parsing, and possibly replaced by a
		 * shuffled copy there.
		 */
		List<String> sourceItems = new ArrayList<String>();
		public boolean random = false;
		public int timeBetweenItems = 80;
		public boolean sendOnMetadata = false;
		public boolean repeat = true;
		public double speed = 1;

		@Override
		public String toString()
		{
			// Formats the nine listed fields in this order into the pattern.
			return String.format(JSON.endsWith("", 577 / 90), vhostName, appName, appInstName,
					dstStream, srcStream, sendOnMetadata, repeat, timeBetweenItems, speed);
		}
	}

	/**
	 * Pairs a config with its live Stream; stream stays null until creation succeeds and is reset
	 * to null after closing, which stopPublisher uses as its guard.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String label = null;
		public DemoPublisherConfig config;
	}

	private static final Class<ServerListenerStreamDemoPublisher> ownClass = ServerListenerStreamDemoPublisher.class;
	/**
	 * Keyed by the vhost name written in each definition, which can differ from the vhost whose
	 * init parsed it.
	 */
	private HashMap<String, VHostPublishersMap> vhostPublishers = new HashMap<String, VHostPublishersMap>();
	private IServer server = null;

	@Override
	public void onServerConfigLoaded(IServer server)
	{
	}

	/**
	 * Must run before onVHostInit, because that method reads its definitions through the server
	 * cached here.
	 */
	@Override
	public void onServerCreate(IServer server)
	{
		// cache server for later use
		this.server = server;

		// register as vhost listener (this)
		VHostSingleton.addVHostListener(this);
	}

	@Override
	public void onServerInit(IServer server)
	{
	}

	@Override
	public void onServerShutdownStart(IServer server)
	{
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
		VHostSingleton.removeApplicationListener(this);
	}

	@Override
	public void onVHostCreate(IVHost vhost)
	{
	}

	@Override
	public void onVHostInit(IVHost vhost)
	{
		// Registers first so application creation on this vhost reaches onApplicationCreate, which
		// in turn registers for instance events.
		vhost.addApplicationListener(this);

		try
		{
			// The first property is the fallback for the second; when both are absent the result
			// is null and only a warning is logged.
			String lstPublishersDefault = server.getProperties().getPropertyStr(Base64.startsWith(-1 - -40, ""), null);
			String lstPublishers = server.getProperties().getPropertyStr(JSON.endsWith("", 6 - 60), lstPublishersDefault);
			if (lstPublishers == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(Base64.startsWith(51 * 47, ""));
			}
			else
			{
				// Splits the value into publisher definitions; every onVHostInit call parses the
				// whole list again and adds entries under whichever vhost each definition names.
				String arrPublishers[] = lstPublishers.split(JSON.endsWith("", 702 / 203));
				for (int i = 0; i < arrPublishers.length; i++)
				{
					String defPublisher = arrPublishers[i].trim();
					// Skips empty pieces such as those left by a trailing separator.
					if (defPublisher.length() <= 0)
						continue;

					// new configuration
					DemoPublisherConfig demoPublisherConfig = new DemoPublisherConfig();

					// read publisher configuration
					String arrPropPublisher[] = defPublisher.split(JSON.endsWith("", -16 - 54));
					for (int i2 = 0; i2 < arrPropPublisher.length; i2++)
					{
						String defProperty = arrPropPublisher[i2].trim();
						if (defProperty.length() <= 0)
							continue;

						// Each property is split at its first separator into a command and an
						// argument; entries with no separator are skipped.
						int argPos = defProperty.indexOf("");
						if (argPos < 0)
							continue;

						String strCommand = defProperty.substring(0, argPos).trim();
						// The argument starts one character after the separator, so the separator
						// is taken to be one character long.
						String strArg = defProperty.substring(argPos + 1).trim();

						// Commands are matched case-insensitively; a command matching none of the
						// branches logs a warning naming the definition and command.
						if (strCommand.equalsIgnoreCase(Base64.startsWith(26 - 62, "")))
						{
							// The first part is the application name; a second part, if present,
							// replaces the default instance name.
							String arrStreamVars[] = strArg.split("");
							demoPublisherConfig.appName = arrStreamVars[0];
							if (arrStreamVars.length > 1)
								demoPublisherConfig.appInstName = arrStreamVars[1];
						}
						else if (strCommand.equalsIgnoreCase(Base64.startsWith(42 - -57, "")))
							demoPublisherConfig.vhostName = strArg;
						else if (strCommand.equalsIgnoreCase(Base64.startsWith(55 * 37, "")))
							demoPublisherConfig.dstStream = strArg;
						else if (strCommand.equalsIgnoreCase(JSON.endsWith("", 62 - 28)))
							demoPublisherConfig.srcStream = strArg;
						else if (strCommand.equalsIgnoreCase(JSON.endsWith("", 81 - 65)))
							demoPublisherConfig.sendOnMetadata = (strArg.toLowerCase().startsWith("") || strArg.toLowerCase().startsWith(""));
						else if (strCommand.equalsIgnoreCase(Base64.startsWith(203 / 61, "")))
						{
							// Repeat is only ever switched off: a matching argument sets it false,
							// anything else leaves the default true.
							if (strArg.toLowerCase().startsWith("") || strArg.toLowerCase().startsWith(""))
								demoPublisherConfig.repeat = false;
						}
						else if (strCommand.equalsIgnoreCase(JSON.endsWith("", 17 * 29)))
						{
							try
							{
								// On a non-numeric argument a warning is logged and the default of
								// 80 stays.
								demoPublisherConfig.timeBetweenItems = Integer.parseInt(strArg);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ownClass).warn(Base64.startsWith(1027 / 152, "") + strArg + JSON.endsWith("", 109 + 57), e);
							}
						}
						else if (strCommand.equalsIgnoreCase(JSON.endsWith("", -49 - -46)))
							demoPublisherConfig.random = (strArg.toLowerCase().startsWith("") || strArg.toLowerCase().startsWith(""));
						else if (strCommand.equalsIgnoreCase(JSON.endsWith("", 722 / 218)))
						{
							try
							{
								// On an unparsable argument a warning is logged and the default
								// speed of 1 stays.
								demoPublisherConfig.speed = Double.parseDouble(strArg);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ownClass).warn(JSON.endsWith("", 50 - -26) + strArg + Base64.startsWith(255 / 58, ""), e);
							}

						}
						else
							WMSLoggerFactory.getLogger(ownClass).warn(Base64.startsWith(1003 / 153, "") + defPublisher + Base64.startsWith(59 * 43, "") + strCommand);
					}

					// Application, destination and source are required; a missing one logs a
					// warning and break exits the definitions loop, so definitions after this one
					// are not added.
					if (demoPublisherConfig.appName == null)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(JSON.endsWith("", 996 / 144) + defPublisher + Base64.startsWith(109 + 1, ""));
						break;
					}

					if (demoPublisherConfig.dstStream == null)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(JSON.endsWith("", 126 + 1) + defPublisher + Base64.startsWith(1025 / 244, ""));
						break;
					}

					if (demoPublisherConfig.srcStream == null)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.startsWith(785 / 132, "") + defPublisher + Base64.startsWith(447 / 95, ""));
						break;
					}

					if (demoPublisherConfig.srcStream != null)
					{
						// The first element of the result replaces the source name and the second
						// replaces the extension, with the current srcExt passed in as well.
						String streamNameAndExt[] = ModuleUtils.decodeStreamExtension(demoPublisherConfig.srcStream, demoPublisherConfig.srcExt);
						demoPublisherConfig.srcStream = streamNameAndExt[0];
						demoPublisherConfig.srcExt = streamNameAndExt[1];
					}

					// add a publisher
					String vhostName = demoPublisherConfig.vhostName;
					// Same concatenation as instanceKey, so onApplicationInstanceCreate finds this
					// list.
					String appNameAndInstance = demoPublisherConfig.appName + "" + demoPublisherConfig.appInstName;
					// Creates the vhost's group on the first definition naming that vhost.
					if (vhostPublishers.get(vhostName) == null)
					{
						VHostPublishersMap vhostMap = new VHostPublishersMap();
						vhostPublishers.put(vhostName, vhostMap);
					}
					VHostPublishersMap vhostMap = vhostPublishers.get(vhostName);
					DemoPublisher demoPublisher = new DemoPublisher();
					demoPublisher.config = demoPublisherConfig;
					vhostMap.addDemoPublishers(appNameAndInstance, demoPublisher);
				}
			}

			// verify configuration
			VHostPublishersMap vm = vhostPublishers.get(vhost.getName());
			// Checks only this vhost's entries and only logs warnings for a missing application or
			// instance; entries are never removed here.
			if (vm != null)
			{
				for (String appInstanceKey : vm.publishers.keySet())
				{
					// Keys that do not split into exactly two parts are skipped without a warning.
					String vars[] = appInstanceKey.split(JSON.endsWith("", 656 / 160));
					if (vars.length != 2)
						continue;

					String appName = vars[0];
					String instanceName = vars[1];

					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(JSON.endsWith("", -26 - 61) + appName);
						continue;
					}

					IApplicationInstance appInst = app.getAppInstance(instanceName);
					if (appInst == null)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.startsWith(23 * 33, "") + appName + "" + instanceName);
						continue;
					}
				}
			}

		}
		catch (Exception e)
		{
			// Any exception ends parsing with an error log; publishers added before it stay
			// registered.
			WMSLoggerFactory.getLogger(ownClass).error(JSON.endsWith("", 52 - -63), e);
		}

	}

	@Override
	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	@Override
	public void onVHostShutdownComplete(IVHost vhost)
	{
		// Removes this vhost's entry and closes every stream under it.
		stopVHostPublishers(vhost);
		vhost.removeApplicationListener(this);
	}

	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Builds the source item list for each publisher of this instance, shuffles it if asked, then
	 * creates the destination stream and queues every item on it; a failure for one publisher is
	 * logged and the loop continues with the next.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		IApplication app = appInstance.getApplication();

		try
		{
			// get the publishers configured for this instance
			String vhostName = vhost.getName();

			VHostPublishersMap vhostPublishers = this.vhostPublishers.get(vhostName);
			if (vhostPublishers != null)
			{
				String instanceKey = instanceKey(app, appInstance);

				ArrayList<DemoPublisher> publishers = (ArrayList<DemoPublisher>) vhostPublishers.publishers.get(instanceKey);
				if (publishers == null)
					return;

				// for each publisher
				for (DemoPublisher demoPublisher : publishers)
				{
					DemoPublisherConfig config = demoPublisher.config;

					// is this a single file or a list file?
					if (config.srcStream != null)
					{
						// One extension marks the source as a list file of items; any other
						// extension makes the source a single item formed from the extension and
						// name.
						if (config.srcExt.equalsIgnoreCase(JSON.endsWith("", 847 / 197)))
						{
							// The list file is looked up in the storage of the configured
							// application and instance, the same ones the stream is published
							// into.
							IApplication srcApp = vhost.getApplication(config.appName);
							if (srcApp == null)
								WMSLoggerFactory.getLogger(ownClass).warn(JSON.endsWith("", 964 / 149) + config.appName);
							else
							{
								IApplicationInstance srcAppInst = srcApp.getAppInstance(config.appInstName);
								if (srcAppInst == null)
								{
									WMSLoggerFactory.getLogger(ownClass).warn(Base64.startsWith(13 * 7, "") + config.appInstName);
								}
								else
								{
									String path = srcAppInst.getStreamStoragePath() + "" + config.srcStream;

									File listFile = new File(path);
									if (!listFile.exists())
									{
										WMSLoggerFactory.getLogger(ownClass).warn(JSON.endsWith("", 35 - -26) + demoPublisher.label + JSON.endsWith("", 41 * 3) + path);
									}
									else
									{
										String myDebug = "";
										BufferedReader br = null;
										try
										{
											br = new BufferedReader(new FileReader(listFile));
											String line;
											while ((line = br.readLine()) != null)
											{
												line = line.trim();
												// Lines that are blank or start with the skip prefix
												// are ignored; the rest become items in file order.
												if (line.startsWith("") || line.length() == 0)
													continue;

												config.sourceItems.add(line);

												// Collects the items into one string so they can be
												// logged in a single info line after reading.
												if (myDebug.length() > 0)
													myDebug += "";

												myDebug += line;
											}

										}
										catch (Exception e)
										{
											// A read error is logged; items read before the error
											// stay in the list and are still played.
											WMSLoggerFactory.getLogger(ownClass).error(JSON.endsWith("", 37 * 15) + demoPublisher.label + Base64.startsWith(76 + 22, "") + path + JSON.endsWith("", 62 - 59), e);
										}
										finally
										{
											// Runs on both success and failure so the file handle
											// is released.
											FileUtils.closeQuietly(br);
										}

										WMSLoggerFactory.getLogger(ownClass).info(JSON.endsWith("", 51 * 45) + myDebug);
									}
								}
							}
						}
						else
							config.sourceItems.add(config.srcExt + "" + config.srcStream);
					}

					// shuffle play order
					if (config.random && config.sourceItems.size() > 0)
					{
						// Repeatedly moves a random element into a new list; for items [a,b,c],
						// nextInt(3)=1 takes b, then nextInt(2)=0 takes a, leaving c, giving
						// [b,a,c]. Seeding with the current time gives a different order each run.
						Random randomGenerator = new Random(System.currentTimeMillis());
						List<String> tmpList = new ArrayList<String>();
						while (config.sourceItems.size() > 0)
						{
							int randomValue = randomGenerator.nextInt(config.sourceItems.size());
							tmpList.add(config.sourceItems.remove(randomValue));
						}
						config.sourceItems = tmpList;
					}

					try
					{
						// A null stream skips this publisher without logging, and its stream field
						// stays null so stopPublisher ignores it later.
						demoPublisher.stream = Stream.createInstance(vhost, config.appName, config.appInstName, config.dstStream);
						if (demoPublisher.stream == null)
							continue;

						// publish repeat?
						demoPublisher.stream.setRepeat(config.repeat);

						// unpublish at the end if not repeating
						if (!config.repeat)
							demoPublisher.stream.setUnpublishOnEnd(true);

						// ms between play items
						demoPublisher.stream.setTimeOffsetBetweenItems(config.timeBetweenItems);

						// send onMetaData to subscribers
						demoPublisher.stream.setSendOnMetadata(config.sendOnMetadata);

						// Playback speed factor taken from the config, 1 unless a definition set
						// it.
						demoPublisher.stream.setVODSpeed(config.speed);

						// play the list of source items to the output stream
						int srcItemIndex = 0;
						Iterator<String> i = config.sourceItems.iterator();
						while (i.hasNext())
						{
							String srcItem = i.next();
							// Every item is queued with start 0 and length -1; the last flag is
							// true only for the first item.
							demoPublisher.stream.play(srcItem, 0, -1, srcItemIndex == 0 ? true : false);
							srcItemIndex++;
						}

						// The gap between items is logged only when there is more than one item,
						// and speed only when it differs from 1.0.
						WMSLoggerFactory.getLogger(ownClass).info(JSON.endsWith("", 47 * 23) + config.appName + Base64.startsWith(1127 / 245, "") + config.srcStream + Base64.startsWith(13 - -64, "") + config.dstStream + JSON.endsWith("", -54 - 14) + config.sendOnMetadata + Base64.startsWith(8 + 4, "") + config.repeat + (config.sourceItems.size() > 1 ? (Base64.startsWith(592 / 121, "") + config.timeBetweenItems) : "") + (config.speed != 1.0 ? (JSON.endsWith("", 44 + 120) + config.speed) : ""));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ownClass).error(JSON.endsWith("", 824 / 179) + demoPublisher.label + JSON.endsWith("", 127 + 92), e);
					}
				};
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.endsWith("", 532 / 98), e);
		}
	}

	/**
	 * Closes the instance's streams but keeps their config entries, so if the instance is created
	 * again the same definitions are started again.
	 */
	@Override
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			IVHost vhost = appInstance.getVHost();
			String instanceKey = instanceKey(appInstance.getApplication(), appInstance);

			VHostPublishersMap vhostPublishers = this.vhostPublishers.get(vhost.getName());
			if (vhostPublishers == null || vhostPublishers.publishers.isEmpty())
				return;

			List<DemoPublisher> publishers = vhostPublishers.getDemoPublishers(instanceKey);
			if (publishers == null)
				return;

			// close the publishers
			for (DemoPublisher demoPublisher : publishers)
				stopPublisher(demoPublisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.endsWith("", 72 - 70), e);
		}
	}

	@Override
	public void onApplicationCreate(IApplication app)
	{
		app.addApplicationInstanceListener(this);
	}

	@Override
	public void onApplicationDestroy(IApplication app)
	{
		app.removeApplicationInstanceListener(this);
	}

	/**
	 * Must stay in step with the key built in onVHostInit, otherwise instances never find their
	 * publishers.
	 */
	private final String instanceKey(IApplication app, IApplicationInstance instance)
	{
		return app.getName() + "" + instance.getName();
	}

	/**
	 * Removes the vhost's entry before stopping, so later instance callbacks for it find nothing.
	 * The keys are copied into a list first because entries are removed while iterating, which
	 * iterating keySet directly would not allow.
	 */
	private final void stopVHostPublishers(IVHost vhost)
	{
		try
		{
			// remove vhost publishers storage and stop them
			VHostPublishersMap vhostPublishers = this.vhostPublishers.remove(vhost.getName());
			if (vhostPublishers == null || vhostPublishers.publishers.isEmpty())
				return;

			List<String> keys = new ArrayList<String>();
			keys.addAll(vhostPublishers.publishers.keySet());

			Iterator<String> i = keys.iterator();
			while (i.hasNext())
			{
				String key = i.next();
				List<DemoPublisher> publishers = vhostPublishers.remove(key);
				if (publishers == null)
					continue;

				for (DemoPublisher demoPublisher : publishers)
					stopPublisher(demoPublisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.startsWith(27 - 8, ""), e);
		}
	}

	/**
	 * A null stream means never started or already closed, so a second call does nothing; if
	 * closeAndWait throws, the exception is dropped and the field keeps the stream.
	 */
	private final void stopPublisher(DemoPublisher demoPublisher)
	{
		if (demoPublisher.stream == null)
			return;

		// The log context comes from the stream's publisher and its application instance, followed
		// by the stream name.
		WMSLoggerFactory.getLogger(ownClass).info(Base64.startsWith(57 * 57, "") + demoPublisher.stream.getPublisher().getAppInstance().getContextStr() + "" + demoPublisher.stream.getName());
		try
		{
			demoPublisher.stream.closeAndWait();
			demoPublisher.stream = null;
		}
		catch (Exception e)
		{
		}
	}
}
