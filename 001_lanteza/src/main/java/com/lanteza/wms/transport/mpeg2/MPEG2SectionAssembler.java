/*
 * Turns transport-stream packets into complete sections for the registered listeners.
 * processMpeg2Packet checks the continuity counter, consumes any adaptation field, and writes
 * payload into the current MPEG2Section. Once headerLengthMin bytes are stored, every listener's
 * headerNotify is asked whether it wants the section, and the section is dropped if none does.
 * When stored bytes reach the declared length plus three, sectionNotify receives it with the
 * discontinuity flag and the per-section state resets.
 */
package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public class MPEG2SectionAssembler implements IMPEG2PacketProcessor
{
	public static final int INVALID = -1;

	private MPEG2Section section = null;
	private boolean headerNotified = false;
	private boolean discontinuity = false;
	private int lastContinuityCounter = INVALID;

	/**
	 * Bytes that must be stored before headerNotify runs; setHeaderLengthMin clamps values to at
	 * least 3, so 1 becomes 3.
	 */
	private int headerLengthMin = 3;			// minimum bytes for header

	private boolean adaptationHeaderEnabled = false;

	public List<IMPEG2SectionListener> listeners = new ArrayList<IMPEG2SectionListener>();

	public void setHeaderLengthMin(int value)
	{
		if(value < 3)
			value = 3;		// minimum for standard header
		headerLengthMin = value;
	}

	@Override
	public void notifyAdaptationHeaders(boolean enabled)
	{
	}

	/**
	 * When headers are not forwarded, the first payload value is taken as the adaptation field
	 * length, and that many bytes are skipped so the read position lands on the payload.
	 */
	private final void handleAdaptationField(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpegPacket)
	{
		if(adaptationHeaderEnabled)
		{
			AdaptationField adaptationField = mpegPacket.adaptationFieldRead();
			for(IMPEG2SectionListener listener : listeners)
				listener.adaptationHeader(adaptationField);
		}
		else
		{
			int adaptationFieldLength = mpegPacket.payloadRead();
			if(adaptationFieldLength > 0)
				mpegPacket.payloadSkip(adaptationFieldLength);
		}
	}

	/**
	 * Every listener is asked, because |= does not short-circuit, and the section is kept if any
	 * one returns true. Callers invoke this only while headerNotified is false.
	 */
	private final void notifyHeaderListeners()
	{
		boolean process = false;
		if(section.bytesWritten() >= headerLengthMin)
		{
			if(!headerNotified)
			{
				ListIterator<IMPEG2SectionListener> iter = listeners.listIterator();
				while(iter.hasNext())
					process |= iter.next().headerNotify(section);
				headerNotified = true;
			}

			if(!process)
			{
				section = null;
				headerNotified = false;
			}
		}
	}

	/**
	 * Complete when stored bytes are at least length+3; for example, length 13 needs 16 bytes.
	 * Delivery clears the section, headerNotified and discontinuity together.
	 */
	private final void notifySectionListeners()
	{
		if(section != null && section.getSectionLength() != INVALID && section.getSectionLength() + 3 <= section.bytesWritten())
		{
			ListIterator<IMPEG2SectionListener> iter = listeners.listIterator();
			while(iter.hasNext())
				iter.next().sectionNotify(section, discontinuity);
			section = null;
			headerNotified = false;
			discontinuity = false;
		}
	}

	// flags a discontinuity when the continuity counter does not follow the previous one
	private final void checkContinuity(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpegPacket)
	{
		if((lastContinuityCounter != INVALID) || (section != null))
			if(mpegPacket.continuityCounter != (lastContinuityCounter + 1)%16)
				discontinuity =  true;
		lastContinuityCounter = mpegPacket.continuityCounter;
	}

	@Override
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpegPacket) throws IOException
	{
		int payloadLength = 0, bytesProcessed = 0;

		checkContinuity(mpegPacket);

		// Adaptation field control values 2 and 3 carry an adaptation field; value 2 carries no
		// payload, so processing stops there.
		if((mpegPacket.adaptationFieldControl & 2) == 2)
		{
			// if we have no payload at all, we can return here to avoid unnecessary allocations etc...
			handleAdaptationField(mpegPacket);
			if(mpegPacket.adaptationFieldControl == 2)
				return;
		}

		// In a start packet, the first payload value counts the bytes that finish the previous
		// section. Those bytes are appended to it so it can complete before the new one begins;
		// with no section open, they are skipped.
		if(mpegPacket.PUSI)
		{
			// close currently accumulated section
			payloadLength = mpegPacket.payloadRead();
			if(section != null)
			{
				if(payloadLength > 0)
				{
					byte[] bytes = new byte[payloadLength];
					mpegPacket.payloadRead(bytes, 0, payloadLength);
					section.write(bytes);
				}

				if(!headerNotified)
					notifyHeaderListeners();
				notifySectionListeners();
			}
			else
				mpegPacket.payloadSkip(payloadLength);
		}

		payloadLength = mpegPacket.payloadAvailable();
		if(payloadLength > 0)
		{
			int writeLength;
			byte[] bytes = new byte[payloadLength];
			mpegPacket.payloadRead(bytes, bytesProcessed, bytes.length-bytesProcessed);

			// A payload can hold several sections back to back. A new section starts only in a
			// start packet, and the loop continues while bytes remain and the next one is not 0xFF
			// stuffing. If a listener rejected the section, section is null and the loop ends in a
			// non-start packet.
			while(true)
			{
				if(mpegPacket.PUSI && section == null)
					section = new MPEG2Section();

				if(section == null)
					break;

				writeLength = section.write(Arrays.copyOfRange(bytes, bytesProcessed, bytes.length));
				bytesProcessed += writeLength;

				// begin processing table section
				if(!headerNotified)
					notifyHeaderListeners();
				notifySectionListeners();

				// end table processing

				if((bytesProcessed < bytes.length) && (bytes[bytesProcessed] != (byte)0xFF))
					continue;
				break;
			}
		}
	}
	
}
