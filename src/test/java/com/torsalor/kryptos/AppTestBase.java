package com.torsalor.kryptos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import kryptos.stubs.VoicelineStub;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host around the app under Robolectric: sounds known to the media shadow, started service
 * intents handed to one KryptosService as Android would, and the stand-in servers when a test
 * asks for them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final short MIC_LEVEL = 1234;
	protected Application app;
	protected VoicelineStub stub;
	protected ServiceController<KryptosService> service;
	protected ActivityController<home> homeController;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A microphone that gives 8000 samples a second of a steady level, MIC_LEVEL.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
					return 0;
				}
				Arrays.fill(buffer, offset, offset + size, MIC_LEVEL);
				return size;
			}
		});
	}

	@After
	public void tearDownHost() {
		if (service != null)
			service.destroy();
		if (stub != null)
			stub.stop();
		// ACRA keeps the first Application in a static; the next test's Application must init anew.
		ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
	}

	protected VoicelineStub startStub(String minVersion) throws Exception {
		stub = new VoicelineStub(minVersion);
		stub.start();
		return stub;
	}

	protected void signIn(String user, String pass) {
		app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("user", user).putString("pass", pass).commit();
	}

	protected home startHome() {
		homeController = Robolectric.buildActivity(home.class).setup();
		pump();
		return homeController.get();
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T tab(home h, String tag) {
		return (T) h.getLocalActivityManager().getActivity(tag);
	}

	/** Hands every started service intent to the one service, then runs the main looper. */
	protected void pump() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(KryptosService.class, i).create();
			service.withIntent(i).startCommand(0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			pump();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			// Robolectric's clock stands still unless moved: move it in step with real time.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** The showing alert dialog with this message, or null. */
	protected AlertDialog dialog(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		return null;
	}

	protected AlertDialog waitForDialog(String message) throws InterruptedException {
		waitUntil(message, () -> dialog(message) != null);
		return dialog(message);
	}

	/** Clicks a dialog's button and runs what the click posts. */
	protected void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected home signedInHome(String user, String pass, boolean paid) throws Exception {
		if (stub == null)
			startStub("1.0");
		stub.signUp(user, "pw", user + "@mail.example", user + "-device");
		if (paid)
			stub.markPaid(user);
		signIn(user, pass);
		return startHome();
	}

	protected String statusText(home h) {
		return ((TextView) tab(h, "Status").findViewById(R.id.lblStatus)).getText().toString();
	}

	protected void waitForStatus(home h, String text) throws InterruptedException {
		waitUntil(text, () -> statusText(h).equals(text));
	}

	protected int indicator(Activity tab, int id) {
		return shadowOf(((ImageView) tab.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	protected Party bob;

	/** alice signed in and registered on a Wi-Fi network, bob registered beside her. */
	protected home ready() throws Exception {
		network(ConnectivityManager.TYPE_WIFI, 0);
		home h = signedInHome("alice", "pw", true);
		waitForStatus(h, "Status: Ready for Call");
		stub.signUp("bob", "pw", "bob@mail.example", "bob-device");
		stub.markPaid("bob");
		bob = new Party("bob", "pw");
		return h;
	}

	protected void network(int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	/** bob calls alice, she accepts and both agree a key. */
	protected home inCall() throws Exception {
		home h = ready();
		bob.send("CALL alice");
		press(waitForDialog("bob is calling..."), DialogInterface.BUTTON_POSITIVE);
		pump();
		bob.expect("ACCEPTED");
		bob.agree();
		waitForStatus(h, "Status: Call Encrypted");
		return h;
	}
}
