/*
 * Keyed object value: a map of members plus a list that keeps insertion order, which is also the
 * order they are written in. It reads AMF0 objects as name/value pairs closed by an empty name and
 * an end marker. It reads AMF3 objects through their traits (sealed names, dynamic flag) followed
 * by the values, and writes every inline AMF3 object as dynamic with no sealed members. The typed
 * getters unwrap scalar members and fall back to 0, false or null when a member is missing or not
 * a scalar.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AMFDataObj extends AMFData implements IAMFDataObj {
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	/**
	 * Holds the keys in insertion order; members and order must change together, as put and remove
	 * do.
	 */
	protected List<String> order = new ArrayList<String>();
	protected String className = null;

	public AMFDataObj() {
		type = DATA_TYPE_OBJECT;
	}

	/**
	 * The bytes must start at the first member name, after the object marker, and are read as AMF0
	 * with a fresh context.
	 */
	public AMFDataObj(byte[] buf) {
		type = DATA_TYPE_OBJECT;
		deserialize(ByteBuffer.wrap(buf));
	}

	public AMFDataObj(byte[] buf, int pos, int len) {
		type = DATA_TYPE_OBJECT;
		deserialize(ByteBuffer.wrap(buf, pos, len));
	}

	public AMFDataObj(ByteBuffer buf) {
		type = DATA_TYPE_OBJECT;
		deserialize(buf);
	}

	public AMFDataObj(ByteBuffer buf, AMFDataContextDeserialize context) {
		type = DATA_TYPE_OBJECT;
		deserialize(buf, context);
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void put(String key, AMFData data) {
		// Replacing an existing key keeps its original position in the order.
		if (!members.containsKey(key))
			order.add(key);
		members.put(key, data);
	}

	public void put(String key, String data) {
		put(key, new AMFDataItem(data));
	}

	public void put(String key, double data) {
		put(key, new AMFDataItem(data));
	}

	public void put(String key, int data) {
		put(key, new AMFDataItem(data));
	}

	public void put(String key, long data) {
		put(key, new AMFDataItem(data));
	}

	public void put(String key, boolean data) {
		put(key, new AMFDataItem(data));
	}

	public void put(String key, Date data) {
		put(key, new AMFDataItem(data));
	}

	public AMFData get(String key) {
		return members.get(key);
	}

	public AMFData remove(String key) {
		order.remove(key);
		return members.remove(key);
	}

	public boolean containsKey(String key) {
		return members.containsKey(key);
	}

	public int size() {
		return order.size();
	}

	public List<String> getKeys() {
		// Returns a copy, so the caller can change it without touching the object.
		return new ArrayList<String>(order);
	}

	public String getKey(int index) {
		return index < order.size() ? order.get(index) : null;
	}

	// the member at the position
	public AMFData get(int index) {
		String key = getKey(index);
		return key == null ? null : members.get(key);
	}

	private AMFDataItem getItem(String key) {
		AMFData data = members.get(key);
		return data instanceof AMFDataItem ? (AMFDataItem) data : null;
	}

	public String getString(String key) {
		// A number member reads back through Double's text form, so one set from 5 gives "5.0".
		AMFDataItem item = getItem(key);
		return item != null ? item.toString() : null;
	}

	public int getInt(String key) {
		AMFDataItem item = getItem(key);
		return item != null ? item.intValue() : 0;
	}

	public long getLong(String key) {
		AMFDataItem item = getItem(key);
		return item != null ? item.longValue() : 0;
	}

	public double getDouble(String key) {
		AMFDataItem item = getItem(key);
		return item != null ? item.doubleValue() : 0;
	}

	public boolean getBoolean(String key) {
		AMFDataItem item = getItem(key);
		return item != null ? item.booleanValue() : false;
	}

	public Date getDate(String key) {
		AMFDataItem item = getItem(key);
		// Only a member of date type is returned; a number is not converted to a date.
		return item != null && item.getType() == DATA_TYPE_DATE ? (Date) item.getValue() : null;
	}

	public AMFDataObj getObject(String key) {
		AMFData data = members.get(key);
		return data instanceof AMFDataObj ? (AMFDataObj) data : null;
	}

	@Override
	public Object getValue() {
		return members;
	}

	// after a zero length name: the object end marker closes the object
	protected boolean isObjEnd(ByteBuffer input, AMFDataContextDeserialize context) {
		// Peeks at the next byte and consumes it only when it is the end marker; otherwise the
		// zero length name stands as an empty key.
		if ((input.get(input.position()) & 0xFF) == DATA_TYPE_OBJECT_END) {
			input.get();
			return true;
		}
		return false;
	}

	@Override
	public void deserialize(ByteBuffer input) {
		deserialize(input, AMFData.createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer input, AMFDataContextDeserialize context) {
		try {
			if (context.isAMF0()) {
				context.addObject(this);
				// Three bytes is the shortest possible tail, a 2-byte empty name plus the end
				// marker; with fewer left, the loop ends without one.
				while (input.remaining() >= 3) {
					int len = BufferUtils.getUnsignedShort(input);
					if (len == 0 && isObjEnd(input, context))
						return;
					String key = readUTF8(input, len);
					AMFData obj = AMFData.deserializeInnerObject(input, context);
					// Values the dispatcher could not read come back as null and are skipped.
					if (obj != null)
						put(key, obj);
				}
				return;
			}

			int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(input);
			AMFDataContextDeserialize.Traits traits = null;
			// Bit 1 clear means the traits are a reference, with header >> 2 indexing traits read
			// earlier. Otherwise bit 2 marks externalizable, bit 3 dynamic, and header >> 4 counts
			// the sealed names. Example: 0x0B is inline and dynamic, not externalizable, with no
			// sealed names, which is the form serialize writes.
			if ((header & 0x02) == 0) {
				traits = context.getTraits(header >> 2);
			}
			else {
				traits = new AMFDataContextDeserialize.Traits();
				traits.externalizable = (header & 0x04) != 0;
				traits.dynamic = (header & 0x08) != 0;
				int count = header >> 4;
				traits.className = AMF3Utils.deserializeString(input, context);
				for (int i = 0; i < count; i++)
					traits.names.add(AMF3Utils.deserializeString(input, context));
				context.addTraits(traits);
			}
			// The object is registered after its traits but before its member values, so members
			// can refer back to it.
			context.addObject(this);
			if (traits.className != null && traits.className.length() > 0)
				className = traits.className;
			// An externalizable body has a layout defined by its class, so it is not read.
			if (traits.externalizable) {
				WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMF3 externalizable object not readable: " + className);
				return;
			}
			// Sealed values follow in the order of the traits' names.
			for (String name : traits.names) {
				AMFData obj = AMFData.deserializeInnerObject(input, context);
				if (obj != null)
					put(name, obj);
			}
			if (traits.dynamic) {
				while (true) {
					String name = AMF3Utils.deserializeString(input, context);
					if (name.length() == 0)
						break;
					AMFData obj = AMFData.deserializeInnerObject(input, context);
					if (obj != null)
						put(name, obj);
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("deserialize", ex);
		}
	}

	@Override
	public void serialize(DataOutputStream out) {
		serialize(out, AMFData.createContextSerialize(ENCODING_AMF0));
	}

	@Override
	public void serialize(DataOutputStream out, int encoding) {
		serialize(out, AMFData.createContextSerialize(encoding));
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context) {
		try {
			if (context.isAMF0()) {
				// A class name selects the typed object marker, and the name is written as a short
				// string without a marker.
				if (className != null) {
					out.write(DATA_TYPE_CLASS);
					writeUTF8(out, className, false);
				}
				else
					out.write(DATA_TYPE_OBJECT);
				for (String key : order) {
					writeUTF8(out, key, false);
					members.get(key).serialize(out, context);
				}
				// An empty name followed by the end marker closes the object.
				out.writeShort(0);
				out.write(DATA_TYPE_OBJECT_END);
				return;
			}

			out.write(AMF3_TYPE_OBJECT);
			int refId = context.getObjectReference(this);
			if (refId >= 0) {
				AMF3Utils.serializeInt(out, refId << 1);
				return;
			}
			// inline traits of a dynamic object without sealed members
			AMF3Utils.serializeInt(out, 0x0B);
			// An empty class name marks an anonymous object. Keys go through the string table, so
			// repeated keys become references.
			context.writeString(out, className == null ? "" : className);
			for (String key : order) {
				context.writeString(out, key);
				members.get(key).serialize(out, context);
			}
			// The empty name ends the dynamic members.
			AMF3Utils.serializeZeroLengthString(out);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("serialize", ex);
		}
	}

	@Override
	public String toString() {
		// Prints members in insertion order, for example {a: 1.0, b: x}.
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		int idx = 0;
		for (String key : order) {
			if (idx++ > 0)
				sb.append(", ");
			sb.append(key + ": " + members.get(key));
		}
		sb.append("}");
		return sb.toString();
	}
}
