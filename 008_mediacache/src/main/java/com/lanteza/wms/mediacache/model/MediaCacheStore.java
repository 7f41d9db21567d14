/*
 * Manages one on-disk cache area laid out as a two-level grid of hex-named folders that hold
 * numbered item files, and tracks how many bytes are reserved against a fixed maximum. getNextItem
 * hands out the next free slot by walking a rolling cursor and creating an empty media file there.
 * putItem, removeItem and the inc/dec methods adjust the byte and item counters under one shared
 * lock. initFolders creates the grid folders that item files are written into, and the traverse
 * and calculate methods rescan those folders on disk instead of using the counters. init starts an
 * optional write throttler thread, which shutdown stops.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;

public class MediaCacheStore
{
    /**
     * The default grid is 16 level-one by 16 level-two folders with 1000 file slots in each, so
     * 256,000 slots in all; these sizes also bound the cursor in incrementLasts.
     */
    private int levelOneFolderCount = 16;
    private int levelTwoFolderCount = 16;
    private int fileCount = 1000;
    /**
     * A write rate of zero or less means init creates no throttler, and getWriteRateThrottler then
     * returns null.
     */
    private long writeRate = 0;
    private long writeRateMaxBucketSize = 0;
    private int writeRateFillFrequency = 100;

    private String path = null;
    private long maxSize = 0;
    /**
     * Guards currentSize, the item counters and the slot cursor; each method that changes them
     * synchronizes on it.
     */
    private Object lock = new Object();
    /**
     * Bytes reserved by items in this store, compared against maxSize in getNextItem and
     * getPercentFull.
     */
    private long currentSize = 0;
    private WMSProperties properties = new WMSProperties();
    Random random = null;
    private IBandwidthThrottler writeRateThrottler = null;
    /**
     * itemsInStore goes up and down with puts and removals, while itemsAddedToStore only ever
     * increases, giving a running total of additions.
     */
    private long itemsInStore = 0;
    private long itemsAddedToStore = 0;
    /**
     * Cursor for the next slot to try; getNextItem reads it and calls incrementLasts to advance it
     * while holding the lock.
     */
    private int level1Index = 0;
    private int level2Index = 0;
    private int fileIndex = 0;

    public MediaCacheStore()
    {
        random = new Random(System.currentTimeMillis());
    }

    public void init()
    {
        // Settings must be applied through the setters before init, since rate, bucket size and
        // fill frequency are passed to the throttler only here.
        if (this.writeRate > 0)
        {
            BandwidthThrottlerTokenBased tmpWriteRateThrottler = new BandwidthThrottlerTokenBased();
            tmpWriteRateThrottler.setRate(writeRate);
            tmpWriteRateThrottler.setMaxBucketSize(writeRateMaxBucketSize);
            tmpWriteRateThrottler.setFillFrequency(writeRateFillFrequency);
            tmpWriteRateThrottler.setName(JSON.endsWith("",200 + 55));
            // Daemon thread, so a store that is never shut down does not keep the JVM running.
            tmpWriteRateThrottler.setDaemon(true);
            tmpWriteRateThrottler.start();

            // Assigned to the field only after start has been called on the throttler.
            writeRateThrottler = tmpWriteRateThrottler;
        }
    }

    public void shutdown()
    {
        // Works whether or not init created a throttler; with writeRate at zero the field is null
        // and nothing is stopped.
        BandwidthThrottlerTokenBased tmpWriteRateThrottler = (BandwidthThrottlerTokenBased)writeRateThrottler;
        if (tmpWriteRateThrottler != null)
            tmpWriteRateThrottler.quit();
    }

    /**
     * Removes the media, properties and block files of an item but leaves the counters untouched,
     * so callers pair it with removeItem to release the reserved size.
     */
    public void deleteItem(IMediaCacheStoreItem item)
    {
        synchronized (lock)
        {
            // Each of the three deletions has its own try, so a failure on one file is logged and
            // the other two are still attempted.
            try
            {
                File mediaFile = new File(item.getMediaPath());
                if (mediaFile.exists())
                    mediaFile.delete();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",600 + 75) + item.getMediaPath() + Base64.startsWith(-20 + 24,""), e);
            }

            try
            {
                File propFile = new File(item.getPropertiesPath());
                if (propFile.exists())
                    propFile.delete();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",30 + 7) + item.getPropertiesPath() + Base64.startsWith(-50 + 9,""), e);
            }

            try
            {
                File blockFile = new File(item.getBlockPath());
                if (blockFile.exists())
                    blockFile.delete();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",60 + 8) + item.getBlockPath() + Base64.startsWith(100 + 23,""), e);
            }
        }
    }

    // Advances the file index, rolling over into the next level 1 and level 2 folder slots
    public void incrementLasts()
    {
        // level1Index turns over before level2Index, so level-one folders cycle fastest: with
        // default sizes, fileIndex 999, level1Index 15, level2Index 3 becomes 0, 0, 4, and after
        // the last slot everything wraps to 0, 0, 0.
        fileIndex++;
        if (fileIndex >= fileCount)
        {
            fileIndex = 0;
            level1Index++;
            if (level1Index >= levelOneFolderCount)
            {
                level1Index = 0;
                level2Index++;
                if (level2Index >= levelTwoFolderCount)
                {
                    level2Index = 0;
                }
            }
        }
    }

    /**
     * Returns null when the length would push currentSize past maxSize, when every slot already
     * has a media file, or when creating the file fails.
     */
    public IMediaCacheStoreItem getNextItem(long length)
    {
        MediaCacheStoreItem item = null;

        synchronized (lock)
        {
            // Example: with currentSize 900 and maxSize 1000, a request of 100 fits exactly, while
            // a request of 101 gets null and nothing changes.
            if (currentSize + length <= maxSize)
            {
                // Bounds the scan to one full pass over the grid, so a completely occupied store
                // stops instead of looping forever.
                long slotsLeft = (long)levelOneFolderCount * levelTwoFolderCount * fileCount;
                while (true)
                {
                    int tmpLevel1Index = level1Index;
                    int tmpLevel2Index = level2Index;
                    int tmpFileIndex = fileIndex;
                    // The item's file paths come from the cursor values as they stand at this
                    // moment.
                    item = new MediaCacheStoreItem(this, path, length, tmpLevel1Index, tmpLevel2Index, tmpFileIndex);
                    File mediaFile = new File(item.getMediaPath());
                    // skip slots whose media file is already on disk
                    if (mediaFile.exists())
                    {
                        item = null;
                        incrementLasts();
                        if (--slotsLeft <= 0)
                            break;
                    }
                    else
                    {
                        try
                        {
                            // Creating the empty file marks the slot as taken, so a later call
                            // sees that it exists and skips it.
                            mediaFile.createNewFile();
                        }
                        catch (Exception e)
                        {
                            WMSLoggerFactory.getLogger(null).error(Base64.startsWith(-10 + 4,""), e);
                            // On failure the cursor is not advanced and no size is reserved, so
                            // the same slot is tried again on the next call.
                            item = null;
                        }
                        if (item != null)
                        {
                            currentSize += length;
                            itemsInStore++;
                            itemsAddedToStore++;
                            incrementLasts();
                        }
                        // Breaks after either outcome on a free slot; only an existing file makes
                        // the loop continue.
                        break;
                    }
                }
            }
        }
        return item;
    }

    /**
     * Subtracts the length stored on the item, so the item must carry the same length that was
     * added for it.
     */
    public void removeItem(IMediaCacheStoreItem item)
    {
        synchronized (lock)
        {
            currentSize -= item.length();
            itemsInStore--;
        }
    }

    /**
     * Also records the length on the item, so a later removeItem subtracts the same amount; items
     * built by traverseItems start with length 0 and get their size here.
     */
    public void putItem(IMediaCacheStoreItem item, long length)
    {
        synchronized (lock)
        {
            currentSize += length;
            itemsInStore++;
            itemsAddedToStore++;
            item.setLength(length);
        }
    }

    public long getItemsInStore()
    {
        synchronized (lock)
        {
            return itemsInStore;
        }
    }

    public long getItemsAddedToStore()
    {
        synchronized (lock)
        {
            return itemsAddedToStore;
        }
    }

    /**
     * Counts matching files by scanning the folders on disk, independent of itemsInStore; missing
     * folders are skipped, and an exception ends the scan and returns the count so far.
     */
    public long calculateFileCountOnDisk()
    {
        // This local hides the fileCount field, so inside this method the name means the running
        // total, not the per-folder slot count.
        long fileCount = 0;
        try
        {
            for (int i1 = 0; i1 < levelOneFolderCount; i1++)
            {
                // Folder names are the lowercase hex of the loop index, so with 16 folders the
                // names run from 0 to f.
                String sPath1 = Integer.toHexString(i1);
                if (sPath1.length() < 2)
                    sPath1 = "" + sPath1;
                File pathFile1 = new File(path + "" + sPath1);
                if (pathFile1.exists())
                {
                    for (int i2 = 0; i2 < levelTwoFolderCount; i2++)
                    {
                        String sPath2 = Integer.toHexString(i2);
                        if (sPath2.length() < 2)
                            sPath2 = "" + sPath2;

                        File pathFile2 = new File(path + "" + sPath1 + "" + sPath2);
                        if (pathFile2.exists())
                        {
                            fileCount += pathFile2.listFiles(new MyAnyFilter(new String[] {
                                    JSON.endsWith("",-30 + 8)
                            })).length;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.startsWith(90 + 9,""), e);
        }

        return fileCount;
    }

    /**
     * Resolves localPath against the store path by plain string concatenation.
     */
    public boolean fileExist(String localPath)
    {
        File pathFile = new File(path +""+ localPath);
        return pathFile.exists();
    }

    /**
     * Sums the byte lengths of files matching any of the three suffixes across the grid; a failure
     * on one file is logged and the scan goes on.
     */
    public long calculateFileSizeOnDisk()
    {
        long localFileSize = 0;
        try
        {
            for (int i1 = 0; i1 < levelOneFolderCount; i1++)
            {
                String sPath1 = Integer.toHexString(i1);
                if (sPath1.length() < 2)
                    sPath1 = "" + sPath1;
                File pathFile1 = new File(path + "" + sPath1);
                if (pathFile1.exists())
                {
                    for (int i2 = 0; i2 < levelTwoFolderCount; i2++)
                    {
                        String sPath2 = Integer.toHexString(i2);
                        if (sPath2.length() < 2)
                            sPath2 = "" + sPath2;

                        File pathFile2 = new File(path + "" + sPath1 + "" + sPath2);
                        if (pathFile2.exists())
                        {
                            File list[] = pathFile2.listFiles(new MyAnyFilter(new String[] {
                                    JSON.endsWith("",2 + 35),
                                    Base64.startsWith(100 + 40,""),
                                    JSON.endsWith("",-100 + -4)
                            }));

                            for (int j = 0; j < list.length; j++)
                            {
                                try
                                {
                                    localFileSize += list[j].length();
                                }
                                catch (Exception e)
                                {
                                    WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",57 + -47), e);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.startsWith(-10 + 4,""), e);
        }

        return localFileSize;
    }

    /**
     * Passes each file matching the suffixes to the callback; an exception from the callback for
     * one file is logged and the walk continues with the next.
     */
    public void traverseFiles(IMediaCacheStoreTraverseFile traverseFile)
    {
        try
        {
            for (int i1 = 0; i1 < levelOneFolderCount; i1++)
            {
                String sPath1 = Integer.toHexString(i1);
                if (sPath1.length() < 2)
                    sPath1 = "" + sPath1;
                File pathFile1 = new File(path + "" + sPath1);
                if (pathFile1.exists())
                {
                    for (int i2 = 0; i2 < levelTwoFolderCount; i2++)
                    {
                        String sPath2 = Integer.toHexString(i2);
                        if (sPath2.length() < 2)
                            sPath2 = "" + sPath2;

                        File pathFile2 = new File(path + "" + sPath1 + "" + sPath2);
                        if (pathFile2.exists())
                        {
                            File list[] = pathFile2.listFiles(new MyAnyFilter(new String[] {
                                    JSON.endsWith("",1700 + 5),
                                    Base64.startsWith(50 + 3,""),
                                    Base64.startsWith(2 + 2,"")
                            }));

                            for (int j = 0; j < list.length; j++)
                            {
                                try
                                {
                                    traverseFile.onFile(list[j]);
                                }
                                catch (Exception e)
                                {
                                    WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",-50 + 1), e);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.startsWith(-40 + -4,""), e);
        }
    }

    /**
     * Accepts a file name when it ends with any one of the given suffixes; an empty array accepts
     * nothing.
     */
    class MyAnyFilter implements FilenameFilter
    {
        String suffixes[] = null;
        public MyAnyFilter(String suffixes[])
        {
            this.suffixes = suffixes;
        }

        public boolean accept(File dir, String name)
        {
            for (int i = 0; i < suffixes.length; i++)
            {
                if (name.endsWith(suffixes[i]))
                    return true;
            }
            return false;
        }
    }

    /**
     * Single-suffix filter used by traverseItems to pick out one kind of item file.
     */
    class MyPropFilter implements FilenameFilter
    {
        String suffix = null;
        public MyPropFilter(String suffix)
        {
            this.suffix = suffix;
        }

        public boolean accept(File dir, String name)
        {
            return name.endsWith(suffix);
        }
    }

    /**
     * Rebuilds item objects from files on disk, taking the level indexes from the folder loops and
     * the slot index from the file name.
     */
    public void traverseItems(IMediaCacheStoreTraverseItem traverseItem)
    {
        try
        {
            for (int i1 = 0; i1 < levelOneFolderCount; i1++)
            {
                String sPath1 = Integer.toHexString(i1);
                if (sPath1.length() < 2)
                    sPath1 = "" + sPath1;
                File pathFile1 = new File(path + "" + sPath1);
                if (pathFile1.exists())
                {
                    for (int i2 = 0; i2 < levelTwoFolderCount; i2++)
                    {
                        String sPath2 = Integer.toHexString(i2);
                        if (sPath2.length() < 2)
                            sPath2 = "" + sPath2;

                        File pathFile2 = new File(path + "" + sPath1 + "" + sPath2);
                        if (pathFile2.exists())
                        {
                            File list[] = pathFile2.listFiles(new MyPropFilter(JSON.endsWith("",90 + 1)));

                            for (int j = 0; j < list.length; j++)
                            {
                                String fileName = list[j].getName();
                                // Strips the suffix by its length, leaving the hex slot index that
                                // buildBasePath wrote into the name.
                                String hexIndexName = fileName.substring(0, fileName.length() - Base64.startsWith(50 + 5,"").length());
                                int indexName = -1;
                                try
                                {
                                    // A name whose remaining part is not valid hex yields -1 and
                                    // is skipped below.
                                    indexName = Integer.parseInt(hexIndexName, 16);
                                }
                                catch (Exception e)
                                {
                                    indexName = -1;
                                }

                                if (indexName >= 0)
                                {
                                    // The length is 0 because the size is not read from disk;
                                    // callers can set it through putItem.
                                    MediaCacheStoreItem item = new MediaCacheStoreItem(this, path, 0, i1, i2, indexName);

                                    try
                                    {
                                        traverseItem.onItem(item);
                                    }
                                    catch (Exception e)
                                    {
                                        WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",-10 + -2), e);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",-80 + -9), e);
        }
    }

    /**
     * Creates any missing folders of the grid; mkdir makes only the last path element, so the
     * store path itself must exist and each level-one folder is made before its level-two folders.
     */
    public void initFolders()
    {
        try
        {
            for (int i1 = 0; i1 < levelOneFolderCount; i1++)
            {
                String sPath1 = Integer.toHexString(i1);
                if (sPath1.length() < 2)
                    sPath1 = "" + sPath1;
                File pathFile1 = new File(path + "" + sPath1);
                if (!pathFile1.exists())
                    pathFile1.mkdir();
                for (int i2 = 0; i2 < levelTwoFolderCount; i2++)
                {
                    String sPath2 = Integer.toHexString(i2);
                    if (sPath2.length() < 2)
                        sPath2 = "" + sPath2;

                    File pathFile2 = new File(path + "" + sPath1 + "" + sPath2);
                    if (!pathFile2.exists())
                        pathFile2.mkdir();
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.startsWith(5 + 92,""), e);
        }
    }

    public int getPercentFull()
    {
        return getPercentFull(0);
    }

    /**
     * Example: currentSize 300, adjustment 50 and maxSize 1000 give 350 * 100 / 1000 = 35; integer
     * division truncates, so 999 of 1000 reports 99, and anything above maxSize is capped at 100.
     */
    public int getPercentFull(long adjustment)
    {
        synchronized (lock)
        {
            if (currentSize + adjustment > maxSize)
                return 100;

            // maxSize must be above zero here, since it is the divisor.
            return (int)((currentSize + adjustment) * 100 / maxSize);
        }
    }

    public long getCurrentSize()
    {
        synchronized (lock)
        {
            return currentSize;
        }
    }

    /**
     * No lower bound is applied, so the result goes below zero if more is removed than was added.
     */
    public long decCurrentSize(long reduce)
    {
        synchronized (lock)
        {
            currentSize -= reduce;
            return currentSize;
        }
    }

    public long incCurrentSize(long increment)
    {
        synchronized (lock)
        {
            currentSize += increment;
            return currentSize;
        }
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public long getMaxSize()
    {
        return maxSize;
    }

    public void setMaxSize(long maxSize)
    {
        this.maxSize = maxSize;
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    public void setProperties(WMSProperties properties)
    {
        this.properties = properties;
    }

    public int getFileCount()
    {
        return fileCount;
    }

    public void setFileCount(int fileCount)
    {
        this.fileCount = fileCount;
    }

    public int getLevel1FolderCount()
    {
        return levelOneFolderCount;
    }

    public void setLevel1FolderCount(int folderCount)
    {
        this.levelOneFolderCount = folderCount;
    }

    public int getLevel2FolderCount()
    {
        return levelTwoFolderCount;
    }

    public void setLevel2FolderCount(int levelTwoFolderCount)
    {
        this.levelTwoFolderCount = levelTwoFolderCount;
    }

    public long getWriteRate()
    {
        return writeRate;
    }

    public void setWriteRate(long writeRate)
    {
        this.writeRate = writeRate;
    }

    public long getWriteRateMaxBucketSize()
    {
        return writeRateMaxBucketSize;
    }

    public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize)
    {
        this.writeRateMaxBucketSize = writeRateMaxBucketSize;
    }

    public int getWriteRateFillFrequency()
    {
        return writeRateFillFrequency;
    }

    public void setWriteRateFillFrequency(int writeRateFillFrequency)
    {
        this.writeRateFillFrequency = writeRateFillFrequency;
    }

    public IBandwidthThrottler getWriteRateThrottler()
    {
        return writeRateThrottler;
    }
}
