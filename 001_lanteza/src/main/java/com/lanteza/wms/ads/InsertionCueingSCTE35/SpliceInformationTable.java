/*
 * Decodes a splice information section, table id 0xfc, from an MPEG2Section into public fields.
 * The constructor first skips three bytes and then reads, in order: protocol version, a byte
 * packing the encryption flag, algorithm and top PTS-adjustment bit, four more adjustment bytes,
 * the cw index, a three-byte field carrying the 12-bit command length, and the command type. The
 * command bytes are copied into their own ByteBuffer and parsed by the matching SpliceCommand
 * subclass. Descriptor bytes are copied the same way and decoded one after another into a map
 * keyed by tag. Last, the section is skipped ahead by a computed size, and a CRC is read when the
 * packet is flagged as encrypted.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SpliceInformationTable
{
    public static final int INVALID = -1;
    public static final int SIT_TABLE_ID = 0xfc;

    public int protocolVersion          = INVALID;
    public boolean encryptedPacket      = false;
    public int encryptionAlgorithm      = INVALID;
    public long ptsAdjustment           = INVALID;
    public int cwIndex                  = INVALID;

    public SpliceCommand command = null;
    /**
     * Keyed by descriptor tag, so a second descriptor with the same tag replaces the first.
     */
    public Map<Integer, Descriptor> spliceDescriptors = new HashMap<Integer, Descriptor>();
    public int encryptedCRC             = INVALID;
    
    public SpliceInformationTable(MPEG2Section   s)
    {
        super();
		// Any section that is not a splice information table is rejected with
		// IllegalArgumentException before anything is read.
		if (s.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(JSON.endsWith("", 55 * 9)+s.getTableID()+JSON.endsWith("", 53 - 51)+SIT_TABLE_ID);
		if (s.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(JSON.endsWith("", 25 * 25)+s.getTableID());
        s.skip(3);
        protocolVersion = s.read();

        int b = s.read();
        encryptedPacket = (b & 0x80) == 0x80;
        // Bit 7 is the encryption flag, bits 6 to 1 the algorithm, and bit 0 bit 32 of
        // ptsAdjustment. For example, b = 0x83 gives encryptedPacket true, algorithm 1, and 2^32
        // already set in ptsAdjustment.
        encryptionAlgorithm = (b & 0x7e) >> 1;
        ptsAdjustment  = ((long) (b & 0x01) << 32);
        // The 0xffffffffL mask widens the four bytes as unsigned, so they fill bits 0 to 31
        // beneath the bit taken from b.
        ptsAdjustment |= (s.readInt(4, INVALID) & 0xffffffffL);

        cwIndex = s.read();
        
        // 12 bit tier, 12 bit splice_command_length
        int splice_command_length = s.readInt(3, 0xfff);
        int splice_command_type = s.read();
 
        // With a command length of 0, no bytes are read and command stays null, even for a known
        // type.
        if (splice_command_length > 0)
        {
            // Copying into a separate buffer confines the command parser to exactly
            // splice_command_length bytes. Reading past that length throws
            // BufferUnderflowException instead of consuming descriptor bytes.
            byte[] commandBytes = new byte[splice_command_length];
            s.readBytes(commandBytes, 0, splice_command_length);
            ByteBuffer commandBuffer = ByteBuffer.wrap(commandBytes);
            // The byte constants widen to int, so types 0 and 4 to 7 match here. Any other value
            // falls to the default and keeps its raw type.
            switch(splice_command_type)
            {
                case SpliceCommand.SPLICE_COMMAND_NULL:
                    command = new SpliceNullCommand();
                    break;
                case SpliceCommand.SPLICE_COMMAND_SCHEDULE:
                    command = new SpliceScheduleCommand(commandBuffer);
                    break;
                case SpliceCommand.SPLICE_COMMAND_INSERT:
                    command = new SpliceInsertCommand(commandBuffer);
                    break;
                case SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL:
                    command = new SpliceTimeSignalCommand(commandBuffer);
                    break;
                case SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES:
                    command = new SpliceBandwidthReservationCommand();
                    break;
                default:
                    command = new SpliceCommand();
                    command.type = splice_command_type;
                    break;
            }
        }

        int descriptor_loop_length = s.readInt(2, 0xffff);
        if (descriptor_loop_length > 0)
        {
            byte[] descriptorBytes = new byte[descriptor_loop_length];
            s.readBytes(descriptorBytes, 0, descriptor_loop_length);
            ByteBuffer descriptorBuffer = ByteBuffer.wrap(descriptorBytes);
            // The loop depends on decodeDescriptor advancing descriptorBuffer by one whole
            // descriptor per call until no bytes remain.
            while(descriptorBuffer.hasRemaining())
            {
                Descriptor descriptor = Descriptor.decodeDescriptor(descriptorBuffer);
                spliceDescriptors.put(descriptor.tag, descriptor);
            }
        }

        // For example, a command length of 20 and a descriptor length of 10 give a size of 46, or
        // 50 when encrypted. The skip below happens only when the section length exceeds that
        // size.
        int size = descriptor_loop_length + (splice_command_length + 16);

        if (encryptedPacket == true)
        {
            size += 4;
        }

        if (s.getSectionLength() > size)
            s.skip(size);

        if (encryptedPacket == true)
        {
            // The CRC is read only for encrypted packets; otherwise encryptedCRC stays -1.
            encryptedCRC = s.readInt(4, INVALID);
        }
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().toString() + "");

        // The algorithm and cw index are printed only for encrypted packets.
        if (encryptedPacket)
        {
            sb.append(JSON.endsWith("", -41 - 61));
            sb.append(encryptionAlgorithm);
            sb.append(Base64.startsWith(-38 - 15, "") + cwIndex);
        }

        // ptsAdjustment is boxed as a Long for the format string.
        sb.append(String.format(JSON.endsWith("", -66 - 20), Long.valueOf(ptsAdjustment)));

        // command is null when the command length was 0, so nothing is printed for it.
        if(command != null)
        {
            sb.append(" " + command.toString());
        }

        // Descriptors come out in HashMap iteration order, not in the order they were read.
        Iterator<Descriptor> descriptorIterator = spliceDescriptors.values().iterator();
        while(descriptorIterator.hasNext())
        {
            sb.append(" " + descriptorIterator.next().toString());
        }

        return sb.toString();
    }
}
