/*
 * Data-track settings for a destination: it adds nothing to the base class beyond storing the
 * owning destination and giving a fixed text form.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(Base64.startsWith(415/90, ""));
		buffer.append("");
		return buffer.toString();
	}
}
