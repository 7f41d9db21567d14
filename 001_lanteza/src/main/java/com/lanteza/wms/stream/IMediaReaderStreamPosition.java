/*
 * A saved reader position, exchanged through getStreamPosition and setStreamPosition, that can
 * report whether it is valid.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderStreamPosition
{
	public boolean isValid();
}
