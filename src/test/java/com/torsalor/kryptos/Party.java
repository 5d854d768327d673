package com.torsalor.kryptos;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

/** A second caller that speaks the call server's protocol, for tests. */
public class Party {
	private final Socket socket;
	private final Writer out;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	public Party(String user, String pass) throws Exception {
		socket = SSLSocketFactory.getDefault().createSocket("www.voiceline.example", 7070);
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		Thread reader = new Thread(() -> {
			try {
				String line;
				while ((line = in.readLine()) != null)
					lines.add(line);
			} catch (Exception e) {
				// Closed.
			}
		});
		reader.setDaemon(true);
		reader.start();
		send("REGISTER " + user + " " + pass + " 1.0");
		expect("REGISTERED");
	}

	public void send(String line) throws Exception {
		out.write(line + "\n");
		out.flush();
	}

	/** The next line that starts with prefix; other lines before it are skipped. */
	public String expect(String prefix) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			String line = lines.poll(100, TimeUnit.MILLISECONDS);
			if (line != null && line.startsWith(prefix))
				return line;
		}
		throw new AssertionError("no " + prefix);
	}

	public void close() throws Exception {
		socket.close();
	}
}
