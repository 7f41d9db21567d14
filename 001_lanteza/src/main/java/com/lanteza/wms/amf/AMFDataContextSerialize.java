package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

// reference tables and state of one AMF write
public class AMFDataContextSerialize {
	private int objectEncoding = AMFData.ENCODING_AMF0;
	private int targetEncoding = AMFData.ENCODING_AMF0;
	private Map<Object, Integer> objects = new IdentityHashMap<Object, Integer>();
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int encoding) {
		this.objectEncoding = encoding;
		this.targetEncoding = encoding;
	}

	public int getObjectEncoding() {
		return objectEncoding;
	}

	// a switch from AMF0 to AMF3 starts new AMF3 reference tables
	public void setObjectEncoding(int objectEncoding) {
		if (this.objectEncoding == AMFData.ENCODING_AMF0 && objectEncoding != AMFData.ENCODING_AMF0) {
			objects.clear();
			strings.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding() {
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding) {
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0() {
		return objectEncoding == AMFData.ENCODING_AMF0;
	}

	// index of an object already written, else -1 and the object is taken into the table
	public int getObjectReference(Object obj) {
		Integer index = objects.get(obj);
		if (index != null)
			return index.intValue();
		objects.put(obj, new Integer(objects.size()));
		return -1;
	}

	// AMF3 string: a reference when written before, the empty string is never referenced
	public void writeString(DataOutputStream out, String str) throws IOException {
		if (str.length() == 0) {
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer index = strings.get(str);
		if (index != null) {
			AMF3Utils.serializeInt(out, index.intValue() << 1);
			return;
		}
		strings.put(str, new Integer(strings.size()));
		byte[] buf = str.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		AMF3Utils.serializeInt(out, (buf.length << 1) | 0x01);
		out.write(buf);
	}
}
