/*
 * Declares the callbacks that a live stream transcoder makes to its listeners. They cover
 * initialising, measuring source bitrates, creating and setting up session encodes and reporting
 * codec info. They also cover registering stream name groups, resetting and shutting down. Every
 * callback gets the transcoder as its first argument, and most add one object for the step it
 * reports.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;

/**
 * Listener for the steps of a live stream transcoder, added with
 * LiveStreamTranscoder.addActionListener.
 */
public interface ILiveStreamTranscoderActionNotify
{
	/**
	 * Only this callback carries the stream name, extension, application instance and transcoder
	 * item; the later ones get the transcoder alone or with one step object.
	 */
	public void onInitStart(LiveStreamTranscoder liveStreamTranscoder, String streamName, String streamExt, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);

	/**
	 * The before and after callbacks bracket the loading of the template.
	 */
	public void onInitBeforeLoadTemplate(LiveStreamTranscoder liveStreamTranscoder);

	public void onInitAfterLoadTemplate(LiveStreamTranscoder liveStreamTranscoder);

	public void onInitStop(LiveStreamTranscoder liveStreamTranscoder);

	/**
	 * Source bitrates arrive as longs, with one callback for video and one for audio.
	 */
	public void onCalculateSourceVideoBitrate(LiveStreamTranscoder liveStreamTranscoder, long sourceVideoBitrate);

	public void onCalculateSourceAudioBitrate(LiveStreamTranscoder liveStreamTranscoder, long sourceAudioBitrate);

	/**
	 * Video and audio encodes get create, init and setup callbacks, while data encodes get create
	 * and init but no setup.
	 */
	public void onSessionDestinationCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDestination sessionDestination);

	public void onSessionVideoEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);

	public void onSessionAudioEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	public void onSessionDataEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDataEncode sessionDataEncode);

	public void onSessionVideoEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);

	public void onSessionAudioEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	public void onSessionDataEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDataEncode sessionDataEncode);

	public void onSessionVideoEncodeSetup(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);

	public void onSessionAudioEncodeSetup(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	/**
	 * Encode codec info comes together with the session encode it belongs to; the decode variants
	 * below pass only the transcoder and the codec info.
	 */
	public void onSessionVideoEncodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode, MediaCodecInfoVideo codecInfoVideo);

	public void onSessionAudioEncodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode, MediaCodecInfoAudio codecInfoAudio);

	public void onSessionVideoDecodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, MediaCodecInfoVideo codecInfoVideo);

	public void onSessionAudioDecodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, MediaCodecInfoAudio codecInfoAudio);

	/**
	 * Pairs with onUnregisterStreamNameGroup, and both pass the name group.
	 */
	public void onRegisterStreamNameGroup(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamNameGroup streamNameGroup);

	public void onUnregisterStreamNameGroup(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamNameGroup streamNameGroup);

	public void onResetStream(LiveStreamTranscoder liveStreamTranscoder);

	/**
	 * The start and stop callbacks bracket the shutdown.
	 */
	public void onShutdownStart(LiveStreamTranscoder liveStreamTranscoder);

	public void onShutdownStop(LiveStreamTranscoder liveStreamTranscoder);
}
