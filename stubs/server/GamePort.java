// Part of the stand-in game server (not game code): the game port on 127.0.0.1, the address the
// client's codebase names. Like one port of a game server it tells the services apart by the
// first byte a connection sends: 15 the update service (UpdateService), 14 the login and then the
// game session (LoginPart); anything else is taken for an HTTP request (the account pages hang off
// the codebase) and passed through to the stand-in's HTTP server.
package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class GamePort implements Runnable {

	private final ServerSocket listener;
	private final UpdateService updates;
	private final LoginPart login;
	private final int httpPort;
	private volatile boolean stopped;
	/** The connections being served, closed when the port stops. */
	private final java.util.Set<Socket> open = java.util.Collections.synchronizedSet(new java.util.HashSet<Socket>());

	public GamePort(String host, int port, UpdateService updates, LoginPart login, int httpPort) throws IOException {
		this.listener = new ServerSocket();
		this.listener.setReuseAddress(true);
		this.listener.bind(new InetSocketAddress(InetAddress.getByName(host), port));
		this.updates = updates;
		this.login = login;
		this.httpPort = httpPort;
		Thread thread = new Thread(this, "stand-in game port");
		thread.setDaemon(true);
		thread.start();
	}

	public int port() {
		return listener.getLocalPort();
	}

	public void stop() {
		stopped = true;
		try {
			listener.close();
		} catch (IOException ignored) {
		}
		synchronized (open) {
			for (Socket socket : open) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
			open.clear();
		}
	}

	@Override
	public void run() {
		while (!stopped) {
			final Socket socket;
			try {
				socket = listener.accept();
			} catch (IOException e) {
				if (!stopped) {
					System.out.println("[stand-in] game port: " + e);
				}
				return;
			}
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					serve(socket);
				}
			}, "stand-in connection");
			worker.setDaemon(true);
			worker.start();
		}
	}

	private void serve(Socket socket) {
		open.add(socket);
		try {
			socket.setTcpNoDelay(true);
			int service = socket.getInputStream().read();
			if (service == 15) {
				updates.serve(socket);
			} else if (service == 14) {
				login.serve(socket);
			} else if (service >= 0) {
				passToHttp(socket, service);
			}
		} catch (IOException e) {
			if (!stopped) {
				System.out.println("[stand-in] connection ended: " + e);
			}
		} finally {
			open.remove(socket);
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** Hands the connection to the HTTP server, first byte included, and its answer back. */
	private void passToHttp(final Socket socket, int first) throws IOException {
		try (final Socket http = new Socket(InetAddress.getByName(StandInServer.HOST), httpPort)) {
			final OutputStream toHttp = http.getOutputStream();
			toHttp.write(first);
			Thread back = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						copy(http.getInputStream(), socket.getOutputStream());
						socket.shutdownOutput();
					} catch (IOException ignored) {
					}
				}
			}, "stand-in http answer");
			back.setDaemon(true);
			back.start();
			copy(socket.getInputStream(), toHttp);
			http.shutdownOutput();
			try {
				back.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
			out.flush();
		}
	}
}
