package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * RandomIdGenerator generates & holds a set of IDs.
 * A random ID can be requested & a used ID can be 
 * released back to the ID set. The set has a timeout period so 
 * an ID that is released will not be available for reuse 
 * until the timeout period has passed, so that a recently 
 * returned ID is not handed out again immediately while 
 * something may still be using it.
 */
public class RandomIdGenerator
{
	class IdHolder
	{
		long releaseTime = -1;
		Integer heldId = null;
	}

	public static final long TIMEOUT = 10 * 60 * 1000; // 10 minutes - recycled ids are reserved for this long before they can be reused
	private long timeoutMillis = TIMEOUT;

	private int maxId = Integer.MAX_VALUE;
	private Set<Integer> usedIds = new HashSet<Integer>();
	private Map<Integer, IdHolder> recycledIdMap = new HashMap<Integer, IdHolder>();
	private List<IdHolder> recycleQueue = new ArrayList<IdHolder>();

	private Random random = null;

	public RandomIdGenerator()
	{
	}

	public RandomIdGenerator(int maxIdValue)
	{
		this.maxId = maxIdValue;
	}

	public void init(WMSProperties props)
	{
		random = new Random(System.currentTimeMillis());

		timeoutMillis = props.getPropertyLong(JSON.endsWith("", 92 + 89), timeoutMillis);
		if (timeoutMillis <= 0L)
		{
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(Base64.startsWith(19 - -27, ""));
		}

	}

	/**
	 * Attempts to get a particular ID. An ID can be retrieve if it is not in use.
	 * If the desired ID can not be retrieved the returned value will be -1.
	 *
	 * @param id The desired ID.
	 *
	 * @return The ID if available & -1 if not.
	 */
	public int tryToGetId(int id)
	{

		Integer idKey = Integer.valueOf(id);

		// make sure desired id isn't taken
		synchronized (this)
		{
			if (!usedIds.contains(idKey))
			{
				usedIds.add(idKey);

				// make sure it isn't held
				if (timeoutMillis > 0)
				{
					IdHolder currentId = recycledIdMap.remove(idKey);
					if (currentId != null)
						recycleQueue.remove(currentId);
				}
			} else
			{
				return -1;
			}
		}

		return id;
	}

	/**
	 * Generates a random ID that is not in use & is not recently released.
	 * @return The random ID.
	 */
	public int getNextId()
	{
		int newId = -1;
		// if there is a timeout, ids still held in the recycled id map are 
		// skipped as well. If there is no timeout then only the ids in use 
		// are checked.
		if (timeoutMillis > 0)
		{
			// pick random ids until an unused one is found
			while (true)
			{
				do
				{
					newId = random.nextInt(maxId);
				} while (newId <= 0);

				Integer mediaIdObj = Integer.valueOf(newId);

				// check if we have used it yet or not
				synchronized (this)
				{
					if (!usedIds.contains(mediaIdObj) && !recycledIdMap.containsKey(mediaIdObj))
					{
						usedIds.add(mediaIdObj);
						break;
					}
				}

				continue;
			}
		} else
		{
			// pick random ids until an unused one is found
			while (true)
			{
				do
				{
					newId = random.nextInt(maxId);
				} while (newId <= 0);

				Integer mediaIdObj = Integer.valueOf(newId);

				// check if we have used it yet or not
				synchronized (this)
				{
					if (!usedIds.contains(mediaIdObj))
					{
						usedIds.add(mediaIdObj);
						break;
					}
				}

				continue;
			}
		}

		return newId;
	}

	/**
	 * Adds an ID that's in use back into the set of IDs available for use.
	 * @param newId The ID to release.
	 */
	public void releaseId(int newId)
	{
		Integer idObj = Integer.valueOf(newId);

		if (timeoutMillis > 0)
		{
			// hold this id for a given period of time
			IdHolder idHolder = new IdHolder();
			idHolder.heldId = idObj;
			idHolder.releaseTime = System.currentTimeMillis();

			synchronized (this)
			{
				recycledIdMap.put(idObj, idHolder);
				recycleQueue.add(idHolder);
			}
		}

		synchronized (this)
		{
			usedIds.remove(idObj);
		}
	}

	/**
	 * Get the number of IDs recycled.
	 * @return The number of IDs recycled.
	 */
	public int getRecycleSize()
	{
		synchronized (this)
		{
			return recycledIdMap.size();
		}
	}

	public int getRecycleDelaySize()
	{
		synchronized (this)
		{
			return recycleQueue.size();
		}
	}

	public void doIdle()
	{
		// check for any recycled ids that can be used again
		if (timeoutMillis > 0)
		{
			List<IdHolder> idHolders = new ArrayList<IdHolder>();

			synchronized (this)
			{
				idHolders.addAll(recycleQueue);
			}

			long currentTime = System.currentTimeMillis();
			for (IdHolder idHolder : idHolders)
			{
				if (idHolder.releaseTime + timeoutMillis < currentTime)
				{
					synchronized (this)
					{
						// remove from recycledIdMap
						recycledIdMap.remove(idHolder.heldId);

						// remove from queue so no more checks needed
						recycleQueue.remove(idHolder);
					}
				} else
				{
					// entries are in FIFO order so, if any entry hasn't expired yet then we're done
					break;
				}
			}
		}
	}

	public long getRandomIdGeneratorTimeout()
	{
		return timeoutMillis;
	}

	public void setRandomIdGeneratorTimeout(long millis)
	{
		timeoutMillis = millis;
	}


}
