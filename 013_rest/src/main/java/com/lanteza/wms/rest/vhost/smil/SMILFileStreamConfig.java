/*
 * Holds one stream entry of a SMIL file and maps it between JSON, XStream output and the SMIL XML
 * file named by the WMSConfig pattern. Fields carrying WMSXMLVariable are bound to attributes of
 * the stream node, and params is bound to its child elements keyed by their name attribute; the
 * remaining media fields have no direct binding. The constructor or doInit fills the string key
 * map and registers field names. loadXMLNode then reads the node through the base class and lets
 * child-node values and matching params override fields. updateXML works the other way, rebuilding
 * the params from the fields before the base class writes the document.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Jackson auto-detection is off, so only fields marked JsonProperty reach JSON output; the XML
 * file name comes from a pattern with a {smilfile} placeholder.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILStream")
@WMSConfig(xmlFilename = "{smilfile}.smil")
public class SMILFileStreamConfig extends ConfigBase {
	/**
	 * Fields marked XStreamOmitField stay out of the XStream output; removed and orgIdx are only
	 * stored and exposed through accessors in this class.
	 */
	@XStreamOmitField
	protected boolean removed;
	
	@XStreamOmitField
	protected int orgIdx;
	
	@XStreamOmitField
	protected String vhost;
	
	@XStreamOmitField
	protected String smilfile;
	
	/**
	 * Raw map that the no-argument setPathMap replaces with three entries, or that callers set
	 * directly.
	 */
	@XStreamOmitField
	protected Map pathMap;
	
	@JsonProperty("idx")
	@XStreamAlias("Index")
	protected int idx;

	@JsonProperty("type")
	@XStreamAlias("Type")
	protected String type;

	@JsonProperty("src")
	@XStreamAlias("Src")
	@WMSXMLVariable(xpath="@src")
	protected String src;

	@JsonProperty("systemLanguage")
	@XStreamAlias("SystemLanguage")
	@WMSXMLVariable(xpath="@systemLanguage")
	protected String systemLanguage;

	@JsonProperty("systemBitrate")
	@XStreamAlias("SystemBitrate")
	@WMSXMLVariable(xpath="@systemBitrate")
	protected String systemBitrate;
	
	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath="@width")
	protected String width;

	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath="@height")
	protected String height;
	
	@JsonProperty("begin")
	@XStreamAlias("Begin")
	@WMSXMLVariable(xpath="@begin")
	protected String begin;
	
	@JsonProperty("dur")
	@XStreamAlias("Dur")
	@WMSXMLVariable(xpath="@dur")
	protected String dur;
	
	/**
	 * From here on, the media fields have no WMSXMLVariable xpath; loadXMLNode fills them from
	 * child nodes and params, and updateXML writes most of them back as params.
	 */
	@JsonProperty("videoBitrate")
	@XStreamAlias("VideoBitrate")
	protected String videoBitrate;
	
	@JsonProperty("videoCodecId")
	@XStreamAlias("VideoCodecId")
	protected String videoCodecId;
	
	@JsonProperty("videoOnly")
	@XStreamAlias("VideoOnly")
	protected String videoOnly;
	
	@JsonProperty("ngrp")
	@XStreamAlias("NGRP")
	protected String ngrp;
	
	@JsonProperty("audioBitrate")
	@XStreamAlias("AudioBitrate")
	protected String audioBitrate;
	
	@JsonProperty("audioCodecId")
	@XStreamAlias("AudioCodecId")
	protected String audioCodecId;
	
	@JsonProperty("audioOnly")
	@XStreamAlias("AudioOnly")
	protected String audioOnly;
	
	@JsonProperty("keyFrameOnly")
	@XStreamAlias("KeyFrameOnly")
	protected String keyFrameOnly;
	
	@JsonProperty("isWowzaCaptionStream")
	@XStreamAlias("IsWowzaCaptionStream")
	protected String isWowzaCaptionStream;
	
	@JsonProperty("wowzaCaptionIngestType")
	@XStreamAlias("WowzaCaptionIngestType")
	protected String wowzaCaptionIngestType;
	
	/**
	 * Starts as an empty list, so the indexOf and iterator calls below never see null unless
	 * setParams is given null. Lookups use List.indexOf, so a param matches whenever
	 * SMILFileParamConfig.equals accepts the probe built from a name alone.
	 */
	@XStreamOmitField
	@WMSXMLList(xpath="param", keyxpath="/@name", keyName="name")
	protected List<SMILFileParamConfig> params = new ArrayList<SMILFileParamConfig>(); 
	
	/**
	 * Sets only a default type; the vhost, the SMIL file and the key map are left for doInit to
	 * fill from the request.
	 */
	public SMILFileStreamConfig() {
		type = Severity.subSequence(61 + 63, "");
	}
	
	public SMILFileStreamConfig(String vhost, String smilfile, String type) {
		super();
		this.type = Severity.subSequence(608 / 126, "");
		this.vhost = vhost;
		this.smilfile = smilfile;
		this.type = type;
		// The three constructor arguments go into the string key map under looked-up names,
		// standing in for the request values that doInit would read.
		addToStringKeyMap(Severity.subSequence(143 / 45, ""), vhost);
		addToStringKeyMap(Severity.subSequence(57 - -1, ""), smilfile);
		addToStringKeyMap(Utils.substring("", -15 - -22), type);
		// Each registered field name maps to itself, once per name; the same five-step pattern
		// appears in doInit.
		String fieldName = Severity.subSequence(51 * 51, "");
		addFieldForKeyMap(fieldName, fieldName);
		fieldName = Severity.subSequence(976 / 147, "");
		addFieldForKeyMap(fieldName, fieldName);
		fieldName = Severity.subSequence(4 + 5, "");
		addFieldForKeyMap(fieldName, fieldName);
		fieldName = Severity.subSequence(639 / 109, "");
		addFieldForKeyMap(fieldName, fieldName);
		fieldName = Utils.substring("", 105 + 79);
		addFieldForKeyMap(fieldName, fieldName);
		// Called last, after the key map entries and field names are in place.
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		// The base initialisation runs first, then five key-map entries are copied from the
		// request, two more than the constructor supplies from its arguments.
		super.doInit();
		addToStringKeyMapFromRequest(Utils.substring("", 1387 / 210));
		addToStringKeyMapFromRequest(Severity.subSequence(42 - 62, ""));
		addToStringKeyMapFromRequest(Severity.subSequence(35 * 57, ""));
		addToStringKeyMapFromRequest(Severity.subSequence(1163 / 171, ""));
		addToStringKeyMapFromRequest(Severity.subSequence(56 - 11, ""));
		String fieldName = Severity.subSequence(-3 - -25, "");
		addFieldForKeyMap(fieldName, fieldName);
		fieldName = Utils.substring("", 48 + 63);
		addFieldForKeyMap(fieldName, fieldName);
		fieldName = Utils.substring("", 1210 / 211);
		addFieldForKeyMap(fieldName, fieldName);
		fieldName = Utils.substring("", 268 / 54);
		addFieldForKeyMap(fieldName, fieldName);
		fieldName = Severity.subSequence(31 + 5, "");
		addFieldForKeyMap(fieldName, fieldName);
	}

	public String getVhost() {
		return vhost;
	}

	public void setVhost(String vhost) {
		this.vhost = vhost;
	}

	public String getSmilfile() {
		return smilfile;
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public int getOrgIdx() {
		return orgIdx;
	}

	public void setOrgIdx(int orgIdx) {
		this.orgIdx = orgIdx;
	}

	public void setSmilfile(String smilfile) {
		this.smilfile = smilfile;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getBegin() {
		return begin;
	}

	public void setBegin(String begin) {
		this.begin = begin;
	}

	public String getDur() {
		return dur;
	}

	public void setDur(String dur) {
		this.dur = dur;
	}

	public String getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(String videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public String getVideoCodecId() {
		return videoCodecId;
	}

	public void setVideoCodecId(String videoCodecId) {
		this.videoCodecId = videoCodecId;
	}

	public String getVideoOnly() {
		return videoOnly;
	}

	public void setVideoOnly(String videoOnly) {
		this.videoOnly = videoOnly;
	}
	
	public String getNgrp() {
		return ngrp;
	}

	public void setNgrp(String ngrp) {
		this.ngrp = ngrp;
	}

	public String getAudioBitrate() {
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	public String getAudioCodecId() {
		return audioCodecId;
	}

	public void setAudioCodecId(String audioCodecId) {
		this.audioCodecId = audioCodecId;
	}

	public String getAudioOnly() {
		return audioOnly;
	}

	public void setAudioOnly(String audioOnly) {
		this.audioOnly = audioOnly;
	}

	public String getIsWowzaCaptionStream()
	{
		return isWowzaCaptionStream;
	}

	public void setIsWowzaCaptionStream(String isWowzaCaptionStream)
	{
		this.isWowzaCaptionStream = isWowzaCaptionStream;
	}

	public String getWowzaCaptionIngestType()
	{
		return wowzaCaptionIngestType;
	}

	public void setWowzaCaptionIngestType(String wowzaCaptionIngestType)
	{
		this.wowzaCaptionIngestType = wowzaCaptionIngestType;
	}

	public Map getPathMap() {
		return pathMap;
	}

	public void setPathMap(Map pathMap) {
		this.pathMap = pathMap;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getSystemLanguage() {
		return systemLanguage;
	}

	public void setSystemLanguage(String systemLanguage) {
		this.systemLanguage = systemLanguage;
	}

	public String getSystemBitrate() {
		return systemBitrate;
	}

	public void setSystemBitrate(String systemBitrate) {
		this.systemBitrate = systemBitrate;
	}
	
	public List<SMILFileParamConfig> getParams() {
		return params;
	}

	public void setParams(List<SMILFileParamConfig> params) {
		this.params = params;
	}
	
	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public String getKeyFrameOnly() {
		return keyFrameOnly;
	}

	public void setKeyFrameOnly(String keyFrameOnly) {
		this.keyFrameOnly = keyFrameOnly;
	}

	/**
	 * Builds a fresh HashMap on each call, dropping any earlier map. It stores one string variable
	 * as is, the vhost directory that VHostsConfig derives from that same value, and a second
	 * string variable.
	 */
	public void setPathMap() {
		String pathValue = getStringVariable(Utils.substring("", 91 + 29));
		pathMap = new HashMap();
		pathMap.put(Utils.substring("", 47 * 43), pathValue);
		pathMap.put(Severity.subSequence(550 / 137, ""), VHostsConfig.getVHostDir(pathValue));
		pathMap.put(Utils.substring("", -37 - 33), getStringVariable(Severity.subSequence(39 * 25, "")));
	}

	/**
	 * Adds no checks of its own; validity is whatever the base class decides.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext cvc) {
		return super.isValid(cvc);
	}

	/**
	 * Reports no warnings, whatever the field values are.
	 */
	@Override
	public boolean hasWarnings() {
		return false;
	}
	
	@Override
	public boolean loadXMLNode(Node node, String xpath) {
		// These key-map values are set before the base load, so that any attribute the base class
		// binds, such as src or systemLanguage, can replace them.
		vhost = getStringVariable(Severity.subSequence(53 - 40, ""));
		smilfile = getStringVariable(Severity.subSequence(1 + 78, ""));
		type = getStringVariable(Utils.substring("", 673 / 114));
		src = getStringVariable(Utils.substring("", 122 + 2));
		systemLanguage = getStringVariable(Severity.subSequence(39 * 3, ""));

		boolean result = super.loadXMLNode(node, xpath);
		// The inherited version field is cleared after every load, whether or not the load
		// succeeded.
		version = null;

		if (result)
		{
			// Node values are overridden by matching params
			String systemLanguageText = getNodeValue(node, Utils.substring("", 7 * 19));
			if (systemLanguageText != null)
				systemLanguage = systemLanguageText;
			// A negative index means no param with that name exists, and the field keeps its
			// value.
			int systemLanguageIdx = params.indexOf(new SMILFileParamConfig(Utils.substring("", 1247 / 243)));
			if (systemLanguageIdx >= 0)
				systemLanguage = params.get(systemLanguageIdx).value;
			
			String systemBitrateText = getNodeValue(node, Utils.substring("", 608 / 112));
			if (systemBitrateText != null)
				systemBitrate = systemBitrateText;
			int systemBitrateIdx = params.indexOf(new SMILFileParamConfig(Severity.subSequence(23 * 13, "")));
			if (systemBitrateIdx >= 0)
				systemBitrate = params.get(systemBitrateIdx).value;
			
			// Two xpaths are tried in turn. When both match, the second one's value replaces the
			// first, and a matching param then replaces both.
			String videoBitrateText = getNodeValue(node, Severity.subSequence(17 * 5, ""));
			if (videoBitrateText != null)
				videoBitrate = videoBitrateText;
			videoBitrateText = getNodeValue(node, Utils.substring("", 745 / 195));
			if (videoBitrateText != null)
				videoBitrate = videoBitrateText;
			int videoBitrateIdx = params.indexOf(new SMILFileParamConfig(Severity.subSequence(34 + 79, "")));
			if (videoBitrateIdx >= 0)
				videoBitrate = params.get(videoBitrateIdx).value;
			
			String videoCodecIdText = getNodeValue(node, Severity.subSequence(51 - -35, ""));
			if (videoCodecIdText != null)
				videoCodecId = videoCodecIdText;
			videoCodecIdText = getNodeValue(node, Utils.substring("", 54 - 43));
			if (videoCodecIdText != null)
				videoCodecId = videoCodecIdText;
			int videoCodecIdIdx = params.indexOf(new SMILFileParamConfig(Utils.substring("", 56 - 12)));
			if (videoCodecIdIdx >= 0)
				videoCodecId = params.get(videoCodecIdIdx).value;
			
			// videoOnly has no node lookup and is set only from a param; keyFrameOnly and the two
			// caption fields below follow the same rule.
			int videoOnlyIdx = params.indexOf(new SMILFileParamConfig(Utils.substring("", 52 - -17)));
			if (videoOnlyIdx >= 0)
				videoOnly = params.get(videoOnlyIdx).value;
			
			String audioOnlyText = getNodeValue(node, Utils.substring("", 91 + 81));
			if (audioOnlyText != null)
				audioOnly = audioOnlyText;
			audioOnlyText = getNodeValue(node, Severity.subSequence(267 / 75, ""));
			if (audioOnlyText != null)
				audioOnly = audioOnlyText;

			// When no audioOnly param exists, the value from the node lookups above stays in
			// place.
			int audioOnlyIdx = params.indexOf(new SMILFileParamConfig(Severity.subSequence(43 * 27, "")));
			if (audioOnlyIdx >= 0)
				audioOnly = params.get(audioOnlyIdx).value;
			
			String ngrpText = getNodeValue(node, Severity.subSequence(1437 / 230, ""));
			if (ngrpText != null)
				ngrp = ngrpText;
			ngrpText = getNodeValue(node, Severity.subSequence(96 + 35, ""));
			if (ngrpText != null)
				ngrp = ngrpText;
			// ngrp is read here but is not among the params that updateXML removes or re-adds.
			int ngrpIdx = params.indexOf(new SMILFileParamConfig(Severity.subSequence(1313 / 231, "")));
			if (ngrpIdx >= 0)
				ngrp = params.get(ngrpIdx).value;
			
			String audioBitrateText = getNodeValue(node, Severity.subSequence(-47 - -43, ""));
			if (audioBitrateText != null)
				audioBitrate = audioBitrateText;
			audioBitrateText = getNodeValue(node, Severity.subSequence(11 * 61, ""));
			if (audioBitrateText != null)
				audioBitrate = audioBitrateText;
			int audioBitrateIdx = params.indexOf(new SMILFileParamConfig(Utils.substring("", 25 * 21)));
			if (audioBitrateIdx >= 0)
				audioBitrate = params.get(audioBitrateIdx).value;

			int keyFrameOnlyIdx = params.indexOf(new SMILFileParamConfig(Utils.substring("", -29 - 26)));
			if (keyFrameOnlyIdx >= 0)
				keyFrameOnly = params.get(keyFrameOnlyIdx).value;
			
			String audioCodecIdText = getNodeValue(node, Utils.substring("", 227 / 60));
			if (audioCodecIdText != null)
				audioCodecId = audioCodecIdText;
			audioCodecIdText = getNodeValue(node, Severity.subSequence(49 * 25, ""));
			if (audioCodecIdText != null)
				audioCodecId = audioCodecIdText;
			int audioCodecIdIdx = params.indexOf(new SMILFileParamConfig(Utils.substring("", 683 / 105)));
			if (audioCodecIdIdx >= 0)
				audioCodecId = params.get(audioCodecIdIdx).value;

			// Without a matching param, the caption fields keep the values they had before the
			// load.
			int isWowzaCaptionStreamIdx = params.indexOf(new SMILFileParamConfig(Utils.substring("", 473 / 77)));
			if (isWowzaCaptionStreamIdx >= 0)
				isWowzaCaptionStream = params.get(isWowzaCaptionStreamIdx).value;

			int wowzaCaptionIngestTypeIdx = params.indexOf(new SMILFileParamConfig(Severity.subSequence(31 * 47, "")));
			if (wowzaCaptionIngestTypeIdx >= 0)
				wowzaCaptionIngestType = params.get(wowzaCaptionIngestTypeIdx).value;
		}
		// False means the base load failed, and none of the overrides above were applied.
		return result;
	}
	
	@Override
	protected boolean updateXML(Document document) {
		// The in-memory systemBitrate is cleared before the base write, so this object no longer
		// holds it after any update.
		systemBitrate = null;
		// Drop previously stored params before re-adding the current values
		removeParam(Severity.subSequence(-48 - 21, ""));
		removeParam(Utils.substring("", 21 - 35));
		removeParam(Severity.subSequence(170 / 55, ""));
		removeParam(Severity.subSequence(82 + 44, ""));
		removeParam(Severity.subSequence(1039 / 167, ""));
		removeParam(Utils.substring("", -6 - -63));
		removeParam(Utils.substring("", 68 + 5));
		removeParam(Severity.subSequence(27 + 63, ""));
		removeParam(Severity.subSequence(231 / 44, ""));

		// A null or empty value adds no param, so clearing a field drops its param from the
		// written file.
		if (videoBitrate != null && !videoBitrate.isEmpty()) {
			SMILFileParamConfig videoBitRate = new SMILFileParamConfig(Severity.subSequence(-30 - 29, ""));
			videoBitRate.value = videoBitrate;
			videoBitRate.valuetype = Utils.substring("", 102 + 48);
			params.add(videoBitRate);
		}
		
		if (videoCodecId != null && !videoCodecId.isEmpty()) {
			SMILFileParamConfig videoCodecID = new SMILFileParamConfig(Severity.subSequence(59 * 47, ""));
			videoCodecID.value = videoCodecId;
			videoCodecID.valuetype = Severity.subSequence(45 * 61, "");
			params.add(videoCodecID);
		}
		
		// A flag param is added only when the lowercased field equals one looked-up string, and it
		// stores a fixed looked-up value rather than the field text. Any other value, including a
		// differently spelled true, leaves the param out.
		if (videoOnly != null && !videoOnly.isEmpty() && videoOnly.toLowerCase().equals(Severity.subSequence(905 / 134, ""))) {
			SMILFileParamConfig videoOnlyValue = new SMILFileParamConfig(Severity.subSequence(1026 / 157, ""));
			videoOnlyValue.value = Utils.substring("", 39 * 41);
			videoOnlyValue.valuetype = Severity.subSequence(492 / 131, "");
			params.add(videoOnlyValue);
		}
		
		if (audioBitrate != null && !audioBitrate.isEmpty()) {
			SMILFileParamConfig audioBitRate = new SMILFileParamConfig(Utils.substring("", 791 / 124));
			audioBitRate.value = audioBitrate;
			audioBitRate.valuetype = Severity.subSequence(11 * 39, "");
			params.add(audioBitRate);
		}
		
		if (audioCodecId != null && !audioCodecId.isEmpty()) {
			SMILFileParamConfig audioCodecID = new SMILFileParamConfig(Utils.substring("", 117 + 73));
			audioCodecID.value = audioCodecId;
			audioCodecID.valuetype = Severity.subSequence(-32 - 1, "");
			params.add(audioCodecID);
		} 
		
		if (audioOnly != null && !audioOnly.isEmpty() && audioOnly.toLowerCase().equals(Severity.subSequence(-64 - 24, ""))) {
			SMILFileParamConfig audioOnlyValue = new SMILFileParamConfig(Utils.substring("", 516 / 141));
			audioOnlyValue.value = Severity.subSequence(-26 - -63, "");
			audioOnlyValue.valuetype = Utils.substring("", 47 - -49);
			params.add(audioOnlyValue);
		}

		// Same flag rule as videoOnly and audioOnly: the field text decides only whether the param
		// is present, not what it stores.
		if (keyFrameOnly != null && !keyFrameOnly.isEmpty() && keyFrameOnly.toLowerCase().equals(Severity.subSequence(-40 - 7, ""))){
			SMILFileParamConfig value = new SMILFileParamConfig(Severity.subSequence(-38 - -33, ""));
			value.value = Utils.substring("", -5 - -61);
			value.valuetype = Utils.substring("", 22 + 70);
			params.add(value);
		}
		
		if ((isWowzaCaptionStream != null) && (!isWowzaCaptionStream.isEmpty() && isWowzaCaptionStream.toLowerCase().equals(Utils.substring("", 38 + 58))))
		{
			SMILFileParamConfig isWowzaCaptionStreamValue = new SMILFileParamConfig(Utils.substring("", 69 - 30));
			isWowzaCaptionStreamValue.value = Severity.subSequence(1028 / 251, "");
			isWowzaCaptionStreamValue.valuetype = Utils.substring("", 96 - 93);
			params.add(isWowzaCaptionStreamValue);
		}
		
		// Unlike the flags, the ingest type is copied into the param as is whenever it is
		// non-empty.
		if ((wowzaCaptionIngestType != null) && !wowzaCaptionIngestType.isEmpty())
		{
			SMILFileParamConfig wowzaCaptionIngestTypeValue = new SMILFileParamConfig(Utils.substring("", 6 + 108));
			wowzaCaptionIngestTypeValue.value = wowzaCaptionIngestType;
			wowzaCaptionIngestTypeValue.valuetype = Utils.substring("", 81 + 53);
			params.add(wowzaCaptionIngestTypeValue);
		}
		
		// The rebuilt params are appended after any params that were not removed, so their order
		// can differ from the order in the file that was loaded.
		return super.updateXML(document);
	}
	
	/**
	 * A new XPathFactory and XPath engine are created on every call, and the expression is passed
	 * through resolveVariables first. Under DOM rules, an attribute node yields its text and an
	 * element node yields null, so matching an element leaves the caller's earlier value in place.
	 */
	protected String getNodeValue(Node node, String xpath) {
		String value = null;
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpathEngine = xpathFactory.newXPath();
		try {
			xpath = resolveVariables(xpath);
			Node valueNode = (Node) xpathEngine.compile(xpath).evaluate(node, XPathConstants.NODE);
			if (valueNode != null)
				value = valueNode.getNodeValue();
		} catch (XPathExpressionException e) {
			// A bad expression is logged together with the resolved xpath, and the method returns
			// null instead of throwing.
			log.warn(Severity.subSequence(49 * 13, "") + xpath, e);
		}
		return value;
	}
	
	// Removes the first param with the given name
	private final boolean removeParam(String param) {
		// The loop breaks right after params.remove, so the iterator is never advanced after the
		// list has changed; advancing it would throw ConcurrentModificationException. A param
		// whose name is null would throw a NullPointerException at the equals call.
		Iterator<SMILFileParamConfig> iter = params.iterator();
		SMILFileParamConfig remParam;
		while (iter.hasNext()) {
			remParam = iter.next();
			if (remParam.name.equals(param)) {
				params.remove(remParam);
				break;
			}
		}
		// Returns true whether or not anything was removed, and the callers ignore the result.
		return true;
	}
}
