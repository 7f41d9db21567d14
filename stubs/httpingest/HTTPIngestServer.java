package httpingest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * STAND-IN for the HTTP ingest server of a CDN that the HTTP push publishers (HLS, DASH and HDS, see
 * com.lanteza.wms.pushpublish) post their chunks and playlists to; that server can't be had here. This small
 * HTTP/1.1 server (keep-alive, Content-Length bodies, as com.lanteza.io.HTTPByteReader speaks it) listens on
 * the loopback address of this machine and keeps what is pushed in a folder:
 * POST stores the body under the request path, DELETE removes that file, GET gives it back.
 * A push publisher reaches it when the settings of its push profile or stream map entry name this machine
 * and the port (host id and port settings). Run: java httpingest.HTTPIngestServer PORT FOLDER
 */
public class HTTPIngestServer implements Runnable
{
	private ServerSocket serverSocket = null;
	private File rootDir = null;

	public HTTPIngestServer(int port, File rootDir) throws IOException
	{
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.rootDir = rootDir;
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	public File getRootDir()
	{
		return rootDir;
	}

	public void start()
	{
		Thread thread = new Thread(this, "HTTPIngestServer:" + getPort());
		thread.setDaemon(true);
		thread.start();
	}

	public void stop()
	{
		try
		{
			serverSocket.close();
		}
		catch (IOException e)
		{
		}
	}

	public void run()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				final Socket socket = serverSocket.accept();
				Thread thread = new Thread(new Runnable()
				{
					public void run()
					{
						serve(socket);
					}
				}, "HTTPIngestServer.connection");
				thread.setDaemon(true);
				thread.start();
			}
			catch (IOException e)
			{
			}
		}
	}

	private void serve(Socket socket)
	{
		try
		{
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true)
			{
				String requestLine = readLine(in);
				if (requestLine == null)
					break;
				if (requestLine.length() == 0)
					continue;

				long contentLength = 0;
				boolean close = false;
				String line;
				while ((line = readLine(in)) != null && line.length() > 0)
				{
					int colon = line.indexOf(':');
					if (colon <= 0)
						continue;
					String key = line.substring(0, colon).trim();
					String value = line.substring(colon + 1).trim();
					if (key.equalsIgnoreCase("Content-Length"))
						contentLength = Long.parseLong(value);
					else if (key.equalsIgnoreCase("Connection"))
						close = value.equalsIgnoreCase("close");
				}
				byte[] body = new byte[(int)contentLength];
				int read = 0;
				while (read < body.length)
				{
					int count = in.read(body, read, body.length - read);
					if (count < 0)
						throw new IOException("connection closed in the body");
					read += count;
				}

				String[] parts = requestLine.split(" ");
				byte[] answer = new byte[0];
				int status;
				File file = parts.length < 3 ? null : toFile(parts[1]);
				if (file == null)
					status = 400;
				else if (parts[0].equals("POST") || parts[0].equals("PUT"))
				{
					file.getParentFile().mkdirs();
					FileOutputStream fileOut = new FileOutputStream(file);
					fileOut.write(body);
					fileOut.close();
					status = 200;
				}
				else if (parts[0].equals("DELETE"))
					status = file.delete() ? 200 : 404;
				else if (parts[0].equals("GET"))
				{
					status = file.isFile() ? 200 : 404;
					if (status == 200)
						answer = Files.readAllBytes(file.toPath());
				}
				else
					status = 405;

				String header = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Length: " + answer.length + "\r\n" + (close ? "Connection: close\r\n" : "") + "\r\n";
				out.write(header.getBytes(StandardCharsets.ISO_8859_1));
				out.write(answer);
				out.flush();
				if (close)
					break;
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
	}

	/** the file that a request path names under the folder; null for a path that leaves the folder */
	private File toFile(String target)
	{
		String path = target;
		int scheme = path.indexOf("://");
		if (scheme >= 0)
		{
			int slash = path.indexOf('/', scheme + 3);
			path = slash < 0 ? "" : path.substring(slash);
		}
		int query = path.indexOf('?');
		if (query >= 0)
			path = path.substring(0, query);
		while (path.startsWith("/"))
			path = path.substring(1);
		if (path.length() == 0)
			return null;
		for (String segment : path.split("/"))
		{
			if (segment.equals(".."))
				return null;
		}
		return new File(rootDir, path);
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0)
		{
			if (b == '\n')
				break;
			if (b != '\r')
				line.write(b);
		}
		if (b < 0 && line.size() == 0)
			return null;
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	public static void main(String[] args) throws IOException
	{
		HTTPIngestServer server = new HTTPIngestServer(Integer.parseInt(args[0]), new File(args[1]));
		server.run();
	}
}
