/*
 * Answers GET with a plain-text line made of the product name, the release version and the build
 * number from ReleaseInfo.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class RootResource extends ServerResource
{
	@Get
	public Representation displayInfo()
	{
		String product = MediaStreamBase.p;
		// The product and version are joined by a space, and a fixed separator comes before the
		// build number.
		String version = product + " " + ReleaseInfo.getVersion();
		String build = version + Utils.substring("",111+92) + ReleaseInfo.getBuildNumber();

		return new StringRepresentation(build);
	}
}
