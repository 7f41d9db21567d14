/*
 * Holds one media packet as an ordered list of buffer fragments and writes it into an IMediaStream
 * as a tag header followed by the fragment bytes. For H.264 video, write walks the payload as
 * 4-byte length-prefixed NAL units to choose the frame type, to collect SPS and PPS units and to
 * optionally drop NAL types, then stores or sends the resulting codec config on the RTPTrack.
 * Several helpers first rewrite start-code payloads into length-prefixed form by replacing the
 * fragment list. The fragment list and the size field are shared by every method and must stay in
 * step. Stream properties are read once, on the first write that has a stream.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Mutable packet whose payload is the concatenation of its fragments; the rewriting methods
 * replace the fragments and reset size rather than editing in place.
 */
public class RTPPacket
{
	/**
	 * Sum of fragment lengths must equal size; addFragment and clearFragments keep them matched,
	 * but getFragments exposes this live list, so direct edits bypass size.
	 */
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>(); 
	
	protected long seq = 0L;
	/**
	 * write takes its own timecode argument for stream timing; this field appears only in its
	 * debug text.
	 */
	protected long timecode = 0L;
	protected long timecodeMillis = 0L;
	/**
	 * Only the low 24 bits reach the wire, as bytes 2 to 4 of the five-byte video tag.
	 */
	protected long timeoffset = 0L;
	protected int size = 0;
	/**
	 * 9 takes the video path in write, 8 the audio path, and 18 or 15 the data path.
	 */
	protected int type = 9;
	/**
	 * Only codec 7 with type 9 is parsed as H.264 NAL units in write.
	 */
	protected int codec = 7;
	/**
	 * Shifted into the upper nibble of the video tag byte; write uses 1 for key frames, 2
	 * otherwise and 3 for B slices.
	 */
	protected int frameType = 0;
	protected boolean debugLog = false;
	protected boolean isRTPPacketDebug = false;
	/**
	 * Stays -1 until loadProperties reads it, with 0 as the default; only a value above zero turns
	 * on NAL type filtering in write.
	 */
	protected int nalUnitFilter = -1;
	protected boolean isISliceKey = true;
	protected boolean isAllISliceKey = false;
	/**
	 * Cleared by loadProperties so stream properties are read at most once per packet object.
	 */
	protected boolean getProperties = true;
	protected boolean fixH264WrappingProblems = true;
	protected boolean sendCodecConfigChanges = false;
	
	/**
	 * Copies at most maxbytes of payload in fragment order into a new array; returns null when
	 * size or maxbytes is zero or less. Example: fragments of 3 and 5 bytes with maxbytes 4 give
	 * all 3 bytes of the first and 1 of the second.
	 */
	public byte[] getBytes(int maxbytes)
	{
		byte[] b = null;

		int maxlen=Math.min(maxbytes, this.size);
		if (maxlen > 0)
		{
			b = new byte[maxlen];
			
			int bcount = 0;

			Iterator<IPacketFragment> i = this.fragments.iterator();
			while(i.hasNext())
			{
				IPacketFragment fragment = i.next();
				
				// Takes the smaller of what is still wanted and what this fragment holds, so a
				// final fragment is only partly copied.
				int cplen = maxlen - bcount;
				if (cplen > fragment.getLen())
					cplen = fragment.getLen();
				System.arraycopy(fragment.getBuffer(),fragment.getOffset(),b,bcount,cplen);
				bcount += cplen;
				
				if (bcount >= maxbytes)
					break;
			}
		}

		return b;
	}

	public RTPPacket()
	{
		
	}
	
	/**
	 * Copies the listed fields into a new packet; the new list holds the same fragment objects, so
	 * both packets share buffers.
	 */
	@Override
	public RTPPacket clone()
	{
		RTPPacket rtppacket = new RTPPacket();
		rtppacket.seq = this.seq;
		rtppacket.timecode = this.timecode;
		rtppacket.timecodeMillis = this.timecodeMillis;
		rtppacket.timeoffset = this.timeoffset;
		rtppacket.size = this.size;
		rtppacket.type = this.type;
		rtppacket.codec = this.codec;
		rtppacket.frameType = this.frameType;
		rtppacket.debugLog = this.debugLog;
		rtppacket.isRTPPacketDebug = this.isRTPPacketDebug;
		rtppacket.nalUnitFilter = this.nalUnitFilter;
		rtppacket.isISliceKey = this.isISliceKey;
		rtppacket.isAllISliceKey = this.isAllISliceKey;
		rtppacket.getProperties = this.getProperties;
		rtppacket.fixH264WrappingProblems = this.fixH264WrappingProblems;
		rtppacket.fragments.addAll(this.fragments);
		return rtppacket;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public RTPPacket(long seq,long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<IPacketFragment> getFragments()
	{
		return this.fragments;
	}
	/**
	 * Null when the packet has no fragments.
	 */
	public IPacketFragment getFirstFragment()
	{
		if (this.fragments.size() > 0)
			return this.fragments.get(0);
		return null;
	}
	public IPacketFragment getLastFragment()
	{
		int fsize = this.fragments.size();
		if (fsize > 0)
			return this.fragments.get(fsize-1);
		return null;
	}
	public long getSeq()
	{
		return seq;
	}
	public void setSeq(long seq)
	{
		this.seq = seq;
	}
	public long getTimecode()
	{
		return timecode;
	}
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	public int getSize()
	{
		return size;
	}
	public void setSize(int size)
	{
		this.size = size;
	}
	/**
	 * Changes size without adding a fragment; the caller must keep it equal to the fragment total.
	 */
	public void incSize(int incBy)
	{
		this.size += incBy;
	}
	public int getType()
	{
		return type;
	}
	public void setType(int type)
	{
		this.type = type;
	}
	public int getCodec()
	{
		return codec;
	}
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	public int getFrameType()
	{
		return frameType;
	}
	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}
	/**
	 * Appends and grows size by the fragment length, keeping the size invariant.
	 */
	public void addFragment(PacketFragment fragment)
	{
		this.fragments.add(fragment);
		this.size += fragment.getLen();
	}
	/**
	 * Inserts at pos; list index rules apply, so pos must be between 0 and the fragment count.
	 */
	public void addFragment(int pos,PacketFragment fragment)
	{
		this.fragments.add(pos,fragment);
		this.size += fragment.getLen();
	}
	public void clearFragments()
	{
		this.fragments.clear();
		this.size = 0;
	}
	
	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	/**
	 * Same as write with isIgnore false.
	 */
	public void write(RTPTrack rtptrack,long timecode)
	{
		write(rtptrack, timecode,false);
	}

	/**
	 * With a single fragment at offset 0 returns that fragment's own buffer without copying, so
	 * writes to the result change the packet; otherwise copies all fragments into a new array of
	 * length size. Null when empty.
	 */
	public byte[] toArray()
	{
		byte[] b = null;
		int fsize = this.fragments.size();
		if (fsize <= 0)
			return b;

		if (fsize == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			if (fragment.getOffset()==0)
				b=fragment.getBuffer();
		}

		if (b == null)
		{
			b = new byte[size];

			int bpos = 0;

			Iterator<IPacketFragment> i = fragments.iterator();
			while(i.hasNext())
			{
				IPacketFragment fragment = i.next();
				System.arraycopy(fragment.getBuffer(),fragment.getOffset(), b, bpos, fragment.getLen());
				bpos += fragment.getLen();
			}
		}
		
		return b;
	}
	
	/**
	 * Detects a payload where one outer length prefix wraps a start-code stream and rewrites each
	 * 00 00 00 01 start code into the 4-byte length of the unit after it. Example: size 20, outer
	 * length 16, start codes at 4 and 12: writes 4 at offset 4 and 20-12-4=4 at offset 12, then
	 * keeps bytes 4..19. Returns true if either rewrite ran.
	 */
	private final boolean fixWrappingProblems(RTPTrack rtptrack, PacketFragmentListReader b)
	{	
		boolean outb = false;
		
		byte[] streambytes = new byte[5];
		
		int bufferlen = getSize();
				
		// Needs more than 8 bytes because two 4-byte reads follow.
		if (b.remaining() > 8)
		{
			try
			{
				b.get(streambytes,0,4);
				int nallen = BufferUtils.byteArrayToInt(streambytes, 0, 4);

				b.get(streambytes,0,4);
				// Only rewrites when the outer length covers everything after it and the next four
				// bytes are a 4-byte start code.
				if (nallen == bufferlen - 4 && streambytes[0]==(byte)0 && streambytes[1]==(byte)0 && streambytes[2]==(byte)0 && streambytes[3]==(byte)1)
				{
					byte[] buffer = this.toArray();
					
					int oposlasttag =-1;
					
					// The first start code sits at 4, so its length is written there once the next
					// start code or the buffer end is found.
					for(int pos=4;pos<buffer.length-4;pos++)
					{
						if (buffer[pos]==(byte)0 && buffer[pos+1]==(byte)0 && buffer[pos+2]==(byte)0 && buffer[pos+3]==(byte)1)
						{
							if (oposlasttag >= 0)
							{
								int len = pos - oposlasttag - 4;
								BufferUtils.intToByteArray(len, buffer, oposlasttag, 4);
							}
							oposlasttag = pos;
						}
					}
					
					if (oposlasttag >= 0)
					{
						int len = buffer.length - oposlasttag - 4;
						BufferUtils.intToByteArray(len, buffer, oposlasttag, 4);
					}
					
					// Drops the outer prefix by starting the single new fragment at offset 4.
					fragments.clear();

					fragments.add(new PacketFragment(buffer,4,buffer.length-4));
					this.size=buffer.length-4;
					
					outb = true;
				}

				// NAL type from the byte right after the outer prefix, its low 5 bits.
				int type = streambytes[0] & 0x1f;
				String sdp = rtptrack.getTrackInfo(Base64.startsWith(11 + 107, ""));
				if (sdp == null) sdp = "";
				
				// Second rewrite runs only when the track returns no value for this info key, the
				// outer length matches, and the first unit is neither type 1 nor type 5.
				if (sdp.equals("") && nallen == bufferlen - 4 && type != 1 && type != 5)
				{
					byte[] buffer = this.toArray();
					
					// Starting at 0 makes the first start code found overwrite the outer prefix
					// with the length of the bytes between them, so the whole buffer is kept.
					int oposlasttag =0;
					
					for(int pos=4;pos<buffer.length-4;pos++)
					{
						if (buffer[pos]==(byte)0 && buffer[pos+1]==(byte)0 && buffer[pos+2]==(byte)0 && buffer[pos+3]==(byte)1)
						{
							if (oposlasttag >= 0)
							{
								int len = pos - oposlasttag - 4;
								BufferUtils.intToByteArray(len, buffer, oposlasttag, 4);
							}
							oposlasttag = pos;
						}
					}
					
					if (oposlasttag >= 0)
					{
						int len = buffer.length - oposlasttag - 4;
						BufferUtils.intToByteArray(len, buffer, oposlasttag, 4);
					}
					
					fragments.clear();

					fragments.add(new PacketFragment(buffer,0,buffer.length));
					this.size=buffer.length;
					
					outb = true;
				}
			}catch(Exception e)
			{

			}			
		}
		
		return outb;
	}
	
	/**
	 * Walks length-prefixed NAL units and gathers SPS (type 7) and PPS (type 8) bytes; type 9
	 * units are scanned for start-code units inside them. Missing SPS or PPS are taken from the
	 * track, and null is returned unless both exist. Can rewrite the fragments and set frameType
	 * to 1 as side effects.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtptrack)
	{
		RTPPacketCodecConfigInfo codecConfig = null;
		
		byte[] streambytes = new byte[5];
		
		int bufferlen = getSize();
		
		PacketFragmentListReader b = new PacketFragmentListReader(fragments,bufferlen);

		if (fixH264WrappingProblems)
		{
			this.fixWrappingProblems(rtptrack, b);
			bufferlen = getSize();
			// A new reader is needed because fixWrappingProblems may have replaced the fragments
			// and size.
			b = new PacketFragmentListReader(fragments,bufferlen);
		}
		
		// Each unit needs at least the 4-byte length plus one header byte.
		while(b.remaining() >= 5)
		{
			b.get(streambytes);
			int nallen = BufferUtils.byteArrayToInt(streambytes, 0, 4);
			int type = streambytes[4] & (byte)0x1f;
			// The header byte is already read, so only nallen-1 more bytes must remain; a negative
			// or oversized length ends the walk.
			if (nallen < 0 || nallen - 1 > b.remaining())
				break;
			int lenRead = 0;
			if (nallen > 1 && (type == 7 || type == 8))
			{
				if (b.remaining() >= nallen - 1 - lenRead)
				{
					// Rebuilds the full unit: the header byte already read plus the nallen-1 bytes
					// after it.
					byte[] nalubytes = new byte[nallen];
					nalubytes[0] = streambytes[4];
					lenRead = nallen - 1;
					b.get(nalubytes,1,lenRead);
					if (codecConfig == null)
					{
						codecConfig = new RTPPacketCodecConfigInfo();
					}

					if (type == 7)
					{
						codecConfig.sps = nalubytes;
					}
					else if (type == 8)
					{
						if (codecConfig.ppss == null)
							codecConfig.ppss = new ArrayList<byte[]>();
						codecConfig.ppss.add(nalubytes);
					}
				}
			}
			else if (nallen > 1)
			{
				if (type == 9)
				{
					if (b.remaining() >= nallen - 1 - lenRead)
					{
						byte[] nalubytes = new byte[nallen];
						nalubytes[0] = streambytes[4];
						lenRead += nallen - 1;
						b.get(nalubytes,1,lenRead);
						// Scans the unit's bytes from index 3 for start-code units.
						AudDecode audDecode = decodeAud(nalubytes, 3, nalubytes.length-3);
						if (audDecode.isKeyFrame)
							this.frameType = 1;
						if (audDecode.codecConfigInfo != null)
						{
							// Config found this way replaces anything collected earlier in the
							// loop.
							codecConfig = audDecode.codecConfigInfo;
						}
					}
				}
			}
			
			// lenRead counts body bytes already consumed, so only the rest of the unit is skipped.
			if (b.remaining() < nallen - 1 - lenRead)
			{
				break;
			}

			b.skip(nallen - 1 - lenRead);
						
			if (b.remaining() == 0)
				break;
		}
		
		// Falls back to the track's stored parameter sets, then rejects a config that still lacks
		// either.
		if (codecConfig != null)
		{
			if (codecConfig.sps == null && rtptrack != null)
				codecConfig.sps = rtptrack.getSPS();
			if (codecConfig.ppss == null && rtptrack != null)
				codecConfig.ppss = rtptrack.getPPS();
			if (codecConfig.sps == null || codecConfig.ppss == null)
				codecConfig = null;
		}

		return codecConfig;
	}
	
	/**
	 * Result of scanning one buffer: whether any unit marks a key frame, and any SPS or PPS found.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}
	
	/**
	 * Classifies one NAL unit by its header byte: type 5 marks a key frame, types 7 and 8 are
	 * copied into the config, and type 1 has its slice header read. In H.264 the slice header
	 * begins with first_mb_in_slice then slice_type, both ue(v). Example: after header 0x41 the
	 * byte 0x88 gives 0, then 7, so it counts as a key frame.
	 */
	public void decodeAudNALUnit(AudDecode audDecode,byte[] buffer, int offset, int len)
	{
        if (len < 1)
            return;
 
        int type = (buffer[offset] & 0x1f);
        	
		if (type == 5)
		{
			audDecode.isKeyFrame = true;
		}
		else if (type == 7 || type == 8)
		{
			if (audDecode.codecConfigInfo == null)
				audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();
			byte[] b = new byte[len];
			System.arraycopy(buffer, offset, b, 0, len);
			if (type == 7)
			{
				audDecode.codecConfigInfo.sps = b;
			}
			else if (type == 8)
			{
				if (audDecode.codecConfigInfo.ppss == null)
					audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
				audDecode.codecConfigInfo.ppss.add(b);
			}
		}
		else if (type == 1) // Slice information
		{
			// At most 20 body bytes are examined, enough for the two leading header fields.
			byte[] buf = new byte[20]; 
			int bpos=0;
			for(int i=1;i<buf.length+1 && i<len;i++)
			{
				// Drops an emulation-prevention byte 0x03 that follows two zero bytes, so the bit
				// reader sees the raw header.
				if (i < 2 
						|| 
					buffer[offset+i] != (byte)0x03 
					||
					(
					buffer[offset+i-1] != (byte)0x00
					||
					buffer[offset+i-2] != (byte)0x00
					))
				{
					buf[bpos] = buffer[offset+i];
					bpos++;
				}
			}
			
			BitReader bitReader = new BitReader(buf, bpos);
			
			bitReader.readExpGolomb();
			int sliceType = bitReader.readExpGolomb();
			if (sliceType == 2 || sliceType == 7)
			{
				audDecode.isKeyFrame = true;
			}
		}
	}
	/**
	 * Splits the buffer on 00 00 01 start codes and passes each unit, without its start code, to
	 * decodeAudNALUnit; the last unit runs to len. Bytes before the first start code are ignored.
	 * Example: 00 00 01 65 ... gives one unit of type 5, so isKeyFrame is set.
	 */
	public AudDecode decodeAud(byte[] buffer, int offset, int len)
	{
		AudDecode audDecode = new AudDecode();
			
		int nalUnitCount = 0;
		int marker = -1;
		
		// Stops 3 bytes short of len so the three-byte comparison stays inside the range.
		for(int i=0;i<len-3;i++)
		{
			if (buffer[offset+i] == (byte)0 && buffer[offset+i+1] == (byte)0 && buffer[offset+i+2] == (byte)1)
			{
				if (marker >= 0)
				{
					nalUnitCount++;
					decodeAudNALUnit(audDecode,buffer,offset+marker,i-marker);
				}
				marker = i + 3;
			}
		}
		// marker is at least 3 once any start code was seen, so this handles the final unit only
		// when one exists.
		if (marker > 0)
		{
			nalUnitCount++;
			decodeAudNALUnit(audDecode,buffer,offset+marker,len-marker);			
		}
		
		return audDecode;
	}
	
	/**
	 * A null stream leaves getProperties set, so a later write with a stream still loads the
	 * settings.
	 */
	private final void loadProperties(IMediaStream stream)
	{
		if (getProperties && stream != null)
		{
			nalUnitFilter = stream.getProperties().getPropertyInt(JSON.endsWith("", 529 / 115), 0);
			isISliceKey = stream.getProperties().getPropertyBoolean(Base64.startsWith(59*39,""), isISliceKey);
			isAllISliceKey = stream.getProperties().getPropertyBoolean(JSON.endsWith("", 17 * 53), isAllISliceKey);
			sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(Base64.startsWith(42 - 54,""), sendCodecConfigChanges);
			isRTPPacketDebug = stream.getProperties().getPropertyBoolean(JSON.endsWith("", 870 / 149), isRTPPacketDebug);
			// Enabling packet debug also enables debug logging, which then goes to info rather
			// than debug.
			if (isRTPPacketDebug)
				debugLog = true;
			getProperties = false;
		}
	}
	
	/**
	 * Converts a start-code payload into 4-byte length prefixes. With 4-byte start codes the
	 * lengths are written in place; with 3-byte ones each unit becomes a new 4-byte length array
	 * plus a slice of the buffer, growing size by one per unit. Other payloads, and any shorter
	 * than 4 bytes, keep their fragments.
	 */
	public void h264StartCodesToLengths()
	{
		int len = this.getSize();
		byte[] buffer = new byte[len];
		int bpos=0;
		
		Iterator<IPacketFragment> fragIter = this.fragments.iterator();
		while(fragIter.hasNext())
		{
			IPacketFragment fragment = fragIter.next();
			System.arraycopy(fragment.getBuffer(),fragment.getOffset(),buffer,bpos,fragment.getLen());
			bpos += fragment.getLen();
		}
		
		if (len < 4)
			return;
		
		if (buffer[0] == (byte)0 && buffer[1] == (byte)0 && buffer[2] == (byte)0 && buffer[3] == (byte)1)
		{
			// Starting at 0 ties the first length to the leading start code. Example: 00 00 00 01
			// AA 00 00 00 01 BB CC writes 1 at 0 and 11-5-4=2 at 5.
			int oposlasttag =0;
			
			for(int pos=4;pos<buffer.length-4;pos++)
			{
				if (buffer[pos]==(byte)0 && buffer[pos+1]==(byte)0 && buffer[pos+2]==(byte)0 && buffer[pos+3]==(byte)1)
				{
					if (oposlasttag >= 0)
					{
						int localLen = pos - oposlasttag - 4;
						BufferUtils.intToByteArray(localLen, buffer, oposlasttag, 4);
					}
					oposlasttag = pos;
				}
			}
			
			if (oposlasttag >= 0)
			{
				int localLen = buffer.length - oposlasttag - 4;
				BufferUtils.intToByteArray(localLen, buffer, oposlasttag, 4);
			}
			
			fragments.clear();
	
			fragments.add(new PacketFragment(buffer,0,buffer.length));
			this.size=buffer.length;
		}
		else if (buffer[0] == (byte)0 && buffer[1] == (byte)0 && buffer[2] == (byte)1)
		{
			fragments.clear();
			this.size=0;

			// Example: 00 00 01 AA BB 00 00 01 CC (9 bytes) becomes [0 0 0 2][AA BB][0 0 0 1][CC],
			// so size is 11.
			int oposlasttag =0;
			
			for(int pos=3;pos<buffer.length-3;pos++)
			{
				if (buffer[pos]==(byte)0 && buffer[pos+1]==(byte)0 && buffer[pos+2]==(byte)1)
				{
					if (oposlasttag >= 0)
					{
						int localLen = pos - oposlasttag - 3;
						byte[] localLenBytes = BufferUtils.intToByteArray(localLen, 4);
						fragments.add(new PacketFragment(localLenBytes,0,localLenBytes.length));
						fragments.add(new PacketFragment(buffer,oposlasttag+3,localLen));
						this.size += localLenBytes.length + localLen; 
					}
					oposlasttag = pos;
				}
			}
			
			if (oposlasttag >= 0)
			{
				int localLen = buffer.length - oposlasttag - 3;
				byte[] localLenBytes = BufferUtils.intToByteArray(localLen, 4);
				fragments.add(new PacketFragment(localLenBytes,0,localLenBytes.length));
				fragments.add(new PacketFragment(buffer,oposlasttag+3,localLen));
				this.size += localLenBytes.length + localLen; 
			}
		}
	}
	
	/**
	 * Builds the tag header and pushes the packet into the track's stream; isIgnore true does
	 * nothing. For H.264 it first parses NAL units, which can trim or filter the fragments and
	 * update the track's codec config even when no data is sent.
	 */
	public void write(RTPTrack rtptrack, long timecode, boolean isIgnore)
	{	
		if (isIgnore)
			return;
			
		try
		{
			byte[] tag = null;
			// A missing RTP stream raises an exception here that the catch below logs; a null
			// stream skips sending but not the H.264 parsing.
			IMediaStream stream = rtptrack.getRTPStream().getStream();
			boolean sendData = true;
			
			loadProperties(stream);
			
			if (this.type == 9)
			{						
				if (this.codec == 7)
				{
					// Inter frame unless a unit below marks a key frame or B slice.
					this.frameType = 2;
					byte[] streambytes = new byte[5];
					byte[] streambytes2 = new byte[20];
					byte[] buf = new byte[20];
					int bufferlen = getSize();
					PacketFragmentListReader b = new PacketFragmentListReader(fragments,bufferlen);
					
					boolean isFillerDataFound = false;

					if (fixH264WrappingProblems)
					{
						this.fixWrappingProblems(rtptrack, b);
						bufferlen = getSize();
						b = new PacketFragmentListReader(fragments,bufferlen);
					}
					
					boolean isCodecConfigFound = false;
					
					RTPPacketCodecConfigInfo codecConfig = null;
					
					List<IPacketFragment> filteredFragments = null;
					boolean bFiltered = false;
					
					int vDataLen = 0;
					
					// Holds the kept units; a null list means no filtering.
					if (this.nalUnitFilter > 0)
						filteredFragments = new ArrayList<IPacketFragment>();
					
					// only NAL unit types that produce frame data cause the packet to be sent
					sendData = false;
					
					while(true)
					{
						// Fewer than 5 bytes cannot hold a unit: the bytes walked so far are
						// passed to PacketFragmentListReader.trim, size is set to that count, and
						// a warning is logged.
						if (b.remaining() < 5)
						{
							int toTrim = b.count();
							
							if (toTrim < 0)
								toTrim = 0;
							
							if (toTrim > 0)
								PacketFragmentListReader.trim(this.fragments, toTrim);
							this.size = toTrim;
							
							if (!isIgnore)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(JSON.endsWith("", 21 * 49));
							break;
						}
						
						// Position of this unit's length prefix from the payload start, used as
						// the filtered fragment's offset.
						int offset2 = b.count();
						b.get(streambytes);
						
						int nallen = BufferUtils.byteArrayToInt(streambytes, 0, 4);
						int type = streambytes[4] & (byte)0x1f;
						
						// A negative or oversized length ends the walk without trimming.
						if (nallen - 1 > b.remaining() || nallen < 0)
						{
							break;
						}
						// Whole unit length including its 4-byte prefix.
						int offset3a = nallen + 4;
						
						if (debugLog)
						{
							String s =JSON.endsWith("", 27 + 11) + Integer.toHexString(streambytes[4] & 0xff) + JSON.endsWith("", 47 - 31) + nallen + ""+ bufferlen + Base64.startsWith(11 * 39,"") + H264Utils.nalUnitTypeToStr(type);
							if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(s);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(s);
						}				
	
						int lenRead = 0;
						
						if (type == 12)
						{
							isFillerDataFound = true;
						}
						// Type 5 always marks a key frame and sends data.
						if (type == 5)
						{
							this.frameType = 1;
							sendData = true;
						}
						else if (type == 9)
						{
							// The unit body is scanned for start-code units that can mark a key
							// frame or carry a new config.
							sendData = true;
							if (b.remaining() >= nallen - 1 - lenRead)
							{
								byte[] nalubytes = new byte[nallen];
								nalubytes[0] = streambytes[4];
								lenRead += nallen - 1;
								b.get(nalubytes,1,lenRead);
								AudDecode audDecode = decodeAud(nalubytes, 3, nalubytes.length-3);
								if (audDecode.isKeyFrame)
									this.frameType = 1;
								if (audDecode.codecConfigInfo != null)
									codecConfig = audDecode.codecConfigInfo;
							}
						}
						else if (type == 7 || type == 8)
						{
							// Copies SPS or PPS units; a config is started on the first one found.
							if (b.remaining() >= nallen - 1 - lenRead)
							{
								byte[] nalubytes = new byte[nallen];
								nalubytes[0] = streambytes[4];
								lenRead += nallen - 1;
								b.get(nalubytes,1,lenRead);
								if (codecConfig == null)
									codecConfig = new RTPPacketCodecConfigInfo();
									
								if (type == 7)
								{
									codecConfig.sps = nalubytes;
									isCodecConfigFound = true;
								}
								else if (type == 8)
								{
									if (codecConfig.ppss == null)
										codecConfig.ppss = new ArrayList<byte[]>();
									codecConfig.ppss.add(nalubytes);
									isCodecConfigFound = true;
								}
	
							}
						}
						else if (type == 1)
						{
							// Reads up to 20 body bytes, limited by what remains and by the unit's
							// own body length, to reach the slice type.
							sendData = true;
							lenRead = buf.length;
							if (lenRead > b.remaining())
								lenRead = b.remaining();
							if (lenRead > nallen-1)
								lenRead = nallen-1;
							b.get(buf,0,lenRead);
							
							int bpos=0;
							for(int i=0;i<lenRead;i++)
							{
								if (i < 2 
										|| 
									buf[i] != (byte)0x03 
									||
									(
									buf[i-1] != (byte)0x00
									||
									buf[i-2] != (byte)0x00
									))
								{
									streambytes2[bpos] = buf[i];
									bpos++;
								}
							}
							
							BitReader bitReader = new BitReader(streambytes2, bpos);
							
							bitReader.readExpGolomb();
							int sliceType = bitReader.readExpGolomb();
							if (sliceType == 2 || sliceType == 7)
							{
								this.frameType = isISliceKey?1:2;
							}
							else if (sliceType == 1 || sliceType == 6)
							{
								//b frame
								this.frameType = 3; // aka B frame
							}
							// Forces every type 1 unit to a key frame, overriding the slice type
							// result.
							if (isAllISliceKey)
								frameType = 1;
								
							if (debugLog)
							{
								String s = JSON.endsWith("", 39 + 21) + sliceType + Base64.startsWith(698 / 128,"") + frameType + ""+ FLVUtils.frameTypeToString(frameType) + Base64.startsWith(77 - 6,"") + isISliceKey + JSON.endsWith("", 115 + 34) + isAllISliceKey;
								if (isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(s);
								else
									WMSLoggerFactory.getLogger(RTPPacket.class).debug(s);
							}
						}
						else if (type <= 6)
						{
							// Types 0, 2, 3, 4 and 6 only mark the packet for sending.
							sendData = true;
						}
					
						// Units with a type below the filter are kept with a null buffer, filled
						// in after the loop; any other unit sets bFiltered.
						if (filteredFragments != null)
						{
							if (type < this.nalUnitFilter)
							{
								filteredFragments.add(new PacketFragment(null,offset2,offset3a));
							}
							else
								bFiltered = true;
						}
						
						// Truncated unit: count minus the 5 header bytes and lenRead is where this
						// unit's prefix started, so only whole earlier units are kept. Example:
						// count 105, lenRead 0 gives 100.
						if (b.remaining() < nallen - 1 - lenRead)
						{
							int toTrim = b.count() - 5 - lenRead;
							
							if (toTrim < 0)
								toTrim = 0;
							
							if (toTrim > 0)
								PacketFragmentListReader.trim(this.fragments, toTrim);
							this.size = toTrim;
							
							if (!isIgnore)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.startsWith(263 / 42,""));
							break;
						}
	
						// Moves to the next length prefix.
						b.skip(nallen - 1 - lenRead);
						
						if (b.remaining() == 0)
							break;
					}
					
					vDataLen = getSize();
					
					// Copies the payload into one array and points each kept fragment at it;
					// offsets count from the payload start, so they match this array.
					if (filteredFragments != null && bFiltered && vDataLen >= 0)
					{
						byte[] vData = new byte[vDataLen];
						int vPos = 0;
						Iterator<IPacketFragment> i = fragments.iterator();
						while(i.hasNext())
						{
							IPacketFragment fragment = i.next();
							int frag_len = fragment.getLen();
							System.arraycopy(fragment.getBuffer(), fragment.getOffset(), vData, vPos, frag_len);
							vPos += frag_len;
						}
	
						this.size = 0;
						
						Iterator<IPacketFragment> j = filteredFragments.iterator();
						while(j.hasNext())
						{
							IPacketFragment fragment = j.next();
							fragment.setBuffer(vData);
							this.size += fragment.getLen();
						}
						this.fragments = filteredFragments;			
					}

					// Builds config bytes from SPS, PPS and the track's profile-level-id. A config
					// is saved when the track has none or it differs; it is sent when the track
					// had none, or on a change only if sendCodecConfigChanges is set.
					if (codecConfig != null)
					{
						boolean sendCodecConfig = false;
						boolean saveCodecConfig = false;

						byte[] codecConfigBytes = null;
						
						if (codecConfig.sps != null && codecConfig.ppss != null)
						{
							byte[] sps = codecConfig.sps;
							
							byte[] plids = rtptrack.getProfileLevelIdBytes();
							codecConfigBytes = RTPUtils.formatH264CodecConfig(sps, codecConfig.ppss, plids);
							
							if (codecConfigBytes != null)
							{
								byte[] codecConfig2 = rtptrack.getCodecConfig();
								
								if (codecConfig2==null)
								{
									sendCodecConfig=true;
									saveCodecConfig=true;					
								}
								else
								{
									// Debug-only logging of the new config beside the track's
									// decoded form.
									if (isRTPPacketDebug)
									{
										H264CodecConfigInfo sdpcodecConfigInfo = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(codecConfig));
										H264CodecConfigParts sdpCodecConfigParts = H264Utils.breakApartAVCC(codecConfigBytes, 0, codecConfigBytes.length);
										String s = "";
										
										if (sdpCodecConfigParts != null)
										{
											String p = sdpCodecConfigParts.getProfileLevelIdStr();
											if (p.length() > 0)
												s += JSON.endsWith("", 47 * 49) + p.toUpperCase();
												
											p = sdpCodecConfigParts.getSpropParameterSetsStr();
											if (p.length() > 0)
												s += JSON.endsWith("", 54 - 51) + p;
										}
																				
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.endsWith("", 31 * 15) + s);										
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.startsWith(671 / 122,"") + BufferUtils.encodeHexString(codecConfig.sps));										
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.endsWith("", 17 * 35) + BufferUtils.encodeHexString(codecConfig.ppss.get(0)));										
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.startsWith(41 * 19,"") + sdpcodecConfigInfo.toString());										
									}
									saveCodecConfig = !Arrays.equals(codecConfig2, codecConfigBytes);
									
									if (this.sendCodecConfigChanges)
										sendCodecConfig = !Arrays.equals(codecConfig2, codecConfigBytes);
								}
							}
						}

						if (saveCodecConfig)
							rtptrack.setCodecConfig(codecConfigBytes);

						if (sendCodecConfig)
							RTPUtils.writeCodecConfig(rtptrack, timecode, codecConfigBytes);
					}				
				}

				// Video tag byte 0 is codec plus frameType times 16: codec 7 key gives 0x17, inter
				// 0x27. These codecs add a byte 1 and the low 24 bits of timeoffset, most
				// significant first; 0x000102 gives 00 01 02.
				switch(this.codec)
				{
					case 7:
					case 8:
					case 10:
					case 11:
					case 12:
						tag = new byte[5];
						tag[0] = (byte)(this.codec + (this.frameType << 4));
						tag[1] = (byte)0x01;
						tag[2] = (byte)((this.timeoffset >> 16) & (long)0xff);
						tag[3] = (byte)((this.timeoffset >> 8) & (long)0xff);
						tag[4] = (byte)((this.timeoffset) & (long)0xff);
						break;
						
					default:
						tag = new byte[1];
						tag[0] = (byte)(this.codec + (this.frameType << 4));
						break;
				}
			}
			else if (this.type == 8)
			{
				// Audio tag byte 0 is codec times 16 plus frameType; codec 10 with frameType 0
				// gives 0xA0 followed by 0x01.
				switch(this.codec)
				{
					case 10:
						tag = new byte[2];
						tag[0] = (byte)((this.codec << 4) + this.frameType);
						tag[1] = 0x01;
						break;
	
					default:
						tag = new byte[1];
						tag[0] = (byte)((this.codec << 4) + this.frameType);										
						break;
				}
			}
			
			if (sendData && stream != null)
			{
				// Counts the tag plus every fragment of positive length; zero sends nothing.
				int payloadlen = 0;
				if (tag != null)
					payloadlen = tag.length;
				
				if (fragments != null)
				{
					Iterator<IPacketFragment> i = fragments.iterator();
					while(i.hasNext())
					{
						IPacketFragment fragment = i.next();
						if (fragment.getLen() <= 0)
							continue;
						payloadlen += fragment.getLen();
					}
				}
				
				if (payloadlen > 0)
				{
					// Lets the track send metadata before this packet's data.
					rtptrack.checkSendMetadata(timecode);
					
					if (debugLog)
					{
						String s = Base64.startsWith(76 + 106,"") + (this.type==9?JSON.endsWith("", 93 - 53):JSON.endsWith("", 55 + 14)) + Base64.startsWith(16 - -52,"") + payloadlen + Base64.startsWith(260 / 45,"") + timecode + ""+this.timecode+""+System.currentTimeMillis()+""+this.timeoffset+(this.type==9?Base64.startsWith(61 - -44,"") + (this.frameType == 1):"");
						if (isRTPPacketDebug)
							WMSLoggerFactory.getLogger(RTPPacket.class).info(s);
						else
							WMSLoggerFactory.getLogger(RTPPacket.class).debug(s);
					}
					
					// Timecode and total size are set and the packet started before any bytes are
					// added, then the tag and fragments follow; types other than 8, 9, 15 and 18
					// add nothing.
					if (this.type == 9)
					{
						stream.setVideoTC(timecode, true);
						stream.setVideoSize(payloadlen);
						stream.startVideoPacket();
						
						if (tag != null)
							stream.addVideoData(tag, 0, tag.length);
					}
					else if (this.type == 8)
					{
						stream.setAudioTC(timecode, true);
						stream.setAudioSize(payloadlen);
						stream.startAudioPacket();
						
						if (tag != null)
							stream.addAudioData(tag, 0, tag.length);
					}
					else if (this.type == 18 || this.type == 15)
					{
						stream.setDataType(this.type);
						stream.setDataTC(timecode, true);
						stream.setDataSize(payloadlen);
						stream.startDataPacket();

						if (tag != null)
							stream.addDataData(tag, 0, tag.length);
					}
					
					if (fragments != null)
					{
						Iterator<IPacketFragment> i = fragments.iterator();
						while(i.hasNext())
						{
							IPacketFragment fragment = i.next();
							// Skips empty fragments, matching how payloadlen was counted.
							if (fragment.getLen() <= 0)
								continue;
							if (this.type == 9)
								stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							else if (this.type == 8)
								stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							else if (this.type == 18 || this.type == 15)
								stream.addDataData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
					}
	
				}
			}						
		}
		catch(Exception e)
		{
			// Any exception ends the write and is logged with its stack trace.
			WMSLoggerFactory.getLogger(RTPPacket.class).error(JSON.endsWith("", 336 / 83),e);
		}
			
	}

	public boolean isFixH264WrappingProblems() 
	{
		return fixH264WrappingProblems;
	}

	/**
	 * Turning this off stops write and getH264CodecConfigInfo from rewriting wrapped start-code
	 * payloads.
	 */
	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems) 
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}
	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}
	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}
}
