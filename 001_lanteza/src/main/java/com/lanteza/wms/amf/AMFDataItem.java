/*
 * Scalar AMF value: a number, boolean, string, date, XML text, null or undefined. The type field
 * chooses how the held object is written, and int, long and double are all kept as one Double. The
 * typed getters convert between kinds leniently instead of failing. Reading goes through the
 * shared dispatcher and copies the result's type and value in, while writing picks the AMF0 or
 * AMF3 form from the context.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

public class AMFDataItem extends AMFData {
	private Object value = null;

	public AMFDataItem() {
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value) {
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
		this.value = value;
	}

	public AMFDataItem(double value) {
		type = DATA_TYPE_NUMBER;
		this.value = new Double(value);
	}

	public AMFDataItem(int value) {
		this((double) value);
	}

	public AMFDataItem(long value) {
		// The long is widened to double, so one above 2^53 keeps only the nearest double.
		this((double) value);
	}

	public AMFDataItem(boolean value) {
		type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value) {
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_DATE;
		this.value = value;
	}

	static AMFDataItem createUndefined() {
		AMFDataItem item = new AMFDataItem();
		item.type = DATA_TYPE_UNDEFINED;
		return item;
	}

	static AMFDataItem createXML(String xml) {
		AMFDataItem item = new AMFDataItem(xml);
		item.type = DATA_TYPE_XML;
		return item;
	}

	@Override
	public Object getValue() {
		return value;
	}

	/**
	 * A Boolean gives 1 or 0, and a Date gives its milliseconds. A String is parsed after
	 * trimming, so "  12.5 " gives 12.5, while an unparsable string or null gives 0.
	 */
	public double doubleValue() {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date) value).getTime();
		if (value instanceof String) {
			try {
				return Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}

	public long longValue() {
		// A string is tried as an exact long first; if that fails it goes through doubleValue and
		// is truncated, so "12.7" gives 12.
		if (value instanceof String) {
			try {
				return Long.parseLong(((String) value).trim());
			} catch (NumberFormatException e) {
			}
		}
		return (long) doubleValue();
	}

	public int intValue() {
		return (int) longValue();
	}

	/**
	 * The narrower getters cast longValue, so they wrap around: 300 gives a byteValue of 44.
	 */
	public short shortValue() {
		return (short) longValue();
	}

	public byte byteValue() {
		return (byte) longValue();
	}

	public float floatValue() {
		return (float) doubleValue();
	}

	public boolean booleanValue() {
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		// Strings go through Boolean.parseBoolean, so only "true" in any case is true and "1" is
		// false; numbers are true when non-zero.
		if (value instanceof String)
			return Boolean.parseBoolean(((String) value).trim());
		return doubleValue() != 0;
	}

	// reads the value behind its type marker
	@Override
	public void deserialize(ByteBuffer input, AMFDataContextDeserialize context) {
		AMFData data = AMFData.deserializeInnerObject(input, context);
		// Only a scalar result is copied in; for an object or array this item keeps its previous
		// type and value.
		if (data instanceof AMFDataItem) {
			type = data.getType();
			value = data.getValue();
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context) {
		try {
			if (context.isAMF0()) {
				switch (type) {
				case DATA_TYPE_NUMBER:
					out.write(DATA_TYPE_NUMBER);
					out.writeDouble(doubleValue());
					break;
				case DATA_TYPE_BOOLEAN:
					out.write(DATA_TYPE_BOOLEAN);
					out.write(booleanValue() ? 1 : 0);
					break;
				case DATA_TYPE_STRING:
					writeUTF8(out, (String) value, true);
					break;
				case DATA_TYPE_DATE:
					out.write(DATA_TYPE_DATE);
					out.writeDouble(((Date) value).getTime());
					// The time zone offset is written as zero.
					out.writeShort(0);
					break;
				case DATA_TYPE_XML: {
					byte[] buf = ((String) value).getBytes(java.nio.charset.StandardCharsets.UTF_8);
					out.write(DATA_TYPE_XML);
					out.writeInt(buf.length);
					out.write(buf);
					break;
				}
				case DATA_TYPE_UNDEFINED:
					out.write(DATA_TYPE_UNDEFINED);
					break;
				default:
					out.write(DATA_TYPE_NULL);
					break;
				}
				return;
			}

			switch (type) {
			case DATA_TYPE_NUMBER: {
				double d = doubleValue();
				// Integral values from -2^28 to 2^28-1 are written as an AMF3 integer. Negative
				// zero is detected by 1/d being negative and is sent as a double, so its sign
				// survives. Example: 5.0 gives 0x04 0x05, and 2^28 gives marker 0x05 with 8 bytes.
				if (d == Math.rint(d) && d >= -0x10000000 && d <= 0x0FFFFFFF && !(d == 0 && 1 / d < 0)) {
					out.write(AMF3_TYPE_INTEGER);
					AMF3Utils.serializeInt(out, ((int) d) & 0x1FFFFFFF);
				}
				else {
					out.write(AMF3_TYPE_DOUBLE);
					out.writeDouble(d);
				}
				break;
			}
			case DATA_TYPE_BOOLEAN:
				out.write(booleanValue() ? AMF3_TYPE_TRUE : AMF3_TYPE_FALSE);
				break;
			case DATA_TYPE_STRING:
				out.write(AMF3_TYPE_STRING);
				context.writeString(out, (String) value);
				break;
			case DATA_TYPE_DATE:
			case DATA_TYPE_XML: {
				out.write(type == DATA_TYPE_DATE ? AMF3_TYPE_DATE : AMF3_TYPE_XML);
				// Dates and XML join the AMF3 object table by identity, so the same item written
				// twice is sent as a reference the second time. An inline date header is just
				// 0x01.
				int refId = context.getObjectReference(this);
				if (refId >= 0)
					AMF3Utils.serializeInt(out, refId << 1);
				else if (type == DATA_TYPE_DATE) {
					AMF3Utils.serializeInt(out, 0x01);
					out.writeDouble(((Date) value).getTime());
				}
				else {
					byte[] buf = ((String) value).getBytes(java.nio.charset.StandardCharsets.UTF_8);
					AMF3Utils.serializeInt(out, (buf.length << 1) | 0x01);
					out.write(buf);
				}
				break;
			}
			case DATA_TYPE_UNDEFINED:
				out.write(AMF3_TYPE_UNDEFINED);
				break;
			default:
				out.write(AMF3_TYPE_NULL);
				break;
			}
		} catch (Exception e) {
			// A write error is logged and not rethrown, so the stream may hold part of the value.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("serialize", e);
		}
	}

	@Override
	public String toString() {
		return value == null ? null : value.toString();
	}
}
