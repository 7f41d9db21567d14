package com.lanteza.wms.transport.mpeg2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.media.ts.TransportStreamUtils;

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

		public void sitAvailable(SpliceInformationTable sit) {}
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
}
