/*
 * Checks the encrypted voice path and what changes it during a call. Frames bob sends must play in
 * the app, and frames the app records must decrypt on bob's side. Mute, sequence gaps, hold, phone
 * calls, the proximity sensor and a dropped server each change what is sent or shown. AudioTrack
 * output is captured by a listener that turns the written little-endian bytes back into samples.
 */
package com.torsalor.kryptos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class MediaTest extends AppTestBase {
	/**
	 * A frame of 19 samples, all equal to level, so its content is easy to compare after
	 * encryption and decryption.
	 */
	private static short[] frame(int level) {
		short[] f = new short[19];
		Arrays.fill(f, (short) level);
		return f;
	}

	@Test
	public void voiceFramesAreEncryptedBothWaysAndMuteStopsThem() throws Exception {
		List<short[]> played = new CopyOnWriteArrayList<short[]>();
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
			short[] pcm = new short[bytes.length / 2];
			ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
			played.add(pcm);
		});
		home h = inCall();
		bob.sendFrame(0, frame(777));
		waitUntil("a played frame", () -> !played.isEmpty());
		// The 19-sample frame from bob is expected to come out as a 160-sample buffer of the same
		// level.
		short[] expected = new short[160];
		Arrays.fill(expected, (short) 777);
		assertEquals(Arrays.toString(expected), Arrays.toString(played.get(0)));

		// The app's microphone frame, decrypted with the agreed key, must hold MIC_LEVEL in each
		// of its 19 samples.
		assertEquals(Arrays.toString(frame(MIC_LEVEL)), Arrays.toString(bob.receiveFrame()));

		tab(h, "Status").findViewById(R.id.btnMute).performClick();
		pump();
		// The sleep lets frames already in flight arrive. expectNone then drops them and watches a
		// fresh 300 ms window.
		Thread.sleep(100);
		bob.expectNone("AUDIO", 300);
	}

	@Test
	public void lostSequenceNumbersTurnQualityYellowThenRed() throws Exception {
		home h = inCall();
		bob.sendFrame(0, frame(1));
		// Going from 0 to 3 loses numbers 1 and 2, which is expected to give yellow. The jump to
		// 10 then loses 4 to 9 and is expected to give red.
		bob.sendFrame(3, frame(1));
		waitUntil("yellow", () -> indicator(tab(h, "Status"), R.id.ivIndicator2) == R.drawable.yellow);
		bob.sendFrame(10, frame(1));
		waitUntil("red", () -> indicator(tab(h, "Status"), R.id.ivIndicator2) == R.drawable.red);
	}

	@Test
	public void phoneCallsHoldTheOtherSide() throws Exception {
		home h = inCall();
		bob.send("HOLD");
		waitForStatus(h, "Status: You're on hold");
		bob.send("UNHOLD");
		waitForStatus(h, "Status: Call Encrypted");

		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing phone call must make the app send HOLD and stop its audio. Going back to idle
		// must send UNHOLD, after which audio resumes.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		bob.expect("HOLD");
		bob.expectNone("AUDIO", 200);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		bob.expect("UNHOLD");
		bob.expect("AUDIO");
	}

	/** What home last asked for with setVisible. */
	private static boolean visible(home h) {
		return ReflectionHelpers.getField(h, "mVisibleFromClient");
	}

	@Test
	public void nearProximityHidesTheWindow() throws Exception {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(5);
		shadowOf(sm).addSensor(proximity);
		home h = inCall();
		// A distance of 0 reads as near. A distance of 5 equals the sensor's maximum range and
		// reads as far.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0 }).build());
		waitUntil("hidden", () -> !visible(h));
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5 }).build());
		waitUntil("shown", () -> visible(h));
	}

	@Test
	public void droppedServerConnectionLosesTheCall() throws Exception {
		home h = inCall();
		// stop() unlinks calls without sending HANGUP, so the app learns of the loss only from the
		// closed socket.
		stub.stop();
		waitForDialog("Your call with bob was lost because the connection to the server dropped.");
		waitForStatus(h, "Status: Disconnected");
	}
}
