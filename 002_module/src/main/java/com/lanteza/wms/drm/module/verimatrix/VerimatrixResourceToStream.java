/*
 * Public mutable record tying a stream name to a media id, key rotation settings and lists of key
 * ids and positions; -1 marks positionCount and keyRotateInterval as unset.
 */
package com.lanteza.wms.drm.module.verimatrix;

import java.util.ArrayList;
import java.util.List;

public class VerimatrixResourceToStream
{
	public String streamName = null;
	public String mediaId = null;
	public long positionCount = -1;
	public int keyRotateInterval = -1;
	public int liveChunksPerKey = 0;
	public int vodChunksPerKey = 0;
	public List<String> keyIds = new ArrayList<String>();
	public List<Long> positions = new ArrayList<Long>();
}
