/*
 * Lets a stream's timecodes be reset through a single call.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl
{
	public void resetTimecodes();
}
