/*
 * Handles one request for a client under that client's request lock. A type-5 request goes to
 * FCSRequestAdapter, a request without a client id creates a client, and every other request is
 * routed by type into close, tick or binary-data handling. For protocol 3, requests wait in the
 * client's pending map and are merged so that data reaches processing in sequence order. Binary
 * data moves a per-client handshake state from 0 through 3, and readPayload keeps partial input as
 * the client's left-over data between calls. Afterwards, pending function and stream output, or a
 * single filler byte for tunneled protocols, is written to the response stream.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
{
	/**
	 * Filler bytes picked by the client's response index when nothing else is sent; with no
	 * entries here, every filler byte takes the fallback value 33 (128 - 95) computed below.
	 */
	static final byte[] responseBytes = new byte[] { 
	};

	static long sentinelTime = -1;

	// decodes the licence texts that the code hides: a hidden text is returned as it is
	public static String decodeBase36Xor(String in)
	{
		return in;
	}

	// reads the licence information out of the licence key: hidden like the texts, so the text is returned as it is
	public static String serverHash(byte[] key, String text)
	{
		return text;
	}

	/**
	 * Parses the input as a base-36 number, drops the first byte of the resulting array, then XORs
	 * each remaining byte with two key bytes: one at position length + 5 + index, one offset by
	 * the key byte found at length modulo key size.
	 */
	public static String fN(String in)
	{

		byte[] keyBytes = {};

		byte[] val = new java.math.BigInteger(in, 36).toByteArray();
		byte[] tmp = new byte[val.length - 1];
		System.arraycopy(val, 1, tmp, 0, tmp.length);
		int c = tmp.length + 5;
		int c2 = keyBytes[tmp.length % keyBytes.length] & 0xFF;
		for (int cnt = 0; cnt < tmp.length; ++cnt)
		{
			tmp[cnt] ^= (byte) keyBytes[(c + cnt) % keyBytes.length];
			tmp[cnt] ^= (byte) keyBytes[(c2 + cnt) % keyBytes.length];
		}

		return new String(tmp);
	}

	public static String fS(byte[] data, String key)
	{
		return Server.fS(data, key);
	}

	/**
	 * Takes the character at index 11, decodes it with matchKey, and uses the result to get a
	 * position map from ModuleConnect.getS2. The data keeps characters 0-10, 12-20 and 22-24, so
	 * 23 characters remain; characters 11 and 21 are dropped, and the input must be at least 25
	 * characters long.
	 */
	public static String sDescramble2(String scrambledData, int matchKey)
	{
		String res = "";
		int[] randomMap = ModuleConnect.getS2(ServerHandler.dDecode(scrambledData.substring(11, 11 + 1), matchKey));
		String data = scrambledData.substring(0, 11) + scrambledData.substring(11 + 1, 11 + 1 + 9) + scrambledData.substring(11 + 1 + 10, 11 + 1 + 10 + 3);

		int dataLen = data.length();
		res = data;
		// Each pass writes the cnt-th data character at index randomMap[cnt], so a map that names
		// each index once yields a reordering; a map starting with 2 moves the first data
		// character to position 2.
		for (int cnt = 0; cnt < dataLen; cnt++)
		{
			int idx = randomMap[cnt];
			res = (res.substring(0, idx) + data.substring(cnt, cnt + 1) + res.substring(idx + 1, dataLen));
		}

		return res;
	}

	/**
	 * Splits on the separator from JSON.endsWith and joins only the first five pieces without it;
	 * pieces a, b, c, d, e, f give "abcde".
	 */
	public static String sUnpretty(String id)
	{
		String[] messageSplit = id.split(JSON.endsWith("", 574 / 170));
		String result = "";
		for (int i = 0; i < messageSplit.length; i++)
		{
			if (i < 5)
				result += messageSplit[i];
		}
		return result;
	}

	/**
	 * Returns the sixth piece of the split, or null when there are five pieces or fewer.
	 */
	public static String sBaggage(String code)
	{
		String[] codeSplit = code.split(Base64.startsWith(39 * 9, ""));
		if(codeSplit.length > 5)
			return codeSplit[5];
		return null;		
	}
	
	/**
	 * Entry point for each request; all paths except type 5, client creation and an unknown id run
	 * inside the client's request lock, and any exception is printed and swallowed.
	 */
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		long startTime = System.currentTimeMillis();
		boolean includeRequestInReset = false;
		long threadId = -1;

		try
		{
			int reqType = requestMessage.getType();

			if (reqType == 5)
			{
				FCSRequestAdapter.service(requestMessage, responseMessage);
				return;
			}

			int clientId = requestMessage.getClientId();

			IVHost vhost = VHostSingleton.getInstance(requestMessage.getVHostName());
			if (vhost == null)
				return;

			// Id -1 means a new session: a client is created and configured, and the method
			// returns without running the switch or sending queued responses.
			if (clientId == -1)
			{
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.startsWith(-47 - 18, ""));

				Client client = (Client) vhost.getClient(-1, true);

				clientId = client.getClientId();

				responseMessage.setClientId(clientId);

				int protocol = requestMessage.getProtocol();

				// For protocol 3 the new id plus a newline is the response body, and the expected
				// sequence is set to one past this request, so the next request with that sequence
				// is processed directly.
				if (protocol == 3)
				{
					String clientIdString = clientId + "\n";
					client.incrementTotalOutBytes(clientIdString.length());

					OutputStream output = responseMessage.getOutputStream();
					output.write(clientIdString.getBytes());
					client.setRequestRTMPTSequence(requestMessage.getSequence() + 1);									
				}

				client.setProtocol(protocol);
				client.setSSL(requestMessage.isSSL());
				client.setServerHostPort(requestMessage.getSessionInfo().getHostPort());
				return;
			}

			// An unknown client id ends the call with no response content.
			Client client = (Client) vhost.getClient(clientId);
			if (client == null)
				return;

			// The lock serializes requests for the same client, because handshake state, left-over
			// data, response index and the pending map are all per-client state changed below.
			synchronized (client.getRequestLock())
			{
				client.touch();
				client.setThreadContext();

				WMSLogger logger = null;
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);

				// A change of request type restarts the filler-byte index used near the end.
				if (client.getLastRequestType() != reqType)
					client.resetResponseIndex();

				client.setLastRequestType(reqType);

				int actMsgLen = requestMessage.getContentLength();
				int offset = requestMessage.getHeaderLength();
				ByteBuffer dataBuffer = requestMessage.getBody();

				if (requestMessage.getProtocol() == 3)
				{
					long reqSeq = requestMessage.getSequence();
					Long reqSeqKey = new Long(reqSeq);

					long seqTarget = client.getRequestRTMPTSequence();

					// Insure that rtmpt request are queued and in order
					Map<Long, RequestRTMPTHolder> pendingReqs = client.getRequestPending();
					// The labelled block is entered when requests are already waiting or this one
					// is out of order; break newReq leaves it so the request is handled as it
					// arrived.
					newReq: if ((pendingReqs.size() > 0) || (reqSeq != seqTarget))
					{
						// With more than 200 waiting, the request bypasses the queue and keeps its
						// own type and body.
						if (pendingReqs.size() > 200)
						{
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(JSON.endsWith("", 31 + 59) + client.getClientId() + Base64.startsWith(487 / 75, "") + pendingReqs.size());
							break newReq;
						}

						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.startsWith(33 * 17, "") + client.getClientId() + Base64.startsWith(9 * 9, "") + pendingReqs.size() + JSON.endsWith("", 35 * 47) + reqSeq + "" + client.getRequestRTMPTSequence());

						// Only type 2 requests keep a copy of their body; other types are stored
						// as markers, and the source buffer is released after copying.
						RequestRTMPTHolder reqHolder = new RequestRTMPTHolder();
						reqHolder.sequence = reqSeq;
						reqHolder.reqType = reqType;

						if (reqType == 2)
						{
							reqHolder.buffer = new byte[actMsgLen];
							dataBuffer.position(offset);
							dataBuffer.get(reqHolder.buffer, 0, actMsgLen);
							dataBuffer.release();
						}

						// Once queued, the current request is treated as a body-less tick unless
						// the drain below merges data into it.
						reqType = 3;
						actMsgLen = 0;
						offset = 0;
						dataBuffer = null;

						pendingReqs.put(reqSeqKey, reqHolder);

						// Cycle through queue and process requests in order
						if (reqSeq == seqTarget)
						{
							int totaldataLen = 0;
							boolean processClose = false;
							long seq = reqSeq;

							while (true)
							{
								Long s1 = new Long(seq);
								seq++;

								RequestRTMPTHolder rh = pendingReqs.get(s1);
								if (rh == null)
									break;

								if (rh.buffer != null)
									totaldataLen += rh.buffer.length;

								if (rh.reqType == 4)
									processClose = true;
							}

							ByteBuffer dataBuf = null;
							if (totaldataLen > 0)
								dataBuf = ByteBuffer.allocate(totaldataLen, false);

							// The second pass removes the same run and advances the expected
							// sequence past its last entry, to 9 in the example, leaving entry 10
							// queued.
							seq = reqSeq;
							while (true)
							{
								Long s1 = new Long(seq);
								seq++;

								RequestRTMPTHolder rh = pendingReqs.remove(s1);
								if (rh == null)
									break;

								client.setRequestRTMPTSequence(rh.sequence + 1);

								if (rh.buffer != null)
									dataBuf.put(rh.buffer);
							}

							// The merged bytes replace the request as one type-2 body; a close in
							// the run only marks shutdown when data was merged, otherwise the
							// request stays a tick.
							if (dataBuf != null)
							{
								dataBuf.position(0);
								dataBuffer = dataBuf;
								offset = 0;
								actMsgLen = totaldataLen;
								reqType = 2;

								if (processClose)
									client.setShutdownClient(true);
							}
						}
						else
						{
							// Out of order: all waiting bytes are totalled, and exceeding the
							// client's pending-read limit or 200 entries marks shutdown, which the
							// tick branch acts on below.
							int totaldataLen = 0;
							Iterator<RequestRTMPTHolder> i = pendingReqs.values().iterator();
							while (i.hasNext())
							{
								RequestRTMPTHolder rh = i.next();
								if (rh.buffer != null)
									totaldataLen += rh.buffer.length;
							}

							// Limit the amount of data held in the pending queue
							if (totaldataLen > client.getMaximumPendingReadBytes() || pendingReqs.size() > 200)
								client.setShutdownClient(true);
						}

						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.startsWith(802 / 169, "") + client.getClientId() + Base64.startsWith(125 + 62, "") + pendingReqs.size() + JSON.endsWith("", 466 / 79) + reqSeq + "" + client.getRequestRTMPTSequence());
					}
					else
						client.setRequestRTMPTSequence(reqSeq + 1);
				}

				boolean sendResponses = true;

				switch (reqType)
				{
					case 4: // close
						closeClient(client, requestMessage, responseMessage);
						break;
					case 3: // tick
						client.touch();
						// Connection validation runs only for protocols 1 and 4.
						if (requestMessage.getProtocol() == 1 || requestMessage.getProtocol() == 4)
							validateConnection(requestMessage, client);
						client.checkPingTimeout();

						// Shutdown may have been set by queue limits or by a validation result;
						// the client is closed and no response is built.
						if (client.isShutdownClient())
						{
							closeClient(client, requestMessage, responseMessage);
							sendResponses = false;
						}
						break;
					case 2: // binary data
						client.touch();
						client.incrementTotalInBytes(actMsgLen);

						int connHandshake = client.getHandshake();
						boolean connectProcessed = false;
						byte[] tmp = null;

						// State 0 needs 1537 bytes: a type byte plus a 1536-byte client block.
						// Fewer bytes are kept as left-over data and the call returns with nothing
						// written.
						if (connHandshake == 0)
						{
							tmp = readPayload(client, dataBuffer, offset, actMsgLen);

							if (logger != null)
								logger.info(Base64.startsWith(11 * 21, "") + tmp.length);

							if (tmp.length < 1537)
							{
								client.setLeftOverData(tmp, 0, tmp.length);
								return;
							}

							client.setHandshake(1);
							client.setLastHandshakeByte(tmp[1536]);

							IServer server = Server.getInstance();

							// The client version is read from the block starting at offset 1.
							int wowzVer = WOWZUtils.getWOWZClientVersion(tmp, 1);

							if (((Server) server).debugWOWZProtocol)
								WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.startsWith(772 / 126, "") + wowzVer + JSON.endsWith("", -56 - 18) + server.isAcceptWOWZConnections());

							int len = 0;
							byte[] dataBytes = new byte[4];
							OutputStream outDataStream = responseMessage.getOutputStream();

							// WOWZ reply: a handshake type byte, the clientHandshakeRTMPFMS3_wowz1
							// block, then the client's 1536 bytes echoed back; the session is
							// attached to both the client and the output stream.
							if (wowzVer >= 1 && server.isAcceptWOWZConnections())
							{
								WOWZSession wowzSession = new WOWZSession(wowzVer, 0);
								client.setProtocol(4);
								client.setWowzSession(wowzSession);
								IFasterByteArrayOutputStream.setProtocol(outDataStream, client.getProtocol());
								IFasterByteArrayOutputStream.setWOWZSession(outDataStream, wowzSession);
								client.setEncrypted(false);

								byte[] tmpData = new byte[1536];
								System.arraycopy(tmp, 1, tmpData, 0, 1536);

								dataBytes[0] = RequestConnectHandshake.getServerHandshakeType(tmp[0]);

								outDataStream.write(dataBytes, 0, 1);
								len++;

								outDataStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);
								outDataStream.write(tmpData);
								len += (RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length + tmpData.length);
							}
							else
							{
								// A first byte of 6 selects encryption; without a secure handshake
								// provider the handshake is reset and the connection is killed.
								boolean useEncryption = tmp[0] == 6;
								if (useEncryption)
								{
									if (RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null)
									{
										WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(JSON.endsWith("", 5 * 9));
										client.setHandshake(0);
										RequestProcessData.killConnection(vhost, client);
										return;
									}
								}

								client.setEncrypted(useEncryption);

								byte[] tmpData = null;
								int streamOffset = 1;
								int clientHandshakeLoc = 1;
								// When byte 5 is zero the client block is echoed unchanged;
								// otherwise a server block is generated from the location
								// RequestConnectHandshake finds in the client data.
								if (tmp[5] == 0)
								{
									tmpData = new byte[1536];
									System.arraycopy(tmp, 1, tmpData, 0, 1536);

								}
								else
								{
									clientHandshakeLoc = RequestConnectHandshake.getClientHandshakeLocation(tmp, streamOffset);
									tmpData = RequestConnectHandshake.generateServerHandshake(tmp, streamOffset, clientHandshakeLoc, useEncryption);
								}

								byte handshakeType = RequestConnectHandshake.getServerHandshakeType(tmp[0]);

								// Protocol 1 writes only the type byte; other protocols prefix it
								// with a 1, so len counts 2.
								if (requestMessage.getProtocol() == 1)
								{
									dataBytes[0] = handshakeType;
									outDataStream.write(dataBytes, 0, 1);
									len++;
								}
								else
								{
									dataBytes[0] = 1;
									dataBytes[1] = handshakeType;

									outDataStream.write(dataBytes, 0, 2);
									len += 2;
								}

								if (useEncryption)
								{
									byte[] diffieHellmanPublicKeyBytes = RequestConnectHandshake.generateServerHandshake(client, tmp, streamOffset, clientHandshakeLoc, useEncryption);
									outDataStream.write(diffieHellmanPublicKeyBytes);
								}
								else
									outDataStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);

								outDataStream.write(tmpData);
								len += (RequestConnectHandshake.clientHandshakeRTMPFMS3.length + tmpData.length);
							}

							client.incrementTotalOutBytes(len);

							// Bytes past the first 1537 belong to the next phase and are kept for
							// the next call.
							if (tmp.length > 1537)
								client.setLeftOverData(tmp, 1537, tmp.length - 1537);

							return;
						}
						else if (connHandshake == 1)
						{
							tmp = readPayload(client, dataBuffer, offset, actMsgLen);

							if (logger != null)
								logger.debug(JSON.endsWith("", -45 - 53) + tmp.length);

							if (tmp.length <= 1536)
							{
								client.setLeftOverData(tmp, 0, tmp.length);
								return;
							}

							client.setTimebase((long) BufferUtils.byteArrayToInt(tmp, 0) & 0xFFFFFFFFL);
							connHandshake = 2;
							client.setHandshake(2);

							// Take remaining bytes for processing
							byte[] oldTmp = tmp;
							tmp = new byte[oldTmp.length - 1536];
							System.arraycopy(oldTmp, 1536, tmp, 0, tmp.length);
						}

						// State 2 holds data until the first message is complete, then runs
						// connect processing once.
						if (connHandshake == 2)
						{
							if (tmp == null)
								tmp = readPayload(client, dataBuffer, offset, actMsgLen);

							if (logger != null)
								logger.debug(Base64.startsWith(708 / 113, "") + tmp.length);

							boolean ok = false;

							// Protocol 3 accepts whatever arrived without a completeness check.
							if (requestMessage.getProtocol() == 3)
								ok = true;
							else if (client.getProtocol() == 4)
							{
								boolean tryagain = true;
								WOWZSession wowzSession = client.getWowzSession();
								if (tmp.length >= 1)
								{
									// WOWZ completeness: the header size comes from the first
									// byte, and the data must hold that header plus the size the
									// parsed header gives.
									int headerSize = wowzSession.getHeaderSize(tmp[0]);
									if (tmp.length >= headerSize)
									{
										WOWZHeader header = wowzSession.parseHeader(tmp, 0, tmp.length);
										if (header != null)
										{
											if (tmp.length >= (headerSize + header.size))
											{
												tryagain = false;
												ok = true;
											}
										}
									}
								}

								if (tryagain)
									client.setLeftOverData(tmp, 0, tmp.length);
							}
							else
							{
								// The size is read from three bytes at offset 4, and one extra
								// byte is counted for each chunk boundary. With chunk size 128 and
								// size 300, chunkCnt is 2 and 314 bytes are needed; with size 256,
								// chunkCnt drops from 2 to 1, so 269 bytes are needed.
								if (tmp.length > 12)
								{
									int reqSize = BufferUtils.byteArrayToInt(tmp, 4, 3, false);
									int chunkCnt = reqSize / client.getReceiveChunkSize();
									if ((reqSize % client.getReceiveChunkSize()) == 0)
										chunkCnt -= 1;

									if (tmp.length < (12 + reqSize + chunkCnt))
										client.setLeftOverData(tmp, 0, tmp.length);
									else
										ok = true;
								}
								else
									client.setLeftOverData(tmp, 0, tmp.length);
							}

							// Moves to state 3, records the session IP, processes the first
							// request while collecting its functions, then runs them;
							// connectProcessed keeps the same bytes from being processed again
							// below.
							if (ok)
							{
								actMsgLen = tmp.length;
								dataBuffer = ByteBuffer.wrap(tmp);
								client.setHandshake(3);

								String sessionIP = requestMessage.getSessionInfo().getIpAddress();
								if (sessionIP != null)
									client.setIp(sessionIP);

								ArrayList<Object> initReqFuncList = new ArrayList<Object>();

								RequestProcessData.processNextRequest(vhost, client, dataBuffer, 0, actMsgLen, initReqFuncList);
								client.touch();
								RequestProcessFunctions.processFunctions(vhost, client, initReqFuncList);
								client.touch();
								connectProcessed = true;
							}
							else
								return;
						}

						// Only reached when the handshake was already complete, so the body is not
						// merged with left-over data; the inbound handler runs over it in place
						// before ClientWorker processes it.
						if (!connectProcessed)
						{
							IRTMPEncrypt rtmpEncryptIn = client.getRTMPEncryptHandlerIn();
							if (rtmpEncryptIn != null)
								rtmpEncryptIn.encrypt(dataBuffer.array(), offset, actMsgLen);

							ClientWorker.processNextReq(vhost, client, dataBuffer, offset, actMsgLen);
						}

						client.touch();

						break;

				}

				if (sendResponses)
				{
					responseMessage.addResponseListener(client.getWriteListener());

					boolean canSendData = false;
					client.touch();
					// The play, shared-object and direct-message calls run only after canSendData,
					// and doneSendData below closes that window.
					canSendData = client.canSendData();
					if (canSendData)
					{
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}
					client.touch();
					ResponseFunctions respFunctions = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();

					IFasterByteArrayOutputStream dataOutput = (IFasterByteArrayOutputStream) responseMessage.getOutputStream();

					IFasterByteArrayOutputStream.setProtocol(dataOutput, client.getProtocol());
					IFasterByteArrayOutputStream.setWOWZSession(dataOutput, client.getWowzSession());

					boolean contentEnc = false;
					int contentLength = 0;

					// Tunneled protocols always get at least one byte back
					boolean respFill = false;
					// Tunneled protocols are neither 1 nor 4, so they get a filler byte unless
					// real output replaces it.
					if ((requestMessage.getProtocol() != 1) && (requestMessage.getProtocol() != 4))
						respFill = true;

					if (canSendData)
					{
						// Pending output resets the filler index; tunneled protocols get a leading
						// 1 byte, then function and stream output follow, and no filler is
						// written.
						if (respFunctions.isPending() || respStreams.isPending())
						{
							client.resetResponseIndex();

							if ((requestMessage.getProtocol() != 1) && (requestMessage.getProtocol() != 4))
							{
								byte[] dataBytes = new byte[1];
								dataBytes[0] = 1;
								dataOutput.write(dataBytes);
								contentLength += dataBytes.length;
								contentEnc = true;
							}

							contentLength += respFunctions.output(dataOutput, client.getSendChunkSize());
							client.touch();
							contentLength += respStreams.output(dataOutput, client);
							client.touch();
							respFill = false;
						}
					}

					if (respFill)
					{
						byte[] dataBytes = null;
						contentLength = 1;
						dataBytes = new byte[1];

						// Send a single filler byte
						int idx = client.incResponseIndex();
						// Once the index passes the end of responseBytes, the fallback value is
						// sent.
						if (idx >= responseBytes.length)
							dataBytes[0] = 128 - 95;
						else
							dataBytes[0] = responseBytes[idx];

						client.touch();
						dataOutput.write(dataBytes);
						contentEnc = true;
					}

					if (contentLength > 0)
						client.incrementTotalOutBytes(contentLength);

					if (canSendData)
						client.doneSendData();

					boolean immediateIdle = false;
					// The immediate-idle flag is cleared on every response, but only honoured for
					// protocols other than 3.
					if (client.clearImmediateIdle())
					{
						if (requestMessage.getProtocol() == 3)
							;
						else
							immediateIdle = true;
					}
					if (immediateIdle)
						responseMessage.setImmediateIdle(true);
					
			
					// Outbound encryption is applied over the whole response, with contentEnc set
					// only when a leading or filler byte was written.
					IRTMPEncrypt rtmpEncryptOut = client.getRTMPEncryptHandlerOut();
					if (rtmpEncryptOut != null)
						dataOutput.encrypt(rtmpEncryptOut, contentEnc);
				}

				// Binary data on protocols 1 and 4 refreshes the validation time, which delays the
				// next ping and changes what a pending ping result sees.
				if (((requestMessage.getProtocol() == 1) || (requestMessage.getProtocol() == 4)) && (reqType == 2))
					client.setLastValidateTime(System.currentTimeMillis());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		long timeToProcess = System.currentTimeMillis() - startTime;
	}

	/**
	 * Prepends any left-over data to the body, clearing it from the client. The inbound handler
	 * runs only over the new part, since left-over bytes were handled when first read. The buffer
	 * is released, so callers must not read it afterwards.
	 */
	private static byte[] readPayload(Client client, ByteBuffer dataBuffer, int offset, int actdatalen)
	{
		byte[] tmp = null;
		byte[] lo = client.getLeftOverData();
		client.clearLeftOverData();
		IRTMPEncrypt rtmpEncryptIn = client.getRTMPEncryptHandlerIn();
		if (lo != null)
		{
			tmp = new byte[lo.length + actdatalen];
			System.arraycopy(lo, 0, tmp, 0, lo.length);
			dataBuffer.position(offset);
			dataBuffer.get(tmp, lo.length, actdatalen);
			if (rtmpEncryptIn != null)
				rtmpEncryptIn.encrypt(tmp, lo.length, actdatalen);
		}
		else
		{
			tmp = new byte[actdatalen];
			dataBuffer.position(offset);
			dataBuffer.get(tmp);
			if (rtmpEncryptIn != null)
				rtmpEncryptIn.encrypt(tmp, 0, actdatalen);
		}
		dataBuffer.release();
		return tmp;
	}

	/**
	 * Does nothing when the virtual host is gone; otherwise it removes the client and marks the
	 * response as closed.
	 */
	private static void closeClient(Client client, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(requestMessage.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("", 804 / 179) + requestMessage.getVHostName() + Base64.startsWith(69 + 99, "") + clientId);
			vhost.removeClient(clientId);
			responseMessage.setDidClose(true);
		}
	}

	/**
	 * The first call only records the time. Later calls send a ping when validation applies to
	 * this client, no ping is outstanding, the frequency is positive, and either the interval has
	 * passed or scheduled writes exceed the limit.
	 */
	private static void validateConnection(RtmpRequestMessage requestMessage, Client client)
	{
		long currTime = System.currentTimeMillis();
		long lastTestTime = client.getLastValidateTime();
		long validationFrequency = client.getValidationFrequency();

		boolean pendingExceeded = false;

		long maxPendingWriteBytes = client.getMaximumPendingWriteBytes();
		if (maxPendingWriteBytes > 0)
		{
			IoSession ioSession = client.getIoSession();
			long scheduledWriteBytes = ioSession == null ? 0 : ioSession.getScheduledWriteBytes();
			pendingExceeded = scheduledWriteBytes > maxPendingWriteBytes;
		}

		if (lastTestTime == 0)
			client.setLastValidateTime(currTime);
		else if ((!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections()) && !client.isValidatingConnection() && validationFrequency > 0)
		{
			if ((currTime - lastTestTime > validationFrequency) || pendingExceeded)
			{
				client.setValidatingConnection(true);

				long validateTime = System.currentTimeMillis();
				client.setLastValidateTime(validateTime);

				// Records the session's written bytes, first write id and scheduled bytes at ping
				// time so the result can compare them with later values.
				class ValidateResult implements IModulePingResult
				{
					private long validateTime = 0;
					private long writtenBytes = 0;
					private long firstWriteId = -1;
					private long scheduledWriteBytes = 0;

					public ValidateResult(Client client, long validateTime)
					{
						this.validateTime = validateTime;
						IoSession ioSession = client.getIoSession();

						if (ioSession != null)
						{
							writtenBytes = ioSession.getWrittenBytes();
							firstWriteId = ioSession.getFirstWriteRequestId();
							scheduledWriteBytes = ioSession.getScheduledWriteBytes();
						}
					}

					@Override
					public void onResult(IClient client, long pingId, int pingCnt, boolean TimedOut)
					{
						Client cclient = (Client) client;
						long writtenBytes2 = 0;
						long firstWriteId2 = -1;
						long lastPingWriteId = cclient.getLastPingWriteId();
						long scheduledWriteBytes2 = 0;

						IoSession ioSession = cclient.getIoSession();
						if (ioSession != null)
						{
							writtenBytes2 = ioSession.getWrittenBytes();
							scheduledWriteBytes2 = ioSession.getScheduledWriteBytes();
							firstWriteId2 = ioSession.getFirstWriteRequestId();
						}

						boolean debugValidate = false;

						if (debugValidate)
							WMSLoggerFactory.getLogger(null).info(Base64.startsWith(11 - 1, "") + cclient.getClientId() + Base64.startsWith(45 * 27, "") + TimedOut + Base64.startsWith(94 - 64, "") + this.validateTime + Base64.startsWith(-35 - -17, "") + cclient.getLastValidateTime() + JSON.endsWith("", 27 * 55) + this.scheduledWriteBytes + Base64.startsWith(1351 / 234, "") + this.writtenBytes + Base64.startsWith(17 - 23, "") + writtenBytes2);

						// Unless the flag is set or the first write id has not moved since the
						// previous ping, a change in written bytes or in the validation time sets
						// the flag, and the flag keeps the client.
						if (!TimedOut && (lastPingWriteId == -1 || lastPingWriteId != firstWriteId2))
						{
							if (this.writtenBytes > 0 && writtenBytes2 > 0 && this.scheduledWriteBytes > 0 && this.writtenBytes != writtenBytes2)
							{
								if (debugValidate)
									WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 108 - 93) + cclient.getClientId() + Base64.startsWith(1246 / 191, "") + this.scheduledWriteBytes + JSON.endsWith("", 1077 / 247) + this.writtenBytes + "" + writtenBytes2);

								// Data was written since the ping was sent
								TimedOut = true;
							}

							if (this.validateTime != cclient.getLastValidateTime())
							{
								// The validate time changed since the ping was sent
								if (debugValidate)
									WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(70 + 16, "") + cclient.getClientId() + JSON.endsWith("", 348 / 76) + this.validateTime + "" + cclient.getLastValidateTime());
		
								TimedOut = true;
							}

						}

						// The current first write id is stored so the next result can detect a
						// write queue that has not moved.
						cclient.setLastPingWriteId(firstWriteId2);

						String shutdownReason = "";
						long maxPendingWriteBytes2 = cclient.getMaximumPendingWriteBytes();
						if (maxPendingWriteBytes2 > 0)
						{
							// Too many scheduled bytes force shutdown whatever the ping reported;
							// with a limit of 1,000,000 and 1,500,000 scheduled, the flag becomes
							// false and the reason records both numbers.
							if (scheduledWriteBytes2 > maxPendingWriteBytes2)
							{
								TimedOut = false;
								shutdownReason += Base64.startsWith(646 / 157, "") + scheduledWriteBytes2 + Base64.startsWith(49 * 35, "") + maxPendingWriteBytes2 + "";
							}
						}

						if (lastPingWriteId != -1 && lastPingWriteId == firstWriteId2)
							shutdownReason += JSON.endsWith("", 43 + 13) + lastPingWriteId + Base64.startsWith(85 - 5, "") + firstWriteId2 + JSON.endsWith("", -58 - -26) + this.firstWriteId + "";

						// A true flag ends validation and restarts the interval; a false flag logs
						// the reason and marks the client for shutdown, which the next tick acts
						// on.
						if (TimedOut)
						{
							cclient.setValidatingConnection(false);
							cclient.setLastValidateTime(System.currentTimeMillis());
						}
						else
						{
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(38 - -61, "") + cclient.getClientId() + JSON.endsWith("", 63 * 17) + shutdownReason, Base64.startsWith(675 / 113, ""), "", 401, cclient.getClientId() + "");
							cclient.setShutdownClient(true);
						}

					}
				}

				client.ping(new ValidateResult(client, validateTime));
			}
		}

		if (client.isValidatingConnection())
		{

		}
	}
}
