package com.torsalor.kryptos;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLSocketFactory;

/**
 * Background service that keeps the connection to the call server, registers the stored login and
 * carries calls. Screens ask for things with boolean extras on the start intent and hear back
 * through "KRYPT_SERV_NOT" broadcasts whose "Type" extra names the event. All state is changed on
 * one worker thread; a reader thread per connection hands each server line to it.
 */
public class KryptosService extends Service {
	private static final String SERVER_HOST = "www.voiceline.example";
	private static final int SERVER_PORT = 7070;
	private static final int RETRY_DELAY = 3000;

	private static final int CALL_NONE = 0;
	private static final int CALL_CALLING = 1;
	private static final int CALL_INCOMING = 2;
	private static final int CALL_ACTIVE = 3;

	private static home delegate;

	private HandlerThread workerThread;
	private Handler worker;
	private Handler mainHandler;

	private Socket socket;
	private Writer out;
	private String registered = "no";
	private String reason;
	private boolean signedOut;

	private int callState = CALL_NONE;
	private String callee;
	private long callStartTime;
	private boolean muted;
	private boolean hold;
	private MediaPlayer ring;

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
		if (credentials() != null)
			worker.post(new Runnable() {
				public void run() {
					register();
				}
			});
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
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
		worker.post(new Runnable() {
			public void run() {
				stopRing();
				closeConnection();
			}
		});
		workerThread.quitSafely();
		Intent i = new Intent("KRYPT_SERV_NOT");
		i.putExtra("Type", "Killed");
		sendBroadcast(i);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void handleRequest(Intent intent) {
		if (intent.getBooleanExtra("Status", false))
			sendStatus();
		if (intent.getBooleanExtra("Register", false)) {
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
			Intent i = notification("CurrentLog");
			i.putExtra("Log", log.toString());
			sendBroadcast(i);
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

	private void log(String line) {
		log.append(logTime.format(new Date())).append(' ').append(line).append('\n');
	}

	private void sendStatus() {
		Intent i = notification("Status");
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
		if (socket == null) {
			notify("Connecting");
			log("Connecting to " + SERVER_HOST + ":" + SERVER_PORT);
			try {
				final Socket s = SSLSocketFactory.getDefault().createSocket(SERVER_HOST, SERVER_PORT);
				final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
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
		send("REGISTER " + login[0] + " " + login[1] + " " + versionName());
	}

	private void retryLater() {
		worker.postDelayed(new Runnable() {
			public void run() {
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
						if (s == socket)
							serverLine(received);
					}
				});
			}
		} catch (Exception e) {
			// A closed or broken connection ends the loop either way.
		}
		worker.post(new Runnable() {
			public void run() {
				if (s == socket)
					connectionLost();
			}
		});
	}

	private void send(String line) {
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
			stopRing();
			callState = CALL_NONE;
			notify("CallEnded");
		}
		notify("Disconnected");
		if (!signedOut)
			retryLater();
	}

	private void signOut() {
		log("Signing out");
		signedOut = true;
		send("UNREGISTER");
		closeConnection();
		notify("Disconnected");
	}

	private void serverLine(String line) {
		String[] parts = line.split(" ");
		String command = parts[0];
		log("Server: " + (command.equals("AUDIO") ? command : line));
		if (command.equals("REGISTERED")) {
			registered = "yes";
			notify("Registered");
		} else if (command.equals("FAILED")) {
			registered = "no";
			reason = parts.length > 1 ? parts[1] : "";
			Intent i = notification("FailedRegistration");
			i.putExtra("Reason", reason);
			sendBroadcast(i);
		} else if (command.equals("UNAVAILABLE")) {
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
			Intent i = notification("IncomingCall");
			i.putExtra("Callee", callee);
			sendBroadcast(i);
			startRing(R.raw.call_ringin);
		} else if (command.equals("CANCELLED")) {
			if (callState == CALL_INCOMING) {
				stopRing();
				callState = CALL_NONE;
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
		}
	}

	private boolean connectionGood() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return false;
		if (info.getType() != ConnectivityManager.TYPE_MOBILE)
			return true;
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
		if (!connectionGood()) {
			log("Call to " + no + " refused: poor connection");
			notify("FailedConnChecks");
			return;
		}
		if (!registered.equals("yes") || callState != CALL_NONE) {
			log("Call to " + no + " not placed: not registered or busy");
			return;
		}
		callState = CALL_CALLING;
		callee = no;
		send("CALL " + no);
		Intent i = notification("Calling");
		i.putExtra("Callee", no);
		sendBroadcast(i);
		startRing(R.raw.call_ringout);
		addHistory(no, 1);
	}

	private void outgoingEnded(String msg) {
		if (callState != CALL_CALLING)
			return;
		stopRing();
		callState = CALL_NONE;
		Intent i = notification("OutgoingCallStatus");
		i.putExtra("Msg", msg);
		sendBroadcast(i);
	}

	private void accept() {
		if (callState != CALL_INCOMING)
			return;
		send("ACCEPT");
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

	private void startCall() {
		stopRing();
		callState = CALL_ACTIVE;
		callStartTime = System.currentTimeMillis();
		log("Call with " + callee + " started");
		notify("CallStarted");
	}

	private void endCall() {
		if (callState == CALL_NONE)
			return;
		stopRing();
		log("Call with " + callee + " ended");
		callState = CALL_NONE;
		hold = false;
		notify("CallEnded");
	}

	private void addHistory(String no, int status) {
		DatabaseHelper helper = new DatabaseHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("No", no);
		cv.put("Date", System.currentTimeMillis() / 1000);
		cv.put("Status", status);
		db.insert("CallHistory", null, cv);
		db.close();
	}

	private void startRing(int sound) {
		stopRing();
		ring = MediaPlayer.create(this, sound);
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
