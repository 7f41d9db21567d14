/*
 * Keeps one shared object's slots, plus a byte queue of pending events for each connected client.
 * handleMessage decodes a client message and calls connect, disconnect, setProperty,
 * removeProperty or sendMessage. Each of these appends events to the queues under the object's
 * lock, and getClientUpdates later drains one client's queue into a response. version rises with
 * every change and is sent with each update. dirty marks unsaved changes for flush, which writes
 * the slots as XML that load reads back in the constructor.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A shared object of an application instance: named slots of AMF values that every connected
 * client sees. Clients use it over RTMP shared object messages (type 0x13, AMF3 clients 0x10);
 * the changes for each client are queued and sent with the client's next response
 * (getClientUpdates). A persistent one is kept in [storage dir]/[name].rso.
 */
public class SharedObject implements ISharedObject
{
	public static final String FILE_EXTENSION = ".rso";

	// RTMP shared object event types
	public static final int EVENT_USE = 1;
	public static final int EVENT_RELEASE = 2;
	public static final int EVENT_REQUEST_CHANGE = 3;
	public static final int EVENT_CHANGE = 4;
	public static final int EVENT_SUCCESS = 5;
	public static final int EVENT_SEND_MESSAGE = 6;
	public static final int EVENT_CLEAR = 8;
	public static final int EVENT_REMOVE = 9;
	public static final int EVENT_REQUEST_REMOVE = 10;
	public static final int EVENT_USE_SUCCESS = 11;

	private String name = null;
	private boolean persistent = false;
	private String storageDir = null;
	private ISharedObjects parent = null;
	/**
	 * Counts changes to the object; a persistent object resumes from its saved Version.
	 */
	private int version = 0;
	/**
	 * Set by every change and cleared only by a successful flush.
	 */
	private boolean dirty = false;
	private Map<String, SharedObjectSlot> slots = new LinkedHashMap<String, SharedObjectSlot>();
	/**
	 * Each connected client's pending events in writeEvent's encoding; isConnected tests whether a
	 * client has a key here.
	 */
	private Map<IClient, ByteArrayOutputStream> clients = new HashMap<IClient, ByteArrayOutputStream>();

	public SharedObject(String name, boolean persistent, String storageDir)
	{
		this.name = name;
		this.persistent = persistent;
		this.storageDir = storageDir;
		// Loads before any client connects, so the first client's snapshot already holds the saved
		// slots.
		if (persistent)
			load();
	}

	public String getName()
	{
		return name;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
	}

	public synchronized AMFData getProperty(String key)
	{
		SharedObjectSlot slot = slots.get(key);
		return slot == null ? null : slot.getData();
	}

	public void setProperty(String key, AMFData value)
	{
		setProperty(null, key, value);
	}

	private synchronized void setProperty(IClient client, String key, AMFData value)
	{
		// Every set raises the version, even when the value is unchanged.
		version++;
		dirty = true;
		SharedObjectSlot slot = slots.get(key);
		if (slot == null)
		{
			slot = new SharedObjectSlot(key, value);
			slots.put(key, slot);
		}
		else
		{
			slot.setData(value);
			// A new slot keeps its initial slot version; only an update of an existing key raises
			// it.
			slot.incSlotVersion();
		}
		slot.setSoVersion(version);
		slot.setLastOperation(EVENT_CHANGE);
		// 0 marks a change made by the server through setProperty(key, value).
		slot.setLastClientId(client == null ? 0 : client.getClientId());

		byte[] change = encodeSlot(key, value);
		for (Map.Entry<IClient, ByteArrayOutputStream> entry : clients.entrySet())
		{
			// The requesting client gets only a success event with the key, and every other client
			// gets the key and new AMF0 value. For a server change client is null, which matches
			// no entry, so every client gets the change.
			if (entry.getKey() == client)
				writeEvent(entry.getValue(), EVENT_SUCCESS, encodeString(key));
			else
				writeEvent(entry.getValue(), EVENT_CHANGE, change);
		}
	}

	private synchronized void removeProperty(IClient client, String key)
	{
		// Removing an unknown key does nothing: no version rise, no dirty flag and no events.
		if (slots.remove(key) == null)
			return;
		version++;
		dirty = true;
		for (ByteArrayOutputStream events : clients.values())
			writeEvent(events, EVENT_REMOVE, encodeString(key));
	}

	/**
	 * Not synchronized itself; handleMessage calls it inside synchronized(so), so no queue is
	 * drained while it writes.
	 */
	private void sendMessage(byte[] data)
	{
		for (ByteArrayOutputStream events : clients.values())
			writeEvent(events, EVENT_SEND_MESSAGE, data);
	}

	public void connect(IClient client)
	{
		synchronized(this)
		{
			// A new queue starts with use-success, clear and one change per slot, which is a full
			// snapshot; a second connect for the same client replaces its old queue.
			ByteArrayOutputStream events = new ByteArrayOutputStream();
			writeEvent(events, EVENT_USE_SUCCESS, new byte[0]);
			writeEvent(events, EVENT_CLEAR, new byte[0]);
			for (SharedObjectSlot slot : slots.values())
				writeEvent(events, EVENT_CHANGE, encodeSlot(slot.getName(), slot.getData()));
			clients.put(client, events);
		}
		// Registration and the parent notification run outside the lock, so listeners may call
		// back into this object.
		client.registerSharedObject(this);
		if (parent != null)
			parent.notifySharedObjectConnect(this, client);
	}

	public void disconnect(IClient client)
	{
		boolean connected = false;
		synchronized(this)
		{
			// Checked before removal, so only a client that really was connected causes a
			// disconnect notification.
			connected = clients.containsKey(client);
		}
		removeClient(client);
		if (connected && parent != null)
			parent.notifySharedObjectDisconnect(this, client);
	}

	public void removeClient(IClient client)
	{
		synchronized(this)
		{
			clients.remove(client);
		}
		// Runs even when the client was not in the map.
		client.unregisterSharedObject(this);
	}

	public synchronized boolean isConnected(IClient client)
	{
		return clients.containsKey(client);
	}

	// sends the client the events queued for it since its last update
	public void getClientUpdates(IClient client)
	{
		// Takes the queue and clears it under the lock, then builds the message outside the lock;
		// events that arrive meanwhile go into the emptied queue for the next call.
		byte[] events = null;
		int soVersion = 0;
		synchronized(this)
		{
			ByteArrayOutputStream pending = clients.get(client);
			if (pending == null || pending.size() == 0)
				return;
			events = pending.toByteArray();
			pending.reset();
			soVersion = version;
		}
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The header is the name as a 2-byte length plus UTF-8, the version, the flags (2 when
			// persistent) and a zero int; "chat" at version 7 starts 00 04, then the four name
			// bytes, then 00 00 00 07.
			out.write(encodeString(name));
			out.writeInt(soVersion);
			out.writeInt(persistent ? 2 : 0);
			out.writeInt(0);
			out.write(events);
			ResponseFunction message = new ResponseFunction(client);
			message.setType(0x13);
			message.addBytes(bytes.toByteArray());
			client.getRespFunctions().add(message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error("getClientUpdates: " + name, e);
		}
	}

	/**
	 * Handles one shared object message of a client: use, release, change and remove requests
	 * and send messages, on the shared objects of the client's application instance.
	 */
	public static void handleMessage(IClient client, RequestFunction function)
	{
		// A client with no application instance has no shared objects, so its message is dropped.
		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
			return;
		ByteBuffer buffer = ByteBuffer.wrap(function.getData());
		// Type 0x10 has one extra leading byte, which is skipped; the rest of the layout is the
		// same as 0x13.
		if (function.getType() == 0x10)
			buffer.get();
		String soName = readString(buffer);
		buffer.getInt();
		// Bit 2 of the flags picks the persistent or the temporary collection, matching the 2 that
		// getClientUpdates writes.
		boolean soPersistent = (buffer.getInt() & 2) != 0;
		buffer.getInt();

		ISharedObjects sharedObjects = appInstance.getSharedObjects(soPersistent);
		// May be null; events for an unknown object are skipped until a use event creates it.
		SharedObject so = (SharedObject)sharedObjects.get(soName);
		// 5 bytes is the event header: one type byte and a 4-byte length.
		while (buffer.remaining() >= 5)
		{
			int type = buffer.get() & 0xFF;
			int len = buffer.getInt();
			// data covers only this event's bytes, and buffer moves past them before the event is
			// handled.
			ByteBuffer data = buffer.slice();
			data.limit(len);
			buffer.position(buffer.position() + len);

			if (type == EVENT_USE)
			{
				so = (SharedObject)sharedObjects.getOrCreate(soName);
				if (!so.isConnected(client))
					so.connect(client);
			}
			else if (so == null)
				continue;
			else if (type == EVENT_RELEASE)
				so.disconnect(client);
			else if (type == EVENT_REQUEST_CHANGE)
			{
				// One change request can carry several key and AMF value pairs, which are read
				// until data runs out.
				while (data.hasRemaining())
				{
					String key = readString(data);
					so.setProperty(client, key, AMFData.deserializeInnerObject(data, new AMFDataContextDeserialize()));
				}
			}
			else if (type == EVENT_REQUEST_REMOVE)
				so.removeProperty(client, readString(data));
			else if (type == EVENT_SEND_MESSAGE)
			{
				byte[] message = new byte[data.remaining()];
				data.get(message);
				synchronized(so)
				{
					so.sendMessage(message);
				}
			}
		}
	}

	public synchronized void flush()
	{
		// Objects that are temporary, unchanged or without a storage directory are not written.
		if (!persistent || !dirty || storageDir == null)
			return;
		try
		{
			File file = getFile();
			// Creates the storage directory if it is missing; the file is then rewritten as a
			// whole.
			file.getParentFile().mkdirs();
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			writer.println("<SharedObject>");
			writer.println("\t<Version>" + version + "</Version>");
			writer.println("\t<Slots>");
			for (SharedObjectSlot slot : slots.values())
			{
				writer.println("\t\t<Slot>");
				slot.flush(writer, "\t\t\t");
				writer.println("\t\t</Slot>");
			}
			writer.println("\t</Slots>");
			writer.println("</SharedObject>");
			writer.close();
			// Cleared only when no exception was thrown, so a failed write is tried again by the
			// next flush.
			dirty = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error("flush: " + name, e);
		}
	}

	private void load()
	{
		// With no directory or no file, the object starts empty at version 0.
		if (storageDir == null)
			return;
		File file = getFile();
		if (!file.exists())
			return;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Turns off external entities, so parsing does not load outside content that the file
			// refers to.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(file);
			NodeList versionNodes = doc.getElementsByTagName("Version");
			if (versionNodes.getLength() > 0)
				version = Integer.parseInt(versionNodes.item(0).getTextContent().trim());
			NodeList slotNodes = doc.getElementsByTagName("Slot");
			for (int i = 0; i < slotNodes.getLength(); i++)
			{
				SharedObjectSlot slot = SharedObjectSlot.load((Element)slotNodes.item(i));
				// Slots that SharedObjectSlot.load returns as null are skipped; a parse error
				// stops loading but keeps the slots already read.
				if (slot != null)
					slots.put(slot.getName(), slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error("load: " + name, e);
		}
	}

	private File getFile()
	{
		return new File(storageDir, name + FILE_EXTENSION);
	}

	private static byte[] encodeSlot(String key, AMFData value)
	{
		// Lays out a length-prefixed key followed by its AMF0 value, the same key-then-value order
		// a change request carries.
		byte[] keyBytes = encodeString(key);
		byte[] valueBytes = value.serialize(AMFData.ENCODING_AMF0);
		byte[] data = new byte[keyBytes.length + valueBytes.length];
		System.arraycopy(keyBytes, 0, data, 0, keyBytes.length);
		System.arraycopy(valueBytes, 0, data, keyBytes.length, valueBytes.length);
		return data;
	}

	private static byte[] encodeString(String value)
	{
		byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		byte[] data = new byte[bytes.length + 2];
		// Writes a 2-byte big-endian prefix that counts UTF-8 bytes, not characters, so "chat"
		// gives 00 04 followed by its 4 bytes.
		data[0] = (byte)(bytes.length >> 8);
		data[1] = (byte)bytes.length;
		System.arraycopy(bytes, 0, data, 2, bytes.length);
		return data;
	}

	private static String readString(ByteBuffer buffer)
	{
		// Reads the length as unsigned, so it ranges from 0 to 65535 bytes.
		int len = buffer.getShort() & 0xFFFF;
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}

	private static void writeEvent(ByteArrayOutputStream events, int type, byte[] data)
	{
		events.write(type);
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so these four writes give
		// the length big-endian: 300 becomes 00 00 01 2C.
		events.write(data.length >> 24);
		events.write(data.length >> 16);
		events.write(data.length >> 8);
		events.write(data.length);
		events.write(data, 0, data.length);
	}
}
