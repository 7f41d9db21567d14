package com.lanteza.wms.server;

import org.apache.mina.common.ByteBuffer;

/**
 * Follows the chunks of an HTTP request body in chunked transfer encoding as its bytes arrive, so the decoder
 * hands the body on in pieces that end between chunk lines and ends the message at the last chunk.
 * processBytes answers PROCESS_LASTCHUNK (the last chunk and its trailer are complete), PROCESS_MORE (the bytes
 * so far may go on), PROCESS_NEEDDATA (the bytes end inside a chunk line: wait; nothing is taken) or
 * PROCESS_ERROR (not chunked encoding: the message ends).
 */
public class RtmpChunkedInfo
{
	public static final int PROCESS_LASTCHUNK = 0;
	public static final int PROCESS_MORE = 1;
	public static final int PROCESS_NEEDDATA = 2;
	public static final int PROCESS_ERROR = 3;

	private static final int STATE_SIZE = 0;
	private static final int STATE_DATA = 1;
	private static final int STATE_DATAEND = 2;
	private static final int STATE_TRAILER = 3;

	private int state = STATE_SIZE;
	private long remaining = 0;
	private long chunkCount = 0;

	public int processBytes(ByteBuffer in, int offset)
	{
		int state = this.state;
		long remaining = this.remaining;
		long chunkCount = this.chunkCount;
		int limit = in.limit();
		int pos = offset;

		while (pos < limit)
		{
			if (state == STATE_DATA)
			{
				long count = Math.min(remaining, limit - pos);
				pos += (int)count;
				remaining -= count;
				if (remaining == 0)
					state = STATE_DATAEND;
				continue;
			}

			// the other states read whole lines
			int lineEnd = -1;
			for (int i = pos; i < limit; i++)
			{
				if (in.get(i) == '\n')
				{
					lineEnd = i;
					break;
				}
			}
			if (lineEnd < 0)
				return PROCESS_NEEDDATA;

			int lineLen = lineEnd - pos;
			if (lineLen > 0 && in.get(lineEnd - 1) == '\r')
				lineLen--;

			if (state == STATE_DATAEND)
			{
				if (lineLen != 0)
					return commit(STATE_SIZE, 0, chunkCount, PROCESS_ERROR);
				state = STATE_SIZE;
			}
			else if (state == STATE_SIZE)
			{
				long size = 0;
				int digits = 0;
				for (int i = pos; i < pos + lineLen; i++)
				{
					int digit = Character.digit((char)(in.get(i) & 0xFF), 16);
					if (digit < 0)
						break;
					size = (size << 4) | digit;
					digits++;
				}
				if (digits == 0 || digits > 15)
					return commit(STATE_SIZE, 0, chunkCount, PROCESS_ERROR);
				chunkCount++;
				if (size == 0)
					state = STATE_TRAILER;
				else
				{
					state = STATE_DATA;
					remaining = size;
				}
			}
			else if (state == STATE_TRAILER)
			{
				if (lineLen == 0)
					return commit(STATE_SIZE, 0, chunkCount, PROCESS_LASTCHUNK);
			}
			pos = lineEnd + 1;
		}

		if (pos == offset || state == STATE_TRAILER)
			return PROCESS_NEEDDATA;
		return commit(state, remaining, chunkCount, PROCESS_MORE);
	}

	private int commit(int state, long remaining, long chunkCount, int result)
	{
		this.state = state;
		this.remaining = remaining;
		this.chunkCount = chunkCount;
		return result;
	}

	public long getChunkCount()
	{
		return chunkCount;
	}
}
