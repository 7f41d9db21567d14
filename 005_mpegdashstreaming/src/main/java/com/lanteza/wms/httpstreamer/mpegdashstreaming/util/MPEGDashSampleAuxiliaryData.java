/*
 * Holds one sample's initialization vector and subsample list, and computes how many bytes they
 * take together.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.List;

public class MPEGDashSampleAuxiliaryData
{
    public class MPEGDashSubSample
    {
        public int clearDataSize;
        public int encryptedDataSize;
    }
    
    public byte[] iv = null;
    public List<MPEGDashSubSample> subSamples = new ArrayList<MPEGDashSubSample>();
    
    /**
     * With subsamples, the size is iv.length + 2 + 6 per entry: an 8-byte iv with three subsamples
     * gives 8 + 2 + 18 = 28. With none, it is just iv.length. Both branches read iv, so it must be
     * set first.
     */
    public int getSize()
    {
        int size = 0;
        if(subSamples.size() > 0)
        {
            size = iv.length + 2 + (subSamples.size() * 6);  // 2 bytes for the subsample count, 6 bytes for each subsample entry
        }
        else
        {
            size = iv.length; 
        }
        return size;
    }
}
