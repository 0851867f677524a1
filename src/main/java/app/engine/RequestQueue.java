/*
 * Runs a background thread that downloads queued URLs. submit appends a DownloadResult under this
 * object's lock and wakes the thread, and run takes results one at a time. process opens an http
 * or https connection and configures it, then readResponse fills in the result's data and status.
 * Callers keep the returned DownloadResult and read it once the thread has filled it in. stop sets
 * the flag, wakes the thread and waits for it to end. Static helpers also add a scene entity to a
 * shared list and take a packet handler from a pool.
 */
package app.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

import javax.net.ssl.HttpsURLConnection;


public final class RequestQueue implements Runnable
{
	public static int					count						= 0;
	/**
	 * Volatile so the worker sees stop's write without holding the lock.
	 */
	public volatile boolean				stopped						= false;
	public final int					version;
	public final boolean				secure;
	/**
	 * Guarded by this object's monitor; submit and run touch it only inside synchronized blocks.
	 */
	public final LinkedList				pending						= new LinkedList();
	public final Thread					thread						= new Thread(this);

	/**
	 * Reads the whole body into result.data, or sets it to null on IOException. The finally block
	 * stores the response code in result.status in either case.
	 */
	public static void readResponse(URLConnection connection, DownloadResult result)
	{
		DataInputStream stream = null;

		try
		{
			int contentLength = connection.getContentLength();
			stream = new DataInputStream(connection.getInputStream());
			byte[] data;
			// A known length is read with one readFully call. An unknown length (-1) grows the
			// array by one copy per chunk read, until read returns -1.
			if (contentLength >= 0)
			{
				data = new byte[contentLength];
				stream.readFully(data);
			}
			else
			{
				data = new byte[0];
				byte[] chunk = Opcode.acquireBuffer(5000, false);
				int read;
				while ((read = stream.read(chunk)) > -1)
				{
					byte[] grown = new byte[data.length + read];
					System.arraycopy(data, 0, grown, 0, data.length);
					System.arraycopy(chunk, 0, grown, data.length, read);
					data = grown;
				}
				ScriptJob.recycleBuffer(chunk);
			}

			result.data = data;
			return;
		}
		catch (IOException e)
		{
			result.data = null;
			return;
		}

		finally
		{
			result.status = getResponseCode2(connection);
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					;
				}
			}

		}
	}

	/**
	 * Builds an entity for a placed object, converting tile coordinates to units of 128 and
	 * swapping the footprint for rotations 1 and 3. It then appends the entity to
	 * ScriptOpcodes.lock.
	 */
	public static void addEntity(int level, int x, int y, ObjectDefinition definition, int rotation)
	{
		ScriptOpcodes entity = new ScriptOpcodes();
		entity.width = level;
		entity.height = x * 128;
		entity.x = y * 128;
		int sizeX = definition.sizeXZ;
		int sizeY = definition.heightOffset;
		if (rotation == 1 || rotation == 3) {
			int swap = sizeX;
			sizeX = sizeY;
			sizeY = swap;
		}

		// The far corner is the tile plus the footprint, so x 10 with a width of 2 gives
		// (2+10)*128 = 1536.
		entity.y = (sizeX + x) * 128;
		entity.scrollPosition = (sizeY + y) * 128;
		entity.widgetIndex = definition.transformVarbitId;
		entity.zoomScale = definition.transformDefault * 128;
		entity.clipLeft = definition.renderPriority;
		entity.clipTop = definition.shadowLevel;
		entity.clipBounds = definition.transformIds;
		// Objects with morph ids keep the definition and refresh their current form.
		if (definition.morphIds != null) {
			entity.widgetStream = definition;
			entity.refreshCurrentWidget();
		}

		ScriptOpcodes.lock.addLast(entity);
		if (entity.clipBounds != null) {
			// With transform ids present, flags gets a random value from clipLeft up to, but not
			// including, clipTop.
			entity.flags = entity.clipLeft + (int) (Math.random() * (double) (entity.clipTop - entity.clipLeft));
		}

	}

	public RequestQueue(boolean secure)
	{
		// The worker runs at priority 1, the lowest Thread priority.
		this.thread.setPriority(1);
		this.thread.start();
		this.version = 218;
		this.secure = secure;
	}

	/**
	 * Takes a ClickHandler from the pool when clickCount is above 0, otherwise creates one. Its
	 * packet size comes from the opcode's operand: -1 gives 260, -2 gives 10000, up to 18 gives
	 * 20, up to 98 gives 100, and anything larger gives 260.
	 */
	public static ClickHandler createBuffer(Opcode opcode, HuffmanTable keys)
	{
		ClickHandler handler;
		if (ClickHandler.clickCount == 0) {
			handler = new ClickHandler();
		} else {
			handler = ClickHandler.pool[--ClickHandler.clickCount];
		}

		handler.opcode = opcode;
		if (opcode.operand == -1) {
			handler.packet = new BitStream(260);
		} else if (opcode.operand == -2) {
			handler.packet = new BitStream(10000);
		} else if (opcode.operand <= 18) {
			handler.packet = new BitStream(20);
		} else if (opcode.operand <= 98) {
			handler.packet = new BitStream(100);
		} else {
			handler.packet = new BitStream(260);
		}

		BitStream buffer = handler.packet;
		buffer.huffman = keys;
		// The first byte is the opcode id plus keys.nextValue(), truncated to 8 bits.
		buffer.data[buffer.position++] = (byte) (keys.nextValue() + handler.opcode.opcodeId);
		handler.size = 0;
		return handler;
	}

	/**
	 * Only http and https are handled. Any other protocol, or an IOException while opening or
	 * reading, sets status to -2. The finally block disconnects any HttpURLConnection.
	 */
	public final void process(DownloadResult result)
	{
		URLConnection connection = null;

		try
		{
			String protocol = result.url.getProtocol();
			if (protocol.equals("http")) {
				URLConnection plain = result.url.openConnection();
				this.configure(plain);
				connection = plain;
			} else {
				if (!protocol.equals("https"))
				{
					result.status = -2;
					return;
				}

				connection = this.openSecureConnection(result);
			}

			readResponse(connection, result);
		}
		catch (IOException e)
		{
			result.status = -2;
		}
		finally
		{
			if (connection != null && connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}

		}

	}

	/**
	 * Each connection gets 5-second connect and read timeouts, no caching, a closing connection
	 * header and a User-Agent carrying version.
	 */
	public final void configure(URLConnection connection)
	{
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		connection.setUseCaches(false);
		connection.setRequestProperty("Connection", "close");
		connection.setRequestProperty("User-Agent", "OldSchoolRuneScape/" + this.version);
	}

	public final HttpsURLConnection openSecureConnection(DownloadResult result) throws IOException
	{
		HttpsURLConnection connection = (HttpsURLConnection) result.url.openConnection();
		// When secure is false, the connection uses a shared TlsSocketFactory, created on first
		// use. When secure is true, the default factory stays.
		if (!this.secure)
		{
			if (TlsSocketFactory.instance == null) {
				TlsSocketFactory.instance = new TlsSocketFactory();
			}

			connection.setSSLSocketFactory(TlsSocketFactory.instance);
		}

		this.configure(connection);
		return connection;
	}

	/**
	 * notify must run while holding the monitor, or it throws IllegalMonitorStateException. join
	 * then waits for run to see stopped and return.
	 */
	public final void stop()
	{
		this.stopped = true;
		try
		{
			synchronized(this)
			{
				this.notify();
			}
			this.thread.join();
		}
		catch (InterruptedException e) {
			;
		}

	}

	/**
	 * Returns at once; the worker thread fills in the result later.
	 */
	public final DownloadResult submit(URL url)
	{
		DownloadResult result = new DownloadResult(url);
		synchronized(this)
		{
			this.pending.add(result);
			this.notify();
		}
		return result;
	}

	public final void run()
	{
		while (!this.stopped)
		{
			try
			{
				DownloadResult result;
				// Only the poll and the wait hold the lock, so process runs unlocked and submit
				// can add while a download is in progress.
				synchronized(this)
				{
					result = (DownloadResult)this.pending.poll();
					if (result == null) {
						try
						{
							// Re-checking stopped under the lock means a notify already sent by
							// stop is not waited for again; continue then retests the loop
							// condition.
							if (!this.stopped) {
								this.wait();
							}
						}
						catch (InterruptedException e)
						{
							;
						}
						continue;
					}
				}

				process(result);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns the HTTP status, or -2 for a non-HTTP connection or when reading the code throws.
	 */
	public static int getResponseCode2(URLConnection connection)
	{
		int code;
		try
		{
			if (connection instanceof HttpURLConnection)
			{
				HttpURLConnection http = (HttpURLConnection) connection;
				code = http.getResponseCode();
				return code;
			}
		}
		catch (IOException e) {
			;
		}

		code = -2;
		return code;
	}
}
