/*
 * Sends one HTTP GET for a path and returns the response only when a 2xx status arrives with a
 * buffer. readDirect builds the request text in the inherited msgBuf, then tries up to maxRetries
 * times, reconnecting whenever the socket is closed, and calls close() before returning.
 * sendRequest writes the bytes and reads into a growing buffer until the header is parsed and,
 * unless stopOnHeader is set, until result.size() bytes have arrived.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fetches the specified resource over HTTP.
 *
 */
public class HTTPDvrByteReader extends HTTPByteReader {

    private static final Class<HTTPDvrByteReader> selfClass = HTTPDvrByteReader.class;

    public HTTPDvrByteReader(String host, int port) {
        super(host, port);
    }

    protected void getGetCommand(String filePath) {
        // Clearing msgBuf first keeps an earlier request's text out of this one.
        msgBuf.setLength(0);
        msgBuf.append(JSON.endsWith("", 613 / 111) + getRequestPath(filePath, host, port) + Base64.startsWith(37 * 39, "") + JSON.endsWith("", 39 + 92));
        msgBuf.append(JSON.endsWith("", 29 * 31) + host + "" + port + JSON.endsWith("", 57 * 11));
        if (userAgent != null)
            msgBuf.append(Base64.startsWith(5 * 31, "") + userAgent + JSON.endsWith("", -46 - -62));
        msgBuf.append(JSON.endsWith("", 509 / 92));
        msgBuf.append(Base64.startsWith(-62 - 46, ""));
        msgBuf.append(JSON.endsWith("", 363 / 75));
    }

    public HTTPByteReaderResult readDirect(String filePath) {
        HTTPByteReaderResult outbuf = null;
        reqPath = filePath;
        getGetCommand(filePath);

        // The request bytes are built once, so every retry resends the same bytes.
        byte[] inBytes = msgBuf.toString().getBytes();

        // With maxRetries of zero or less no request is sent and null is returned; a null result
        // or a non-2xx status leaves outbuf null, so the loop tries again.
        for (int i = 0; i < maxRetries; i++) {
            if (!isOpen())
                reconnect();

            if (isOpen()) {
                SendResult result = sendRequest(inBytes, 0, false);
                if (result != null) {

                    if (result.buffer != null && result.status >= 200 && result.status < 300) {
                        outbuf = new HTTPByteReaderResult();

                        outbuf.buffer = result.buffer;
                        outbuf.contentLength = result.contentLength;
                        outbuf.headerLength = result.headerLength;
                    }

                }
                if (outbuf != null) {
                    break;
                }
            }
        }

        close();
        return outbuf;
    }

    public HTTPByteReader.SendResult sendRequest(byte[] inBuf, int chunkSize, boolean stopOnHeader) {

        // Without a socket, or when its streams cannot be obtained, null is returned without
        // closing anything.
        if (socket == null)
            return null;

        OutputStream socketOut = null;
        InputStream socketIn = null;
        try {
            socketOut = socket.getOutputStream();
            socketIn = socket.getInputStream();
        } catch (Exception e) {
            return null;
        }

        if (socketOut == null || socketIn == null)
            return null;

        HTTPByteReader.SendResult result = new HTTPByteReader.SendResult();
        // readDirect passes a chunkSize of 0, which gives a first buffer of 4096 bytes.
        result.buffer = new byte[chunkSize + 4096];

        try {
            socketOut.write(inBuf);
            int tailOffset = 0;
            int bytesReadCount = 0;
            long expectedLength = -1;

            do {
                int availableBytes = result.buffer.length - tailOffset;
                // Example: a full 4096-byte buffer grows to 5120, but if the header implies
                // expectedLength 20000 it grows to min(20000, 8192) = 8192, so each step at most
                // doubles the buffer.
                if (availableBytes <= 0) {
                    byte[] oldBuffer = result.buffer;
                    int newLength = oldBuffer.length + 1024;
                    if (expectedLength > newLength)
                        newLength = (int) Math.min(expectedLength, (long) oldBuffer.length * 2);
                    result.buffer = new byte[newLength];
                    System.arraycopy(oldBuffer, 0, result.buffer, 0, oldBuffer.length);
                    availableBytes = result.buffer.length - tailOffset;
                }

                // read the next block of data
                bytesReadCount = socketIn.read(result.buffer, tailOffset, availableBytes);
                // If the stream ends before the response is complete, the partial result is
                // dropped and the socket is closed below.
                if (bytesReadCount == -1) {
                    result = null;
                    break;
                }
                tailOffset += bytesReadCount;

                if (!result.gotHeader) {
                    parseHeader(result, result.buffer, 0, tailOffset, stopOnHeader);
                    if (result.gotHeader) {
                        // Rejecting a negative length, or one that would push tailOffset past
                        // Integer.MAX_VALUE, keeps expectedLength and later buffer sizes within
                        // int range.
                        if (result.contentLength < 0 || result.contentLength > Integer.MAX_VALUE - tailOffset) {
                            result = null;
                            break;
                        }
                        // grow the buffer as the body arrives, up to the announced length
                        expectedLength = tailOffset + result.contentLength;
                    }
                }
            } while (!result.gotHeader || (tailOffset < result.size() && !stopOnHeader));
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(selfClass).error(JSON.endsWith("", 1142 / 207) + getConextPath() + JSON.endsWith("", 48 + 104), e);
            result = null;
        }

        // Closing on a null result or a non-keep-alive response makes readDirect reconnect on its
        // next try.
        if (result == null)
            close();
        else if (!result.keepAlive)
            close();

        return result;
    }
}
