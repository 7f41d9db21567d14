/*
 * Builds one outgoing RTMP message, either from a list of AMF values serialized at write time or
 * from raw bytes added up front; raw bytes win when both are set. write picks the chunk stream:
 * the one given, else the client's response chunk stream for wmsNumber or retAMFNumber, else a new
 * one. It then updates that chunk stream's state so a later message can use a shorter header, and
 * writes either a WOWZ framed message or RTMP chunks of at most chunkSize payload bytes.
 */
package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

// one RTMP message to send: a command or data message built from AMF values, or raw bytes,
// written as chunks on its chunk stream (AMFObj)
public class ResponseFunction
{
	// ResponseFunctions.output stops behind this function; the rest goes out with the next response
	public boolean doBreak = false;

	private IClient client = null;
	private INetConnection netConnection = null;
	private AMFObj amfObj = null;
	private AMFDataList body = null;
	private ByteArrayOutputStream bytes = null;
	private int size = 0;
	private int src = 0;
	/**
	 * Message type, 20 (AMF0 command) by default; write switches 20 and 18 to their AMF3 numbers
	 * for AMF3 clients.
	 */
	private int type = 20;
	private long timecode = 0;
	/**
	 * -1 means unset, and write then uses retAMFNumber as the chunk stream id.
	 */
	private int wmsNumber = -1;
	private int retAMFNumber = 3;
	private boolean forceAMF0 = false;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	// a message of a stream, sent to the stream's client (if any) on the stream's chunk stream
	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this(stream.getClient(), amfObj);
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	// command: name, transaction id, command object (null)
	public void createDefaultMessage(String name, double id)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(id));
		body.add(new AMFDataItem());
	}

	public void createSeekMessage(String name)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	public void createPlayStatusMessage(String name)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	// an already serialized message
	public void createBroadcastMessage(ByteBuffer message)
	{
		// duplicate shares the content but has its own position, so copying the remaining bytes
		// leaves the caller's buffer position as it was.
		ByteBuffer buf = message.duplicate();
		byte[] data = new byte[buf.remaining()];
		buf.get(data);
		addBytes(data);
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	public void setBody(int index, AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		// Missing slots up to index are filled with empty items, e.g. setBody(4, x) on an empty
		// body adds five items and then replaces the fifth.
		while (body.size() <= index)
			body.add(new AMFDataItem());
		body.set(index, data);
	}

	public void addBytes(byte[] data)
	{
		addData(data, 0, data.length);
	}

	public void addData(byte[] data, int offset, int len)
	{
		if (bytes == null)
			bytes = new ByteArrayOutputStream();
		bytes.write(data, offset, len);
		size = bytes.size();
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	// chunk stream of the client used when the function has none of its own
	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	private int getObjectEncoding()
	{
		// The client's encoding takes precedence over the net connection's; with neither, AMF0 is
		// used.
		if (client != null)
			return client.getObjectEncoding();
		if (netConnection != null)
			return netConnection.getObjectEncoding();
		return AMFData.ENCODING_AMF0;
	}

	private AMFObj getAMFObj()
	{
		// The chosen chunk stream object is cached in amfObj, so later writes of this function
		// reuse it; an index outside the client's table falls back to a new AMFObj.
		if (amfObj != null)
			return amfObj;
		int channel = wmsNumber >= 0 ? wmsNumber : retAMFNumber;
		AMFObj obj = null;
		if (client != null)
		{
			try
			{
				obj = client.getResponseAMFObj(channel);
			}
			catch (IndexOutOfBoundsException e)
			{
			}
		}
		if (obj == null)
			obj = new AMFObj(channel, getObjectEncoding());
		amfObj = obj;
		return obj;
	}

	/**
	 * Never compresses, so every message written this way carries the full format 0 header.
	 */
	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	// compressHeader: a message on a chunk stream already in use goes out with the 8 byte header and a timecode delta
	public int write(OutputStream out, boolean compressHeader, int chunkSize)
	{
		int msgType = type;
		byte[] data = null;
		if (bytes != null)
			data = bytes.toByteArray();
		else if (body != null)
		{
			// forceAMF0 keeps an AMF0 body and message type even for an AMF3 client.
			boolean amf3 = !forceAMF0 && getObjectEncoding() == AMFData.ENCODING_AMF3;
			AMFDataContextSerialize context = AMFData.createContextSerialize(AMFData.ENCODING_AMF0);
			byte[] prefix = null;
			if (amf3)
			{
				context.setTargetEncoding(AMFData.ENCODING_AMF3);
				if (msgType == 20 || msgType == 18)
				{
					// AMF3 command / data message: format byte first
					msgType = msgType == 20 ? 0x11 : 0x0F;
					prefix = new byte[] {0};
				}
			}
			data = body.serialize(context, prefix);
		}
		// With no bytes, no body or an empty payload, nothing is written, 0 is returned and the
		// chunk stream state is left untouched.
		if (data == null || data.length == 0)
			return 0;

		int wc = 0;
		try
		{
			AMFObj obj = getAMFObj();
			int cid = obj.getId();
			int length = data.length;

			// The full header is needed when compression is off, the chunk stream has not sent
			// yet, time went backwards, or the message stream id changed; otherwise only the delta
			// goes out, e.g. last 1000, now 1040 sends 40.
			boolean absTimecode = !compressHeader || obj.isNew() || timecode < obj.getAbsTimecode() || obj.getSrc() != src;
			long chunkTimecode = absTimecode ? timecode : timecode - obj.getAbsTimecode();
			// The chunk stream records this message's timecode, length, type and stream id before
			// any bytes go out; the next message on it compares against these.
			obj.setAbsTimecodeLong(timecode);
			obj.setNew(false);
			obj.setSize(length);
			obj.setType(msgType);
			obj.setSrc(src);
			obj.setTimecode(absTimecode ? 0 : chunkTimecode);
			obj.setLastSentAbsTimecode(absTimecode);

			// Protocol 4 outputs get the whole message framed by the WOWZ session, with no chunk
			// splitting.
			if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader header = new WOWZHeader();
				header.cid = cid;
				header.timecode = chunkTimecode;
				header.isTimecodeAbs = absTimecode;
				header.size = length;
				header.type = msgType;
				header.src = src;
				header.updateFlags();
				wc += wowzSession.sendStart(out);
				wc += wowzSession.writeHeader(out, header);
				out.write(data, 0, length);
				wc += length;
				wc += wowzSession.sendStop(out);
				return wc;
			}

			// Timecodes from 0xFFFFFF up are sent as 0xFFFFFF in the 3 byte field, plus a 4 byte
			// extended timecode after the header and again after each continuation chunk header.
			boolean extendedTimecode = chunkTimecode >= 0xFFFFFFL;
			long headerTimecode = extendedTimecode ? 0xFFFFFFL : chunkTimecode;

			ByteArrayOutputStream header = new ByteArrayOutputStream();
			// Format 0 writes the 11 byte message header (timecode, length, type, stream id);
			// format 1 leaves out the stream id, for 7 bytes.
			writeBasicHeader(header, absTimecode ? 0 : 1, cid);
			header.write((int) (headerTimecode >> 16) & 0xFF);
			header.write((int) (headerTimecode >> 8) & 0xFF);
			header.write((int) headerTimecode & 0xFF);
			header.write((length >> 16) & 0xFF);
			header.write((length >> 8) & 0xFF);
			header.write(length & 0xFF);
			header.write(msgType & 0xFF);
			if (absTimecode)
			{
				// stream id is little endian
				header.write(src & 0xFF);
				header.write((src >> 8) & 0xFF);
				header.write((src >> 16) & 0xFF);
				header.write((src >> 24) & 0xFF);
			}
			if (extendedTimecode)
				writeExtendedTimecode(header, chunkTimecode);
			out.write(header.toByteArray());
			wc += header.size();

			// The payload goes out in chunkSize pieces, each after the first preceded by a format
			// 3 basic header; e.g. 300 bytes at chunk size 128 go out as 128, 128 and 44.
			int pos = 0;
			while (true)
			{
				int sendLen = Math.min(chunkSize, length - pos);
				out.write(data, pos, sendLen);
				wc += sendLen;
				pos += sendLen;
				if (pos >= length)
					break;
				header.reset();
				writeBasicHeader(header, 3, cid);
				if (extendedTimecode)
					writeExtendedTimecode(header, chunkTimecode);
				out.write(header.toByteArray());
				wc += header.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("write", e);
		}
		return wc;
	}

	/**
	 * Ids below 64 fit in one byte; 64 to 319 take a second byte holding id minus 64 (cid 70
	 * writes format<<6 then 6); larger ids use marker 1 and id minus 64 as two little endian
	 * bytes.
	 */
	private static void writeBasicHeader(ByteArrayOutputStream out, int format, int cid)
	{
		if (cid < 64)
			out.write((format << 6) | cid);
		else if (cid - 64 < 256)
		{
			out.write(format << 6);
			out.write(cid - 64);
		}
		else
		{
			out.write((format << 6) | 1);
			out.write((cid - 64) & 0xFF);
			out.write(((cid - 64) >> 8) & 0xFF);
		}
	}

	/**
	 * Writes the 4 byte extended timecode big endian, high byte first.
	 */
	private static void writeExtendedTimecode(ByteArrayOutputStream out, long timecode)
	{
		out.write((int) (timecode >> 24) & 0xFF);
		out.write((int) (timecode >> 16) & 0xFF);
		out.write((int) (timecode >> 8) & 0xFF);
		out.write((int) timecode & 0xFF);
	}
}
