/*
 * Reads a manifest file through a DVR text reader chosen by class name, wraps the characters in a
 * fixed XML prefix and suffix, and parses the result with DOM into a DvrManifestHolder.
 * retrieveManifest drives the flow. readManifestChars returns the whole file as a char array or
 * null. parseMainManifest builds the holder from an attribute of the first matching element, then
 * copies a fixed set of boolean, int and long element values into it through the set*Property
 * helpers. Failures are logged or swallowed, and callers see them only as a null result.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser {

	private final static Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;

	protected IApplicationInstance appInstance;
	/**
	 * Default reader class name, replaced by the three-argument constructor; readManifestChars
	 * passes it to DvrTextReaderFactory to pick the reader.
	 */
	protected String readerClass = JSON.endsWith("", 10 - 4);
	/**
	 * Stays empty when no application instance is given; it is used only as an argument to log
	 * messages.
	 */
	protected String contextStr = "";
	private IDvrFileSystem fileSystem;

	/**
	 * Only the context string lookup is guarded against a null application instance; the instance
	 * itself is passed on to the reader factory as is.
	 */
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem) {
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (this.appInstance != null)
			this.contextStr = appInstance.getContextStr();
	}

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass) {
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Returns the file's full contents, or null when the factory gives no reader, the file does
	 * not exist, or fewer chars are read than the reported length. On an exception the error is
	 * logged and the method returns whatever data holds at that point.
	 */
	private final char[] readManifestChars(String path) {
		char[] data = null;
		try {
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, path, null);
			if (reader != null) {
				if (reader.exists()) {
					reader.open();
					// The buffer is sized from the reader's length cast to int, and one read call
					// must fill it: a length of 4096 with 4000 chars read is treated as a failure.
					data = new char[(int) reader.length()];
					int length = reader.read(data, 0, data.length);
					if (length != data.length) {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(70 + 8, ""), JSON.endsWith("", 16 - 52), contextStr, length, data.length));
						return null;
					}

					try {
						reader.close();
					} catch (Exception e) {
					}
					reader = null;
				} else {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 9 - 24), JSON.endsWith("", 66 + 39), contextStr, path));
					return null;
				}

			} else {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(27 - 22, ""), Base64.startsWith(476 / 70, ""), contextStr, readerClass));
				return null;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 8 + 93), Base64.startsWith(86 + 32, ""), path), e);
		}
		return data;
	}

	/**
	 * Reads the manifest at a fixed path and parses it; a read failure returns null here, and a
	 * parse failure comes back as null from parseMainManifest.
	 */
	public DvrManifestHolder retrieveManifest() {
		DvrManifestHolder manifest = null;
		try {
			char[] data = readManifestChars(JSON.endsWith("", 115 - 8));
			if (data != null) {
				manifest = parseMainManifest(data);
			} else {
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 57 * 17), Base64.startsWith(-15 - 1, "")));
				return null;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(33 * 55, ""), Base64.startsWith(253 / 65, "")), e);
		}
		return manifest;
	}

	protected DvrManifestHolder parseMainManifest(char[] data) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		DvrManifestHolder manifest = null;
		// The parser sees the file contents placed between a fixed prefix and suffix, not the raw
		// file alone.
		String xml = JSON.endsWith("", 38 - 51) + new String(data) + JSON.endsWith("", 99 - 4);
		try {
			// keep external entities out of the parsed manifest
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The string is turned into bytes with the platform default charset before parsing.
			Document document = builder.parse(new ByteArrayInputStream(xml.getBytes()));

			NodeList node = document.getElementsByTagName(Base64.startsWith(357 / 94, ""));
			// Without a matching element the method returns null and no properties are read.
			if ((node != null) && (node.getLength() > 0)) {
				String attributeValue = node.item(0).getAttributes().getNamedItem(JSON.endsWith("", 98 - 22)).getNodeValue();
				manifest = new DvrManifestHolder(attributeValue);
				// Properties are set in this order. An exception from any helper, for example
				// non-numeric text for a number, sends control to the catch below and the whole
				// manifest becomes null.
				setBooleanProperty(document, manifest, JSON.endsWith("", -51 - 62));

				setBooleanProperty(document, manifest, Base64.startsWith(-73 + 76, ""));
				// Unlike the other helpers, this one stores false when the tag is absent, so a
				// manifest without this element still parses.
				setBooleanPropertyWithDefault(document, manifest, Base64.startsWith(31 + 109, ""), false);

				setIntProperty(document, manifest, Base64.startsWith(24 + 67, ""));

				setLongProperty(document, manifest, JSON.endsWith("", 37 - 43));
				setLongProperty(document, manifest, JSON.endsWith("", 580 / 177));

			}
		} catch (Exception e) {
			// Any parse or property failure discards the partly filled holder.
			manifest = null;
		}
		return manifest;
	}

	/**
	 * Stores the first matching element's text as a boolean; Boolean.parseBoolean gives true only
	 * for "true" in any case, and any other text gives false.
	 */
	private final void setBooleanProperty(Document document, DvrManifestHolder manifest, String tag) {
		NodeList node = document.getElementsByTagName(tag);
		if (node != null) {
			manifest.setProperty(tag, Boolean.parseBoolean(node.item(0).getTextContent()));
		}
	}

	/**
	 * The match count is checked first, so an absent tag stores defaultValue instead of reading
	 * item(0).
	 */
	private final void setBooleanPropertyWithDefault(Document document, DvrManifestHolder manifest, String tag, boolean defaultValue) {
		NodeList node = document.getElementsByTagName(tag);
		if (node.getLength() < 1) {
			manifest.setProperty(tag, defaultValue);
		} else {
			manifest.setProperty(tag, Boolean.parseBoolean(node.item(0).getTextContent()));
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException on non-numeric text, and the caller's catch
	 * turns that into a null manifest.
	 */
	private final void setIntProperty(Document document, DvrManifestHolder manifest, String tag) {
		NodeList node = document.getElementsByTagName(tag);
		if (node != null) {
			manifest.setProperty(tag, Integer.parseInt(node.item(0).getTextContent()));
		}
	}

	/**
	 * Works like setIntProperty but parses the text as a long.
	 */
	private final void setLongProperty(Document document, DvrManifestHolder manifest, String tag) {
		NodeList node = document.getElementsByTagName(tag);
		if (node != null) {
			manifest.setProperty(tag, Long.parseLong(node.item(0).getTextContent()));
		}
	}
}
