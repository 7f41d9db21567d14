package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SEI messages (H.264 7.3.2.3) of a video frame. After a change (setModified) injectSEIMessages() writes
 * them back as the frame's one SEI NAL unit.
 */
public class H264SEIMessages
{
	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	private boolean modified = false;

	// the messages of an FLV video packet (5 byte header, length prefixed NAL units)
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		if (packet == null || packet.getSize() <= 5)
			return null;
		return extractSEIMessages(packet.getData(), 5, packet.getSize() - 5, nalUnitLen);
	}

	public static H264SEIMessages extractSEIMessages(byte[] buffer, int offset, int length, int nalUnitLen)
	{
		H264SEIMessages seiMessages = new H264SEIMessages();
		int seiUnitID = 0;
		for (IPacketFragment unit : H264Utils.getNALUnits(buffer, offset, length, nalUnitLen))
		{
			if (H264Utils.nalUnitType(unit) == H264Utils.NAL_SEI)
				extractSEIMessagesFromSEIUnit(seiMessages, seiUnitID++, unit.getBuffer(), unit.getOffset(), unit.getLen());
		}
		return seiMessages;
	}

	// adds the messages of one SEI NAL unit (header byte included)
	public static void extractSEIMessagesFromSEIUnit(H264SEIMessages seiMessages, int seiUnitID, byte[] buffer, int offset, int length)
	{
		if (length <= 1)
			return;
		byte[] rbsp = H264Utils.unescapeRBSP(buffer, offset + 1, length - 1);
		int pos = 0;
		while (pos < rbsp.length && (rbsp[pos] & 0xff) != 0x80)
		{
			int payloadType = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadType += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadType += rbsp[pos++] & 0xff;
			int payloadSize = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadSize += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadSize += rbsp[pos++] & 0xff;
			if (pos + payloadSize > rbsp.length)
				break;
			H264SEIMessage message = new H264SEIMessage(payloadType, rbsp, pos, payloadSize);
			message.setSEIUnitID(seiUnitID);
			seiMessages.addMessage(message);
			pos += payloadSize;
		}
	}

	// the SEI NAL unit (header byte included) that carries the messages
	public byte[] toSEIUnit()
	{
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (H264SEIMessage message : messages)
		{
			for (int value : new int[] { message.getPayloadType(), message.getLen() })
			{
				for (; value >= 255; value -= 255)
					rbsp.write(0xff);
				rbsp.write(value);
			}
			rbsp.write(message.getBuffer(), message.getOffset(), message.getLen());
		}
		rbsp.write(0x80);
		byte[] body = rbsp.toByteArray();
		byte[] escaped = H264Utils.escapeRBSP(body, 0, body.length);
		byte[] unit = new byte[escaped.length + 1];
		unit[0] = H264Utils.NAL_SEI;
		System.arraycopy(escaped, 0, unit, 1, escaped.length);
		return unit;
	}

	/**
	 * The frame with its SEI NAL units replaced by one that carries these messages (none when there are none),
	 * placed after an access unit delimiter; the bytes before offset are kept.
	 */
	public IPacketFragment injectSEIMessages(byte[] buffer, int offset, int length, int nalUnitLen)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(offset + length + 64);
		out.write(buffer, 0, offset);
		byte[] seiUnit = messages.isEmpty() ? null : toSEIUnit();
		for (IPacketFragment unit : H264Utils.getNALUnits(buffer, offset, length, nalUnitLen))
		{
			int type = H264Utils.nalUnitType(unit);
			if (type == H264Utils.NAL_SEI)
				continue;
			if (seiUnit != null && type != H264Utils.NAL_AUD)
			{
				out.write(BufferUtils.intToByteArray(seiUnit.length, nalUnitLen), 0, nalUnitLen);
				out.write(seiUnit, 0, seiUnit.length);
				seiUnit = null;
			}
			out.write(BufferUtils.intToByteArray(unit.getLen(), nalUnitLen), 0, nalUnitLen);
			out.write(unit.getBuffer(), unit.getOffset(), unit.getLen());
		}
		if (seiUnit != null)
		{
			out.write(BufferUtils.intToByteArray(seiUnit.length, nalUnitLen), 0, nalUnitLen);
			out.write(seiUnit, 0, seiUnit.length);
		}
		modified = false;
		return new PacketFragment(out.toByteArray());
	}

	// rewrites the FLV video packet's data
	public void injectSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		IPacketFragment fragment = injectSEIMessages(packet.getData(), 5, packet.getSize() - 5, nalUnitLen);
		packet.setDataBuffer(fragment.toByteArray(false));
	}

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
	}

	public H264SEIMessage getMessage(int index)
	{
		return messages.get(index);
	}

	public void removeMessage(int index)
	{
		messages.remove(index);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public boolean isEmpty()
	{
		return messages.isEmpty();
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}
}
