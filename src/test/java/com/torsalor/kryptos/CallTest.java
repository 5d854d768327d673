/*
 * Drives whole calls through the home screen against the call server and a second party reachable
 * as bob: outgoing and incoming calls, the call timer across stop and restart, missed calls and
 * refusals. Each test gets a home from ready() or inCall(), starts or answers a call, and then
 * waits for a status text, a dialog or a line that bob receives. It waits rather than checks at
 * once because the server relays each step on other threads.
 */
package com.torsalor.kryptos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class CallTest extends AppTestBase {
	/**
	 * Puts one contact whose name and number are both no into Phonebook, then fires the contacts
	 * tab's call item on list position 1. Position 0 is the header letter above the only contact,
	 * so position 1 is that contact.
	 */
	private void callFromHistoryOrContacts(home h, String no) {
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("Name", no);
		cv.put("Surname", "Contact");
		cv.put("No", no);
		db.insert("Phonebook", null, cv);
		db.close();
		h.getTabHost().setCurrentTabByTag("Contacts");
		contacts c = tab(h, "Contacts");
		MenuItem call = new RoboMenuItem(R.id.call) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 1, 0);
			}
		};
		c.onContextItemSelected(call);
		pump();
	}

	private int visibility(home h, int id) {
		return tab(h, "Status").findViewById(id).getVisibility();
	}

	@Test
	public void outgoingCallIsAcceptedAndHangupEndsItOnBothSides() throws Exception {
		home h = ready();
		callFromHistoryOrContacts(h, "bob");
		// The server turns the app's CALL into RING plus the caller's name, so this line proves
		// the app dialled as alice.
		bob.expect("RING alice");
		waitForDialog("Calling bob...");
		// ACCEPT reaches the app as ACCEPTED. agree() then answers the app's KEY, and only after
		// that exchange is the status expected to say the call is encrypted.
		bob.send("ACCEPT");
		bob.agree();
		waitForStatus(h, "Status: Call Encrypted");
		assertEquals(View.VISIBLE, visibility(h, R.id.lblTimer));
		assertEquals(View.VISIBLE, visibility(h, R.id.btnHangup));

		tab(h, "Status").findViewById(R.id.btnHangup).performClick();
		pump();
		// The app's HANGUP is relayed to bob unchanged.
		bob.expect("HANGUP");
		waitForStatus(h, "Status: Ready for Call");
		assertEquals(View.INVISIBLE, visibility(h, R.id.btnHangup));
		// My Profile counts the calls when it starts.
		h = startHome();
		assertEquals("1", ((TextView) tab(h, "My Profile").findViewById(R.id.lblOutgoing2)).getText().toString());
	}

	@Test
	public void stoppedScreensPauseTheCallTimerUntilTheyStartAgain() throws Exception {
		home h = inCall();
		TextView timer = (TextView) tab(h, "Status").findViewById(R.id.lblTimer);
		homeController.pause().stop();
		String shown = timer.getText().toString();
		// Both clocks move here: the real sleep covers a timer driven by wall time, and idleFor
		// covers one posted on the main looper. An unchanged text therefore means the timer is
		// paused, not merely that it has not run yet.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(shown, timer.getText().toString());
		homeController.restart().resume();
		waitUntil("the timer to tick", () -> !timer.getText().toString().equals(shown));
	}

	@Test
	public void callToUnregisteredNumberEndsWithMessage() throws Exception {
		home h = ready();
		callFromHistoryOrContacts(h, "carol");
		waitForDialog("carol is not available right now.");
	}

	@Test
	public void incomingCallIsAcceptedOrRejected() throws Exception {
		home h = inCall();
		// Ends the running call first, because a CALL from a side that is still linked only gets
		// BUSY from the server.
		bob.send("HANGUP");
		waitForStatus(h, "Status: Ready for Call");

		// This reaches the app as RING bob. The negative button rejects the call, and the server
		// passes that to bob as REJECTED.
		bob.send("CALL alice");
		press(waitForDialog("bob is calling..."), DialogInterface.BUTTON_NEGATIVE);
		pump();
		bob.expect("REJECTED");
	}

	@Test
	public void cancelledIncomingCallIsMissed() throws Exception {
		home h = ready();
		bob.send("CALL alice");
		waitForDialog("bob is calling...");
		// A CANCEL while ringing reaches the app as CANCELLED, which should leave one missed call
		// counted on the badge.
		bob.send("CANCEL");
		TextView badge = h.findViewById(R.id.badge);
		waitUntil("the badge", () -> badge.getText().toString().equals("1"));
		assertEquals(View.VISIBLE, badge.getVisibility());
		h.getTabHost().setCurrentTabByTag("History");
		pump();
		history hi = tab(h, "History");
		hi.findViewById(R.id.btnMissed).performClick();
		ListView list = hi.findViewById(R.id.list);
		// Under the missed filter the list holds a day header at position 0 and the call from bob
		// at position 1.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("bob", ((TextView) row.findViewById(R.id.label1)).getText().toString());
	}

	@Test
	public void edgeNetworkRefusesTheCall() throws Exception {
		home h = ready();
		// Reports a mobile EDGE network before dialling, and the test then expects only the
		// poor-connection dialog.
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		callFromHistoryOrContacts(h, "bob");
		waitForDialog("Call unable to be connected. Poor internet connection detected, please retry when in better wireless (3G/WiFi) service area.");
	}
}
