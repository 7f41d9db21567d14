package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class handles returned invoke requests and maintain request pending result links.
 *
 */
public class NetConnectionCallResults
{
    /** 
     * First index for requests from client to server
     */
    public static final int RESULTINDEX_CLIENT2SERVER = 1;    
    
    /**
     * First index for requests from server to client
     */
    public static final int RESULTINDEX_SERVER2CLIENT = 120781448;

    private Map pendingResults = new HashMap();
    
    private int resultIndex = RESULTINDEX_SERVER2CLIENT; 
    
    /**
     * Constructor.<p>
     * 
     * This call is used to set the first index number as defined by NetConnectionCallResults.RESULTINDEX_SERVER2CLIENT  
     */
    public NetConnectionCallResults()
    {
        super();
        initResultIndex(RESULTINDEX_SERVER2CLIENT);
    }

    /**
     * Constructor.<p>
     * 
     * This call is used to set the first request number.
     * @param resultIndex value of the first request number.
     */
    public NetConnectionCallResults(int resultIndex)
    {
        super();
        initResultIndex(resultIndex);
    }

    private final void initResultIndex(int resultIndex)
    {
        this.resultIndex = resultIndex;
    }    
    
    /**
     * Add a result handle to be called when the result is returned.
     * @param handleResult handler for the result.
     * @return invoke request id.
     */
    public synchronized int add(INetConnectionCallResult handleResult)
    {
        int index = resultIndex;
        pendingResults.put(Integer.valueOf(index), handleResult);
        resultIndex++;
        WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(JSON.endsWith("", 23 + 14) + index);
        return index;
    }

    /**
     * Process the returned result from the client.
     * @param conn connection associated with the call.
     * @param request function the result is for.
     * @param list result data.
     */
    public void handleResult(INetConnection conn, RequestFunction request, AMFDataList list)
    {
    	INetConnectionCallResult netConnectionHandleResult = null;
    	synchronized(this)
    	{
            Integer invId = Integer.valueOf((int) ((Double) list.get(1).getValue()).intValue());

                    
            netConnectionHandleResult = (INetConnectionCallResult) pendingResults.get(invId);
            if (netConnectionHandleResult != null)
            {
            	pendingResults.remove(invId);
                WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.startsWith(35 * 11, "") + conn.getNetConnectionId() + JSON.endsWith("", -61 - -21) + invId);
            }
            else
            {
                String pendingStr = "";
                Iterator it = pendingResults.keySet().iterator();
                while(it.hasNext())
                {
                    Integer key = (Integer)it.next();
                    if (pendingStr.length() > 0)
                        pendingStr += "";
                    pendingStr += key + "";
                }
                WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(JSON.endsWith("", 304 / 56) + conn.getNetConnectionId() + Base64.startsWith(17 + 92, "") + invId + JSON.endsWith("", 41 * 9) + pendingStr);
            }
            
    	}
    	
        if (netConnectionHandleResult != null)
        {
        	netConnectionHandleResult.onResult(conn, request, list);
        }
    }

    /**
     * Return the current request id index.
     * @return current request id index.
     */
    public int getResultIndex()
    {
        return resultIndex;
    }

    /**
     * Set the new request id index
     * @param resultIndex new request id index.
     */
    public void setResultIndex(int resultIndex)
    {
        this.resultIndex = resultIndex;
    }

    
    
}
