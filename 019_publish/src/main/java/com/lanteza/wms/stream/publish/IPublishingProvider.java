package com.lanteza.wms.stream.publish;

// a source that a server-side stream plays into its publisher: a live stream or a file
public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public boolean seek(long timecode, int flags);
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStartTime);
	public void setSendOnMetadata(boolean sendOnMetadata);
	public void close();
}
