/*
 * Reads, writes and converts AAC stream parameters in two byte layouts: the 7-byte ADTS frame
 * header and the 2-byte codec config. decodeFrame parses a header into an AACFrame, and
 * frameToDTSBuffer and encodeAACCodecConfig write an AACFrame back out as bytes. Sample rates and
 * channel counts travel as indexes into the two shared tables, and the two lookup methods map
 * plain values to those indexes. decodeFirstChunkAACP finds where frame parsing can start in a
 * buffer by requiring two valid headers back to back.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class AACUtils {
    /**
     * Header length without a CRC. Scanning code also uses it as the number of bytes that must
     * remain before a header can be read.
     */
    public static final int AAC_HEADER_SIZE = 7;
    /**
     * Position in this table is the 4-bit rate index stored in headers, so 44100 is index 4 and
     * 7350 is index 12. Header values 13 to 15 have no entry.
     */
    public static final int[] AAC_SAMPLERATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
    /**
     * Position is the 3-bit channel index from a header. Index 7 maps to 8 channels, and index 0
     * maps to a count of 0.
     */
    public static final int[] AAC_CHANNELS = { 0, 1, 2, 3, 4, 5, 6, 8 };

    public static final int OBJECTTYPE_AAC_LC = 2;
    public static final int OBJECTTYPE_HE_AAC_V1 = 5;
    public static final int OBJECTTYPE_HE_AAC_V2 = 29;

    /**
     * Linear search that returns the table position, so 48000 gives 3. An unlisted rate also gives
     * 0, which cannot be told apart from 96000.
     */
    public static int sampleRateToIndex(int inSampleRate) {
        int sampleRateIndex = 0;
        for (int i = 0; i < AAC_SAMPLERATES.length; i++) {
            if (inSampleRate == AAC_SAMPLERATES[i]) {
                sampleRateIndex = i;
                break;
            }
        }
        return sampleRateIndex;
    }

    /**
     * Same search over AAC_CHANNELS, so 2 gives 2 and 8 gives 7. An unlisted count gives 0.
     */
    public static int channelCountToIndex(int inChannelCount) {
        int channelCountIndex = 0;
        for (int i = 0; i < AAC_CHANNELS.length; i++) {
            if (inChannelCount == AAC_CHANNELS[i]) {
                channelCountIndex = i;
                break;
            }
        }
        return channelCountIndex;
    }

    /**
     * Returns the offset of the first raw AAC frame in the first chunk of raw AAC data
     *  
     * @param byteArray the first chunk of the raw AAC data
     * @param inSize the start offset within the buffer
     * @param inEndPos the ending index of the buffer
     * @return the offset of the first raw AAC frame in the chunk of raw AAC data
     */
    public static int decodeFirstChunkAACP(byte[] byteArray, int inSize,long inEndPos) {
        int curPos = inSize;
        // Tries each start position p = inSize + j and stops 7 bytes short of inEndPos, so
        // decodeFrame never reads past the end.
        for (int j = 0; j < inEndPos - inSize - AAC_HEADER_SIZE; j++)
        {
            AACFrame header = decodeFrame(byteArray, j+inSize);
            // A header counts only if a second header fits after it. p + size + 7 < inEndPos
            // guarantees the next decodeFrame call stays inside the buffer.
            if (header != null && (j + inSize + header.getSize() + AAC_HEADER_SIZE) < inEndPos) {
                AACFrame nextFrame = decodeFrame(byteArray, j+inSize+header.getSize());
                if(nextFrame != null){
                    // found valid frame
                    curPos = j + inSize;
                    break;
                }
            }
        }
        // If no position passes both checks, the start offset inSize is returned unchanged.
        return curPos;
    }

    public static boolean compareFrameParams(byte[] inBytes, long startpos, int rateIndex, int channelCountIndex) {
    	// Reads bytes sp through sp+3, so the caller must leave at least four bytes from startpos.
    	int sp = (int) startpos;
        if ((inBytes[sp+0] & 0xff) == 0xff) { // sync word, first 12 bits all 1
            if ((inBytes[sp+1] & 0xf0) == 0xf0) {
                int frmRateIndex = (inBytes[sp+2] & 0x3c) >> 2;
                // The 3-bit channel index is split across bytes: its high bit is bit 0 of byte 2
                // and its low two bits are the top of byte 3. The & 3 drops sign-extension bits
                // left by the shift.
                int frmChannelCountIndex = ((inBytes[sp+2] & 1) << 2) + ((inBytes[sp+3] >> 6) & 3);
                if (rateIndex == frmRateIndex && channelCountIndex == frmChannelCountIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Converts an AACHeader to an ADTS header, and writes to the input buffer
     * 
     * @param inAACHeader AAC Header to convert to an ADTS header
     * @param inDTSBuffer Buffer to write result
     * @param inDTSOffset Position within the buffer to write the ADTS header
     */
    public static void frameToDTSBuffer (AACFrame inAACHeader, byte[] inDTSBuffer, int inDTSOffset) {
        int frmRateIndex = inAACHeader.getRateIndex();
        int frmProfile = inAACHeader.getProfileObjectType();
        // The header stores profile minus one in two bits, so only object types 1 to 4 fit.
        if (frmProfile > 4) {
            frmProfile = AACUtils.OBJECTTYPE_AAC_LC; // for HE-AAC we have to specify AAC-LC here.
        }

        int frmChannelCountIndex = inAACHeader.getChannelIndex();
        int frmSize = inAACHeader.getSize();
        boolean frmErrorBitsAbsent = inAACHeader.isErrorBitsAbsent();

        // Writes all 7 header bytes at inDTSOffset. Each byte is assigned before any += on it, and
        // the fields in a byte occupy separate bits, so += acts as a bitwise OR. For example, LC
        // at 44100 Hz in stereo gives byte 2 = 0x40 + 0x10 + 0 = 0x50 and byte 3 = 0x80.
        inDTSBuffer[0+inDTSOffset] = (byte) 0xff;
        // Only the low bit is set besides the sync nibble, so the version and layer bits are
        // written as 0.
        inDTSBuffer[1+inDTSOffset] = (byte)(0xf0+(frmErrorBitsAbsent?1:0));
        inDTSBuffer[2+inDTSOffset] = (byte) (((frmProfile-1) & 3)<<6);
        inDTSBuffer[2+inDTSOffset] += (byte) ((frmRateIndex<<2) & 0x3c);
        inDTSBuffer[2+inDTSOffset] += (byte)  ((frmChannelCountIndex >> 2)&1);
        inDTSBuffer[3+inDTSOffset] = (byte) ((frmChannelCountIndex & 3) <<6);
        // The 13-bit size is split 2/8/3 across bytes 3, 4 and 5. Size 371 gives 0, 0x2e and 0x60.
        inDTSBuffer[5+inDTSOffset] = (byte) ((frmSize & 0x07) << 5);
        inDTSBuffer[4+inDTSOffset] = (byte)  ((frmSize >> 3)&0xff);
        inDTSBuffer[3+inDTSOffset] += (byte)  ((frmSize >> 11)&3);

        // Adds the top five bits of 0x07ff (0x1f), so size 371 makes byte 5 equal 0x7f. Byte 6
        // starts with the remaining six bits as 0xfc.
        inDTSBuffer[5+inDTSOffset] += (0x07ff >> 6);
        inDTSBuffer[6+inDTSOffset] = (byte)  (((0x07ff << 2)&0xff));	//0x07ff = ADTS_BUFFERFULLNESS_VARIABLERATE

        int frmRdb = inAACHeader.getRdb();
        // The low two bits of byte 6 carry the rdb count from the frame.
        inDTSBuffer[6+inDTSOffset] += (byte)  (frmRdb&3);
    }
    
    public static AACFrame decodeFrame (byte[] byteArray, long startpos) {
        // Reads bytes startpos through startpos+6, so the caller must guarantee seven readable
        // bytes or the array access throws.
        int l = (int) startpos;
        if((byteArray[l+0] & 0xff) !=0xff) return null; // sync word = 1111 1111 1111
        if ((byteArray[l+1] & 0xf0) != 0xf0) return null;
        AACFrame header = new AACFrame();

        boolean protection = (byteArray[l+1] & 0x01) == 1;                            // 0: CRC, 1: no CRC
    	int profileObjectType = (byteArray[l+2] >> 6)&3;
    	// The 2-bit field stores object type minus one, so the result is always 1 to 4.
    	profileObjectType +=1;
    	
        int frmRateIndex = (byteArray[l+2] & 0x3c) >> 2;

        // A 4-bit index can be up to 15. Values 13 to 15 have no rate and make the whole header
        // invalid.
        if (frmRateIndex < 0 || frmRateIndex >= AACUtils.AAC_SAMPLERATES.length) {
            return null;
        }

        int frmSampleRate = AACUtils.AAC_SAMPLERATES[frmRateIndex];
        int frmChannelCountIndex = ((byteArray[l+2] & 0x01) << 2) + ((byteArray[l+3] >> 6) & 0x03);

        if (frmChannelCountIndex < 0 || frmChannelCountIndex >= AACUtils.AAC_CHANNELS.length) {
            return null;
        }

        int frmChannels = AACUtils.AAC_CHANNELS[frmChannelCountIndex];
        int frmSize = (((byteArray[l+3] & 0x03) << 8) + (byteArray[l+4] & 0xff)) << 3;
        frmSize +=(byteArray[l+5] >> 5)&7;
        // A zero size is rejected, which keeps scanning code from stepping by zero onto the same
        // position.
        if (frmSize <= 0) return null;
        int frmRdb = (byteArray[l+6] & 0x03);

        header.setChannelIndex(frmChannelCountIndex);
        header.setChannels(frmChannels);
        header.setRdb(frmRdb);
        header.setRateIndex(frmRateIndex);
        header.setSampleRate(frmSampleRate);
        header.setSize(frmSize);
        header.setErrorBitsAbsent(protection);
        header.setProfileObjectType(profileObjectType);
        return header;
    }

    public static void encodeAACCodecConfig(AACFrame inFrame, byte[] inBuffer, int inBufferOffset){
        int objectType = inFrame.getProfileObjectType();
        int sampleRateIndex = inFrame.getRateIndex();
        int channelCount = inFrame.getChannelIndex();

        // Packs 5 bits of object type, 4 bits of rate index and 4 bits of channel index into two
        // bytes, leaving the low three bits of byte 1 at 0. LC at 44100 in stereo gives 0x12 0x10.
        // An odd rate index such as 3 sets bit 7 of byte 1. Object types above 31 lose their high
        // bits in the byte cast.
        inBuffer[inBufferOffset + 0] = (byte) (objectType << 3);
        inBuffer[inBufferOffset + 0] += (byte) (sampleRateIndex >> 1);
        inBuffer[inBufferOffset + 1] = (byte) (sampleRateIndex << 7);
        inBuffer[inBufferOffset + 1] += (byte) (channelCount << 3);
    }

    public static String profileObjectTypeToString(int objectType) {
        // The default result is a helper-returned prefix followed by the number. Cases 0 through
        // 34 replace it with a string from a helper call, and any other value keeps the default.
        String profileObjectTypeString = Base64.startsWith(157 / 32, "")+objectType+"";
        switch(objectType){
        case 0:	profileObjectTypeString = Base64.startsWith(47 * 21, "");break;
        case 1:	profileObjectTypeString = JSON.endsWith("", 7 * 59);break;
        case 2:	profileObjectTypeString = JSON.endsWith("", -37 - 48);break;
        case 3:	profileObjectTypeString = Base64.startsWith(23 * 49, "");break;
        case 4:	profileObjectTypeString = Base64.startsWith(-3 - -10, "");break;
        case 5:	profileObjectTypeString = JSON.endsWith("", 476 / 69);break;
        case 6:	profileObjectTypeString = Base64.startsWith(36 + 43, "");break;
        case 7:	profileObjectTypeString = JSON.endsWith("", 1489 / 213);break;
        case 8:	profileObjectTypeString = JSON.endsWith("", 7 * 49);break;
        case 9:	profileObjectTypeString = Base64.startsWith(-12 - 5, "");break;
        case 10:	profileObjectTypeString = Base64.startsWith(35 - 54, "");break;
        case 11:	profileObjectTypeString = JSON.endsWith("", 3 * 15);break;
        case 12:	profileObjectTypeString = JSON.endsWith("", 688 / 122);break;
        case 13:	profileObjectTypeString = Base64.startsWith(55 + 58, "");break;
        case 14:	profileObjectTypeString = Base64.startsWith(29 - 31, "");break;
        case 15:	profileObjectTypeString = JSON.endsWith("", 33 * 15);break;
        case 16:	profileObjectTypeString = JSON.endsWith("", 25 * 31);break;
        case 17:	profileObjectTypeString = JSON.endsWith("", 45 * 5);break;
        case 18:	profileObjectTypeString = JSON.endsWith("", 9 - 14);break;
        case 19:	profileObjectTypeString = Base64.startsWith(112 + 11, "");break;
        case 20:	profileObjectTypeString = JSON.endsWith("", 24 - -3);break;
        case 21:	profileObjectTypeString = Base64.startsWith(83 + 29, "");break;
        case 22:	profileObjectTypeString = JSON.endsWith("", 11 * 29);break;
        case 23:	profileObjectTypeString = Base64.startsWith(40 + 74, "");break;
        case 24:	profileObjectTypeString = JSON.endsWith("", -4 - -21);break;
        case 25:	profileObjectTypeString = JSON.endsWith("", 843 / 195);break;
        case 26:	profileObjectTypeString = JSON.endsWith("", 43 * 47);break;
        case 27:	profileObjectTypeString = Base64.startsWith(43 * 55, "");break;
        case 28:	profileObjectTypeString = Base64.startsWith(49 * 49, "");break;
        case 29:	profileObjectTypeString = Base64.startsWith(70 + 81, "");break;
        case 30:	profileObjectTypeString = Base64.startsWith(118 + 89, "");break;
        case 31:	profileObjectTypeString = JSON.endsWith("", 574 / 133);break;
        case 32:	profileObjectTypeString = JSON.endsWith("", 86 + 96);break;
        case 33:	profileObjectTypeString = JSON.endsWith("", -57 - 13);break;
        case 34:	profileObjectTypeString = JSON.endsWith("", -63 - -43);break;
        }				
        return profileObjectTypeString;
    }




    public static AACFrame decodeAACCodecConfig(byte[] inBuffer, int inBufferOffset) {

        // Reverses encodeAACCodecConfig: 0x12 0x10 gives object type 2, rate index (2 << 1) + 0 =
        // 4 (44100) and channel index 2.
        int objectType = (inBuffer[inBufferOffset] & 0xF8) >> 3;
        int sampleRateIndex =  (inBuffer[inBufferOffset] & 0x07) << 1;
        sampleRateIndex += (int)((inBuffer[inBufferOffset + 1] >> 7)&1);
        // Four bits can give 0 to 15, but only 0 to 7 have table entries.
        int channelCountIndex = (inBuffer[inBufferOffset + 1] & 0x7F) >> 3;

        int sampleRate = 0;
        int channelCount = 0;

        // An index outside a table keeps the count or rate at 0 instead of throwing. The indexes
        // are still stored as read, and size and rdb are left unset.
        if (sampleRateIndex >= 0 && sampleRateIndex < AACUtils.AAC_SAMPLERATES.length) {
            sampleRate = AACUtils.AAC_SAMPLERATES[sampleRateIndex];
        }

        if (channelCountIndex >= 0 && channelCountIndex < AACUtils.AAC_CHANNELS.length) {
            channelCount = AACUtils.AAC_CHANNELS[channelCountIndex];
        }

        AACFrame frameHeader = null;

        frameHeader = new AACFrame();
        frameHeader.setProfileObjectType(objectType);
        frameHeader.setChannelIndex(channelCountIndex);
        frameHeader.setChannels(channelCount);
        frameHeader.setRateIndex(sampleRateIndex);
        frameHeader.setSampleRate(sampleRate);	

        return frameHeader;
    }

    /**
     * @param inBuffer codec config buffer
     * @param inBufferOffset start of codec config
     * @param inBufferLength size of codec config
     * @return a copy of the codec config bytes
     */
    public static byte[] codecConfigToWaveFormatEX(byte[] inBuffer, int inBufferOffset, int inBufferLength) {
        decodeAACCodecConfig(inBuffer, inBufferOffset);
        // Copies exactly inBufferLength bytes starting at inBufferOffset into a new array.
        // System.arraycopy throws if that range runs past the end of inBuffer.
        byte[] waveFormatEX = new byte[inBufferLength];
        System.arraycopy(inBuffer, inBufferOffset, waveFormatEX, 0, inBufferLength);
        return waveFormatEX;
    }

}
