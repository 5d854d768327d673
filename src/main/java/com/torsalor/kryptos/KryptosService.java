/*
 * Keeps one TLS connection to the call server and runs the call protocol over it as
 * space-separated text lines: REGISTER with the stored login, then CALL, RING, ACCEPT, KEY, AUDIO
 * and the others. handleRequest turns start-intent flags into actions, and serverLine turns each
 * server line into state changes and broadcasts. A call becomes ACTIVE through startCall, but
 * media starts only after agreeKey has turned the peer's KEY into an AES key. From then on the
 * recorder thread sends encrypted 20 ms frames through send, which is synchronized because it is
 * entered from more than one thread. Incoming AUDIO frames are decrypted, decoded and played by
 * play on the worker.
 */
package com.torsalor.kryptos;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocketFactory;

/**
 * Background service that keeps the connection to the call server, registers the stored login and
 * carries calls: an ECDH key agreed per call encrypts its iLBC voice frames with AES/GCM. Screens ask for things with boolean extras on the start intent and hear back
 * through "KRYPT_SERV_NOT" broadcasts whose "Type" extra names the event. All state is changed on
 * one worker thread; a reader thread per connection hands each server line to it.
 */
public class KryptosService extends Service {
	/** Held by this app alone (signature level): tabs take "KRYPT_SERV_NOT" only from holders. */
	static final String NOTIFY_PERMISSION = "com.torsalor.kryptos.permission.KRYPT_SERV_NOT";
	private static final String SERVER_HOST = "www.voiceline.example";
	private static final int SERVER_PORT = 7070;
	/**
	 * Milliseconds between reconnect attempts.
	 */
	private static final int RETRY_DELAY = 3000;
	/**
	 * 160 samples at 8000 Hz make a 20 ms frame, so 50 frames go each way per second.
	 */
	private static final int SAMPLE_RATE = 8000;
	private static final int FRAME_SAMPLES = 160;
	/**
	 * 19 shorts are 38 bytes, the encoded size of one 20 ms frame, as the codec test in
	 * AccountTest checks.
	 */
	private static final int FRAME_SHORTS = 19;
	/**
	 * GCM nonce size; a 38-byte frame leaves as 12 + 38 + 16 tag bytes = 66 bytes, or 88 Base64
	 * characters.
	 */
	private static final int IV_LENGTH = 12;

	/**
	 * call() moves NONE to CALLING and RING moves it to INCOMING. startCall moves either of these
	 * to ACTIVE, and every end path returns to NONE.
	 */
	private static final int CALL_NONE = 0;
	private static final int CALL_CALLING = 1;
	private static final int CALL_INCOMING = 2;
	private static final int CALL_ACTIVE = 3;

	/**
	 * Static so an activity can set it; it is read only inside runnables posted to the main
	 * thread.
	 */
	private static home delegate;

	private HandlerThread workerThread;
	private Handler worker;
	private Handler mainHandler;

	private Socket socket;
	private Writer out;
	/**
	 * One of "no", "trying" or "yes", sent as-is in status broadcasts.
	 */
	private String registered = "no";
	/**
	 * Set only by FAILED, and reported only while registered is "no".
	 */
	private String reason;
	/**
	 * Blocks register and reconnects until a "Register" request clears it.
	 */
	private boolean signedOut;

	private int callState = CALL_NONE;
	/**
	 * The other party's number, for outgoing and incoming calls alike.
	 */
	private String callee;
	private long callStartTime;
	/**
	 * Volatile because the recorder thread reads it on every frame.
	 */
	private volatile boolean muted;
	private boolean hold;
	/**
	 * Set by the phone-state listener and read by the recorder thread.
	 */
	private volatile boolean localHold;
	private MediaPlayer ring;

	private KeyPair keyPair;
	/**
	 * Null until agreeKey succeeds; AUDIO lines are dropped while it is null.
	 */
	private SecretKeySpec aesKey;
	private NativeLib codec;
	private volatile AudioRecord recorder;
	private Thread recorderThread;
	private AudioTrack player;
	/**
	 * Next expected incoming sequence number, reset to 0 by startMedia for each call.
	 */
	private int nextSeq;
	private int lostPackets;
	private PhoneStateListener phoneListener;
	private SensorEventListener proximityListener;
	private final SecureRandom random = new SecureRandom();
	/**
	 * Runs on the worker, like play, so lostPackets is only touched there. It reports and then
	 * zeroes the count, so each figure covers about one second. It reposts itself until stopMedia
	 * removes it.
	 */
	private final Runnable qualityTick = new Runnable() {
		public void run() {
			Intent i = notification("ConnQuality");
			i.putExtra("LostPackets", lostPackets);
			sendBroadcast(i);
			lostPackets = 0;
			worker.postDelayed(this, 1000);
		}
	};

	/**
	 * In-memory log that grows for the life of the service and is returned whole on
	 * "GetCurrentLog".
	 */
	private final StringBuilder log = new StringBuilder();
	private final SimpleDateFormat logTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** The home activity that shows the missed-call badge, or null while it is stopped. */
	public static void setDelegate(home h) {
		delegate = h;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mainHandler = new Handler(Looper.getMainLooper());
		workerThread = new HandlerThread("KryptosService");
		workerThread.start();
		worker = new Handler(workerThread.getLooper());
		// With a login already stored, the service connects and registers as soon as it is
		// created.
		if (credentials() != null)
			worker.post(new Runnable() {
				public void run() {
					register();
				}
			});
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// START_STICKY restarts can deliver a null intent, which carries no request.
		if (intent != null)
			worker.post(new Runnable() {
				public void run() {
					handleRequest(intent);
				}
			});
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleanup is posted because these fields belong to the worker. quitSafely still runs
		// messages already due, so this one runs, while delayed retries and quality ticks are
		// dropped.
		worker.post(new Runnable() {
			public void run() {
				stopRing();
				stopMedia();
				closeConnection();
			}
		});
		workerThread.quitSafely();
		notify("Killed");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void handleRequest(Intent intent) {
		// Each flag is tested separately, so one intent may carry several requests, and they run
		// in this order.
		if (intent.getBooleanExtra("Status", false))
			sendStatus();
		if (intent.getBooleanExtra("Register", false)) {
			// The only place signedOut is cleared.
			signedOut = false;
			register();
		}
		if (intent.getBooleanExtra("Signout", false))
			signOut();
		if (intent.getBooleanExtra("Call", false))
			call(intent.getStringExtra("No"));
		if (intent.getBooleanExtra("Accept", false))
			accept();
		if (intent.getBooleanExtra("Reject", false))
			reject();
		if (intent.getBooleanExtra("Cancel", false))
			cancel();
		if (intent.getBooleanExtra("Hangup", false))
			hangup();
		if (intent.getBooleanExtra("MuteOn", false))
			muted = true;
		if (intent.getBooleanExtra("MuteOff", false))
			muted = false;
		if (intent.getBooleanExtra("GetCurrentLog", false)) {
			notify("CurrentLog", "Log", log.toString());
		}
	}

	/** The stored ID and password, or null when either is missing. */
	private String[] credentials() {
		SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
		String user = prefs.getString("user", null);
		String pass = prefs.getString("pass", null);
		return user != null && pass != null ? new String[] { user, pass } : null;
	}

	private String versionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	private Intent notification(String type) {
		Intent i = new Intent("KRYPT_SERV_NOT");
		i.putExtra("Type", type);
		return i;
	}

	private void notify(String type) {
		sendBroadcast(notification(type));
	}

	private void notify(String type, String extra, String value) {
		Intent i = notification(type);
		i.putExtra(extra, value);
		sendBroadcast(i);
	}

	private void log(String line) {
		log.append(logTime.format(new Date())).append(' ').append(line).append('\n');
	}

	private void sendStatus() {
		Intent i = notification("Status");
		// Connected is always sent; registration and call details only when a socket exists.
		i.putExtra("Connected", socket != null);
		if (socket != null) {
			i.putExtra("Registered", registered);
			if (registered.equals("no"))
				i.putExtra("Reason", reason);
			if (callState == CALL_ACTIVE) {
				i.putExtra("InCall", true);
				i.putExtra("CallStartTime", callStartTime);
				if (hold)
					i.putExtra("Hold", true);
			} else if (callState == CALL_INCOMING) {
				i.putExtra("Incoming", true);
				i.putExtra("Callee", callee);
			} else if (callState == CALL_CALLING) {
				i.putExtra("Calling", true);
				i.putExtra("Callee", callee);
			}
		}
		i.putExtra("Muted", muted);
		sendBroadcast(i);
	}

	private void register() {
		String[] login = credentials();
		if (login == null || signedOut)
			return;
		// With a connection already open, only the REGISTER line is sent again.
		if (socket == null) {
			notify("Connecting");
			log("Connecting to " + SERVER_HOST + ":" + SERVER_PORT);
			try {
				final Socket s = SSLSocketFactory.getDefault().createSocket(SERVER_HOST, SERVER_PORT);
				final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				// socket is set before the reader starts so that the s == socket checks in read
				// accept this connection's lines.
				socket = s;
				out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
				new Thread("KryptosService reader") {
					public void run() {
						read(s, in);
					}
				}.start();
				log("Connected");
			} catch (Exception e) {
				log("Connection failed: " + e);
				notify("Disconnected");
				retryLater();
				return;
			}
		}
		registered = "trying";
		reason = null;
		notify("Registering");
		// Ends with the app's version name, or an empty word when the package lookup fails.
		send("REGISTER " + login[0] + " " + login[1] + " " + versionName());
	}

	private void retryLater() {
		worker.postDelayed(new Runnable() {
			public void run() {
				// Rechecked at run time so a connection made in the meantime is not doubled;
				// register itself checks signedOut.
				if (socket == null)
					register();
			}
		}, RETRY_DELAY);
	}

	/** Runs on the reader thread until the connection closes, and hands every line to the worker. */
	private void read(final Socket s, BufferedReader in) {
		try {
			String line;
			while ((line = in.readLine()) != null) {
				final String received = line;
				worker.post(new Runnable() {
					public void run() {
						// Lines still arriving from a socket that was closed or replaced are
						// dropped.
						if (s == socket)
							serverLine(received);
					}
				});
			}
		} catch (Exception e) {
			// A closed or broken connection ends the loop either way.
		}
		// After signOut or closeConnection, socket no longer matches, so a deliberate close
		// neither reports a loss nor retries.
		worker.post(new Runnable() {
			public void run() {
				if (s == socket)
					connectionLost();
			}
		});
	}

	/** Called from the worker and the recorder thread. */
	private synchronized void send(String line) {
		// Once closeConnection has cleared out, lines are dropped silently.
		if (out == null)
			return;
		try {
			out.write(line + "\n");
			out.flush();
		} catch (Exception e) {
			log("Send failed: " + e);
		}
	}

	private void closeConnection() {
		// Fields are cleared before close so that lines the reader posts afterwards fail the
		// socket check.
		Socket s = socket;
		socket = null;
		out = null;
		registered = "no";
		reason = null;
		if (s != null) {
			try {
				s.close();
			} catch (Exception e) {
				log("Close failed: " + e);
			}
		}
	}

	private void connectionLost() {
		log("Connection lost");
		closeConnection();
		if (callState != CALL_NONE) {
			notify("Killed", "Msg", "Your call with " + callee + " was lost because the connection to the server dropped.");
			endCall();
		}
		notify("Disconnected");
		if (!signedOut)
			retryLater();
	}

	private void signOut() {
		log("Signing out");
		signedOut = true;
		// UNREGISTER goes out before closeConnection, because send drops lines once out is null.
		send("UNREGISTER");
		closeConnection();
		notify("Disconnected");
	}

	private void serverLine(String line) {
		// "AUDIO 7 xyz" splits into AUDIO, 7 and xyz. An empty line gives one empty part, which
		// matches no command.
		String[] parts = line.split(" ");
		String command = parts[0];
		// AUDIO payloads are left out of the log, which would otherwise take 50 of them a second.
		log("Server: " + (command.equals("AUDIO") ? command : line));
		if (command.equals("REGISTERED")) {
			registered = "yes";
			notify("Registered");
		} else if (command.equals("FAILED")) {
			registered = "no";
			reason = parts.length > 1 ? parts[1] : "";
			notify("FailedRegistration", "Reason", reason);
		} else if (command.equals("UNAVAILABLE")) {
			// outgoingEnded ignores these three unless an outgoing call is still ringing.
			outgoingEnded(callee + " is not available right now.");
		} else if (command.equals("BUSY")) {
			outgoingEnded(callee + " is busy on another call.");
		} else if (command.equals("REJECTED")) {
			outgoingEnded(callee + " rejected your call.");
		} else if (command.equals("ACCEPTED")) {
			if (callState == CALL_CALLING)
				startCall();
		} else if (command.equals("RING")) {
			callState = CALL_INCOMING;
			callee = parts.length > 1 ? parts[1] : "";
			notify("IncomingCall", "Callee", callee);
			startRing(R.raw.call_ringin);
		} else if (command.equals("CANCELLED")) {
			if (callState == CALL_INCOMING) {
				stopRing();
				callState = CALL_NONE;
				// A ring cancelled before answering is stored as status 4, missed. The badge is
				// raised on the main thread because the delegate is an activity.
				addHistory(callee, 4);
				notify("IncomingCallCancelled");
				mainHandler.post(new Runnable() {
					public void run() {
						if (delegate != null)
							delegate.addToBadge(1);
					}
				});
			}
		} else if (command.equals("HANGUP")) {
			endCall();
		} else if (command.equals("KEY")) {
			// Only the first KEY of an active call counts: later ones find aesKey set, and one
			// before our own pair exists is ignored.
			if (callState == CALL_ACTIVE && keyPair != null && aesKey == null && parts.length > 1)
				agreeKey(parts[1]);
		} else if (command.equals("AUDIO")) {
			if (aesKey != null && parts.length > 2)
				play(Integer.parseInt(parts[1]), parts[2]);
		} else if (command.equals("HOLD")) {
			// hold tracks the remote side and is reported in status; localHold is ours.
			hold = true;
			notify("HoldStarted");
		} else if (command.equals("UNHOLD")) {
			hold = false;
			notify("HoldEnded");
		}
	}

	private boolean connectionGood() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return false;
		// Any connected non-mobile network passes.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE)
			return true;
		// Only the listed older mobile subtypes are refused; any other subtype, including unknown,
		// passes.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return false;
		default:
			return true;
		}
	}

	private void call(String no) {
		// The network check comes first, so FailedConnChecks is sent even when not registered.
		if (!connectionGood()) {
			log("Call to " + no + " refused: poor connection");
			notify("FailedConnChecks");
			return;
		}
		// A call while unregistered or already busy is only logged; no broadcast tells the screen.
		if (!registered.equals("yes") || callState != CALL_NONE) {
			log("Call to " + no + " not placed: not registered or busy");
			return;
		}
		callState = CALL_CALLING;
		callee = no;
		send("CALL " + no);
		notify("Calling", "Callee", no);
		startRing(R.raw.call_ringout);
		// Stored as status 1 when dialled, whether or not it is answered.
		addHistory(no, 1);
	}

	private void outgoingEnded(String msg) {
		if (callState != CALL_CALLING)
			return;
		stopRing();
		callState = CALL_NONE;
		notify("OutgoingCallStatus", "Msg", msg);
	}

	private void accept() {
		if (callState != CALL_INCOMING)
			return;
		send("ACCEPT");
		// An answered incoming call is stored as status 0.
		addHistory(callee, 0);
		startCall();
	}

	private void reject() {
		if (callState != CALL_INCOMING)
			return;
		send("REJECT");
		stopRing();
		callState = CALL_NONE;
	}

	private void cancel() {
		if (callState != CALL_CALLING)
			return;
		send("CANCEL");
		stopRing();
		callState = CALL_NONE;
		notify("CallEnded");
	}

	private void hangup() {
		if (callState != CALL_ACTIVE)
			return;
		send("HANGUP");
		endCall();
	}

	/** The call is answered: each side sends a fresh EC public key, and KEY from the other starts it. */
	private void startCall() {
		// The caller reaches this on ACCEPTED, the callee through accept.
		stopRing();
		callState = CALL_ACTIVE;
		callStartTime = System.currentTimeMillis();
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(256);
			keyPair = generator.generateKeyPair();
			// The X.509-encoded public key goes as Base64 without line breaks, so it fits in one
			// protocol line.
			send("KEY " + Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP));
		} catch (Exception e) {
			log("Key generation failed: " + e);
		}
	}

	private void agreeKey(String otherKey) {
		try {
			KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
			agreement.init(keyPair.getPrivate());
			agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(otherKey, Base64.NO_WRAP))), true);
			// SHA-256 of the ECDH secret gives 32 bytes, an AES-256 key, the same on both sides.
			aesKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES");
		} catch (Exception e) {
			log("Key agreement failed: " + e);
			return;
		}
		log("Call with " + callee + " started");
		startMedia();
		notify("CallStarted");
	}

	private void endCall() {
		// Does nothing when idle, so a repeated HANGUP or a connection loss after hangup is
		// harmless.
		if (callState == CALL_NONE)
			return;
		stopRing();
		stopMedia();
		log("Call with " + callee + " ended");
		callState = CALL_NONE;
		hold = false;
		muted = false;
		// Clearing both keys makes the next call generate fresh ones and drops late AUDIO from
		// this call.
		keyPair = null;
		aesKey = null;
		notify("CallEnded");
	}

	private void startMedia() {
		final NativeLib c = new NativeLib();
		// Mode 20 matches the 160-sample (20 ms) frames read below.
		c.init((short) 20);
		codec = c;
		nextSeq = 0;
		lostPackets = 0;
		// Sizes are in bytes; the floor FRAME_SAMPLES * 20 = 3200 bytes is 1600 samples, 200 ms at
		// 8000 Hz.
		int inSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_SAMPLES * 20);
		int outSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_SAMPLES * 20);
		player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, outSize, AudioTrack.MODE_STREAM);
		player.play();
		final AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, inSize);
		recorder = rec;
		rec.startRecording();
		recorderThread = new Thread("KryptosService recorder") {
			public void run() {
				short[] pcm = new short[FRAME_SAMPLES];
				short[] packed = new short[FRAME_SHORTS];
				int seq = 0;
				// stopMedia or a later call replacing recorder ends this loop.
				while (recorder == rec) {
					if (rec.read(pcm, 0, FRAME_SAMPLES) < 0)
						break;
					// The microphone is still read while muted or on hold, so no frames pile up.
					// Skipped frames do not advance seq, so the receiver counts no loss for them.
					if (muted || localHold || recorder != rec)
						continue;
					int n = c.encode(pcm, packed, false);
					// seq starts at 0 for each call, matching the receiver's reset of nextSeq.
					send("AUDIO " + seq++ + " " + encrypt(packed, n));
				}
			}
		};
		recorderThread.start();
		worker.postDelayed(qualityTick, 1000);

		// A phone call on this device holds ours: HOLD while it rings or is off-hook.
		phoneListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				// Ringing or off-hook sends HOLD once; returning to idle sends UNHOLD once.
				if (state != TelephonyManager.CALL_STATE_IDLE && !localHold) {
					localHold = true;
					send("HOLD");
				} else if (state == TelephonyManager.CALL_STATE_IDLE && localHold) {
					localHold = false;
					send("UNHOLD");
				}
			}
		};
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (proximity != null) {
			proximityListener = new SensorEventListener() {
				public void onSensorChanged(SensorEvent event) {
					// A reading below the sensor's maximum range counts as near.
					KryptosService.this.notify(event.values[0] < event.sensor.getMaximumRange() ? "ProximityNear" : "ProximityFar");
				}

				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}
			};
			sm.registerListener(proximityListener, proximity, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	private void stopMedia() {
		worker.removeCallbacks(qualityTick);
		if (phoneListener != null) {
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			phoneListener = null;
		}
		if (proximityListener != null) {
			((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(proximityListener);
			proximityListener = null;
		}
		localHold = false;
		// recorder is cleared first so the loop sees it. stop ends a blocked read, and the join
		// waits up to a second before release.
		AudioRecord rec = recorder;
		recorder = null;
		if (rec != null) {
			rec.stop();
			try {
				recorderThread.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			rec.release();
		}
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		// The codec is released only after the recorder thread has been given time to finish
		// encoding.
		if (codec != null) {
			codec.deInit();
			codec = null;
		}
	}

	/** An iLBC frame as Base64 of a fresh IV followed by its AES/GCM ciphertext. */
	private String encrypt(short[] frame, int length) {
		try {
			// Shorts become little-endian bytes; 19 shorts give 38 bytes.
			ByteBuffer plain = ByteBuffer.allocate(length * 2).order(ByteOrder.LITTLE_ENDIAN);
			plain.asShortBuffer().put(frame, 0, length);
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(plain.array());
			// The payload is the IV followed by ciphertext and tag, the layout play splits apart.
			return Base64.encodeToString(ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array(), Base64.NO_WRAP);
		} catch (Exception e) {
			// Any crypto failure surfaces as an unchecked exception in the calling thread.
			throw new IllegalStateException(e);
		}
	}

	/** Counts the sequence numbers skipped since the last frame, then decrypts, decodes and plays it. */
	private void play(int seq, String payload) {
		// With nextSeq 5, frame 8 counts 5, 6 and 7 as lost and sets nextSeq to 9. A late frame 6
		// then changes neither, but is still played.
		if (seq > nextSeq)
			lostPackets += seq - nextSeq;
		if (seq >= nextSeq)
			nextSeq = seq + 1;
		try {
			byte[] data = Base64.decode(payload, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The first 12 bytes are the IV. A failed tag check throws, and the frame is logged
			// and dropped.
			cipher.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(128, data, 0, IV_LENGTH));
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			short[] packed = new short[plain.length / 2];
			ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(packed);
			short[] pcm = new short[FRAME_SAMPLES];
			// decode returns the sample count, 160 per frame as the codec test checks, and only
			// that many samples are written.
			int n = codec.decode(packed, pcm);
			ByteBuffer out = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
			out.asShortBuffer().put(pcm, 0, n);
			player.write(out.array(), 0, n * 2);
		} catch (Exception e) {
			log("Bad audio frame " + seq + ": " + e);
		}
	}

	private void addHistory(String no, int status) {
		DatabaseHelper helper = new DatabaseHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("No", no);
		// Milliseconds divided by 1000 give Unix seconds.
		cv.put("Date", System.currentTimeMillis() / 1000);
		cv.put("Status", status);
		db.insert("CallHistory", null, cv);
		db.close();
	}

	private void startRing(int sound) {
		// Stops any current sound first, so at most one player loops.
		stopRing();
		ring = MediaPlayer.create(this, sound);
		// When create returns null, the call simply goes on without sound.
		if (ring != null) {
			ring.setLooping(true);
			ring.start();
		}
	}

	private void stopRing() {
		if (ring != null) {
			ring.release();
			ring = null;
		}
	}
}
