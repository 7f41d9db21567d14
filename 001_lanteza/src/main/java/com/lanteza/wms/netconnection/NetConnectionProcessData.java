/*
 * Reassembles the bytes read from a connection into complete messages, under either a
 * session-parsed framing (protocol 4) or a chunked framing. In the chunked framing, the top bits
 * of the first byte select the header length. Each channel keeps an AMFObj in the connection's
 * reqAMFObjs list, which collects chunks until the declared size is reached. Complete audio, video
 * and data messages feed the media stream matched to their source id. Control types update the
 * chunk size or answer user-control events, and command types become RequestFunction objects
 * passed to NetConnectionProcessFunctions. Incomplete bytes, a pending channel id and unfinished
 * functions are stored on the connection and restored on the next call.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	/**
	 * Logs the client id, then closes the connection; an exception from close is logged and not
	 * rethrown, so the parsing loop decides for itself whether to stop.
	 */
	private static void closeConnection(INetConnection conn)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.startsWith(700 / 115, "")+conn.getClientId());
		if (conn != null)
		{
			try
			{
				conn.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 3 - -38),e);
			}				
		}
	}

	/**
	 * The new data is the last totalBytesRead bytes before the buffer's limit; firstByteOffset is
	 * not read here. prevRequests collects RequestFunction objects still being built during this
	 * call. The buffer is released in the finally block on every path.
	 */
	public static void processNextRequest(INetConnection conn, ByteBuffer in, int firstByteOffset, int totalBytesRead, List prevRequests)
	{
		try
		{
			int off = 0;
			byte inputBuffer[] = null;

			// The saved state is read and cleared at once, so that whatever remains unread at the
			// end of this call is stored from scratch.
			byte[] leftOverData = conn.getLeftOverData();
			int currentHeader = conn.getLeftOverCID();
			conn.clearLeftOverData();

			int len = totalBytesRead;
			
			// Saved bytes are placed in front of the new ones so that a header or chunk split
			// across reads parses as one run. For example, 5 saved bytes plus 100 new ones give a
			// 105-byte array with off 0 and len 105.
			if(leftOverData!=null)
			{
				byte[] tmpBuffer = new byte[len + leftOverData.length];
				System.arraycopy(leftOverData, 0, tmpBuffer, 0, leftOverData.length);
				in.position(in.limit() - totalBytesRead);
				in.get(tmpBuffer, leftOverData.length, totalBytesRead);
				inputBuffer = tmpBuffer;
				off = 0;
				len = inputBuffer.length;
			}
			else
			{
				try
				{
					// Without saved bytes the backing array is used in place; off is the first new
					// byte and len is an end index, not a count. For example, limit 300 and 100
					// bytes read give off 200 and len 300.
					inputBuffer = in.array();
					off = in.limit() - totalBytesRead;
					len = off + totalBytesRead;
				}
				catch(Exception e)
				{
					
				}
				
				// When the buffer has no accessible array, the new bytes are copied into a fresh
				// one.
				if (inputBuffer == null)
				{
					inputBuffer = new byte[totalBytesRead];
					in.position(in.limit() - totalBytesRead);
					in.get(inputBuffer);
				}
			}

			// copy functions from connection
			Map partialFunctions = new HashMap();
			// Functions left unfinished by earlier calls move into a local map and into
			// prevRequests, and the connection's map is emptied; any still partial at the end are
			// put back.
			Map partialFuncs = conn.getPartialFunctions();
			for (Iterator iter = partialFuncs.keySet().iterator(); iter.hasNext();)
			{
				Integer cidKey = (Integer)iter.next();
				partialFunctions.put(cidKey, partialFuncs.get(cidKey));
				prevRequests.add(partialFuncs.get(cidKey));
			}
			conn.clearPartialFunctions();
			
			List<AMFObj> reqAMFObjs = conn.getReqAMFObjs();
			MediaStreamMap streams = conn.getStreams();
			
			// chunkSize can change partway through this buffer when a type 1 message arrives, and
			// the new value governs the following chunks.
			int chunkSize = conn.getReceiveChunkSize();
			
			IMediaStream stream = null;
			int currentSrc = -1;
			int currentType = -1;

			AMFObj amfObj = null;
			int lastCID = -1;
			
			int lastChunkSize = -1;
			boolean errorReported = false;
			
			int protocol = conn.getProtocol();
			
			WOWZSession wowzSession = conn.getWowzSession();
			
			// Each pass consumes one header (or a continuation) and one chunk. In the chunked
			// branch, an incomplete header or chunk resets off to startOff so those bytes become
			// left-over data.
			while(true)
			{
				int startOff = off;
				int headerSize = 0;
				int src = 0;
				boolean longTimecode = false;
				int channel_id;
				int chunk;

				// WOWZ framing
				if (protocol == 4)
				{
					WOWZHeader wowzHeader = null;
					
					// A non-negative currentHeader means the previous read stopped partway through
					// a payload on that channel, so the next bytes continue it without a header.
					if (currentHeader >= 0)
					{
						channel_id = currentHeader;
						currentHeader = -1;
					}
					else 
					{
						wowzHeader = wowzSession.parseHeader(inputBuffer, off, len-off);
						if (wowzHeader == null)
							break;
				
						headerSize = wowzSession.getHeaderSize(wowzHeader.flags);
						
						// Only the first 512 payload bytes of a non-protocol message must be
						// present before the header is consumed; the rest is taken as it arrives,
						// through byteContainerLeft below.
						int payloadSize = wowzHeader.isProtocol ? wowzHeader.size : Math.min(wowzHeader.size, 512);
						
						// Breaking here without advancing off keeps the header and its partial
						// payload as left-over data.
						if (off + headerSize + payloadSize > len)
						{
							break;
						}
						
						// consume header bytes
						off += headerSize;
					
						// action 2 requests a disconnect
						WOWZProtocolMsgResponse wmsResp = wowzSession.handleMessage(wowzHeader, inputBuffer, off, payloadSize);
						// Every parsed message goes through handleMessage first; an action of 2
						// closes the connection.
						if (wmsResp.action == 2)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.startsWith(11 * 57, "")+wmsResp.description);
							NetConnectionProcessData.closeConnection(conn);
						}
						
						// Protocol messages are handled entirely by the session and never
						// collected in an AMFObj; off skips their payload.
						if (wowzHeader.isProtocol)
						{	
							if (wowzSession.handleProtocolMessage(wowzHeader, inputBuffer, off, payloadSize).action == 2)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.startsWith(45 * 53, "")+wmsResp.description);
								NetConnectionProcessData.closeConnection(conn);
							}
						
							// consume data bytes
							off += payloadSize;
							continue;								
						}
	
						channel_id = wowzHeader.cid;
					}
					
					// Finds or creates the channel's AMFObj, padding reqAMFObjs with nulls so that
					// index channel_id exists. For example, channel 5 with a list of size 3 adds
					// entries 3, 4 and 5, then sets index 5. lastCID skips the lookup for
					// consecutive pieces on one channel.
					if (lastCID != channel_id)
					{
						amfObj = null;
						if (channel_id < reqAMFObjs.size())
							amfObj = reqAMFObjs.get(channel_id);
						
						if (amfObj == null)
						{
							amfObj = new AMFObj(channel_id, conn.getObjectEncoding());
							while(reqAMFObjs.size() <= channel_id)
								reqAMFObjs.add(null);
							reqAMFObjs.set(channel_id, amfObj);
						}
						lastCID = channel_id;
					}
					
					// Only a freshly parsed header starts a new message; a continuation keeps the
					// size, type and partly filled container.
					if (wowzHeader != null)
					{
						amfObj.setSize(wowzHeader.size);
						amfObj.setType(wowzHeader.type);
						amfObj.setSrc(wowzHeader.src);
						
						// An absolute header timecode replaces the stored one, while a relative
						// one is added to it.
						if (wowzHeader.isTimecodeAbs)
							amfObj.setAbsTimecodeLong(wowzHeader.timecode);
						else
							amfObj.incAbsTimecode(wowzHeader.timecode);
						
						amfObj.clearByteContainer();
					}
				
					src = amfObj.getSrc();
					currentType = amfObj.getType();
					
					// byteContainerLeft is the number of bytes this message still needs. A
					// negative value closes the connection and ends parsing on its first
					// occurrence.
					int byteContainerLeft = amfObj.getSize() - amfObj.getByteContainerLevel();
					if (byteContainerLeft < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.startsWith(33 * 51, "") + byteContainerLeft);
						
						if (!errorReported)
						{
							NetConnectionProcessData.closeConnection(conn);
							errorReported = true;
							break;
						}
						byteContainerLeft = 0;
					}

					chunk = byteContainerLeft;
					// When the rest of the message exceeds the input, whatever is there is taken
					// and the channel is remembered so the next read resumes without a header. For
					// example, 300 bytes owed with 120 available gives chunk 120.
					if (byteContainerLeft > (len - off))
					{
						chunk = len - off;
						currentHeader = channel_id;
					}
				}
				else
				{				
	
					// The top two bits select the header length: 0xC0 gives 1 byte, 0x80 adds a
					// 3-byte timestamp (4), 0x40 also adds a 3-byte size and a 1-byte type (8),
					// and 0x00 also adds a 4-byte source (12).
					switch (inputBuffer[off] & 0xff & 0xC0){
					case 0xC0:
						headerSize = 1;
						break;
					case 0x80:
						headerSize = 4;
						break;
					case 0x40:
						headerSize = 8;
						break;
					case 0x00:
						headerSize = 12;
						break;
					default:
						String headerByte = Integer.toHexString(inputBuffer[off]&0xff);
						WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.endsWith("", 1039 / 178) + headerByte + JSON.endsWith("", 20 - 15)+off);
						if (!errorReported)
						{
							NetConnectionProcessData.closeConnection(conn);
							errorReported = true;
						}
						break;
					}
	
					// The low six bits give the channel; values 0 and 1 mean an extended id
					// follows in 1 or 2 bytes, offset by 64. For example, low bits 0 followed by a
					// byte of 10 give channel 74.
					channel_id = inputBuffer[off] & 0x3F;
					int bytesProcessedLocal = 0;
					if (channel_id <= 1)
					{
						off++;
						bytesProcessedLocal += (channel_id+1);
	
						if (off+bytesProcessedLocal > len)
						{
							off = startOff;
							break;
						}
	
						channel_id = BufferUtils.byteArrayToInt(inputBuffer, off, bytesProcessedLocal, true);
						channel_id += 64;
	
						// This leaves off on the last id byte, so the off++ below steps past it,
						// just as it steps past the single flags byte otherwise.
						off += (bytesProcessedLocal-1);							
					}
										
					if (lastCID != channel_id)
					{
						amfObj = null;
						if (channel_id < reqAMFObjs.size())
							amfObj = reqAMFObjs.get(channel_id);
						
						if (amfObj == null)
						{
							amfObj = new AMFObj(channel_id, conn.getObjectEncoding());
							while(reqAMFObjs.size() <= channel_id)
								reqAMFObjs.add(null);
							reqAMFObjs.set(channel_id, amfObj);
						}
						lastCID = channel_id;
					}
					
					// The whole header must be present; otherwise off returns to startOff and the
					// bytes are kept for the next read.
					if ((off+headerSize+bytesProcessedLocal) > len)
					{
						off = startOff;
						break;
					}
	
					off ++; //move from flags;
	
					long stamp = -1L;
					if (headerSize >= 4)
					{
						// A 3-byte value of 0xFFFFFF means a 4-byte extended timestamp follows the
						// header. The flag is kept on the AMFObj so a later 1-byte header on the
						// same channel, which has no timestamp field, still reads the extended
						// bytes.
						stamp = BufferUtils.byteArrayToInt(inputBuffer, off, 3, false);
						longTimecode = (stamp == 0xffffff);
						amfObj.setLongTimecode(longTimecode);
						off += 3;
					}
						
					if (headerSize >= 8)
					{
						// Size and type are stored per channel because 1- and 4-byte headers omit
						// them and reuse the last values.
						amfObj.setSize(BufferUtils.byteArrayToInt(inputBuffer, off, 3, false));
						off += 3;
	
						amfObj.setType(inputBuffer[off] & 0xFF);
						off++;
					}
						
					if (headerSize == 12)
					{
						// The source id is also stored per channel, so shorter headers inherit it.
						src = BufferUtils.byteArrayToInt(inputBuffer, off, 4, true);
						off += 4;
						amfObj.setSrc(src);
					}
					
					if (amfObj.isLongTimecode())
					{
						if (off+4 > len)
						{
							off = startOff;
							break;
						}
					
						stamp = BufferUtils.byteArrayToLong(inputBuffer, off, 4, false);
						amfObj.setTimecode(stamp);
						off += 4;			
					}
					
					src = amfObj.getSrc();
					currentType = amfObj.getType();
					
					// The chunk is the smaller of the receive chunk size and the bytes the message
					// still needs. For example, chunk size 128 with 44 bytes owed gives 44.
					chunk = chunkSize;
					// A header that carries a timestamp starts a new message, so the container is
					// emptied; a 1-byte header continues the current one.
					if (headerSize >= 4)
						amfObj.clearByteContainer();
	
					int byteContainerLeft = amfObj.getSize() - amfObj.getByteContainerLevel();
					if (byteContainerLeft < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.startsWith(63 * 37, "") + byteContainerLeft);
						
						if(!errorReported)
						{
							NetConnectionProcessData.closeConnection(conn);
							errorReported = true;
							break;
						}
						
						byteContainerLeft = 0;
					}
					
					if (chunk > byteContainerLeft)
						chunk = byteContainerLeft;
					
					// Unlike the session branch, this framing takes a chunk only when all of it is
					// present.
					if ((off+chunk) > len)
					{
						off = startOff;
						break;
					}
	
					// A stamp of -1 means the header had no timestamp, so the channel's stored
					// value is reused. Otherwise 4- and 8-byte headers without an extended
					// timestamp store the new one.
					if (stamp == -1)
						stamp = amfObj.getTimecode();
					else if (headerSize < 12 && !amfObj.isLongTimecode())
						amfObj.setTimecode(stamp);
	
					// The absolute timecode is updated only at the start of a message. An extended
					// stamp is taken as absolute, a 12-byte header sets it (with the wrap
					// correction), and other headers add the stamp as a delta.
					if (amfObj.isByteContainerEmpty())
					{
						long amfTC = amfObj.getAbsTimecode();
						if (amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(stamp);						
						}
						else if (headerSize == 12)
						{
							long absTimecode = amfObj.getAbsTimecode();
							long absTimecodeMSW = absTimecode & 0xFF000000;
							long absTimecodeLSW = absTimecode & 0x00FFFFFF;
							// low bits just wrapped while the stamp is near the 24-bit limit: step the high bits back
							if (absTimecodeMSW > 0 && absTimecodeLSW <= 0x000000FA && stamp >= 0x00FFFF06)
							{
								// For example, absolute 0x01000005 (high 0x01000000, low 0x05)
								// with stamp 0xFFFFF0 gives 0x01000000 - 0x1000000 + 0xFFFFF0 =
								// 0xFFFFF0.
								long newAbsTimecode = absTimecodeMSW - 0x1000000 + stamp;
								amfObj.setAbsTimecodeLong(newAbsTimecode);
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.endsWith("", 50 + 2)+absTimecodeMSW+JSON.endsWith("", 99 - 76)+absTimecodeLSW+Base64.startsWith(20 - -1, "")+stamp+JSON.endsWith("", 43 * 61)+newAbsTimecode);
							}
							else
							{
								amfObj.setAbsTimecodeShort(stamp);
								// When the absolute timecode was zero before this header, the
								// stamp is also stored as the channel's timecode, so later headers
								// without a timestamp reuse it.
								if (amfTC == 0)
									amfObj.setTimecode(stamp);
							}
						}
						else
						{
							amfObj.incAbsTimecode(stamp);					
						}
					}
	
				}
				
				List<AMFObjChunk> sData = null;
				AMFObjChunk data = null;
				
				amfObj.addChunk(inputBuffer, off, chunk);
				amfObj.incByteContainerLevel(chunk);
				// Once the declared size is reached, the chunk list is taken and the container
				// reset. data is the first chunk, and the control payloads below are read from it
				// alone.
				boolean byteContainerFull = amfObj.isByteContainerFull();
				
				
				if (byteContainerFull)
				{
					sData = amfObj.getChunks();
					
					if (sData.size() > 0)
						data = sData.get(0);

					amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);
				}
				
				if (byteContainerFull)
				{
					// Audio (0x08), video (0x09) and data (0x12, 0x0F) with a non-zero source go
					// to a media stream. The connection's target stream takes precedence over a
					// lookup by source, and currentSrc caches the match for consecutive messages
					// from the same source. The casts require conn to be a NetConnection.
					if ((currentType == 0x08 || currentType == 0x09 || currentType == 0x12 || currentType == 0x0F) && src > 0)
					{
						if (currentSrc != src)
						{
							stream = null;
							stream = ((NetConnection)conn).getTargetStream();
							if (stream == null)
							{
								stream = streams.getStream(conn, src);									
							}
							
							if (stream != null)
								currentSrc = src;
							else
								currentSrc = -1;
						}
						
						if (stream != null)
						{
							int size = amfObj.getSize();
							// Each media message sets its size and timecode, opens a packet, then
							// feeds every chunk in order while adding its length to the
							// connection's incoming media byte count.
							if (currentType == 0x08)
							{
								stream.setAudioSize(size);
								stream.setAudioTC(amfObj.getAbsTimecode());
							
								stream.startAudioPacket();
								
								for (Iterator<AMFObjChunk> it = sData.iterator(); it.hasNext();)
								{
									AMFObjChunk aData = it.next();
									stream.addAudioData(aData.buffer, aData.offset, aData.len);
									((NetConnection)conn).incrementMediaInBytes(aData.len);
								}
							}
							else if (currentType == 0x09)
							{
								stream.setVideoSize(size);
								stream.setVideoTC(amfObj.getAbsTimecode());
								
								stream.startVideoPacket();
								
								for (Iterator<AMFObjChunk> it = sData.iterator(); it.hasNext();)
								{
									AMFObjChunk aData = it.next();
									stream.addVideoData(aData.buffer, aData.offset, aData.len);
									((NetConnection)conn).incrementMediaInBytes(aData.len);
								}
							}
							else if (currentType == 0x12 || currentType == 0x0F)
							{
								stream.setDataType(currentType);
								stream.setDataSize(size);
								stream.setDataTC(amfObj.getAbsTimecode());
								
								stream.startDataPacket();
								
								for (Iterator<AMFObjChunk> it = sData.iterator(); it.hasNext();)
								{
									AMFObjChunk aData = it.next();
									stream.addDataData(aData.buffer, aData.offset, aData.len);
									((NetConnection)conn).incrementMediaInBytes(aData.len);
								}
							}
						}
						else
						{
							currentSrc = -1;
						}
					}
					
					// Data types 0x12 and 0x0F also reach this branch, so they become
					// RequestFunction objects below as well as feeding the stream.
					if (currentType != 0x08 && currentType != 0x09) // if not audio or video
					{
						// A type 1 payload is the new receive chunk size, applied to the rest of
						// this buffer and stored on the connection for later reads.
						if (currentType == 0x01)
						{
							if (data != null)
								chunkSize = BufferUtils.byteArrayToInt(data.buffer, data.offset);
	
							conn.setReceiveChunkSize(chunkSize);
	
	                		WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.startsWith(17 + 74, "") +  chunkSize);
						}
						else if (currentType == 0x03)
						{
							// value is read but not used
							int recvChunkSize = 0;
							if (data != null)
								recvChunkSize = BufferUtils.byteArrayToInt(data.buffer, data.offset);
	                	}
	                	else if (currentType == 0x04)
	                	{
	                		// A type 4 payload starts with a 2-byte event type; events 3, 6 and 7
	                		// read 4-byte values after it.
	                		int eventType = 0;
	                		if (data != null)
	                		{
	                			eventType = BufferUtils.byteArrayToInt(data.buffer, data.offset, 2);
	                		}
	                		
	                		if(eventType == 0x03)
	                		{
	                			int src1 = 0;
	                			int time2 = 0;
	                			
	                			if (data != null)
	                			{
	                				src1 = BufferUtils.byteArrayToInt(data.buffer, data.offset+2, 4);
	                				time2 = BufferUtils.byteArrayToInt(data.buffer, data.offset+6, 4);
	                			}
	                			
	                			// Builds a four-item AMF list (a string, 0.0, an empty item, and
	                			// time2 as a double). It is dispatched at once as a type 0x14
	                			// function on source src1, bypassing partialFunctions.
	                			AMFDataList dataList = new AMFDataList();
	                			dataList.add(new AMFDataItem(JSON.endsWith("", 3 * 43)));
	                			dataList.add(new AMFDataItem(0.0));
	                			dataList.add(new AMFDataItem());
	                			dataList.add(new AMFDataItem((double)time2));
	                			
	                			
	                			byte[] respBuffer = dataList.serialize();
	                			RequestFunction func = new RequestFunction();
	                			func.setSize(respBuffer.length);
	                			func.setSrc(src1);
	                			func.setType(0x14);
	                			func.setTimecode(amfObj.getAbsTimecode());
	                			func.setWmsNumber(channel_id);
	                			
	                			func.addData(respBuffer, 0, respBuffer.length);
	                			
	                			List funcs = new ArrayList();
	                			funcs.add(func);
	                			NetConnectionProcessFunctions.processFunctions(conn,funcs);
	                		}
	                		else if(eventType == 0x06)
	                		{
	                			int pingResult = 0;
	                			
	                			if (data != null)
	                			{
	                				pingResult = BufferUtils.byteArrayToInt(data.buffer, data.offset+2, 4);
	                			}

	                			// Event 6 queues a response function with an empty byte array on
	                			// the connection.
	                			byte[] respBuffer = {};
	                			ResponseFunction func = new ResponseFunction(conn);
	                			func.addBytes(respBuffer);
	                			conn.getRespFunctions().add(func);
							}
	                		else if (eventType == 0x07)
	                		{
	                			int pingResponse = 0;
	                			
	                			if (data != null)
	                			{
	                				pingResponse = BufferUtils.byteArrayToInt(data.buffer, data.offset+2, 4);
	                			}
	                			
	                			// Event 7 passes the received value to the connection's ping
	                			// handling.
	                			conn.handlePingResult(pingResponse, true);
	                		}
	                	}
	                	else if (currentType == 0x14 || currentType == 0x11 || currentType == 0x12 || currentType == 0x0F || currentType == 0x13 || currentType == 0x10)
	            		{	
	            			// This looks up a function stored under this channel by an earlier
	            			// read.
	            			RequestFunction func = (RequestFunction)partialFunctions.get(new Integer(channel_id));
	            			
	            			// A message with size zero or less closes the connection and stops
	            			// parsing on its first occurrence.
	            			if (amfObj.getSize() <= 0)
	            			{
	            				WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.endsWith("", -22 - -6)+currentType+JSON.endsWith("", 31 * 27)+amfObj.getSize());
	            				
	            				if (!errorReported)
	            				{
	            					NetConnectionProcessData.closeConnection(conn);	
	            					errorReported = true;
	            					break;
	            				}
	            			}
	            			
	            			// a complete message always starts a new function
	            			boolean newFunc = (func == null);
	            			if (!newFunc)
	            				newFunc = true;
	            			
	            			if (newFunc)
	            			{
	            				// A new function copies size, source, type, absolute timecode and
	            				// channel from the AMFObj. It is tracked in prevRequests only when
	            				// its size is positive.
	            				func = new RequestFunction();
	            				func.setSize(amfObj.getSize());
	            				func.setSrc(amfObj.getSrc());
	            				func.setType(currentType);
	            				func.setTimecode(amfObj.getAbsTimecode());
	            				func.setWmsNumber(channel_id);
	            				
	            				partialFunctions.put(new Integer(channel_id), func);
	            				
	            				if (amfObj.getSize() > 0)
	            				{
	            					prevRequests.add(func);
	            				}
	            			}
	            			
	            			
	            			if (func != null)
	            			{
	            				// Every collected chunk is appended in arrival order.
	            				for (Iterator<AMFObjChunk> it = sData.iterator(); it.hasNext();)
	            				{
	            					AMFObjChunk aData = (AMFObjChunk)it.next();
	            					
	            					func.addData(aData.buffer, aData.offset, aData.len);	            					
	            				}
	            				
	            				if (byteContainerFull)
	            				{
	            					// The finished function is dispatched on its own, then dropped
	            					// from both prevRequests and partialFunctions so it is not
	            					// restored as partial.
	            					List l = new ArrayList();
	            					l.add(func);
	            					
	            					NetConnectionProcessFunctions.processFunctions(conn, l);
	            				
	            					prevRequests.remove(func);
	            					partialFunctions.remove(new Integer(channel_id));
	            				}
	            			}
	            			else
	            			{
	            				WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.endsWith("", 1712 / 249));
	            			}
	            		}
					}
				}
				
				// In both framings, off advances past the chunk just consumed.
				off += chunk;
				
				if (off >= len)
				{
					break;
				}
			}
			
			// Unread bytes are saved with the pending channel id. If a session-framed read ended
			// exactly partway through a message, only the channel id is saved.
			if (off < len)
				conn.setLeftOverData(inputBuffer, off, len-off, currentHeader);
			else if (currentHeader >= 0)
				conn.setLeftOverData(null, 0, 0, currentHeader);
			
			// Functions still partial go back to the connection, keyed by channel number, and are
			// removed from prevRequests.
			for (Iterator<RequestFunction> it = prevRequests.iterator(); it.hasNext();)
			{
				RequestFunction f = it.next();
				if (f.isPartial())
				{
					conn.addPartialFunction(new Integer(f.getWmsNumber()), f);
					it.remove();
				}
			}			
				
		}
		catch(Exception e)
		{	
			// Any exception is logged and not rethrown.
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.endsWith("", 61 * 33),e);
		}
		finally
		{
			in.release();
		}
	}

}
