package drmkeyserver;

import java.io.IOException;

/**
 * STAND-IN for the EZDRM key server, answers the module's own requests on this machine (127.0.0.1, the port of the
 * module's service URL setting); that server can't be had here. The module (com.lanteza.wms.drm.module.ezdrm) posts a
 * key request naming its account and content id, one a line; the key is that of the two lines joined by "/" and is
 * made and answered as BuyDRMKeyServer does. The XPath names the module's parser (EZDRMUtils) reads are hidden there and
 * read as "", so the element names are this stand-in's own.
 * Run: java drmkeyserver.EZDRMKeyServer PORT
 */
public class EZDRMKeyServer extends BuyDRMKeyServer
{
	public EZDRMKeyServer(int port) throws IOException
	{
		super(port);
	}

	@Override
	protected String assetOf(String request)
	{
		return String.join("/", request.trim().split("\\s*\n\\s*"));
	}

	public static void main(String[] args) throws Exception
	{
		new EZDRMKeyServer(Integer.parseInt(args[0])).start();
	}
}
