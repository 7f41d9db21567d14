/*
 * Raw byte array value, which exists only in AMF3. It is read as a U29 length header and that many
 * bytes. When the surrounding stream is AMF0, it is written behind a switch into AMF3.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

// AMF3 byte array; in an AMF0 stream it is written behind the AMF3 switch marker
public class AMFDataByteArray extends AMFData {
	private byte[] data = new byte[0];

	public AMFDataByteArray() {
		type = DATA_TYPE_AMF3_BYTEARRAY;
	}

	public AMFDataByteArray(byte[] data) {
		type = DATA_TYPE_AMF3_BYTEARRAY;
		this.data = data;
	}

	public AMFDataByteArray(ByteBuffer buf, AMFDataContextDeserialize context) {
		type = DATA_TYPE_AMF3_BYTEARRAY;
		deserialize(buf, context);
	}

	@Override
	public Object getValue() {
		return data;
	}

	@Override
	public void deserialize(ByteBuffer input, AMFDataContextDeserialize context) {
		// The length is header >> 1. The array registers itself before its bytes are read, and a
		// length past the remaining bytes throws BufferUnderflowException.
		int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(input);
		context.addObject(this);
		int length = header >> 1;
		if (length > input.remaining())
			throw new BufferUnderflowException();
		data = new byte[length];
		input.get(data);
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context) {
		try {
			// Entering AMF3 from AMF0 clears the context's AMF3 tables. The encoding is put back
			// after the value, so following siblings are written in AMF0.
			boolean switched = context.isAMF0();
			if (switched) {
				out.write(DATA_TYPE_AMF3);
				context.setObjectEncoding(ENCODING_AMF3);
			}
			out.write(AMF3_TYPE_BYTEARRAY);
			int refId = context.getObjectReference(this);
			if (refId >= 0)
				AMF3Utils.serializeInt(out, refId << 1);
			else {
				// Example: 5 bytes give a header of (5 << 1) | 1 = 11.
				AMF3Utils.serializeInt(out, (data.length << 1) | 0x01);
				out.write(data);
			}
			if (switched)
				context.setObjectEncoding(ENCODING_AMF0);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("serialize", ex);
		}
	}

	@Override
	public String toString() {
		return "[" + data.length + " bytes]";
	}
}
