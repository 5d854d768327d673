/*
 * Plays the far end of a call over the server's line protocol. A daemon thread queues every
 * incoming line, expect and expectNone consume that queue, and send writes single lines. agree
 * must run after the app has sent its KEY and before either frame method. It sets the AES key both
 * frame methods use, and that key is null until then.
 */
package com.torsalor.kryptos;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocketFactory;

/** A second caller that speaks the call server's protocol, key exchange and frame encryption, for tests. */
public class Party {
	private final Writer out;
	/**
	 * Filled only by the reader thread. Lines that expect skips over are taken off the queue and
	 * lost.
	 */
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	private SecretKeySpec aes;

	/**
	 * Opens a TLS socket to port 7070 and registers as user with version name 1.0, then waits for
	 * REGISTERED. A FAILED reply does not match that prefix, so the wait runs out into an
	 * AssertionError.
	 */
	public Party(String user, String pass) throws Exception {
		Socket socket = SSLSocketFactory.getDefault().createSocket("www.voiceline.example", 7070);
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
		// Daemon, so a readLine that is still blocked never keeps the JVM alive after the tests.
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
		// Polls in 100 ms steps until a ten-second deadline. Every line that does not match is
		// removed from the queue meanwhile.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			String line = lines.poll(100, TimeUnit.MILLISECONDS);
			if (line != null && line.startsWith(prefix))
				return line;
		}
		throw new AssertionError("no " + prefix);
	}

	/** No line starting with prefix arrives within ms milliseconds. */
	public void expectNone(String prefix, long ms) throws Exception {
		// Clearing first means only lines arriving within the window count, not ones queued
		// earlier.
		lines.clear();
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			String line = lines.poll(10, TimeUnit.MILLISECONDS);
			if (line != null && line.startsWith(prefix))
				throw new AssertionError("unexpected " + line);
		}
	}

	/** Answers the app's KEY with a fresh EC key and derives the call's AES key as the app does. */
	public void agree() throws Exception {
		// A fresh 256-bit EC key pair for each call.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		KeyPair pair = generator.generateKeyPair();
		// Waits for the app's key first, so the app sends KEY before this side does. substring(4)
		// strips the "KEY " prefix.
		byte[] theirs = Base64.getDecoder().decode(expect("KEY ").substring(4));
		send("KEY " + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
		KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
		agreement.init(pair.getPrivate());
		agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(theirs)), true);
		// The 32-byte SHA-256 digest of the ECDH secret becomes an AES-256 key.
		aes = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES");
	}

	public void sendFrame(int seq, short[] frame) throws Exception {
		// A new random 12-byte IV for each frame, sent in front of the ciphertext.
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		ByteBuffer plain = ByteBuffer.allocate(frame.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		plain.asShortBuffer().put(frame);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, aes, new GCMParameterSpec(128, iv));
		// GCM appends a 16-byte tag. For example, 19 samples are 38 plain bytes, 54 sealed and 66
		// with the IV, which are then Base64-encoded after the sequence number.
		byte[] sealed = cipher.doFinal(plain.array());
		send("AUDIO " + seq + " " + Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array()));
	}

	/** The next AUDIO frame from the app, decrypted with the agreed key. */
	public short[] receiveFrame() throws Exception {
		// Field 2 of "AUDIO seq payload" is the Base64 data, and its first 12 bytes are the IV.
		// With a wrong key, doFinal fails the GCM tag check and throws.
		byte[] data = Base64.getDecoder().decode(expect("AUDIO ").split(" ")[2]);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, aes, new GCMParameterSpec(128, data, 0, 12));
		byte[] plain = cipher.doFinal(data, 12, data.length - 12);
		short[] frame = new short[plain.length / 2];
		ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(frame);
		return frame;
	}
}
