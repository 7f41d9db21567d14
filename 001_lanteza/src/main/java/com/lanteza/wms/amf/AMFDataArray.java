/*
 * Dense array value, kept as an ordered list of elements. In AMF0 it is a 4-byte count followed by
 * the elements. In AMF3 it is a U29 count header, then an empty associative part, then the
 * elements.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// strict (dense) array
public class AMFDataArray extends AMFData {
	private List<AMFData> elements = new ArrayList<AMFData>();

	public AMFDataArray() {
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer buf, AMFDataContextDeserialize context) {
		type = DATA_TYPE_ARRAY;
		deserialize(buf, context);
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

	public void add(boolean data) {
		elements.add(new AMFDataItem(data));
	}

	public void add(Date data) {
		elements.add(new AMFDataItem(data));
	}

	/**
	 * An index at or past the end gives null instead of throwing.
	 */
	public AMFData get(int index) {
		return index < elements.size() ? elements.get(index) : null;
	}

	public AMFData remove(int index) {
		return index < elements.size() ? elements.remove(index) : null;
	}

	public int size() {
		return elements.size();
	}

	@Override
	public Object getValue() {
		return elements;
	}

	@Override
	public void deserialize(ByteBuffer input, AMFDataContextDeserialize context) {
		try {
			// The array is registered before its elements are read, so an element that refers back
			// to it finds it at the right table index.
			context.addObject(this);
			int count;
			if (context.isAMF0()) {
				count = input.getInt();
			}
			else {
				// When the dispatcher already read the header, it comes from the context; a direct
				// call reads it here. Only header >> 1 is used, as the element count.
				int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(input);
				count = header >> 1;
				// named members: none in a plain array, read past them
				while (AMF3Utils.deserializeString(input, context).length() > 0)
					AMFData.deserializeInnerObject(input, context);
			}
			for (int i = 0; i < count; i++)
				elements.add(AMFData.deserializeInnerObject(input, context));
		} catch (Exception ex) {
			// A read error is logged, and the elements read so far are kept.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("deserialize", ex);
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context) {
		try {
			if (context.isAMF0()) {
				out.write(DATA_TYPE_ARRAY);
				out.writeInt(elements.size());
			}
			else {
				out.write(AMF3_TYPE_ARRAY);
				// A second write of the same instance in one AMF3 context becomes a reference: the
				// index shifted left, with low bit 0.
				int refId = context.getObjectReference(this);
				if (refId >= 0) {
					AMF3Utils.serializeInt(out, refId << 1);
					return;
				}
				// The inline header is count << 1 with low bit 1, so 3 elements give 7; the empty
				// string that follows ends the associative part.
				AMF3Utils.serializeInt(out, (elements.size() << 1) | 0x01);
				AMF3Utils.serializeZeroLengthString(out);
			}
			for (AMFData obj : elements) {
				// A null element is written as AMF null, so the written count still matches.
				if (obj == null)
					new AMFDataItem().serialize(out, context);
				else
					obj.serialize(out, context);
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("serialize", ex);
		}
	}

	@Override
	public String toString() {
		return elements.toString();
	}
}
