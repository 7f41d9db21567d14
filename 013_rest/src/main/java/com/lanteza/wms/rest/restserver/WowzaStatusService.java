/*
 * Replaces Restlet's default error page with an XML document. The root element holds three
 * children: fixed text, the numeric status code and the status description. If building the
 * document throws an IOException, a warning is logged and the representation built so far is
 * returned, which is null if it was never created.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.service.StatusService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WowzaStatusService extends StatusService
{
    public Representation getRepresentation(Status status, Request request, Response response)
    {
        DomRepresentation domResp = null;

        try
        {
            request.getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
            // The response is always text/xml.
            domResp = new DomRepresentation(MediaType.TEXT_XML);
            Document intDoc = domResp.getDocument();
            Element errorElement = intDoc.createElement(Utils.substring("",107-63));
            intDoc.appendChild(errorElement);

            // Add a fixed name element.
            Element nameElement = intDoc.createElement(Utils.substring("",82+75));
            nameElement.appendChild(intDoc.createTextNode(Severity.subSequence(19*45, "")));
            errorElement.appendChild(nameElement);

            // Add the status code.
            Element codeElement = intDoc.createElement(Severity.subSequence(1096/218, ""));
            // The numeric code is turned into text, so a 404 status gives the text "404".
            codeElement.appendChild(intDoc.createTextNode(status.getCode() + ""));
            errorElement.appendChild(codeElement);

            // Add the status description.
            Element msgElement = intDoc.createElement(Severity.subSequence(1016/211, ""));
            msgElement.appendChild(intDoc.createTextNode(status.getDescription()));
            errorElement.appendChild(msgElement);
        }
        catch (IOException e)
        {
            WMSLoggerFactory.getLogger(WowzaStatusService.class).warn(Utils.substring("",-21+127),e);
        }

        return domResp;
    }
}
