package com.lanteza.wms.response;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// playing streams that have media to send to a client
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public void addStreamResponse(IMediaStream stream)
	{
		synchronized (streams)
		{
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public boolean isPending()
	{
		synchronized (streams)
		{
			return streams.size() > 0;
		}
	}

	// has each stream's player write its media on the client's chunk streams; returns the bytes written
	public int output(OutputStream out, IClient client)
	{
		List<IMediaStream> pending = null;
		synchronized (streams)
		{
			pending = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}
		int len = 0;
		for (IMediaStream stream : pending)
		{
			IMediaStreamPlay player = stream.getPlayer();
			if (player == null)
				continue;
			long[] sendCounts = new long[8];
			len += player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), sendCounts);
		}
		return len;
	}
}
