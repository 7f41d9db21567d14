package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.Map;

public class Publisher
{
	private String fileExtension = MediaStream.BASE_STREAM_EXT;
	private IMediaStream stream = null;
	private String streamType = JSON.endsWith("", 55*9);
	private IApplicationInstance appInstance = null;
	private Object lock = new Object();
	private long maxTimecode = 0;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean publishDataEvents = true;
	
	public static Publisher createInstance(IVHost vhost, String applicationName)
	{
		return createInstance(vhost, applicationName, Base64.startsWith(83+54, ""));
	}

	public static Publisher createInstance(IVHost vhost, String applicationName, String appInstanceName)
	{
		Publisher instance = null;
		
		IApplication app = null;
		IApplicationInstance appInstance = null;
		
		WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
		readWriteLock.writeLock().lock();
		try
		{
		    app = vhost.getApplication(applicationName);
	        if (app != null)
	            appInstance = app.getAppInstance(appInstanceName);
	        else
	        {
	        	WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", -42-17)+applicationName+Base64.startsWith(48-(-24), ""));
	        }
	
			if (appInstance != null)
			{
				instance = new Publisher();
				instance.appInstance = appInstance;
				appInstance.addPublisher(instance);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 50-(-4)), e);
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
		
		return instance;
	}

	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher instance = null;
		
		if (appInstance == null)
			return null;
		
		WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		readWriteLock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				instance = new Publisher();
				instance.appInstance = appInstance;
				appInstance.addPublisher(instance);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", -17-39), e);
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
		
		return instance;
	}

	private Publisher()
	{
	}

	public IMediaStream getStream()
	{
			IMediaStream ret = null;
	        synchronized(lock)
	        {
	            ret = stream;
	        }
	
	        return ret;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void publish(String streamName)
	{
		publish(streamName, Base64.startsWith(679/207, ""));
	}
	
	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	 private void resetStreamTimecodes() {
		 if (stream instanceof IMediaStreamTimecodeControl) {
			 WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.startsWith(63*41, ""));

			 IMediaStreamTimecodeControl tcControl = (IMediaStreamTimecodeControl)stream;
			 tcControl.resetTimecodes();
		 }
	 }
	public void unpublish()
	{
		publish(null, null);
	}
	
	public void createStream()
	{

		MediaStreamMap streamMap = appInstance.getStreams();
		if (stream == null)
		{
			int configStreamIndex = streamMap.getNextStreamIndex();
			stream = streamMap.getStreamClientless(configStreamIndex, streamType);
			stream.setMergeOnMetadata(false);
			stream.setPublisherStream(true);
			WMSLoggerFactory.getLogger(null).info(null, stream, JSON.endsWith("", 17*53), "", 200, null);
		}
		
	}
	
	/**
	 * Starts publishing or unpublishes the stream
	 * 
	 * @param streamName The streamname to publish or null to unpublish
	 * @param options The publish options that select recording or appending
	 */
	public void publish(String streamName, String options)
	{
		synchronized(lock)
		{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.endsWith("", 52+103));
			return;
		}
		
		MediaStreamMap streamMap = appInstance.getStreams();
			
			createStream();

		if (streamName == null)
		{
			stream.close();
			streamMap.notifyPlayUnpublish(stream);
			stream.publish();
			stream.stopPublishing();
			streamMap.clearStreamName(stream.getName(), stream);
			if (stream.isRecord())
			{
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.endsWith("", 581/123), "", 200, stream.getName());
			}
			WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.startsWith(1126/169, ""), "", 200, stream.getName());
			stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
			
			// Clear TC if needed
			resetStreamTimecodes();
		}
		else
		{
			String queryStr = "";

			String strAr[] = ModuleUtils.decodeStreamExtension(streamName, fileExtension);
			streamName = strAr[0];
			fileExtension = strAr[1];
			
			int markerIndex = streamName.indexOf(JSON.endsWith("", 51-(-58)));
			boolean hasMarker = (markerIndex >= 0);			
			int queueIndex = streamName.indexOf("");

			if (!hasMarker && queueIndex >= 0)
			{
				queryStr = streamName.substring(queueIndex + 1);
				streamName = streamName.substring(0, queueIndex);
			}
			
			boolean record = false;
			boolean append = stream.isAppend();
			String streamKey = streamName;

			if (options != null)
			{
				if (options.compareToIgnoreCase(Base64.startsWith(16-(-12), "")) == 0 || options.compareToIgnoreCase(Base64.startsWith(70+91, "")) == 0)
				{
					record = true;
				}
				if (options.compareToIgnoreCase(Base64.startsWith(-63-23, "")) == 0)
				{
					append = true;
				}
			}
			
			if (streamMap.getStream(streamKey) != null)
				WMSLoggerFactory.getLogger(Publisher.class).warn(JSON.endsWith("", 32-15)+streamName);
			
			stream.setOpen(true);
			stream.setPlay(false);
			stream.setRecord(record);
			stream.setAppend(append);
			stream.setName(streamName);
			stream.setExt(fileExtension);
			stream.setQueryStr(queryStr);
			stream.startPublishing();
			streamMap.notifyPlayPublish(stream);
			stream.notifyActionPublish(streamName, record, append);
			WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.startsWith(58+75, ""), "", 200, streamName);
			if (record)
			{
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.startsWith(23-(-36), ""), "", 200, streamName);
			}
		}
		}
	}

	/**
	 * Adds video data to the active stream
	 * 
	 * @param videoBuffer The data to send
	 * @param ts The timestamp in milliseconds
	 */	
	public void addVideoData(byte[] videoBuffer, long ts)
	{
		addVideoData(videoBuffer, 0, videoBuffer.length, ts);
	}

	/**
	 * Adds video data to the active stream
	 * 
	 * @param videoBuffer The data to send
	 * @param size The number of bytes to send starting with the beginning of the buffer
	 * @param ts The timestamp in milliseconds
	 */
	public void addVideoData(byte[] videoBuffer, int size, long ts)
	{
		addVideoData(videoBuffer, 0, size, ts);
	}

	/**
	 * Adds video data to the active stream
	 * 
	 * @param videoBuffer The data to send
	 * @param offset The offset of the buffer to start
	 * @param size The number of bytes to send starting with the beginning of the buffer
	 * @param ts The timestamp in milliseconds
	 */
	public void addVideoData(byte[] videoBuffer, int offset, int size, long ts)
	{
		addVideoData(videoBuffer, offset, size, ts, null);
	}

	/**
	 * Adds video data to the active stream
	 * 
	 * @param videoBuffer The data to send
	 * @param offset The offset of the buffer to start
	 * @param size The number of bytes to send starting with the beginning of the buffer
	 * @param ts The timestamp in milliseconds
	 * @param extraData Any extra data that need to be associated to the video packet
	 */
	public void addVideoData(byte[] videoBuffer, int offset, int size, long ts, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.endsWith("", 14-(-50)));
			return;
		}
		
		synchronized(lock)
		{
			stream.setVideoTC(ts, true);
			stream.setVideoSize(size);
			if (extraData != null)
				stream.addVideoExtraData(extraData);
			stream.startVideoPacket();
			stream.addVideoData(videoBuffer, offset, size);
			stream.incrementMediaInBytes(size);
	
			maxTimecode = Math.max(maxTimecode, ts);
			lastVideoTimecode = ts;
		}
	}	

	/**
	 * Notifies the stream of the start of the new video data
	 * 
	 * @param size The size of the video data
	 * @param ts The timestamp in milliseconds
	 */
	public void startVideoData(int size, long ts)
	{
		startVideoData(size, ts, null);
	}

	/**
	 * Notifies the stream of the start of the new video data
	 * 
	 * @param size The size of the video data
	 * @param ts The timestamp in milliseconds
	 * @param extraData Any extra data that need to be associated to the video packet
	 */
	public void startVideoData(int size, long ts, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.endsWith("", 232/39));
			return;
		}		

		synchronized(lock)
		{
			stream.setVideoTC(ts, true);
			stream.setVideoSize(size);
			if (extraData != null)
				stream.addVideoExtraData(extraData);
			stream.startVideoPacket();
	
			maxTimecode = Math.max(maxTimecode, ts);
			lastVideoTimecode = ts;
		}
	}	

	/**
	 * Adds video data to the active stream that is meant to continue the previous published video chunk
	 * 
	 * @param videoBuffer The data to send
	 * @param offset The offset of the buffer to start
	 * @param size The number of bytes to send starting with the beginning of the buffer
	 */
	public void addVideoDataInc(byte[] videoBuffer, int offset, int size)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.startsWith(7+48, ""));
			return;
		}		
		
		synchronized(lock)
		{
			stream.addVideoData(videoBuffer, offset, size);
			stream.incrementMediaInBytes(size);
		}
	}
	
	/**
	 * Notifies the stream of the start of the new audio data
	 * 
	 * @param size The size of the audio data
	 * @param ts The timestamp in milliseconds
	 */
	public void startAudioData(int size, long ts)
	{
		startAudioData(size, ts, null);
	}

	/**
	 * Notifies the stream of the start of the new audio data
	 * 
	 * @param size The size of the audio data
	 * @param ts The timestamp in milliseconds
	 * @param extraData Any extra data that need to be associated to the audio packet
	 */
	public void startAudioData(int size, long ts, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.startsWith(722/139, ""));
			return;
		}		

		synchronized(lock)
		{
			stream.setAudioTC(ts, true);
			stream.setAudioSize(size);
			if (extraData != null)
				stream.addAudioExtraData(extraData);
			stream.startAudioPacket();
	
			maxTimecode = Math.max(maxTimecode, ts);
			lastAudioTimecode = ts;
		}
	}

	/**
	 * Adds audio data to the active stream that is meant to continue the previous published audio chunk
	 * 
	 * @param audioBuffer The data to send
	 * @param offset The offset of the buffer to start
	 * @param size The number of bytes to send starting with the beginning of the buffer
	 */
	public void addAudioDataInc(byte[] audioBuffer, int offset, int size)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.startsWith(718/140, ""));
			return;
		}		

		synchronized(lock)
		{
			stream.addAudioData(audioBuffer, offset, size);
			stream.incrementMediaInBytes(size);
		}
	}

	/**
	 * Adds audio data to the active stream
	 * 
	 * @param audioBuffer The data to send
	 * @param ts The timestamp in milliseconds
	 */
	public void addAudioData(byte[] audioBuffer, long ts)
	{
		addAudioData(audioBuffer, 0, audioBuffer.length, ts);
	}

	/**
	 * Adds audio data to the active stream
	 * 
	 * @param audioBuffer The data to send
	 * @param size The number of bytes to send starting with the beginning of the buffer
	 * @param ts The timestamp in milliseconds
	 */
	public void addAudioData(byte[] audioBuffer, int size, long ts)
	{
		addAudioData(audioBuffer, 0, size, ts);
	}

	/**
	 * Adds audio data to the active stream
	 * 
	 * @param audioBuffer The data to send
	 * @param offset The offset of the buffer to start
	 * @param size The number of bytes to send starting with the beginning of the buffer
	 * @param ts The timestamp in milliseconds
	 */
	public void addAudioData(byte[] audioBuffer, int offset, int size, long ts)
	{
		addAudioData(audioBuffer, offset, size, ts, null);
	}

	/**
	 * Adds audio data to the active stream
	 * 
	 * @param audioBuffer The data to send
	 * @param offset The offset of the buffer to start
	 * @param size The number of bytes to send starting with the beginning of the buffer
	 * @param ts The timestamp in milliseconds
	 * @param extraData Any extra data that need to be associated to the audio packet
	 */
	public void addAudioData(byte[] audioBuffer, int offset, int size, long ts, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.startsWith(665/183, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.setAudioTC(ts, true);
			stream.setAudioSize(size);
			if (extraData != null)
				stream.addAudioExtraData(extraData);
			stream.startAudioPacket();
			stream.addAudioData(audioBuffer, offset, size);
			stream.incrementMediaInBytes(size);
	
			maxTimecode = Math.max(maxTimecode, ts);
			lastAudioTimecode = ts;
		}
	}	

	/**
	 * Adds data data to the active stream
	 * 
	 * @param dataBuffer The data to send
	 * @param ts The timestamp in milliseconds
	 */
	public void addDataData(byte[] dataBuffer, long ts)
	{
		addDataData(dataBuffer, 0, dataBuffer.length, ts);
	}

	/**
	 * Adds data data to the active stream
	 * 
	 * @param dataBuffer The data to send
	 * @param size The number of bytes to send starting with the beginning of the buffer
	 * @param ts The timestamp in milliseconds
	 */
	public void addDataData(byte[] dataBuffer, int size, long ts)
	{
		addDataData(dataBuffer, 0, size, ts);
	}

	private int dataBufferPos = 0;
	private int dataType = 18;
	private long dataTimecode = 0;
	private byte[] dataBuffer = null;

	private void sendData(int type, long ts, byte[] dataBuffer, int offset, int count)
	{
		try
		{
			MediaStream ms = (MediaStream) stream;
			ms.sendDataToCallback(type,ts, dataBuffer, offset, count);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.startsWith(80+11, ""), e);
		}
	}
	
	/**
	 * Adds data data to the active stream
	 * 
	 * @param dataBuffer The data to send
	 * @param offset The offset of the buffer to start
	 * @param size The number of bytes to send starting with the beginning of the buffer
	 * @param ts The timestamp in milliseconds
	 */
	public void addDataData(byte[] dataBuffer, int offset, int size, long ts)
	{
		addDataData(dataBuffer, offset, size, ts, null);
	}

	/**
	 * Adds data data to the active stream
	 * 
	 * @param dataBuffer The data to send
	 * @param offset The offset of the buffer to start
	 * @param size The number of bytes to send starting with the beginning of the buffer
	 * @param ts The timestamp in milliseconds
	 * @param extraData Any extra data that need to be associated to the data packet
	 */
	public void addDataData(byte[] dataBuffer, int offset, int size, long ts, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.endsWith("", -43-(-4)));
			return;
		}

		int rtmpType = 18;
		synchronized(lock)
		{
			stream.setDataType(rtmpType);
			stream.setDataTC(ts, true);
			stream.setDataSize(size);
			if (extraData != null)
				stream.addDataExtraData(extraData);
			stream.startDataPacket();
			stream.addDataData(dataBuffer, offset, size);
			stream.incrementMediaInBytes(size);

			maxTimecode = Math.max(maxTimecode, ts);
			lastDataTimecode = ts;
		}

		if (publishDataEvents)
			sendData(rtmpType,ts, dataBuffer, offset, size);
		
	}	

	/**
	 * Notifies the stream of the start of the new data data
	 * 
	 * @param size The size of the data data
	 * @param ts The timestamp in milliseconds
	 */
	public void startDataData(int size, long ts)
	{
		startDataData(size, ts, null);
	}

	/**
	 * Notifies the stream of the start of the new data data
	 * 
	 * @param size The size of the data data
	 * @param ts The timestamp in milliseconds
	 * @param extraData Any extra data that need to be associated to the data packet
	 */
	public void startDataData(int size, long ts, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.startsWith(-62-(-2), ""));
			return;
		}		

		int rtmpType = 18;

		synchronized(lock)
		{
			stream.setDataType(rtmpType);
			stream.setDataTC(ts, true);
			stream.setDataSize(size);
			if (extraData != null)
				stream.addDataExtraData(extraData);
			stream.startDataPacket();
	
			maxTimecode = Math.max(maxTimecode, ts);
			lastDataTimecode = ts;
		}
		
		if (publishDataEvents)
		{
			dataBufferPos = 0;
			dataType = rtmpType;
			dataTimecode = ts;
			dataBuffer = new byte[size];
		}
	}	

	/**
	 * Adds data data to the active stream that is meant to continue the previous published data chunk
	 * 
	 * @param dataBuffer The data to send
	 * @param offset The offset of the buffer to start
	 * @param size The number of bytes to send starting with the beginning of the buffer
	 */
	public void addDataDataInc(byte[] dataBuffer, int offset, int size)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.startsWith(108-50, ""));
			return;
		}		

		synchronized(lock)
		{
			stream.addDataData(dataBuffer, offset, size);
			stream.incrementMediaInBytes(size);
		}
		
		if (publishDataEvents)
		{
			if (this.dataBuffer != null && (dataBufferPos + size) <= this.dataBuffer.length)
			{
				System.arraycopy(dataBuffer, offset, this.dataBuffer, dataBufferPos, size);
				dataBufferPos += size;
				
				if (dataBufferPos >= this.dataBuffer.length)
				{
					sendData(dataType,dataTimecode, this.dataBuffer,0,this.dataBuffer.length);
					dataBufferPos = 0;
					this.dataBuffer = null;
				}
			}
		}
	}

	/**
	 * Forces the flush of any buffered data
	 */
	public void flush()
	{
		synchronized(lock)
		{
			if (stream != null)
				stream.flush();
		}
	}

	/**
	 * Closes this class and frees any resources associated with it
	 */
	public void close()
	{
		synchronized(lock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
					appInstance.getStreams().removeStream(stream.getSrc());
				stream = null;
			}
		}
	
		WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		readWriteLock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.startsWith(895/213, ""), e);
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}
	
	public long getMaxTimecode()
	{
		synchronized(lock)
		{
			return maxTimecode;
		}
	}
	
	public long getLastAudioTimecode()
	{
		synchronized(lock)
		{
			return lastAudioTimecode;
		}
	}
	
	public long getLastVideoTimecode()
	{
		synchronized(lock)
		{
			return lastVideoTimecode;
		}
	}

	public long getLastDataTimecode()
	{
		synchronized(lock)
		{
			return lastDataTimecode;
		}
	}
	
	public boolean isPublishDataEvents() {
		return publishDataEvents;
	}

	public void setPublishDataEvents(boolean publishDataEvents) {
		this.publishDataEvents = publishDataEvents;
	}
}
