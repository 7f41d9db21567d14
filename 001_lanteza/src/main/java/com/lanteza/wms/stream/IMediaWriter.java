/*
 * Contract for a media writer. It is given its writer definition and the stream it writes. It then
 * takes batches of audio, video and data packets with their timecode lists, plus metadata entries,
 * and reports a duration.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream stream);
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List remaining, boolean newSegment, boolean completeSegment);
	public void setVersionFile(boolean versionFile);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public void putMetaData(String key, AMFData value);
	public long getDuration();
}
