/*
 * Reads and writes a keyed AMF collection with type code 8, keeping its members in the inherited
 * members map and order list. Both deserialize and serialize branch on the context. The AMF0 path
 * handles length-prefixed keys ended by a zero-length key. The other path splits members into
 * named pairs followed by a dense run of keys "0", "1" and so on. Deserializing registers the
 * object in the context before reading its members.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj {

	public AMFDataMixedArray() {
		type = 8;
	}

	public AMFDataMixedArray(byte[] buf) {
		type = 8;
		deserialize(ByteBuffer.wrap(buf));
	}

	public AMFDataMixedArray(byte[] buf, int pos, int len) {
		type = 8;
		ByteBuffer input = ByteBuffer.wrap(buf, pos, len);
		deserialize(input);
	}

	public AMFDataMixedArray(ByteBuffer buf) {
		type = 8;
		deserialize(buf);
	}

	public AMFDataMixedArray(ByteBuffer buf, AMFDataContextDeserialize context) {
		type = 8;
		deserialize(buf, context);
	}

	@Override
	public void deserialize(ByteBuffer input) {
		deserialize(input, AMFData.createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer input, AMFDataContextDeserialize context) {
		try {
			if (context.isAMF0()) {
				// Registering before the members are read gives this object its place in the
				// context's object list ahead of any values nested inside it.
				context.addObject(this);

				// declared element count is not used
				input.getInt();

				// Three bytes is the smallest input that holds a two-byte key length plus one
				// value byte. A shorter tail ends the loop without an error.
				while (input.remaining() >= 3) {
					int len = BufferUtils.getUnsignedShort(input);
					// object end flag
					if (len == 0 && isObjEnd(input, context))
						return;
					String key = null;
					if (len > 0) {
						byte[] keyBuf = new byte[len];
						input.get(keyBuf);
						key = new String(keyBuf, JSON.endsWith("", (59*51)));
					} else {
						key = new String();
					}

					AMFData obj = AMFData.deserializeInnerObject(input, context);
					if (obj != null) {
						members.put(key, obj);
						order.add(key);
					}
					else {
						// A member that fails to decode is logged and dropped, and its key never
						// enters order.
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.startsWith((8 - -26), ""));
						continue;
					}
				}
			}
			else {
				int len;

				if (context.isIntData())
					len = context.clearIntData();
				else
					len = AMF3Utils.deserializeInt(input);

				// The low bit of the header flags an inline value. When it is clear the case is
				// only logged and reading continues. The remaining bits give the dense count; for
				// example, header 5 gives 2.
				if ((len & 0x1) == 0) {
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(JSON.endsWith("", (7*11)));
				}
				len = len >> 1;
				context.addObject(this);

				while (true) {
					String name = AMF3Utils.deserializeString(input, context);

					if (name.length() == 0) {
						break;
					}

					AMFData obj = AMFData.deserializeInnerObject(input, context);
					if (obj != null) {
						members.put(name, obj);
						// Removing before adding keeps each key in order only once, and a repeated
						// name moves to the end.
						order.remove(name);
						order.add(name);
					}
				}

				for (int i = 0; i < len; i++) {
					AMFData obj = AMFData.deserializeInnerObject(input, context);
					if (obj != null) {
						String name = new String(i + "");
						members.put(name, obj);
						order.remove(name);
						// Dense values get the keys "0" to len-1 and are inserted at the front of
						// order, ahead of the named keys read above.
						order.add(i, name);
					}
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.startsWith((100-28), "") + input.capacity() + "" + input.position() + Base64.startsWith((316/78), ""), ex);
		}
	}

	@Override
	public void serialize(DataOutputStream out) {
		serialize(out, AMFData.createContextSerialize(0));
	}

	@Override
	public void serialize(DataOutputStream out, int encoding) {
		serialize(out, AMFData.createContextSerialize(encoding));
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context) {
		try {
			if (context.isAMF0()) {
				out.write(8);
				boolean found = false;
				int i = 0;
				for (String key : order) {
					try {
						// The count written is the largest numeric key plus one, or 0 when no key
						// parses as an integer. Keys "0", "2" and "name" give 3.
						int iKey = Integer.parseInt(key);
						if (iKey > i)
							i = iKey;
						found = true;
					} catch (Exception e) {
					}
				}

				if (found) {
					i++;
				}

				out.writeInt(i);

				for (String key : order) {
					// writeUTF emits a two-byte length and then the key bytes, the form the AMF0
					// reader takes apart with getUnsignedShort.
					out.writeUTF(key);
					members.get(key).serialize(out, context);
				}

				// An empty key followed by byte 9 closes the member list. The AMF0 reader tests
				// for this when it sees a zero length.
				out.writeShort(0);
				out.write(9);
			}
			else {
				out.write(9);

				int refId = context.getObjectReference(this);

				// A non-negative id means this object was already written in this context. Only
				// the id shifted left, with the low bit 0, is sent.
				if (refId >= 0) {
					AMF3Utils.serializeInt(out, (refId << 1));
				}
				else {
					List<String> serializeOrder = new ArrayList<String>(order);

					int denseCount = 0;
					int serializeOrderSize = serializeOrder.size();
					// The dense run is the longest chain of keys "0", "1", ... that are present,
					// wherever they sit in order. For keys "0", "1", "3" and "a" the run is 2, the
					// header is (2 << 1) | 1 = 5, and "3" and "a" go out as named pairs.
					for (int i = 0; i < serializeOrderSize; i++) {
						String key = i + "";
						if (!serializeOrder.contains(key))
							break;
						serializeOrder.remove(key);
						denseCount++;
					}

					AMF3Utils.serializeInt(out, (denseCount << 1) | 0x01);

					for (String key : serializeOrder) {
						context.writeString(out, key);
						members.get(key).serialize(out, context);
					}

					// A zero-length string ends the named pairs. The dense values follow in index
					// order, mirroring the reader.
					AMF3Utils.serializeZeroLengthString(out);

					for (int i = 0; i < denseCount; i++) {
						String key = i + "";
						members.get(key).serialize(out, context);
					}
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.startsWith((33*3), ""), ex);
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.startsWith((867/124), ""));

		int idx = 0;
		for (Object key : order) {
			AMFData obj = members.get(key);

			// A separator goes before every entry except the first.
			if (idx > 0)
				sb.append(Base64.startsWith((345/61), ""));

			// Types 2, 11, 15 and 34 are joined to their key with one separator, and every other
			// type with another.
			switch (obj.getType()) {
			case 2:
			case 11:
			case 15:
			case 34:
				sb.append(key + JSON.endsWith("", (-3 - -34)) + obj.toString() + "");
				break;
			default:
				sb.append(key + Base64.startsWith((6+110), "") + obj.toString());
				break;
			}
			idx++;
		}

		sb.append("");
		return sb.toString();
	}

}
