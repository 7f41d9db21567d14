package com.lanteza.wms.transport.mpeg2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceCommand;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInsertCommand;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import org.junit.jupiter.api.Test;

// PAT and PMT transport packets as the HLS packetizer writes them, read back through the demultiplexer's table assemblers
public class MPEG2TablesTest
{
	static class TableListener implements IMPEG2StreamListener
	{
		MPEG2MPTS mpts = null;
		ProgramAssociationTable pat = null;
		ProgramMapTable pmt = null;
		int patCount = 0;
		SpliceInformationTable sit = null;

		// as RTPDePacketizerMPEGTS does: a PAT starts the PMT assembly of its program
		public void patAvailable(ProgramAssociationTable pat)
		{
			this.pat = pat;
			patCount++;
			for (ProgramAssociationTable.ProgramEntry entry : pat.programs.values())
				mpts.startStreamPMT(entry);
		}

		public void pmtAvailable(ProgramMapTable pmt)
		{
			this.pmt = pmt;
		}

		public void sitAvailable(SpliceInformationTable sit)
		{
			this.sit = sit;
		}
		public void adaptationFieldAvailable(AdaptationField adaptationField) {}
		public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLength, MPEG2PESPacket.PESHeader pesHeader) {}
		public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLength, MPEG2PESPacket.PESHeader pesHeader) {}
		public boolean logThrottleDoLog() { return true; }
		public void logDebug(String msg) {}
		public void logInfo(String msg) {}
		public void logWarn(String msg) {}
		public void logError(String msg) {}
		public void logError(String msg, Exception e) {}
		public void logFatal(String msg) {}
	}

	private static TableListener readTables(byte[] ts) throws Exception
	{
		TableListener listener = new TableListener();
		listener.mpts = new MPEG2MPTS();
		listener.mpts.listen(listener);
		listener.mpts.startStreamPAT();
		listener.mpts.processNewBuffer(ts, 0, ts.length);
		return listener;
	}

	@Test
	public void patAndPmtReadBack() throws Exception
	{
		byte[] ts = new byte[2 * TransportStreamUtils.TS_PACKETLEN];
		TransportStreamUtils.fillPAT(ts, 0, 0);
		TransportStreamUtils.fillPMT(ts, TransportStreamUtils.TS_PACKETLEN, 0, false, 0x100, 0x101, 0x102,
				TransportStreamUtils.STREAMTYPE_VIDEO_H264, TransportStreamUtils.STREAMTYPE_AUDIO_AAC, null, null, false);

		TableListener tables = readTables(ts);

		assertNotNull(tables.pat);
		assertEquals(1, tables.pat.programs.size());
		ProgramAssociationTable.ProgramEntry program = tables.pat.programs.get(TransportStreamUtils.PROGRAM_NUMBER);
		assertEquals(TransportStreamUtils.PMT_PID, program.pmtPID);

		assertNotNull(tables.pmt);
		assertEquals(TransportStreamUtils.PROGRAM_NUMBER, tables.pmt.programNo);
		assertEquals(0x100, tables.pmt.PCR_PID);
		assertEquals(3, tables.pmt.streams.size());
		assertEquals(TransportStreamUtils.STREAMTYPE_VIDEO_H264, tables.pmt.streams.get(0x100).streamType);
		assertEquals(TransportStreamUtils.STREAMTYPE_AUDIO_AAC, tables.pmt.streams.get(0x101).streamType);
		assertEquals(TransportStreamUtils.STREAMTYPE_METADATA, tables.pmt.streams.get(0x102).streamType);
	}

	@Test
	public void repeatedTableIsDeliveredOnlyWhenItsVersionChanges() throws Exception
	{
		int len = TransportStreamUtils.TS_PACKETLEN;
		byte[] ts = new byte[3 * len];
		TransportStreamUtils.fillPAT(ts, 0, 0);
		TransportStreamUtils.fillPAT(ts, len, 1);	// the same table again, as a multiplexer repeats it
		TransportStreamUtils.fillPAT(ts, 2 * len, 2);
		ts[2 * len + 10] = (byte)0xC3;	// version 1
		long crc = TransportStreamUtils.crc32(ts, 2 * len + 5, 12);
		for (int i = 0; i < 4; i++)
			ts[2 * len + 17 + i] = (byte)(crc >> (24 - 8 * i));

		TableListener tables = readTables(ts);

		assertEquals(2, tables.patCount);
		assertEquals(1, tables.pat.version);
	}

	@Test
	public void spliceInsertCueIsReadFromItsTable() throws Exception
	{
		long pts = 0x123456789L;
		byte[] section = {(byte)0xFC, 0x30, 37, 0, 0, 0, 0, 0, 0, (byte)0xFF,
				(byte)0xFF, (byte)0xF0, 20, SpliceCommand.SPLICE_COMMAND_INSERT,
				0, 0, 0x12, 0x34, 0x7F, (byte)0xEF,	// event 0x1234, out of network, program splice, with duration
				(byte)(0xFE | (pts >> 32)), (byte)(pts >> 24), (byte)(pts >> 16), (byte)(pts >> 8), (byte)pts,
				(byte)0xFE, 0, 0x29, 0x32, (byte)0xE0,	// auto return, 30 s at 90 kHz
				0, 7, 1, 2,
				0, 0, 0, 0, 0, 0};
		long crc = TransportStreamUtils.crc32(section, 0, section.length - 4);
		for (int i = 0; i < 4; i++)
			section[section.length - 4 + i] = (byte)(crc >> (24 - 8 * i));
		byte[] ts = new byte[TransportStreamUtils.TS_PACKETLEN];
		java.util.Arrays.fill(ts, (byte)0xFF);
		ts[0] = 0x47; ts[1] = 0x41; ts[2] = (byte)0xFF; ts[3] = 0x10; ts[4] = 0;	// PID 0x1FF, payload start
		System.arraycopy(section, 0, ts, 5, section.length);

		TableListener tables = new TableListener();
		tables.mpts = new MPEG2MPTS();
		tables.mpts.listen(tables);
		tables.mpts.startStreamSCTE(0x1FF);	// as RTPDePacketizerMPEGTS does for the SCTE-35 stream of a PMT
		tables.mpts.processNewBuffer(ts, 0, ts.length);

		assertNotNull(tables.sit);
		SpliceInsertCommand insert = (SpliceInsertCommand)tables.sit.command;
		assertEquals(0x1234, insert.event.eventID);
		assertEquals(true, insert.event.outOfNetwork);
		assertEquals(pts, insert.event.spliceTime.ptsTime);
		assertEquals(7, insert.event.programID);
		assertEquals(2, insert.event.availsExpected);
	}

	@Test
	public void adaptationFieldPrivateDataFollowsTheFlagsWithoutASpliceCountdown()
	{
		byte[] ts = new byte[TransportStreamUtils.TS_PACKETLEN];
		java.util.Arrays.fill(ts, (byte)0xFF);
		byte[] head = {0x47, 0x41, 0x00, 0x30, 4, 0x02, 2, (byte)0xAB, (byte)0xCD};	// adaptation field: private data only
		System.arraycopy(head, 0, ts, 0, head.length);

		AdaptationField field = new MPEG2MPTS().new MPEG2MPTSBuffer(ts, 0, ts.length).readPacket().adaptationFieldRead();

		assertEquals(2, field.privateDataLength);
		assertEquals(0xAB, field.privateData[0] & 0xFF);
		assertEquals(0xCD, field.privateData[1] & 0xFF);
	}

	@Test
	public void adaptationFieldSpliceCountdownAndExtensionValuesAreRead()
	{
		long dts = 0x123456789L;
		byte[] ts = new byte[TransportStreamUtils.TS_PACKETLEN];
		java.util.Arrays.fill(ts, (byte)0xFF);
		byte[] head = {0x47, 0x41, 0x00, 0x30, 12, 0x05, (byte)0xFF,	// splicing point, countdown -1, extension
				9, 0x60, (byte)0xFF, (byte)0xFF, (byte)0xFF,	// piecewise rate 0x3FFFFF, seamless splice
				(byte)(0x21 | ((dts >> 29) & 0x0E)), (byte)(dts >> 22), (byte)((dts >> 14) | 1), (byte)(dts >> 7), (byte)((dts << 1) | 1)};
		System.arraycopy(head, 0, ts, 0, head.length);

		AdaptationField field = new MPEG2MPTS().new MPEG2MPTSBuffer(ts, 0, ts.length).readPacket().adaptationFieldRead();

		assertEquals(-1, field.splicCountdown);
		assertEquals(0x3FFFFF, field.piecewiseRate);
		assertEquals(dts, field.dtsNextAU);
	}

	@Test
	public void secondSectionInOnePayloadIsReadFromItsOwnBytes() throws Exception
	{
		byte[] ts = new byte[TransportStreamUtils.TS_PACKETLEN];
		java.util.Arrays.fill(ts, (byte)0xFF);
		ts[0] = 0x47; ts[1] = 0x41; ts[2] = (byte)0xFF; ts[3] = 0x10; ts[4] = 0;
		for (int n = 0; n < 2; n++)	// two cancelled splice_insert sections, events 0x1234 and 0x5678, one after the other
		{
			byte[] section = {(byte)0xFC, 0x30, 22, 0, 0, 0, 0, 0, 0, (byte)0xFF, (byte)0xFF, (byte)0xF0, 5,
					SpliceCommand.SPLICE_COMMAND_INSERT, 0, 0, (byte)(0x12 + 0x44 * n), (byte)(0x34 + 0x44 * n), (byte)0xFF, 0, 0, 0, 0, 0, 0};
			long crc = TransportStreamUtils.crc32(section, 0, section.length - 4);
			for (int i = 0; i < 4; i++)
				section[section.length - 4 + i] = (byte)(crc >> (24 - 8 * i));
			System.arraycopy(section, 0, ts, 5 + n * section.length, section.length);
		}

		TableListener tables = new TableListener();
		tables.mpts = new MPEG2MPTS();
		tables.mpts.listen(tables);
		tables.mpts.startStreamSCTE(0x1FF);
		tables.mpts.processNewBuffer(ts, 0, ts.length);

		assertEquals(0x5678, ((SpliceInsertCommand)tables.sit.command).event.eventID);
	}

	@Test
	public void sectionEndingInTheNextPacketWaitsForItsLastBytes() throws Exception
	{
		int len = TransportStreamUtils.TS_PACKETLEN, pid = TransportStreamUtils.PMT_PID;
		byte[] ts = new byte[3 * len];
		java.util.Arrays.fill(ts, (byte)0xFF);
		TransportStreamUtils.fillPAT(ts, 0, 0);
		// a PMT of 185 bytes: 183 in its first packet, the last 2 CRC bytes in the next
		byte[] pmt = new byte[185];
		byte[] head = {2, (byte)0xB0, (byte)182, 0, (byte)TransportStreamUtils.PROGRAM_NUMBER, (byte)0xC1, 0, 0, (byte)0xE1, 0, (byte)0xF0, 0,
				0x1B, (byte)0xE1, 0, (byte)0xF0, (byte)159, (byte)0x80, (byte)157};	// H.264 on 0x100 with one 157-byte descriptor
		System.arraycopy(head, 0, pmt, 0, head.length);
		byte[] audio = {0x0F, (byte)0xE1, 0x01, (byte)0xF0, 0};	// AAC on 0x101
		System.arraycopy(audio, 0, pmt, 176, audio.length);
		byte[] first = {0x47, (byte)(0x40 | (pid >> 8)), (byte)pid, 0x10, 0};
		System.arraycopy(first, 0, ts, len, 5);
		System.arraycopy(pmt, 0, ts, len + 5, 183);
		byte[] next = {0x47, (byte)(pid >> 8), (byte)pid, 0x11};
		System.arraycopy(next, 0, ts, 2 * len, 4);
		System.arraycopy(pmt, 183, ts, 2 * len + 4, 2);

		TableListener tables = readTables(ts);

		assertEquals(2, tables.pmt.streams.size());
	}

	@Test
	public void videoPayloadIsSplitIntoFramesEachWithItsSequenceHeader()
	{
		// as RTPDePacketizerMPEGTS hands MPEG-2 video: sequence header, I picture, sequence header, P picture, P picture
		byte[] seq = {0, 0, 1, (byte)0xB3, 0x22, 0x22, 0x22, 0x23, 0x22, 0x22, 0x22, 0x22};
		byte[] pictureI = {0, 0, 1, 0, 0x22, 0x08, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55};
		byte[] pictureP = {0, 0, 1, 0, 0x22, 0x10, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55};
		java.io.ByteArrayOutputStream video = new java.io.ByteArrayOutputStream();
		for (byte[] part : new byte[][] {seq, pictureI, seq, pictureP, pictureP})
			video.write(part, 0, part.length);
		byte[] buf = video.toByteArray();
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(buf, 0, buf.length));

		java.util.List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 0);

		assertEquals(3, frames.size());
		int[][] expected = {{0, 24}, {24, 24}, {48, 12}};
		for (int f = 0; f < 3; f++)
		{
			assertEquals(expected[f][0], frames.get(f).getFirstFragment().getOffset());
			assertEquals(expected[f][1], frames.get(f).getFirstFragment().getLen());
		}
	}
}
