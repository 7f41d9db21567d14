/*
 * Carries one DVR repeater message and converts it to and from a framed byte form. serialize
 * writes a body made of a type byte, timecode, sequence and versioned stream name, then a payload
 * that depends on the type. When an encryption key is given, it transforms the whole body with
 * LiveRepeaterKey. It then prefixes a four-byte header: a 16-bit body length, version byte 2 and a
 * flag byte. deserialize reads that header, reverses the transform and fills a new holder in the
 * same order, so both switches must stay in step for every type. When no whole-message key is set,
 * each manifest entry is transformed on its own with the entry key and origin context.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> loggerClass = DvrRepeaterHolder.class;
    
	/**
	 * Type codes are written with writeByte and read back with the signed readByte, so any code
	 * added here must stay within 0..127 to round-trip; 100 is within that range.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;
	public static final int REPEATER_DVR_STORE_INITIAL_ATTRIBUTES = 9;
	public static final int REPEATER_REMOVE_DVR_STORE = 10;
	
	public static final int REPEATER_MSG = 100;	
	public static final String PING_MSG = "";	
	
	/**
	 * Header fields written before every payload; timecode passes through serialize and
	 * deserialize unchanged.
	 */
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	/**
	 * Payload fields: each one matters only for the type whose constructor sets it, and the others
	 * stay null or zero.
	 */
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;
	private int dvrWindow = 0;
	private String originRepeaterContext;
	
	/**
	 * The empty holder has type 0, which neither switch handles, so it serializes with no payload;
	 * deserialize also returns such a holder for frames that are too short or oversized.
	 */
	public DvrRepeaterHolder()
	{
		this.versionedStreamName = "";
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries, String originRepeaterContext)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
		this.originRepeaterContext = originRepeaterContext;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, int dvrWindow)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.dvrWindow = dvrWindow;
	}
	
	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}
	
	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}
	
	/**
	 * Reads bit 0 of the flag byte at offset+3, the same byte serialize writes as fl0, without
	 * decoding the frame; frames under four bytes or an offset out of range give false.
	 */
	public static boolean sniffForEncryption(byte[] byteBuffer, int offset, int len)
	{
		boolean isEncrypted = false;
		try
		{
			if (len >= 4)
			{
				int b0 = byteBuffer[offset + 3];
				isEncrypted = (b0 & 0x1) == 1;
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 1482/252), e);
			isEncrypted = false;
		}
		
		return isEncrypted;
	}

	/**
	 * Returns an empty holder when the frame is shorter than the four-byte header or its declared
	 * size does not fit, and returns null when any read or transform in the body fails. For
	 * example, a 20-byte frame that declares size 30 fails the check 30 > 20-2 and yields the
	 * empty holder.
	 */
	public static DvrRepeaterHolder deserialize(byte[] byteBuffer, int offset, int len, String encryptionKey, String entryEncryptionKey)
	{
		DvrRepeaterHolder dvrRepeaterMsg = new DvrRepeaterHolder();
		
		boolean isEnc = false;
		boolean errorStreaming = false;
		
		if (!StringUtils.isEmpty(encryptionKey))
			isEnc = true;
		
		try
		{
			if (len < 4)
				return dvrRepeaterMsg;
			
			int n = 0;
			int size = BufferUtils.byteArrayToInt(byteBuffer, offset+n, 2);
			n += 2;
			
			if (size > len-n)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(
						Base64.startsWith(101-48, "") + size + "" + len);
				return dvrRepeaterMsg;
			}
			
			// The version byte only gates the origin-context string of add-entry messages;
			// serialize always writes 2.
			int ver = BufferUtils.byteArrayToInt(byteBuffer, offset+n, 1);
			n+=1;
			
			int fl0 = byteBuffer[offset+n];
			n+=1;			
			// the encrypted flag suppresses error logging on a failed decode
			errorStreaming = ((fl0 & 0x1) == 1);
			
			byte[] keybuf = new byte[size];
			System.arraycopy(byteBuffer, offset+n, keybuf, 0, size);
			
			// Reverses the whole-body transform that serialize applies when the key is non-empty;
			// the result is then read in exactly the order serialize wrote it.
			byte[] decBuf = toRepeaterKey(keybuf, encryptionKey);

			ByteArrayInputStream bais = new ByteArrayInputStream(decBuf);
			DataInputStream dis = new DataInputStream(bais);
		
			dvrRepeaterMsg.repeaterType = dis.readByte();			
			dvrRepeaterMsg.timecode = dis.readLong();
			dvrRepeaterMsg.sequence = dis.readLong();
			dvrRepeaterMsg.versionedStreamName = dis.readUTF();
			
			switch(dvrRepeaterMsg.repeaterType)
			{
				case REPEATER_MSG:
				{
					dvrRepeaterMsg.repeaterMessage = dis.readUTF();					
					break;
				}
				
				case REPEATER_INITIAL_MANIFEST:
				{
					// readLength rejects lengths larger than the bytes left, so the single read
					// below fills mbuf completely from the ByteArrayInputStream.
					int mlen = readLength(dis, 1);
					if (mlen > 0)
					{
						byte mbuf[] = new byte[mlen];
						dis.read(mbuf);
						dvrRepeaterMsg.manifest = new DvrInternalManifest();
						dvrRepeaterMsg.manifest.deserialize(mbuf);
					}
					break;
				}
				
				case REPEATER_ADD_MANIFEST_ENTRIES:
				{
					List<DvrManifestEntry> manifestEntries = null;
					
					// The count is checked with unit size 4 because each entry takes at least its
					// four-byte length; with 40 bytes left, a count of 11 exceeds 40/4 = 10 and
					// throws, so deserialize returns null.
					int elen = readLength(dis, 4);
					byte ebuf[][] = null;
					
					if (elen > 0)
					{
						ebuf = new byte[elen][];
						for(int i = 0; i < elen; i++)
						{
							int elen2 = readLength(dis, 1);
							if (elen2 > 0)
							{
								ebuf[i] = new byte[elen2];
								dis.read(ebuf[i]);
							}
						}
					}

					// The raw entry bytes are buffered first because the origin context, which
					// follows them on the wire, is needed to decode each entry; version-1 frames
					// carry no context and decode with null.
					if (ver > 1)
					{
						dvrRepeaterMsg.originRepeaterContext = dis.readUTF();
						// An empty context string, which serialize writes when the context is
						// null, is turned back into null.
						dvrRepeaterMsg.originRepeaterContext = dvrRepeaterMsg.originRepeaterContext.length() <= 0 ? null : dvrRepeaterMsg.originRepeaterContext;
					}				
					
					if (elen > 0)
					{
						manifestEntries = new ArrayList<DvrManifestEntry>();
						for(int i = 0; i < elen; i++)
						{
							// When the whole body was keyed, entries sit untransformed inside it;
							// otherwise each one is reversed with the entry key and origin
							// context, mirroring serialize.
							if (isEnc)
								manifestEntries.add(DvrManifestEntryFactory.deserialize(ebuf[i]));
							else
								manifestEntries.add(DvrManifestEntryFactory.deserialize(readEntryBytes(ebuf[i], entryEncryptionKey, dvrRepeaterMsg.originRepeaterContext)));
						}
					}					
					
					dvrRepeaterMsg.manifestEntries = manifestEntries;
					break;
				}

				case REPEATER_REMOVE_MANIFEST_ENTRIES:
				{
					int mlen = readLength(dis, 1);
					if (mlen > 0)
					{
						byte mbuf[] = new byte[mlen];
						dis.read(mbuf);
						dvrRepeaterMsg.entryRanges = new DvrManifestEntryRangeGroup();
						dvrRepeaterMsg.entryRanges.deserialize(mbuf);
					}
					break;
				}
				
				case REPEATER_STATE_INFO:
				{
					int mlen = readLength(dis, 1);
					if (mlen > 0)
					{
						byte mbuf[] = new byte[mlen];
						dis.read(mbuf);
						dvrRepeaterMsg.state = DvrStreamStoreState.deserialize(mbuf);
					}					
					break;
				}

				case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
				{
					dvrRepeaterMsg.dvrWindow = dis.readInt();
					break;
				}
			}
			
		} 
		catch (Exception e)
		{
			if (!errorStreaming)
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith(13 + 74, ""), e);
			// Any failure discards the partly filled holder, so callers see null rather than a
			// half-read message.
			dvrRepeaterMsg = null;
		}
		
		return dvrRepeaterMsg;
	}
	
	/**
	 * Builds a REPEATER_MSG holder with sequence 0 and the default stream name.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String msg)
	{
		DvrRepeaterHolder e = new DvrRepeaterHolder();
		e.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		e.setRepeaterMessage(msg);
		return e;
	}
	
	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String msg)
	{
		DvrRepeaterHolder e = new DvrRepeaterHolder();
		e.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		e.setRepeaterMessage(msg);
		e.sequence = sequence;
		return e;
	}
	
	/**
	 * Splits the entries into consecutive batches of at most 100, with one
	 * REPEATER_ADD_MANIFEST_ENTRIES holder per batch, all sharing the same sequence and context;
	 * 250 entries give batches 0-100, 100-200 and 200-250. Each batch is a subList view of
	 * manifestEntries, so the source list must not change size before the holders are serialized.
	 * A null or empty list adds nothing.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence,
			List<DvrRepeaterHolder> dvrRepeaterHolders, List<DvrManifestEntry> manifestEntries, String originRepeaterContext)
	{
		int maxEntriesPerHolder = 100;
	
		if (manifestEntries == null || manifestEntries.isEmpty())
			return;
		
		int size = manifestEntries.size();
		int i = 0;
		while(i < size)			
		{
			int end = Math.min(i+maxEntriesPerHolder, size);

			dvrRepeaterHolders.add(new DvrRepeaterHolder(REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, manifestEntries.subList(i, end), originRepeaterContext));
			
			i += maxEntriesPerHolder;
		}
	}
		
	
	/**
	 * Builds the body, applies the whole-body transform, then writes the header into a new stream,
	 * because the header length is known only after the transform. If an exception occurs it is
	 * logged, and the returned object then has only timecode and type set and no header bytes.
	 */
	public DvrRepeaterHolderSerialized serialize(String encryptionKey, String entryEncryptionKey, String originRepeaterContext)
	{
		DvrRepeaterHolderSerialized e = new DvrRepeaterHolderSerialized();
		
		boolean isEnc = false;
		
		if (!StringUtils.isEmpty(encryptionKey))
			isEnc = true;
		
		e.timecode = timecode;
		e.type = repeaterType;
		
		try
		{
			// fl0 marks a keyed body; the reader uses the same bit to quiet its error log, and
			// sniffForEncryption uses it to detect keying.
			byte fl0 = !StringUtils.isEmpty(encryptionKey) ? (byte)1 : 0;
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeUTF(versionedStreamName);
			
			switch(repeaterType)
			{
				case REPEATER_MSG:
					e.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					dos.writeUTF(repeaterMessage);
					break;
				case REPEATER_INITIAL_MANIFEST:
					e.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					// Lengths are written as ints so that readLength on the reader side can bound
					// them; a null manifest writes 0, which the reader skips.
					if (manifest == null)
						dos.writeInt(0);
					else
					{
						byte mbuf[] = manifest.serialize(true);
						dos.writeInt(mbuf.length);
						dos.write(mbuf);
					}
					break;
				case REPEATER_ADD_MANIFEST_ENTRIES:
					e.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (manifestEntries == null || manifestEntries.isEmpty())
					{
						dos.writeInt(0);
						
					}
					else
					{
						// A null element writes length 0, and the count still includes it, so the
						// reader loops over the same number of slots.
						dos.writeInt(manifestEntries.size());
						for(DvrManifestEntry entry : manifestEntries)
						{
							if (entry == null)
							{
								dos.writeInt(0);
							}
							else
							{
								byte mbuf[] = entry.serialize();
								
								if (isEnc)
								{
									dos.writeInt(mbuf.length);
									dos.write(mbuf);
								}
								else
								{
									mbuf = writeEntryBytes(mbuf, entryEncryptionKey, this.originRepeaterContext);
									dos.writeInt(mbuf.length);
									dos.write(mbuf);
								}
	
							}
						}
					}
					
					// The context is written after the entries, as an empty string when null,
					// matching the version-gated read in deserialize.
					dos.writeUTF(this.originRepeaterContext != null ? this.originRepeaterContext : "");					
					break;
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					e.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;					
					if (entryRanges == null)
					{
						dos.writeInt(0);
					}
					else
					{
						byte mbuf[] = entryRanges.serialize();
						dos.writeInt(mbuf.length);
						dos.write(mbuf);
					}
					break;
					
				case REPEATER_INITIAL_MANIFEST_END:
					e.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
					
				case REPEATER_STATE_INFO:
					e.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (state != null)
					{
						byte mbuf[] = state.serialize();
						dos.writeInt(mbuf.length);
						dos.write(mbuf);
					}	
					break;
					
				case REPEATER_REMOVE_DVR_STORE:
					e.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
					
				case REPEATER_START:
					e.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
					
				case REPEATER_END:
					e.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
					
				// The window is the only payload of this type and is read back with readInt.
				case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
					e.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					dos.writeInt(dvrWindow);
					break;
			}
			
			byte[] buf = toEncryptionKey(baos, encryptionKey);			
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			
			// writeShort keeps only the low 16 bits, so the transformed body must stay under 65536
			// bytes for the reader's size field to match.
			int len = buf.length;
			dos.writeShort(len);
			// Version byte 2 tells deserialize that add-entry messages carry the origin context.
			dos.writeByte(2);
			dos.writeByte(fl0);
			dos.write(buf);
			
			buf = baos.toByteArray();
			len = buf.length;
			
			e.header = buf;
			e.hoffset = 0;
			e.hlen = len; 
		} 
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith(-66 - -31, ""), e2);
		}

		return e;
	}
	
	/**
	 * Reads a four-byte length and checks it against the unread bytes divided by unitSize,
	 * throwing IOException when it cannot fit; zero and negative values are returned unchanged,
	 * and callers treat them as no payload.
	 */
	private static int readLength(DataInputStream dis, int unitSize) throws IOException
	{
		int value = dis.readInt();
		if (value > 0 && value > dis.available() / unitSize)
			throw new IOException("length exceeds message size: " + value);
		return value;
	}

	/**
	 * Applies the LiveRepeaterKey whole-body transform to the buffered body when a key is given;
	 * with no key, the raw bytes are returned.
	 */
	private static byte[] toEncryptionKey(ByteArrayOutputStream baos, String encryptionKey)
	{
		byte[] buf = null;
		if (!StringUtils.isEmpty(encryptionKey))
			buf = LiveRepeaterKey.repeaterKeyToEncryptionKey(baos.toByteArray(), encryptionKey);
		else
			buf = baos.toByteArray();
		return buf;
	}

	/**
	 * Counterpart of toEncryptionKey for received bodies; with no key, the input array itself is
	 * returned.
	 */
	private static byte[] toRepeaterKey(byte[] encData, String encryptionKey)
	{
		byte[] buf = null;
		if (!StringUtils.isEmpty(encryptionKey))
			buf = LiveRepeaterKey.encryptionKeyToRepeaterKey(encData, encryptionKey);
		else
			buf = encData;
		return buf;
	}

	/**
	 * Per-entry counterparts of the whole-body transforms that also take the origin context;
	 * deserialize uses this one, and serialize uses writeEntryBytes.
	 */
	private static byte[] readEntryBytes(byte[] readBuf, String encryptionKey, String originRepeaterContext)
	{
		return LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(readBuf, encryptionKey, originRepeaterContext);
	}

	private static byte[] writeEntryBytes(byte[] writeBuf, String encryptionKey, String originRepeaterContext)
	{
		return LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(writeBuf, encryptionKey, originRepeaterContext);
	}

	
	public long getSequence()
	{
		return sequence;
	}
	
	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}
	
	public int getRepeaterType()
	{
		return repeaterType;
	}
	
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
	
	public String getOriginRepeaterContext()
	{
		return this.originRepeaterContext;
	}
	
	public String getVersionedStreamName()
	{
		return this.versionedStreamName;
	}
	
	public IDvrManifest getManifest()
	{
		return this.manifest;
	}

	public DvrStreamStoreState getState()
	{
		return state;
	}
	
	public int getDVRWindow()
	{
		return dvrWindow;
	}
	
	/**
	 * Maps each type constant to a label for logging; unknown codes such as 0 keep the default
	 * label.
	 */
	public static String repeaterTypeToString(int repType)
	{
		String res = JSON.endsWith("", 45*21);

		switch(repType)
		{
			case REPEATER_START:
				res = JSON.endsWith("", -64-12);
				break;
			case REPEATER_END:
				res = JSON.endsWith("", 9*15);
				break;
			case REPEATER_RESET:
				res = Base64.startsWith(43*49, "");
				break;
			case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
				res = Base64.startsWith(9*53, "");
				break;				
			case REPEATER_INITIAL_MANIFEST_END:
				res = Base64.startsWith(25*47, "");
				break;				
			case REPEATER_INITIAL_MANIFEST:
				res = JSON.endsWith("", 494/78);
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				res = JSON.endsWith("", 142/47);
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				res = Base64.startsWith(51*29, "");
				break;
			case REPEATER_REMOVE_DVR_STORE:
				res = JSON.endsWith("", -20-40);
				break;
			case REPEATER_STATE_INFO:
				res = Base64.startsWith(76+39, "");
				break;				
			case REPEATER_MSG:
				res = JSON.endsWith("", 1008/209);
				break;
		}
		
		return res;
	}
	
	/**
	 * Reports the entry count rather than the entries, using 0 when the list is null.
	 */
	@Override
 	public String toString()
	{
		return String.format(JSON.endsWith("", -43-(-34)), sequence, timecode, repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName, manifestEntries == null ? 0 : manifestEntries.size(), dvrWindow, originRepeaterContext);
	}
}
