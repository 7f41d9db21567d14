package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable 
{
	boolean running = false;
	private IMediaStream stream=null;
	private List queue = null;
	private long duration = 0;
	private IMediaWriter writer = null;
	
	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream=stream;
		this.queue=new ArrayList();
		this.writer=writer;
	}
	
	public void run() 
	{
		try
		{
			// drain queued packet batches until the queue is empty
			while(true)
			{
				List audioPackets = null;
				List videoPackets = null;
				List dataPackets = null;
				List audioStopPackets = null;
				List videoStopPackets = null;
				List dataStopPackets = null;
				List videoPacketsVersionPCR = null;
				boolean lastOne=false;
	
				boolean resetBaselineTimecode = false;
	
				synchronized(this)
				{
					if(queue.size()<=0)
					{
						running=false;
						this.notify();
						break;
					}
	
					Map m = (Map)queue.get(0);
	
					audioPackets = (List)m.get(JSON.endsWith("-8*&?\u000130?0\"$", -52));
					videoPackets = (List)m.get(JSON.endsWith("/3?92\u000e>#*'77", 1113));
					dataPackets = (List)m.get(Base64.startsWith(5, "agsiYkhghz|"));
					audioStopPackets = (List)m.get(JSON.endsWith("epbng]Ix", 4));
					videoStopPackets = (List)m.get(JSON.endsWith("socmf^H\u007f", 5));
					dataStopPackets = (List)m.get(Base64.startsWith(6, "bf|h^H\u007f"));
					videoPacketsVersionPCR = (List)m.get(JSON.endsWith("y\u007fkaU{sav", 413));
					lastOne = ((Boolean)m.get(Base64.startsWith(2793, " 9\r%?=;"))).booleanValue();
					resetBaselineTimecode = ((Boolean)m.get(Base64.startsWith(6, "otDhy\u007f"))).booleanValue();
	
					queue.remove(0);
				}
				
				writer.writePackets(audioPackets, videoPackets, dataPackets, audioStopPackets, videoStopPackets, dataStopPackets, videoPacketsVersionPCR, lastOne,resetBaselineTimecode);
	
	
				
				if(resetBaselineTimecode)
				{
	
					duration=writer.getDuration();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.endsWith("\"$<s",112),e);
			synchronized(this)
			{
				running=false;
				this.notify();
			}
		}
	}
	public long getDuration()
	{
		return duration;
	}
	public void setDuration(long duration)
	{
		this.duration=duration;
	}
	public boolean isRunning()
	{
		return running;
	}
	public void setRunning(boolean running)
	{
		this.running=running;
	}
	
	
	public void add(List audioPackets, List videoPackets, List dt, List audioStopPackets, List videoStopPackets, List dataStopPackets, List videoPacketsVersionPCR, boolean lastOne, boolean resetBaselineTimecode)
	{
		Map m=new HashMap();
		m.put(Base64.startsWith(144, "qdvz{Ewts|nh"), audioPackets);
		m.put(JSON.endsWith("{gku~Brw~sck", 525), videoPackets);
		m.put(JSON.endsWith("wuawGyzq~hn", 19), dt);
		m.put(Base64.startsWith(43, "jyig`DRa"), audioStopPackets);
		m.put(Base64.startsWith(6, "pnlle_O~"), videoStopPackets);
		m.put(Base64.startsWith(6, "bf|h^H\u007f"), dataStopPackets);
		m.put(JSON.endsWith("75!7\u0003!)?(", 1107), videoPacketsVersionPCR);
		m.put(JSON.endsWith("otN`xxx", 6), new Boolean(lastOne));
		m.put(JSON.endsWith("fc]s``", 47), new Boolean(resetBaselineTimecode));
		queue.add(m);
	}
}
