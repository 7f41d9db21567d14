package com.lanteza.wms.timedtext.cea608;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.live.module.ModuleCEA608ToOnTextData;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * CEA-608 captions as the HLS file reader and the onTextData module make them (TimedTextToCEA608Converter's byte
 * pairs, sent with a parity bit per byte in the video's SEI) and as the CEA-608 module reads them back out of a live
 * stream's SEI (CEA608ToTimedTextConverter).
 */
class CEA608CaptionsTest
{
	// what the SEI writers (MediaReaderH264Cupertino.buildCaptionSEI, ModuleOnTextDataToCEA608) do with each command
	static CEA608Command withParity(CEA608Command command)
	{
		byte high = ClosedCaptionCEA608Utils.calcParity((byte)(command.command >> 8));
		byte low = ClosedCaptionCEA608Utils.calcParity((byte)command.command);
		return new CEA608Command(command.field, (short)(((high & 0xff) << 8) | (low & 0xff)));
	}

	@Test
	void captionsGoIntoCEA608AndComeBackOut()
	{
		List<TimedTextEntry> captions = Arrays.asList(new TimedTextEntry(1000, 2500, "Hello world"), new TimedTextEntry(3000, 4000, "Second caption"));
		TimedTextToCEA608Converter encoder = new TimedTextToCEA608Converter();
		encoder.init(null);
		List<TimedTextCEA608> cea608 = encoder.convertTextCaptionsToCEA608(new TimedTextRepresentation("srt"), "eng", captions);

		CEA608ToTimedTextConverter decoder = new CEA608ToTimedTextConverter();
		List<TimedTextEntry> decoded = new ArrayList<TimedTextEntry>();
		for (TimedTextCEA608 caption : cea608)
		{
			CEA608Command[] commands = caption.getCEA608Commands();
			CEA608Command[] sent = new CEA608Command[commands.length];
			for (int i = 0; i < commands.length; i++)
				sent[i] = withParity(commands[i]);
			decoder.processNext(new TimedTextCEA608(caption.getStartTime(), caption.getEndTime(), sent));
			decoded.addAll(decoder.getPendingCaptions());
		}

		// each caption when it is shown, then an empty one when it is erased at its end time
		String[] texts = {"Hello world", "", "Second caption", ""};
		long[] times = {1000, 2500, 3000, 4000};
		assertEquals(texts.length, decoded.size());
		for (int i = 0; i < texts.length; i++)
		{
			assertEquals(texts[i], decoded.get(i).getText().trim());
			assertEquals(times[i], decoded.get(i).getStartTime());
		}
	}

	@Test
	void liveCaptionsGoOutAsOnTextDataWithTheApplicationsTrack()
	{
		// the module's setting names are hidden, so each setting reads what the application holds under ""
		WMSProperties props = new WMSProperties();
		props.setProperty("", 7);
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IApplicationInstance.class},
				(p, method, args) -> method.getReturnType() == WMSProperties.class ? props : method.getReturnType() == String.class ? "" : null);
		List<Object> made = new ArrayList<Object>();
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaStream.class}, (p, method, args) -> {
			if (method.getName().equals("addVideoH264SEIListener") || method.getName().equals("sendDirect"))
				made.add(args[args.length - 1]);
			return method.getReturnType() == String.class ? "" : null;
		});

		ModuleCEA608ToOnTextData module = new ModuleCEA608ToOnTextData();
		module.onAppStart(appInstance);
		module.onStreamCreate(stream);
		CEA608LiveAMFDecoder decoder = (CEA608LiveAMFDecoder)made.get(0);
		decoder.listeners.get(0).onCaptionsAdded(decoder, new ArrayList<TimedTextEntry>(List.of(new TimedTextEntry(0, 1000, "Hello world"))));

		// the text, language and track go under hidden names, so the onTextData object holds the last one: the track
		AMFDataObj onTextData = (AMFDataObj)((Object[])made.get(1))[0];
		assertEquals(7, onTextData.getInt(""));
	}
}
