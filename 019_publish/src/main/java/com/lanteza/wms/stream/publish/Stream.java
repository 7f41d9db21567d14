package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream implements Runnable
{
	private boolean switchLog = true;
	private Publisher publisher = null;
	private IPublishingProvider provider = null;
	private String streamName = null;
	private boolean closed = false;

	private Thread thread = null;
	private boolean threadRunning = false;
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private PlaylistItem currentItem = null;
	private PlaylistItem nextItem = null;
	private boolean repeat = true;
	private int pollingInterval = 75;
	private Object lock = new Object();
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();

	private boolean playlistReset = true;
	private boolean sendOnMetadata = false;
	private boolean timesInMilliseconds = false;
	private long startOnPreviousBufferTime = 4100;
	private boolean startOnPreviousKeyFrame = false;
	private int timeOffsetBetweenItems = 0;
	private boolean moveToNextIfLiveStreamMissing = true;
	private boolean unpublishOnEnd = false;
	private double vodSpeed = 1.0;
	private long lastRepeatTime = -1;

	public static Stream createInstance(IVHost vhost, String appName, String streamName)
	{
		return createInstance(vhost, appName, Base64.startsWith(9, ""), streamName);
	}

	public static Stream createInstance(IVHost vhost, String appName, String appInstance, String streamName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(vhost, appName, appInstance);
		if (publisher != null)
		{
			stream = new Stream();
			stream.initialize(publisher, streamName);
		}
		return stream;
	}

	public Object getLock()
	{
		return lock;
	}

	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher != null)
		{
			stream = new Stream();
			stream.initialize(publisher, streamName);
		}
		return stream;
	}

	private final void initialize(Publisher publisher, String streamName)
	{
		pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(Base64.startsWith(6, ""), pollingInterval);

		this.streamName = streamName;
		this.publisher = publisher;
		this.publisher.publish(this.streamName);
	}

	public void run()
	{
		try
		{
			while (true)
			{
				PlaylistItem oldItem = null;
				PlaylistItem newItem = null;
				boolean isDonePlaylist = false;

				synchronized (lock)
				{
					if (nextItem != null)
					{
						newItem = nextItem;
						oldItem = currentItem;
						currentItem = newItem;
						nextItem = null;
					}
					else if (currentItem == null)
					{
						if (playlist.size() > 0)
						{
							if (playlistReset || repeat)
							{
								newItem = playlist.get(0);
								oldItem = currentItem;
								currentItem = newItem;
							}
							else
							{
								isDonePlaylist = true;
							}
						}
						else
						{
							isDonePlaylist = true;
						}
					}
				}

				if (oldItem != null)
					notifyStop(oldItem);

				if (closed)
					break;

				if (isDonePlaylist)
				{
					Thread.sleep(pollingInterval);
					continue;
				}

				if (newItem != null)
				{
					startItem(newItem);
				}

				playlistReset = false;

				IPublishingProvider provider = null;
				Publisher publisher = null;

				synchronized (lock)
				{
					if (closed)
						break;
					provider = this.provider;
					publisher = this.publisher;
				}

				if (publisher != null && provider != null)
				{
					boolean repeatPlay = provider.play(publisher);
					((MediaStream)publisher.getStream()).processSendDirectMessages();

					if (!repeatPlay)
					{
						newItem = null;
						oldItem = null;

						synchronized (lock)
						{
							if (currentItem != null)
							{
								long sleepTime = 0L;
								long time = System.currentTimeMillis();
								int index = currentItem.getIndex() + 1;
								if (index >= playlist.size())
								{
									if (playlist.size() > 0 && repeat)
									{
										// avoid spinning when the whole playlist ends immediately
										if (lastRepeatTime >= 0 && (time - lastRepeatTime) < pollingInterval)
											sleepTime = pollingInterval;
										lastRepeatTime = time;

										newItem = playlist.get(0);
										oldItem = currentItem;
										currentItem = newItem;
									}
									else
									{
										oldItem = currentItem;
										currentItem = null;
										if (unpublishOnEnd)
											closed = true;
									}
								}
								else
								{
									newItem = playlist.get(index);
									oldItem = currentItem;
									currentItem = newItem;
								}
								if(sleepTime>0)
									Thread.sleep(sleepTime);
							}
						}
						if (oldItem != null)
							notifyStop(oldItem);

						if (newItem != null)
						{
							startItem(newItem);
						}
					}
					else
					{
						Thread.sleep(pollingInterval);
					}
				}
				else
				{
					Thread.sleep(pollingInterval);
				}
			}
		}
		catch (InterruptedException e)
		{
			closed = true;
		}

		IPublishingProvider provider = null;
		Publisher publisher = null;

		synchronized (lock)
		{
			provider = this.provider;
			publisher = this.publisher;
			playlist.clear();
			this.provider = null;
			this.publisher = null;
			playlist = null;
			threadRunning = false;
		}

		if (provider != null)
		{
			provider.close();
		}

		if (publisher != null)
		{
			publisher.unpublish();
			publisher.close();
		}
	}

	public List<PlaylistItem> getPlaylist()
	{
		List<PlaylistItem> ret = new ArrayList<PlaylistItem>();

		synchronized (lock)
		{
			ret.addAll(playlist);
		}

		return ret;
	}

	public PlaylistItem getCurrentItem()
	{
		synchronized (lock)
		{
			return currentItem;
		}
	}

	/**
	 * This method is used to play a live stream or a file.
	 * @param name The name of the stream or file to play
	 * @param start -2 or less for a live stream, -1 or 0 to play a file without seeking, or >0 to start playing a file from a specified start time in seconds or milliseconds (see setTimesInMilliseconds)
	 * @param length Specify zero or a value less than zero to play until the end of the stream or file, or a value greater than zero to play only that many seconds or milliseconds (see setTimesInMilliseconds)
	 * @param clearPlaylist Boolean flag that indicates whether or not to clear the current playlist before adding the new item and starting playback.
	 * @return boolean true if successful, false if thread is closed 
	 */
	public boolean play(String name, int start, int length, boolean clearPlaylist)
	{
		boolean ret = true;
		boolean startThread = false;
		PlaylistItem oldItem = null;

		synchronized (lock)
		{
			if (closed)
				return false;

			if (clearPlaylist)
			{
				playlist.clear();
				oldItem = currentItem;
				currentItem = null;
				playlistReset = true;
			}

			int index = playlist.size();
			playlist.add(new PlaylistItem(name, start, length, index));

			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				startThread = true;
			}
		}

		if (oldItem != null)
			notifyStop(oldItem);

		if (startThread)
			thread.start();

		return ret;
	}

	/**
	 * This method is used to add a live stream or a file to the playlist at the given location.
	 * @param index The location in the playlist to add this item
	 * @param name The name of the stream or file to play
	 * @param start -2 or less for a live stream, -1 or 0 to play a file without seeking, or >0 to start playing a file from a specified start time in seconds or milliseconds (see setTimesInMilliseconds)
	 * @param length Specify zero or a value less than zero to play until the end of the stream or file, or a value greater than zero to play only that many seconds or milliseconds (see setTimesInMilliseconds)
	 * @return boolean true if successful, false if thread is closed 
	 */
	public boolean addToPlaylist(int index, String name, int start, int length)
	{
		boolean ret = true;
		boolean startThread = false;

		synchronized (lock)
		{
			if (closed)
				return false;

			if (index < 0)
				index = 0;
			else if (index > playlist.size())
				index = playlist.size();

			playlist.add(index, new PlaylistItem(name, start, length, index));

			int nsize = playlist.size();
			for (int i = index; i < nsize; i++)
				playlist.get(i).setIndex(i);

			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				startThread = true;
			}
		}

		if (startThread)
			thread.start();

		return ret;
	}

	/**
	 * This method is used to add a live stream or a file to the playlist behind an existing item.
	 * @param nameOfNodeToAddBehind The name of the playlist item you wish to add the item behind
	 * @param name The name of the stream or file to play
	 * @param start -2 or less for a live stream, -1 or 0 to play a file without seeking, or >0 to start playing a file from a specified start time in seconds or milliseconds (see setTimesInMilliseconds)
	 * @param length Specify zero or a value less than zero to play until the end of the stream or file, or a value greater than zero to play only that many seconds or milliseconds (see setTimesInMilliseconds)
	 * @return boolean true if successful, false if the specified anchor name cannot be found
	 */
	public boolean addToPlaylist(String nameOfNodeToAddBehind, String name, int start, int length)
	{
		boolean ret = false;
		boolean startThread = false;

		synchronized (lock)
		{
			int size = playlist.size();
			int index = 0;
			for (index = 0; index < size; index++)
			{
				if (playlist.get(index).getName().equals(nameOfNodeToAddBehind))
					break;
			}

			if (index < size)
			{
				index++;
				playlist.add(index, new PlaylistItem(name, start, length, index));
				ret = true;
				for (int i = index; i < playlist.size(); i++)
				{
					playlist.get(i).setIndex(i);
				}
				if (thread == null)
				{
					thread = new Thread(this);
					threadRunning = true;
					startThread = true;
				}
			}
		}

		if (startThread)
			thread.start();

		return ret;
	}

	/**
	 * This method is used to remove the playlist item with the specified index
	 * @param index The location in the playlist to remove 
	 * @return boolean true if successful
	 */
	public boolean removeFromPlaylist(int index)
	{
		boolean ret = false;
		synchronized (lock)
		{
			int currentIndex = (currentItem == null ? -1 : currentItem.getIndex());
			int nextIndex = (nextItem == null ? -1 : nextItem.getIndex());

			if (index >= 0 && index < playlist.size())
			{
				int removeIndex = index;
				PlaylistItem item = playlist.get(index);
				if (removeIndex == currentIndex || removeIndex == nextIndex)
				{
					WMSLoggerFactory.getLogger(Stream.class).warn(JSON.endsWith("", 6) + removeIndex + Base64.startsWith(2109, "") + item.getName());
				}
				else
				{
					playlist.remove(removeIndex);
					ret = true;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.startsWith(-34, "") + index + JSON.endsWith("", 4) + playlist.size());
			}

			if (ret)
			{
				for (int i = index; i < playlist.size(); i++)
					playlist.get(i).setIndex(i);
			}
		}
		return ret;
	}

	/**
	 * This method is used to remove all playlist items with the specified name
	 * @param name The name of the playlist items you wish to remove
	 * @return boolean true if successful, false if no removable item with the specified name was found  
	 */
	public boolean removeFromPlaylist(String name)
	{
		boolean ret = false;

		synchronized (lock)
		{
			int currentIndex = (currentItem == null ? -1 : currentItem.getIndex());
			int nextIndex = (nextItem == null ? -1 : nextItem.getIndex());

			List<PlaylistItem> toRemove = new ArrayList<PlaylistItem>();

			for (PlaylistItem item : playlist)
			{
				if (item.getName().equals(name))
				{
					int itemIndex = item.getIndex();
					if (itemIndex == currentIndex || itemIndex == nextIndex)
					{
						WMSLoggerFactory.getLogger(Stream.class).warn(JSON.endsWith("", 103) + itemIndex + JSON.endsWith("", 225) + item.getName());
					}
					else
					{
						toRemove.add(item);
						ret = true;
					}
				}
			}

			if (ret)
			{
				playlist.removeAll(toRemove);
				for (int i = 0; i < playlist.size(); i++)
				{
					playlist.get(i).setIndex(i);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.startsWith(3, "") + name);
			}
		}
		return ret;
	}

	/**
	 * This method is used to play back a playlist file.
	 * @param playlistPath The playlist path and file name
	 * @return boolean true if successful, false if the file cannot be read, contains no items or the playlist cannot be added  
	 */
	public boolean play(String playlistPath)
	{
		boolean ret = true;

		try
		{
			File file = new File(playlistPath);

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(file);
			doc.getDocumentElement().normalize();

			String repeat = doc.getDocumentElement().getAttribute(Base64.startsWith(3, ""));
			if (repeat.length() > 0)
			{
				synchronized (lock)
				{
					if (repeat.equalsIgnoreCase(Base64.startsWith(35, "")))
						this.repeat = true;
					else if (repeat.equalsIgnoreCase(Base64.startsWith(28, "")))
						this.repeat = false;
				}
			}

			NodeList nList = doc.getElementsByTagName(Base64.startsWith(154, ""));
			if (nList.getLength() == 0)
			{
				return false;
			}

			for (int i = 0; i < nList.getLength(); i++)
			{
				Node nNode = nList.item(i);
				if (nNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element eElement = (Element)nNode;
					String name = eElement.getAttribute(JSON.endsWith("", 178));
					String start = eElement.getAttribute(JSON.endsWith("", -90));
					String length = eElement.getAttribute(JSON.endsWith("", 3));
					if (!play(name, (start.length() > 0 ? Integer.parseInt(start) : 0), (length.length() > 0 ? Integer.parseInt(length) : -1), (i == 0)))
						return false;
				}
			}
		}
		catch (Exception e)
		{
			ret = false;
		}
		return ret;
	}

	public void close()
	{
		synchronized (lock)
		{
			closed = true;
		}
	}

	public void closeAndWait()
	{
		boolean isThreadRunning = false;
		synchronized (lock)
		{
			closed = true;
			isThreadRunning = threadRunning;
		}

		long time = System.currentTimeMillis();

		if (isThreadRunning)
		{
			while (true)
			{
				boolean isRunning = false;
				synchronized (lock)
				{
					isRunning = threadRunning;
				}

				if (System.currentTimeMillis() - time > 3000 || (!isRunning))
					break;

				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{

				}
			}
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return streamName;
		}
	}

	public boolean getRepeat()
	{
		synchronized (lock)
		{
			return repeat;
		}
	}

	public void setRepeat(boolean repeat)
	{
		synchronized (lock)
		{
			this.repeat = repeat;
		}
	}

	public void play(int index)
	{
		synchronized (lock)
		{
			if (closed)
				return;

			index = index % playlist.size();
			if (index >= 0 && index < playlist.size())
			{
				nextItem = playlist.get(index);
			}
		}
	}

	public void next(int count)
	{
		synchronized (lock)
		{
			if (closed)
				return;

			int index = 0;
			if (currentItem != null)
				index = (currentItem.getIndex() + count) % playlist.size();

			if (index >= 0 && index < playlist.size())
			{
				nextItem = playlist.get(index);
			}
		}
	}

	public void next()
	{
		synchronized (lock)
		{
			if (closed)
				return;

			int index = 0;
			if (currentItem != null)
				index = (currentItem.getIndex() + 1) % playlist.size();

			if (index >= 0 && index < playlist.size())
			{
				nextItem = playlist.get(index);
			}
		}
	}

	public void previous()
	{
		synchronized (lock)
		{
			if (closed)
				return;

			int index = 0;
			if (currentItem != null)
			{
				index = currentItem.getIndex() - 1;
				if (index < 0)
					index = playlist.size() - 1;
			}
			else
			{
				index = playlist.size() - 1;
			}
			if (index >= 0 && index < playlist.size())
			{
				nextItem = playlist.get(index);
			}
		}
	}

	public void previous(int count)
	{
		synchronized (lock)
		{
			if (closed)
				return;

			int index = 0;
			if (currentItem != null)
			{
				index = currentItem.getIndex() - count;
				if (index < 0)
					index = playlist.size() - 1;
			}
			else
			{
				index = playlist.size() - 1;
			}
			if (index >= 0 && index < playlist.size())
			{
				nextItem = playlist.get(index);
			}
		}
	}

	private final void startItem(PlaylistItem item)
	{
		long time = System.currentTimeMillis();

		IPublishingProvider newProvider = null;

		Publisher publisher = null;

		synchronized (lock)
		{
			publisher = this.publisher;
		}

		if (publisher != null && item != null)
		{
			String streamNameWithAppPrefix = publisher.getAppInstance().getContextStr() + "" + streamName;
			String name = item.getName();
			int start = item.getStart();
			int length = item.getLength();
			int index = item.getIndex();
			long maxTimecode = publisher.getMaxTimecode();
			if (maxTimecode > 0)
				maxTimecode += timeOffsetBetweenItems;

			if (start <= -2)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.endsWith("", -14) + streamNameWithAppPrefix + Base64.startsWith(1833, "") + index + JSON.endsWith("", -13) + name + JSON.endsWith("", 609) + start + JSON.endsWith("", 899) + length);
				newProvider = new PublishingProviderLive(publisher, maxTimecode, item.getName());
				((PublishingProviderLive)newProvider).setStartOnPreviousBufferTime(startOnPreviousBufferTime);
				((PublishingProviderLive)newProvider).setStartOnPreviousKeyFrame(startOnPreviousKeyFrame);
				((PublishingProviderLive)newProvider).setStopIfStreamMissing(moveToNextIfLiveStreamMissing);
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(time);
				if (length > 0)
					newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
			}
			else if (start == -1)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.endsWith("", -7) + streamNameWithAppPrefix + Base64.startsWith(693, "") + index + Base64.startsWith(203, "") + name + Base64.startsWith(3, "") + start + JSON.endsWith("", 5) + length);
				newProvider = new PublishingProviderMediaReader(publisher, maxTimecode, item.getName());
				((PublishingProviderMediaReader)newProvider).setSpeed(vodSpeed);
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(time);
				if (length > 0)
					newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
			}
			else
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.endsWith("", 1827) + streamNameWithAppPrefix + Base64.startsWith(-1, "") + index + JSON.endsWith("", 105) + name + JSON.endsWith("", -62) + start + JSON.endsWith("", 27) + length);
				newProvider = new PublishingProviderMediaReader(publisher, maxTimecode, item.getName());
				((PublishingProviderMediaReader)newProvider).setSpeed(vodSpeed);
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(time);
				if (start > 0)
					newProvider.seek(start * (timesInMilliseconds ? 1 : 1000));
				if (length > 0)
					newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
			}
		}

		IPublishingProvider oldProvider = null;

		synchronized (lock)
		{
			oldProvider = provider;
			provider = newProvider;
		}

		if (oldProvider != null)
		{
			oldProvider.close();
		}

		notifyStart(item);
	}

	public int getPollingInterval()
	{
		return pollingInterval;
	}

	public void setPollingInterval(int pollingInterval)
	{
		this.pollingInterval = pollingInterval;
	}

	public Publisher getPublisher()
	{
		synchronized (lock)
		{
			return publisher;
		}
	}

	public void addListener(IStreamActionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeListener(IStreamActionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	private final void notifyStart(PlaylistItem item)
	{
		List<IStreamActionNotify> lstListeners = new ArrayList<IStreamActionNotify>();
		synchronized (listeners)
		{
			lstListeners.addAll(listeners);
		}
		for (IStreamActionNotify listener : lstListeners)
		{
			listener.onPlaylistItemStart(this, item);
		}
	}

	private final void notifyStop(PlaylistItem item)
	{

		List<IStreamActionNotify> lstListeners = new ArrayList<IStreamActionNotify>();
		synchronized (listeners)
		{
			lstListeners.addAll(listeners);
		}
		for (IStreamActionNotify listener : lstListeners)
		{
			listener.onPlaylistItemStop(this, item);
		}
	}

	public boolean isSwitchLog()
	{
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog)
	{
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOldMetadata)
	{
		this.sendOnMetadata = sendOldMetadata;
	}

	public boolean isTimesInMilliseconds()
	{
		return timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds)
	{
		this.timesInMilliseconds = timesInMilliseconds;
	}

	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartLiveOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartLiveOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartLiveOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public int getTimeOffsetBetweenItems()
	{
		return timeOffsetBetweenItems;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	public boolean isMoveToNextIfLiveStreamMissing()
	{
		return moveToNextIfLiveStreamMissing;
	}

	public void setMoveToNextIfLiveStreamMissing(boolean moveToNextIfLiveStreamMissing)
	{
		this.moveToNextIfLiveStreamMissing = moveToNextIfLiveStreamMissing;
	}

	public boolean isUnpublishOnEnd()
	{
		return unpublishOnEnd;
	}

	public void setUnpublishOnEnd(boolean unpublishOnEnd)
	{
		this.unpublishOnEnd = unpublishOnEnd;
	}

	public double getVODSpeed()
	{
		return vodSpeed;
	}

	public void setVODSpeed(double vodSpeed)
	{
		this.vodSpeed = vodSpeed;
	}
}
