/*
 * Turns bytes received from one client connection into complete messages and acts on them.
 * processNextRequest first joins any bytes left over from the previous call with the new buffer.
 * It then walks the data one chunk at a time, reading either RTMP chunk headers or, for protocol
 * 4, headers parsed by the client's WOWZSession, and fills a per-chunk-stream AMFObj that is kept
 * on the client. A finished audio, video or data message is fed to the client's own media stream.
 * Control messages update the chunk size, buffer time or ping state, and command and data messages
 * become RequestFunctions, which flushFunction passes to RequestProcessFunctions once they are
 * complete. Anything still incomplete (trailing bytes, a payload being continued, partial
 * functions) is saved on the client, so each call depends on what the previous call for that
 * client left there.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Holds only static helpers and one constant; the per-connection parsing state lives on the Client
 * passed to each call.
 */
public class RequestProcessData
{
	
	/**
	 * A window into a byte array to parse. index is the first byte to read and myDataLen is the
	 * exclusive end index, not a count. A view of the received buffer that begins at start
	 * therefore uses start+receiveSize as its end.
	 */
	public static class ContentChunk
	{
		public byte[] myData=null;
		public int myDataLen=0;
		public int index=0;
	};

	/**
	 * Tolerance for a 24-bit absolute timestamp that wraps. If the stored absolute time lies
	 * within 250 of the start of a wrap period and the new value lies within about 250 of the
	 * 24-bit maximum, the new value is placed in the previous period.
	 */
	public static final long TIMEROLLOVERSLOP = 250;
	
    /**
     * Drops a client: logs its id, closes its MINA session and removes it from the virtual host.
     */
    protected static void killConnection(IVHost vhost, Client inClient)
    {
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.startsWith(-64 - -32,"") + inClient.getClientId());
		// The close and the removal run only when both vhost and inClient are non-null.
		if (vhost != null && inClient != null)
		{
        	IoSession inSession = inClient.getIoSession();
	        if (inSession != null)
	        {
	        	// Errors from closing are swallowed so that the removal from the vhost below still
	        	// runs.
	        	try
	        	{
	        		inSession.close();
	        	}
	        	catch (Exception e) {}
	        }
			vhost.removeClient(inClient.getClientId());
		}
    }

	/**
	 * Dispatches function at once if it is complete. It is wrapped in a one-element list for
	 * processFunctions, removed from functions so it is not processed again, and the client is
	 * touched. A partial function stays in functions, and processNextRequest later moves it to the
	 * client's partial map.
	 */
	public static void flushFunction(IVHost vhost, Client client, List functions, RequestFunction function)
	{
		if (!function.isPartial())
		{
			List f2 = new ArrayList();
			f2.add(function);
			RequestProcessFunctions.processFunctions(vhost, client, f2);
			functions.remove(function);
			client.touch();
		}
	}
    

	/**
	 * Parses receiveSize bytes starting at start in byteBuffer's backing array, continuing from
	 * whatever the previous call saved on the client. Complete functions are dispatched through
	 * flushFunction as they finish, and partial ones are moved from functions to the client.
	 * Exceptions are logged and not rethrown. The buffer is released on every path, so the caller
	 * must not use it after this returns.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer byteBuffer, int start, int receiveSize, List functions)
	{
		boolean isError = false;
        try
        {

        	// This is the leftover state from the previous call: the unparsed tail bytes, how many
        	// payload bytes were still missing, and the chunk stream id whose payload continues
        	// without a header (-1 if there is none). It is cleared now and set again at the end
        	// only if something is still incomplete.
        	byte[] leftOverData = client.getLeftOverData();
            int leftOverNeeded = client.getLeftOverMissing();
            int leftOverCID = client.getLeftOverCID();
            client.clearLeftOverData();

            // All indices below point into the whole backing array, so start is an absolute offset
            // into it.
            byteBuffer.position(0);
            byte[] myData = byteBuffer.array();

            ContentChunk[] contentChunks = null;
           
            if(leftOverData != null)
            {
                // When the new data covers the missing bytes, the leftover is completed in a
                // separate array with exactly leftOverNeeded new bytes, so the stalled chunk
                // parses on its own. The rest of the buffer, if any, is parsed in place as a
                // second chunk. Example: 5 leftover bytes, 3 missing, start 0 and receiveSize 10
                // give an 8-byte first chunk and a second view from index 3 to 10.
                if(leftOverNeeded > 0 && leftOverNeeded <= receiveSize)
                {
                    if(leftOverNeeded < receiveSize)
                        contentChunks = new ContentChunk[2];
                    else
                        contentChunks = new ContentChunk[1];

                    contentChunks[0] = new ContentChunk();
                    contentChunks[0].myDataLen = leftOverData.length + leftOverNeeded;
                    contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
                    System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length);
                    System.arraycopy(myData, start, contentChunks[0].myData, leftOverData.length, leftOverNeeded);

                    if(contentChunks.length > 1)
                    {
                        contentChunks[1] = new ContentChunk();
                        contentChunks[1].myDataLen = start+receiveSize;
                        contentChunks[1].myData = myData;
                        // The second view skips the bytes already copied into the first chunk.
                        contentChunks[1].index = start+leftOverNeeded;
                    }
                }
                else
                {
                    // The missing count is either 0 or larger than what arrived, so all the new
                    // bytes are appended to the leftover and parsed as one array. An incomplete
                    // tail is saved again at the end.
                    contentChunks = new ContentChunk[1];
                    contentChunks[0] = new ContentChunk();
                    contentChunks[0].myDataLen = leftOverData.length + receiveSize;
                    contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
                    System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length);
                    System.arraycopy(myData, start, contentChunks[0].myData, leftOverData.length, receiveSize);
                }
            }
            else
            {
                // Nothing is pending, so the received buffer is parsed in place without copying.
                contentChunks = new ContentChunk[1];
                contentChunks[0] = new ContentChunk();
                contentChunks[0].myDataLen = start+receiveSize;
                contentChunks[0].myData = myData;
                contentChunks[0].index = start;
            }

            // functionsByCid maps a chunk stream id to the function being built for it. It starts
            // with the partial functions the client kept from the previous call, and these are
            // also put back into functions so they are dispatched or saved again below.
            Map functionsByCid = new HashMap();
            Map partFuncs = client.getPartialFunctions();
            Set partFuncKeys = partFuncs.keySet();
            Iterator partFuncsIt = partFuncKeys.iterator();
            while (partFuncsIt.hasNext())
            {
                Integer key = (Integer)partFuncsIt.next();
                functionsByCid.put(key,partFuncs.get(key));
                functions.add(partFuncs.get(key));
            }
            client.clearPartialFunctions();
            
			// One AMFObj per chunk stream id, indexed by the id. Each holds header fields,
			// timestamps and received payload across calls.
			List reqAMFObjs = client.getReqAMFObjs();

			IApplicationInstance appInstance = client.getAppInstance();

			// streamMap stays null when the client has no application instance.
			MediaStreamMap streamMap = null;
			if (appInstance != null)
				streamMap = appInstance.getStreams();

			// Local copy of the receive chunk size. A set-chunk-size message updates it, so later
			// chunks in this same call are split with the new size.
			int chunkSize = client.getReceiveChunkSize();

			// Caches the stream found for the last media message's stream id, so consecutive
			// messages for the same id skip the map lookup. streamSrc is -1 when nothing is
			// cached.
			IMediaStream stream = null;
			int streamSrc = -1;

			AMFObj reqAMFObj = null;
            // Chunk stream id of reqAMFObj; the AMFObj is looked up again only when the id
            // changes.
            int lastCID = -1;

            int protocol = client.getProtocol();
            WOWZSession wowzSession = client.getWowzSession();

            for(int j=0;j<contentChunks.length;j++)
            {
			    // i is the read position and end the exclusive limit for this content chunk.
			    int i = contentChunks[j].index;
			    myData=contentChunks[j].myData;
			    int end=contentChunks[j].myDataLen;

			    // bytes still missing from the last incomplete RTMP chunk
			    int missingBytes = 0;

			    // Each pass parses one chunk: its header, then its payload. A pass that finds too
			    // few bytes breaks with i back at startIndex, so the whole chunk, header included,
			    // is saved as leftover.
			    while (true)
                {
				    int startIndex = i;
				    missingBytes = 0;
				    int headerLength = 0;
				    int nextHeaderSize;
				    int bytesRead;
				    int msgType;
				    int msgSrc;
				    WOWZHeader wowzHeader = null;

                    // Protocol 4 framing: headers are parsed and sized by the client's WOWZSession
                    // instead of by the RTMP basic header.
                    if(protocol == 4)
                    {
                        WOWZProtocolMsgResponse responseMsg;

                        // The previous call stopped inside this stream's payload, so the next
                        // bytes are payload with no header. The header fields already stored in
                        // the AMFObj are reused.
                        if(leftOverCID >= 0)
                        {
                            nextHeaderSize = leftOverCID;
                            leftOverCID = -1;
                            wowzHeader = null;
                        }
                        else
                        {

                            // A null header means there are too few bytes to parse one; the loop
                            // stops and the tail is saved.
                            wowzHeader = wowzSession.parseHeader(myData, i, end - i);
                            if(wowzHeader == null)
                                break;

                            // The header plus the payload the session inspects must be present
                            // before anything is consumed. A protocol message must be fully
                            // present; other messages need at most their first 512 bytes. Example:
                            // a 2000-byte non-protocol message needs header+512 bytes here, and
                            // the rest may arrive across later calls.
                            headerLength = wowzSession.getHeaderSize(wowzHeader.flags);
                            // payload handled per message is capped at 512 bytes; a protocol message is read whole
                            if(i + headerLength + (wowzHeader.isProtocol ? wowzHeader.size : Math.min(wowzHeader.size, 512)) > end)
                                break;

                            i += headerLength;

                            // A response action of 2 is treated as fatal: its description is
                            // logged and the client is dropped.
                            responseMsg = wowzSession.handleMessage(wowzHeader, myData, i, Math.min(wowzHeader.size, 512));
                            if(responseMsg.action == 2)
                            {
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.startsWith(30 - -55,"") + responseMsg.description);
								killConnection(vhost,client);
                            }
                            // Protocol messages are consumed whole here and never reach an AMFObj;
                            // the loop moves straight on to the next header.
                            if(wowzHeader.isProtocol)
                            {
                                if(wowzSession.handleProtocolMessage(wowzHeader, myData, i, wowzHeader.size).action == 2)
                                {
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.startsWith(-13 - -33,"") + responseMsg.description);
									killConnection(vhost,client);
                                }
                                i += wowzHeader.size;
                                continue;
                            }
                            // Other messages are routed by the header's cid, the same way an RTMP
                            // chunk stream id is used.
                            nextHeaderSize = wowzHeader.cid;
                        }

                        // Fetch or create the AMFObj for this id. The list is padded with nulls so
                        // that set at index nextHeaderSize is valid. Example: a list of size 3 and
                        // id 5 gets three nulls, making its size 6.
                        if(lastCID != nextHeaderSize)
                        {
                            reqAMFObj = null;
                            if(nextHeaderSize < reqAMFObjs.size())
                                reqAMFObj = (AMFObj)reqAMFObjs.get(nextHeaderSize);
                            if(reqAMFObj == null)
                            {
                                reqAMFObj = new AMFObj(nextHeaderSize, client.getObjectEncoding());
                                for(; reqAMFObjs.size() <= nextHeaderSize; reqAMFObjs.add(null)) { ; }
                                reqAMFObjs.set(nextHeaderSize, reqAMFObj);
                            }
                            lastCID = nextHeaderSize;
                        }

			            // Only a freshly parsed header updates size, type and stream id. Its
			            // timecode is either absolute or a delta added to the running absolute
			            // time.
			            if (wowzHeader != null)
			            {
			                reqAMFObj.setSize(wowzHeader.size);
			                reqAMFObj.setType(wowzHeader.type);
			                reqAMFObj.setSrc(wowzHeader.src);

			                if(wowzHeader.isTimecodeAbs)
			                    reqAMFObj.setAbsTimecodeLong(wowzHeader.timecode);
			                else
			                	reqAMFObj.incAbsTimecode(wowzHeader.timecode);
			            }
                            
			            msgSrc = reqAMFObj.getSrc();
			            msgType = reqAMFObj.getType();
			            // Payload still owed for the current message; a negative value means more
			            // bytes were stored than the header size allows.
			            int remainingBytesToRead = reqAMFObj.getSize()-reqAMFObj.getByteContainerLevel();

                        // This is an inconsistent state. The code logs the client id, version
                        // string, header length, stored byte count and a hex dump of up to 128
                        // bytes from this chunk's start. It then drops the client and reads no
                        // payload.
                        if(remainingBytesToRead < 0)
                        {
                            String flashVer = client.getFlashVer();
                            if (flashVer == null)
                                flashVer = JSON.endsWith("",-33 - 56);
                            String dataDump = "";
                            if (startIndex >= 0)
                            {
                                int dataLen = 128;
                                if (dataLen > end-startIndex)
                                    dataLen = end-startIndex;
                                if (dataLen > 0)
                                {
                                    dataDump = BufferUtils.encodeHexString(myData, startIndex, dataLen);
                                }
                            }
                            WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("",45 * 39) + client.getClientId() + "" + flashVer + JSON.endsWith("",1278 / 200) + headerLength + "" + reqAMFObj.getByteContainerLevel() + "" + dataDump);
			                // kill the connection
			                if (!isError)
			                	isError = true;
			                killConnection(vhost,client);
                            remainingBytesToRead = 0;
                        }
                            
			            // There is no per-chunk limit here, so all remaining payload that is
			            // present is taken. If the buffer ends first, this id is remembered so the
			            // next call treats its leading bytes as continuation payload. Example:
			            // 1000 bytes owed with 300 available reads 300 and sets leftOverCID.
			            bytesRead = remainingBytesToRead;
			            if(remainingBytesToRead > (end - i))
			            {
			                bytesRead = end - i;
			                leftOverCID = nextHeaderSize;
			            }

                    }
                    else
                    {
                        // RTMP chunk: the two top bits pick a 12, 8, 4 or 1 byte header (formats 0
                        // to 3), a length that includes the basic header byte.
                        headerLength = 1;

                        // the two high bits of the first byte select the header size
                        switch (myData[i] & 0xC0)
                        {
                            case 0:
                                headerLength = 12;
                                break;
                            case 64:
                                headerLength = 8;
                                break;
                            case 128:
                                headerLength = 4;
                                break;
                            case 192:
                                headerLength = 1;
                                break;
                            default:
                            	String flashVer = client.getFlashVer();
                            	if (flashVer == null)
                            		flashVer = Base64.startsWith(-2 - 17,"");
                            	String dataDump = "";
                            	if (startIndex >= 0)
                            	{
                            		int dataLen = 128;
                            		if (dataLen > end-startIndex)
                            			dataLen = end-startIndex;
                            		if (dataLen > 0)
                            		{
                            			dataDump = BufferUtils.encodeHexString(myData, startIndex, dataLen);
                            		}
                            	}
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("",63 * 43) + client.getClientId() + "" + flashVer + Base64.startsWith(21 * 43,"") + (myData[i] & 0xC0) + JSON.endsWith("",-64 - 19) + dataDump);
			                    // kill the connection
								if (!isError)
									isError = true;
			                    killConnection(vhost,client);
			                    break;
                        }

                        int idLen = 0;

                        // The low six bits are the chunk stream id. The values 0 and 1 mean the id
                        // follows in one or two more bytes.
                        nextHeaderSize = myData[i] & 0x3F;
                        // For 0 idLen is 1, and for 1 it is 2; the value read is offset by 64.
                        // Example: a first byte 0x01 followed by 0x10 0x01 reads 0x0110 = 272 with
                        // the little-endian flag, giving id 336. Afterwards i points at the last
                        // id byte, which the i++ below steps over.
                        if(nextHeaderSize <= 1)
                        {
                            i++;
                            idLen += nextHeaderSize + 1;
                            if((i + idLen) > end)
                            {
                                i = startIndex;
                                break;
                            }
                            nextHeaderSize = 64 + BufferUtils.byteArrayToInt(myData, i, idLen, true);
                            i += (idLen - 1);
                        }

                        if(lastCID != nextHeaderSize)
                        {
                            reqAMFObj = null;
                            if(nextHeaderSize < reqAMFObjs.size())
                                reqAMFObj = (AMFObj)reqAMFObjs.get(nextHeaderSize);
                            if(reqAMFObj == null)
                            {
                                reqAMFObj = new AMFObj(nextHeaderSize, client.getObjectEncoding());
                                for(; reqAMFObjs.size() <= nextHeaderSize; reqAMFObjs.add(null)) { ; }
                                reqAMFObjs.set(nextHeaderSize, reqAMFObj);
                            }
                            lastCID = nextHeaderSize;
                        }

                        // Stop unless the whole header is present. Rewinding to startIndex keeps
                        // the basic header for the next call.
                        if((i + headerLength + idLen) > end)
                        {
                            i = startIndex;
                            break;
                        }

                        i++;
                        long rxTimer = -1;
                        // Formats 0 to 2 carry a 3-byte big-endian timestamp, which is absolute
                        // for format 0 and a delta otherwise. The extended flag is set only here,
                        // so a format 3 chunk keeps the flag from the last header on this stream.
                        if(headerLength >= 4)
                        {
                            rxTimer = BufferUtils.byteArrayToInt(myData, i, 3, false);
                            // 0xFFFFFF marks an extended timestamp
                            reqAMFObj.setLongTimecode(rxTimer == 16777215L);
                            i += 3;
                        }
                        // Formats 0 and 1 also carry a 3-byte big-endian message length and a
                        // 1-byte type.
                        if(headerLength >= 8)
                        {
                            int rxMsgSize = BufferUtils.byteArrayToInt(myData, i, 3, false);
                            i += 3;
                            reqAMFObj.setSize(rxMsgSize);
                            int rxMsgType = (0xFF & myData[i]);
                            i++;
                            reqAMFObj.setType(rxMsgType);
                        }
                        if(headerLength == 12)
                        {
                            // stream id is little endian
                            reqAMFObj.setSrc(BufferUtils.byteArrayToInt(myData, i, 4, true));
                            i += 4;
                        }

                        // The 4-byte extended timestamp follows the header whenever the flag is
                        // set, including on format 3 chunks of the same message. It replaces
                        // rxTimer.
                        if(reqAMFObj.isLongTimecode())
                        {
                            if((i + 4) > end)
                            {
                                i = startIndex;
                                break;
                            }
                            rxTimer = BufferUtils.byteArrayToLong(myData, i, 4, false);
                            i += 4;
                        }

                        msgSrc = reqAMFObj.getSrc();
                        msgType = reqAMFObj.getType();
                        // Read at most one chunk of payload.
                        bytesRead = chunkSize;
                        if(headerLength >= 4)
                        {
                            // A header with a timestamp starts a new message, so any payload
                            // stored for an unfinished message on this stream is discarded.
                            reqAMFObj.clearByteContainer();
                        }
                        int reqBytesToRead = reqAMFObj.getSize() - reqAMFObj.getByteContainerLevel();
                        if(reqBytesToRead < 0)
                        {
                            String flashVer = client.getFlashVer();
                            if (flashVer == null)
                                flashVer = JSON.endsWith("",-26 - 12);
                            String dataDump = "";
                            if (startIndex >= 0)
                            {
                            	int dataLen = 128;
                            	if (dataLen > end-startIndex)
                            		dataLen = end-startIndex;
                            	if (dataLen > 0)
                            	{
                            		dataDump = BufferUtils.encodeHexString(myData, startIndex, dataLen);
                            	}
                            }
                            WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.startsWith(-28 - -9,"") + client.getClientId() + "" + flashVer + JSON.endsWith("",85 - 50) + headerLength + "" + reqAMFObj.getByteContainerLevel() + "" + dataDump);
			                // kill the connection
			                if (!isError)
			                	isError = true;
			                killConnection(vhost,client);
			                reqBytesToRead = 0;
                        }
                        // Payload for this chunk is the smaller of the chunk size and what the
                        // message still needs. Example: chunk size 128 with 300 owed reads 128,
                        // and with 40 owed it reads 40.
                        if(bytesRead > reqBytesToRead)
                            bytesRead = reqBytesToRead;
                        // Incomplete chunk: record the payload shortfall so the next call knows
                        // how many new bytes complete it. Example: 128 bytes to read with 50
                        // available leaves missingBytes at 78.
                        if((i + bytesRead) > end)
                        {
                            missingBytes = bytesRead - (end - i);
                            i = startIndex;
                            break;
                        }
 
                        // Format 3 has no timestamp, so the stored delta is reused. A delta from a
                        // format 1 or 2 header is stored for later format 3 chunks; absolute and
                        // extended values are not stored.
                        if(rxTimer == -1L)
                        {
                            rxTimer = reqAMFObj.getTimecode();
                        }
                        else
                        {
                            if(headerLength < 12 && !reqAMFObj.isLongTimecode())
                            {
                                reqAMFObj.setTimecode(rxTimer);
                            }
                        }

                        // Only the first chunk of a message updates the absolute time;
                        // continuation chunks keep it.
                        if(reqAMFObj.isByteContainerEmpty())
                        {
                            long timestampTmp = reqAMFObj.getAbsTimecode();

                            // An extended timestamp is passed to setAbsTimecodeLong whatever the
                            // header format was.
                            if(reqAMFObj.isLongTimecode())
                            {
                                reqAMFObj.setAbsTimecodeLong(rxTimer);
                                Base64.startsWith(446 / 106,"");
                            }
                            else if(headerLength == 12)
                            {
                                // Format 0: rxTimer is an absolute 24-bit value, and the bits
                                // above 24 in the stored time count the wraps.
                                long oldTimestamp = reqAMFObj.getAbsTimecode();
                                long oldTimestampWrap = oldTimestamp & ~0xffffffL;
                                long oldTimestampTmpMod = oldTimestamp & 0xffffffL;
                                // a small absolute timestamp just after a 24-bit wrap: stay in the previous wrap period
                                if((oldTimestampWrap > 0L) && (oldTimestampTmpMod <= TIMEROLLOVERSLOP) && (rxTimer >= 16776966L))
                                {
                                    // Example: a stored time of 0x1000064 (wrap 0x1000000, low
                                    // part 100) and an rxTimer of 16777000 give 0x1000000 -
                                    // 0x1000000 + 16777000 = 16777000. The time lands just before
                                    // the wrap instead of jumping ahead a whole period.
                                    long newTimestamp = oldTimestampWrap - 0x1000000L + rxTimer;
                                    reqAMFObj.setAbsTimecodeLong(newTimestamp);
                                    Base64.startsWith(11 * 11,"");
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.startsWith(641 / 176,"") + oldTimestampWrap + Base64.startsWith(16 + 102,"") + oldTimestampTmpMod + JSON.endsWith("",19 * 35) + rxTimer + JSON.endsWith("",37 - 60) + newTimestamp);
                                }
                                else
                                {
                                    // On the stream's first timestamp (stored absolute time 0),
                                    // the value is also kept as the timecode used by later format
                                    // 3 chunks.
                                    reqAMFObj.setAbsTimecodeShort(rxTimer);
                                    if(timestampTmp == 0L)
                                    {
                                        reqAMFObj.setTimecode(rxTimer);
                                    }
                                    JSON.endsWith("",-19 - -30);
                            	}
                            }
                            else
                            {
                                // Formats 1 to 3: rxTimer is a delta added to the absolute time.
                                reqAMFObj.incAbsTimecode(rxTimer);
                                Base64.startsWith(3 * 13,"");
                            }
                        }
                    }

                    List rxPartition = null;

                    // Counts every chunk the client has received. The count is stored on the
                    // AMFObj below to show how long an unfinished message has gone without new
                    // data.
                    long chunkCounter = client.incAndGetLastReqChunkCounter();
                    AMFObjChunk amfObjChunk = null;

                    // Store this chunk's payload and raise the fill level; the message is complete
                    // when the level reaches its size.
                    reqAMFObj.addChunk(myData, i, bytesRead);
                    reqAMFObj.incByteContainerLevel(bytesRead);
                    reqAMFObj.setChunkCounter(chunkCounter);
                    boolean hasAllMessages = reqAMFObj.isByteContainerFull();
                    if(hasAllMessages)
                    {
                        // When the message is complete, take its stored chunks; control message
                        // fields are read from the first chunk. Then reset the container and the
                        // extended flag for the next message on this id.
                        rxPartition = reqAMFObj.getChunks();
                        if(rxPartition.size() > 0)
                            amfObjChunk = (AMFObjChunk)rxPartition.get(0);
                        reqAMFObj.clearByteContainer();
                        reqAMFObj.setLongTimecode(false);
                    }

                    // every 100 chunks, check how many bytes are waiting in incomplete messages
                    if((chunkCounter % 100L) == 0L)
                    {
                        long totalReadWaiting = 0L;
                        long countObjects = 0L;
                        long longestWaiting = 0L;
                        Iterator objsIt = reqAMFObjs.iterator();
                        while(objsIt.hasNext())
                        {
                            AMFObj objTmp = (AMFObj)objsIt.next();
                            if(objTmp != null)
                            {
                                long lengthTmp = objTmp.getByteContainerLevel();
                                if(lengthTmp > 0L)
                                {
                                    totalReadWaiting += lengthTmp;
                                    // An object counts only if it holds stored payload, did not
                                    // receive this chunk, and has an id above 63 (an extended
                                    // chunk stream id). countObjects adds up their stored bytes,
                                    // not the number of objects.
                                    if(objTmp.getChunkCounter() != chunkCounter)
                                    {
                                        if(objTmp.getId() > 63)
                                        {
                                            long waiting = chunkCounter - objTmp.getChunkCounter();
                                            if(waiting > longestWaiting)
                                                longestWaiting = waiting;
                                            countObjects += lengthTmp;
                                        }
                                    }
                                }
                            }
                        }
                        // A limit of 0 or less turns the check off. Above the limit, the client is
                        // logged and dropped.
                        long modeMaxPendingBytes = client.getMaximumPendingReadBytes();
                        if(modeMaxPendingBytes > 0L)
                        {
                            if(countObjects > modeMaxPendingBytes)
                            {
                                String flashVer = client.getFlashVer();
                                if (flashVer == null)
                                    flashVer = Base64.startsWith(29 * 23,"");
                                WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.startsWith(88 + 111,"") + client.getClientId() + "" + flashVer + Base64.startsWith(96 + 120,"") + msgType
                                    + Base64.startsWith(26 - 7,"") + reqAMFObj.getSize()
                                    + Base64.startsWith(948 / 245,"") + countObjects + ""
                                    + modeMaxPendingBytes);
			                    // kill the connection
	                       		killConnection(vhost,client);
                            }
                        }
                    }

                    if(hasAllMessages)
                    {
                        // audio (8), video (9), data AMF0 (18), data AMF3 (15)
                        if ((msgType == 8 || msgType == 9 || msgType == 18 || msgType == 15) && msgSrc > 0)
                        {
                            // Media messages with a nonzero stream id look up their stream only
                            // when the id differs from the cached one.
                            if(msgSrc != streamSrc)
                                stream = streamMap.getStream(client, msgSrc);
                            if(stream != null)
                            {
                                IClient streamClient = stream.getClient();
                                // A stream owned by a different client is ignored. The message is
                                // then not fed, and the cache is cleared below.
                                if(streamClient != null && streamClient.getClientId() != client.getClientId())
                                    stream = null;
                            }
                            if(stream != null)
                            {
                                streamSrc = msgSrc;
                                int msgSize = reqAMFObj.getSize();
                                // The size, timecode and header length are set before
                                // startAudioPacket, startVideoPacket or startDataPacket, and the
                                // chunk data is added after it.
                                if(msgType == 8)
                                {
                                    stream.setAudioSize(msgSize);
                                    stream.setAudioTC(reqAMFObj.getAbsTimecode());
                                    stream.setHeaderSize(headerLength);
                                    stream.startAudioPacket();
                                    for(Iterator partitionIt = rxPartition.iterator(); partitionIt.hasNext();)
                                    {
                                        AMFObjChunk chunk = (AMFObjChunk)partitionIt.next();
                                        stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
                                    }
                                }
                                else if(msgType == 9)
                                {
                                    stream.setVideoSize(msgSize);
                                    stream.setVideoTC(reqAMFObj.getAbsTimecode());
                                    stream.setHeaderSize(headerLength);
                                    stream.startVideoPacket();
                                    for(Iterator partitionIt = rxPartition.iterator(); partitionIt.hasNext();)
                                    {
                                        AMFObjChunk chunk = (AMFObjChunk)partitionIt.next();
                                        stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
                                    }
                                }
                                else if((msgType == 18) || (msgType == 15))
                                {
                                    stream.setDataType(msgType);
                                    stream.setDataSize(msgSize);
                                    stream.setDataTC(reqAMFObj.getAbsTimecode());
                                    stream.setHeaderSize(headerLength);
                                    stream.startDataPacket();
                                    for(Iterator partitionIt = rxPartition.iterator(); partitionIt.hasNext();)
                                    {
                                        AMFObjChunk chunk = (AMFObjChunk)partitionIt.next();
                                        stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
                                    }
                                }
                                // The byte count approximates the wire size: payload, this chunk's
                                // header length, and one byte per chunk boundary. Example: 1000
                                // bytes with chunk size 128 and a 12-byte header count 1000 + 12 +
                                // 7 = 1019.
                                int totalMsgSize = msgSize;
                                totalMsgSize += headerLength;
                                totalMsgSize += (msgSize / chunkSize);

                                client.incrementMediaInBytes(totalMsgSize);
                                stream.incrementMediaInBytes(totalMsgSize);
                            }
                            else
                            {
                                streamSrc = -1;
                            }
                        }

                        // Data messages 15 and 18 also reach this point, so besides feeding the
                        // stream they become request functions below.
                        if (msgType != 8 && msgType != 9)
                        {
                            if(msgType == 1)
                            {
                                // set chunk size
                                if(amfObjChunk != null)
                                {
                                    // The new size is the first four bytes of the payload. A zero
                                    // or negative value keeps the current size, which is stored
                                    // back on the client either way.
                                    int rxChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
                                    if(rxChunkSize > 0)
                                        chunkSize = rxChunkSize;
                                }
                                client.setReceiveChunkSize(chunkSize);
                            }
                            else if(msgType == 3)
                            {
                                // bytes read report
                                int lastBytesReceived = 0;
                                if(amfObjChunk != null)
                                    lastBytesReceived = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
                            }
                            else if(msgType == 4)
                            {
                                // user control (ping)
                                int eventId = 0;
                                // The payload starts with a 2-byte event type, followed by the
                                // event data.
                                if(amfObjChunk != null)
                                    eventId = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);
                                // Event 3 carries a 4-byte stream id and a 4-byte buffer length at
                                // offsets 2 and 6.
                                if(eventId == 3)
                                {
                                    int streamId = 0;
                                    int bufferLength = 0;
                                    if(amfObjChunk != null)
                                    {
                                        streamId = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
                                        bufferLength = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 6, 4);
                                    }
                                    // Stream 0 sets the connection's buffer time. For any other
                                    // stream, an AMF invoke (type 20) is built with a name,
                                    // transaction 0, a null and the length. It is addressed to
                                    // that stream and dispatched at once, as if the client had
                                    // sent it.
                                    if(streamId == 0)
                                    {
                                        client.setBufferTime(bufferLength);
                                    }
                                    else
                                    {
                                        AMFDataList list = new AMFDataList();
                                        list.add(new AMFDataItem(Base64.startsWith(334 / 106,"")));
                                        list.add(new AMFDataItem(0.0D));
                                        list.add(new AMFDataItem());
                                        list.add(new AMFDataItem((double) bufferLength));
                                        byte data[] = list.serialize();
                                        int size = data.length;
                                        RequestFunction function = new RequestFunction();
                                        function.setSize(size);
                                        function.setSrc(streamId);
                                        function.setType(20);
                                        function.setTimecode(reqAMFObj.getAbsTimecode());
                                        function.setWmsNumber(lastCID);
                                        function.addData(data, 0, size);
                                        functions.add(function);
                                        flushFunction(vhost, client, functions, function);
                                    }
                                }
                                else if(eventId == 6)
                                {
                                    int timestamp = 0;
                                    if(amfObjChunk != null)
                                        timestamp = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
                                    byte data[] = new byte[0];
                                    // Event 6 queues an empty response function on the client.
                                    ResponseFunction irf = new ResponseFunction(client);
                                    irf.addBytes(data);
                                    client.getRespFunctions().add(irf);
                                }
                                else if(eventId == 7)
                                {
                                    int timestamp = 0;
                                    if(amfObjChunk != null)
                                        timestamp = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
                                    // Event 7 passes the echoed timestamp to the client's ping
                                    // handling.
                                    client.handlePingResult(timestamp, true);
                                }
                            }
                            else if ((msgType == 20)
                            		|| (msgType == 17)
                            		|| (msgType == 18)
                            		|| (msgType == 15)
                            		|| (msgType == 19)
                            		|| (msgType == 16))
                            {
                                // invoke, data and shared object messages become request functions
                                Integer cidKey = new Integer(nextHeaderSize);
                                // Look up any function already being built for this chunk stream
                                // id.
                                RequestFunction function = (RequestFunction)functionsByCid.get(cidKey);
                                // A zero-size message is logged with a hex dump of its first
                                // chunk, and the client is dropped.
                                if(!(reqAMFObj.getSize() > 0))
                                {
                                    String flashVer = client.getFlashVer();
                                	if (flashVer == null)
                                		flashVer = JSON.endsWith("",-65 - 62);
                                    String dataDump = "";
                                    if (startIndex >= 0 && amfObjChunk != null)
                                    	dataDump = BufferUtils.encodeHexString(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.startsWith(-37 - -34,"") + client.getClientId() + "" + flashVer + JSON.endsWith("",17 * 25) + msgType + JSON.endsWith("",83 + 73) + reqAMFObj.getSize() + "" + dataDump);
                                    // kill the connection
                            		if (!isError)
                            			isError = true;
                                    killConnection(vhost,client);
                                }
                                boolean isNewFunction = false;
                                if (function == null)
                                	isNewFunction = true;
                                if (!isNewFunction)
                                	isNewFunction = true;
                                if(isNewFunction)
                                {
                                    // The function copies the message header and is registered by
                                    // chunk stream id. It joins functions only when its size is
                                    // positive.
                                    function = new RequestFunction();
                                    function.setSize(reqAMFObj.getSize());
                                    function.setSrc(reqAMFObj.getSrc());
                                    function.setType(msgType);
                                    function.setTimecode(reqAMFObj.getAbsTimecode());
                                    function.setWmsNumber(nextHeaderSize);
							        function.setHeaderSize(headerLength);
                                    functionsByCid.put(cidKey, function);
                                    if(reqAMFObj.getSize() > 0)
                                        functions.add(function);
                                }

		                        if (function != null)
                                {   
                                    // Every chunk's payload is appended. Because the message is
                                    // complete here, the id entry is removed, and flushFunction
                                    // dispatches the function once it is no longer partial.
                                    for(Iterator partitionIt = rxPartition.iterator(); partitionIt.hasNext();)
                                    {
                                        AMFObjChunk chunk = (AMFObjChunk)partitionIt.next();
                                        function.addData(chunk.buffer, chunk.offset, chunk.len);
                                    }
                                    if(hasAllMessages)
                                        functionsByCid.remove(cidKey);
                                    flushFunction(vhost, client, functions, function);
                                }
		                        else
		                        {
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("",94 - 55));
									if (!isError)
										isError = true;
		                        }
                            }
                        }
                    }

                    // Move past this chunk's payload; the loop also ends when exactly end is
                    // reached.
                    i += bytesRead;
                    if (i >= end)
                        break;
                }

      			// Save the unparsed bytes with the missing count and the continuation id. When
      			// every byte was used but a protocol 4 payload continues, only the id is saved.
      			if (i < end)
      				client.setLeftOverData(myData, i, end-i, missingBytes, leftOverCID);
      			else if (leftOverCID >= 0)
      				client.setLeftOverData(null, 0, 0, 0, leftOverCID);            	
            }

            // keep functions that are still incomplete for the next call
            Iterator functionsIt = functions.iterator();
            // Functions that are still partial go to the client, keyed by chunk stream id, and
            // leave the list. The next call puts them back through getPartialFunctions.
            while(functionsIt.hasNext())
            {
                RequestFunction function = (RequestFunction)functionsIt.next();
                if(function.isPartial())
                {
                    client.addPartialFunction(new Integer(function.getWmsNumber()), function);
                    functionsIt.remove();
                }
            }

        }
        catch(Exception e2)
        {
			// Any exception stops parsing this buffer; it is logged, and whatever state was
			// already saved on the client stays.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("",15 + 10), e2);
			return;
        }
        finally
        {
        	// Releases the MINA buffer on every path, including after an exception.
        	byteBuffer.release();
        }
    }

}
