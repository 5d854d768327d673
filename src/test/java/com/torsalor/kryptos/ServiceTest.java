/*
 * Covers how home reacts to the account and call servers. The cases are registration, refusals for
 * expired accounts, wrong passwords and old versions, logout, reconnecting after the server drops,
 * and mailing the encrypted log. Tests start home through signedInHome, whose last argument
 * differs between the paid and unpaid tests. They then wait on the status text, a dialog or the
 * server's registration table, because registration completes asynchronously.
 */
package com.torsalor.kryptos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;

public class ServiceTest extends AppTestBase {
	@Test
	public void paidAccountRegistersAndEveryTabShowsIt() throws Exception {
		home h = signedInHome("alice", "pw", true);
		waitForStatus(h, "Status: Ready for Call");
		assertTrue(stub.isRegistered("alice"));
		// Each tab has its own connection indicator. The tag is passed as the assertion message,
		// so a failure names the tab.
		for (String tag : new String[] { "Contacts", "History", "Invite", "Status", "My Profile" }) {
			h.getTabHost().setCurrentTabByTag(tag);
			pump();
			assertEquals(tag, R.drawable.green, indicator(tab(h, tag), R.id.ivIndicator1));
		}
	}

	@Test
	public void tabsIgnoreBroadcastsFromOtherApps() throws Exception {
		home h = signedInHome("alice", "pw", true);
		waitForStatus(h, "Status: Ready for Call");
		h.getTabHost().setCurrentTabByTag("Invite");
		pump();
		// Installs another package so the broadcasts come from a context that is not the app's
		// own.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(app.getPackageManager()).installPackage(other);
		Context otherApp = app.createPackageContext(other.packageName, 0);
		// One broadcast claims a disconnect and the other has no Type at all. Neither may change
		// the status or the indicator.
		otherApp.sendBroadcast(new Intent("KRYPT_SERV_NOT").putExtra("Type", "Disconnected"));
		otherApp.sendBroadcast(new Intent("KRYPT_SERV_NOT"));
		pump();
		assertEquals("Status: Ready for Call", statusText(h));
		assertEquals(R.drawable.green, indicator(tab(h, "Invite"), R.id.ivIndicator1));
	}

	@Test
	public void unpaidAccountIsExpiredAndCloseOpensManage() throws Exception {
		home h = signedInHome("alice", "pw", false);
		// An unpaid account is refused as expired at REGISTER, and the neutral button closes the
		// dialog.
		press(waitForDialog("Your subscription is expired, please extend your subscription."), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("My Profile", h.getTabHost().getCurrentTabTag());
		assertEquals(manage.class.getName(), shadowOf((Activity) h).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Status: Registration Failed", statusText(h));
	}

	@Test
	public void wrongPasswordSignsOutOnClose() throws Exception {
		home h = signedInHome("alice", "bad", true);
		// Closing the wrong-password dialog must remove the saved user from Prefs and start the
		// login screen.
		press(waitForDialog("Your username/password is incorrect!"), DialogInterface.BUTTON_NEUTRAL);
		assertNull(app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("user", null));
		assertEquals(login.class.getName(), shadowOf((Activity) h).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void oldVersionIsRefused() throws Exception {
		// A minimum of 2.0 is above the app's 1.0, because the server compares the version numbers
		// part by part.
		startStub("2.0");
		signedInHome("alice", "pw", true);
		waitForDialog("Please update your application to continue using it.");
		assertFalse(stub.isRegistered("alice"));
	}

	@Test
	public void logoutUnregisters() throws Exception {
		home h = signedInHome("alice", "pw", true);
		waitUntil("registration", () -> stub.isRegistered("alice"));
		h.getTabHost().setCurrentTabByTag("My Profile");
		// Logout must make the server drop alice, which shows in its registration table, and then
		// the status must read Disconnected.
		tab(h, "My Profile").findViewById(R.id.btnLogout).performClick();
		waitUntil("unregistration", () -> !stub.isRegistered("alice"));
		waitForStatus(h, "Status: Disconnected");
	}

	@Test
	public void reportEncryptsTheLogForMail() throws Exception {
		home h = signedInHome("alice", "pw", true);
		waitForStatus(h, "Status: Ready for Call");
		h.getTabHost().setCurrentTabByTag("My Profile");
		tab(h, "My Profile").findViewById(R.id.btnReport).performClick();
		// The log is written to external storage as problemDetails.log. Its length must be a
		// non-zero multiple of 128 bytes.
		File report = new File(Environment.getExternalStorageDirectory(), "problemDetails.log");
		waitUntil("the report", report::exists);
		assertTrue(report.length() > 0);
		assertEquals(0, report.length() % 128);
		Intent chooser = shadowOf((Activity) h).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the mail intent, which must attach this same file.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(report), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void droppedConnectionReconnects() throws Exception {
		home h = signedInHome("alice", "pw", true);
		waitUntil("registration", () -> stub.isRegistered("alice"));
		// stop() and then start() on the same server object. The app must notice the drop and then
		// register again without any prompt.
		stub.stop();
		waitForStatus(h, "Status: Disconnected");
		stub.start();
		waitUntil("registration again", () -> stub.isRegistered("alice"));
		waitForStatus(h, "Status: Ready for Call");
	}
}
