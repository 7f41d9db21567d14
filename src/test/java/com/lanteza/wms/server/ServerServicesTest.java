package com.lanteza.wms.server;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandApplicationStart;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandApplicationStop;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStart;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStatus;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStop;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.management.Notification;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.modeler.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server started as Bootstrap.main starts it (ServerTestHost, behind the hidden vhost list and host port names):
 * its host port, the command interface's commands and the admin interface's beans and notifications.
 * The command interface refuses every request at its authentication (the date and authorization headers are read
 * under hidden names), and its commands and their query parameters are registered and read under hidden ("") names,
 * so the commands are run as CommandInterface runs them: a request message of ours, handed to the command object.
 * The status commands stop where they encode their document (the charset name is hidden): only their refusals are
 * run here, and the status itself is read from the server and vhost they read it from.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerServicesTest
{
	static final int PORT = 19400;

	@TempDir
	static Path home;

	static Server server;

	@BeforeAll
	static void start() throws Exception
	{
		server = ServerTestHost.start(home, PORT);
	}

	@AfterAll
	static void stop()
	{
		if (server.isVHostRunning(ServerTestHost.VHOST))
			server.stopServer();
	}

	// a request as the command interface's codec makes it; the command reads its one parameter under the "" name
	static CommandInterfaceResponseMessage run(ICommandInterfaceCommand command, String query)
	{
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage("GET /" + query + " HTTP/1.1\r\nContent-Length: 0");
		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		assertTrue(command.canHandle(request));
		command.invoke(request, response);
		return response;
	}

	@Test
	@Order(1)
	void serverBindsTheVHostHostPort() throws Exception
	{
		IVHost vhost = ServerTestHost.vhost();
		assertNotNull(vhost);
		assertTrue(server.isVHostRunning(ServerTestHost.VHOST));
		assertEquals(1, vhost.getAcceptors().size());
		try (Socket socket = new Socket("127.0.0.1", PORT))
		{
			assertTrue(socket.isConnected());
		}
	}

	@Test
	@Order(2)
	void commandsStartAndStopAVHostAndItsApplication() throws Exception
	{
		// a second vhost "live" in the vhost list, whose application and instance are also named "live"
		VHostItem item = new VHostItem();
		item.setName("live");
		item.setConfigDir(home.toString());
		server.getVHostList().getVHostMap().put("live", item);

		assertEquals(200, run(new CommandInterfaceCommandVHostStart(), "?=live").getResponseCode());
		IVHost vhost = VHostSingleton.getInstance("live");
		assertNotNull(vhost);
		assertTrue(new File(Application.getApplicationPath(vhost, "live")).mkdirs());

		assertEquals(200, run(new CommandInterfaceCommandApplicationStart(), "?=live").getResponseCode());
		assertTrue(vhost.getApplication("live").getAppInstanceNames().contains("live"));

		assertEquals(200, run(new CommandInterfaceCommandApplicationStop(), "?=live").getResponseCode());
		assertFalse(vhost.getApplication("live").getAppInstanceNames().contains("live"));

		assertEquals(200, run(new CommandInterfaceCommandVHostStop(), "?=live").getResponseCode());
		assertFalse(server.isVHostRunning("live"));
		assertTrue(server.isVHostRunning(ServerTestHost.VHOST));
	}

	@Test
	@Order(3)
	void commandsRefuseWhatTheyCannotFind()
	{
		// unknown vhost: 404; no vhost parameter: 400
		assertEquals(404, run(new CommandInterfaceCommandVHostStart(), "?=nosuchvhost").getResponseCode());
		assertEquals(404, run(new CommandInterfaceCommandVHostStatus(), "?=nosuchvhost").getResponseCode());
		assertEquals(404, run(new CommandInterfaceCommandApplicationStart(), "?=nosuchvhost").getResponseCode());
		assertEquals(400, run(new CommandInterfaceCommandVHostStop(), "").getResponseCode());
		assertFalse(server.isVHostRunning("nosuchvhost"));
	}

	@Test
	@Order(4)
	void adminBeansAndLicenceLimitNotification() throws Exception
	{
		// AdminAgent registers the server's counters under hidden object names (which fail); behind that, one of
		// them under a name of ours, read back as the admin interface reads its beans
		ConnectionCounter counter = server.getConnectionCounter();
		Registry.getRegistry(null, null).registerComponent(counter, "test:name=ConnectionCounter", counter.getClass().getName());
		try
		{
			assertEquals(counter.getCurrent(), AdminAgent.getMBeanValueLong("test:name=ConnectionCounter", "current", -1));
		}
		finally
		{
			Registry.getRegistry(null, null).unregisterComponent("test:name=ConnectionCounter");
		}

		List<Notification> received = new ArrayList<Notification>();
		AdminServerNotifier.getInstance().addNotificationListener((n, handback) -> received.add(n), null, null);
		Client client = new Client(ServerTestHost.vhost(), 5);
		AdminServerNotifier.sendConnectionLicenseLimit(client, AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT);
		assertEquals(1, received.size());
		assertEquals(AdminServerNotifier.NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT, received.get(0).getType());
		// the limit's details (vhost, application, instance, ip, referrer) travel as the notification's source
		assertTrue(received.get(0).getSource().toString().contains(ServerTestHost.VHOST));
	}

	@Test
	@Order(5)
	void serverStopCommandStopsTheServer() throws Exception
	{
		// every command is registered under the same hidden name: the handler gives the first, the server stop
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage("GET / HTTP/1.1");
		ICommandInterfaceCommand command = server.getCommandInterfaceCommandHandler().getCommand("", request);
		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		command.invoke(request, response);
		assertEquals(200, response.getResponseCode());
		for (int i = 0; i < 100 && server.isVHostRunning(ServerTestHost.VHOST); i++)
			Thread.sleep(100);
		assertFalse(server.isVHostRunning(ServerTestHost.VHOST));
	}

	@Test
	@Order(6)
	void httpRequestsAreSentWithTheirMethod() throws Exception
	{
		// a local HTTP server that answers with the method it was asked with
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			byte[] answer = exchange.getRequestMethod().getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		http.start();
		try
		{
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
			assertEquals("GET", new String(HTTPUtils.HTTPRequestToByteArray(url, "GET", null, null), StandardCharsets.US_ASCII));
			assertEquals("DELETE", new String(HTTPUtils.HTTPRequestToByteArray(url, "DELETE", null, null), StandardCharsets.US_ASCII));
			File file = home.resolve("answer.txt").toFile();
			assertTrue(HTTPUtils.HTTPRequestToFile(file, url, "DELETE", null, null));
			assertEquals("DELETE", Files.readString(file.toPath()));
		}
		finally
		{
			http.stop(0);
		}
	}
}
