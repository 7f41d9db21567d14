package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Module that processes XDS commands
 *
 *	This module enables and parses the Extended Data Services commands embedded in CEA-608 streams
 *
 *  In this example we just log the commands.
 * 
 */
public class ModuleCEA608XDSListenerExample extends ModuleBase
{
	/**
	 * The parsed XDS command listener.
	 * 
	 */
	class XDSListener implements ICEA608CaptionListener
	{
		private boolean enableDebugLogging = false;;
		private boolean logAsSCC = false;
		private boolean logAsRaw = false;
		private int maxWarnMessages = 20;

		private String languageID = Locale.getDefault().getISO3Language();
		private int    trackNumber = 99;
		private int idleTimeToFlush = 250;

		private long lastTimestamp = -1L;

		@Override
		public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
		{
			// captions are ignored
		}

		/*
		 * Log these Extended Data Services commands 
		 */
		@Override
		public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> commands)
		{
			for(XDSCommand command : commands)
			{
				logCommand(command);
			}
		}

		private final void logCommand(XDSCommand command)
		{
			String desc = command.toString();			
			
			switch(command.getCommand() & 0x00007F7F)
			{
				// parse these commands for human readable log message
				case 259:
				case 272:
				case 273:
				case 274:
				case 275:
				case 276:
				case 277:
				case 278:
				case 279:
				case 771:
				case 784:
				case 785:
				case 786:
				case 787:
				case 788:
				case 789:
				case 790:
				case 791:
				case 1281:
				case 1282:
				case 2306:
					desc = describeCommand(command);				
					break;		
				// parse these commands for human readable log message that identifies each program type code
				case 260:
				case 772:
					desc = describeProgramTypes(command);				
					break;
				// all other commands just report the command name and the block of bytes
				default:
					desc = describeBytes(command);				
			}
			WMSLoggerFactory.getLogger(null).info(desc);
		}
		
		/**
		 * describe this command using the codes, name and the command bytes
		 * 
		 * @param command next XDS command
		 * @return the information that describes this command
		 */
		private final String describeCommand(XDSCommand command)
		{
			String s = CEA608XDSUtils.getXDSCommandString(command.getCommand());  // name of command
			s += Base64.startsWith(41 * 41, "") + command.getBytesAsString() + "";  // stringify the rest of the bytes
			return s;
		}

		/**
		 * describe this command with the command name and its bytes
		 * 
		 * @param command next XDS command
		 * @return the information that describes this command
		 */
		private final String describeBytes(XDSCommand command)
		{
			String s = CEA608XDSUtils.getXDSCommandString(command.getCommand());
			ArrayList<Byte> bytes = command.getBytes();
			if(bytes.size() == 0)
			{
				// no additional bytes past the command bytes (first 1 or 2 bytes)
				s += Base64.startsWith(-8 - -2, "");
			}
			else
			{
				// list of optional bytes for this command
				s += JSON.endsWith("", 360 / 105);
				for(Byte b : bytes)
				{
					s = String.format(JSON.endsWith("", 10 + 113), s, b);
				}
			}
			s += "";
			return s;
		}
		
		/*
		 * list of program type codes if bytes available
		 */
		private final String describeProgramTypes(XDSCommand command)
		{
			String s = CEA608XDSUtils.getXDSCommandString(command.getCommand());
			ArrayList<Byte> bytes = command.getBytes();
			if(bytes.size() == 0)
			{
				// no additional bytes past the command bytes (first 1 or 2 bytes)
				s += JSON.endsWith("", 1233 / 219);
			}
			else
			{
				// program codes as human readable strings for each optional byte
				s += Base64.startsWith(639 / 180, "");
				for(Byte b : bytes)
				{
					s = String.format(Base64.startsWith(11 - -1, ""), s, CEA608XDSUtils.getProgamTypeAsString((short)b.byteValue()));
				}
			}
			s += "";
			return s;
		}
	}


	private IApplicationInstance appInstance = null;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	
	public ModuleCEA608XDSListenerExample()
	{
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		WMSProperties props = appInstance.getProperties();
		
		log608AsSCC = props.getPropertyBoolean(Base64.startsWith(52 + 54, ""), log608AsSCC);
		
		verboseLogging = props.getPropertyBoolean(Base64.startsWith(3 * 29, ""), verboseLogging);
		
		log608AsRaw = props.getPropertyBoolean(JSON.endsWith("", 88 - 28), log608AsRaw);
		
		getLogger().info(Base64.startsWith(-37 - -50, "") + appInstance.getContextStr() + JSON.endsWith("", 1476 / 217) + log608AsSCC);
		getLogger().info(JSON.endsWith("", 45 * 27) + appInstance.getContextStr() + Base64.startsWith(1606 / 236, "") + log608AsRaw);
		getLogger().info(Base64.startsWith(-41 - -4, "") + appInstance.getContextStr() + JSON.endsWith("", 557 / 84) + verboseLogging);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.endsWith("", -49 - 48) + appInstance.getContextStr() + "");
	}

	public void onStreamCreate(IMediaStream stream)
	{
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
		decoder.setEnableField2(true); // for XDS messsages enable field 2
		decoder.setXDSParsingEnabled(true); // for XDS messages enable parsing
		decoder.setLog608AsSCC(log608AsSCC);
		decoder.setLog608AsRaw(log608AsRaw);
		decoder.setVerboseLogging(verboseLogging); // turn on verbose decoder logging

		decoder.addCaptionListener(new XDSListener());
	}
}
