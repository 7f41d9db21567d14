/*
 * Stand-in (stubs/): the gathered write of the server's own MINA build (a response's header and body buffers sent
 * as one message). Stock MINA has no such write, so the buffers are handed to the session or to the encoder's
 * output one after another, in order.
 */
package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class FastMinaMessage
{
	private List<ByteBuffer> buffers = null;
	private int size = 0;

	public FastMinaMessage(List<ByteBuffer> buffers, int size)
	{
		this.buffers = buffers;
		this.size = size;
	}

	public List<ByteBuffer> getBuffers()
	{
		return buffers;
	}

	public int getSize()
	{
		return size;
	}

	public WriteFuture write(IoSession session)
	{
		WriteFuture future = null;
		for (ByteBuffer buffer : buffers)
			future = session.write(buffer);
		return future;
	}

	public void write(ProtocolEncoderOutput out)
	{
		for (ByteBuffer buffer : buffers)
			out.write(buffer);
	}
}
