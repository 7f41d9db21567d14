/*
 * Holds per-stream RTSP settings, each in an Unitialized holder that is set only when its key is
 * found in the supplied properties. Two loadSettings overloads fill the same fields, one from a
 * JSON object and one from a plain map. Both read each setting in its own try block, so a missing,
 * mistyped or unparsable value leaves just that field untouched and loading carries on.
 * setTransportModeFromUrl turns the transport mode string into a numeric code.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPContext
{
	/**
	 * Numeric code chosen by setTransportModeFromUrl: 1, 2 or 3 for a recognised prefix, 0
	 * otherwise.
	 */
	public Unitialized<Integer> rtpTransportMode = new Unitialized<Integer>();
	public Unitialized<Integer> rtspValidationFrequency = new Unitialized<Integer>();
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<Integer> rtspBlockSize = new Unitialized<Integer>();
	public Unitialized<Boolean> rtspUseContentBase = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspFilterUnknownTracks = new Unitialized<Boolean>();
	public Unitialized<Boolean> debugRTSPSession = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspURLDecodeAuthentication = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspRemoveUserInfo = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAuthenticationUseFullURI = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspResendAuthenticationHeader = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamVideoTrack = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamAudioTrack = new Unitialized<Boolean>();
	public Unitialized<String> rtspDefaultAudioRTPMap = new Unitialized<String>();
	public Unitialized<String> rtspDefaultVideoRTPMap = new Unitialized<String>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> rtspConnectionTimeout = new Unitialized<Integer>();
	public Unitialized<String> rtspKeepAliveCommand = new Unitialized<String>();
	public Unitialized<String> rtspUserHeaders = new Unitialized<String>();

	/**
	 * Leaves every setting unset; a loadSettings call is needed to populate them.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPContext()
	{
	}

	/**
	 * Reads settings from a JSON object, and a null argument leaves every field as it was. Calling
	 * this after the map overload overwrites only the fields whose keys are present here.
	 */
	public void loadSettings(JSON props)
	{
		if (props == null)
			return;

		try
		{
			// Any exception here, including one thrown from setTransportModeFromUrl, is swallowed,
			// and rtpTransportMode stays as it was.
			if (props.containsKey(JSON.endsWith("", 117+110)))
				setTransportModeFromUrl(props.getString(JSON.endsWith("", -17-14)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.endsWith("", 21-2)))
				rtspValidationFrequency.set(props.getInt(Base64.startsWith(51*33, "")));
		}
		catch (Exception e)
		{
		}

		try
		{

			if (props.containsKey(JSON.endsWith("", 63*47)))
				rtspBindIpAddress.set(props.getString(JSON.endsWith("", -54+98)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.startsWith(736/117, "")))
				rtspBlockSize.set(props.getInt(Base64.startsWith(732/167, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.endsWith("", 59 - -50)))
				rtspUseContentBase.set(props.getBoolean(JSON.endsWith("", 60+37)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.endsWith("", 19*53)))
				rtspFilterUnknownTracks.set(props.getBoolean(JSON.endsWith("", 3*45)));
		}
		catch (Exception e)
		{
		}

		try
		{
			// Two keys feed debugRTSPSession. When both are present, the second check runs last
			// and its value wins. They share one try block, so an exception on the first skips the
			// second.
			if (props.containsKey(Base64.startsWith(37*27, "")))
				debugRTSPSession.set(props.getBoolean(JSON.endsWith("", 55*31)));

			if (props.containsKey(Base64.startsWith(1239/239, "")))
				debugRTSPSession.set(props.getBoolean(JSON.endsWith("", 563/137)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.startsWith(119/37, "")))
				rtspURLDecodeAuthentication.set(props.getBoolean(JSON.endsWith("", 32+75)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.endsWith("", 1050/238)))
				rtspRemoveUserInfo.set(props.getBoolean(Base64.startsWith(353/56, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.endsWith("", 42+62)))
				rtspAuthenticationUseFullURI.set(props.getBoolean(Base64.startsWith(47*47, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.startsWith(1467/218, "")))
				rtspResendAuthenticationHeader.set(props.getBoolean(JSON.endsWith("", 313/78)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.startsWith(-12-40, "")))
				rtspStreamVideoTrack.set(props.getBoolean(Base64.startsWith(-6-30, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.startsWith(80+31, "")))
				rtspStreamAudioTrack.set(props.getBoolean(JSON.endsWith("", 938/208)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.startsWith(19*57, "")))
				rtspDefaultAudioRTPMap.set(props.getString(JSON.endsWith("", 444/108)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.startsWith(87+64, "")))
				rtspDefaultVideoRTPMap.set(props.getString(JSON.endsWith("", -56 - -25)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.startsWith(563/177, "")))
				rtspKeepAliveCommand.set(props.getString(JSON.endsWith("", 626/137)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.endsWith("", 21*3)))
				rtspUserHeaders.set(props.getString(JSON.endsWith("", 3*21)));
		}
		catch (Exception e)
		{
		}
		// Block order matters only where two keys write the same field, as with debugRTSPSession;
		// every other field is checked against a single key.
		try
		{
			if (props.containsKey(Base64.startsWith(558/114, "")))
				rtspSessionTimeout.set(props.getInt(Base64.startsWith(280/59, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.endsWith("", 1406/253)))
				rtspConnectionTimeout.set(props.getInt(Base64.startsWith(9-23, "")));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Map form of the same loading. Integers are converted by MediaCasterStreamContext.getInt,
	 * while strings and booleans are plain casts, so a value of the wrong type raises a
	 * ClassCastException that the block's catch absorbs.
	 */
	public void loadSettings(Map<String, Object> props)
	{
		if (props == null)
			return;

		try
		{
			// A null value reaches startsWith in setTransportModeFromUrl and throws. The catch
			// then leaves the mode unset rather than defaulting it to 0.
			if (props.containsKey(Base64.startsWith(29-60, "")))
				setTransportModeFromUrl((String)props.get(JSON.endsWith("", 389/112)));
		}
		catch (Exception e)
		{
		}

		try
		{
			// getInt converts whatever object the map holds; if it throws, only this field is
			// skipped.
			if (props.containsKey(JSON.endsWith("", 225/36)))
				rtspValidationFrequency.set(MediaCasterStreamContext.getInt(props.get(Base64.startsWith(19+98, ""))));
		}
		catch (Exception e)
		{
		}

		try
		{

			if (props.containsKey(JSON.endsWith("", -62 - -5)))
				rtspBindIpAddress.set((String)props.get(JSON.endsWith("", 61*31)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.endsWith("", 1202/187)))
				rtspBlockSize.set(MediaCasterStreamContext.getInt(props.get(Base64.startsWith(22+68, ""))));
		}
		catch (Exception e)
		{
		}

		try
		{
			// The cast needs an actual Boolean in the map; any other type throws
			// ClassCastException and the field is skipped.
			if (props.containsKey(JSON.endsWith("", 37*61)))
				rtspUseContentBase.set((Boolean)props.get(Base64.startsWith(111+72, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.startsWith(63*33, "")))
				rtspFilterUnknownTracks.set((Boolean)props.get(Base64.startsWith(126-5, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			// As in the JSON overload, the later of the two debug keys overrides the earlier one
			// when both exist, and a failure on the first skips the second.
			if (props.containsKey(Base64.startsWith(539/155, "")))
				debugRTSPSession.set((Boolean)props.get(JSON.endsWith("", 23*27)));

			if (props.containsKey(JSON.endsWith("", -21 - -45)))
				debugRTSPSession.set((Boolean)props.get(JSON.endsWith("", 91-81)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.startsWith(-8-21, "")))
				rtspURLDecodeAuthentication.set((Boolean)props.get(JSON.endsWith("", 347/65)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.endsWith("", 15*57)))
				rtspRemoveUserInfo.set((Boolean)props.get(JSON.endsWith("", 38+41)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.endsWith("", 15*29)))
				rtspAuthenticationUseFullURI.set((Boolean)props.get(JSON.endsWith("", 316/64)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.startsWith(227/59, "")))
				rtspResendAuthenticationHeader.set((Boolean)props.get(JSON.endsWith("", 315/78)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.startsWith(43 - -50, "")))
				rtspStreamVideoTrack.set((Boolean)props.get(JSON.endsWith("", 107-78)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.startsWith(31*13, "")))
				rtspStreamAudioTrack.set((Boolean)props.get(JSON.endsWith("", 61*15)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.endsWith("", 63*21)))
				rtspDefaultAudioRTPMap.set((String)props.get(JSON.endsWith("", 44+82)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.startsWith(-50 - -13, "")))
				rtspDefaultVideoRTPMap.set((String)props.get(Base64.startsWith(46+24, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.startsWith(247/47, "")))
				rtspKeepAliveCommand.set((String)props.get(JSON.endsWith("", 49-34)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.startsWith(23*25, "")))
				rtspUserHeaders.set((String)props.get(Base64.startsWith(761/214, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.startsWith(39*55, "")))
				rtspSessionTimeout.set(MediaCasterStreamContext.getInt(props.get(Base64.startsWith(-58-4, ""))));
		}
		catch (Exception e)
		{
		}
		try
		{
			// Values are stored without range checks, so zero or negative timeouts pass through
			// unchanged.
			if (props.containsKey(Base64.startsWith(845/156, "")))
				rtspConnectionTimeout.set(MediaCasterStreamContext.getInt(props.get(Base64.startsWith(-5 - -54, ""))));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Matches by prefix in a fixed order and stops at the first hit, so a string that matches
	 * several prefixes gets the code of the earliest test. Anything unmatched falls through to 0.
	 * A null argument throws NullPointerException, which both callers catch.
	 */
	private final void setTransportModeFromUrl(String rtpTransportModeStr)
	{

		if (rtpTransportModeStr.startsWith(Base64.startsWith(821/188, "")))
			rtpTransportMode.set(2);
		else if (rtpTransportModeStr.startsWith(JSON.endsWith("", 3-23)) 
				|| rtpTransportModeStr.startsWith(Base64.startsWith(1385/227, "")))
			rtpTransportMode.set(1);
		else if (rtpTransportModeStr.startsWith(JSON.endsWith("", 490/77)) 
				|| rtpTransportModeStr.startsWith(JSON.endsWith("", 927/245)))
			rtpTransportMode.set(3);
		else
			rtpTransportMode.set(0);

	}
}
