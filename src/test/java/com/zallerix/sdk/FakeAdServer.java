/*
 * Binds both listening sockets only on the first reset in the JVM and serves each one on its own
 * daemon thread, one connection at a time. Later resets only clear the recorded requests, cookies,
 * answers and Set-Cookie value. Each connection reads the request line and headers, records the
 * request, and replies with the answer registered for the path without its query, or with an empty
 * 404.
 */
package com.zallerix.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * The ad servers for the tests: ports 80 and 443 (https, with the certificate of stubs/adserver.p12)
 * of this machine, where stubs/hosts (the surefire argLine's jdk.net.hosts.file) points the SDK's
 * server names. Each test sets the answers it needs; every request is recorded as scheme, host and
 * path with its Cookie header. It writes plain HTTP itself, so
 * that the Set-Cookie header keeps its usual spelling.
 */
class FakeAdServer {
	/**
	 * Server threads write both lists and tests read them, so the two lists are always updated
	 * together under the requests lock.
	 */
	static final List<String> requests = new ArrayList<String>();
	static final List<String> cookies = new ArrayList<String>();
	static final Map<String, byte[]> answers = new HashMap<String, byte[]>();
	/**
	 * This value is sent as Set-Cookie on every reply, 404s included, until the next reset.
	 */
	static String setCookie;
	private static boolean listening;

	static void reset() throws IOException {
		if (!listening) {
			// Both sockets accept connections only on the loopback address, with a backlog of 50.
			listen(new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1")), "http://");
			// The default SSL factory takes its certificate from the JVM's standard keystore
			// settings.
			listen(SSLServerSocketFactory.getDefault().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1")), "https://");
			listening = true;
		}
		synchronized (requests) {
			requests.clear();
			cookies.clear();
		}
		answers.clear();
		setCookie = null;
	}

	private static void listen(final ServerSocket server, final String scheme) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop never ends: a connection that fails is printed and the next one is
				// accepted.
				while (true) {
					try (Socket socket = server.accept()) {
						answer(socket, scheme);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// The threads are daemons, so the JVM can exit while they still block in accept.
		thread.setDaemon(true);
		thread.start();
	}

	private static void answer(Socket socket, String scheme) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		// The second token of the request line is the target, the path plus any query, for example
		// /ad/fetch?x=1.
		String target = in.readLine().split(" ")[1];
		String host = null, cookie = null;
		// Headers end at the first empty line. Names are lowercased because HTTP header names are
		// case-insensitive.
		for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
			String name = line.substring(0, line.indexOf(':')).toLowerCase();
			String value = line.substring(line.indexOf(':') + 1).trim();
			if (name.equals("host"))
				host = value;
			else if (name.equals("cookie"))
				cookie = value;
		}
		synchronized (requests) {
			// A request is recorded as scheme + Host header + target, the form that tests compare
			// by prefix.
			requests.add(scheme + host + target);
			cookies.add(cookie);
		}
		// The query is dropped for the lookup, so /ad/fetch?x=1 finds the answer for /ad/fetch.
		byte[] body = answers.get(target.split("\\?")[0]);
		String head = (body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
				+ "\r\nContent-Length: " + (body == null ? 0 : body.length) + "\r\nConnection: close\r\n"
				+ (setCookie == null ? "" : "Set-Cookie: " + setCookie + "\r\n") + "\r\n";
		OutputStream out = socket.getOutputStream();
		out.write(head.getBytes("UTF-8"));
		if (body != null)
			out.write(body);
		out.flush();
	}

	static void answer(String path, String body) {
		// getBytes here uses the platform default charset, while requests are decoded as UTF-8.
		answers.put(path, body.getBytes());
	}
}
