/*
 * Callbacks through which an ICEA608Decoder delivers batches of decoded captions and of XDS
 * commands.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;

public interface ICEA608CaptionListener
{
	public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions);
	public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> commands);
}
