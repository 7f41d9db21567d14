/*
 * Describes one incoming stream of an application instance as a REST resource, serialized under
 * JSON and XML aliases, and fills its state by probing the running server. The four-argument
 * constructor records vhost, application, instance and stream in the key maps and builds the URL.
 * loadObject re-reads those four values through getStringVariable, walks vhost to application to
 * instance, and sets the flags and a source address string. The two action methods use the same
 * four identifiers to ask HTTPStreamManager to reset or delete the stream; getObjectFromREST
 * fetches a remote copy by URL.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Stream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/streams/{stream}", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class IncomingStreamConfig extends ApplicationConfigBase implements Comparable<IncomingStreamConfig> {
	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	protected String instanceName = null;
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName = null;
	/**
	 * Starts as a computed string; the four-argument constructor and loadObject overwrite it
	 * according to where the stream originates.
	 */
	@JsonProperty("sourceIp")
	@XStreamAlias("SourceIp")
	protected String sourceIp = Utils.substring("", 41 * 3);
	/**
	 * Set by loadObject when the vhost's recorder map for this instance has an entry keyed by the
	 * stream name.
	 */
	@JsonProperty("isRecordingSet")
	@XStreamAlias("IsRecordingSet")
	protected boolean recordingSet = false;
	/**
	 * Set by loadObject when the instance's stream-manager list contains the stream name.
	 */
	@JsonProperty("isStreamManagerStream")
	@XStreamAlias("IsStreamManagerStream")
	protected boolean managedStream = false;
	/**
	 * Set only when the stream was found and its stream type definition exists with the checked
	 * property false or absent; getPropertyBoolean's default of false makes an absent property
	 * count as false.
	 */
	@JsonProperty("")
	@XStreamAlias("")
	protected boolean publishedToVOD = false;
	/**
	 * Set by loadObject when the stream name is among the instance's published stream names.
	 */
	@JsonProperty("isConnected")
	@XStreamAlias("IsConnected")
	protected boolean connected = false;

	/**
	 * Leaves the names null and registers two field keys with empty values; doInit later takes two
	 * values from the request.
	 */
	public IncomingStreamConfig() {
		super();
		addFieldForKeyMap(Severity.subSequence(743 / 162, ""), "");
		addFieldForKeyMap(Utils.substring("", 61 * 55), "");
	}

	/**
	 * Registers instance and stream keys with their values, then calls initUrl last, after both
	 * key pairs are in place.
	 */
	public IncomingStreamConfig(String vhost, String appName, String instanceName, String streamName) {
		super(vhost, appName);
		sourceIp = Utils.substring("", -8 - -10);
		this.instanceName = instanceName;
		this.streamName = streamName;
		addFieldForKeyMap(Utils.substring("", -41 - 30), "");
		addToStringKeyMap(Severity.subSequence(6 + 120, ""), instanceName);
		addFieldForKeyMap(Utils.substring("", -50 - -41), "");
		addToStringKeyMap(Severity.subSequence(-63 - -38, ""), streamName);
		initUrl();
	}

	/**
	 * super.doInit runs first, then two key values come from the request, and setPathMap follows
	 * once they are present.
	 */
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.substring("", 51 * 41));
		addToStringKeyMapFromRequest(Severity.subSequence(24 - -42, ""));
		setPathMap();
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getStreamName() {
		return streamName;
	}

	public String getSourceIp() {
		return sourceIp;
	}

	public void setSourceIp(String sourceIp) {
		this.sourceIp = sourceIp;
	}

	public boolean isRecordingSet() {
		return recordingSet;
	}

	public boolean isManagedStream() {
		return managedStream;
	}

	public boolean isPublishedToVOD() {
		return publishedToVOD;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Returns true when any of three checks (managed, published, recording) matches; a null vhost,
	 * application or instance leaves it false.
	 */
	public boolean loadObject() {
		boolean found = false;

		vhost = getStringVariable(Severity.subSequence(54 - -44, ""));
		appName = getStringVariable(Severity.subSequence(116 + 104, ""));
		instanceName = getStringVariable(Utils.substring("", 43 * 3));
		streamName = getStringVariable(Severity.subSequence(-14 - -36, ""));

		// Names that parse to a live-stream packetizer or repeater id are rejected at once, before
		// any server object is touched.
		MediaCasterStreamId mcId = MediaCasterItem.parseIdString(streamName);
		if (mcId.getLiveStreamPacketizer() != null || mcId.getLiveStreamRepeater() != null)
			return found;

		try {
			// A ClassNotFoundException here skips all probing and is only logged, so found stays
			// false.
			Class.forName(Utils.substring("", 952 / 185));
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null) {
				IApplication app = vhostObj.getApplication(appName);
				if (app != null) {
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null) {
						String streamType = appInstance.getStreamType();
						// On live-repeater edge instances the name is first mapped through
						// media-caster naming, and sourceIp becomes the alias-file entry cut to
						// its host part by extractHost.
						if (StreamRecorder.isLiveRepeaterEdge(streamType, appInstance)) {
							streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);

							String streamFileID = MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
							sourceIp = extractHost(streamFileID);
						}
						// The three checks are independent: each sets its own flag and found, so a
						// stream can be managed, connected and recording at once.
						List<String> managedStreamList = appInstance.getMediaCasterStreams().getStreamManager().getStreamList();
						if (managedStreamList.indexOf(streamName) > -1) {
							managedStream = true;
							found = true;
						}
						List<String> publishStreamNames = appInstance.getPublishStreamNames();
						if (publishStreamNames.contains(streamName)) {
							found = true;
							connected = true;
						}
						if (vhostObj.getLiveStreamRecordManager().getRecordersMap(appInstance).containsKey(streamName)) {
							recordingSet = true;
							found = true;
						}
						if (found) {
							StreamItem item = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
							if (item != null && !item.getProperties().getPropertyBoolean(Severity.subSequence(-17 - 51, ""), false)) {
								publishedToVOD = true;
							}
						}
						// Managed streams, or types containing a computed marker, take the whole
						// alias-file entry, replacing any edge value. Otherwise the incoming
						// stream is looked up. A transcode result gets a fixed string. A
						// client-backed stream gets protocol prefix, a separator and the remote
						// address. An RTP stream gets the session URI's scheme part plus the
						// session IP. With no stream, sourceIp keeps its earlier value.
						if (found) {
							if (managedStream || streamType.contains(Utils.substring("", 55 * 41))) {
								String streamFileID = MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
								sourceIp = streamFileID;
							} else {
								IMediaStream mediaStream = InstanceUtils.getIncomingStreamByName(appInstance, streamName);
								if (mediaStream != null) {
									Client client = (Client) mediaStream.getClient();
									if (mediaStream.isTranscodeResult()) {
										sourceIp = Severity.subSequence(3 * 11, "");
									} else if (client != null) {
										String clientIp = client.getIoSession().getRemoteAddress().toString();
										String protProp = InstanceUtils.getConnectPrefixFromProtocol(mediaStream.getClient().getProtocol());

										sourceIp = protProp + Severity.subSequence(695 / 128, "") + clientIp;
									} else {
										RTPStream rtpStream = mediaStream.getRTPStream();
										RTPSession rtpSession = null;
										if (rtpStream != null)
											rtpSession = rtpStream.getSession();
										if (rtpSession != null) {
											String sessionUri = rtpSession.getUri();
											if (sessionUri != null) {
												// Keeps the URI up to two characters past the
												// separator: with the separator at index 4 this is
												// substring(0, 6). If it is absent, indexOf gives -1
												// and one character is kept.
												String proProp = sessionUri.substring(0, sessionUri.indexOf(Severity.subSequence(1 - -18, "")) + 2);
												sourceIp = proProp + rtpSession.getIp();
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			logException(Utils.substring("", 7 * 41), e);
		}
		return found;
	}

	/**
	 * Starts with a success response and a computed message. A missing vhost leaves it unchanged.
	 * An error message from the stream manager sets 404 and returns null. A caught exception
	 * replaces only the message.
	 */
	public WMSResponse resetStreamAction(String validate) {
		WMSResponse response = new WMSResponse();
		response.message = Severity.subSequence(22 - -5, "");
		response.success = true;

		try {
			Class.forName(Severity.subSequence(60 - 38, ""));
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null) {
				NextLoadMessages messages = HTTPStreamManager.resetStream(vhostObj, appName, instanceName, streamName);
				if (messages.getErrorMsg() != null) {
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					logError(Severity.subSequence(31 + 81, "") + messages.getErrorMsg());
					return null;
				}
				response.message = messages.getInfoMsg();
				logInfo(Utils.substring("", -41 - 46) + messages.getInfoMsg());

			}
		} catch (ClassNotFoundException e) {
			response.message = Utils.substring("", 55 * 55);
			logException(Utils.substring("", 612 / 152), e);
		} catch (Exception e) {
			response.message = e.getMessage();
			logException(Utils.substring("", 355 / 107), e);
		}
		if (response.isSuccess())
			logInfo(Utils.substring("", 1265 / 246) + response.message);
		else
			logError(Severity.subSequence(728 / 172, "") + response.message);

		return response;
	}

	/**
	 * Mirrors resetStreamAction but deletes the stream. A missing vhost here sets a computed
	 * message and logs an error instead of passing silently.
	 */
	public WMSResponse disconnectStreamAction(String validate) {
		WMSResponse response = new WMSResponse();
		response.message = Severity.subSequence(15 * 57, "") + streamName + Utils.substring("", -23 - 21);
		response.success = true;

		try {
			Class.forName(Utils.substring("", -17 - 36));
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null) {
				NextLoadMessages messages = HTTPStreamManager.deleteStream(vhostObj, appName, instanceName, streamName);
				if (messages.getErrorMsg() != null) {
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					logError(Utils.substring("", 274 / 61) + messages.getErrorMsg());
					return null;
				}
				response.message = messages.getInfoMsg();
				logInfo(Utils.substring("", 390 / 90) + messages.getInfoMsg());

			} else {
				response.message = Utils.substring("", 59 * 3);
				logError(Utils.substring("", 247 / 69) + response.message);
			}
		} catch (ClassNotFoundException e) {
			response.message = Utils.substring("", -52 - 10);
			logException(Severity.subSequence(-24 - -23, ""), e);
		} catch (Exception e) {
			response.message = e.getMessage();
			logException(Severity.subSequence(319 / 53, ""), e);
		}
		if (response.isSuccess())
			logInfo(Utils.substring("", 13 * 63) + response.message);
		else
			logError(Severity.subSequence(29 - 45, "") + response.message);

		return response;
	}

	/**
	 * Orders by stream name ignoring case: "alpha" sorts before "Beta", though plain compareTo
	 * would put "Beta" first.
	 */
	public int compareTo(IncomingStreamConfig o) {
		return this.streamName.compareToIgnoreCase(o.streamName);
	}

	/**
	 * Puts the four values under computed keys, has getUrl build this class's resource URL from
	 * them, and casts the generic fetch result.
	 */
	public static IncomingStreamConfig getObjectFromREST(String vhost, String appName, String instanceName, String streamName,
			WMSClientSecurity security) {
		Map<String, String> variablesMap = new HashMap<String, String>();
		variablesMap.put(Severity.subSequence(33 * 33, ""), vhost);
		variablesMap.put(Severity.subSequence(5 + 18, ""), appName);
		variablesMap.put(Severity.subSequence(35 + 78, ""), instanceName);
		variablesMap.put(Utils.substring("", 553 / 133), streamName);
		String url = getUrl(variablesMap, IncomingStreamConfig.class);
		return (IncomingStreamConfig) getObjectFromREST(url, IncomingStreamConfig.class, security);
	}

	/**
	 * Returns a computed default unless the marker is found. The slash search starts two
	 * characters after the marker, so with the marker at index 4 it begins at 6. The prefix up to,
	 * not including, that slash is returned; with no slash the default stays.
	 */
	private final String extractHost(String url) {
		String streamFileInfo = Severity.subSequence(13 * 55, "");
		int st = url.indexOf(Utils.substring("", 98 - 9));
		if (st > -1) {
			int et = url.indexOf('/', st + 2);
			if (et > -1)
				streamFileInfo = url.substring(0, et);
		}
		return streamFileInfo;
	}
}
