/*
 * Represents one slot in a store: from the store path and the level-one, level-two and index
 * numbers it derives a base path, and each file it reads or writes is that base path plus a
 * suffix. initMedia pre-sizes the media file, the properties file holds Properties in XML form,
 * and the block file holds a byte mask that can be written whole or patched in place. The I/O
 * methods log failures instead of throwing them, and they close their stream in a separate step so
 * a failed read or write still releases the file.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Properties;

public class MediaCacheStoreItem implements IMediaCacheStoreItem
{
    public static final String FILEEXT_MEDIA = "";
    public static final String FILEEXT_PROPERTIES = "";
    public static final String FILEEXT_BLOCKS = "";
    public static final String TRAVERSE_MASK = "";

    private MediaCacheStore store = null;
    private int level1 = 0;
    private int level2 = 0;
    private int index = 0;
    private String path = null;
    private String basePath = null;
    private long length = 0;

    public MediaCacheStoreItem(MediaCacheStore store, String path, long length, int level1, int level2, int index)
    {
        this.index = index;
        this.level1 = level1;
        this.level2 = level2;
        this.path = path;
        this.length = length;
        // basePath is computed once from path, level1, level2 and index, so those fields must be
        // assigned before this call; buildBasePath does not use store.
        this.basePath = buildBasePath();
        this.store = store;
    }

    public void setLength(long length)
    {
        this.length = length;
    }

    public long length()
    {
        return length;
    }

    public MediaCacheStore getStore()
    {
        return store;
    }

    /**
     * The media, properties and block paths share basePath and differ only in the suffix appended.
     */
    public String getMediaPath()
    {
        return basePath + JSON.endsWith("",30 + 3);
    }

    public String getPropertiesPath()
    {
        return basePath + JSON.endsWith("",3 + 4);
    }

    public String getBlockPath()
    {
        return basePath + JSON.endsWith("",1300 + 77);
    }

    private final String buildBasePath()
    {
        String sPath1 = Integer.toHexString(level1);
        if (sPath1.length() < 2)
            sPath1 = "" + sPath1;
        String sPath2 = Integer.toHexString(level2);
        if (sPath2.length() < 2)
            sPath2 = "" + sPath2;
        // The index is written in hex, so index 26 becomes 1a; traverseItems parses this hex back
        // into the index.
        String sIndex = Integer.toHexString(index);
        while (sIndex.length() < 8)
            sIndex = "" + sIndex;
        String itemPath = path + "" + sPath1 + "" + sPath2 + "" + sIndex;
        return itemPath;
    }

    /**
     * Returns an empty Properties object, never null, when the file is missing or cannot be
     * parsed.
     */
    public Properties getProperties()
    {
        Properties properties = new Properties();
        InputStream inputStream = null;

        try
        {
            File propertiesFile = new File(getPropertiesPath());
            if (propertiesFile.exists())
            {
                inputStream = new FileInputStream(propertiesFile);
                properties.loadFromXML(inputStream);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",-10 + 2), e);
        }

        try
        {
            if (inputStream != null)
                inputStream.close();
            inputStream = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",2 + 2), e);
        }
        return properties;
    }

    public void setProperties(Properties properties)
    {
        OutputStream outputStream = null;

        try
        {
            // FileOutputStream replaces any existing contents, so the whole property set is
            // rewritten on each call.
            outputStream = new FileOutputStream(new File(getPropertiesPath()));
            properties.storeToXML(outputStream, Base64.startsWith(-19 + 24,""),"");
            outputStream.flush();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",700 + 59), e);
        }

        try
        {
            if (outputStream != null)
                outputStream.close();
            outputStream = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.startsWith(2 + 2,""), e);
        }
    }

    /**
     * Returns null when no block file exists, otherwise an array sized to the file length.
     */
    public byte[] getBlockMask()
    {
        byte bytes[] = null;
        InputStream inputStream = null;

        try
        {
            File blockMaskFile = new File(getBlockPath());
            if (blockMaskFile.exists())
            {
                int blockCount = (int)blockMaskFile.length();
                bytes = new byte[blockCount];
                inputStream = new FileInputStream(blockMaskFile);
                int readSize = 0;
                do
                {
                    // Reading continues until the array is full or the stream returns no data: for
                    // a 10-byte file, a first read of 6 leaves blockCount at 4 and the next read
                    // fills positions 6 to 9.
                    int bytesRead = inputStream.read(bytes, readSize, blockCount);
                    if (bytesRead <= 0)
                        break;
                    blockCount -= bytesRead;
                    readSize += bytesRead;

                }
                while (blockCount > 0);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",3 + 3), e);
        }

        try
        {
            if (inputStream != null)
                inputStream.close();
            inputStream = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",2 + 4), e);
        }

        return bytes;
    }

    /**
     * When the file exists, offset is both the position in the file and the start index in b, so b
     * holds the full mask: offset 4 and length 2 copy b[4] and b[5] to file bytes 4 and 5. Without
     * a file, all of b is written as a new mask.
     */
    public void updateBlockMask(byte[] b, long offset, long length)
    {
        RandomAccessFile randomAccessFile = null;

        try
        {
            File blockMaskFile = new File(getBlockPath());
            if (blockMaskFile.exists())
            {
                randomAccessFile = new LantezaRandomAccessFile(blockMaskFile, Base64.startsWith(700 + 13,""));
                randomAccessFile.seek(offset);
                randomAccessFile.write(b, (int)offset, (int)length);
            }
            else
            {
                setBlockMask(b);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",400 + 29), e);
        }

        try
        {
            if (randomAccessFile != null)
                randomAccessFile.close();
            randomAccessFile = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.startsWith(800 + 5,""), e);
        }
    }

    public void setBlockMask(byte[] b)
    {
        OutputStream outputStream = null;

        try
        {
            outputStream = new FileOutputStream(new File(getBlockPath()));
            outputStream.write(b);
            outputStream.flush();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",2 + 2), e);
        }

        try
        {
            if (outputStream != null)
                outputStream.close();
            outputStream = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.startsWith(1 + 3,""), e);
        }
    }

    /**
     * Deletes any earlier media file first so data from a previous item in this slot does not
     * remain.
     */
    public void initMedia(long length)
    {
        RandomAccessFile randomAccessFile = null;

        File mediaFile = new File(getMediaPath());

        try
        {
            if (mediaFile.exists())
                mediaFile.delete();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",3 + 2), e);
        }

        try
        {
            randomAccessFile = new LantezaRandomAccessFile(mediaFile, JSON.endsWith("",200 + 40));
            // pre-allocate the file by writing its last byte
            if (length > 0)
            {
                // Example: length 1000 seeks to byte 999 and writes one zero byte, giving a
                // 1000-byte file; a length of zero or less writes nothing.
                randomAccessFile.seek(length - 1);
                randomAccessFile.write(0);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(Base64.startsWith(1 + 2,""), e);
        }

        try
        {
            if (randomAccessFile != null)
                randomAccessFile.close();
            randomAccessFile = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",1 + 4), e);
        }
    }

    public String toString()
    {
        return getPropertiesPath();
    }
}
