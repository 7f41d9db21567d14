package com.lanteza.wms.logging;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.Server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's log as Bootstrap sets it up: WMSLoggerFactory.initializeLogging reads conf/log4j.properties, but its
 * test for context-log keys is hidden (every key matches), so it moves the whole file into the server's dynamic log
 * properties and configures log4j with none of it. Behind that point log4j is configured with exactly those
 * properties, and the server's loggers write through WMSLogger into logs/server.log. The file's layout,
 * ECLFPatternLayout, can't be loaded: its static initializer reads a system property under a hidden ("") name, which
 * throws; log4j's own PatternLayout stands in its place, with the file's conversion pattern.
 */
class ServerLoggingTest
{
	@TempDir
	Path home;

	@AfterEach
	void reset()
	{
		Server.logNotifier = null;
		LogManager.resetConfiguration();
	}

	@Test
	void serverLogIsWrittenThroughWMSLogger() throws Exception
	{
		System.setProperty(Bootstrap.PROP_CONFIGHOME, home.toString());
		WMSLoggerFactory.initializeLogging(Paths.get(Bootstrap.CONF_DIR, "log4j.properties").toUri().toString());
		Properties properties = Server.getInstance().getDynamicLogProperties();
		assertEquals(ECLFPatternLayout.class.getName(), properties.getProperty("log4j.appender.serverFile.layout"));
		properties.setProperty("log4j.appender.serverFile.layout", PatternLayout.class.getName());
		PropertyConfigurator.configure(properties);

		List<String> told = new ArrayList<String>();
		Server.logNotifier = (level, msg, stream, category, eventName, status, fields) -> told.add(level + " " + status + " " + msg);
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerLoggingTest.class);
		logger.info("server log line one");
		logger.debug("below the threshold");
		logger.error("server log line two", new IllegalStateException("broken"));

		List<String> lines = Files.readAllLines(home.resolve("logs").resolve("server.log"));
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d INFO .*- server log line one"), lines.get(0));
		// the exception's stack trace follows the message on the same line
		assertTrue(lines.get(1).matches(".* ERROR .*- server log line two.*IllegalStateException: broken.*"), lines.get(1));

		// the log notifier is told of the written events only, with their status (500 for errors)
		assertEquals(2, told.size());
		assertEquals("INFO 200 server log line one", told.get(0));
		assertTrue(told.get(1).startsWith("ERROR 500 server log line two"), told.get(1));
	}
}
