/*
 * Processes each inbound message for a connection as a state machine keyed on its handshake stage.
 * Stage 0 writes an opening handshake. Stage 1 collects at least 3073 bytes of peer handshake,
 * carrying partial data across calls as left-over bytes, then replies with a plain or WOWZ
 * handshake, moves to stage 2 and runs the handshake callback. Later messages are parsed into
 * requests, ping and idle checks run, a bytes-received acknowledgement may be queued, and queued
 * responses and published media are written to the response stream. Any exception is caught and
 * logged rather than thrown to the caller.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Provides handling for NetConnections
 *
 */
public class NetConnectionAdapter
{

    public NetConnectionAdapter()
    {
        super();
    }

    public static void service(INetConnection inNetConnection, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
    {
	    try
        {
            // At stage 0 no body is read or counted; the connection only answers and advances.
            int handshakeStage = inNetConnection.getHandshake();
            if (handshakeStage == 0)
            {
                OutputStream os = responseMessage.getOutputStream();
                // The buffer holds a leading version byte 0x03, with the handshake block copied in
                // from offset 1.
                byte[] out = new byte[1537];
                out[0] = 0x03;
                
				Server s = (Server) Server.getInstance();

                if (s.debugWOWZProtocol)
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.endsWith("", 53 * 31) + s.isInitiateWOWZConnections());
				
				// A server setting picks which template handshake block is sent.
				if (s.isInitiateWOWZConnections())
				{
	   	            System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, out, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				}
				else
				{
	   	            System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, out, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				}
                
                os.write(out);

                // Returning here skips body parsing and the output flush below for this message.
                inNetConnection.setHandshake(1);
                return;
            }

            int size = requestMessage.getContentLength();
            int messageStart = requestMessage.getHeaderLength();
            ByteBuffer content = requestMessage.getBody();

            ((NetConnection) inNetConnection).incrementTotalInBytes(size);

            INetConnectionCallResult callResult = null;

            //	Handshake
            if (handshakeStage == 1)
            {
                // An empty message leaves the stage at 1 and writes nothing.
                if (size == 0)
                    return;

                byte[] rb = readBodyBytes(inNetConnection, content, messageStart, size);

                // A short buffer is kept whole as left-over data, and the next call appends to it
                // in readBodyBytes. For example, messages of 1537 and then 1536 bytes reach 3073
                // on the second call.
                if (rb.length < 3073)
                {
                    inNetConnection.setLeftOverData(rb, 0, rb.length);
                    return;
                }

                OutputStream os = responseMessage.getOutputStream();

                // The version is read from offset 1, past the leading byte. A value of 1 or more
                // switches this connection to the WOWZ protocol.
                int wowzClientVersion = WOWZUtils.getWOWZServerVersion(rb, 1);
				
				if (((Server) Server.getInstance()).debugWOWZProtocol)
				{
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.endsWith("", 649 / 120) + wowzClientVersion);
				}					

				if (wowzClientVersion >= 1)
				{
					WOWZSession wowzSession = new WOWZSession(wowzClientVersion, 0);
					
					// Protocol 4 and the session are set on the connection and on the stream, so
					// the reply and all later writes use them.
					inNetConnection.setProtocol(4);
					inNetConnection.setWowzSession(wowzSession);

	                IFasterByteArrayOutputStream.setProtocol(os, 4);
					IFasterByteArrayOutputStream.setWOWZSession(os, wowzSession);

					byte[] wowzRs = RequestConnectHandshake.generateWOWZClientHandshake(rb, 1);
                    os.write(wowzRs);
				}
				else
				{
					byte[] rs = RequestConnectHandshake.generateClientHandshake(rb, 1);
                    os.write(rs);
				}

				inNetConnection.setHandshake(2);
                // Zeroing size keeps the handshake bytes from being parsed as requests below,
                // while queued output still flushes.
                size = 0;
                
                callResult = inNetConnection.getHandshakeResult();
                
                if (callResult != null)
                {
                    callResult.onResult(inNetConnection, null, null);
                }
            }

            if (size > 0)
            {
                inNetConnection.setLastValidateTime(System.currentTimeMillis());

                List requestList = new ArrayList();

                NetConnectionProcessData.processNextRequest(inNetConnection, content, messageStart, size, requestList);

				if (requestList.size() > 0)
				{
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.startsWith(636 / 157, "") + requestList.size());
				}

                inNetConnection.packetComplete();
                inNetConnection.checkPingTimeout();
                inNetConnection.checkLastIdlePing();

				long totalInBytes = inNetConnection.getTotalInBytes();
				
				// Once total bytes received pass the next threshold, the threshold is advanced and
				// an empty response function is queued for output.
				if (totalInBytes > inNetConnection.getNextConfirmBytesReceived())
				{
					inNetConnection.incrementNextConfirmBytesReceived();
	            	byte data[] = new byte[]{};
	            	
	            	ResponseFunction responseFunction = new ResponseFunction(inNetConnection);
					responseFunction.addBytes(data);
					inNetConnection.getRespFunctions().add(responseFunction);
				}

                inNetConnection.setLastValidateTime(System.currentTimeMillis());
            }

            int packetSize = 0;

            OutputStream os = responseMessage.getOutputStream();

            // The stream is re-tagged from connection state on every call, because a new output
            // stream may be supplied with each message.
            IFasterByteArrayOutputStream.setProtocol(os, inNetConnection.getProtocol());
            IFasterByteArrayOutputStream.setWOWZSession(os, inNetConnection.getWowzSession());

            ResponseFunctions respFunctions = inNetConnection.getRespFunctions();
            // Queued responses are written in chunks of the send chunk size, and the bytes written
            // count toward the output total.
            if (respFunctions.isPending())
                packetSize += respFunctions.output(os, inNetConnection.getSendChunkSize());

            INetConnectionPublisher publishHandler = inNetConnection.getPublishHandler();
            if (publishHandler != null)
            {
                byte[] remaining = null;
                long[] info = new long[8];
                // Bytes written by the publish handler count both as media output and toward the
                // total output.
                int bytesDelta = publishHandler.play(inNetConnection, os, info);
                packetSize += bytesDelta;
                ((NetConnection) inNetConnection).incrementMediaOutBytes(bytesDelta, 1);
            }

            ((NetConnection) inNetConnection).incrementTotalOutBytes(packetSize);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.startsWith(49 * 57, ""), e);
        }
    }

    /**
     * Returns the left-over bytes followed by size bytes read from messageStart, and clears the
     * left-over data. For example, 1000 left-over bytes and 2073 new bytes give a 3073-byte array.
     * The buffer is released, so the caller must not read content afterwards.
     */
    private static byte[] readBodyBytes(INetConnection inNetConnection, ByteBuffer content, int messageStart, int size)
    {
        byte[] rb = null;

        byte[] wb = inNetConnection.getLeftOverData();
        inNetConnection.clearLeftOverData();

        if (wb != null)
        {
            rb = new byte[wb.length + size];
            System.arraycopy(wb, 0, rb, 0, wb.length);
            content.position(messageStart);
            content.get(rb, wb.length, size);
        }
        else
        {
            rb = new byte[size];
            content.position(messageStart);
            content.get(rb);
        }

        content.release();

        return rb;
    }

}
