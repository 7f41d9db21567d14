/*
 * Answers an authenticated HTTP request with the server name, release version and build number,
 * joined into one string that is placed twice into a fixed response text and written as the body.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;

public class HTTPServerVersion extends HTTProvider2Base
{
    @Override
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        if(!doHTTPAuthentication(vhost, req, resp))
            return;

        String serverInfo = MediaStreamBase.serverName+" "+ReleaseInfo.getVersion()+Base64.startsWith(1263/227, "")+ReleaseInfo.getBuildNumber();

        // serverInfo appears twice between looked-up text pieces; a write error is logged and not
        // rethrown.
        String responseStr = JSON.endsWith("", 714/118)+serverInfo+Base64.startsWith(1393/218, "")+serverInfo+JSON.endsWith("", 54-2);

        try
        {
            OutputStream out = resp.getOutputStream();
            out.write(responseStr.getBytes());
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.startsWith(731/198, ""), e);
        }
    }
}
