/*
 * Reorders packets from several named streams into one sequence sorted by packet timecode, and
 * sends each packet once it has waited a buffer period. Callers first record, per media kind, the
 * wall-clock time at which a packet timecode was submitted. The add methods later look that time
 * up and queue the packet on its stream's list for that kind. The thread in run calls flush every
 * flushInterval milliseconds. While any list head's submit time is older than bufferSize
 * milliseconds, flush pops heads in ascending packet timecode, then sends them outside the lock.
 * The packet lists, addIndex and running are guarded by the outer lock, and each timecode map has
 * its own lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread
{
	public static final int TIMECODEMAPCOUNT = 500;
	public static final int DEFAULTBUFFERSIZE = 750;
	public static final int DEFAULTFLUSHINTERVAL = 75;
	
	/**
	 * Pairs one packet list with its stream and a packet type number (flush assigns 18 for data, 8
	 * for audio and 9 for video). The packets field points at the stream's own list, not a copy,
	 * so removals in flush drain the stream itself.
	 */
	class SorterListHolder
	{
    LinkedList<TranscoderPacketSorterHolder> packets = null;
    SorterStream stream = null;
    int packetType = 0;

    public SorterListHolder(SorterStream stream, int packetType, LinkedList<TranscoderPacketSorterHolder> packets)
    {
      this.stream = stream;
      this.packetType = packetType;
      this.packets = packets;
    }
	}

	/**
	 * One popped packet together with the list it came from, collected by flush so that sending
	 * can happen after the lock is released.
	 */
	class SorterItemHolder
	{
    SorterListHolder listHolder = null;
    TranscoderPacketSorterHolder itemHolder = null;

    public SorterItemHolder(SorterListHolder listHolder, TranscoderPacketSorterHolder itemHolder)
    {
      this.listHolder = listHolder;
      this.itemHolder = itemHolder;
    }
	}

	/**
	 * Per-stream queues, one per media kind. Each list is created by the first add of that kind,
	 * so a null list means that kind has not arrived for this stream.
	 */
	class SorterStream
	{
    LinkedList<TranscoderPacketSorterHolder> audioPackets = null;
    LinkedList<TranscoderPacketSorterHolder> videoPackets = null;
    LinkedList<TranscoderPacketSorterHolder> dataPackets = null;
    String name = null;

    SorterStream(String streamName)
    {
      this.name  = streamName;
    }

    @Override
    public SorterStream clone()
    {
      SorterStream cloneStream = new SorterStream(this.name);
      if (audioPackets != null)
      {
        cloneStream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
        cloneStream.audioPackets.addAll(audioPackets);
      }
      if (videoPackets != null)
      {
        cloneStream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
        cloneStream.videoPackets.addAll(videoPackets);
      }
      if (dataPackets != null)
      {
        cloneStream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
        cloneStream.dataPackets.addAll(dataPackets);
      }
      return cloneStream;
    }
	}

	/**
	 * Bounded history that maps a packet timecode to the wall-clock time it was recorded, evicting
	 * oldest entries once the map exceeds the outer timcodeMapCount.
	 */
	class SorterTimecodeMap
	{
    /**
     * Timecodes in insertion order; the front is the oldest and is evicted first by the loop
     * below.
     */
    List<Long> timecodes = new ArrayList<Long>();
    SortedMap<Long, Long> timecodeMap = new TreeMap<Long, Long>();
    Object lock = new Object();
    boolean debug = false;

    final void addTimecode(long timecode)
    {
      long submitTimecode = System.currentTimeMillis();
      Long tSubmitTimecode = new Long(submitTimecode);
      Long tTimecode = new Long(timecode);

      if (debug)
        System.out.println(Base64.startsWith(53 * 63, "") + tTimecode.longValue() + JSON.endsWith("", 1393 / 249) + tSubmitTimecode.longValue());

      synchronized(lock)
      {
        timecodes.add(tTimecode);
        timecodeMap.put(tTimecode, tSubmitTimecode);

        // remove older items
        while (timecodeMap.size() > timcodeMapCount)
        {
          Long removeTimecode = timecodes.remove(0);
          timecodeMap.remove(removeTimecode);
        }
      }
    }

    /**
     * Returns the submit time recorded for the exact timecode, else the one recorded for the
     * nearest timecode, and -1 only when the map is empty. Example: with keys 100 and 140, looking
     * up 130 gives distances 10 and 30, so 140's time is used. Looking up 120 ties at 20, and
     * because the comparison is strict, 100's time is used.
     */
    final long findTimecode(long timecode)
    {
      long submitTimecode = -1;

      Long foundSubmitTimecode = null;
      Long tTimecode = new Long(timecode);
      synchronized(lock)
      {
        // exact match
        foundSubmitTimecode = timecodeMap.get(tTimecode);

        if (foundSubmitTimecode == null)
        {

          if (timecodeMap.size() > 0)
          {
            // tailMap includes the key and headMap excludes it. Since the exact match already
            // failed, the two maps hold the keys strictly above and strictly below.
            SortedMap<Long, Long> greaterThanmap = timecodeMap.tailMap(tTimecode);
            SortedMap<Long, Long> lessThanmap = timecodeMap.headMap(tTimecode);

            // nearest packet timecode, mapped to its submit time
            if (lessThanmap.size() <= 0)
            {
              foundSubmitTimecode = timecodeMap.get(greaterThanmap.firstKey());
            }
            else if (greaterThanmap.size() <= 0)
            {
              foundSubmitTimecode = timecodeMap.get(lessThanmap.lastKey());
            }
            else
            {
              Long gtfoundSubmitTimecode = greaterThanmap.firstKey();
              Long ltfoundSubmitTimecode = lessThanmap.lastKey();

              long greaterThanDistance = Math.abs(timecode - gtfoundSubmitTimecode.longValue());
              long lessThanDistance = Math.abs(timecode - ltfoundSubmitTimecode.longValue());

              if (greaterThanDistance < lessThanDistance)
                foundSubmitTimecode = timecodeMap.get(gtfoundSubmitTimecode);
              else
                foundSubmitTimecode = timecodeMap.get(ltfoundSubmitTimecode);
            }
          }
        }
      }
      if (foundSubmitTimecode != null)
        submitTimecode = foundSubmitTimecode.longValue();

      return submitTimecode;
    }
	}

	protected Map<String, SorterStream> sorterStreams = new HashMap<String, SorterStream>();

	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();

	protected Object lock = new Object();
	/**
	 * Read by every SorterTimecodeMap's eviction loop, so changing it through the setter affects
	 * all three maps on their next add.
	 */
	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	/**
	 * Milliseconds a packet's submit time must lag the clock before flush may start a round for
	 * it.
	 */
	protected int bufferSize = DEFAULTBUFFERSIZE;
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	protected boolean running = true;
	protected String sorterName = null;
	/**
	 * Flush generation counter. Each add stamps the packet with the current value and each flush
	 * increments it once, so packets added between two flushes share a number.
	 */
	protected long addIndex = 0;
	protected TranscoderSession transcoderSession = null;

	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
		videoTimecodeMap.debug = false;
	}

	/**
	 * Only clears the flag. run notices it after its current flush or sleep, and the thread is not
	 * interrupted.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}

	/**
	 * Records the current wall-clock time for this video timecode. Calling it before the matching
	 * addVideoPacket gives an exact match; otherwise the nearest recorded timecode's time is used.
	 */
	public void addVideoSubmitTimecode(long timecode)
	{
		videoTimecodeMap.addTimecode(timecode);
	}

	public void addAudioSubmitTimecode(long timecode)
	{
		audioTimecodeMap.addTimecode(timecode);
	}

	public void addDataSubmitTimecode(long timecode)
	{
		dataTimecodeMap.addTimecode(timecode);
	}

  /**
   * Stamps the packet with its submit time from the video map. If the map is empty, the holder
   * keeps whatever submitTimecode it already carried. The lookup runs before the outer lock
   * because the map has its own lock.
   */
  public void addVideoPacket(String streamName, TranscoderPacketSorterHolder tpSorterHolder)
  {
    // lookup submit time
    long submitTimecode = videoTimecodeMap.findTimecode(tpSorterHolder.packetTimecode);
    if (submitTimecode >= 0)
    {
      tpSorterHolder.submitTimecode = submitTimecode;
    }

    synchronized (lock)
    {
      SorterStream sorterStream = sorterStreams.get(streamName);
      if (sorterStream == null)
      {
        sorterStream = new SorterStream(streamName);
        sorterStreams.put(streamName, sorterStream);
      }

      if (sorterStream.videoPackets == null)
        sorterStream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();

      if (sorterStream.videoPackets.size() > 0)
      {
        TranscoderPacketSorterHolder lastSorterHolder = (TranscoderPacketSorterHolder) sorterStream.videoPackets.get(sorterStream.videoPackets.size() - 1);
        // Clamping to the tail's submit time keeps each list non-decreasing in submit time, so a
        // later packet never looks older than one queued ahead of it.
        if (tpSorterHolder.submitTimecode < lastSorterHolder.submitTimecode)
          tpSorterHolder.submitTimecode = lastSorterHolder.submitTimecode;
      }

      tpSorterHolder.addIndex = addIndex;

      sorterStream.videoPackets.add(tpSorterHolder);
    }
  }

  /**
   * Same steps as addVideoPacket, using the audio map and audio list.
   */
  public void addAudioPacket(String streamName, TranscoderPacketSorterHolder tpSorterHolder)
  {
    // lookup submit time
    long submitTimecode = audioTimecodeMap.findTimecode(tpSorterHolder.packetTimecode);
    if (submitTimecode >= 0)
    {
      tpSorterHolder.submitTimecode = submitTimecode;
    }

    synchronized (lock)
    {
      SorterStream sorterStream = sorterStreams.get(streamName);
      if (sorterStream == null)
      {
        sorterStream = new SorterStream(streamName);
        sorterStreams.put(streamName, sorterStream);
      }
      if (sorterStream.audioPackets == null)
        sorterStream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();

      if (sorterStream.audioPackets.size() > 0)
      {
        TranscoderPacketSorterHolder lastSorterHolder = (TranscoderPacketSorterHolder) sorterStream.audioPackets.get(sorterStream.audioPackets.size() - 1);
        if (tpSorterHolder.submitTimecode < lastSorterHolder.submitTimecode)
          tpSorterHolder.submitTimecode = lastSorterHolder.submitTimecode;
      }

      tpSorterHolder.addIndex = addIndex;
      sorterStream.audioPackets.add(tpSorterHolder);
    }
  }

  /**
   * Same steps as addVideoPacket, using the data map and data list.
   */
  public void addDataPacket(String streamName, TranscoderPacketSorterHolder tpSorterHolder)
  {
    // lookup submit time
    long submitTimecode = dataTimecodeMap.findTimecode(tpSorterHolder.packetTimecode);
    if (submitTimecode >= 0)
    {
      tpSorterHolder.submitTimecode = submitTimecode;
    }

    synchronized (lock)
    {
      SorterStream sorterStream = sorterStreams.get(streamName);
      if (sorterStream == null)
      {
        sorterStream = new SorterStream(streamName);
        sorterStreams.put(streamName, sorterStream);
      }
      if (sorterStream.dataPackets == null)
        sorterStream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();

      if (sorterStream.dataPackets.size() > 0)
      {
        TranscoderPacketSorterHolder lastSorterHolder = (TranscoderPacketSorterHolder) sorterStream.dataPackets.get(sorterStream.dataPackets.size() - 1);
        if (tpSorterHolder.submitTimecode < lastSorterHolder.submitTimecode)
          tpSorterHolder.submitTimecode = lastSorterHolder.submitTimecode;
      }

      tpSorterHolder.addIndex = addIndex;
      sorterStream.dataPackets.add(tpSorterHolder);
    }
  }

	public int getTimcodeMapCount() {
		return timcodeMapCount;
	}

	public void setTimcodeMapCount(int timcodeMapCount) {
		this.timcodeMapCount = timcodeMapCount;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public int getFlushInterval() {
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval) {
		this.flushInterval = flushInterval;
	}

	public String getSorterName() {
		return sorterName;
	}

	public void setSorterName(String sorterName) {
		this.sorterName = sorterName;
	}

  /**
   * Pops and sends, ordered by packet timecode across all streams and kinds, every packet taken
   * during rounds that start while some list head is older than the cutoff.
   */
  public void flush()
  {
    // With the default 750 ms buffer and a clock of 10000, only heads submitted before 9250 can
    // start a round.
    long cutOffTimecode = System.currentTimeMillis() - bufferSize;
    long submitTimecode = -1;
    long cloneAddIndex = -1;

    // Lists are gathered once per call, so a stream or kind first seen after this point waits for
    // the next flush.
    LinkedList<SorterListHolder> allListHolders = new LinkedList<SorterListHolder>();
    synchronized (lock)
    {
      for (SorterStream sorterStream : sorterStreams.values())
      {
        if (sorterStream.dataPackets != null)
          allListHolders.add(new SorterListHolder(sorterStream, 18, sorterStream.dataPackets));
        if (sorterStream.audioPackets != null)
          allListHolders.add(new SorterListHolder(sorterStream, 8, sorterStream.audioPackets));
        if (sorterStream.videoPackets != null)
          allListHolders.add(new SorterListHolder(sorterStream, 9, sorterStream.videoPackets));
      }
      cloneAddIndex = addIndex;
      // Incremented once per flush, so packets added from now on carry the next generation number.
      addIndex++;
    }

    if (allListHolders.size() <= 0)
      return;

    LinkedList<SorterItemHolder> allItemHolders = new LinkedList<SorterItemHolder>();
    TranscoderPacketSorterHolder nextSorterHolder = null;

    boolean foundOne = true;
    while (foundOne)
    {
      foundOne = false;
      synchronized (lock)
      {
        for (SorterListHolder sorterHolder : allListHolders)
        {
          if (sorterHolder.packets.size() > 0)
          {
            nextSorterHolder = sorterHolder.packets.peek();
            // One head past the cutoff is enough to start a round. The round then pops the
            // smallest packet timecode among all heads, even from lists whose heads are newer than
            // the cutoff.
            if (nextSorterHolder.submitTimecode < cutOffTimecode)
            {
              foundOne = true;
              break;
            }
          }
        }
      }

      if (!foundOne)
        break;

      submitTimecode = -1;
      LinkedList<SorterListHolder> timeMatchLists = new LinkedList<SorterListHolder>();
      synchronized (lock)
      {
        for (SorterListHolder sorterHolder : allListHolders)
        {
          if (sorterHolder.packets.size() <= 0)
            continue;

          nextSorterHolder = sorterHolder.packets.peek();
          // Example: if the heads have packet timecodes audio 990, data 1000 and video 1000, then
          // 990 is chosen and only audio is popped. The next round pops data and video together,
          // data first, because each stream contributes its data, audio and video lists in that
          // order.
          if (submitTimecode < 0 || nextSorterHolder.packetTimecode < submitTimecode)
          {
            submitTimecode = nextSorterHolder.packetTimecode;
            timeMatchLists.clear();
          }

          if (nextSorterHolder.packetTimecode == submitTimecode)
            timeMatchLists.add(sorterHolder);
        }
      }
      if (timeMatchLists.size() <= 0)
        break;

      // Each phase takes the lock separately, so adds from other threads can interleave between
      // phases and rounds.
      synchronized (lock)
      {
        for (SorterListHolder matchListHolder : timeMatchLists)
        {
          nextSorterHolder = matchListHolder.packets.remove();
          allItemHolders.add(new SorterItemHolder(matchListHolder, nextSorterHolder));
        }
        timeMatchLists.clear();
      }
    }

    if (allItemHolders.size() > 0)
    {
      // Sending happens outside the lock, so adds are not held up by send.
      for (SorterItemHolder sorterItemHolder : allItemHolders)
      {
        sorterItemHolder.itemHolder.send();
      }
      
      // After a batch is sent, each sort-adder worker of the owning session is given the chance to
      // run.
      for (TranscoderWorkerSortAdder sortAdderWorker : transcoderSession.getSortAdderWorkers())
      {
      	sortAdderWorker.runIfNeeded();
      }
    }
  }

	/**
	 * Loops until shutdown. An exception from flush is logged with the sorter name and the loop
	 * continues. running is checked both before and after the sleep, so a shutdown is seen after
	 * at most one flush and one flushInterval.
	 */
	@Override
	public void run()
	{
		while(true)
		{
			try
			{
				flush();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(Base64.startsWith(96 + 79, "") + sorterName  + Base64.startsWith(16 + 50, "") + e.toString());
			}

			synchronized (lock)
			{
				if (!running)
					break;
			}
			try { Thread.sleep(flushInterval); } catch (Exception e) { }

			synchronized (lock)
			{
				if (!running)
					break;
			}
		}
	}

}
