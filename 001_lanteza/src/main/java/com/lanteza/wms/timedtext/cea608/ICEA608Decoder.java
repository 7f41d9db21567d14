/*
 * A CEA-608 decoder bound to one stream, which notifies registered caption listeners.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.stream.IMediaStream;

public interface ICEA608Decoder
{
	public IMediaStream getStream();
	public void addCaptionListener(ICEA608CaptionListener listener);
}
