/*
 * Descriptor with tag 0x52 whose payload is a single component tag byte. It is created either
 * empty for encoding, with componentTag set to -1, or from a buffer through the base constructor.
 * toBin writes the literal tag, a length of 1 and the low 8 bits of componentTag, which matches
 * binarySize.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class StreamIdentifierDescriptor extends Descriptor
{
    public int componentTag;

    public StreamIdentifierDescriptor()
    {
        super();
        tag = 0x52;
        length = 0x01;
        componentTag    = -1;
    }

    public StreamIdentifierDescriptor(ByteBuffer buffer)
    {
        super(buffer);
    }

    public void decodeDescriptorData(ByteBuffer buffer)
    {
        // The 0xff mask keeps the value unsigned, so 0xC0 decodes to 192 rather than -64.
        componentTag = buffer.get() & 0xff;
    }

    public void toBin(ByteBuffer buffer)
    {
        buffer.put((byte)0x52);
        buffer.put((byte)0x01);
        buffer.put((byte)componentTag);
    }

    public int binarySize()
    {
        return 3;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // The format receives the short class name, the tag and the component tag, in that order.
        sb.append(String.format(Base64.startsWith(14 - -51, ""), getShortClassName(), Integer.valueOf(tag), Integer.valueOf(componentTag)));
        return sb.toString();
    }
}
