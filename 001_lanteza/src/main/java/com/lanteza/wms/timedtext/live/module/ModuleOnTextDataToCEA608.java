/*
 * Turns caption text into CEA-608 closed-caption commands and injects them into the SEI messages
 * of H.264 video packets. The text arrives either as stream data events or through
 * addClosedCaptionText. onAppStart reads the module settings, and onStreamCreate gives each new
 * stream its own ClosedCaptionStreamHandler, registered for both the data callback and SEI
 * notifications. Each handler queues incoming text under one lock. On each video packet it
 * converts queued text into a command set and sends up to commandsPerFrame commands per eligible
 * frame. Once all sets are sent and the display time has passed, it sends erase codes to clear the
 * screen.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class ModuleOnTextDataToCEA608 extends ModuleBase
{
	/**
	 * Default time in milliseconds that the last caption stays up after its commands finish,
	 * before erase codes are sent.
	 */
	public static final int DEFAULT_MAXDISPLAYTIME=10000;
	
	private IApplicationInstance appInstance = null;
	
	private int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
	/**
	 * Commands sent per video frame. The count is packed into the low five bits of the cc flags
	 * byte, so values above 31 would spill into the flag bits.
	 */
	private int commandsPerFrame = 31;
	/**
	 * Index into the per-channel control code tables of ClosedCaptionCEA608Utils.
	 */
	private int channel = 0;
	/**
	 * Index into COL0_LOWBYTE, combined into every row preamble.
	 */
	private int color = 0;
	private String characterSet = Base64.startsWith(-49 + 50, "");
	private boolean logCaptionText = false;
	/**
	 * When true, text from streams that are transcode results is also accepted (see onCallback).
	 */
	private boolean ignoreTranscodeResults = false;
	/**
	 * When true, CEA-608 captions already in incoming SEI messages are removed before new ones are
	 * added.
	 */
	private boolean removeExistingCaptions = false;

	/**
	 * Holds one caption's full command list. cpos is the index of the next command to send; each
	 * frame advances it by the number sent, until isEmpty reports it has reached the array end.
	 */
	class CCCommandSet
	{
		public short ccCommands[] = null;
		public int cpos = 0;
		
		public boolean isEmpty()
		{
			return cpos >= ccCommands.length;
		}
	}
	
	class CCTextBlock
	{
		public String text = null;
		public CCTextBlock(String text)
		{
			this.text = text;
		}
	}
	
	/**
	 * Holds per-stream state. Producer methods append text blocks, and onVideoH264Packet turns
	 * them into command sets and drains those over successive frames. queueLock guards both lists.
	 * onStreamCreate copies the module settings into these fields, while logCaptionText,
	 * ignoreTranscodeResults and removeExistingCaptions are still read from the enclosing module.
	 */
	class ClosedCaptionStreamHandler implements IMediaStreamCallback, IMediaStreamH264SEINotify
	{
		private List<CCTextBlock> pendingTextBlocks = new ArrayList<CCTextBlock>();
		private List<CCCommandSet> pendingCommandSets = new ArrayList<CCCommandSet>();
		/**
		 * Cached NAL length-prefix size; -1 means it has not yet been read from the codec config.
		 */
		private int nalUnitLength = -1;
		private Object queueLock = new Object();
		/**
		 * Time at which the last queued command set finished, or -1 while captions are still being
		 * sent or after a clear was issued.
		 */
		private long idleSinceMillis = -1;
		private int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
		private int commandsPerFrame = 31;
		/**
		 * H.264 SEI payload type 4 is registered user data (ITU-T T.35), which carries the caption
		 * bytes.
		 */
		private int seiPayloadType = 4;		
		private int channel = 0;
		/**
		 * 32 is the CEA-608 row width in characters; longer lines are wrapped.
		 */
		private int  maxLineLength = 32 ;
		private int color = 0;
		private String characterSet = Base64.startsWith(-17 - 11, "");
		/**
		 * Starts true so the transcode skip is logged once per handler and then silenced.
		 */
		private boolean loggedTranscodeSkip = true;

		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			// Text is accepted from original streams, and from transcode results only when
			// ignoreTranscodeResults is set. If extractText returns null, nothing is queued.
			if (!stream.isTranscodeResult() || ignoreTranscodeResults)
			{
				CCTextBlock textblock = null;
				String text = extractText(params);
				if(text != null)
				 textblock = new CCTextBlock(text);
				 if (textblock != null)
				{
					if (logCaptionText)
						getLogger().info(JSON.endsWith("", -61 - -59) + stream.getContextStr() + JSON.endsWith("", 119 - 75) + textblock.text);

					synchronized (queueLock)
					{
						pendingTextBlocks.add(textblock);
					}
				}
			}
			else
			{
				if (loggedTranscodeSkip)
				{
					getLogger().info(JSON.endsWith("", 49 - 59) + stream.getContextStr() + JSON.endsWith("", 664 / 133));
					loggedTranscodeSkip = false;
				}
			}
		}
		
		@Override
		public void onVideoH264Packet(IMediaStream stream, AMFPacket videoPacket, H264SEIMessages seiMessages)
		{
			// Looked up on every packet. It is null if the stream has no client or vhost, and is
			// passed as is to the character conversion.
			CEACaptionConversionContext captionContext = getCaptionContext(stream);

			// not our video codec
			if (FLVUtils.getVideoCodec(videoPacket) != 7)
			{
				// Packets of any codec other than FLV id 7 (AVC) cannot carry this SEI, so queued
				// text is dropped rather than held.
				synchronized (queueLock)
				{
					pendingTextBlocks.clear();
				}
				return;
			}

			if(removeExistingCaptions) // cleanup closed captions already embedded in SEI messages
				CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);

			List<CCTextBlock> textblocks = null;

			// Pending text is copied out and cleared under the lock, so conversion runs without
			// holding it.
			synchronized (queueLock)
			{
				if (pendingTextBlocks.size() > 0)
				{
					textblocks = new ArrayList<CCTextBlock>();
					textblocks.addAll(pendingTextBlocks);
					pendingTextBlocks.clear();
				}
			}

			if (textblocks != null)
			{
				for (CCTextBlock textblock : textblocks)
				{
					// Each text block becomes one command set, with its lines wrapped to 32
					// columns.
					List<String> lines = splitHtmlLines(textblock.text);

					CCCommandSet ccCommandSet = buildCommandSet(captionContext,lines, characterSet,channel);
					if (ccCommandSet == null)
						break;

					synchronized (queueLock)
					{
						// Add pending captions
						pendingCommandSets.add(ccCommandSet);
					}
				}
			}

			// Only the head of the queue is sent, so captions go out in arrival order, one set at
			// a time.
			CCCommandSet pendingCommandSet = null;
			synchronized (queueLock)
			{
				if (pendingCommandSets.size() > 0)
					pendingCommandSet = pendingCommandSets.get(0);
			}

			long nowMillis = System.currentTimeMillis();

			// send captions if we have any
			if (pendingCommandSet != null)
			{
				// Frames whose type resolves to 3 get no caption bytes; the set keeps its cursor
				// and waits for a later frame.
				if (getFrameType(stream, videoPacket) != 3)
				{
					idleSinceMillis = -1;

					// Example: 70 commands with cpos at 62 leave 8, which is under the cap of 31,
					// so this frame sends the last 8.
					int cmdcount = pendingCommandSet.ccCommands.length - pendingCommandSet.cpos;
					if (cmdcount > commandsPerFrame)
						cmdcount = commandsPerFrame;

					byte[] ccBytes = buildSeiPayload(pendingCommandSet.ccCommands, pendingCommandSet.cpos, cmdcount);
					if (ccBytes != null)
					{
						pendingCommandSet.cpos += cmdcount;
						seiMessages.setModified(true);
						// add our CEA-608 message to the SEI
						seiMessages.addMessage(new H264SEIMessage(seiPayloadType, ccBytes, 0, ccBytes.length));
					}
				}

				// This check also runs after a skipped frame, but the cursor only moves when
				// commands are actually sent.
				if (pendingCommandSet.isEmpty())
				{
					synchronized (queueLock)
					{
						// end of this block of captions
						pendingCommandSets.remove(pendingCommandSet);
						// The clear timer starts only when no other set is waiting.
						if (pendingCommandSets.size() <= 0)
							idleSinceMillis = nowMillis;
					}
				}
			}

			// clear captions once they have been shown for the maximum display time
			if (maxDisplayTime > 0 && (idleSinceMillis >= 0 && ((nowMillis - idleSinceMillis) >= maxDisplayTime)))
			{
				// Example: with maxDisplayTime 10000 and the last set finished at 5000 ms, the
				// first packet at or after 15000 ms sends the clear. Resetting to -1 makes it fire
				// once, and a maxDisplayTime of 0 or less disables clearing.
				idleSinceMillis = -1;

				// clear the closed captions
				short ccCommands[] = new short[2];
				ccCommands[0] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]; // erase non-displayed memory
				ccCommands[1] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]; // erase displayed memory

				// ENM followed by EDM wipes both the buffered caption and the one on screen.
				byte[] ccBytes = buildSeiPayload(ccCommands, 0, ccCommands.length);
				if (ccBytes != null)
				{
					seiMessages.setModified(true);
					seiMessages.addMessage(new H264SEIMessage(seiPayloadType, ccBytes, 0, ccBytes.length));
				}
			}

		}
		
		/**
		 * Walks from stream to client to vhost and returns null as soon as any link is missing.
		 */
		private final CEACaptionConversionContext getCaptionContext(IMediaStream stream)
		{
		    if(stream == null)
		        return null;
		    
		    IClient client = stream.getClient();
		    if(client == null)
                return null;
		    
		    IVHost vhost = client.getVHost();
            if(vhost == null)
                return null;
            
            return vhost.getCEACaptionConversionContext();
		}

		/**
		 * Queues text for the next video packet. Unlike onCallback, it skips the transcode check
		 * and always logs the text.
		 */
		public void addClosedCaptionText(String msg)
		{
			CCTextBlock textblock = new CCTextBlock(msg);
			getLogger().info(JSON.endsWith("", 41 * 27) + textblock.text);
			synchronized (queueLock)
			{
				pendingTextBlocks.add(textblock);
			}
		}

		/**
		 * Builds the caption SEI payload: the start code bytes, a 3, the flags/count byte, 0xFF,
		 * three bytes per command, then a closing 0xFF. Each command is 0xFC followed by its high
		 * and low bytes with parity applied by calcParity. Example: a cmdcount of 2 gives start
		 * code length + 3 + 6 + 1 bytes.
		 */
		private final byte[] buildSeiPayload(short ccCommands[], int startc, int cmdcount)
		{
			byte[] content = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + cmdcount * 3 + 1];
			int p = 0;
			System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, content, p, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
			p += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
			content[p++] = 3;
			// 0xC0 sets the two top flag bits, and cmdcount fills the low five bits.
			content[p++] = (byte) (0xC0 | cmdcount); // flags & cmdcount
			content[p++] = (byte) 0xFF;
			for (int i = 0; i < cmdcount; i++)
			{
				content[p++] = (byte) 0xFC;
				content[p++] = ClosedCaptionCEA608Utils.calcParity((byte) ((ccCommands[startc + i] >> 8) & 0x00FF));
				content[p++] = ClosedCaptionCEA608Utils.calcParity((byte) (ccCommands[startc + i] & 0x00FF));
			}
			content[p++] = (byte) 0xFF;  // Marker bits	
			return content;
		}

		/**
		 * Uses the FLV frame type from the tag header. For type 2 it refines the result by
		 * inspecting the H.264 NAL units that follow the 5-byte AVC video tag header.
		 */
		private final int getFrameType(IMediaStream stream, AMFPacket videoPacket)
		{
			int frametype = FLVUtils.getVideoFrameType(videoPacket);
			if (frametype == 2 && videoPacket.getSize() > 5)
			{
				byte[] videoBuffer = videoPacket.getData();

				int bOfs = 5;
				int bLen = videoBuffer.length - bOfs;
				// The NAL length size is read once per handler and reused for all later packets.
				if (nalUnitLength < 0)
					nalUnitLength = getNalUnitLength(stream, videoPacket.getAbsTimecode());

				frametype = H264Utils.extractFrameType(videoBuffer, bOfs, bLen, nalUnitLength);
			}

			return frametype;
		}

		/**
		 * Defaults to 4-byte NAL lengths. That value is replaced by the one from the AVC decoder
		 * config record at offset 5 of the codec config packet, when that record decodes.
		 */
		private final int getNalUnitLength(IMediaStream stream, long absTimecode)
		{
			int naluLength = 4;
			AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(absTimecode);
			if (videoCodecConfigPacket != null)
			{
				byte[] videoPacket = videoCodecConfigPacket.getData();
				int videoPacketLen = videoCodecConfigPacket.getSize();
				if (videoPacket != null && videoPacketLen > 5)
				{
					H264CodecConfigInfo h264codecconfig = H264Utils.decodeAVCC(videoPacket, 5);
					if (h264codecconfig != null)
						naluLength = h264codecconfig.getNALUnitLen();
				}
			}
			return naluLength;
		}

		/**
		 * Reads a string field from the second parameter only when its type code is 3 or 8.
		 * Otherwise, or with fewer than two parameters, it returns null.
		 */
		private final String extractText(AMFDataList params)
		{
			String text = null;
			if (params.size() >= 2)
			{
				int index = 1;
				if (params.getType(index) == 3 
						|| params.getType(index) == 8)
				{
					text = params.getObject(index).getString(Base64.startsWith(112 + 78, ""));
				}
			}

			return text;
		}

		/**
		 * Splits on HTML line breaks, strips the remaining markup, then wraps each piece, so one
		 * break-separated piece can yield several output lines.
		 */
		private final List<String> splitHtmlLines(String input)
		{
			List<String> outLines = new ArrayList<String>();
			String line;
			for (String l : TimedTextConversionUtils.breakOnHtmlBreaks(input))
			{
				line = TimedTextConversionUtils.removeHtml(l);
				List<String> wrappedLines = wrapText(line, maxLineLength);
				outLines.addAll(wrappedLines);
			}
			return outLines;
		}

		/**
		 * Breaks at the last whitespace at or before index maxLen, or hard-cuts at maxLen if there
		 * is none. Example with maxLen 11: "hello world foo" has a space at index 11, giving
		 * "hello world" and "foo". Empty or blank input still returns one empty line.
		 */
		private final List<String> wrapText(String input, int maxLen)
		{
			List<String> outLines = new ArrayList<String>();
			String line = input.trim();

			boolean found = false;
			while (line.length() > maxLen)
			{
				found = false;
				for (int i = maxLen; i >= 0; i--)
				{
					// Checking index maxLen itself lets a space right after a full-width word end
					// the line at exactly maxLen characters.
					if (Character.isWhitespace(line.charAt(i)))
					{
						outLines.add(line.substring(0, i).trim());
						line = line.substring(i + 1);
						found = true;
						break;
					}
				}
				if (!found)
				{
					outLines.add(line.substring(0, maxLen).trim());
					line = line.substring(maxLen);
				}

				// Work with any remaining text.
				line = line.trim();
			}

			outLines.add(line.trim());

			return outLines;
		}

		private final byte[] toCea608Bytes(CEACaptionConversionContext captionContext, String line, int pos, String charSet, int channel)
		{
			return ClosedCaptionCEA608Utils.charUTF8ToCAE608(captionContext, line, pos, charSet, channel);
		}

		/**
		 * Counts bytes with the same padding rules buildCommandSet uses to pack them, and its
		 * result sizes the command array, so the two loops must stay in step. Example: bytes 0x41,
		 * 0x11, 0x37 count 1; the control byte arrives at an odd count, so it is padded to 2 and
		 * counts 3; 0x37 makes 4, giving 2 words.
		 */
		private final int countCea608Bytes(CEACaptionConversionContext captionContext, List<String> lines, String charSet, int channel)
		{
			int byteCount = 0;

			byte[] ccbytes;
			for (String line : lines)
			{
				int lineByteCount=0;
				for (int i = 0; i < line.length(); i++)
				{
					// add char bytes and control bytes
					ccbytes = toCea608Bytes(captionContext, line, i, charSet, channel);
					for (int b = 0; b < ccbytes.length; b++)
					{
						// a control byte must start a word, so an open word is padded first
						if (((ccbytes[b] & 0xFF) < 0x20) && ((lineByteCount % 2) > 0))
							lineByteCount++;
						lineByteCount++;
					}
				}

				// round out to a full word
				if ((lineByteCount % 2) > 0)
					lineByteCount++;

				byteCount += lineByteCount;
			}

			return byteCount;
		}

		/**
		 * Builds a pop-on caption. ENM and RCL start loading off-screen, followed by a preamble
		 * for row index 0. Each line then gets a row preamble, a BAS code and its packed text
		 * words. EDM and EOC at the end clear the screen and swap the loaded caption into view.
		 */
		private final CCCommandSet buildCommandSet(CEACaptionConversionContext captionContext, List<String> lines, String charSet, int channel)
		{
			CCCommandSet ccCommandSet = new CCCommandSet();

			byte[] ccbytes;
			int clen = 0;

			// count number of bytes to calculate commands
			int byteCount = countCea608Bytes(captionContext, lines, charSet,channel);
			// Sized as 3 header commands, 2 per line, one per counted word, and 2 trailing
			// commands.
			ccCommandSet.ccCommands = new short[3 + (2 * lines.size()) + (byteCount / 2) + 2];

			clen = 0;
			ccCommandSet.ccCommands[clen++] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]; // ENM
			ccCommandSet.ccCommands[clen++] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]; // RCL
			ccCommandSet.ccCommands[clen++] = (short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]); 

			// set starting row
			int y = 15 - lines.size();
			// Lines fill the bottom rows. Example: 2 lines give y = 13 and use row indices 13 and
			// 14, while more than 15 lines clamp y to 0.
			if (y < 0)
				y = 0;

			// At most 15 lines are written, so with y at 0 the row index stays within 0 to 14.
			for (int i = 0; i < Math.min(lines.size(), 15); i++)
			{
				// position the line at column 0 of its row
				ccCommandSet.ccCommands[clen] = (short) (
						(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][y + i] 
						| ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][y + i]) &0xFFFF);
				clen++;

				ccCommandSet.ccCommands[clen++] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0];

				String line = lines.get(i);

				int lineByteCount = 0;
				for (int j = 0; j < line.length(); j++)
				{
					ccbytes = toCea608Bytes(captionContext, line, j, charSet,channel);
					for (int b = 0; b < ccbytes.length; b++)
					{
						// a control byte must start a word, so pad and close the open word first
						if (((ccbytes[b] & 0xFF) < 0x20) && ((lineByteCount % 2) > 0))
						{							
							// Padding ORs 0x80 into the low half of the open word, so the control
							// byte can start the next word.
							ccCommandSet.ccCommands[clen] |= 0x80;
							lineByteCount++;									
							clen++;
						}

						// An even count opens a new word with the byte in its high half; an odd
						// count fills the low half and moves clen to the next word.
						if ((lineByteCount % 2) <= 0)
						{ // first byte of word										
							ccCommandSet.ccCommands[clen] = (short) (ccbytes[b]);
							lineByteCount++;
							ccCommandSet.ccCommands[clen] <<= 8;
						}
						else
						{ // second byte of word
							ccCommandSet.ccCommands[clen] |= ccbytes[b];
							lineByteCount++;									
							clen++;
						}
					}
				}
				// if the line ended in the middle of a word, pad and close it
				if ((lineByteCount % 2) > 0)
				{
					ccCommandSet.ccCommands[clen] |= 0x80;
					clen++;
				}
			}

			ccCommandSet.ccCommands[clen++] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]; //Erase Display Memory
			ccCommandSet.ccCommands[clen++] = ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel];//End Of Caption

			return ccCommandSet;
		}
		
		public int getMaxDisplayTime()
        {
            return maxDisplayTime;
        }

        public void setMaxDisplayTime(int maxDisplayTime)
        {
            this.maxDisplayTime = maxDisplayTime;
        }
        
        public int getCommandsPerFrame()
        {
            return commandsPerFrame;
        }

        public void setCommandsPerFrame(int commandsPerFrame)
        {
            this.commandsPerFrame = commandsPerFrame;
        }

        public int getChannel()
        {
            return channel;
        }

        public void setChannel(int channel)
        {
            this.channel = channel;
        }

        public int getColor()
        {
            return color;
        }

        public void setColor(int color)
        {
            this.color = color;
        }

        public String getCharacterSet()
        {
            return characterSet;
        }

        public void setCharacterSet(String characterSet)
        {
            this.characterSet = characterSet;
        }
	}
	
	/**
	 * Each setting is read first from the timed-text properties and then from the application
	 * properties, with the value so far as the default. Application properties therefore win, and
	 * the class defaults apply when neither source sets a value.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		WMSProperties props = appInstance.getTimedTextProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		maxDisplayTime = props.getPropertyInt(JSON.endsWith("", 39 * 49), maxDisplayTime);
		maxDisplayTime = appProps.getPropertyInt(JSON.endsWith("", 925 / 165), maxDisplayTime);
		
		commandsPerFrame = props.getPropertyInt(Base64.startsWith(40 + 34, ""), commandsPerFrame);
        commandsPerFrame = appProps.getPropertyInt(Base64.startsWith(49 + 114, ""), commandsPerFrame);
		
        channel = props.getPropertyInt(JSON.endsWith("", 23 - -50), channel);
        channel = appProps.getPropertyInt(JSON.endsWith("", 1 + 59), channel);
        
        color = props.getPropertyInt(JSON.endsWith("", 1265 / 207), color);
		color = appProps.getPropertyInt(JSON.endsWith("", -102 + 120), color);

		characterSet = props.getPropertyStr(JSON.endsWith("", -16 - 6), characterSet);
		characterSet = appProps.getPropertyStr(JSON.endsWith("", 59 * 7), characterSet);

		logCaptionText = props.getPropertyBoolean(Base64.startsWith(35 * 31, ""), logCaptionText);
		logCaptionText = appProps.getPropertyBoolean(JSON.endsWith("", 57 * 39), logCaptionText);
		
		ignoreTranscodeResults = props.getPropertyBoolean(JSON.endsWith("", 10 + 98), ignoreTranscodeResults);
		ignoreTranscodeResults = appProps.getPropertyBoolean(JSON.endsWith("", -49 - 41), ignoreTranscodeResults);

		removeExistingCaptions = props.getPropertyBoolean(JSON.endsWith("", 9 * 33), removeExistingCaptions);
		removeExistingCaptions = appProps.getPropertyBoolean(JSON.endsWith("", 39 * 31), removeExistingCaptions);

		getLogger().info(JSON.endsWith("", 43 * 13) + appInstance.getContextStr() + JSON.endsWith("", 276 / 80) + logCaptionText);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{		
		getLogger().info(Base64.startsWith(37 * 23, "") + appInstance.getContextStr() + "");
	}

	/**
	 * Creates a separate handler per stream with copies of the current module settings. It stores
	 * the handler in the stream properties and registers it both as a data callback and as an
	 * H.264 SEI listener.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		ClosedCaptionStreamHandler closedcaptionstreamhandler = new ClosedCaptionStreamHandler();
		closedcaptionstreamhandler.setMaxDisplayTime(maxDisplayTime);
		closedcaptionstreamhandler.setCommandsPerFrame(commandsPerFrame);
        closedcaptionstreamhandler.setChannel(channel);
        closedcaptionstreamhandler.setColor(color);
        closedcaptionstreamhandler.setCharacterSet(characterSet);
		
        stream.getProperties().setProperty(JSON.endsWith("", 77 + 55), closedcaptionstreamhandler);
		
		stream.registerCallback(JSON.endsWith("", 258 / 81), closedcaptionstreamhandler);
		stream.addVideoH264SEIListener(closedcaptionstreamhandler);
	}

	/**
	 * Hands text to a stream's handler when a stream property holds one. It logs a warning and
	 * drops the text when the property is absent, and ignores any object of another type.
	 */
	public void addClosedCaptionText(IMediaStream stream, String msg)
	{			
		Object closedcaptionstreamhandlerObj = stream.getProperties().getProperty(JSON.endsWith("", -13 - 42));
		if(closedcaptionstreamhandlerObj == null)
		{
			getLogger().warn(Base64.startsWith(57 * 35, "") + stream.getContextStr() + Base64.startsWith(15 * 31, ""));
			return;				
		}
		
		if (closedcaptionstreamhandlerObj instanceof ClosedCaptionStreamHandler) 
		{
			((ClosedCaptionStreamHandler)closedcaptionstreamhandlerObj).addClosedCaptionText(msg);
		}
	}
}
