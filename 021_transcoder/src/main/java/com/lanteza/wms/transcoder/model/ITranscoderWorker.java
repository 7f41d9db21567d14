/*
 * A worker reports its context string, its running state, its frame count and whether its encoder
 * is in use, and it can be destroyed.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorker
{
	public String getContextStr();

	public boolean isRunning();

	public void destroy();

	public long getFrameCount();

	public void setFrameCount(long frameCount);

	public boolean isEncoderInUse();
}
