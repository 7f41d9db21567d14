package com.lanteza.wms.amf;

// an AMF object or mixed array by its members
public interface IAMFDataObj {
	public AMFData get(String key);

	public void put(String key, AMFData data);

	public void put(String key, String data);

	public AMFData remove(String key);
}
