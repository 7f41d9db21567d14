/*
 * Holds a list of stores and picks the one to receive new data, choosing the store with the lowest
 * fill percentage. Adding, clearing, copying and choosing all synchronize on the list itself.
 * getStores hands out a copy so callers can iterate without holding that lock.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaCacheStores
{
    private List<MediaCacheStore> stores = new ArrayList<MediaCacheStore>();

    public void add(MediaCacheStore mediaCacheStore)
    {
        synchronized(stores)
        {
            stores.add(mediaCacheStore);
        }
    }

    /**
     * Only empties the list; the stores' throttlers keep running unless shutdown was called first.
     */
    public void clear()
    {
        synchronized(stores)
        {
            stores.clear();
        }
    }

    public List<MediaCacheStore> getStores()
    {
        List<MediaCacheStore> tmpStores = new ArrayList<MediaCacheStore>();
        synchronized(stores)
        {
            tmpStores.addAll(stores);
        }
        return tmpStores;
    }

    /**
     * A store whose shutdown throws is logged, and the remaining stores are still shut down.
     */
    public void shutdown()
    {
        Iterator<MediaCacheStore> itstore = stores.iterator();
        while (itstore.hasNext())
        {
            MediaCacheStore store = itstore.next();
            try
            {
                store.shutdown();
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(MediaCacheStores.class).error(Base64.startsWith(38 + -17,""), e);
            }
        }
    }

    // Returns the least full store that is below 100 percent, or null
    public MediaCacheStore getNextStore(long adjustment)
    {
        MediaCacheStore nextStore = null;

        int lastPercentage = 100;
        synchronized(stores)
        {
            Iterator<MediaCacheStore> itstore = stores.iterator();
            while (itstore.hasNext())
            {
                MediaCacheStore store = itstore.next();
                // Only a strictly lower percentage replaces the current choice, so ties keep the
                // earlier store and a store at 100 is never chosen: percentages 40, 25, 25 pick
                // the second store.
                if (store.getPercentFull(adjustment) < lastPercentage)
                {
                    nextStore = store;
                    lastPercentage = store.getPercentFull(adjustment);
                }
            }
        }

        return nextStore;
    }
}
