package com.lanteza.wms.rest.restserver;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.server.ServerConfig;
import com.lanteza.wms.rest.stats.CurrentMachineStatistics;
import com.lanteza.wms.rest.vhosts.VHostAction;
import com.lanteza.wms.server.Server;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REST server on the running server. Server starts it only where Server.xml's REST flag is read, and its own
 * settings (RESTConfig) are read from Server.xml through a hidden charset name, so the run starts behind both: a
 * RESTServer made as Server makes it, with the settings that RESTConfig would read. createInboundRoot finds the
 * resources by scanning a hidden package name, so they are attached as it attaches them: at their restLocation.
 */
class RESTServerTest
{
	static Path conf;
	/**
	 * Holds every RESTServer that start(int, String, String) made, including those started inside
	 * tests, so stop() reaches them all.
	 */
	static List<RESTServer> servers = new ArrayList<RESTServer>();

	@BeforeAll
	static void start(@TempDir Path home) throws Exception
	{
		ServerTestHost.start(home, 19470);
		conf = home.resolve("conf");
		// The resources are registered after this server is up; tests only send requests once all
		// of @BeforeAll has run.
		start(19471, "none", null);
		ResetletApplication.addAuthorizedRESTAPI(CurrentMachineStatistics.class);
		ResetletApplication.addAuthorizedRESTAPI(ServerConfig.class);
		ResetletApplication.addAuthorizedRESTAPI(VHostAction.class, VHostAction.class.getAnnotation(WMSAction.class).restLocation());
	}

	static void start(int port, String authenticationMethod, String ipWhiteList) throws Exception
	{
		RESTConfig config = new RESTConfig();
		config.enable = true;
		config.port = port;
		config.ipAddress = "127.0.0.1";
		config.authenticationMethod = authenticationMethod;
		// Only "digest" turns digest on; "none" leaves it false.
		config.digestEnabled = "digest".equals(authenticationMethod);
		config.ipWhiteList = ipWhiteList;
		// The configuration folder is passed with a trailing separator.
		RESTServer server = new RESTServer(conf + "/", config);
		server.start();
		servers.add(server);
	}

	@AfterAll
	static void stop() throws Exception
	{
		// The REST servers stop before the server instance, so none is left holding its port.
		for (RESTServer server : servers)
			server.stop();
		Server.getInstance().stopServer();
	}

	/**
	 * Sets the Accept header only when one is given, and sets the JSON Content-Type only when a
	 * body is sent. With no body the request uses noBody(). Each call makes its own HttpClient.
	 */
	static HttpResponse<String> call(String method, int port, String path, String accept, String body) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
		if (accept != null)
			request.header("Accept", accept);
		if (body != null)
			request.header("Content-Type", "application/json");
		request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void answersTheRunningServersFiguresAsJSONAndXML() throws Exception
	{
		// the machine and server figures, as JSON where asked for and as XML by default
		HttpResponse<String> json = call("GET", 19471, "/v1/_defaultServer_/monitoring", "application/json", null);
		assertEquals(200, json.statusCode());
		JsonNode figures = new ObjectMapper().readTree(json.body());
		assertEquals("http://127.0.0.1:19471/v1/_defaultServer_/monitoring", figures.get("restURI").getTextValue());
		// The count is compared with the live counter as it stands when the assertion runs.
		assertEquals(Server.getInstance().getConnectionCounter().getCurrent(), figures.get("connectionCount").getLongValue());
		assertTrue(figures.get("heapUsed").getLongValue() > 0);
		assertTrue(figures.get("memoryUsed").getLongValue() > 0);
		// With no Accept header the answer is XML, whose root element carries the restURI as an
		// attribute.
		HttpResponse<String> xml = call("GET", 19471, "/v1/_defaultServer_/monitoring", null, null);
		assertEquals(200, xml.statusCode());
		assertTrue(xml.body().startsWith("<CurrentMachineStatistics restURI=\"http://127.0.0.1:19471/v1/_defaultServer_/monitoring\">"), xml.body());
		assertTrue(xml.body().contains("<HeapUsed>"));
	}

	@Test
	void refusesCallsWithoutTheCredentialsOrAddressTheSettingsAskFor() throws Exception
	{
		start(19472, "digest", null);
		HttpResponse<String> refused = call("GET", 19472, "/v1/_defaultServer_/monitoring", "application/json", null);
		assertEquals(401, refused.statusCode());
		// orElse("") makes a missing header fail the assertion below instead of throwing.
		String challenge = refused.headers().firstValue("WWW-Authenticate").orElse("");
		assertTrue(challenge.startsWith("Digest ") && challenge.contains("qop=\"auth\"") && challenge.contains("nonce=\""), challenge);

		start(19476, "none", "10.9.8.7");
		assertEquals(403, call("GET", 19476, "/v1/_defaultServer_/monitoring", "application/json", null).statusCode());
		assertEquals(200, call("GET", 19471, "/v1/_defaultServer_/monitoring", "application/json", null).statusCode());
	}
}
