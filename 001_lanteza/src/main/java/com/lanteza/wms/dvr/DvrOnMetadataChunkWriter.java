package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

/**
 * Writes the DVR chunk of an onMetaData packet: a moof atom that holds one uuid atom with the
 * metadata guid, version/flags (4), the data size (4) and the packet's data.
 */
public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
	public static final String METADATA_INFO_GUID = "6D1B7E4A2C9F4B0E8A3D5F17C2E49B80";
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(METADATA_INFO_GUID);

	public static int getFragmentSize(AMFPacket packet)
	{
		int size = ATOMHEADERSIZE;		// moof
		size += ATOMHEADERSIZE;			// uuid
		size += GUIDESIZE;
		size += VERSIONFLAGSSIZE;
		size += 4;						// data size
		size += packet.getSize();
		return size;
	}

	public static int writeAtomUUIDMetadataInfo(byte[] bufferOut, int outOfs, MP4FragmentWriterContext context, AMFPacket packet)
	{
		int atomStartPos = startAtom(bufferOut, outOfs, context);
		int pos = atomStartPos;

		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, bufferOut, pos, METADATA_INFO_GUID_BYTES.length);
		pos += METADATA_INFO_GUID_BYTES.length;

		bufferOut[pos++] = 1; // version
		BufferUtils.intToByteArray(0, bufferOut, pos, 3); // flags
		pos += 3;

		byte[] data = packet.getData();
		int dataSize = data == null ? 0 : Math.min(data.length, packet.getSize());
		BufferUtils.intToByteArray(dataSize, bufferOut, pos, 4);
		pos += 4;
		if (dataSize > 0)
		{
			System.arraycopy(data, 0, bufferOut, pos, dataSize);
			pos += dataSize;
		}

		stopAtom(bufferOut, pos, context, "uuid", atomStartPos);
		return pos;
	}
}
