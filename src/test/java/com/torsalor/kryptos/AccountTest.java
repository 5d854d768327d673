/*
 * Drives the login, signup, invite and member-page screens under Robolectric against the
 * VoicelineStub server started through AppTestBase, checking the dialogs each reply raises and
 * what gets stored or started. A final test checks the native codec's iLBC frame sizes directly.
 */
package com.torsalor.kryptos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestBase {
	private void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks, then waits for the reply dialog with the given message. */
	private void clickAndExpect(Activity a, int button, String message) throws Exception {
		// Clears earlier dialogs so that an older dialog with the same message cannot satisfy the
		// wait.
		ShadowDialog.reset();
		a.findViewById(button).performClick();
		waitForDialog(message);
	}

	/**
	 * Builds a fresh login screen with both fields filled.
	 */
	private login login(String user, String pass) {
		login l = Robolectric.buildActivity(login.class).setup().get();
		type(l, R.id.tfUser, user);
		type(l, R.id.tfPass, pass);
		return l;
	}

	@Test
	public void logIn() throws Exception {
		// The account exists on the server already, registered from another device.
		startStub("1.0").signUp("alice", "secret", "a@b.example", "other-device");
		login l = login("alice", "secret");
		l.findViewById(R.id.btnLogin).performClick();
		// waitUntil keeps pumping and advancing the clock until the screen finishes.
		waitUntil("login to finish", l::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
		assertEquals("alice", app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("user", null));
		assertEquals("secret", app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("pass", null));
	}

	@Test
	public void logInErrors() throws Exception {
		startStub("1.0").signUp("alice", "secret", "a@b.example", "other-device");
		clickAndExpect(login("", "secret"), R.id.btnLogin, "Please enter your Kryptos ID.");
		clickAndExpect(login("alice", "wrong"), R.id.btnLogin, "Incorrect Username/password.");
		// Once the server is stopped, the connection fails. stub is cleared so tearDown does not
		// stop it twice.
		stub.stop();
		stub = null;
		clickAndExpect(login("alice", "secret"), R.id.btnLogin, "Cannot connect to the server. Please check your internet connection.");
		assertEquals("Connection Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	private signup signup(String user, String pass2, String email) {
		signup s = Robolectric.buildActivity(signup.class).setup().get();
		type(s, R.id.tfFirstName, "Bob");
		type(s, R.id.tfLastName, "Brown");
		type(s, R.id.tfUser, user);
		type(s, R.id.tfPass1, "pw");
		type(s, R.id.tfPass2, pass2);
		type(s, R.id.tfEmail, email);
		return s;
	}

	@Test
	public void signUpThenLoginOpensManage() throws Exception {
		startStub("1.0");
		login l = Robolectric.buildActivity(login.class).setup().get();
		l.findViewById(R.id.btnSignup).performClick();
		Intent started = shadowOf(l).getNextStartedActivity();
		assertEquals(signup.class.getName(), started.getComponent().getClassName());
		signup s = signup("bob", "pw", "bob@mail.example");
		// A successful signup ends on this dialog; its neutral button closes the screen with
		// RESULT_OK.
		clickAndExpect(s, R.id.btnDone, "Your account has been created but in order to call someone or take calls, you need to pay for a subscription via extend your account section in our member services. We'll take you there now.");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// Returning signup's result to login makes login open the member page.
		shadowOf(l).receiveResult(started, Activity.RESULT_OK, null);
		assertEquals(manage.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signUpErrors() throws Exception {
		startStub("1.0").signUp("taken", "pw", "t@mail.example", "other-device");
		clickAndExpect(signup("bob", "pw2", "bob@mail.example"), R.id.btnDone, "Password fields do not match.");
		clickAndExpect(signup("taken", "pw", "bob@mail.example"), R.id.btnDone, "Kryptos ID you entered has already been taken.");
		// An address without a dot in its domain is refused.
		clickAndExpect(signup("bob", "pw", "bob@mail"), R.id.btnDone, "Email address you entered is invalid.");
	}

	@Test
	public void inviteUsesThreeRights() throws Exception {
		startStub("1.0").signUp("alice", "secret", "a@b.example", "other-device");
		signIn("alice", "secret");
		home h = startHome();
		h.getTabHost().setCurrentTabByTag("Invite");
		invite inv = tab(h, "Invite");
		clickAndExpect(inv, R.id.btnSend, "Please enter the email address.");
		type(inv, R.id.tfEmail, "friend@mail.example");
		for (int i = 0; i < 3; i++)
			clickAndExpect(inv, R.id.btnSend, "Your invite sent successfully.");
		clickAndExpect(inv, R.id.btnSend, "Your invite couldn't be sent. You have no invite rights remaining.");
	}

	/**
	 * No server is started; the test checks only the page URL and the Register request sent after
	 * returning.
	 */
	@Test
	public void manageShowsMemberPagesAndBackRegisters() {
		signIn("alice", "secret");
		home h = startHome();
		profile p = tab(h, "My Profile");
		p.findViewById(R.id.btnManage).performClick();
		Intent started = shadowOf((Activity) h).getNextStartedActivity();
		assertEquals(manage.class.getName(), started.getComponent().getClassName());
		manage m = Robolectric.buildActivity(manage.class, started).setup().get();
		WebView browser = m.findViewById(R.id.browser);
		assertEquals("https://www.voiceline.example/?module=members", shadowOf(browser).getLastLoadedUrl());
		m.findViewById(R.id.btnBack).performClick();
		assertTrue(m.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		// Drains earlier service starts so the next one read comes from the returned result.
		while (shadowOf(app).getNextStartedService() != null)
			;
		shadowOf(p).receiveResult(started, Activity.RESULT_OK, null);
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("Register", false));
	}

	@Test
	public void nativeCodecKeepsIlbcFrameSizes() {
		NativeLib codec = new NativeLib();
		codec.init((short) 20);
		short[] frame = new short[160];
		for (int i = 0; i < frame.length; i++)
			frame[i] = (short) (i * 100);
		short[] packed = new short[50];
		assertEquals(19, codec.encode(frame, packed, false));
		short[] decoded = new short[240];
		assertEquals(160, codec.decode(packed, decoded));
		assertEquals(frame[80], decoded[80], 500);
		codec.deInit();
	}
}
