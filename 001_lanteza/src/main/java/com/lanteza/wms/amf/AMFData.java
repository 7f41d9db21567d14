/*
 * Base of the AMF value model. It holds the AMF0 and AMF3 type markers, the read and write
 * contract each value type implements, and the one dispatcher that turns a type marker into a
 * value. Reading and writing go through a context that carries the current encoding and the
 * reference tables. The convenience overloads each build a fresh context, so references do not
 * span two separate calls. Nested values are read by recursive calls to deserializeInnerObject
 * from the value classes' own deserialize methods, all sharing one context per read.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

public abstract class AMFData {
	// AMF0 type markers, also used as the types of the values
	public static final int DATA_TYPE_NUMBER = 0x00;
	public static final int DATA_TYPE_BOOLEAN = 0x01;
	public static final int DATA_TYPE_STRING = 0x02;
	public static final int DATA_TYPE_OBJECT = 0x03;
	public static final int DATA_TYPE_MOVIECLIP = 0x04;
	public static final int DATA_TYPE_NULL = 0x05;
	public static final int DATA_TYPE_UNDEFINED = 0x06;
	public static final int DATA_TYPE_REFERENCE = 0x07;
	public static final int DATA_TYPE_MIXED_ARRAY = 0x08;
	public static final int DATA_TYPE_OBJECT_END = 0x09;
	public static final int DATA_TYPE_ARRAY = 0x0A;
	public static final int DATA_TYPE_DATE = 0x0B;
	public static final int DATA_TYPE_LONG_STRING = 0x0C;
	public static final int DATA_TYPE_UNSUPPORTED = 0x0D;
	public static final int DATA_TYPE_XML = 0x0F;
	public static final int DATA_TYPE_CLASS = 0x10;
	public static final int DATA_TYPE_AMF3 = 0x11;
	// AMF3 only: byte array (AMF3 marker 0x0C)
	public static final int DATA_TYPE_AMF3_BYTEARRAY = 0x2C;

	// AMF3 type markers
	public static final int AMF3_TYPE_UNDEFINED = 0x00;
	public static final int AMF3_TYPE_NULL = 0x01;
	public static final int AMF3_TYPE_FALSE = 0x02;
	public static final int AMF3_TYPE_TRUE = 0x03;
	public static final int AMF3_TYPE_INTEGER = 0x04;
	public static final int AMF3_TYPE_DOUBLE = 0x05;
	public static final int AMF3_TYPE_STRING = 0x06;
	public static final int AMF3_TYPE_XMLDOC = 0x07;
	public static final int AMF3_TYPE_DATE = 0x08;
	public static final int AMF3_TYPE_ARRAY = 0x09;
	public static final int AMF3_TYPE_OBJECT = 0x0A;
	public static final int AMF3_TYPE_XML = 0x0B;
	public static final int AMF3_TYPE_BYTEARRAY = 0x0C;

	public static final int ENCODING_AMF0 = 0;
	public static final int ENCODING_AMF3 = 3;

	/**
	 * Each subclass constructor sets this, and AMFDataItem also overwrites it on read; the
	 * serializers switch on it to choose the wire form.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public int getType() {
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize context);

	public abstract void deserialize(ByteBuffer input, AMFDataContextDeserialize context);

	public void deserialize(ByteBuffer input) {
		deserialize(input, createContextDeserialize());
	}

	public void serialize(DataOutputStream out) {
		serialize(out, createContextSerialize(ENCODING_AMF0));
	}

	public void serialize(DataOutputStream out, int encoding) {
		serialize(out, createContextSerialize(encoding));
	}

	public byte[] serialize() {
		return serialize(createContextSerialize(ENCODING_AMF0));
	}

	public byte[] serialize(int encoding) {
		return serialize(createContextSerialize(encoding));
	}

	public byte[] serialize(AMFDataContextSerialize context) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bytes), context);
		return bytes.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int encoding) {
		return new AMFDataContextSerialize(encoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize() {
		return new AMFDataContextDeserialize();
	}

	// values that AMF0 can't carry: the writer switches to AMF3 before them
	protected static boolean triggerAMF3Switch(AMFData obj) {
		return obj != null && obj.getType() == DATA_TYPE_AMF3_BYTEARRAY;
	}

	// reads one value, its type marker first, in the context's encoding
	public static AMFData deserializeInnerObject(ByteBuffer input, AMFDataContextDeserialize context) {
		// The marker is read unsigned, and its meaning depends on whether the context is currently
		// in AMF0 or AMF3.
		int marker = input.get() & 0xFF;
		if (context.isAMF0()) {
			switch (marker) {
			case DATA_TYPE_NUMBER:
				return new AMFDataItem(input.getDouble());
			case DATA_TYPE_BOOLEAN:
				return new AMFDataItem(input.get() != 0);
			case DATA_TYPE_STRING:
				// A short string has a 2-byte unsigned length, so it holds at most 65535 bytes;
				// the long string case uses a 4-byte length.
				return new AMFDataItem(readUTF8(input, BufferUtils.getUnsignedShort(input)));
			case DATA_TYPE_OBJECT:
				return new AMFDataObj(input, context);
			case DATA_TYPE_NULL:
				return new AMFDataItem();
			case DATA_TYPE_UNDEFINED:
			case DATA_TYPE_UNSUPPORTED:
				return AMFDataItem.createUndefined();
			case DATA_TYPE_REFERENCE:
				// AMF0 references index the context's AMF0 object table, which containers fill as
				// they start reading; an index past its end gives null.
				return context.getObject(BufferUtils.getUnsignedShort(input));
			case DATA_TYPE_MIXED_ARRAY:
				return new AMFDataMixedArray(input, context);
			case DATA_TYPE_ARRAY:
				return new AMFDataArray(input, context);
			case DATA_TYPE_DATE: {
				// The date is a double of milliseconds since the epoch, truncated to long.
				Date date = new Date((long) input.getDouble());
				// time zone, not used
				input.getShort();
				return new AMFDataItem(date);
			}
			case DATA_TYPE_LONG_STRING:
				return new AMFDataItem(readUTF8(input, input.getInt()));
			case DATA_TYPE_XML:
				return AMFDataItem.createXML(readUTF8(input, input.getInt()));
			// A typed object is a class name as a short string, followed by the same member list
			// as a plain object.
			case DATA_TYPE_CLASS: {
				String className = readUTF8(input, BufferUtils.getUnsignedShort(input));
				AMFDataObj obj = new AMFDataObj(input, context);
				obj.setClassName(className);
				return obj;
			}
			case DATA_TYPE_AMF3: {
				// Entering AMF3 clears the AMF3 reference tables. Exactly one value is read in
				// AMF3, then the context returns to AMF0, so one AMF0 stream can carry several
				// switched values.
				context.setObjectEncoding(ENCODING_AMF3);
				AMFData obj = deserializeInnerObject(input, context);
				context.setObjectEncoding(ENCODING_AMF0);
				return obj;
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMF0 marker not handled: " + marker);
				return null;
			}
		}

		switch (marker) {
		case AMF3_TYPE_UNDEFINED:
			return AMFDataItem.createUndefined();
		case AMF3_TYPE_NULL:
			return new AMFDataItem();
		case AMF3_TYPE_FALSE:
			return new AMFDataItem(false);
		case AMF3_TYPE_TRUE:
			return new AMFDataItem(true);
		case AMF3_TYPE_INTEGER: {
			int value = AMF3Utils.deserializeInt(input);
			// The U29 is unsigned, and bit 28 is the sign of a 29-bit two's complement value.
			// Example: 0x1FFFFFFF has bit 28 set and becomes 0x1FFFFFFF - 0x20000000 = -1.
			if ((value & 0x10000000) != 0)
				value -= 0x20000000;
			return new AMFDataItem(value);
		}
		case AMF3_TYPE_DOUBLE:
			return new AMFDataItem(input.getDouble());
		case AMF3_TYPE_STRING:
			return new AMFDataItem(AMF3Utils.deserializeString(input, context));
		case AMF3_TYPE_XMLDOC:
		case AMF3_TYPE_XML:
		case AMF3_TYPE_DATE: {
			int header = AMF3Utils.deserializeInt(input);
			// A low bit of 0 refers to an object read earlier in AMF3. Otherwise a date reads a
			// double of milliseconds and XML uses header >> 1 as its byte length; either is
			// registered so later references find it.
			if ((header & 0x01) == 0)
				return context.getObject(header >> 1);
			AMFDataItem item = null;
			if (marker == AMF3_TYPE_DATE)
				item = new AMFDataItem(new Date((long) input.getDouble()));
			else
				item = AMFDataItem.createXML(readUTF8(input, header >> 1));
			context.addObject(item);
			return item;
		}
		case AMF3_TYPE_ARRAY:
		case AMF3_TYPE_OBJECT:
		case AMF3_TYPE_BYTEARRAY: {
			int header = AMF3Utils.deserializeInt(input);
			if ((header & 0x01) == 0)
				return context.getObject(header >> 1);
			// The header is already consumed here, so the context hands it over, and the
			// constructors below take it from there instead of reading it again.
			context.setIntData(header);
			if (marker == AMF3_TYPE_OBJECT)
				return new AMFDataObj(input, context);
			if (marker == AMF3_TYPE_BYTEARRAY)
				return new AMFDataByteArray(input, context);
			// an array without named members (empty name first) is a plain array
			if ((input.get(input.position()) & 0xFF) == 0x01)
				return new AMFDataArray(input, context);
			return new AMFDataMixedArray(input, context);
		}
		default:
			WMSLoggerFactory.getLogger(AMFData.class).error("AMF3 marker not handled: " + marker);
			return null;
		}
	}

	protected static String readUTF8(ByteBuffer input, int len) {
		// A length larger than the remaining bytes fails before any array is allocated.
		if (len > input.remaining())
			throw new java.nio.BufferUnderflowException();
		byte[] buf = new byte[len];
		input.get(buf);
		return new String(buf, java.nio.charset.StandardCharsets.UTF_8);
	}

	// AMF0 string: short or long string by length
	protected static void writeUTF8(DataOutputStream out, String str, boolean withMarker) throws java.io.IOException {
		byte[] buf = str.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		// The UTF-8 byte length, not the character count, picks the form. Example: 70000 bytes
		// give marker 0x0C and a 4-byte length, while 5 bytes give 0x02 and a 2-byte length.
		// Without the marker only the length and bytes are written, as for member names.
		if (buf.length > 0xFFFF) {
			if (withMarker)
				out.write(DATA_TYPE_LONG_STRING);
			out.writeInt(buf.length);
		}
		else {
			if (withMarker)
				out.write(DATA_TYPE_STRING);
			out.writeShort(buf.length);
		}
		out.write(buf);
	}
}
