/*
 * Holds all state shared while one AMF stream is read: the current encoding, one object table per
 * encoding, the AMF3 string and traits tables, and a one-shot slot for a header. The slot passes
 * an AMF3 header the dispatcher already read on to the value's own reader. One instance must serve
 * the whole read, because references are indexes into these tables.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

// reference tables and state of one AMF read
public class AMFDataContextDeserialize {
	// class traits of an AMF3 object
	public static class Traits {
		public String className = null;
		public boolean dynamic = false;
		public boolean externalizable = false;
		public List<String> names = new ArrayList<String>();
	}

	private int objectEncoding = AMFData.ENCODING_AMF0;
	private boolean intDataSet = false;
	/**
	 * A one-shot value: setIntData sets it, and the next clearIntData returns it and marks it
	 * used.
	 */
	private int intData = 0;
	/**
	 * This table is never cleared, so AMF0 reference indexes count every AMF0 container from the
	 * start of the read, across AMF3 switches.
	 */
	private List<AMFData> amf0Objects = new ArrayList<AMFData>();
	private List<AMFData> objects = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<Traits> traits = new ArrayList<Traits>();

	public int getObjectEncoding() {
		return objectEncoding;
	}

	// a switch from AMF0 to AMF3 starts new AMF3 reference tables
	public void setObjectEncoding(int objectEncoding) {
		// Only the move from AMF0 into another encoding clears the tables; returning to AMF0 keeps
		// the AMF3 tables until the next switch.
		if (this.objectEncoding == AMFData.ENCODING_AMF0 && objectEncoding != AMFData.ENCODING_AMF0) {
			objects.clear();
			strings.clear();
			traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0() {
		return objectEncoding == AMFData.ENCODING_AMF0;
	}

	// the header of an AMF3 value, read before its class was chosen
	public void setIntData(int intData) {
		this.intData = intData;
		this.intDataSet = true;
	}

	public boolean isIntData() {
		return intDataSet;
	}

	public int clearIntData() {
		intDataSet = false;
		return intData;
	}

	public void addObject(AMFData obj) {
		if (isAMF0())
			amf0Objects.add(obj);
		else
			objects.add(obj);
	}

	public AMFData getObject(int index) {
		List<AMFData> list = isAMF0() ? amf0Objects : objects;
		// Each lookup returns null for an index past the end of its table.
		return index < list.size() ? list.get(index) : null;
	}

	public void addString(String str) {
		strings.add(str);
	}

	public String getString(int index) {
		return index < strings.size() ? strings.get(index) : null;
	}

	public void addTraits(Traits t) {
		traits.add(t);
	}

	public Traits getTraits(int index) {
		return index < traits.size() ? traits.get(index) : null;
	}
}
