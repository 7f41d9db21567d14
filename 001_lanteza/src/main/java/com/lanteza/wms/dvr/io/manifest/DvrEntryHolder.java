/*
 * Plain record of one container-manifest entry. DvrManifestContainerParser fills it from one XML
 * element's attributes, and DvrManifestReader turns it into a typed manifest entry chosen by type.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrEntryHolder
{
	public int index=0;
	/**
	 * Value 0 builds a metadata entry, 8, 9 and 18 build chunk entries, 998 builds a time-map
	 * entry and 999 a codec entry; DvrManifestReader skips any other value with a warning.
	 */
	public int type=0;
	public long start=0;
	public long stop=0;
	public int size=0;
	public String path=null;
	public String audioCodec=null;
	public String videoCodec=null;
	public String metadata=null;
	public String encBase64 = null;
	public long dvrTime=0;
	public long packetTime=0;
	public long utcTime=0;
	public int chunkIndex=0;
	public String name=null;
	
	/**
	 * chunkIndex comes before utcTime in this parameter list, unlike the field order, so callers
	 * must pass them in this order.
	 */
	public DvrEntryHolder(int index, int type, long start, long stop, int size,
							String path, String audioCodec, String videoCodec, 
							String metadata, 
							long dvrTime, long packetTime, int chunkIndex, long utcTime, String name, String encBase64)
	{
		this.index=index;
		this.type=type;
		this.start=start;
		this.stop=stop;
		this.size=size;
		this.path = path;
		this.audioCodec=audioCodec;
		this.videoCodec=videoCodec;
		this.metadata=metadata;
		this.dvrTime=dvrTime;
		this.packetTime=packetTime;
		this.chunkIndex=chunkIndex;
		this.utcTime=utcTime;
		this.name=name;
		this.encBase64 = encBase64;
	}
	
	@Override
	public String toString()
	{
		
		return String.format(Base64.startsWith(27*7, ""), index,type,start,stop,size,path,dvrTime,packetTime,utcTime,chunkIndex,name,audioCodec,videoCodec,metadata,encBase64);
	}
}
