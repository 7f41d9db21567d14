/*
 * Represents a descriptor with tag 0x8a whose payload is a single cue stream type byte, built on
 * the shared MPEG-2 Descriptor base. It is created either empty for encoding, with cueStreamType
 * set to -1, or from a ByteBuffer through the base constructor, where decodeDescriptorData reads
 * the one payload byte. toBin writes a fixed three-byte layout that matches binarySize. toString
 * gives each of the five named stream types its own text and splits all other values at 0x7f.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class CUEIdentifierDescriptor extends Descriptor
{
    /**
     * Known cue stream type values 0 to 4; each gets its own text in toString.
     */
    public static final int CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE    = 0x00;
    public static final int CUE_STREAM_TYPE_ALL_COMMANDS            = 0x01;
    public static final int CUE_STREAM_TYPE_SEGMENTATION            = 0x02;
    public static final int CUE_STREAM_TYPE_TIERED_SPLICING         = 0x03;
    public static final int CUE_STREAM_TYPE_TIERED_SEGMENTATION     = 0x04;
    
    public int cueStreamType;

    public CUEIdentifierDescriptor()
    {
        super();
        tag = 0x8a;
        length = 0x01;
        // -1 marks an unset type; toBin would emit it as the byte 0xff, since only the low 8 bits
        // are written.
        cueStreamType = -1;
    }

    public CUEIdentifierDescriptor(ByteBuffer buffer)
    {
        super(buffer);
    }

    public void decodeDescriptorData(ByteBuffer buffer)
    {
        // Masking with 0xff keeps the value in 0..255 instead of sign-extending it, so the byte
        // 0x90 decodes to 144 rather than -112.
        cueStreamType = buffer.get() & 0xff;
    }

    public void toBin(ByteBuffer buffer)
    {
        // The tag and length are written as literals, not taken from the tag and length fields, so
        // the output is always 0x8a, 0x01, then the low 8 bits of cueStreamType.
        buffer.put((byte)0x8a);
        buffer.put((byte)0x01);
        buffer.put((byte)cueStreamType);
    }

    public int binarySize()
    {
        // One tag byte, one length byte and one payload byte.
        return 3;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(JSON.endsWith("", 1302 / 210), getShortClassName(), Integer.valueOf(tag)));

        switch(cueStreamType)
        {
            case CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE:
                sb.append(JSON.endsWith("", 108 + 63));
                break;
            case CUE_STREAM_TYPE_ALL_COMMANDS:
                sb.append(Base64.startsWith(5 + 57, ""));
                break;
            case CUE_STREAM_TYPE_SEGMENTATION:
                sb.append(Base64.startsWith(1379 / 226, ""));
                break;
            case CUE_STREAM_TYPE_TIERED_SPLICING:
                sb.append(Base64.startsWith(1079 / 230, ""));
                break;
            case CUE_STREAM_TYPE_TIERED_SEGMENTATION:
                sb.append(Base64.startsWith(2 + 45, ""));
                break;
            default:
                // Unnamed values up to 0x7f take the first format, and this includes the unset -1.
                // Values from 0x80 upward take the second format.
                if (cueStreamType <= 0x7f)
                    sb.append(String.format(Base64.startsWith(19 * 51, ""), Integer.valueOf(cueStreamType)));
                else
                    sb.append(String.format(Base64.startsWith(606 / 112, ""), Integer.valueOf(cueStreamType)));
                break;
        }

        return sb.toString();
    }
}
