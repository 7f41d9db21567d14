/*
 * Decodes and encodes a descriptor whose data is a run of four-byte entries, each a
 * three-character code in ISO-8859-1 followed by a one-byte audio type.
 */
package com.lanteza.wms.transport.mpeg2;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

// ISO 639 language descriptor (tag 0x0a): language codes with their audio type
public class LanguageDescriptor extends Descriptor
{
	public class LanguageCode
	{
		public String code = null;
		public int audioType = 0;
	}

	/**
	 * Keyed by code in reading order, so an entry repeating a code replaces the earlier audio type
	 * but keeps its position.
	 */
	public Map<String, LanguageCode> codes = new LinkedHashMap<String, LanguageCode>();

	public LanguageDescriptor()
	{
		tag = 0x0a;
	}

	public LanguageDescriptor(ByteBuffer bb)
	{
		super(bb);
	}

	@Override
	public void decodeDescriptorData(ByteBuffer bb)
	{
		// Stops when fewer than 4 bytes remain, so a trailing partial entry is ignored; e.g. 9
		// data bytes give two entries.
		while(bb.remaining() >= 4)
		{
			byte[] code = new byte[3];
			bb.get(code);
			LanguageCode languageCode = new LanguageCode();
			languageCode.code = new String(code, StandardCharsets.ISO_8859_1);
			languageCode.audioType = bb.get() & 0xff;
			codes.put(languageCode.code, languageCode);
		}
	}

	@Override
	public void toBin(ByteBuffer bb)
	{
		bb.put((byte)tag);
		bb.put((byte)(binarySize() - 2));
		for(LanguageCode languageCode : codes.values())
		{
			// Writes the first three bytes of each code, so every code must be at least three
			// characters long.
			bb.put(languageCode.code.getBytes(StandardCharsets.ISO_8859_1), 0, 3);
			bb.put((byte)languageCode.audioType);
		}
	}

	@Override
	public int binarySize()
	{
		// Two header bytes plus four per entry; e.g. two codes give 10, and toBin writes 8 as the
		// length.
		return 2 + 4 * codes.size();
	}
}
