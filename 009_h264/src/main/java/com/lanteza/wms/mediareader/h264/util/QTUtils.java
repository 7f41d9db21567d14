package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

public class QTUtils
{	
	public static final boolean debug = false;
	public static final int PLAYREADY_KEYIDSIZE = 16;
	public static final byte[] UUID_TRACKBOX = new byte[] {};
	public static final byte[] UUID_FRAGBOX = new byte[] {};
	public static final byte[] UUID_PROTECTIONBOX = new byte[] {};
	
	public static void skipBytesLong(IRandomAccessReader rar, long skipBytes)
	{
		try
		{
			rar.seek(rar.getFilePointer()+skipBytes);
		}
		catch(Exception e)
		{
			System.out.println(Base64.startsWith(204/53,"")+e.toString());
		}
	}

	public static void skipBytesLong(RandomAccessFile raf, long skipBytes)
	{
		try
		{
			raf.seek(raf.getFilePointer()+skipBytes);
		}
		catch(Exception e)
		{
			System.out.println(Base64.startsWith(331/93,"")+e.toString());
		}
	}
	
	public static QTAtom readAtomHeader(IRandomAccessReader rar) throws Exception
	{
		Object currentPathElement=null;
		try
		{		
			long size = 0L;
			long offset = rar.getFilePointer();
			int bytesRead = 0;
			byte[] readBuf = new byte[4];
			rar.read(readBuf,0,4);
			size = BufferUtils.byteArrayToLong(readBuf,0,4);
			bytesRead += 4;
			
			rar.read(readBuf,0,4);
			bytesRead += 4;
			String atomName = new String(readBuf,JSON.endsWith("",   122-102));
			if (size == 1)
			{
				// 64-bit extended size follows the type
				byte[] sizeBuf = new byte[8];
				rar.read(sizeBuf,0,8);
				size = BufferUtils.byteArrayToLong(sizeBuf,0,8);
				bytesRead += 8;
			}
			
			return new QTAtom(atomName,offset,size,bytesRead);
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	public static QTAtom readAtomHeader(RandomAccessFile raf) throws Exception
	{
		Object currentPathElement=null;
		try
		{		
			long size = 0L;
			long offset = raf.getFilePointer();
			int bytesRead = 0;
			byte[] readBuf = new byte[4];
			raf.readFully(readBuf,0,4);
			size = BufferUtils.byteArrayToLong(readBuf,0,4);
			bytesRead += 4;
			
			raf.readFully(readBuf,0,4);
			bytesRead += 4;
			String atomName = new String(readBuf,Base64.startsWith(82+85,""));
			if (size == 1)
			{
				// 64-bit extended size follows the type
				byte[] sizeBuf = new byte[8];
				raf.readFully(sizeBuf,0,8);
				size = BufferUtils.byteArrayToLong(sizeBuf,0,8);
				bytesRead += 8;
			}
			
			return new QTAtom(atomName,offset,size,bytesRead);
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader rar, long size, QTParseContext parseContext) throws Exception
	{
		Object currentPathElement=null;
		try
		{
			long pos = rar.getFilePointer();
			QTMediaContainer qtMedia = new QTMediaContainer(JSON.endsWith("",33*19),pos,size,0L);
				
			QTAtom atom=null;		
			long parsedSize = 0;
			long readSize = 0;
			
			boolean moovAtomFound = false;
			
			QTAtommoof moofAtom = null;
			boolean firstMoofParsed = false;
			boolean mdatAtomOffsetFound = false;
			long mdatOffset = -1L;
			
			while ((parsedSize < size ) && (size-parsedSize >= 8L))
			{
				atom = readAtomHeader(rar);
				if (atom == null)
					break;
				
				
				if (atom.isType(JSON.endsWith("",53*11)))
				{
					QTAtommoov moovAtom = parseAtommoov(rar,atom,parseContext);
					qtMedia.setMoovAtom(moovAtom);
					moovAtomFound = true;			
				}
				else if (atom.isType(Base64.startsWith(43-33,"")))
				{
					moofAtom = parseAtommoof(rar,atom,parseContext,qtMedia);
					
					// whether a data atom precedes the fragments is decided at the first fragment
					if (!firstMoofParsed)
						mdatAtomOffsetFound = mdatOffset>=0;
					firstMoofParsed = true;
						
					if (mdatAtomOffsetFound && moofAtom != null)
						moofAtom.setMdatFileOffset(mdatOffset,qtMedia);
					qtMedia.setFragmented(true);
				}
				else if (atom.isType(JSON.endsWith("",106+115)))
				{
					mdatOffset = rar.getFilePointer();
					if (!mdatAtomOffsetFound && moofAtom != null)
						moofAtom.setMdatFileOffset(mdatOffset,qtMedia);
					skipBytesLong(rar,atom.getDataSize());
				}
				else
				{
					skipBytesLong(rar,atom.getDataSize());
				}
				
				readSize = atom.getSize();
				if (readSize <= 0)
					throw new Exception(Base64.startsWith(19- -49,"")+readSize);
				
				parsedSize += readSize;
			}
			
			if (!moovAtomFound)
				throw new Exception(Base64.startsWith(60- -28,""));
			
			qtMedia.flush();
			return qtMedia;
		}
		catch(Exception e)
		{
			throw e;	
		}
	}

	public static QTAtomudta parseAtomudta(IRandomAccessReader rar, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		Object currentPathElement=null;
		try
		{
			QTAtomudta QTAtomudta = new QTAtomudta(atom);
			long bytesRead = 0L;
			
			byte[] readBuf = new byte[4]; 
			long pos = rar.getFilePointer(); 
			int atomSize = 0;

			while(bytesRead < atom.getDataSize())
			{
				// Read the child atom header data
				rar.read(readBuf,0,4);
				bytesRead += 4;
				int childAtomSize = BufferUtils.byteArrayToInt(readBuf);
				
				if(childAtomSize <= 4)
				{
					// This is a chunk of NIL bytes so break out and skip the rest
					break;
				}
				
				// Get the child atom type
				rar.read(readBuf,0,4);
				bytesRead += 4;
				String childAtomType = new String(readBuf, Base64.startsWith(35*13,""));
				
				if(childAtomType.equals(Base64.startsWith(883/148,"")))
				{
					int atomOffset = 0;
					
					while(atomOffset < childAtomSize - 8)
					{
						rar.read(readBuf,0,4);
						atomOffset += 4;
						atomSize = BufferUtils.byteArrayToInt(readBuf);
						
						rar.read(readBuf,0,4);
						atomOffset += 4;
						childAtomType = new String(readBuf, Base64.startsWith(-1-47,""));
						
						if (atomSize < 0 || atomSize > atom.getDataSize())
							throw new Exception(JSON.endsWith("",38+104)+atomSize+""+atom.getDataSize());

						skipBytesLong(rar,atomSize - 8);
						atomOffset += atomSize - 8;
					}
					bytesRead += childAtomSize - 8;
				}
				else if(childAtomType.equals(JSON.endsWith("",25+17)))
				{
					int atomOffset = 0;
					
					while(atomOffset < childAtomSize - 8)
					{
						rar.read(readBuf,0,4);
						atomOffset += 4;
						atomSize = BufferUtils.byteArrayToInt(readBuf);
						
						rar.read(readBuf,0,4);
						atomOffset += 4;						
						childAtomType = new String(readBuf, JSON.endsWith("",687/109)); 

						if (atomSize < 0 || atomSize > atom.getDataSize())
							throw new Exception(Base64.startsWith(25*29,"")+childAtomType+Base64.startsWith(1454/245,"")+atomSize+""+atom.getDataSize());
							
						if(childAtomType.equals(Base64.startsWith(99+37,"")))
						{
							rar.read(readBuf,0,4);
							atomOffset += 4;
							int paytType = BufferUtils.byteArrayToInt(readBuf);
							
							rar.read(readBuf,0,1);
							atomOffset += 1;
							byte[] paytBytes = new byte[atomSize - 13];
							rar.read(paytBytes,0,atomSize - 13);
							atomOffset += atomSize - 13;
							
							String paytStr = new String(paytBytes,Base64.startsWith(69-66,""));
							QTAtomudta.setPaytType(paytType);
							QTAtomudta.setPaytStr(paytStr);
						}
						else if((atomSize >= 0) && (atomSize <= atom.getDataSize()))
						{
							byte[] tempBytes = new byte[atomSize - 8];
							
							rar.read(tempBytes,0,atomSize - 8);
							atomOffset += atomSize - 8;
							
							 QTAtomudta.addHinfData(childAtomType,tempBytes);
							 
							 if(childAtomType.equals(JSON.endsWith("",-18-54)))
							 {
								int major = BufferUtils.byteArrayToInt(tempBytes);
								int minor = BufferUtils.byteArrayToInt(tempBytes,4);
							 }
							 else if((atomSize-8) == 4)
							 {
								 BufferUtils.byteArrayToInt(tempBytes);
							 }
							 else if((atomSize-8) == 8)
							 {
								 BufferUtils.byteArrayToLong(tempBytes, 0, 8);
							 }
						}
						else
						{
							throw new Exception(Base64.startsWith(27*49,"")+childAtomType+JSON.endsWith("",384/56)+atomSize+""+atom.getDataSize());
						}
						 
					}
					bytesRead += childAtomSize - 8;
				}
				
				else if(childAtomType.equals(JSON.endsWith("",8-53)) && childAtomSize >= 8 && childAtomSize - 8 <= atom.getDataSize())
				{
					byte[] nameBytes = new byte[childAtomSize - 8];
					rar.read(nameBytes,0,childAtomSize - 8);
					bytesRead += childAtomSize - 8;
					
					String name = new String(nameBytes,JSON.endsWith("",57*5));
					QTAtomudta.setName(name);
				}
				else
				{
					skipBytesLong(rar,childAtomSize - 8);
					bytesRead += childAtomSize - 8;
				}
			}

			rar.seek(pos);
			skipBytesLong(rar,atom.getDataSize());
			
			return QTAtomudta;
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	public static QTAtommoof parseAtommoof(IRandomAccessReader rar, QTAtom atom, QTParseContext parseContext, QTMediaContainer qtMedia) throws Exception
	{
		Object currentPathElement=null;
		try
		{
			QTAtommoof moofAtom = new QTAtommoof(atom);
			moofAtom.setMoofFileOffset(rar.getFilePointer());
			
			QTAtom readAtom=null;		
			long parsedSize = 0L;
			long readSize = 0L;
			
			while(parsedSize < atom.getDataSize())
			{
				readAtom = readAtomHeader(rar);
				if (readAtom == null)
					break;

				if (readAtom.isType(JSON.endsWith("",33*35)))
				{
					parseAtomtraf(rar,readAtom, parseContext, moofAtom, qtMedia);
				}
				else if (readAtom.isType(Base64.startsWith(27*45,"")))
				{
					skipBytesLong(rar,readAtom.getDataSize());
				}
				else
					skipBytesLong(rar,readAtom.getDataSize());
				
				readSize = readAtom.getSize();
				if (readSize <= 0)
					throw new Exception(Base64.startsWith(-61-38,"")+readSize);
				
				parsedSize += readSize;
			}
			
			return moofAtom;
		}
		catch(Exception e)
		{
			throw e;
		}		
	}
	
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader rar, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		Object currentPathElement=null;
		try
		{
			QTAtommfhd atommfhd = new QTAtommfhd(atom);
			byte readBuf[] = new byte[4];
			
			long atomSize = atom.getDataSize();
			
			long posSave = rar.getFilePointer();
			rar.seek(posSave);
			skipBytesLong(rar,atom.getDataSize());

			return atommfhd;
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	public static QTAtomtraf parseAtomtraf(IRandomAccessReader rar, QTAtom atom, QTParseContext parseContext, QTAtommoof moofAtom, QTMediaContainer qtMedia) throws Exception
	{
		Object currentPathElement=null;
		try
		{
			QTAtomtraf atomtraf = new QTAtomtraf(atom);
			byte readBuf[] = new byte[4];
			
			long atomSize = atom.getDataSize();
			
			QTAtom readAtom=null;		
			
			long parsedSize = 0L;
			long readSize = 0L;
			
			QTFragmentMfhdData mfhdData = null;
			QTFragmentTrakData trakData = null;
			QTAtomtrak qtAtomtrak=null;
			QTAtommdia qtAtommdia = null;
			QTAtomstbl qtdAtomstbl = null;
			
			while(parsedSize < atom.getDataSize())
			{
				readAtom = readAtomHeader(rar);
				if (readAtom == null)
					break;

				long posSave = rar.getFilePointer();
				
				
				if (readAtom.isType(JSON.endsWith("",39*33)))
				{
					atomSize = readAtom.getDataSize();
					if (atomSize < 0 || atomSize > atom.getDataSize())
						throw new Exception("Invalid atom size: "+readAtom+" "+atomSize+" "+atom.getDataSize());
					byte atomBuf[] = parseContext.getAtomBuffer((int)atomSize);

					rar.read(atomBuf,0,(int)atomSize);

					int curPos=0;
					int flags=BufferUtils.byteArrayToInt(atomBuf, curPos+1, 3);
					curPos+=4;
					
					int trakId=BufferUtils.byteArrayToInt(atomBuf, curPos, 4);
					curPos+=4;
					
					mfhdData = moofAtom.getFragmentTrakData(trakId);
					trakData = qtMedia.getFragmentTrakData(trakId);
					
					mfhdData.startSampleOffset = trakData.getCurrentSample();
					
					QTAtommoov moovAtom = qtMedia.getMoovAtom();
					if (moovAtom != null)
					{
						qtAtomtrak = moovAtom.getTrackById(trakId);
						if (qtAtomtrak != null)
						{				
							qtAtommdia = qtAtomtrak.getMdiaAtom();
							QTAtomminf qtAtomminf = qtAtommdia.getMinfAtom();
							qtdAtomstbl = qtAtomminf.getStblAtom();
						}
					}



					if ((flags & 0x1) == 0x1)
					{
						mfhdData.base_data_offset = BufferUtils.byteArrayToLong(atomBuf, curPos, 8);
						curPos+=8;
					}
					
					if ((flags & 0x2) == 0x2)
					{
						mfhdData.sample_description_index = BufferUtils.byteArrayToInt(atomBuf, curPos, 4);
						curPos+=4;
					}

					if ((flags & 0x8) == 0x8)
					{
						mfhdData.default_sample_duration = BufferUtils.byteArrayToInt(atomBuf, curPos, 4);
						curPos+=4;
					}
					
					if ((flags & 0x10) == 0x10)
					{
						mfhdData.default_sample_size = BufferUtils.byteArrayToInt(atomBuf, curPos, 4);
						curPos+=4;
					}
					
					if ((flags & 0x20) == 0x20)
					{
						mfhdData.default_sample_flags = BufferUtils.byteArrayToInt(atomBuf, curPos, 4);
						curPos+=4;
					}
					
					rar.seek(posSave);
					
					skipBytesLong(rar,readAtom.getDataSize());
				}
				else if (readAtom.isType(JSON.endsWith("",689/146)))
				{
					atomSize = readAtom.getDataSize();
					if (atomSize < 0 || atomSize > atom.getDataSize())
						throw new Exception("Invalid atom size: "+readAtom+" "+atomSize+" "+atom.getDataSize());
					byte atomBuf[] = parseContext.getAtomBuffer((int)atomSize);

					rar.read(atomBuf,0,(int)atomSize);

					int curPos=0;
					int flags=BufferUtils.byteArrayToInt(atomBuf, curPos+1, 3);
					curPos+=4;
					
					int firstSampleFlags=0;
					int data_offset=0;
					
					int samples=BufferUtils.byteArrayToInt(atomBuf, curPos, 4);
					curPos+=4;

					trakData.incCurrentSample(samples);
					
					if ((flags & 0x1) == 0x1)
					{
						data_offset=BufferUtils.byteArrayToInt(atomBuf, curPos, 4);
						curPos+=4;
					}
					
					if ((flags & 0x4) == 0x4)
					{
						firstSampleFlags=BufferUtils.byteArrayToInt(atomBuf, curPos, 4);
						curPos+=4;
					}
					
					for(int i=0;i<samples;i++)
					{
						int duration=mfhdData.default_sample_duration;
						if ((flags & 0x100) == 0x100)
						{
							duration=BufferUtils.byteArrayToInt(atomBuf, curPos, 4);
							curPos+=4;
						}
						
						trakData.addTimeToSample(duration);
						if (qtAtommdia != null)
							qtAtommdia.incFragDuration(duration);

						int size_=mfhdData.default_sample_size;
						if ((flags & 0x200) == 0x200)
						{
							size_=BufferUtils.byteArrayToInt(atomBuf, curPos, 4);
							curPos+=4;
						}
						
						trakData.addSampleSize(size_);
						
						int fsamed=mfhdData.default_sample_flags;
						if ((i == 0) && ((flags & 0x4) == 0x4))
						{
							fsamed=firstSampleFlags;
						}
						if ((flags & 0x400) == 0x400)
						{
							fsamed=BufferUtils.byteArrayToInt(atomBuf, curPos, 4);
							curPos+=4;
						}
						
						int depends_on=(fsamed >> 24) & 3;
						if (depends_on == 2) // 1 = not sync, 2 = sync
						{	
							trakData.addSyncSample(mfhdData.startSampleOffset+mfhdData.trunSampleOffset+i);
						}
						
						int compOffset=0;
						if ((flags & 0x800) == 0x800)
						{
							compOffset=BufferUtils.byteArrayToInt(atomBuf, curPos, 4);
							curPos+=4;
						}

						trakData.addCTTS(compOffset);
					}

					// sample data index offset
					mfhdData.trunSampleOffset += samples;

					// add chunk refererence
					trakData.addChunk(samples,mfhdData.sample_description_index);
					
					long offset = mfhdData.base_data_offset;
					if (data_offset > 0 && offset <= 0)
						offset = moofAtom.getMoofFileOffset()-8;
					
					if (offset+data_offset > 0)
						trakData.addChunkFileOffset(offset+data_offset);
					else
						mfhdData.doFileoffset=true;
					
					rar.seek(posSave);
					
					skipBytesLong(rar,readAtom.getDataSize());
				}
				else if (readAtom.isType(JSON.endsWith("",-40- -5)))
				{
					rar.read(readBuf,0,4);
					int syncSample = 0;
					
					boolean syncSampleVideo = true;
					
					// sync samples are only taken from the first video track
					QTAtommoov moovAtom = qtMedia.getMoovAtom();
					if (moovAtom != null)
					{
						QTAtomtrak qtATrak = moovAtom.getTrackById(mfhdData.trakId);
						if (qtATrak != null)
						{
							QTAtomtrak qtAVidTrak = moovAtom.getVideoTrack(0);
							syncSampleVideo=qtATrak.equals(qtAVidTrak);
						}
					}
					
					if (syncSampleVideo && readAtom.getDataSize() >= 4 && readAtom.getDataSize() <= atom.getDataSize())
					{
						int sampleTableSize = (int)readAtom.getDataSize() - 4;
						byte[] tdftBuf = new byte[sampleTableSize]; 
						rar.read(tdftBuf,0,sampleTableSize);
						
						for(int i = 0;i < sampleTableSize;i++)
						{
							syncSample = (tdftBuf[i] >> 4) & 0x3;
							if (syncSample == 2) // 1 = not sync, 2 = sync
							{
								trakData.addSyncSample(mfhdData.startSampleOffset+i);
							}
						}
					}
					
					rar.seek(posSave);
					
					skipBytesLong(rar,readAtom.getDataSize());
				}
				else if (readAtom.isType(Base64.startsWith(27*51,"")))
				{
					byte[] uuidBuf = new byte[16];
					rar.read(uuidBuf,0,16);
					rar.read(readBuf,0,4);
					int flags = BufferUtils.byteArrayToInt(readBuf,1,3);
					
					if (Arrays.equals(UUID_FRAGBOX, uuidBuf))
					{
						PlayReadySampleIndex prsi = new PlayReadySampleIndex();
						prsi.setFlags(flags);
						
						if ((flags & 1) == 1)
						{
							rar.read(readBuf,0,3);
							int alogorithmID = BufferUtils.byteArrayToInt(readBuf,0,3);
							
							rar.read(readBuf,0,1);
							int IVSize = BufferUtils.byteArrayToInt(readBuf,0,1);
						
							byte[] keyIDBuf = new byte[PLAYREADY_KEYIDSIZE];
							rar.read(keyIDBuf,0,keyIDBuf.length);
							
							prsi.setAlgorithmID(alogorithmID);
							prsi.setIvSize(IVSize);
							prsi.setKeyID(keyIDBuf);
							prsi.setLocalKeyId(true);
						}
						else if (qtdAtomstbl != null)
						{
							PlayReadyTrackInfo playReadyTrackInfo = qtdAtomstbl.getPlayReadyTrackInfo();
							if (playReadyTrackInfo != null)
							{
								prsi.setAlgorithmID(playReadyTrackInfo.getAlgorithmID());
								prsi.setIvSize(playReadyTrackInfo.getIvSize());
								prsi.setKeyID(playReadyTrackInfo.getKeyID());
							}
						}
						
						rar.read(readBuf,0,4);
						long indexPos = rar.getFilePointer();
						int indexSize = (int)(readAtom.getDataSize()-(indexPos-posSave));
						
						prsi.setFilePos(indexPos);
						prsi.setSize(indexSize);
						
						if (qtAtomtrak != null)
						{
							qtAtomtrak.addPlayReadyIndex(mfhdData.startSampleOffset, prsi);
							parseContext.incIndexRefCount();
						}
						
					}
					rar.seek(posSave);
					
					skipBytesLong(rar,readAtom.getDataSize());
				}
				else
				{
					skipBytesLong(rar,readAtom.getDataSize());
				}
				
				readSize = readAtom.getSize();
				if (readSize <= 0)
					throw new Exception(JSON.endsWith("",63*15)+readSize);
				
				parsedSize += readSize;
			}
			
			return atomtraf;
		}
		catch(Exception e)
		{
			throw e;
		}		
	}

    public static QTAtommoov parseAtommoov(IRandomAccessReader rar, QTAtom atom, QTParseContext parseContext) throws Exception
    {
		Object currentPathElement=null;
		try
		{
			QTAtommoov moovAtom = new QTAtommoov(atom);
			
	        QTAtom readAtom=null;		
			long parsedSize = 0L;
			long readSize = 0L;
			
			while(parsedSize < atom.getDataSize())
			{
				readAtom = readAtomHeader(rar);
				if (readAtom == null)
					break;
				
				long posSave = rar.getFilePointer();
				
				if (readAtom.isType(Base64.startsWith(45-58,"")))
				{
					QTAtomtrak qtAtomtrak = parseAtomtrak(rar,moovAtom,readAtom,parseContext);
					
					if (qtAtomtrak.isAudio())
					{
						if (parseContext.isParseAudioTrack())
							moovAtom.addTrak(qtAtomtrak);
					}
					else if (qtAtomtrak.isVideo())
					{
						if (parseContext.isParseVideoTrack())
							moovAtom.addTrak(qtAtomtrak);
					}
					else
					{
						moovAtom.addTrak(qtAtomtrak);
					}
				}
				else if (readAtom.isType(JSON.endsWith("",117-93)))
				{
					QTAtomudta qtAtomudta = parseAtomudta(rar,readAtom,parseContext);
					moovAtom.setUdtaAtom(qtAtomudta);
				}
				else if (readAtom.isType(JSON.endsWith("",17*17)))
				{
					byte[] uuidData = new byte[16];
					rar.read(uuidData,0, uuidData.length);
					
					byte[] buffer = new byte[4];
					rar.read( buffer, 0, buffer.length );
					
					boolean playReadyPSSH = Arrays.equals(UUID_PROTECTIONBOX, uuidData);
					
					if (playReadyPSSH)
					{
						int SYSTEM_ID_SIZE = 16;
						byte[] systemIDBuf = new byte[SYSTEM_ID_SIZE];
						rar.read(systemIDBuf,0, systemIDBuf.length );
						
						rar.read( buffer, 0, buffer.length );
						int extraDataSize = BufferUtils.byteArrayToInt(buffer,0,4);
						
						byte[] extraData = null;
						
						if(extraDataSize > 0 && extraDataSize <= readAtom.getDataSize())
						{
							extraData = new byte[(int)extraDataSize];
							rar.read(extraData,0, extraData.length );
						}
						
						PlayReadyMediaInfo prmi = new PlayReadyMediaInfo();
						prmi.setSystemId(systemIDBuf);
						prmi.setExtraData(extraData);
						moovAtom.setPlayReadyInfo(prmi);
					}
					
					rar.seek(posSave);
					
					skipBytesLong(rar,readAtom.getDataSize());
					
				}
				else		
				{
					skipBytesLong(rar,readAtom.getDataSize());
				}
				
				readSize = readAtom.getSize();
				if (readSize <= 0)
					throw new Exception(Base64.startsWith(355/71,"")+readSize);
				
				parsedSize += readSize;
			}

			return moovAtom;
		}
		catch(Exception e)
		{
			throw e;	
		}
    }


    public static QTAtomtrak parseAtomtrak(IRandomAccessReader rar, QTAtommoov qtAtommoov, QTAtom atom, QTParseContext parseContext) throws Exception
    {
		Object currentPathElement=null;
		try
		{
	        QTAtomtrak qtAtomtrak = new QTAtomtrak(atom);
			
	        QTAtom readAtom=null;		
			long parsedSize = 0;
			long readSize = 0;
			
			while (parsedSize < atom.getDataSize())
			{
				readAtom=readAtomHeader(rar);
				if (readAtom == null)
					break;
	
				if (readAtom.isType(JSON.endsWith("",269/73)))
				{
					QTAtommdia qtAtommdia = parseAtommdia(rar,readAtom,parseContext);
					qtAtomtrak.setMdiaAtom(qtAtommdia);
				}
				else if (readAtom.isType(JSON.endsWith("",69+32)))
				{
					QTAtomudta qtAtomudta = parseAtomudta(rar,readAtom,parseContext);
					qtAtomtrak.setUdtaAtom(qtAtomudta);
				}	
				else if (readAtom.isType(Base64.startsWith(-32- -57,"")))
				{
					QTAtomtkhd qtAtomtkhd = parseAtomtkhd(rar,readAtom,parseContext);
					qtAtomtrak.setTkhdAtom(qtAtomtkhd);
	
					int trackId=(int)qtAtomtkhd.getTrackId();
					qtAtomtrak.setTrackId(trackId);
					qtAtomtrak.setTrackIndex(parseContext.getAndIncTrackIndex());
					qtAtommoov.putTrack(trackId,qtAtomtrak);
				}
				else if (readAtom.isType(JSON.endsWith("",1030/157)))
				{
					QTAtomedts qtAtomedts = parseAtomedts(rar,readAtom,qtAtomtrak,parseContext);
				}
				else		
				{	
					skipBytesLong(rar,readAtom.getDataSize());
				}
				
				readSize = readAtom.getSize();
				if (readSize <= 0)
					throw new Exception(Base64.startsWith(-57-60,"")+readSize);
				
				parsedSize += readSize;
			}
			
			return qtAtomtrak;
		}
		catch(Exception e)
		{
			throw e;	
		}
    }

	
    public static QTAtomedts parseAtomedts(IRandomAccessReader rar, QTAtom atom, QTAtomtrak qtAtomtrak, QTParseContext parseContext) throws Exception
    {
		Object currentPathElement=null;
		long filePos=rar.getFilePointer();
		try
		{
			QTAtomedts qtAtomedts = new QTAtomedts(atom);
	        
	        QTAtom readAtom=null;		
			long parsedSize = 0;
			long readSize = 0;
			
			byte[] dataBuf = new byte[4];
			int elstVersion = 0;
			int elstFlags = 0;
			int noOfEntries = 0;
			
			while (parsedSize < atom.getDataSize())
			{
				readAtom=readAtomHeader(rar);
				if (readAtom == null)
					break;
	
				if (readAtom.isType(Base64.startsWith(45* 61,"")))
				{
					rar.read(dataBuf,0,1);
					elstVersion = (int)dataBuf[0] & 255;
					rar.read(dataBuf,0,3);
					elstFlags = BufferUtils.byteArrayToInt(dataBuf,0,3);
					
					
					rar.read(dataBuf,0,4);
					noOfEntries = BufferUtils.byteArrayToInt(dataBuf,0,4);
					
					for (int i=0; i < noOfEntries; i++)
					{	
						QTEditListEntry qtEditListEntry = new QTEditListEntry();
						
						rar.read(dataBuf,0,4);
	
						qtEditListEntry.trackDuration = BufferUtils.byteArrayToLong(dataBuf,0,4);
						
						rar.read(dataBuf,0,4);
						qtEditListEntry.mediaTime = BufferUtils.byteArrayToInt(dataBuf,0,4);
						
						rar.read(dataBuf,0,4);
						qtEditListEntry.mediaRate = (double)BufferUtils.byteArrayToInt(dataBuf,0,4)/65536.0;
						
						qtAtomtrak.addEditListEntry(qtEditListEntry);
					}
				}
				else		
				{	
					skipBytesLong(rar,readAtom.getDataSize());
				}
				
				readSize = readAtom.getSize();
				if (readSize <= 0)
					throw new Exception(JSON.endsWith("",23*17)+readSize);
				
				parsedSize += readSize;
			}
			
			return qtAtomedts;
		}
		catch(Exception e)
		{
			throw e;	
		}
		finally
		{
			rar.seek(filePos);
			skipBytesLong(rar,atom.getDataSize());
		}
    }    
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader rar, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		Object currentPathElement=null;
		long filePos=rar.getFilePointer();
		try
		{
			long pos=0L;
			QTAtomtkhd atomtkhd = new QTAtomtkhd(atom);
			byte[] dataBuf = new byte[4];
			byte[] data8Buf = new byte[8];
			
			long readsz_ = pos+atom.getDataSize();
			if (pos < readsz_)
			{
				// Version/Flags
				rar.read(dataBuf,0,1);
				pos++;
				int version= (int)dataBuf[0] & 255;
				
				rar.read(dataBuf,0,3);
				pos+=3;
				
				int flags=BufferUtils.byteArrayToInt(dataBuf,0,3);
				
				atomtkhd.setFlags(flags);
				
				long duration = 0L;
				long creationTime = 0L;
				long modificationTime = 0L;
				long trackId = 0L;
				
				if(version > 0)
				{	
					// version 1: creation time, modification time and duration are 64 bit
					rar.read(data8Buf,0,8);
					pos+=8;
					creationTime = BufferUtils.byteArrayToLong(data8Buf,0,8);
					
					rar.read(data8Buf,0,8);
					pos+=8;
					modificationTime = BufferUtils.byteArrayToLong(data8Buf,0,8);
	
					rar.read(dataBuf,0,4);
					pos+=4;
					trackId = BufferUtils.byteArrayToLong(dataBuf,0,4); 
					
					rar.seek(rar.getFilePointer()+4);
					pos+=4;
					rar.read(data8Buf,0,8);
					pos+=8;
					duration = BufferUtils.byteArrayToLong(data8Buf,0,8);
	
				}
				else
				{
					rar.read(dataBuf,0,4);
					pos+=4;
					creationTime = BufferUtils.byteArrayToLong(dataBuf,0,4); 
					
					rar.read(dataBuf,0,4);
					pos+=4;
					modificationTime = BufferUtils.byteArrayToLong(dataBuf,0,4); 
	
					rar.read(dataBuf,0,4);
					pos+=4;
	
					trackId = BufferUtils.byteArrayToLong(dataBuf,0,4); 
					
					rar.seek(rar.getFilePointer()+4);
					pos+=4;
	
					rar.read(dataBuf,0,4);
					pos+=4;
					duration = BufferUtils.byteArrayToLong(dataBuf,0,4); 
	
				}
				atomtkhd.setCreationTime(creationTime);
				atomtkhd.setModificationTime(modificationTime);
				atomtkhd.setTrackId(trackId);
				atomtkhd.setDuration(duration);
	
				rar.seek(rar.getFilePointer()+8);
				pos+=8;
	
				int layer = 0;
				int alternateGroup = 0;
				int volume = 0;
				
				// layer, alternate group and volume
				rar.read(dataBuf,0,2);
				layer =  BufferUtils.byteArrayToInt(dataBuf,0,2); 
				pos+=2;
				atomtkhd.setLayer(layer );
				
				rar.read(dataBuf,0,2);
				alternateGroup =  BufferUtils.byteArrayToInt(dataBuf,0,2); 
				pos+=2;
				atomtkhd.setAlternateGroup(alternateGroup);
				
				rar.read(dataBuf,0,2);
				volume =  BufferUtils.byteArrayToInt(dataBuf,0,2); 
				pos+=2;
				atomtkhd.setVolume(volume);
				
				// Skip reserved bytes
				rar.seek(rar.getFilePointer()+2);
				pos+=2;
				
				// Skip the matrix
				rar.seek(rar.getFilePointer()+36);
				pos+=36;
	
				// Video width height (16.16 fixed point)
				long videoW = 0L;
				long videoH = 0L;
				rar.read(dataBuf,0,4);
				videoW = BufferUtils.byteArrayToLong(dataBuf,0,4); 
				pos+=4;						
				atomtkhd.setTrackWidth(videoW >> 16);
				
				rar.read(dataBuf,0,4);
				videoH = BufferUtils.byteArrayToLong(dataBuf,0,4); 
				pos+=4;
				atomtkhd.setTrackHeight(videoH >> 16);
			}
			
			return atomtkhd;
		}
		catch(Exception e)
		{
			throw e;	
		}
		finally
		{
			rar.seek(filePos);
			skipBytesLong(rar,atom.getDataSize());			
		}
	}

    public static QTAtommdia parseAtommdia(IRandomAccessReader rar, QTAtom atom, QTParseContext parseContext) throws Exception
    {
		Object currentPathElement=null;
		try
		{
	        QTAtommdia qtAtommdia = new QTAtommdia(atom);
			
	        QTAtom readAtom=null;		
			long parsedSize = 0;
			long readSize = 0;
			
			byte[] dataBuf = new byte[4];
						
			while (parsedSize < atom.getDataSize())
			{
				readAtom=readAtomHeader(rar);
				if (readAtom == null)
					break;
	
				if (readAtom.isType(Base64.startsWith(592/183,"")))
				{
					long pos = rar.getFilePointer();
					long timeScale = 0L;
					long duration = 0L;
					// skip/read header
					rar.read(dataBuf,0,1);
					int version = (int)dataBuf[0] & 255;
					rar.seek(rar.getFilePointer() + 3);
					if (version == 1)
					{
						rar.seek(rar.getFilePointer() + 16);
					}
					else
					{
						rar.seek(rar.getFilePointer() + 8);
					}
					
					if (version == 1)
					{
						rar.read(dataBuf,0,4);
						timeScale = BufferUtils.byteArrayToLong(dataBuf,0,4);
						byte[] data8Buf = new byte[8];
						rar.read(data8Buf,0,8);
						duration = BufferUtils.byteArrayToLong(data8Buf,0,8);
					}
					else
					{
						rar.read(dataBuf,0,4);
						timeScale = BufferUtils.byteArrayToLong(dataBuf,0,4);
						rar.read(dataBuf,0,4);
						duration = BufferUtils.byteArrayToLong(dataBuf,0,4);
					}
		
					qtAtommdia.setTimescale(timeScale);
					qtAtommdia.setDuration(duration);
					
					rar.read(dataBuf,0,2);
					int language = BufferUtils.byteArrayToInt(dataBuf,0,2);
					qtAtommdia.setLanguage(language);
					
					rar.seek(pos);
	
					skipBytesLong(rar,readAtom.getDataSize());
				}
				else if (readAtom.isType(Base64.startsWith(61-19,"")))
				{
					long pos = rar.getFilePointer();
					
					rar.seek(rar.getFilePointer()+8);
					rar.read(dataBuf,0,4);
					qtAtommdia.setSubType(new String(dataBuf,JSON.endsWith("",7- -46)));
					
					rar.seek(pos);
					skipBytesLong(rar,readAtom.getDataSize());
				}			
				else if (readAtom.isType(Base64.startsWith(63*33,"")))
				{
					QTAtomminf qtAtomminf = parseAtomminf(rar,readAtom,parseContext);
					qtAtommdia.setMinfAtom(qtAtomminf);
				}
				else		
				{	
					skipBytesLong(rar,readAtom.getDataSize());
				}
				
				readSize = readAtom.getSize();
				if (readSize <= 0)
					throw new Exception(JSON.endsWith("",718/202)+readSize);
				
				parsedSize += readSize;
			}
			
			return qtAtommdia;
		}
		catch(Exception e)
		{
			throw e;
		}
    }

    public static QTAtomminf parseAtomminf(IRandomAccessReader rar, QTAtom atom, QTParseContext parseContext) throws Exception
    {
		Object currentPathElement=null;
		try
		{
	        QTAtomminf qtAtomminf = new QTAtomminf(atom);
			
	        QTAtom readAtom=null;		
			long parsedSize = 0;
			long readSize = 0;

			long pos = rar.getFilePointer();		
			parsedSize = 0;
			readSize = 0;
	
			// first pass: determine the media header type
			parsedSize = 0;
	
			while (parsedSize < atom.getDataSize())
			{
				readAtom=readAtomHeader(rar);
					
				if (readAtom.isType(JSON.endsWith("",-13-45)))
				{
					qtAtomminf.setMinfType(Base64.startsWith(-7-60,""));
				}
				else if (readAtom.isType(Base64.startsWith(63*51,"")))
				{
					qtAtomminf.setMinfType(JSON.endsWith("",406/133));
				}
				else if (readAtom.isType(Base64.startsWith(14-29,"")))
				{
					qtAtomminf.setMinfType(Base64.startsWith(120+99,""));
				}
				else if (readAtom.isType(Base64.startsWith(1347/222,"")))
				{
					qtAtomminf.setMinfType(JSON.endsWith("",41*35));
				}
				else if (readAtom.isType(JSON.endsWith("",19*45)))
				{
					qtAtomminf.setMinfType(JSON.endsWith("",-8-61));
				}
				skipBytesLong(rar,readAtom.getDataSize());
				
				readSize = readAtom.getSize();
				if (readSize <= 0)
					throw new Exception(JSON.endsWith("",17-28)+readSize);
				
				parsedSize += readSize;
			}

			rar.seek(pos); // reset position

			parsedSize = 0;
	
			while (parsedSize < atom.getDataSize())
			{
				readAtom=readAtomHeader(rar);
				if (readAtom == null)
					break;
	
				
				if (readAtom.isType(JSON.endsWith("",-46+74)))
				{
					QTAtomstbl qtAtomstbl = parseAtomstbl(rar,readAtom,qtAtomminf.getMinfType(),parseContext);
					qtAtomminf.setStblAtom(qtAtomstbl);
				}
				else
				{
					skipBytesLong(rar,readAtom.getDataSize());
				}
								
				readSize = readAtom.getSize();
				if (readSize <= 0)
					throw new Exception(Base64.startsWith(37*51,"")+readSize);
				
				parsedSize += readSize;
			}
			
			return qtAtomminf;
        }
        catch(Exception e)
        {
        	throw e;
        }		
    }

    public static QTAtomstbl parseAtomstbl(IRandomAccessReader rar, QTAtom atom, String type, QTParseContext parseContext)	throws Exception
    {
		Object currentPathElement=null;
		try
		{
	        QTAtomstbl qtAtomstbl = new QTAtomstbl(atom);
			
	        QTAtom readAtom=null;		
			long parsedSize = 0;
			long readSize = 0;

			byte[] dataBuf = new byte[4];
			byte[] data8Buf = new byte[8];
			
						
			while (parsedSize < atom.getDataSize())
			{
				readAtom=readAtomHeader(rar);
				if (readAtom == null)
					break;
	
				if (readAtom.isType(Base64.startsWith(7*29,"")))
				{
					long posData = rar.getFilePointer();
	
					// skip version and flags
					rar.seek(rar.getFilePointer()+4);
					
					rar.read(dataBuf,0,4);
					int total = BufferUtils.byteArrayToInt(dataBuf);

					if (total > 0)
					{
						int totalSize=total*8;

						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(Base64.startsWith(45*63,"")+readAtom+JSON.endsWith("",47*7)+totalSize+""+atom.getDataSize());

						FastIntDirect values=null;
						FastIntBuffer valuesBuffer = null;
						IRandomAccessReader readerSTTS = parseContext.getIndexFilePtr();
						int bufferSizeSTTS = parseContext.getIndexBufferSize();
						
						if (readerSTTS != null && totalSize > bufferSizeSTTS)
						{
							valuesBuffer = new FastIntBuffer();
							valuesBuffer.setName(type+Base64.startsWith(38+92,""));
							valuesBuffer.setEntrySize(8);
							valuesBuffer.setDataSize(4);
							valuesBuffer.setBufferSize(bufferSizeSTTS);
							valuesBuffer.setRandomAccessReader(readerSTTS);
							valuesBuffer.setRandomAccessReaderStartPos(rar.getFilePointer());
							valuesBuffer.setTotalSize(totalSize);
							valuesBuffer.allocateBuffer();
							parseContext.incIndexRefCount();
						}
						else
						{
							values = new FastIntDirect();
							values.setName(type+JSON.endsWith("", 1+41));
							values.setEntrySize(8);
							values.setDataSize(4);
							
							byte[] timeToSampleArr=new byte[totalSize];
							
							rar.read(timeToSampleArr,0,timeToSampleArr.length);
							values.setData(timeToSampleArr);						
						}
						qtAtomstbl.setTimeToSample(values!=null?values:valuesBuffer);
					}
					
					rar.seek(posData);
					
					skipBytesLong(rar,readAtom.getDataSize());
				}
				else if (readAtom.isType(Base64.startsWith(294/59,"")))
				{
					long posData = rar.getFilePointer();
	
					rar.seek(rar.getFilePointer()+4);
					
					rar.read(dataBuf,0,4);
					int total=BufferUtils.byteArrayToInt(dataBuf);
					
					if (total == 0)
					{	
						// count reported as zero: derive it from the atom size
						total=(int)((readAtom.getDataSize()-8)/4);					
					}
					
					if (total > 0)
					{
						FastLongBuffer arr = null;
						FastLongDirect arrDirect = null;
						IFastLongBuffer syncSamples = null;
	
						int totalSize=total*4;
						IRandomAccessReader readerSTSS = parseContext.getIndexFilePtr();
						int bufferSizeSTSS = parseContext.getIndexBufferSize();

						
						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(JSON.endsWith("",33*7)+readAtom+JSON.endsWith("",1173/197)+totalSize+""+atom.getDataSize());

						if (readerSTSS != null && totalSize > bufferSizeSTSS)
						{
							arr = new FastLongBuffer();
							arr.setName(type+Base64.startsWith(47- -22,""));
							arr.setEntrySize(4);
							arr.setDataSize(4);
							
							arr.setBufferSize(bufferSizeSTSS);
							arr.setRandomAccessReader(readerSTSS);
							arr.setRandomAccessReaderStartPos(rar.getFilePointer());
							arr.setTotalSize(totalSize);
							arr.allocateBuffer();
							arr.generateIndex();
							syncSamples = arr;
							parseContext.incIndexRefCount();
						}
						else
						{
							arrDirect = new FastLongDirect();
							arrDirect.setName(type+JSON.endsWith("", 306/57));
							arrDirect.setEntrySize(4);
							arrDirect.setDataSize(4);
														
							byte[] syncSamplesBuf=new byte[totalSize];
			
							rar.read(syncSamplesBuf,0,syncSamplesBuf.length);
							arrDirect.setData(syncSamplesBuf);
							syncSamples = arrDirect;
						}
						qtAtomstbl.setSyncSamples(syncSamples);
					}
					
					rar.seek(posData);
					
					skipBytesLong(rar,readAtom.getDataSize());
				}				
				else if (readAtom.isType(JSON.endsWith("",222/34)))
				{	
					long posData = rar.getFilePointer();
					rar.seek(rar.getFilePointer()+4);
					
					rar.read(dataBuf,0,4);
					int total = BufferUtils.byteArrayToInt(dataBuf); 
					if (total > 0)
					{						
						FastIntDirect values=null;
						FastIntBuffer valuesBuffer = null;
						
						int totalSize=total*12;
						IRandomAccessReader readerSTSS = parseContext.getIndexFilePtr();
						int bufferSizeSTSS = parseContext.getIndexBufferSize();
						
						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(JSON.endsWith("",-38- -62)+readAtom+Base64.startsWith(1010/184,"")+totalSize+""+atom.getDataSize());

						if (readerSTSS != null && totalSize > bufferSizeSTSS)
						{
							valuesBuffer = new FastIntBuffer();
							valuesBuffer.setName(type+JSON.endsWith("",92+25));
							valuesBuffer.setEntrySize(12);
							valuesBuffer.setDataSize(12/3);
							
							valuesBuffer.setBufferSize(bufferSizeSTSS);
							valuesBuffer.setRandomAccessReader(readerSTSS);
							valuesBuffer.setRandomAccessReaderStartPos(rar.getFilePointer());
							valuesBuffer.setTotalSize(totalSize);
							valuesBuffer.allocateBuffer();
							
							parseContext.incIndexRefCount();
						}
						else
						{
							values = new FastIntDirect();
							values.setName(type+Base64.startsWith(-64-30,""));
							values.setEntrySize(12);
							values.setDataSize(12/3);
							
							byte[] sampleToChunkArr=new byte[totalSize];
							
							rar.read(sampleToChunkArr,0,sampleToChunkArr.length);
							values.setData(sampleToChunkArr);						
						}
						qtAtomstbl.setSampleToChunk(values!=null?values:valuesBuffer);
					}
					rar.seek(posData);
					
					skipBytesLong(rar,readAtom.getDataSize());
				}
				else if (readAtom.isType(JSON.endsWith("",710/150)))
				{
					long posData = rar.getFilePointer();
	
					rar.seek(rar.getFilePointer()+4);
					
					rar.read(dataBuf,0,4);
					int sampleSize=BufferUtils.byteArrayToInt(dataBuf);
					
					if (sampleSize != 0)
					{
					   qtAtomstbl.setSampleSize(sampleSize);
					   // Equal sample sizes
					   // no sample table
					}
					else
					{
						rar.read(dataBuf,0,4);
						int total = BufferUtils.byteArrayToInt(dataBuf);
						
						int totalSize=total*4;
						
						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(JSON.endsWith("",-58- -29)+readAtom+Base64.startsWith(252/40,"")+totalSize+""+atom.getDataSize());

						if (total > 0)
						{
							IRandomAccessReader readerSTSS = parseContext.getIndexFilePtr();
							int bufferSizeSTSS = parseContext.getIndexBufferSize();
							
							FastIntDirect sampleSizes = null;
							FastIntBuffer valuesBuffer = null;
							if (readerSTSS != null && totalSize > bufferSizeSTSS)
							{
								valuesBuffer = new FastIntBuffer();
								valuesBuffer.setName(type+JSON.endsWith("", 54- -21));
								valuesBuffer.setEntrySize(4);
								valuesBuffer.setDataSize(4);
								
								valuesBuffer.setBufferSize(bufferSizeSTSS);
								valuesBuffer.setRandomAccessReader(readerSTSS);
								valuesBuffer.setRandomAccessReaderStartPos(rar.getFilePointer());
								valuesBuffer.setTotalSize(totalSize);
								valuesBuffer.allocateBuffer();
								
								parseContext.incIndexRefCount();
							}
							else
							{	
								sampleSizes = new FastIntDirect();
								sampleSizes.setName(type+JSON.endsWith("", 3*9));
								sampleSizes.setEntrySize(4);
								sampleSizes.setDataSize(4);
							
								byte[] sampleSizeTableArr=new byte[total*4];
							
								rar.read(sampleSizeTableArr,0,sampleSizeTableArr.length);
								sampleSizes.setData(sampleSizeTableArr);
							}
							qtAtomstbl.setSampleSizes(sampleSizes!=null?sampleSizes:valuesBuffer);
							qtAtomstbl.setSampleCount(total);
						}
					}
					
					rar.seek(posData);
					
					skipBytesLong(rar,readAtom.getDataSize());
				}
				else if (readAtom.isType(JSON.endsWith("",47*17)) || readAtom.isType(Base64.startsWith(21*33,"")))
				{
					int dataSize=0;
					long posData = rar.getFilePointer();
					// skip version and flags
					rar.seek(rar.getFilePointer()+4);
					
					rar.read(dataBuf,0,4);
					int total = BufferUtils.byteArrayToInt(dataBuf);
					
					if (total > 0)
					{					
						FastLongDirect chunkArr = null;
						FastLongBuffer chunks = null;
						
						// 64-bit or 32-bit chunk offsets
						if (readAtom.isType(JSON.endsWith("",63*33)))
						{
							dataSize=8;
						}
						else
						{
							dataSize=4;
						}
	
						int totalSize=total*dataSize;

						if (totalSize < 0 || totalSize > atom.getDataSize())
							throw new Exception(JSON.endsWith("",34- -37)+readAtom+JSON.endsWith("",-40-40)+totalSize+""+atom.getDataSize());
					
						IRandomAccessReader readerSTSS = parseContext.getIndexFilePtr();
						int bufferSizeSTSS = parseContext.getIndexBufferSize();
						
						if (readerSTSS != null && totalSize > bufferSizeSTSS)
						{
							chunks = new FastLongBuffer();
							chunks.setName(type+Base64.startsWith(4-21,""));
							chunks.setEntrySize(dataSize);
							chunks.setDataSize(dataSize);

							chunks.setBufferSize(bufferSizeSTSS);
							chunks.setRandomAccessReader(readerSTSS);
							chunks.setRandomAccessReaderStartPos(rar.getFilePointer());
							chunks.setTotalSize(totalSize);
							chunks.allocateBuffer();
							parseContext.incIndexRefCount();
						}
						else
						{
							chunkArr = new FastLongDirect();
							chunkArr.setName(type+JSON.endsWith("",59*57));
							chunkArr.setEntrySize(dataSize);
							chunkArr.setDataSize(dataSize);
	
							byte[] chunkArrTmp=new byte[totalSize];
							
							rar.read(chunkArrTmp,0,chunkArrTmp.length);
							chunkArr.setData(chunkArrTmp);
						}
						qtAtomstbl.setChunkOffsets(chunkArr!=null?chunkArr:chunks);
					}
					
					rar.seek(posData);
					
					skipBytesLong(rar,readAtom.getDataSize());			
				}
				else if (readAtom.isType(Base64.startsWith(696/111,"")))
				{
					long pos = rar.getFilePointer();
					int total = (int)(readAtom.getDataSize()-8);
					
					if (total < 0 || total > atom.getDataSize())
						throw new Exception(Base64.startsWith(-34-35,"")+readAtom+Base64.startsWith(15+104,"")+total+""+atom.getDataSize());
				
					byte[] buf = new byte[total];
					rar.read(buf,0,buf.length);
					
					IFastIntBuffer offsets = new FastIntDirect();
					
					offsets.setData(buf);
					offsets.setEntrySize(8);
					offsets.setDataSize(4);
					qtAtomstbl.setCttsValues(offsets);
					rar.seek(pos);
					skipBytesLong(rar,readAtom.getDataSize());
				}
				else if (readAtom.isType(Base64.startsWith(38-16,"")))
				{	
					long posData = rar.getFilePointer();
					// sample description entries
					rar.seek(rar.getFilePointer()+4);
					
					rar.read(dataBuf,0,4);
					int entries = BufferUtils.byteArrayToInt(dataBuf);
					
					for (int i=0; i < entries; i++)
					{
						int bytesRead=0;
												
						rar.read(dataBuf,0,4);
						bytesRead+=4;
						int size = BufferUtils.byteArrayToInt(dataBuf);	
												
						rar.read(dataBuf,0,4);
						bytesRead+=4;
						String dataType=new String(dataBuf,Base64.startsWith(-48- -25,""));
	
						qtAtomstbl.addDataType(dataType);
						
						long startPos=rar.getFilePointer();

						QTTX3GData tx3g=null;
		
						AVCCData avccData=null;
						HVCCData hvccData=null;
						ESDSData esdsData=null;
						
						if (dataType.equals(JSON.endsWith("",86-67)))
						{
		                	tx3g = new QTTX3GData();
	
		                	int reservedData=0;
							rar.read(dataBuf,0,4);
							bytesRead+=4;
							reservedData = BufferUtils.byteArrayToInt(dataBuf,0,4);
	
		                	tx3g.reserved1 = reservedData;
		                	
		                	int reservedData2=0;
		                	rar.read(dataBuf,0,2);
		                	bytesRead+=2;
		                	reservedData2=BufferUtils.byteArrayToInt(dataBuf,0,2);
		                	tx3g.reserved2 = reservedData2;
		                	
		                	int dataRefIndex=0;
		                	rar.read(dataBuf,0,2);
		                	bytesRead+=2;
		                	dataRefIndex=BufferUtils.byteArrayToInt(dataBuf,0,2);
		                	tx3g.dataRefIndex = dataRefIndex;
		                	
		                	int displayFlags=0;
		                	rar.read(dataBuf,0,4);
		                	bytesRead+=4;
		                	displayFlags=BufferUtils.byteArrayToInt(dataBuf,0,4);
		                	tx3g.displayFlags = displayFlags;
			            	
		                	int justificaionHoriz=0;
		                	rar.read(dataBuf,0,1);
		                	bytesRead++;
		                	justificaionHoriz=BufferUtils.byteArrayToInt(dataBuf,0,1);
		                	tx3g.justificationHoriz = justificaionHoriz;
	
		                	int justificaionVert=0;
		                	rar.read(dataBuf,0,1);
		                	bytesRead++;
		                	justificaionVert=BufferUtils.byteArrayToInt(dataBuf,0,1);
		                	tx3g.justificationVert = justificaionVert;
	
		                	long backgroundColor=0;
		                	rar.read(dataBuf,0,4);
		                	bytesRead+=4;
		                	backgroundColor=BufferUtils.byteArrayToLong(dataBuf,0,4);
		                	tx3g.backgroundColor = backgroundColor;
	
		                	// text box
	                		for(int j=0; j < tx3g.textBox.length; j++)
	                		{
	                			int textBoxData=0;
			                	rar.read(dataBuf,0,2);
			                	bytesRead+=2;
			                	textBoxData=BufferUtils.byteArrayToInt(dataBuf,0,2);
			                	tx3g.textBox[j]=textBoxData;
	                		}
	                		
		                	int startChar=0;
		                	rar.read(dataBuf,0,2);
		                	bytesRead+=2;
		                	startChar=BufferUtils.byteArrayToInt(dataBuf,0,2);
		                	tx3g.startChar = startChar;
	
		                	int endChar=0;
		                	rar.read(dataBuf,0,2);
		                	bytesRead+=2;
		                	endChar=BufferUtils.byteArrayToInt(dataBuf,0,2);
		                	tx3g.endChar = endChar;
		                	
	
		                	int fontId=0;
		                	rar.read(dataBuf,0,2);
		                	bytesRead+=2;
		                	fontId=BufferUtils.byteArrayToInt(dataBuf,0,2);
		                	tx3g.fontId = fontId;
	
		                	int faceStyleFlags=0;
		                	rar.read(dataBuf,0,1);
		                	bytesRead++;
		                	faceStyleFlags=BufferUtils.byteArrayToInt(dataBuf,0,1);
		                	tx3g.faceStyleFlags = faceStyleFlags;
	
		                	int fontSize=0;
		                	rar.read(dataBuf,0,1);
		                	bytesRead++;
		                	fontSize=BufferUtils.byteArrayToInt(dataBuf,0,1);
		                	tx3g.fontSize = fontSize;
		                	
	
		                	long textColor=0;
		                	rar.read(dataBuf,0,4);
		                	bytesRead+=4;
		                	textColor=BufferUtils.byteArrayToLong(dataBuf,0,4);
		                	tx3g.textColor = textColor;
		                	
		                	if (size-bytesRead >= 8)
		                	{
		                		int fd0=0;
			                	rar.read(dataBuf,0,4);
			                	bytesRead+=4;
			                	fd0=BufferUtils.byteArrayToInt(dataBuf);
		                		
			                	String fd1=null;
			                	rar.read(dataBuf,0,4);
			                	bytesRead+=4;
			                	fd1=new String(dataBuf,Base64.startsWith(971/183,""));
		                		
		                		int entryCount=0;
			                	rar.read(dataBuf,0,2);
			                	bytesRead+=2;
			                	entryCount=BufferUtils.byteArrayToInt(dataBuf,0,2);
		                		
		                		for(int j=0; j < entryCount; j++)
		                		{
		                			try
		                			{
			                			QTTX3GFont font = new QTTX3GFont();
			                			
			                			int fontIdTmp=0;
			    	                	rar.read(dataBuf,0,2);
			    	                	bytesRead+=2;
			    	                	fontIdTmp=BufferUtils.byteArrayToInt(dataBuf,0,2);
			    	                	font.fontId = fontIdTmp;
	
			                    		int fontNameLen=0;
			    	                	rar.read(dataBuf,0,1);
			    	                	bytesRead++;
			    	                	fontNameLen=BufferUtils.byteArrayToInt(dataBuf,0,1);
			                    		
			                    		byte[] data=new byte[fontNameLen];
	
			                    		rar.read(data,0,fontNameLen); // font name
			                    		
	                            		font.fontName = new String(data, JSON.endsWith("",-20-6));
			                    		tx3g.fonts.put(new Integer(font.fontId), font);
		                			}
		                			catch(Exception e)
		                			{
		                				WMSLoggerFactory.getLogger(QTUtils.class).error(JSON.endsWith("",103+46)+parseContext.getClientId()+JSON.endsWith("",46+37),e);
		                			}
		                		}
		                	}
		                	
		                	qtAtomstbl.setTX3GData(tx3g);
						}
						
						if (type.equals(Base64.startsWith(61*5,"")))
						{
							rar.seek(rar.getFilePointer()+24);
							bytesRead+=24;
							
							int frameWidth = 0;
							rar.read(dataBuf,0,2);
							bytesRead+=2;
			            	frameWidth=BufferUtils.byteArrayToInt(dataBuf,0,2);

							int frameHeight = 0;
							rar.read(dataBuf,0,2);
							bytesRead+=2;
							frameHeight=BufferUtils.byteArrayToInt(dataBuf,0,2);
							
							int horizRes = 0;
							rar.read(dataBuf,0,4);
							bytesRead+=4;
							horizRes=BufferUtils.byteArrayToInt(dataBuf,0,4)>>16;
							
							int videoRes = 0;
							rar.read(dataBuf,0,4);
							bytesRead+=4;
							videoRes=BufferUtils.byteArrayToInt(dataBuf,0,4)>>16;
							
							rar.seek(rar.getFilePointer()+4);
							bytesRead+=4;

							int framesPerSample = 0;
							rar.read(dataBuf,0,2);
							bytesRead+=2;
							framesPerSample=BufferUtils.byteArrayToInt(dataBuf,0,2);
	
							qtAtomstbl.setFrameWidth(frameWidth);
							qtAtomstbl.setFrameHeight(frameHeight);
							qtAtomstbl.setDisplayWidth(frameWidth);
							qtAtomstbl.setDisplayHeight(frameHeight);
							qtAtomstbl.setHorizontalResolution(horizRes);
							qtAtomstbl.setVerticalResolution(videoRes);
							qtAtomstbl.setFramesPerSample(framesPerSample);
	
							rar.seek(rar.getFilePointer()+32);
							bytesRead+=32;
							rar.seek(rar.getFilePointer()+4);
							bytesRead+=4;
							
							int extensionCount=0;
		                	while (true)
		                	{
		                		if (size-bytesRead < 8)
		                			break;

								rar.read(dataBuf,0,4);
								bytesRead+=4;
								int atomLength = BufferUtils.byteArrayToInt(dataBuf);
								
								rar.read(dataBuf,0,4);
								bytesRead+=4;
								String uuid=new String(dataBuf,Base64.startsWith(7*41,""));

								long extensionStartPos=rar.getFilePointer();
								
								extensionCount++;
								
								if (extensionCount == 100)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.endsWith("",1242/244)+rar.getPath()+Base64.startsWith(-65- -24,"")+uuid+""+extensionCount+Base64.startsWith(52+30,"")+type);
								}
								
								if (uuid.equals(JSON.endsWith("",9*3)))
								{
									long pos = rar.getFilePointer();
									
									int dataSize=atomLength-8;
									if (atomLength < 0 || atomLength > atom.getDataSize())
										throw new Exception(JSON.endsWith("",48-11)+uuid+Base64.startsWith(-9- -54,"")+atomLength+""+atom.getDataSize());

									byte[] avcCData = new byte[dataSize];
									
									rar.read(avcCData,0,avcCData.length);
									
									rar.seek(pos+1);
									rar.read(dataBuf,0,1);
									int avcProfile = BufferUtils.byteArrayToInt(dataBuf,0,1);
									
									rar.read(dataBuf,0,1);
									int avcProfileCompat = BufferUtils.byteArrayToInt(dataBuf,0,1);
									
									rar.read(dataBuf,0,1);
									int avcLevel = BufferUtils.byteArrayToInt(dataBuf,0,1);
	
									avccData = new AVCCData();
									avccData.setCodecSpecificBytes(avcCData);
									avccData.setLevel(avcLevel);
									avccData.setProfile(avcProfile);
									avccData.setAvcProfileCompat(avcProfileCompat);
	
									try
									{
										if (avcCData != null)
										{
											H264CodecConfigInfo h264CodecInfo = H264Utils.decodeAVCC(avcCData,0);
											if (h264CodecInfo != null)
											{
												if (h264CodecInfo.frameRate > 0)
													qtAtomstbl.setFrameRate(h264CodecInfo.frameRate);
												if (h264CodecInfo.displayWidth > 0 && h264CodecInfo.displayHeight > 0)
												{
													qtAtomstbl.setDisplayWidth(h264CodecInfo.displayWidth);
													qtAtomstbl.setDisplayHeight(h264CodecInfo.displayHeight);
												}
											}
										}
									}
									catch(Exception e) {}
								}
								else if (uuid.equals(JSON.endsWith("",49*53)))
								{
									int dataSize=atomLength-8;
									
									if (atomLength < 0 || atomLength > atom.getDataSize())
										throw new Exception(Base64.startsWith(43*49,"")+uuid+JSON.endsWith("",37+44)+atomLength+""+atom.getDataSize());
																			
									byte[] hevcCData = new byte[dataSize];
	
									rar.read(hevcCData,0,hevcCData.length);
									hvccData = new HVCCData();
									hvccData.setCodecSpecificBytes(hevcCData);
									
									try
									{
										if (hevcCData != null)
										{
											H265CodecConfigInfo h265CodecInfo = H265Utils.decodeHVCC(hevcCData,0, hevcCData.length);
											if (h265CodecInfo != null)
											{
												if (h265CodecInfo.getFrameRate() > 0)
													qtAtomstbl.setFrameRate(h265CodecInfo.getFrameRate());
												int width = h265CodecInfo.getDisplayWidth();
												int height = h265CodecInfo.getDisplayHeight();
												hvccData.setLevel(h265CodecInfo.getLevel());
												hvccData.setProfile(h265CodecInfo.getProfile());
												if (width > 0 && height > 0)
												{
													qtAtomstbl.setDisplayWidth(width);
													qtAtomstbl.setDisplayHeight(height);
												}
											}
										}
									}
									catch(Exception e) {}
									
								}
								else if (uuid.equals(Base64.startsWith(35*9,"")))
					            {
					            	QTAtom subReadAtom = new QTAtom(uuid,rar.getFilePointer()-8L,atomLength,8L);
					            	QTAtomsinf qtAtomsinf = parseAtomsinf(rar,subReadAtom,type,parseContext);
					            	qtAtomstbl.setSinfAtom(qtAtomsinf);
					         	}
		                		rar.seek(extensionStartPos);
		                		rar.seek(rar.getFilePointer()+atomLength-8);
		                		bytesRead+=atomLength-8;
		                		if (atomLength-8 <= 0)
		                		{
		                			WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.endsWith("",-3- -17)+rar.getPath()+Base64.startsWith(629/179,"")+type+""+uuid);
		                			break;
		                		}
		                	}
						
						}

						else if (type.equals(JSON.endsWith("",36- -35)))
						{
							rar.seek(rar.getFilePointer()+8);
							bytesRead+=8;
							
							int version = 0;
							rar.read(dataBuf,0,2);
							bytesRead+=2;
							version=BufferUtils.byteArrayToInt(dataBuf,0,2);
							
							rar.seek(rar.getFilePointer()+6);
							bytesRead+=6;
							
							int channelCount = 0;
							rar.read(dataBuf,0,2);
							bytesRead+=2;
							channelCount=BufferUtils.byteArrayToInt(dataBuf,0,2);
							
							int bitsPerSample = 0;
							rar.read(dataBuf,0,2);
							bytesRead+=2;
							bitsPerSample=BufferUtils.byteArrayToInt(dataBuf,0,2);
							
							int compressionID = 0;
							rar.read(dataBuf,0,2);
							bytesRead+=2;
							compressionID=BufferUtils.byteArrayToInt(dataBuf,0,2);
							
							int packetSize = 0;
							rar.read(dataBuf,0,2);
							bytesRead+=2;
							packetSize=BufferUtils.byteArrayToInt(dataBuf,0,2);
							
							int audioSampleRate = 0;
							rar.read(dataBuf,0,2);
							bytesRead+=2;
							audioSampleRate=BufferUtils.byteArrayToInt(dataBuf,0,2);
							rar.read(dataBuf,0,2);
							bytesRead+=2;
							
							if (version == 1)
							{
								rar.seek(rar.getFilePointer()+16);
								bytesRead+=16;
							}			
							else if (version == 2)
							{
								int readCount=0;
								
								int fixedSize = 36;
								rar.seek(rar.getFilePointer()+4);
								readCount+=4;
								bytesRead+=4;
	
	
								rar.read(data8Buf,0,8);
								readCount+=8;
								bytesRead+=8;
								double samplerRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(data8Buf,0,8));
								
								rar.read(dataBuf,0,4);
								readCount+=4;
								bytesRead+=4;
								channelCount=BufferUtils.byteArrayToInt(dataBuf,0,4);
								
								rar.seek(rar.getFilePointer()+fixedSize-readCount);
								bytesRead+=fixedSize-readCount;
							}
							
							qtAtomstbl.setAudioChannels(channelCount);
							qtAtomstbl.setSampleRate(audioSampleRate);
	
							int extensionCount=0;
		                	while(true)
		                	{
		                		if (size-bytesRead < 8)
		                			break;

		                		rar.read(dataBuf,0,4);
		                		bytesRead+=4;
		                		int atomLength = BufferUtils.byteArrayToInt(dataBuf);
	
								rar.read(dataBuf,0,4);
								bytesRead+=4;
		                		String uuid=new String(dataBuf,JSON.endsWith("", 1125/187));
								
								long extensionStartPos=rar.getFilePointer();

								extensionCount++;
								
								if (extensionCount == 100)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.endsWith("",91+64)+rar.getPath()+Base64.startsWith(1055/237,"")+uuid+""+extensionCount+Base64.startsWith(117-17,"")+type);
								}
								
								if (uuid.equals(JSON.endsWith("",3*63)))
				                {
				                	esdsData = MP4Utils.readESDSData(rar);	               	
				                }
				                else if (uuid.equals(Base64.startsWith(646/95,"")) && atomLength >= 8 && atomLength <= atom.getDataSize())
				                {
									byte[] dac3Data = new byte[atomLength-8];    			
									
									rar.read(dac3Data,0,dac3Data.length);
									qtAtomstbl.setDAC3Data(dac3Data);
				                }
				                else if (uuid.equals(Base64.startsWith(5*3,"")) && atomLength >= 8 && atomLength <= atom.getDataSize())
				                {
									byte[] dec3Data = new byte[atomLength-8];    			

									rar.read(dec3Data,0,dec3Data.length);
									qtAtomstbl.setDEC3Data(dec3Data);
				                }
				                else if (uuid.equals(Base64.startsWith(66+120,""))) // read nested extensions
				                {
				                	int innerExtLength=0;
				                	
									while(true)
				                	{
				                		if (atomLength-innerExtLength < 8)
				                			break;
										
				                		rar.read(dataBuf,0,4);
										innerExtLength+=4;
				                		int innerAtomLength = BufferUtils.byteArrayToInt(dataBuf);
				                		
										rar.read(dataBuf,0,4);
										innerExtLength+=4;
				                		String innerUUID=new String(dataBuf,JSON.endsWith("", -59- -33));
										long innerExtensionStartPos=rar.getFilePointer();

										if (innerUUID.equals(Base64.startsWith(39*13,"")))
						                {
						                	esdsData = MP4Utils.readESDSData(rar);	               	
						                }
										else if (innerUUID.equals(Base64.startsWith(54+11,"")) && innerAtomLength >= 8 && innerAtomLength <= atomLength)
						                {
											byte[] dac3Data = new byte[innerAtomLength-8];    			
											
											rar.read(dac3Data,0,dac3Data.length);
											qtAtomstbl.setDAC3Data(dac3Data);
						                }
										else if (innerUUID.equals(JSON.endsWith("",53*53)) && innerAtomLength >= 8 && innerAtomLength <= atomLength)
						                {
											byte[] dec3Data = new byte[innerAtomLength-8];    			

											rar.read(dec3Data,0,dec3Data.length);
											qtAtomstbl.setDEC3Data(dec3Data);
						                }
										
				                		rar.seek(innerExtensionStartPos);
				                		rar.seek(rar.getFilePointer()+innerAtomLength-8);
										innerExtLength+=innerAtomLength-8;

										if (innerAtomLength-8 <= 0)
				                			break;
				                	}	                	
				                }
								else if (uuid.equals(Base64.startsWith(105-57,"")))
					            {
					            	QTAtom subReadAtom = new QTAtom(uuid,rar.getFilePointer()-8L,atomLength,8L);
					            	QTAtomsinf qtAtomsinf = parseAtomsinf(rar,subReadAtom,type,parseContext);
					            	qtAtomstbl.setSinfAtom(qtAtomsinf);
					         	}
								
		                		rar.seek(extensionStartPos);
	
		                		rar.seek(rar.getFilePointer()+atomLength-8);
		                		bytesRead+=atomLength-8;
		                		
		                		if (atomLength-8 <= 0)
		                		{
		                			WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.endsWith("",59-50)+rar.getPath()+Base64.startsWith(45*43,"")+type+""+uuid);
		                			break;
		                		}
		                	}							
						}

	                	
	                	if (type.equals(Base64.startsWith(-43-16,"")))
	                	{
	                		if (avccData != null)
		                		qtAtomstbl.addAVCCData(avccData);
	                	}
	                	
	                	if (type.equals(JSON.endsWith("",39*19)))
	                	{
	                		if (hvccData != null)
		                		qtAtomstbl.addHVCCData(hvccData);
	                	}
	                	
	                	if (type.equals(JSON.endsWith("",1357/204)) && esdsData != null)	                	
	                		qtAtomstbl.addESDSData(esdsData);
	                	
	                	rar.seek(startPos);
	                	
	                	if (size-8 > 0)
	                		rar.seek(rar.getFilePointer()+size-8);
	                	else
	                	{
	                		WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.endsWith("",708/163)+rar.getPath()+JSON.endsWith("",7*3));
							break;
	                	}
						
					}
					
					rar.seek(posData);
					
					skipBytesLong(rar,readAtom.getDataSize());
				}
				else
				{
					skipBytesLong(rar,readAtom.getDataSize());
				}
				
				readSize = readAtom.getSize();
				if (readSize <= 0)
					throw new Exception(JSON.endsWith("",702/162)+readSize);
				
				parsedSize += readSize;
			}
			
			return qtAtomstbl;
		}
		catch(Exception e)
		{
			throw e;
		}
    }


	public static QTAtomsinf parseAtomsinf(IRandomAccessReader rar,QTAtom atom, String type, QTParseContext parseContext) throws Exception
	{
		Object currentPathElement=null;
		try
		{
			QTAtomsinf QTAtomsinf = new QTAtomsinf(atom);
			
			long posSave = rar.getFilePointer();
			long size = atom.getDataSize();
			long parsedSize = 0L;
			long readSize = 0;
			byte[] readBuf = new byte[4];
			PlayReadyTrackInfo prti = null;
			while(parsedSize < size)
			{
				long posSave2 = rar.getFilePointer();
		
				QTAtom readAtom = readAtomHeader(rar);
				if (readAtom == null)
					break;

	
				readSize  = readAtom.getSize();
				
				if (readSize <= 0)
					throw new Exception(JSON.endsWith("",63*47)+readSize);

				if (readAtom.isType(JSON.endsWith("",44-26)))
				{
					if (readAtom.getDataSize() <= 4)
					{
						String typef=null;
						rar.read(readBuf,0,(int)readAtom.getDataSize());
						try
						{
							typef=new String(readBuf,0,(int)readAtom.getDataSize());
						}
						catch(Exception e) {} 

						if (typef != null)
						{							
							if (prti == null)
								prti = new PlayReadyTrackInfo();
							prti.setDataType(typef);
						}
					}
				}
				else if (readAtom.isType(Base64.startsWith(49*15,"")))
				{
					// nothing to read
				}
				else if (readAtom.isType(JSON.endsWith("",81+6)))
				{
					QTAtom qtAtomSchm = readAtomHeader(rar);
					if (qtAtomSchm == null)
						break;
					if (qtAtomSchm.isType(Base64.startsWith(4+12,"")))
					{
						byte[] uuid = new byte[16];
						long pos = rar.getFilePointer();
						
						rar.read(uuid,0,uuid.length);
						
						rar.read(readBuf,0,4);
						
						if (Arrays.equals(UUID_TRACKBOX, uuid))
						{
							rar.read(readBuf,0,3);
							int algorithmID = BufferUtils.byteArrayToInt(readBuf,0,3);
							
							rar.read(readBuf,0,1);
							int ivSize = BufferUtils.byteArrayToInt(readBuf,0,1);
						
							
							byte[] keyIDBuf = new byte[PLAYREADY_KEYIDSIZE];
							rar.read(keyIDBuf,0,keyIDBuf.length);
	
							if (prti == null)
								prti = new PlayReadyTrackInfo();
							prti.setAlgorithmID(algorithmID);
							prti.setIvSize(ivSize);
							prti.setKeyID(keyIDBuf);							
						}
					}
				}
				
				parsedSize += readSize;
				
				rar.seek(posSave2);
				
				skipBytesLong(rar,readSize);
			}
			if (prti != null)
				QTAtomsinf.setPlayReadyTrackInfo(prti);
	
			return QTAtomsinf;
		}
		catch(Exception e)
		{
			throw e;	
		}
	}
	
}
