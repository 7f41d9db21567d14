package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends what an RTSP client plays as RTP, through the RTP packetizers of the session's audio and video tracks:
 * the new packets of the live stream of the same name, or the packets of the session's file, paced in real
 * time from the timecode where the play started (a short way ahead).
 */
public class RTPPlayer
{
	private static final long VOD_READAHEAD = 1000;

	private IMediaStream stream = null;
	private Object lock = new Object();
	private long lastSeq = -1;
	private long vodBaseTC = -1;
	private long vodBaseTime = -1;
	private long vodReadTC = 0;
	private PlaylistCursor cursor = new PlaylistCursor();
	private List<AMFPacket> pendingPackets = new ArrayList<AMFPacket>();
	private boolean peeked = false;

	public RTPPlayer(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	// the RTP sequence number of the next packet of the track (what the RTP-Info of the play announces)
	public int getNextAudioSequence()
	{
		RTPStream rtpStream = stream.getRTPStream();
		return nextSequence(rtpStream == null ? null : rtpStream.getAudioTrack());
	}

	public int getNextVideoSequence()
	{
		RTPStream rtpStream = stream.getRTPStream();
		return nextSequence(rtpStream == null ? null : rtpStream.getVideoTrack());
	}

	private int nextSequence(RTPTrack track)
	{
		if (track == null || track.getRTPPacketizer() == null)
			return 1;
		return track.getRTPPacketizer().getNextSequence();
	}

	// the first packets of the file, up to the play start plus the given time; play sends them first
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long millis)
	{
		synchronized(lock)
		{
			readVOD(rtpStream, rtpStream.getVODStartTimeTC() + millis);
			peeked = true;
			return new ArrayList<AMFPacket>(pendingPackets);
		}
	}

	// the file's packets go out in real time from this timecode on
	public void resetVODThrottling(long timecode)
	{
		synchronized(lock)
		{
			vodBaseTC = timecode;
			vodBaseTime = System.currentTimeMillis();
		}
	}

	// a new play: a live stream starts again at its last key frame; the file goes on from where the session
	// put its reader, unless the packets there were peeked already
	public void reset()
	{
		synchronized(lock)
		{
			lastSeq = -1;
			if (!peeked)
			{
				vodBaseTime = -1;
				vodReadTC = 0;
				cursor = new PlaylistCursor();
				pendingPackets.clear();
			}
			peeked = false;
		}
	}

	public int play(OutputStream out)
	{
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream == null)
			return 0;
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		synchronized(lock)
		{
			if (rtpStream.isLive())
				takeLivePackets(stream, packets);
			else
				takeVODPackets(rtpStream, packets);
		}
		int bytes = 0;
		for (AMFPacket packet : packets)
			bytes += send(rtpStream, stream, out, packet);
		return bytes;
	}

	private void takeLivePackets(IMediaStream stream, List<AMFPacket> packets)
	{
		IMediaStream liveStream = stream.getStreams().getStream(stream.getName());
		if (liveStream == null)
			return;
		List<AMFPacket> playPackets = liveStream.getPlayPackets();
		if (playPackets == null)
			return;
		int start = 0;
		if (lastSeq < 0)
		{
			// a new play starts at the last video key frame
			for (int i = playPackets.size() - 1; i >= 0; i--)
			{
				if (FLVUtils.isVideoKeyFrame(playPackets.get(i)))
				{
					start = i;
					break;
				}
			}
		}
		for (int i = start; i < playPackets.size(); i++)
		{
			AMFPacket packet = playPackets.get(i);
			if (packet.getSeq() > lastSeq)
			{
				packets.add(packet);
				lastSeq = packet.getSeq();
			}
		}
	}

	private void takeVODPackets(RTPStream rtpStream, List<AMFPacket> packets)
	{
		if (vodBaseTime < 0)
			resetVODThrottling(rtpStream.getVODStartTimeTC());
		long sendTC = vodBaseTC + (System.currentTimeMillis() - vodBaseTime);
		long playLen = rtpStream.getVODPlayLen();
		readVOD(rtpStream, playLen > 0 ? Math.min(sendTC + VOD_READAHEAD, playLen) : sendTC + VOD_READAHEAD);
		while (pendingPackets.size() > 0 && pendingPackets.get(0).getAbsTimecode() <= sendTC)
			packets.add(pendingPackets.remove(0));
	}

	private void readVOD(RTPStream rtpStream, long toTC)
	{
		IMediaReader reader = rtpStream.getMediaReader();
		if (reader == null || toTC <= vodReadTC)
			return;
		PlaylistWriteControl writeControl = cursor.getWriteControl();
		writeControl.setMaxTC(toTC);
		reader.writePackets(pendingPackets, cursor, writeControl, cursor.getWriteResults(), new long[8], null);
		vodReadTC = toTC;
	}

	private int send(RTPStream rtpStream, IMediaStream stream, OutputStream out, AMFPacket packet)
	{
		RTPTrack track = null;
		if (packet.getType() == 8)
			track = rtpStream.getAudioTrack();
		else if (packet.getType() == 9)
			track = rtpStream.getVideoTrack();
		if (track == null || track.getRTPPacketizer() == null)
			return 0;
		try
		{
			return track.getRTPPacketizer().handleAMFPacket(out, stream, track, packet, packet.getAbsTimecode());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.send: ", e);
		}
		return 0;
	}
}
