/*
 * Holds an ordered sequence of AMF values and converts it to and from bytes. The constructors set
 * the type code to 10 and, when given bytes, call deserialize, which reads inner values back to
 * back until the buffer is empty. Serialize writes the values back out in list order, optionally
 * after a prefix the caller supplies. The typed add and set overloads wrap primitives, strings and
 * dates in AMFDataItem, and the typed getters unwrap them. Both directions reset the context's
 * object encoding to 0 after every element, so an encoding switch covers only the element that
 * follows it.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AMFDataList extends AMFData {
	/**
	 * Raw list of AMFData. It can hold null if add(AMFData) is passed null, and getType reports
	 * such an element as -1.
	 */
	private List elements = new ArrayList();

	public AMFDataList() {
		type = 10;
	}

	public AMFDataList(byte[] buf) {
		type = 10;
		deserialize(ByteBuffer.wrap(buf));
	}

	public AMFDataList(byte[] buf, int pos, int len) {
		type = 10;
		ByteBuffer input = ByteBuffer.wrap(buf, pos, len);
		deserialize(input);
	}

	public AMFDataList(ByteBuffer buf) {
		type = 10;
		deserialize(buf);
	}

	public AMFDataList(ByteBuffer buf, AMFDataContextDeserialize context) {
		type = 10;
		deserialize(buf, context);
	}

	/**
	 * An index at or past the end returns null instead of throwing. A negative index still reaches
	 * ArrayList and throws.
	 */
	public AMFData remove(int index) {
		if (index < elements.size())
			return (AMFData) elements.remove(index);
		return null;
	}

	public int size() {
		return elements.size();
	}

	public void add(AMFData data) {
		elements.add(data);
	}

	public void add(String data) {
		elements.add(new AMFDataItem(data));
	}

	public void add(double data) {
		elements.add(new AMFDataItem(data));
	}

	public void add(int data) {
		elements.add(new AMFDataItem(data));
	}

	public void add(long data) {
		elements.add(new AMFDataItem(data));
	}

	public void add(Date data) {
		elements.add(new AMFDataItem(data));
	}

	public void add(boolean data) {
		elements.add(new AMFDataItem(data));
	}

	public void add(int index, AMFData data) {
		elements.add(index, data);
	}

	public void add(int index, String data) {
		elements.add(index, new AMFDataItem(data));
	}

	public void add(int index, double data) {
		elements.add(index, new AMFDataItem(data));
	}

	public void add(int index, int data) {
		elements.add(index, new AMFDataItem(data));
	}

	public void add(int index, long data) {
		elements.add(index, new AMFDataItem(data));
	}

	public void add(int index, Date data) {
		elements.add(index, new AMFDataItem(data));
	}

	public void add(int index, boolean data) {
		elements.add(index, new AMFDataItem(data));
	}

	public void set(int index, AMFData data) {
		elements.set(index, data);
	}

	public void set(int index, String data) {
		elements.set(index, new AMFDataItem(data));
	}

	public void set(int index, double data) {
		elements.set(index, new AMFDataItem(data));
	}

	public void set(int index, int data) {
		elements.set(index, new AMFDataItem(data));
	}

	public void set(int index, long data) {
		elements.set(index, new AMFDataItem(data));
	}

	public void set(int index, Date data) {
		elements.set(index, new AMFDataItem(data));
	}

	public void set(int index, boolean data) {
		elements.set(index, new AMFDataItem(data));
	}

	/**
	 * Returns -1 for an index past the end or a null element. It also returns -1 for any
	 * exception, such as a negative index, after logging it.
	 */
	public int getType(int index) {
		try {
			if (index >= elements.size())
				return -1;
			AMFData data = (AMFData) elements.get(index);
			return data == null ? -1 : data.getType();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.endsWith("", (25*3)), ex);
		}
		return -1;
	}

	/**
	 * Out-of-range indexes give null. Indexes past the end are caught by the size check, and
	 * negative ones by the caught IndexOutOfBoundsException, which is logged.
	 */
	public AMFData get(int index) {
		try {
			if (index >= elements.size())
				return null;
			return (AMFData) elements.get(index);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.startsWith((5+42), ""), ex);
		}
		return null;
	}

	public String getString(int index) {
		// A missing element gives null here, and 0 or false in the numeric and boolean getters
		// below. An element that is not an AMFDataItem makes the cast throw ClassCastException,
		// which is not caught.
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.toString() : null;
	}

	public int getInt(int index) {
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.intValue() : 0;
	}

	public long getLong(int index) {
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.longValue() : 0;
	}

	public double getDouble(int index) {
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.doubleValue() : 0;
	}

	public float getFloat(int index) {
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.floatValue() : 0;
	}

	public short getShort(int index) {
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.shortValue() : 0;
	}

	public byte getByte(int index) {
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.byteValue() : 0;
	}

	public boolean getBoolean(int index) {
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.booleanValue() : false;
	}

	public Date getDate(int index) {
		AMFDataItem item = (AMFDataItem) get(index);
		// Only items whose type code is 11 are returned as a Date. Any other item yields null; no
		// conversion is attempted.
		return item != null ? item.getType() == 11 ? (Date) item.getValue() : null : null;
	}

	public AMFDataObj getObject(int index) {
		// The same cast rule applies: an element that is not an AMFDataObj throws
		// ClassCastException.
		return (AMFDataObj) get(index);
	}

	@Override
	public void deserialize(ByteBuffer input) {
		deserialize(input, AMFData.createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer input, AMFDataContextDeserialize context) {
		try {
			// Consumes everything from position to limit, so the input must hold exactly this
			// list's elements.
			while (input.hasRemaining()) {
				AMFData obj = AMFData.deserializeInnerObject(input, context);
				if (obj != null)
					elements.add(obj);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.endsWith("", (108+71)));
				// Resetting after each element means a switch that deserializeInnerObject reads
				// affects only the element it precedes. This matches what serialize writes.
				context.setObjectEncoding(0);
			}
		} catch (Exception ex) {
			// Any exception stops reading. Elements read so far stay in the list, and the position
			// and limit at the failure point are logged.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.endsWith("", (-58-8)) + input.position() + "" + input.limit() + JSON.endsWith("", (23*55)), ex);

			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled()) {
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.endsWith("", (63-39)) + DebugUtils.formatBytes(input.array()) + Base64.startsWith((39+93), ""));
			}
		}
	}

	@Override
	public void serialize(DataOutputStream out) {
		serialize(out, AMFData.createContextSerialize(0), null);
	}

	@Override
	public void serialize(DataOutputStream out, int encoding) {
		serialize(out, AMFData.createContextSerialize(encoding), null);
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context) {
		serialize(out, context, null);
	}

	/**
	 * A null prefix writes nothing before the elements. Stream exceptions are logged, not thrown,
	 * so a failed write leaves partial output.
	 */
	public void serialize(DataOutputStream out, AMFDataContextSerialize context, byte[] prefix) {
		try {
			if (prefix != null)
				out.write(prefix);

			int targetEncoding = context.getTargetEncoding();

			for (AMFData obj : (List<AMFData>) elements) {
				// switch the stream to AMF3 before an element that needs it
				if (context.getObjectEncoding() < targetEncoding && triggerAMF3Switch(obj)) {
					// Because the encoding goes back to 0 after every element, the 17 byte is
					// written again for each element that needs it. For example, two such elements
					// in a row each get their own 17.
					out.write(17);
					context.setObjectEncoding(targetEncoding);
				}
				obj.serialize(out, context);
				context.setObjectEncoding(0);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.endsWith("", (9+88)), e);
		}
	}

	@Override
	public byte[] serialize() {
		return serialize(AMFData.createContextSerialize(0));
	}

	@Override
	public byte[] serialize(int encoding) {
		return serialize(AMFData.createContextSerialize(encoding));
	}

	@Override
	public byte[] serialize(AMFDataContextSerialize context) {
		return serialize(context, null);
	}

	public byte[] serialize(AMFDataContextSerialize context, byte[] prefix) {
		// Builds the bytes in memory through the stream overload. If an error is logged there, the
		// result holds only what was written before it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		serialize(out, context, prefix);

		return bytes.toByteArray();
	}

	@Override
	public Object getValue() {
		// Returns the backing list itself, so changes made through it change this list.
		return elements;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.startsWith((32 - -33), ""));

		Object key = null;
		AMFData obj = null;
		int idx = 0;
		for (AMFData element : (List<AMFData>) elements) {
			obj = element;
			key = idx;

			// Each output line is the zero-based index, a separator that differs for type 3
			// elements, the element's own text and a newline.
			if (obj.getType() == 3)
				sb.append("" + key + JSON.endsWith("", (53*61)) + obj.toString() + "\n");
			else
				sb.append("" + key + JSON.endsWith("", (59-55)) + obj.toString() + "\n");
			idx++;
		}

		return sb.toString();
	}
}
