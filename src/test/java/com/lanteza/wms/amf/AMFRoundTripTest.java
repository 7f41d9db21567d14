package com.lanteza.wms.amf;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AMFRoundTripTest
{
	@Test
	void amf0ValuesRoundTripThroughDataList()
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("code", "NetStream.Play.Start");
		obj.put("level", 2.5);
		AMFDataObj inner = new AMFDataObj();
		inner.put("ok", true);
		obj.put("inner", inner);

		AMFDataArray array = new AMFDataArray();
		array.add("a");
		array.add(7);
		array.add(new AMFDataItem());

		AMFDataList list = new AMFDataList();
		list.add("onStatus");
		list.add(3.0);
		list.add(-1234567);
		list.add(true);
		list.add(false);
		list.add(new AMFDataItem());
		list.add(obj);
		list.add(array);
		list.add(new AMFDataByteArray(new byte[] {1, 2, 3}));

		// byte arrays switch the writer to AMF3 (avmplus marker), as MediaStream asks for
		AMFDataContextSerialize context = AMFData.createContextSerialize(AMFData.ENCODING_AMF0);
		context.setTargetEncoding(AMFData.ENCODING_AMF3);
		AMFDataList back = new AMFDataList(list.serialize(context, null));

		assertEquals(list.size(), back.size());
		assertEquals("onStatus", back.getString(0));
		assertEquals(3.0, back.getDouble(1));
		assertEquals(-1234567, back.getInt(2));
		assertTrue(back.getBoolean(3));
		assertFalse(back.getBoolean(4));
		assertEquals(AMFData.DATA_TYPE_NULL, back.getType(5));

		AMFDataObj objBack = back.getObject(6);
		assertEquals(obj.getKeys(), objBack.getKeys());
		assertEquals("NetStream.Play.Start", objBack.getString("code"));
		assertEquals(2.5, objBack.getDouble("level"));
		assertTrue(objBack.getObject("inner").getBoolean("ok"));

		AMFDataArray arrayBack = (AMFDataArray) back.get(7);
		assertEquals(3, arrayBack.size());
		assertEquals("a", arrayBack.get(0).getValue());
		assertEquals(7.0, arrayBack.get(1).getValue());
		assertEquals(AMFData.DATA_TYPE_NULL, arrayBack.get(2).getType());

		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) back.get(8).getValue());
	}

	@Test
	void amf0WireFormat()
	{
		AMFDataList list = new AMFDataList();
		list.add("a");
		list.add(1.0);
		list.add(true);
		list.add(new AMFDataItem());
		AMFDataObj obj = new AMFDataObj();
		obj.put("b", false);
		list.add(obj);

		byte[] expected = {
			0x02, 0x00, 0x01, 'a',
			0x00, 0x3F, (byte) 0xF0, 0, 0, 0, 0, 0, 0,
			0x01, 0x01,
			0x05,
			0x03, 0x00, 0x01, 'b', 0x01, 0x00, 0x00, 0x00, 0x09};
		assertArrayEquals(expected, list.serialize());
	}

	@Test
	void mixedArrayRoundTripsAsAmf3Value()
	{
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("0", "first");
		mixed.put("1", 2.0);
		mixed.put("duration", 12.5);
		mixed.put("title", "title");

		AMFDataList list = new AMFDataList();
		list.add(mixed);
		// an AMF3 value behind the avmplus marker
		byte[] bytes = list.serialize(AMFData.createContextSerialize(AMFData.ENCODING_AMF3), new byte[] {0x11});

		AMFDataList back = new AMFDataList(bytes);
		assertEquals(1, back.size());
		AMFDataMixedArray mixedBack = (AMFDataMixedArray) back.get(0);
		assertEquals("first", mixedBack.getString("0"));
		assertEquals(2.0, mixedBack.getDouble("1"));
		assertEquals(12.5, mixedBack.getDouble("duration"));
		assertEquals("title", mixedBack.getString("title"));
		assertEquals(4, mixedBack.size());
	}
}
