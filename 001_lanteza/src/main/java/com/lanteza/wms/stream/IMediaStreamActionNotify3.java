/*
 * Adds callbacks that receive a stream's video and audio codec details, on top of the metadata and
 * base stream actions.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IMediaStreamActionNotify3 extends IMediaStreamActionNotify2
{
	public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo);
	public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio);
}
