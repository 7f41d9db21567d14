/*
 * Bundles the parts a stream name resolves into: the name as given, the resolved name, a repeater
 * name and an extension, printable through toString.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerStreamNameParts
{
	public String originalName = null;
	public String resolvedName = null;
	public String repeaterName = null;
	public String streamExt = null;

	@Override
	public String toString()
	{
		return "{originalName:" + originalName + ", resolvedName:" + resolvedName + ", repeaterName:" + repeaterName + ", streamExt:" + streamExt + "}";
	}
}
