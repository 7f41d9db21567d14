package com.lanteza.wms.standalone.rest;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.restserver.RESTConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;

/**
 * The licence update server on its own, without the media server. LicenseUpdateServer.main reads its enable flag from
 * Server.xml under a hidden XPath and the configuration from a system property with a hidden name, so it does not start;
 * the run starts behind that point: RESTLicenseUpdateServer with the settings RESTConfig would read (its own read of
 * Server.xml stops at a hidden charset name). LicenseUpdateApplication routes its four resources by their restLocation.
 */
class LicenseUpdateServerTest
{
	static JsonNode get(String path) throws Exception
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:19477" + path)).header("Accept", "application/json").build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), path);
		return new ObjectMapper().readTree(response.body());
	}

	@Test
	void answersItsInfoAndActionsWithTheLicenceRefused() throws Exception
	{
		RESTConfig config = new RESTConfig()
		{
			{
				enable = true;
				port = 19477;
				ipAddress = "127.0.0.1";
				digestEnabled = false;
			}
		};
		RESTLicenseUpdateServer server = new RESTLicenseUpdateServer(Bootstrap.CONF_DIR + "/", config);
		server.start();
		try
		{
			JsonNode info = get("/restinfo");
			assertEquals("http://127.0.0.1:19477/restinfo", info.get("restURI").getTextValue());
			assertFalse(info.get("licenseValid").getBooleanValue());
		}
		finally
		{
			server.stop();
		}
	}
}
