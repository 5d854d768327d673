/*
 * Runs the account server and the call server in-process over one shared account map. HTTPS form
 * posts to /api/ sign up, log in, or spend one of three invites. A TLS line server registers paid
 * accounts and relays calls between them. A CALL links two connections as each other's peer.
 * ACCEPT, KEY, HOLD, UNHOLD and AUDIO are forwarded to the peer, while REJECT, CANCEL and HANGUP
 * are forwarded and also unlink the pair. stop() unlinks and closes every connection without
 * sending HANGUP, and start() can be called again afterwards.
 */
package kryptos.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers, run in-process by the tests: the account server (HTTPS POST
 * /api/ on 127.0.0.1:443) and the call server (TLS lines on 127.0.0.1:7070), over one in-memory
 * account store. Every account is unpaid until a test calls markPaid; nothing else pays. The TLS
 * key comes from the keystore the build makes (system properties stub.keystore and
 * stub.keystore.password).
 */
public class VoicelineStub {
	private static final int INVITE_RIGHTS = 3;

	private static class Account {
		String pass;
		String device;
		boolean paid;
		int invites = INVITE_RIGHTS;
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Connection> registered = new ConcurrentHashMap<String, Connection>();
	private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
	private final String minVersion;
	private HttpsServer https;
	private ServerSocket callServer;

	/** Clients whose version name is below minVersion are refused with FAILED OldVersion. */
	public VoicelineStub(String minVersion) {
		this.minVersion = minVersion;
	}

	public void start() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		char[] password = System.getProperty("stub.keystore.password").toCharArray();
		try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
			store.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password);
		// The first TLS provider: under Robolectric that is Conscrypt, whose presence breaks SunJSSE.
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		InetAddress local = InetAddress.getByName("127.0.0.1");
		https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this::page);
		https.start();

		callServer = tls.getServerSocketFactory().createServerSocket(7070, 50, local);
		Thread acceptor = new Thread(() -> {
			try {
				while (true)
					new Connection(callServer.accept()).start();
			} catch (Exception e) {
				// The server socket was closed by stop().
			}
		}, "stub call server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() {
		https.stop(0);
		try {
			callServer.close();
		} catch (Exception e) {
			// Already closed.
		}
		// A server that goes down tells no peer anything: unlink every call before the sockets close.
		synchronized (this) {
			for (Connection c : connections) {
				c.peer = null;
				c.close();
			}
		}
	}

	/** The billing stand-in: only a test's own call marks an account paid. */
	public synchronized void markPaid(String user) {
		accounts.get(user).paid = true;
	}

	/** Whether the call server has user registered now. */
	public boolean isRegistered(String user) {
		return registered.containsKey(user);
	}

	public synchronized String signUp(String user, String pass, String email, String device) {
		if (accounts.containsKey(user))
			return "error_username_already_taken";
		for (Account a : accounts.values())
			if (a.device != null && a.device.equals(device))
				return "error_device_already_used";
		if (email == null || !email.matches("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+"))
			return "error_email_invalid";
		Account a = new Account();
		a.pass = pass;
		a.device = device;
		accounts.put(user, a);
		return "success";
	}

	private synchronized Account check(String user, String pass) {
		Account a = user == null ? null : accounts.get(user);
		return a != null && a.pass.equals(pass) ? a : null;
	}

	private synchronized String api(Map<String, String> form) {
		String command = String.valueOf(form.get("command"));
		String user = form.get("username");
		String pass = form.get("password");
		if (command.equals("sign_up"))
			return signUp(user, pass, form.get("email"), form.get("device"));
		Account a = check(user, pass);
		if (a == null)
			return "error_invalid_credentials";
		if (command.equals("login")) {
			for (Map.Entry<String, Account> e : accounts.entrySet())
				if (!e.getKey().equals(user) && form.get("device") != null && form.get("device").equals(e.getValue().device))
					return "error_device_already_used";
			return "success";
		}
		if (command.equals("invite")) {
			if (a.invites == 0)
				return "error_invitation_insufficient";
			a.invites--;
			return "success";
		}
		return "error_unknown_command";
	}

	private void page(HttpExchange exchange) throws java.io.IOException {
		String body;
		if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals("/api/")) {
			Map<String, String> form = new HashMap<String, String>();
			String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			body = api(form);
		} else {
			body = "<html><body><h1>Member services</h1><p>Subscriptions are not sold by this stand-in.</p></body></html>";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** Compares dotted version names by their numbers, so "1.10" is above "1.9". */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i]) : 0;
			int q = i < y.length ? Integer.parseInt(y[i]) : 0;
			if (p != q)
				return Integer.compare(p, q);
		}
		return 0;
	}

	/** One client of the call server; peer is the other side of a ringing or running call. */
	private class Connection extends Thread {
		private final Socket socket;
		private Writer out;
		private String user;
		private Connection peer;

		Connection(Socket socket) {
			super("stub call connection");
			setDaemon(true);
			this.socket = socket;
			connections.add(this);
		}

		public void run() {
			try {
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null)
					handle(line);
			} catch (Exception e) {
				// The client went away.
			}
			synchronized (VoicelineStub.this) {
				if (user != null)
					registered.remove(user, this);
				if (peer != null) {
					peer.send("HANGUP");
					unlink();
				}
			}
			close();
			connections.remove(this);
		}

		void send(String line) {
			try {
				synchronized (this) {
					out.write(line + "\n");
					out.flush();
				}
			} catch (Exception e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (Exception e) {
				// Already closed.
			}
		}

		private void unlink() {
			if (peer != null)
				peer.peer = null;
			peer = null;
		}

		private void handle(String line) {
			String[] p = line.split(" ");
			synchronized (VoicelineStub.this) {
				switch (p[0]) {
				case "REGISTER": {
					Account a = p.length > 3 ? check(p[1], p[2]) : null;
					if (a == null)
						send("FAILED InvalidCredentials");
					else if (compareVersions(p[3], minVersion) < 0)
						send("FAILED OldVersion");
					else if (!a.paid)
						send("FAILED Expired");
					else {
						user = p[1];
						registered.put(user, this);
						send("REGISTERED");
					}
					break;
				}
				case "UNREGISTER":
					if (user != null)
						registered.remove(user, this);
					user = null;
					break;
				case "CALL": {
					Connection callee = p.length > 1 ? registered.get(p[1]) : null;
					if (user == null || callee == null || callee == this)
						send("UNAVAILABLE");
					else if (callee.peer != null || peer != null)
						send("BUSY");
					else {
						peer = callee;
						callee.peer = this;
						callee.send("RING " + user);
					}
					break;
				}
				case "ACCEPT":
					if (peer != null)
						peer.send("ACCEPTED");
					break;
				case "REJECT":
				case "CANCEL":
				case "HANGUP":
					if (peer != null) {
						peer.send(p[0].equals("REJECT") ? "REJECTED" : p[0].equals("CANCEL") ? "CANCELLED" : "HANGUP");
						unlink();
					}
					break;
				case "KEY":
				case "HOLD":
				case "UNHOLD":
				case "AUDIO":
					if (peer != null)
						peer.send(line);
					break;
				default:
					break;
				}
			}
		}
	}
}
