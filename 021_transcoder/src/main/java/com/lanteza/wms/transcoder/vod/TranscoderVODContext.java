package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The VOD transcoding state of a virtual host: the encoders that sessions have released for
 * reuse. Its watchdog drops the encoders that stopped and it shuts all of them down with the
 * virtual host.
 */
public class TranscoderVODContext
{
	private IVHost vhost = null;
	private List<TranscoderVODEncoder> idleEncoders = new ArrayList<TranscoderVODEncoder>();

	public TranscoderVODContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void releaseEncoder(TranscoderVODEncoder encoder)
	{
		encoder.deactivate();
		synchronized (idleEncoders)
		{
			if (!idleEncoders.contains(encoder))
				idleEncoders.add(encoder);
		}
	}

	public void doWatchdog()
	{
		synchronized (idleEncoders)
		{
			Iterator<TranscoderVODEncoder> iter = idleEncoders.iterator();
			while (iter.hasNext())
			{
				if (!iter.next().isRunning())
					iter.remove();
			}
		}
	}

	public void shutdown()
	{
		synchronized (idleEncoders)
		{
			for (TranscoderVODEncoder encoder : idleEncoders)
				encoder.shutdown();
			idleEncoders.clear();
		}
	}

	@Override
	public String toString()
	{
		return "{TranscoderVODContext: vhost:" + (vhost == null ? null : vhost.getName()) + " idleEncoders:" + idleEncoders.size() + "}";
	}
}
