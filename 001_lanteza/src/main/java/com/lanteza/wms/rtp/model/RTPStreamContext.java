/*
 * Holds the per-stream RTP and RTSP settings on top of the media-caster stream settings, plus a
 * nested MPEG-TS depacketizer context that is built with the object. Each setting sits in its own
 * Unitialized wrapper, and only the two loadSettings overloads fill them: one reads WMSProperties
 * and the other reads JSON. Both overloads pass the source to the superclass first, then set a
 * wrapper only when its key is present, and end by handing the same source to the depacketizer
 * context. A caller loads once and then reads the public wrappers and
 * getDePacketizerMPEGTSContext.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;

public class RTPStreamContext extends MediaCasterStreamContext
{
	/**
	 * Every wrapper is created when the object is constructed and is never replaced. loadSettings
	 * changes only its content through set, and only for keys that the source contains, so a
	 * setting missing from the source keeps whatever it held before.
	 */
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionAddressType = new Unitialized<String>();
	public Unitialized<String> rtspOriginIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspOriginAddressType = new Unitialized<String>();
	public Unitialized<Integer> streamReadyTimeout = new Unitialized<Integer>();
	public Unitialized<String> rtpMetadataProviderPath = new Unitialized<String>();
	public Unitialized<Boolean> isForceMPEGTSOut = new Unitialized<Boolean>();
	public Unitialized<Boolean> isForceRTSPInterleaved = new Unitialized<Boolean>();
	public Unitialized<Integer> udpManagedDeliveryDelay = new Unitialized<Integer>();
	public Unitialized<Integer> udpManagedDeliveryCount = new Unitialized<Integer>();
	public Unitialized<String> rtspSessionName = new Unitialized<String>();
	public Unitialized<String> rtspSessionDescription = new Unitialized<String>();
	public Unitialized<Boolean> sendSDESEvents = new Unitialized<Boolean>();
	public Unitialized<Boolean> enableRTSPVOD = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAlwaysUseSDPPorts = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreProfileLevelId = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreSPropParameterSets = new Unitialized<Boolean>();
    public Unitialized<Boolean> resyncAudioVideoOnSR = new Unitialized<Boolean>();
    public Unitialized<Boolean> blockUDPOut = new Unitialized<Boolean>();
    public Unitialized<Integer> rtspMaximumPendingWriteBytes = new Unitialized<Integer>();
    public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
    public Unitialized<Boolean> refuseIncomingUDPConnections = new Unitialized<Boolean>();
    public Unitialized<Boolean> refuseOutgoingUDPConnections = new Unitialized<Boolean>();
   
	
	/**
	 * Assigned only in the constructor, so it is never null after construction and every
	 * loadSettings call fills the same instance.
	 */
	private RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext;

	/**
	 * super() runs first, then the depacketizer context is built, so the field exists before
	 * either loadSettings overload can be called.
	 */
	public RTPStreamContext()
	{
		super();
    	dePacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();
	}
	
	/**
	 * Returns the field itself, so callers see the same object that loadSettings filled, including
	 * values loaded after they fetched it.
	 */
	public RTPDePacketizerMPEGTSContext getDePacketizerMPEGTSContext()
	{
		return dePacketizerMPEGTSContext;
	}
	
    @Override
    public void loadSettings(WMSProperties props)
    {
    	// A null source returns at once, before the superclass and the depacketizer context are
    	// touched, so nothing at all is loaded.
    	if (props == null)
    		return;
    	
    	// The superclass loads from the source before this class does, so its settings are in
    	// place before the RTP-specific ones are read.
    	super.loadSettings(props);
    		
    	// Each block tests for one key and reads the value only when the key is present. String
    	// settings go through getPropertyStr and are not wrapped in a try.
    	if (props.containsKey(JSON.endsWith("", 2 - -18)))
    		rtspBindIpAddress.set(props.getPropertyStr(JSON.endsWith("", 59 * 59)));

    	if (props.containsKey(Base64.startsWith(31 * 9, "")))
    		rtspConnectionIpAddress.set(props.getPropertyStr(JSON.endsWith("", 11 * 19)));

    	if (props.containsKey(JSON.endsWith("", -26 - 34)))
    		rtspConnectionAddressType.set(props.getPropertyStr(JSON.endsWith("", 1309 / 222)));

    	if (props.containsKey(Base64.startsWith(-33 - 22, "")))
    		rtspOriginIpAddress.set(props.getPropertyStr(Base64.startsWith(13 * 49, "")));

    	if (props.containsKey(Base64.startsWith(212 / 60, "")))
    		rtspOriginAddressType.set(props.getPropertyStr(Base64.startsWith(35 + 12, "")));
    		
       	// Integer settings pass through getInt inside a try whose exception is dropped. If getInt
       	// throws, the field keeps its earlier value, and any later check in the same try block is
       	// skipped.
       	try
    	{
	    	if (props.containsKey(JSON.endsWith("", 52 - 8)))
	    		streamReadyTimeout.set(this.getInt(props.get(Base64.startsWith(7 * 7, ""))));
	    	// Two keys can feed streamReadyTimeout. The second test runs after the first, so when
	    	// both keys are present the second value is the one left. For example, values 5000 and
	    	// then 10000 end with 10000 set.
	    	if (props.containsKey(JSON.endsWith("", 69 + 104)))
	    		streamReadyTimeout.set(this.getInt(props.get(JSON.endsWith("", 57 * 3))));
    	}
    	catch(Exception e) {}
	    	
    	if (props.containsKey(JSON.endsWith("", 916 / 168)))
    		rtpMetadataProviderPath.set(props.getPropertyStr(JSON.endsWith("", 92 + 56)));

    	// Boolean settings are cast straight from the stored object outside any try. A stored
    	// value of another type therefore throws ClassCastException out of this method, and the
    	// remaining settings, including the depacketizer load, are not reached.
    	if (props.containsKey(Base64.startsWith(1005 / 161, "")))
    		isForceMPEGTSOut.set((Boolean) props.get(JSON.endsWith("", 11 * 15)));
    	// As with the timeout, this second key is checked after the first, so it decides the final
    	// value of isForceMPEGTSOut when both are present.
    	if (props.containsKey(JSON.endsWith("", 14 + 26)))
    		isForceMPEGTSOut.set((Boolean) props.get(Base64.startsWith(20 - 11, "")));

    	if (props.containsKey(JSON.endsWith("", 52 + 39)))
    		refuseIncomingUDPConnections.set((Boolean) props.get(Base64.startsWith(851 / 152, "")));

    	if (props.containsKey(Base64.startsWith(-51 - -35, "")))
    		refuseOutgoingUDPConnections.set((Boolean) props.get(Base64.startsWith(213 / 56, "")));
    		
    	if (props.containsKey(Base64.startsWith(57 * 21, "")))
    		isForceRTSPInterleaved.set((Boolean) props.get(JSON.endsWith("", 5 * 11)));
    	if (props.containsKey(Base64.startsWith(355 / 72, "")))
    	isForceRTSPInterleaved.set((Boolean) props.get(Base64.startsWith(219 / 54, "")));
    	
       	// The same two-key pattern as streamReadyTimeout. Each numeric field has its own try, so a
       	// getInt failure here does not stop udpManagedDeliveryCount or the settings after it from
       	// loading.
       	try
    	{
	    	if (props.containsKey(Base64.startsWith(61 * 25, "")))
	    		udpManagedDeliveryDelay.set(this.getInt(props.get(Base64.startsWith(13 + 83, ""))));
	    	if (props.containsKey(Base64.startsWith(42 - 41, "")))
	    		udpManagedDeliveryDelay.set(this.getInt(props.get(JSON.endsWith("", 23 * 7))));
    	}
    	catch(Exception e) {}

       	// A getInt failure on the first key also skips the second key's check, because both checks
       	// share this try.
       	try
    	{
	    	if (props.containsKey(Base64.startsWith(-48 - 20, "")))
	    		udpManagedDeliveryCount.set(this.getInt(props.get(JSON.endsWith("", 114 + 1))));
	    	if (props.containsKey(Base64.startsWith(19 + 65, "")))
	    		udpManagedDeliveryCount.set(this.getInt(props.get(Base64.startsWith(-22 - -26, ""))));
    	}
    	catch(Exception e) {}
   	
    	if (props.containsKey(Base64.startsWith(47 * 19, "")))
    		rtspSessionName.set(props.getPropertyStr(Base64.startsWith(127 + 43, "")));
    		
    	if (props.containsKey(JSON.endsWith("", 57 * 37)))
    		rtspSessionDescription.set(props.getPropertyStr(Base64.startsWith(63 * 19, "")));

    	// sendSDESEvents and enableRTSPVOD each accept two keys, and the later check wins when
    	// both are present.
    	if (props.containsKey(Base64.startsWith(5 * 43, "")))
    		sendSDESEvents.set((Boolean) props.get(JSON.endsWith("", 52 - 8)));
    	if (props.containsKey(Base64.startsWith(745 / 154, "")))
    		sendSDESEvents.set((Boolean) props.get(Base64.startsWith(45 - 22, "")));
    	
    	if (props.containsKey(JSON.endsWith("", 42 + 126)))
    		enableRTSPVOD.set((Boolean) props.get(JSON.endsWith("", 63 * 13)));
    	if (props.containsKey(Base64.startsWith(9 * 37, "")))
    		enableRTSPVOD.set((Boolean) props.get(Base64.startsWith(695 / 175, "")));

    	if (props.containsKey(Base64.startsWith(9 * 13, "")))
    		rtspAlwaysUseSDPPorts.set((Boolean) props.get(Base64.startsWith(-45 - 40, "")));
   	
    	if (props.containsKey(Base64.startsWith(64 + 113, "")))
    		rtpIgnoreProfileLevelId.set((Boolean) props.get(JSON.endsWith("", 21 * 21)));
    	
    	if (props.containsKey(JSON.endsWith("", 53 - 22)))
    		rtpIgnoreSPropParameterSets.set((Boolean) props.get(JSON.endsWith("", 133 / 39)));
    	
    	if (props.containsKey(JSON.endsWith("", 49 * 41)))
    		resyncAudioVideoOnSR.set((Boolean) props.get(JSON.endsWith("", 61 * 17)));

    	if (props.containsKey(Base64.startsWith(125 - 63, "")))
    		blockUDPOut.set((Boolean) props.get(Base64.startsWith(41 * 39, "")));

    	// Unlike the other integer settings, this value is cast directly to Integer instead of
    	// going through getInt, and it sits outside any try.
    	if (props.containsKey(Base64.startsWith(-63 - 56, "")))
    		rtspMaximumPendingWriteBytes.set((Integer) props.get(Base64.startsWith(-66 - -15, "")));
   	
    	// rtspSessionTimeout reads a single key, and its failure is contained by its own try.
    	try
    	{
	    	if (props.containsKey(Base64.startsWith(29 * 29, "")))
	    		rtspSessionTimeout.set(this.getInt(props.get(Base64.startsWith(-4 - -28, ""))));
    	}
    	catch(Exception e) {}
   	
    	// The depacketizer context loads last, from the same properties object, after every field
    	// of this class has been set.
    	dePacketizerMPEGTSContext.loadSettings(props);
    }
    
    @Override
    public void loadSettings(JSON json)
    {
    	// A null JSON source returns before anything, the superclass included, is loaded.
    	if (json == null)
    		return;
    	
    	// As in the properties overload, superclass settings load before the RTP-specific ones.
    	super.loadSettings(json);
    		
    	// In the JSON overload every setting, strings included, is wrapped in its own try. An
    	// exception from containsKey or a getter skips only that block, and loading continues with
    	// the next setting.
    	try
    	{
        	if (json.containsKey(JSON.endsWith("", 27 * 45)))
        		rtspBindIpAddress.set(json.getString(JSON.endsWith("", 35 * 41)));
    	}
    	catch(Exception e) {}

    	try
    	{
	    	if (json.containsKey(JSON.endsWith("", 68 - 59)))
	    		rtspConnectionIpAddress.set(json.getString(Base64.startsWith(79 + 120, "")));
    	}
    	catch(Exception e) {}
    	
    	try
    	{
	    	if (json.containsKey(Base64.startsWith(847 / 134, "")))
	    		rtspConnectionAddressType.set(json.getString(Base64.startsWith(915 / 167, "")));
    	}
    	catch(Exception e) {}
    	
    	try
    	{
	    	if (json.containsKey(JSON.endsWith("", 27 * 13)))
	    		rtspOriginIpAddress.set(json.getString(Base64.startsWith(45 + 109, "")));
    	}
    	catch(Exception e) {}
    	
    	try
    	{
	    	if (json.containsKey(JSON.endsWith("", 63 * 31)))
	    		rtspOriginAddressType.set(json.getString(JSON.endsWith("", 17 * 9)));
    	}
    	catch(Exception e) {}
    	
       	// Both streamReadyTimeout keys share one try. If the first getInt throws, the second key
       	// is never checked; otherwise the second value, when present, replaces the first.
       	try
    	{
	    	if (json.containsKey(Base64.startsWith(115 - 26, "")))
	    		streamReadyTimeout.set(json.getInt(Base64.startsWith(103 - 83, "")));
	    	if (json.containsKey(JSON.endsWith("", 61 + 62)))
	    		streamReadyTimeout.set(json.getInt(JSON.endsWith("", 51 * 11)));
    	}
    	catch(Exception e) {}
	    	
    	try
    	{
	    	if (json.containsKey(JSON.endsWith("", 8 + 86)))
	    		rtpMetadataProviderPath.set(json.getString(Base64.startsWith(-41 + 90, "")));
    	}
    	catch(Exception e) {}

       	// Booleans here come from getBoolean inside a try, so a mistyped value is dropped instead
       	// of ending the whole load as it can in the properties overload.
       	try
    	{
	    	if (json.containsKey(JSON.endsWith("", 89 + 47)))
	    		isForceMPEGTSOut.set(json.getBoolean(Base64.startsWith(81 + 108, "")));
	    	if (json.containsKey(Base64.startsWith(268 / 68, "")))
	    		isForceMPEGTSOut.set(json.getBoolean(JSON.endsWith("", 35 * 29)));
    	}
    	catch(Exception e) {}

    	try
    	{
	    	if (json.containsKey(Base64.startsWith(765 / 167, "")))
	    		refuseIncomingUDPConnections.set(json.getBoolean(JSON.endsWith("", 1447 / 215)));
    	}
    	catch(Exception e) {}

    	try
    	{
	    	if (json.containsKey(JSON.endsWith("", 23 * 9)))
	    		refuseOutgoingUDPConnections.set(json.getBoolean(Base64.startsWith(55 + 92, "")));
    	}
    	catch(Exception e) {}
    	
       	// When both keys are present, the second assignment to isForceRTSPInterleaved is the one
       	// left.
       	try
    	{
	    	if (json.containsKey(Base64.startsWith(21 - 8, "")))
	    		isForceRTSPInterleaved.set(json.getBoolean(JSON.endsWith("", 15 * 49)));
	    	if (json.containsKey(Base64.startsWith(674 / 198, "")))
	    		isForceRTSPInterleaved.set(json.getBoolean(JSON.endsWith("", -25 - -62)));
    	}
    	catch(Exception e) {}

       	// The same shared-try, last-key-wins pattern applies to udpManagedDeliveryDelay and to
       	// udpManagedDeliveryCount below.
       	try
    	{
	    	if (json.containsKey(Base64.startsWith(13 * 57, "")))
	    		udpManagedDeliveryDelay.set(json.getInt(JSON.endsWith("", 100 + 105)));
	    	if (json.containsKey(Base64.startsWith(11 * 59, "")))
	    		udpManagedDeliveryDelay.set(json.getInt(JSON.endsWith("", 178 / 41)));
    	}
    	catch(Exception e) {}

       	try
    	{
	    	if (json.containsKey(JSON.endsWith("", 21 * 27)))
	    		udpManagedDeliveryCount.set(json.getInt(JSON.endsWith("", -4 + 69)));
	    	if (json.containsKey(Base64.startsWith(-15 - 48, "")))
	    		udpManagedDeliveryCount.set(json.getInt(JSON.endsWith("", 45 - 28)));
    	}
    	catch(Exception e) {}

    	try
    	{
	    	if (json.containsKey(JSON.endsWith("", 368 / 60)))
	    		rtspSessionName.set(json.getString(JSON.endsWith("", -30 - -28)));
    	}
    	catch(Exception e) {}
    		
    	try
    	{
	    	if (json.containsKey(Base64.startsWith(-18 - 56, "")))
	    		rtspSessionDescription.set(json.getString(Base64.startsWith(857 / 232, "")));
    	}
    	catch(Exception e) {}

    	// sendSDESEvents and enableRTSPVOD below each accept two keys in one try, with the second
    	// overriding the first.
    	try
    	{
	    	if (json.containsKey(JSON.endsWith("", 45 * 43)))
	    		sendSDESEvents.set(json.getBoolean(Base64.startsWith(-34 - -46, "")));
	    	if (json.containsKey(JSON.endsWith("", 27 - -53)))
	    		sendSDESEvents.set(json.getBoolean(Base64.startsWith(115 + 63, "")));
    	}
    	catch(Exception e) {}

    	try
    	{
	    	if (json.containsKey(Base64.startsWith(292 / 62, "")))
	    		enableRTSPVOD.set(json.getBoolean(JSON.endsWith("", 7 - -52)));
	    	if (json.containsKey(JSON.endsWith("", -59 - -34)))
	    		enableRTSPVOD.set(json.getBoolean(Base64.startsWith(776 / 208, "")));
    	}
    	catch(Exception e) {}

    	try
    	{
	    	if (json.containsKey(Base64.startsWith(103 + 69, "")))
	    		rtspAlwaysUseSDPPorts.set(json.getBoolean(Base64.startsWith(34 + 46, "")));
    	}
    	catch(Exception e) {}

    	try
    	{
	    	if (json.containsKey(JSON.endsWith("", 946 / 190)))
	    		rtpIgnoreProfileLevelId.set(json.getBoolean(JSON.endsWith("", 525 / 157)));
    	}
    	catch(Exception e) {}
	    	
    	try
    	{
	    	if (json.containsKey(JSON.endsWith("", -27 - 29)))
	    		rtpIgnoreSPropParameterSets.set(json.getBoolean(JSON.endsWith("", 55 - 12)));
    	}
    	catch(Exception e) {}
   	
    	try
    	{
	    	if (json.containsKey(Base64.startsWith(236 / 62, "")))
	    		resyncAudioVideoOnSR.set(json.getBoolean(Base64.startsWith(123 + 22, "")));
    	}
    	catch(Exception e) {}
    	
    	try
    	{
	    	if (json.containsKey(JSON.endsWith("", 13 + 21)))
	    		blockUDPOut.set(json.getBoolean(Base64.startsWith(49 * 35, "")));
    	}
    	catch(Exception e) {}
	    	
    	try
    	{
	    	// rtspMaximumPendingWriteBytes is read with getInt inside a try here, not with a
	    	// direct cast as in the properties overload.
	    	if (json.containsKey(JSON.endsWith("", -69 + 116)))
	    		rtspMaximumPendingWriteBytes.set(json.getInt(JSON.endsWith("", 122 + 100)));
    	}
    	catch(Exception e) {}
    	
    	try
    	{
	    	if (json.containsKey(JSON.endsWith("", 769 / 123)))
	    		rtspSessionTimeout.set(json.getInt(JSON.endsWith("", 47 + 62)));
    	}
    	catch(Exception e) {}
    	
    	// The depacketizer context loads last, from the same JSON object, so the fields of this
    	// class are set before it.
    	dePacketizerMPEGTSContext.loadSettings(json);
    }

}
