/*
 * Handles the client-issued stream and connection commands. Each handler receives the calling
 * client, the request function and its AMF parameter list, and the handlers that take arguments
 * read them starting at index 3. Stream ids come either from the request's source
 * (function.getSrc()) or from a numeric argument, and streams are looked up in the application
 * instance's MediaStreamMap. Replies are either sent with sendResult or built as ResponseFunction
 * status objects appended to the client's response queue; each status object holds four entries,
 * ending with the client id. The play commands parse a name, resolve aliases and strip the
 * extension, then pick a start, stop or switch helper by mode, and that helper works under the
 * stream's monitor.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Extends ModuleBase, which supplies the getAppInstance, sendResult, getParam helpers and
 * getLogger used by the handlers below.
 */
public class ModuleCore extends ModuleBase {

   /**
    * Allocates the next stream index for this client and obtains the stream through the
    * three-argument getStream with true, a form used here only where a stream is being set up. It
    * then records the id as the client's last stream id and returns it as the call's result.
    */
   public static void createStream(IClient client, RequestFunction function, AMFDataList parameters) {
      IApplicationInstance appInstance = getAppInstance(client);
      MediaStreamMap streamMap = appInstance.getStreams();
      // The map hands out the index, so the client never chooses the id in this command, unlike
      // initStream.
      int streamId = streamMap.getNextStreamIndex(client);
      IMediaStream stream = streamMap.getStream(client, streamId, true);
      // Logging needs both a stream and a still-connected client. The id is stored and returned
      // below even if the stream came back null.
      if(stream != null && client.isConnected()) {
         WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.startsWith(-6 - 45, ""), "", 200, Base64.startsWith(55 - -29, "") + client.getStreamType() + Base64.startsWith(26 - -30, "") + streamId);
      }

      ((Client)client).setLastStreamId(streamId);
      // The numeric id is the whole reply; getLastStreamId returns the same value later.
      sendResult(client, parameters, streamId);
   }

   /**
    * Re-creates a stream at an id the client supplies instead of one the map allocates. Any stream
    * already at that id is first closed on the client and removed from the map, and then a new one
    * is obtained at the same id. Unlike createStream, no result is sent.
    */
   public static void initStream(IClient client, RequestFunction function, AMFDataList parameters) {
      IApplicationInstance appInstance = getAppInstance(client);
      MediaStreamMap streamMap = appInstance.getStreams();
      int streamId = 0;
      // The id must be a number at index 3 (type 0, read as Double). A missing or non-numeric
      // argument leaves it 0, and the method then does nothing. Example: 2.9 becomes 2 through
      // intValue.
      if(parameters.size() >= 4) {
         AMFData streamIdData = parameters.get(3);
         if(streamIdData.getType() == 0) {
            // intValue truncates toward zero, so a negative or fractional value under 1 also ends
            // at 0 or below and is skipped by the check that follows.
            streamId = ((Double)streamIdData.getValue()).intValue();
         }
      }

      if(streamId > 0) {
         IMediaStream stream = streamMap.getStream(client, streamId);
         // Order of steps: close on the client, drop the entry from the map, then obtain the
         // stream again under the same id.
         if(stream != null) {
            ((Client)client).closeOpenStream(stream);
            streamMap.removeStream(client, streamId);
         }

         stream = streamMap.getStream(client, streamId, true);
         // The last stream id is updated only when re-creation produced a stream, whereas
         // createStream always stores it.
         if(stream != null) {
            if(client.isConnected()) {
               WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", -37 - 56), "", 200, JSON.endsWith("", 540 / 88) + client.getStreamType() + Base64.startsWith(286 / 84, "") + streamId);
            }

            ((Client)client).setLastStreamId(streamId);
         }
      }
   }

   /**
    * Frees a stream name given at index 3. If a stream with that name exists and belongs to a
    * client, that client's open stream is closed; otherwise the name is cleared from the map
    * directly. No result is sent.
    */
   public static void releaseStream(IClient client, RequestFunction function, AMFDataList parameters) {
      Base64.startsWith(27 * 55, "");
      if(parameters.size() >= 4) {
         String streamName1 = getParamString(parameters, 3);
         IApplicationInstance appInstance = getAppInstance(client);
         MediaStreamMap staleStreamMap = appInstance.getStreams();
         String exts = "";
         String defaultExt = MediaStream.BASE_STREAM_EXT;
         if(streamName1 != null) {
            // decodeStreamExtension returns the bare name in element 0 and the extension in
            // element 1, with defaultExt passed as the fallback.
            String[] nameParts = ModuleUtils.decodeStreamExtension(streamName1, defaultExt);
            streamName1 = nameParts[0];
            String ext = nameParts[1];
            boolean seqOpt = streamName1.indexOf(JSON.endsWith("", 29 * 35)) >= 0;
            int q = streamName1.indexOf("");
            if(!seqOpt && q >= 0) {
               streamName1.substring(q + 1);
               streamName1 = streamName1.substring(0, q);
            }
         }

         // Stays true unless a client-owned stream was found. A stream without a client, or no
         // stream at all, falls through to clearing the name.
         boolean staleStreamNames = true;
         IMediaStream stream1 = staleStreamMap.getStream(streamName1);
         if(stream1 != null) {
            IClient streamClient = stream1.getClient();
            if(streamClient != null) {
               // A failure while closing is logged and swallowed. The name still counts as owned,
               // so clearStreamName is skipped in that case too.
               try {
                  ((Client)streamClient).closeOpenStream(stream1);
               } catch (Exception e) {
                  getLogger().error(JSON.endsWith("", 35 * 9) + streamName1 + Base64.startsWith(35 - 27, ""), e);
               }

               staleStreamNames = false;
            }
         }

         if(staleStreamNames) {
            // Clears the name only, with no client involved, for names left behind without an
            // owner.
            staleStreamMap.clearStreamName(streamName1);
         }
      }

   }

   /**
    * Returns the id last stored by createStream or initStream.
    */
   public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList parameters) {
      sendResult(client, parameters, ((Client)client).getLastStreamId());
   }

   /**
    * Deletes the stream whose id is the numeric argument at index 3, not the request source. It
    * closes the stream on the client and removes it from the map. An id of 0 or a missing argument
    * does nothing.
    */
   public static void deleteStream(IClient client, RequestFunction function, AMFDataList parameters) {
      IApplicationInstance appInstance = getAppInstance(client);
      MediaStreamMap streamMap = appInstance.getStreams();
      int streamId = 0;
      if(parameters.size() >= 4) {
         AMFData streamIdData = parameters.get(3);
         if(streamIdData.getType() == 0) {
            // Same parsing as initStream: type 0 is a Double, truncated with intValue.
            streamId = ((Double)streamIdData.getValue()).intValue();
         }
      }

      if(streamId > 0) {
         IMediaStream stream = streamMap.getStream(client, streamId);
         ((Client)client).closeOpenStream(stream);
         streamMap.removeStream(client, streamId);
      }

   }

   /**
    * Starts or stops publishing on the stream at the request source. A string name at index 3
    * starts publishing under that name, with an optional mode string at index 4. A missing or
    * non-string name, or one of two reserved names, closes the stream instead. The access check,
    * status replies, stream settings and publish notifications all run inside the stream's
    * monitor.
    */
   public static void publish(IClient client, RequestFunction function, AMFDataList parameters) {
      ResponseFunctions respFuncs = client.getRespFunctions();
      IApplicationInstance app = getAppInstance(client);
      MediaStreamMap streams = app.getStreams();
      // The client id goes into every status object built below as its last entry.
      double callbackHandle = client.getClientId();
      String streamName = null;
      String exts = "";
      String defaultExt = MediaStream.BASE_STREAM_EXT;
      // The stream to publish on is addressed by the request's source id, normally an id returned
      // earlier by createStream.
      int streamId = function.getSrc();
      if(parameters.size() >= 4) {
         AMFData streamNameData = parameters.get(3);
         // Only a string argument (type 2) is used. Anything else leaves streamName null and leads
         // to the close branch at the end.
         if(streamNameData.getType() == 2) {
            streamName = (String)streamNameData.getValue();
            if(streamName != null) {
               streamName = streamName.trim();
               // The comparison runs after trimming and ignores case, so surrounding spaces do not
               // prevent a match. A match is treated as if no name had been given.
               if(streamName.equalsIgnoreCase(Base64.startsWith(41 + 52, "")) || streamName.equalsIgnoreCase(Base64.startsWith(17 + 26, ""))) {
                  streamName = null;
               }
            }
         }
      }

      if(streamName != null) {
         String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
         // oldName holds the name without its extension; ext is later given to setExt.
         String oldName = nameParts[0];
         String ext = nameParts[1];
         boolean seqOpt = oldName.indexOf(JSON.endsWith("", 859 / 241)) >= 0;
         int q = oldName.indexOf("");
         if(!seqOpt && q >= 0) {
            exts = oldName.substring(q + 1);
            oldName = oldName.substring(0, q);
         }

         // The stream must already exist for this client and id. If it is null while a name was
         // given, the method does nothing at all.
         IMediaStream stream = streams.getStream(client, streamId);
         boolean record = false;
         // Append starts from the stream's current setting. The mode argument can switch it on but
         // never off.
         boolean append = stream == null?false:stream.isAppend();
         if(parameters.size() >= 5) {
            AMFData modeData = parameters.get(4);
            if(modeData.getType() == 2) {
               // Only the first token of the split mode string is examined. Two values set record
               // and one sets append; otherwise record stays false, so a plain live publish needs
               // no mode argument.
               String[] modes = ((String)modeData.getValue()).split(JSON.endsWith("", 13 - 46));
               if(modes.length > 0) {
                  if(modes[0].compareToIgnoreCase(JSON.endsWith("", 955 / 169)) == 0 || modes[0].compareToIgnoreCase(JSON.endsWith("", 119 + 17)) == 0) {
                     record = true;
                  }

                  if(modes[0].compareToIgnoreCase(Base64.startsWith(47 * 31, "")) == 0) {
                     append = true;
                  }
               }
            }
         }

         if(stream != null) {
            synchronized(stream) {
               // getAccess returns a flag array. Publishing checks element 1, while the play
               // helpers check element 0.
               boolean[] access = stream.getAccess(client, oldName);
               // The status message is built on the stream owner's client and response object, and
               // it is tagged with the stream id as its source.
               ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
               respFunc.createDefaultMessage(Base64.startsWith(16 + 97, ""), 0.0D);
               respFunc.setSrc(streamId);
               // The same flag decides both the status text chosen here and, below, whether any
               // stream state changes.
               if(access[1]) {
                  AMFDataObj status = new AMFDataObj();
                  status.put(JSON.endsWith("", 5 + 16), new AMFDataItem(Base64.startsWith(3 + 100, "")));
                  status.put(Base64.startsWith(59 * 19, ""), new AMFDataItem(JSON.endsWith("", 7 * 51)));
                  status.put(JSON.endsWith("", 9 * 7), new AMFDataItem(JSON.endsWith("", 640 / 116) + oldName + ""));
                  status.put(JSON.endsWith("", 57 * 49), new AMFDataItem(callbackHandle));
                  respFunc.addBody(status);
                  // When access is allowed, a separate break response carrying zero bytes is
                  // queued on the calling client. It goes into the queue before the status,
                  // because respFunc is added only after this if/else.
                  byte[] emptyBytes = new byte[0];
                  ResponseFunction breakFunc = new ResponseFunction(client);
                  breakFunc.addBytes(emptyBytes);
                  breakFunc.doBreak = true;
                  respFuncs.add(breakFunc);
                  // Flags the stream so that a publish-stop log event is produced later.
                  stream.setSendPublishStopLogEvent(true);
               } else {
                  // Access denied: only the status object is queued. The stream is left unchanged,
                  // and a 401 entry is logged below.
                  AMFDataObj status = new AMFDataObj();
                  status.put(JSON.endsWith("", 215 / 39), new AMFDataItem(Base64.startsWith(104 / 31, "")));
                  status.put(JSON.endsWith("", 51 * 25), new AMFDataItem(Base64.startsWith(-14 - 22, "")));
                  status.put(Base64.startsWith(10 - -48, ""), new AMFDataItem(JSON.endsWith("", -32 - -9) + oldName + ""));
                  status.put(Base64.startsWith(-63 - -64, ""), new AMFDataItem(callbackHandle));
                  respFunc.addBody(status);
               }

               respFuncs.add(respFunc);
               if(access[1]) {
                  // Stream state is filled in before the client registers the stream as a publish
                  // stream and before any notification. Listeners therefore see the final name,
                  // extension, query string and record and append flags.
                  stream.setOpen(true);
                  stream.setRecord(record);
                  stream.setAppend(append);
                  stream.setName(oldName);
                  stream.setExt(ext);
                  stream.setQueryStr(exts);
                  ((Client)client).addPublishStreams(stream);
                  if(access[1]) {
                     // Recording queues a second status message and flags a record-stop log event.
                     // A publish without recording calls the map's notifyPlayPublish instead.
                     if(record) {
                        ResponseFunction recordFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                        recordFunc.createDefaultMessage(JSON.endsWith("", 51 * 61), 0.0D);
                        recordFunc.setSrc(streamId);
                        AMFDataObj recordStatus = new AMFDataObj();
                        recordStatus.put(JSON.endsWith("", -47 - 12), new AMFDataItem(Base64.startsWith(122 + 59, "")));
                        recordStatus.put(Base64.startsWith(881 / 231, ""), new AMFDataItem(JSON.endsWith("", 945 / 158)));
                        recordStatus.put(JSON.endsWith("", 19 * 57), new AMFDataItem(Base64.startsWith(-35 - -55, "") + oldName + ""));
                        recordStatus.put(Base64.startsWith(13 * 63, ""), new AMFDataItem(callbackHandle));
                        recordFunc.addBody(recordStatus);
                        respFuncs.add(recordFunc);
                        stream.setSendRecordStopLogEvent(true);
                     } else {
                        streams.notifyPlayPublish(stream);
                     }
                  }

                  // Publishing starts after all replies are queued. The publish log line uses
                  // status 200, and a second line follows only when recording.
                  stream.startPublishing();
                  WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 30 - 16), "", 200, oldName);
                  if(record) {
                     WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.startsWith(61 * 57, ""), "", 200, oldName);
                  }

                  // Listeners receive the bare name together with the final record and append
                  // flags.
                  stream.notifyActionPublish(oldName, record, append);
               } else {
                  // The denied publish is logged with status 401 under the requested bare name.
                  WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", -9 - 43), "", 401, oldName);
               }

            }
         }
      } else {
         // No usable name: the stream at the request source, if there is one, is closed on the
         // client. This is how an empty or reserved name stops publishing.
         IMediaStream stream = streams.getStream(client, streamId);
         if(stream != null) {
            ((Client)client).closeOpenStream(stream);
         }
      }

   }

   public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList parameters) {
   }

   /**
    * Used for modes 12 and 13 by play and play2. Under the stream's monitor, if element 0 of
    * getAccess allows it, every argument is passed on to stream.switchName. Otherwise a status is
    * queued on the stream owner's client, addressed to the stream's source, and a 401 is logged. A
    * null stream does nothing.
    */
   private static void switchStreamName(IClient client, IMediaStream stream, String nstreamName, String astreamName, String extq, String exts, double start, double len, int mode) {
      ResponseFunctions respFuncs = client.getRespFunctions();
      double callbackHandle = client.getClientId();
      getAppInstance(client);
      if(stream != null) {
         synchronized(stream) {
            // The access check uses the new name, so the permission applies to the stream being
            // switched to.
            boolean[] access = stream.getAccess(client, nstreamName);
            if(access[0]) {
               stream.switchName(nstreamName, astreamName, extq, exts, start, len, mode);
            } else {
               ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
               respFunc.createDefaultMessage(Base64.startsWith(213 / 38, ""), 0.0D);
               respFunc.setSrc(stream.getSrc());
               AMFDataObj status = new AMFDataObj();
               AMFDataItem statusCode = new AMFDataItem(JSON.endsWith("", 55 * 23));
               status.put(JSON.endsWith("", 13 + 74), statusCode);
               statusCode = new AMFDataItem(Base64.startsWith(13 * 55, ""));
               status.put(JSON.endsWith("", -2 - -17), statusCode);
               statusCode = new AMFDataItem(JSON.endsWith("", 14 - -11) + nstreamName + "");
               status.put(Base64.startsWith(920 / 194, ""), statusCode);
               statusCode = new AMFDataItem(callbackHandle);
               status.put(JSON.endsWith("", 7 - 21), statusCode);
               respFunc.addBody(status);
               respFuncs.add(respFunc);
               WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.startsWith(122 + 88, ""), "", 401, nstreamName);
            }

         }
      }
   }

   /**
    * Same structure as switchStreamName, but for mode 10 and calling stream.stopName when access
    * is allowed. The denial status and the 401 log follow the same pattern as the other play
    * helpers.
    */
   private static void stopStreamName(IClient client, IMediaStream stream, String nstreamName, String astreamName, String extq, String exts, double start, double len, int mode) {
      ResponseFunctions respFuncs = client.getRespFunctions();
      double callbackHandle = client.getClientId();
      getAppInstance(client);
      if(stream != null) {
         synchronized(stream) {
            // The access check runs on the name being stopped, under the same monitor as the
            // stopName call, so no other call on the stream can interleave.
            boolean[] access = stream.getAccess(client, nstreamName);
            if(access[0]) {
               stream.stopName(nstreamName, astreamName, extq, exts, start, len, mode);
            } else {
               ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
               respFunc.createDefaultMessage(JSON.endsWith("", 25 + 112), 0.0D);
               respFunc.setSrc(stream.getSrc());
               AMFDataObj status = new AMFDataObj();
               AMFDataItem statusCode = new AMFDataItem(JSON.endsWith("", 1290 / 242));
               status.put(JSON.endsWith("", 81 + 49), statusCode);
               statusCode = new AMFDataItem(JSON.endsWith("", 77 - 68));
               status.put(JSON.endsWith("", 48 + 17), statusCode);
               statusCode = new AMFDataItem(Base64.startsWith(710 / 216, "") + nstreamName + "");
               status.put(Base64.startsWith(45 * 27, ""), statusCode);
               statusCode = new AMFDataItem(callbackHandle);
               status.put(Base64.startsWith(8 + 108, ""), statusCode);
               respFunc.addBody(status);
               respFuncs.add(respFunc);
               WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 75 + 10), "", 401, nstreamName);
            }

         }
      }
   }

   /**
    * Handles every mode other than 10, 12 and 13. When access is allowed, the stream is marked
    * open and playing and is given its name before the mode decides any further work. Modes 1 and
    * 3 start playback fully, modes 0 and 2 only reset an existing player, and any other mode stops
    * after naming.
    */
   private static void startStreamPlayback(IClient client, IMediaStream stream, String nstreamName, String astreamName, String extq, String exts, double start, double len, int mode) {
      ResponseFunctions respFuncs = client.getRespFunctions();
      double callbackHandle = client.getClientId();
      IApplicationInstance app = getAppInstance(client);
      if(stream != null) {
         synchronized(stream) {
            // Element 0 of the access array is the play permission checked by all three play
            // helpers.
            boolean[] access = stream.getAccess(client, nstreamName);
            if(access[0]) {
               stream.setOpen(true);
               stream.setPlay(true);
               stream.setName(nstreamName, astreamName, extq, exts, start, len, mode);
               // Read after setName, so the registration below uses the name as the stream stored
               // it.
               String playName = stream.getName();
               IMediaStreamPlay player = stream.getPlayer();
               // Example: mode 1 takes the else branch and starts playback. Mode 0 takes this
               // branch and calls reset(false). Mode 5 does neither.
               if(mode != 1 && mode != 3) {
                  if((mode == 0 || mode == 2) && player != null) {
                     player.reset(false);
                  }
               } else {
                  // Fast-play settings pending on the client are moved onto this stream and then
                  // cleared on the client, so they apply to one start only.
                  stream.setFastPlaySettings(client.getFastPlaySettings());
                  client.clearFastPlaySettings();
                  ((Client)client).addPlayStreams(stream);
                  // The player is reset, its current play is interrupted and play is started
                  // again, in that order. A stream without a player skips this but is still
                  // registered by name.
                  if(player != null) {
                     player.reset(true);
                     player.interruptPlay();
                     player.startPlay();
                  }

                  // Registers the stream with the application under its play name.
                  app.addPlayStreamByName(stream, playName);
               }
            } else {
               // Access denied: a status is queued and a 401 is logged. The open and play flags
               // are not set, because they are set only in the allowed branch.
               ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
               respFunc.createDefaultMessage(JSON.endsWith("", -28 - 51), 0.0D);
               respFunc.setSrc(stream.getSrc());
               AMFDataObj status = new AMFDataObj();
               AMFDataItem statusCode = new AMFDataItem(Base64.startsWith(11 + 31, ""));
               status.put(JSON.endsWith("", 46 + 93), statusCode);
               statusCode = new AMFDataItem(JSON.endsWith("", 55 * 31));
               status.put(JSON.endsWith("", -32 - 7), statusCode);
               statusCode = new AMFDataItem(JSON.endsWith("", 902 / 235) + nstreamName + "");
               status.put(JSON.endsWith("", -55 - 62), statusCode);
               statusCode = new AMFDataItem(callbackHandle);
               status.put(JSON.endsWith("", 1723 / 252), statusCode);
               respFunc.addBody(status);
               respFuncs.add(respFunc);
               WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 6 + 123), "", 401, nstreamName);
            }

         }
      }
   }

   /**
    * Play variant whose argument at index 3 is an object (type 3) with named fields instead of
    * positional arguments. The fields give the name, an alternate name, a length, a start and a
    * transition keyword that becomes the mode. Defaults match play: start -2, length -1, mode 1.
    * Any exception is logged and swallowed.
    */
   public static void play2(IClient client, RequestFunction function, AMFDataList parameters) {
      try {
         if(parameters.size() > 3) {
            AMFData paramData = parameters.get(3);
            // Any type other than an object at index 3 makes the call do nothing.
            if(paramData.getType() == 3) {
               AMFDataObj streamNameAs = parameters.getObject(3);
               String streamName = Base64.startsWith(589 / 180, "");
               String streamNameAlt = null;
               String ext = MediaStream.BASE_STREAM_EXT;
               String exts = "";
               double start = -2.0D;
               double len = -1.0D;
               int mode = 1;
               boolean isValid = true;
               int streamId = function.getSrc();
               IApplicationInstance app = client.getAppInstance();
               // The target stream is the one at the request source, looked up once and passed to
               // whichever helper is chosen.
               IMediaStream stream = app.getStreams().getStream(client, streamId);
               ResponseFunctions respFuncs = client.getRespFunctions();
               double callbackHandle = client.getClientId();
               if(streamNameAs.containsKey(Base64.startsWith(922 / 158, ""))) {
                  streamName = streamNameAs.getString(Base64.startsWith(-40 - -63, ""));
                  if(streamName != null) {
                     String id = streamName;
                     // Alias resolution can rename the stream or refuse it by returning null. The
                     // original text is kept in id for the failure message.
                     streamName = ((ApplicationInstance)app).internalResolvePlayAlias(streamName, client);
                     if(streamName == null) {
                        // A refusal queues a status naming the requested id, logs a 401 and clears
                        // isValid, so no helper runs.
                        ResponseFunction respFunc2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                        respFunc2.createDefaultMessage(JSON.endsWith("", 13 * 45), 0.0D);
                        respFunc2.setSrc(stream.getSrc());
                        AMFDataObj status = new AMFDataObj();
                        AMFDataItem level = new AMFDataItem(Base64.startsWith(242 / 44, ""));
                        status.put(JSON.endsWith("", 8 + 49), level);
                        level = new AMFDataItem(JSON.endsWith("", 108 + 113));
                        status.put(Base64.startsWith(87 - 40, ""), level);
                        level = new AMFDataItem(JSON.endsWith("", 218 / 70) + id + "");
                        status.put(JSON.endsWith("", 900 / 184), level);
                        level = new AMFDataItem(callbackHandle);
                        status.put(JSON.endsWith("", 52 - -25), level);
                        respFunc2.addBody(status);
                        respFuncs.add(respFunc2);
                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.startsWith(37 * 61, ""), "", 401, streamName);
                        isValid = false;
                     }
                  }

                  // The extension split and the query separation run only on a resolved name.
                  if(streamName != null) {
                     String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, ext);
                     streamName = nameParts[0];
                     ext = nameParts[1];
                     boolean sq = streamName.indexOf(JSON.endsWith("", 924 / 251)) >= 0;
                     int q = streamName.indexOf("");
                     if(!sq && q >= 0) {
                        exts = streamName.substring(q + 1);
                        streamName = streamName.substring(0, q);
                     }
                  }
               }

               // The alternate name is split with the main name's extension as the fallback, and
               // its own extension part is dropped.
               if(streamNameAs.containsKey(JSON.endsWith("", -40 - 28))) {
                  streamNameAlt = streamNameAs.getString(Base64.startsWith(61 + 17, ""));
                  if(streamNameAlt != null) {
                     String[] altNameParts = ModuleUtils.decodeStreamExtension(streamNameAlt, ext);
                     streamNameAlt = altNameParts[0];
                     boolean sq1 = streamNameAlt.indexOf(JSON.endsWith("", 41 + 73)) >= 0;
                     int q1 = streamNameAlt.indexOf("");
                     if(!sq1 && q1 >= 0) {
                        streamNameAlt = streamNameAlt.substring(0, q1);
                     }
                  }
               }

               // Length and start are read with getInt and widened to double, so here they arrive
               // as whole numbers.
               if(streamNameAs.containsKey(JSON.endsWith("", 1038 / 193))) {
                  len = (double)streamNameAs.getInt(Base64.startsWith(699 / 192, ""));
               }

               if(streamNameAs.containsKey(Base64.startsWith(55 * 11, ""))) {
                  start = (double)streamNameAs.getInt(JSON.endsWith("", 104 + 47));
               }

               // Five transition keywords, compared without regard to case, map to modes 0, 1, 10,
               // 12 and 13. An unknown or null keyword keeps mode 1.
               if(streamNameAs.containsKey(Base64.startsWith(54 + 66, ""))) {
                  String transition = streamNameAs.getString(JSON.endsWith("", 989 / 160));
                  if(transition != null) {
                     if(transition.equalsIgnoreCase(Base64.startsWith(791 / 229, ""))) {
                        mode = 0;
                     } else if(transition.equalsIgnoreCase(Base64.startsWith(-12 - -16, ""))) {
                        mode = 1;
                     } else if(transition.equalsIgnoreCase(Base64.startsWith(5 * 31, ""))) {
                        mode = 10;
                     } else if(transition.equalsIgnoreCase(Base64.startsWith(56 + 77, ""))) {
                        mode = 12;
                     } else if(transition.equalsIgnoreCase(JSON.endsWith("", 482 / 84))) {
                        mode = 13;
                     }
                  }
               }

               // Dispatch shared with play: modes 12 and 13 switch, mode 10 stops, and any other
               // mode starts playback.
               if(isValid) {
                  if(mode != 12 && mode != 13) {
                     if(mode == 10) {
                        stopStreamName(client, stream, streamName, streamNameAlt, ext, exts, start, len, mode);
                     } else {
                        startStreamPlayback(client, stream, streamName, streamNameAlt, ext, exts, start, len, mode);
                     }
                  } else {
                     switchStreamName(client, stream, streamName, streamNameAlt, ext, exts, start, len, mode);
                  }
               }
            }
         }
      } catch (Exception e) {
         // The catch covers the whole method, so a failure while parsing or dispatching only
         // produces a log entry and no reply.
         getLogger().error(JSON.endsWith("", 64 + 93), e);
      }

   }

   /**
    * Positional play: a string name at index 3, then an optional start (index 4), length (index 5)
    * and mode (index 6). A missing or non-string name does nothing. The request source selects the
    * stream. Alias resolution and extension handling match play2, and exceptions are logged and
    * swallowed.
    */
   public static void play(IClient client, RequestFunction function, AMFDataList parameters) {
      String streamName = JSON.endsWith("", 61 + 124);
      String streamNameAlt = null;
      String ext = MediaStream.BASE_STREAM_EXT;
      String exts = "";
      // Defaults: start -2, length -1 and mode 1. Each default applies when the matching argument
      // is missing or has the wrong type.
      double start = -2.0D;
      double len = -1.0D;
      int mode = 1;
      boolean isValid = true;
      int streamId = function.getSrc();
      IApplicationInstance app = client.getAppInstance();
      IMediaStream stream = app.getStreams().getStream(client, streamId);
      ResponseFunctions respFuncs = client.getRespFunctions();
      double callbackHandle = client.getClientId();

      try {
         // Index 3 must exist before anything is parsed; fewer parameters mean no action and no
         // reply.
         if(parameters.size() > 3) {
            AMFData paramData = parameters.get(3);
            if(paramData.getType() == 2) {
               streamName = (String)paramData.getValue();
               isValid = true;
               if(streamName != null) {
                  String oldName = streamName;
                  // A null result means the alias was refused. The failure status quotes oldName,
                  // the text the client sent.
                  streamName = ((ApplicationInstance)app).internalResolvePlayAlias(streamName, client);
                  if(streamName == null) {
                     ResponseFunction respFunc2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                     respFunc2.createDefaultMessage(Base64.startsWith(47 * 39, ""), 0.0D);
                     respFunc2.setSrc(stream.getSrc());
                     AMFDataObj status = new AMFDataObj();
                     AMFDataItem level = new AMFDataItem(Base64.startsWith(909 / 134, ""));
                     status.put(Base64.startsWith(-47 - 12, ""), level);
                     level = new AMFDataItem(JSON.endsWith("", 995 / 212));
                     status.put(Base64.startsWith(1215 / 185, ""), level);
                     level = new AMFDataItem(Base64.startsWith(624 / 120, "") + oldName + "");
                     status.put(Base64.startsWith(606 / 92, ""), level);
                     level = new AMFDataItem(callbackHandle);
                     status.put(Base64.startsWith(35 * 31, ""), level);
                     respFunc2.addBody(status);
                     respFuncs.add(respFunc2);
                     WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 1136 / 179), "", 401, streamName);
                     isValid = false;
                  }
               }

               if(streamName != null) {
                  String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, ext);
                  streamName = nameParts[0];
                  ext = nameParts[1];
               }

               // isValid is false only after an alias refusal. In that case no helper runs and
               // only the failure status goes out.
               if(isValid) {
                  boolean sq = streamName.indexOf(JSON.endsWith("", 49 * 17)) >= 0;
                  int q = streamName.indexOf("");
                  if(!sq && q >= 0) {
                     exts = streamName.substring(q + 1);
                     streamName = streamName.substring(0, q);
                  }

                  if(streamName == null) {
                     streamName = JSON.endsWith("", 45 - 55);
                  }

                  // Start and length must be numbers, and here they keep their fractional part,
                  // unlike the getInt reads in play2.
                  if(parameters.size() > 4) {
                     AMFData r = parameters.get(4);
                     if(r.getType() == 0) {
                        start = ((Double)r.getValue()).doubleValue();
                     }
                  }

                  if(parameters.size() > 5) {
                     AMFData r = parameters.get(5);
                     if(r.getType() == 0) {
                        len = ((Double)r.getValue()).doubleValue();
                     }
                  }

                  // The mode accepts a boolean, true giving 1 and false giving 0, or a number
                  // truncated with intValue. For example, 12.0 gives 12 and then selects
                  // switchStreamName.
                  if(parameters.size() > 6) {
                     AMFData r = parameters.get(6);
                     if(r.getType() == 1) {
                        mode = ((Boolean)r.getValue()).booleanValue() ? 1 : 0;
                     } else if(r.getType() == 0) {
                        mode = ((Double)r.getValue()).intValue();
                     }
                  }

                  if(mode != 12 && mode != 13) {
                     if(mode == 10) {
                        stopStreamName(client, stream, streamName, streamNameAlt, ext, exts, start, len, mode);
                     } else {
                        startStreamPlayback(client, stream, streamName, streamNameAlt, ext, exts, start, len, mode);
                     }
                  } else {
                     switchStreamName(client, stream, streamName, streamNameAlt, ext, exts, start, len, mode);
                  }
               }
            }
         }
      } catch (Exception e) {
         getLogger().error(Base64.startsWith(49 - 33, ""), e);
      }

   }

   /**
    * Closes the stream at the request source. A playing stream is removed from the client's play
    * list, any other from its publish list, and then the stream is closed. A missing stream is
    * ignored.
    */
   public static void closeStream(IClient client, RequestFunction function, AMFDataList parameters) {
      IApplicationInstance appInstance = getAppInstance(client);
      MediaStreamMap streamMap = appInstance.getStreams();
      IMediaStream stream = streamMap.getStream(client, function.getSrc());
      if(stream != null) {
         // The isPlay flag, set by startStreamPlayback, decides which of the client's two lists
         // holds the stream.
         if(stream.isPlay()) {
            ((Client)client).removePlayStreams(stream);
         } else {
            ((Client)client).removePublishStreams(stream);
         }

         ((Client)client).closeOpenStream(stream);
      }

   }

   /**
    * Seeks the stream at the request source to the numeric offset at index 3. The player receives
    * the offset truncated to int, while listeners get the full double: 12.7 gives player.seek(12)
    * and notifyActionSeek(12.7). A missing or non-numeric offset seeks to 0.
    */
   public static void seek(IClient client, RequestFunction function, AMFDataList parameters) {
      IApplicationInstance appInstance = getAppInstance(client);
      MediaStreamMap streamMap = appInstance.getStreams();
      IMediaStream stream = streamMap.getStream(client, function.getSrc());
      int flush = 0;
      double offset = 0.0D;
      if(parameters.size() >= 4) {
         AMFData offsetData = parameters.get(3);
         if(offsetData.getType() == 0) {
            flush = ((Double)offsetData.getValue()).intValue();
            offset = ((Double)offsetData.getValue()).doubleValue();
         }
      }

      if(stream != null) {
         synchronized(stream) {
            // Pending fast-play settings are moved onto the stream before the seek, as in
            // startStreamPlayback.
            stream.setFastPlaySettings(client.getFastPlaySettings());
            client.clearFastPlaySettings();
            IMediaStreamPlay player = stream.getPlayer();
            if(player != null) {
               player.seek(flush);
            }

            // Listeners are notified even when the stream has no player.
            stream.notifyActionSeek(offset);
         }
      }

   }

   /**
    * Pauses or resumes the stream at the request source. A boolean at index 3 gives pauseFlag 1 or
    * 0; otherwise the flag stays -1. A number at index 4 gives the position, truncated to long.
    * Errors are logged and swallowed.
    */
   public static void pause(IClient client, RequestFunction function, AMFDataList parameters) {
      try {
         IApplicationInstance appInstance = getAppInstance(client);
         MediaStreamMap streamMap = appInstance.getStreams();
         IMediaStream stream = streamMap.getStream(client, function.getSrc());
         int pauseFlag = -1;
         if(parameters.size() >= 4) {
            AMFData pauseData = parameters.get(3);
            if(pauseData.getType() == 1) {
               pauseFlag = ((Boolean)pauseData.getValue()).booleanValue()?1:0;
            }
         }

         long position = 0L;
         if(parameters.size() >= 5) {
            AMFData positionData = parameters.get(4);
            if(positionData.getType() == 0) {
               position = ((Double)positionData.getValue()).longValue();
            }
         }

         boolean paused = true;
         if(stream != null) {
            // With flag -1, the paused value reported to listeners follows stream.isPlaying();
            // with 0 or 1, it follows the flag. The player still receives the raw flag, -1
            // included.
            if(pauseFlag == -1) {
               paused = stream.isPlaying()?true:false;
            } else {
               paused = pauseFlag == 1?true:false;
            }

            synchronized(stream) {
               // As in seek, fast-play settings pending on the client move onto the stream before
               // the player acts.
               stream.setFastPlaySettings(client.getFastPlaySettings());
               client.clearFastPlaySettings();
               IMediaStreamPlay player = stream.getPlayer();
               if(player != null) {
                  player.pause(pauseFlag, position);
               }

               stream.notifyActionPause(paused, position);
            }
         }
      } catch (Exception e) {
         getLogger().error(JSON.endsWith("", 103 - 71), e);
      }

   }

   /**
    * Sets the buffer time of the stream at the request source from the number at index 3,
    * truncated to int. A missing or non-numeric value sets 0. A source id of 0 is skipped.
    */
   public static void setBufferTime(IClient client, RequestFunction function, AMFDataList parameters) {
      IApplicationInstance appInstance = getAppInstance(client);
      MediaStreamMap streamMap = appInstance.getStreams();
      int streamId = function.getSrc();
      int bufferTime = 0;
      if(parameters.size() >= 4) {
         AMFData bufferTimeData = parameters.get(3);
         if(bufferTimeData.getType() == 0) {
            bufferTime = ((Double)bufferTimeData.getValue()).intValue();
         }
      }

      if(streamId > 0) {
         IMediaStream stream = streamMap.getStream(client, streamId);
         if(stream != null) {
            synchronized(stream) {
               stream.setBufferTime(bufferTime);
               // The debug entry carries the client id, the stream source and the buffer time.
               WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime + "", null, Base64.startsWith(61 * 29, ""), "", 200, "" + client.getClientId() + "" + stream.getSrc() + Base64.startsWith(7 - -24, "") + bufferTime + "");
            }
         }
      }

   }

   public static void getClientID(IClient client, RequestFunction function, AMFDataList parameters) {
      // The int client id is widened to double for the reply.
      sendResult(client, parameters, (double)client.getClientId());
   }

   public static void getVersion(IClient client, RequestFunction function, AMFDataList parameters) {
      // The reply string is the product name, a space, the release version, a separator and the
      // build number.
      sendResult(client, parameters, MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.startsWith(888 / 160, "") + ReleaseInfo.getBuildNumber());
   }

   /**
    * Applies the packetizer name at index 3 to the stream at the request source, under the
    * stream's monitor. A source of 0 or a missing stream is skipped.
    */
   public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList parameters) {
      String liveStreamPacketizer = getParamString(parameters, 3);
      IApplicationInstance appInstance = getAppInstance(client);
      MediaStreamMap streamMap = appInstance.getStreams();
      int streamId = function.getSrc();
      if(streamId > 0) {
         IMediaStream stream = streamMap.getStream(client, streamId);
         if(stream != null) {
            synchronized(stream) {
               stream.setLiveStreamPacketizer(liveStreamPacketizer);
            }
         }
      }

   }

   /**
    * Same lookup as setLiveStreamPacketizer, passing a packetizer name (index 3) and a server
    * (index 4) to the stream.
    */
   public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList parameters) {
      String liveStreamPacketizer = getParamString(parameters, 3);
      String liveStreamServer = getParamString(parameters, 4);
      IApplicationInstance appInstance = getAppInstance(client);
      MediaStreamMap streamMap = appInstance.getStreams();
      int streamId = function.getSrc();
      if(streamId > 0) {
         IMediaStream stream = streamMap.getStream(client, streamId);
         if(stream != null) {
            synchronized(stream) {
               stream.initLiveStreamRepeating(liveStreamPacketizer, liveStreamServer);
            }
         }
      }

   }

   /**
    * Returns the client's packetizer list as it is.
    */
   public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList parameters) {
      sendResult(client, parameters, client.getLiveStreamPacketizerList());
   }

   /**
    * Stores the stream type on the client. createStream logs it, and getStreamBitrate and
    * getStreamLength use it to pick a stream definition.
    */
   public static void setStreamType(IClient client, RequestFunction function, AMFDataList parameters) {
      String streamType = getParamString(parameters, 3);
      WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.endsWith("", 19 - -54), "", 200, streamType);
      client.setStreamType(streamType);
   }

   public static void getStreamType(IClient client, RequestFunction function, AMFDataList parameters) {
      sendResult(client, parameters, client.getStreamType());
   }

   /**
    * Sets audio reception on the stream at the request source. true is the default value passed to
    * getParamBoolean for index 3.
    */
   public static void receiveAudio(IClient client, RequestFunction function, AMFDataList parameters) {
      IApplicationInstance appInstance = getAppInstance(client);
      MediaStreamMap streamMap = appInstance.getStreams();
      int streamId = function.getSrc();
      boolean receiveAudio = getParamBoolean(parameters, 3, true);
      if(streamId > 0) {
         IMediaStream stream = streamMap.getStream(client, streamId);
         if(stream != null) {
            synchronized(stream) {
               stream.setReceiveAudio(receiveAudio);
            }
         }
      }

   }

   /**
    * Index 3 may be a number or a boolean. Numbers above 0 become the frames-per-second value, and
    * -1, -2 and -3 pass through unchanged with video on; 0 or any other negative number turns
    * video off with -1. Example: 15 gives on/15, -2 gives on/-2 and -7 gives off/-1. A boolean
    * sets on or off with -1, and a missing argument keeps on/-1.
    */
   public static void receiveVideo(IClient client, RequestFunction function, AMFDataList parameters) {
      IApplicationInstance appInstance = getAppInstance(client);
      MediaStreamMap streamMap = appInstance.getStreams();
      int streamId = function.getSrc();
      boolean receiveVideo = true;
      int receiveVideoFPS = -1;
      if(parameters.size() > 3) {
         AMFData receiveVideoData = parameters.get(3);
         if(receiveVideoData.getType() == 0) {
            int bufferTime = ((Double)receiveVideoData.getValue()).intValue();
            if(bufferTime > 0) {
               receiveVideo = true;
               receiveVideoFPS = bufferTime;
            } else if(bufferTime == -1) {
               receiveVideo = true;
               receiveVideoFPS = -1;
            } else if(bufferTime == -2) {
               receiveVideo = true;
               receiveVideoFPS = -2;
            } else if(bufferTime == -3) {
               receiveVideo = true;
               receiveVideoFPS = -3;
            } else {
               receiveVideo = false;
               receiveVideoFPS = -1;
            }
         } else if(receiveVideoData.getType() == 1) {
            receiveVideo = ((Boolean)receiveVideoData.getValue()).booleanValue();
            receiveVideoFPS = -1;
         }
      }

      if(streamId > 0) {
         IMediaStream stream = streamMap.getStream(client, streamId);
         if(stream != null) {
            synchronized(stream) {
               // Both values are applied together under the stream's monitor, so no other call on
               // the stream sees only one of them changed.
               stream.setReceiveVideo(receiveVideo);
               stream.setReceiveVideoFPS(receiveVideoFPS);
            }
         }
      }

   }

   /**
    * Instance method, unlike the others. It estimates a bitrate by opening a media reader for the
    * name at index 3 on a disconnected stream, then dividing the reader's length times 8 by its
    * duration in seconds. It returns 0 when the stream definition's property enables probeExt,
    * when there is no name or reader, or when the duration is 0.
    */
   public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList parameters) {
      double bitrate = 0.0D;
      String streamTypeStr = Base64.startsWith(571 / 141, "");
      // A stream type set on the client replaces the default. The type selects the StreamItem
      // whose properties may set probeExt.
      String st = client.getStreamType();
      if(st != null) {
         streamTypeStr = st;
      }

      IApplicationInstance appInstance = client.getAppInstance();
      boolean probeExt = false;
      StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeStr);
      if(streamDef != null) {
         probeExt = streamDef.getProperties().getPropertyBoolean(JSON.endsWith("", 104 - 27), probeExt);
      }

      String streamName = getParamString(parameters, 3);
      // With probeExt true, no reader is opened at all and 0 is returned.
      if(!probeExt && streamName != null) {
         String ext = MediaStream.BASE_STREAM_EXT;
         String exts = "";
         String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, ext);
         streamName = nameParts[0];
         ext = nameParts[1];
         boolean sq = streamName.indexOf(Base64.startsWith(28 - 35, "")) >= 0;
         int q = streamName.indexOf("");
         if(!sq && q >= 0) {
            exts = streamName.substring(q + 1);
            streamName = streamName.substring(0, q);
         }

         String streamNameAlt = null;
         // The reader is chosen by extension from the virtual host's media readers; a null result
         // means the extension has no reader.
         IMediaReader reader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), ext);
         if(reader != null) {
            MediaStreamMap mediaStreams = appInstance.getStreams();
            // The disconnected stream gets source 0, fresh properties, and start 0, length -1 and
            // mode 1 as its name settings.
            IMediaStream stream = new MediaStreamDisconnected();
            stream.init(mediaStreams, 0, new WMSProperties());
            stream.setName(streamName, streamNameAlt, ext, exts, 0.0D, -1.0D, 1);
            stream.setClient(client);
            // The reader is initialised against the application's stream storage path, with the
            // bare name.
            String rootPath = client.getAppInstance().getStreamStoragePath();
            reader.init(client.getAppInstance(), stream, ext, rootPath, streamName);
            // Example: a reader reporting duration 10000 and length 1000000 gives duration 10.0
            // and a bitrate of 1000000 * 8 / 10.0 = 800000.0. A duration of 0 leaves the bitrate
            // at 0 and avoids dividing by zero.
            double duration = (double)reader.getDuration() / 1000.0D;
            long length = reader.getLength();
            if(duration != 0.0D) {
               bitrate = (double)length * 8.0D / duration;
            }

            // The reader is closed once both values have been read.
            reader.close();
            this.getLogger().debug(Base64.startsWith(15 - -61, "") + duration + JSON.endsWith("", 105 / 35) + length + JSON.endsWith("", 27 * 63) + bitrate);
         } else {
            // No reader for the extension: a warning is logged and 0 is returned.
            this.getLogger().warn(Base64.startsWith(107 - 74, "") + streamName);
         }
      }

      this.getLogger().info(JSON.endsWith("", 61 * 63) + streamName + JSON.endsWith("", 796 / 135) + bitrate);
      sendResult(client, parameters, bitrate);
   }

   /**
    * Returns durations in seconds. A string at index 3 gives a single double, and a mixed array
    * (type 8) gives an AMFDataArray with one duration per entry, in key order. Each name goes
    * through alias resolution and extension splitting, and a name that is refused, has no reader
    * or is skipped because probeExt is set yields 0. Types other than string and mixed array send
    * no result.
    */
   public static void getStreamLength(IClient client, RequestFunction function, AMFDataList parameters) {
      AMFData streamNameOrArray = parameters.get(3);
      if(streamNameOrArray != null) {
         String streamTypeStr = JSON.endsWith("", 49 * 49);
         String st = client.getStreamType();
         if(st != null) {
            streamTypeStr = st;
         }

         IApplicationInstance appInstance = client.getAppInstance();
         boolean probeExt = false;
         StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeStr);
         if(streamDef != null) {
            probeExt = streamDef.getProperties().getPropertyBoolean(JSON.endsWith("", 57 - 1), probeExt);
         }

         // Type 2 is a single name, and type 8 further down is a mixed array of names.
         if(streamNameOrArray.getType() == 2) {
            double duration = 0.0D;
            String streamName = getParamString(parameters, 3);
            String defaultExt = MediaStream.BASE_STREAM_EXT;
            String exts = "";
            if(streamName != null) {
               String oldName = streamName;
               // A refused alias only logs a warning. The duration stays 0 and is still returned.
               streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
               if(streamName == null) {
                  getLogger().warn(Base64.startsWith(45 - 1, "") + oldName + Base64.startsWith(283 / 57, ""));
               }
            }

            if(!probeExt && streamName != null) {
               String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
               String name = nameParts[0];
               String ext = nameParts[1];
               boolean sq = name.indexOf(JSON.endsWith("", 123 + 50)) >= 0;
               int q = name.indexOf("");
               if(!sq && q >= 0) {
                  exts = name.substring(q + 1);
                  name = name.substring(0, q);
               }

               String streamNameAlt = null;
               IMediaReader reader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), ext);
               if(reader != null) {
                  MediaStreamMap mediaStreams = appInstance.getStreams();
                  IMediaStream stream = new MediaStreamDisconnected();
                  stream.init(mediaStreams, 0, new WMSProperties());
                  stream.setName(name, streamNameAlt, ext, exts, 0.0D, -1.0D, 1);
                  stream.setClient(client);
                  String rootPath = client.getAppInstance().getStreamStoragePath();
                  reader.init(client.getAppInstance(), stream, ext, rootPath, name);
                  // The reader's duration is divided by 1000; for example, 95500 gives 95.5.
                  duration = (double)reader.getDuration() / 1000.0D;
                  reader.close();
               }

               getLogger().debug(Base64.startsWith(49 * 49, "") + name + JSON.endsWith("", -16 - -50) + duration);
            }

            sendResult(client, parameters, duration);
         } else if(streamNameOrArray.getType() == 8) {
            // Each duration is wrapped as an AMFDataItem, and the array is sent once after the
            // loop.
            AMFDataArray resultArray = new AMFDataArray();
            AMFDataMixedArray streamNames = (AMFDataMixedArray)parameters.get(3);

            // Iterates by index and reads each value through its key.
            for(int index = 0; index < streamNames.size(); ++index) {
               String streamName = streamNames.getString(streamNames.getKey(index));
               String streamNameAlt = null;
               String ext = MediaStream.BASE_STREAM_EXT;
               String exts = "";
               if(streamName != null) {
                  String oldName = streamName;
                  streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
                  // A refused entry still adds 0.0 to the result, so the output has as many
                  // entries as the input.
                  if(streamName == null) {
                     getLogger().warn(Base64.startsWith(-50 - 29, "") + oldName + JSON.endsWith("", 61 - -21));
                  }
               }

               if(streamName != null) {
                  String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, ext);
                  streamName = nameParts[0];
                  ext = nameParts[1];
               }

               double duration = 0.0D;
               // Unlike the single-name branch, the extension is split before the probeExt check,
               // but it is used only inside this block.
               if(!probeExt && streamName != null) {
                  boolean sq = streamName.indexOf(Base64.startsWith(6 - 48, "")) >= 0;
                  int q = streamName.indexOf("");
                  if(!sq && q >= 0) {
                     exts = streamName.substring(q + 1);
                     streamName = streamName.substring(0, q);
                  }

                  IMediaReader reader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), ext);
                  if(reader != null) {
                     MediaStreamMap mediaStreams = appInstance.getStreams();
                     IMediaStream stream = new MediaStreamDisconnected();
                     stream.init(mediaStreams, 0, new WMSProperties());
                     stream.setName(streamName, streamNameAlt, ext, exts, 0.0D, -1.0D, 1);
                     stream.setClient(client);
                     String rootPath = client.getAppInstance().getStreamStoragePath();
                     reader.init(client.getAppInstance(), null, ext, rootPath, streamName);
                     duration = (double)reader.getDuration() / 1000.0D;
                     reader.close();
                  }
               }

               getLogger().debug(Base64.startsWith(33 * 45, "") + streamName + JSON.endsWith("", -34 - 62) + duration);
               // One duration per input entry, appended in iteration order.
               resultArray.add(new AMFDataItem(duration));
            }

            sendResult(client, parameters, resultArray);
         }
      }
   }

   public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList parameters) {
      // Returns the value that setRepeaterOriginUrl stores on the client from index 3.
      sendResult(client, parameters, client.getRepeaterOriginUrl());
   }

   public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList parameters) {
      client.setRepeaterOriginUrl(getParamString(parameters, 3));
   }

   /**
    * Acknowledges a publish announcement. Given a name at index 3, it strips the extension and
    * queues one status message quoting the name; no stream is created or changed. Without a name,
    * nothing is queued.
    */
   public static void FCPublish(IClient client, RequestFunction function, AMFDataList parameters) {
      String streamName = null;
      if(parameters.size() > 3) {
         streamName = parameters.getString(3);
      }

      ResponseFunction respFunc = null;
      ResponseFunctions respFuncs = client.getRespFunctions();
      double callbackHandle = client.getClientId();
      String ext = MediaStream.BASE_STREAM_EXT;
      String exts = "";
      if(streamName != null) {
         String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, ext);
         streamName = nameParts[0];
         String streamExt = nameParts[1];
         boolean sq = streamName.indexOf(Base64.startsWith(6 - -19, "")) >= 0;
         int q = streamName.indexOf("");
         if(!sq && q >= 0) {
            streamName.substring(q + 1);
            streamName = streamName.substring(0, q);
         }

         // The reply goes through the calling client's own response, not a stream's response
         // object.
         respFunc = new ResponseFunction(client);
         respFunc.createDefaultMessage(JSON.endsWith("", 29 * 61), 0.0D);
         AMFDataObj clientInitMessageObj = new AMFDataObj();
         AMFDataItem resultStatus = new AMFDataItem(Base64.startsWith(578 / 106, ""));
         clientInitMessageObj.put(Base64.startsWith(53 - 11, ""), resultStatus);
         resultStatus = new AMFDataItem(Base64.startsWith(33 - 5, ""));
         clientInitMessageObj.put(Base64.startsWith(530 / 115, ""), resultStatus);
         resultStatus = new AMFDataItem(JSON.endsWith("", -54 - -50) + streamName + "");
         clientInitMessageObj.put(Base64.startsWith(21 * 61, ""), resultStatus);
         resultStatus = new AMFDataItem(callbackHandle);
         clientInitMessageObj.put(Base64.startsWith(9 * 17, ""), resultStatus);
         respFunc.addBody(clientInitMessageObj);
      }

      // respFunc stays null when no name was given, so nothing is queued.
      if(respFunc != null) {
         respFuncs.add(respFunc);
      }

   }

   /**
    * Same command spelled with different capitalisation; both spellings end in FCUnpublish.
    */
   public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList parameters) {
      FCUnpublish(client, function, parameters);
   }

   /**
    * Counterpart of FCPublish: it queues one status quoting the bare name and changes no stream.
    */
   public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList parameters) {
      String streamName = null;
      if(parameters.size() > 3) {
         streamName = parameters.getString(3);
      }

      ResponseFunction respFunc = null;
      ResponseFunctions respFuncs = client.getRespFunctions();
      double callbackHandle = client.getClientId();
      String ext = MediaStream.BASE_STREAM_EXT;
      String exts = "";
      if(streamName != null) {
         String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, ext);
         streamName = nameParts[0];
         String streamExt = nameParts[1];
         boolean sq = streamName.indexOf(JSON.endsWith("", -54 - 44)) >= 0;
         int q = streamName.indexOf("");
         if(!sq && q >= 0) {
            streamName.substring(q + 1);
            streamName = streamName.substring(0, q);
         }

         respFunc = new ResponseFunction(client);
         respFunc.createDefaultMessage(JSON.endsWith("", -35 - 23), 0.0D);
         AMFDataObj clientInitMessageObj = new AMFDataObj();
         AMFDataItem resultStatus = new AMFDataItem(Base64.startsWith(33 * 9, ""));
         clientInitMessageObj.put(JSON.endsWith("", 80 + 46), resultStatus);
         resultStatus = new AMFDataItem(Base64.startsWith(708 / 116, ""));
         clientInitMessageObj.put(JSON.endsWith("", 19 * 55), resultStatus);
         resultStatus = new AMFDataItem(JSON.endsWith("", 49 * 37) + streamName + "");
         clientInitMessageObj.put(JSON.endsWith("", 11 * 17), resultStatus);
         resultStatus = new AMFDataItem(callbackHandle);
         clientInitMessageObj.put(JSON.endsWith("", -63 - -54), resultStatus);
         respFunc.addBody(clientInitMessageObj);
      }

      if(respFunc != null) {
         respFuncs.add(respFunc);
      }

   }

   /**
    * Same argument handling as pause, but it does not move fast-play settings. It calls the
    * player's pauseRaw and the stream's notifyActionPauseRaw instead.
    */
   public static void pauseRaw(IClient client, RequestFunction function, AMFDataList parameters) {
      try {
         IApplicationInstance appInstance = getAppInstance(client);
         MediaStreamMap streamMap = appInstance.getStreams();
         IMediaStream stream = streamMap.getStream(client, function.getSrc());
         int pauseFlag = -1;
         if(parameters.size() >= 4) {
            AMFData pauseData = parameters.get(3);
            if(pauseData.getType() == 1) {
               pauseFlag = ((Boolean)pauseData.getValue()).booleanValue()?1:0;
            }
         }

         long position = 0L;
         if(parameters.size() >= 5) {
            AMFData positionData = parameters.get(4);
            if(positionData.getType() == 0) {
               position = ((Double)positionData.getValue()).longValue();
            }
         }

         boolean paused = true;
         if(stream != null) {
            // As in pause, -1 reports the playing state, while 0 or 1 report the flag itself.
            if(pauseFlag == -1) {
               paused = stream.isPlaying()?true:false;
            } else {
               paused = pauseFlag == 1?true:false;
            }

            synchronized(stream) {
               IMediaStreamPlay player = stream.getPlayer();
               if(player != null) {
                  player.pauseRaw(pauseFlag, position);
               }

               stream.notifyActionPauseRaw(paused, position);
            }
         }
      } catch (Exception e) {
         getLogger().error(JSON.endsWith("", 15 - -27), e);
      }

   }

   /**
    * A null referrer is returned as an empty string, so the reply always holds a string item.
    */
   public static void getReferrer(IClient client, RequestFunction function, AMFDataList parameters) {
      String referrer = client.getReferrer();
      if(referrer == null) {
         referrer = "";
      }

      sendResult(client, parameters, new AMFDataItem(referrer));
   }

   /**
    * Same handling as getReferrer: a null page URL is returned as an empty string.
    */
   public static void getPageUrl(IClient client, RequestFunction function, AMFDataList parameters) {
      String pageURL = client.getPageUrl();
      if(pageURL == null) {
         pageURL = "";
      }

      sendResult(client, parameters, new AMFDataItem(pageURL));
   }

   /**
    * Subscribes the client to the name at index 3, optionally with a media name at index 4, after
    * alias resolution. At most one response is queued: a failure status when the alias is refused,
    * or a success status after client.fcSubscribe.
    */
   public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList parameters) {
      String streamName = null;
      if(parameters.size() > 3) {
         streamName = parameters.getString(3);
      }

      ResponseFunction respFunc = null;
      ResponseFunctions respFuncs = client.getRespFunctions();
      double callbackHandle = client.getClientId();
      IApplicationInstance app = client.getAppInstance();
      String ext = MediaStream.BASE_STREAM_EXT;
      String exts = "";
      if(streamName != null) {
         String oldName = streamName;
         streamName = ((ApplicationInstance)app).internalResolvePlayAlias(streamName, client);
         // A refusal builds the failure reply and logs a warning. streamName is then null, so the
         // subscribe block below is skipped and this reply is the one queued.
         if(streamName == null) {
            respFunc = new ResponseFunction(client);
            respFunc.createDefaultMessage(JSON.endsWith("", -38 - -10), 0.0D);
            AMFDataObj failStatus = new AMFDataObj();
            AMFDataItem status = new AMFDataItem(Base64.startsWith(25 * 3, ""));
            failStatus.put(Base64.startsWith(45 * 47, ""), status);
            status = new AMFDataItem(JSON.endsWith("", -54 - 46));
            failStatus.put(JSON.endsWith("", 7 * 27), status);
            status = new AMFDataItem(Base64.startsWith(518 / 94, "") + oldName + "");
            failStatus.put(Base64.startsWith(31 - 50, ""), status);
            status = new AMFDataItem(callbackHandle);
            failStatus.put(JSON.endsWith("", 6 - -20), status);
            respFunc.addBody(failStatus);
            getLogger().warn(Base64.startsWith(609 / 88, "") + oldName + Base64.startsWith(589 / 101, ""));
         }
      }

      if(streamName != null) {
         String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, ext);
         streamName = nameParts[0];
         String streamExt = nameParts[1];
         boolean seqOpt = streamName.indexOf(Base64.startsWith(79 + 41, "")) >= 0;
         int q = streamName.indexOf("");
         if(!seqOpt && q >= 0) {
            streamName.substring(q + 1);
            streamName = streamName.substring(0, q);
         }

         String mediaName = null;
         // The media name is optional and is read only when index 4 exists.
         if(parameters.size() > 4) {
            mediaName = parameters.getString(4);
         }

         // The two-argument form is used only when a media name was given.
         if(streamName != null && mediaName != null) {
            client.fcSubscribe(streamName, mediaName);
         } else if(streamName != null) {
            client.fcSubscribe(streamName);
         }

         // The success status replaces any earlier respFunc and quotes the bare name.
         respFunc = new ResponseFunction(client);
         respFunc.createDefaultMessage(Base64.startsWith(419 / 91, ""), 0.0D);
         AMFDataObj status1 = new AMFDataObj();
         AMFDataItem level = new AMFDataItem(JSON.endsWith("", 51 * 45));
         status1.put(Base64.startsWith(232 / 74, ""), level);
         level = new AMFDataItem(Base64.startsWith(12 + 9, ""));
         status1.put(JSON.endsWith("", -3 - 27), level);
         level = new AMFDataItem(JSON.endsWith("", 35 * 15) + streamName + "");
         status1.put(Base64.startsWith(55 * 13, ""), level);
         level = new AMFDataItem(callbackHandle);
         status1.put(JSON.endsWith("", 785 / 130), level);
         respFunc.addBody(status1);
      }

      if(respFunc != null) {
         respFuncs.add(respFunc);
      }

   }

   /**
    * Same command spelled with different capitalisation; it delegates to FCUnSubscribe.
    */
   public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList parameters) {
      FCUnSubscribe(client, function, parameters);
   }

   /**
    * Resolves the alias for the name at index 3, unsubscribes the client from the bare name and
    * queues one status. A refused alias only logs a warning and queues nothing, unlike
    * FCSubscribe.
    */
   public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList parameters) {
      String streamName = null;
      if(parameters.size() > 3) {
         streamName = parameters.getString(3);
      }

      ResponseFunction respFunc = null;
      ResponseFunctions respFuncs = client.getRespFunctions();
      double callbackHandle = client.getClientId();
      IApplicationInstance app = client.getAppInstance();
      String ext = MediaStream.BASE_STREAM_EXT;
      String exts = "";
      if(streamName != null) {
         String oldName = streamName;
         streamName = ((ApplicationInstance)app).internalResolvePlayAlias(streamName, client);
         if(streamName == null) {
            getLogger().warn(JSON.endsWith("", 124 + 11) + oldName + JSON.endsWith("", 98 + 93));
         }
      }

      if(streamName != null) {
         String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, ext);
         streamName = nameParts[0];
         String streamExt = nameParts[1];
         boolean seqOpt = streamName.indexOf(Base64.startsWith(23 * 55, "")) >= 0;
         int q = streamName.indexOf("");
         if(!seqOpt && q >= 0) {
            streamName.substring(q + 1);
            streamName = streamName.substring(0, q);
         }

         // The unsubscribe happens before the reply is built, so the status is queued only after
         // the client call returns.
         client.fcUnSubscribe(streamName);
         respFunc = new ResponseFunction(client);
         respFunc.createDefaultMessage(JSON.endsWith("", 53 - -54), 0.0D);
         AMFDataObj status = new AMFDataObj();
         AMFDataItem level = new AMFDataItem(Base64.startsWith(15 - 19, ""));
         status.put(Base64.startsWith(-77 + 102, ""), level);
         level = new AMFDataItem(Base64.startsWith(1385 / 238, ""));
         status.put(Base64.startsWith(-7 - 23, ""), level);
         level = new AMFDataItem(Base64.startsWith(46 - -62, "") + streamName + "");
         status.put(Base64.startsWith(213 / 61, ""), level);
         level = new AMFDataItem(callbackHandle);
         status.put(JSON.endsWith("", 9 - -58), level);
         respFunc.addBody(status);
      }

      if(respFunc != null) {
         respFuncs.add(respFunc);
      }

   }

   public static void startTransmit(IClient client, RequestFunction function, AMFDataList parameters) {
   }

   public static void stopTransmit(IClient client, RequestFunction function, AMFDataList parameters) {
   }
}
