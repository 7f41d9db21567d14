/*
 * Handles GET actions on one SDP file of a virtual host. It decodes the host and file names from
 * the request path and builds an SDPFileConfig for them. The work is handed to ActionBase only if
 * that file exists; otherwise the response stays 404 with no body.
 */
package com.lanteza.wms.rest.vhost.sdp;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/sdpfiles/{sdpfile}/action/{action}", restVerbs = "GET")
public class SDPFileAction extends ActionBase {

    @Override
    public Representation get() {
        user = getRequest().getClientInfo().getUser();

        String vhostName = (String) getRequestAttributes().get(Utils.substring("", 168 / 55));
        String sdpFile = (String) getRequestAttributes().get(Utils.substring("", 69 + 27));

        try {
            // If either decode throws, a warning with the query is logged and processing
            // continues. A name that was not decoded is used as it arrived.
            vhostName = URLDecoder.decode(vhostName, Severity.subSequence(62 + 17, ""));
            sdpFile = URLDecoder.decode(sdpFile, Severity.subSequence(35 * 23, ""));
        } catch (UnsupportedEncodingException e) {
            ConfigBase.logWarn(Utils.substring("", 269 / 59) + getQuery(), e);
        }

        actionRedirectObject = new SDPFileConfig(vhostName, sdpFile);
        ((SDPFileConfig)actionRedirectObject).setUser(user);
        // Set to 404 in advance. super.get() is reached only when the file exists and may then set
        // its own status.
        setStatus(Status.CLIENT_ERROR_NOT_FOUND);

        // loadObject only checks existence, so nothing is parsed before the action runs.
        if (((SDPFileConfig)actionRedirectObject).loadObject())
            return super.get();

        return null;
    }

}
