/*
 * Exercises the contacts, history and profile tabs and the crash toast, using data the test writes
 * straight into the app's SQLite tables. Each test signs in, seeds Phonebook or CallHistory rows,
 * starts home and reads the lists back through rows(). That helper joins each row's first text
 * with bars, so one string shows headers, order and filtering at once. Dialogs and started intents
 * are reached through Robolectric shadows, and the main looper is idled wherever the app posts
 * list updates.
 */
package com.torsalor.kryptos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTestBase {
	/**
	 * Seconds in a day, used with NOON to place calls on the previous day.
	 */
	private static final int DAY = 86400;
	private static final int NOON = 1700049600; // 2023-11-15 12:00 UTC

	/**
	 * The status is stored unchecked. The assertions below expect code 2 to be left out of the
	 * history list, and only code 4 to pass the missed filter.
	 */
	private void addCall(String no, long date, int status) {
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("No", no);
		cv.put("Date", date);
		cv.put("Status", status);
		db.insert("CallHistory", null, cv);
		db.close();
	}

	/**
	 * Fakes a long-press on position so onContextItemSelected can read that position from the menu
	 * info. The target view is null and the id is 0.
	 */
	private MenuItem menuItem(int id, final int position) {
		return new RoboMenuItem(id) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	/** The shown rows' first text: header letters or days, names, or numbers. */
	private String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView t = v.findViewById(v.getId() == R.id.history_row ? R.id.label1 : R.id.label);
			s.append(i == 0 ? "" : "|").append(t.getText());
		}
		return s.toString();
	}

	/**
	 * Opens the new-contact dialog, fills the three fields and presses Save. The dialog is
	 * returned so a caller can see it stay open after a refused save.
	 */
	private contacts_dlg saveContact(contacts c, String first, String last, String no) {
		c.findViewById(R.id.btnNew).performClick();
		contacts_dlg dlg = (contacts_dlg) ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.tfFirstName)).setText(first);
		((EditText) dlg.findViewById(R.id.tfLastName)).setText(last);
		((EditText) dlg.findViewById(R.id.tfId)).setText(no);
		dlg.findViewById(R.id.btnSave).performClick();
		return dlg;
	}

	@Test
	public void contactsAddSearchEditDeleteAndPhoto() {
		signIn("alice", "pw");
		home h = startHome();
		h.getTabHost().setCurrentTabByTag("Contacts");
		contacts c = tab(h, "Contacts");
		ListView list = c.findViewById(R.id.list);

		contacts_dlg dlg = saveContact(c, "Bob", "Brown", "");
		// An empty ID is refused with a message, and the same dialog stays open for correction.
		assertNotNull(dialog("Please enter the Kryptos ID."));
		assertTrue(dlg.isShowing());
		((EditText) dlg.findViewById(R.id.tfId)).setText("bob");
		dlg.findViewById(R.id.btnSave).performClick();
		saveContact(c, "anna", "Adams", "anna");
		saveContact(c, "Al", "Allen", "al");
		shadowOf(Looper.getMainLooper()).idle();
		// Rows group under initial letters and sort without regard to case, so Al comes before
		// anna. The positions are 0 A, 1 Al, 2 anna, 3 B and 4 Bob.
		assertEquals("A|Al Allen|anna Adams|B|Bob Brown", rows(list));

		((EditText) c.findViewById(R.id.tfSearch)).setText("bro");
		// Advancing the looper 600 ms lets the pending search run. "bro" matches only the surname
		// Brown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("B|Bob Brown", rows(list));
		((EditText) c.findViewById(R.id.tfSearch)).setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		// Position 4 is Bob Brown, per the order above.
		c.onContextItemSelected(menuItem(R.id.edit, 4));
		dlg = (contacts_dlg) ShadowDialog.getLatestDialog();
		assertEquals("bob", ((EditText) dlg.findViewById(R.id.tfId)).getText().toString());
		((EditText) dlg.findViewById(R.id.tfFirstName)).setText("Carl");
		Bitmap picked = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picked.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/1");
		// The picker's result URI serves this PNG, so the app decodes a real 96 by 96 image.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		dlg.findViewById(R.id.btnPhoto).performClick();
		Intent pick = shadowOf((Activity) h).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick is recorded on home because a tab activity starts activities through its
		// parent. The result is delivered to the contacts tab.
		shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		dlg.findViewById(R.id.btnSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The new first name moves the row under a new header, C.
		assertEquals("A|Al Allen|anna Adams|C|Carl Brown", rows(list));
		View carl = list.getAdapter().getView(4, null, list);
		assertNotNull(((ImageView) carl.findViewById(R.id.image)).getDrawable());
		// A row recycled from Carl shows no photo for anna.
		assertNull(((ImageView) list.getAdapter().getView(2, carl, list).findViewById(R.id.image)).getDrawable());

		// Position 1 is Al Allen, and the positive button confirms the delete.
		c.onContextItemSelected(menuItem(R.id.delete, 1));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("A|anna Adams|C|Carl Brown", rows(list));
	}

	@Test
	public void historyByDayMissedFilterClearAndAddToContacts() {
		signIn("alice", "pw");
		// bob and carol fall on NOON's day, and dave and erin on the day before. erin's status 2
		// gives her no row in the expected list.
		addCall("bob", NOON, 0);
		addCall("carol", NOON + 60, 1);
		addCall("dave", NOON - DAY, 4);
		addCall("erin", NOON - DAY + 60, 2);
		home h = startHome();
		h.getTabHost().setCurrentTabByTag("History");
		history hi = tab(h, "History");
		ListView list = hi.findViewById(R.id.list);
		// Each day header comes first, and newer calls sit above older ones, so carol at NOON + 60
		// appears above bob.
		assertEquals("11/15/2023|carol|bob|11/14/2023|dave", rows(list));

		hi.findViewById(R.id.btnMissed).performClick();
		// Only dave's status 4 row stays under the missed filter.
		assertEquals("11/14/2023|dave", rows(list));

		// Position 1 is dave, below his day header. The action is expected to switch to the
		// contacts tab with a dialog prefilled with his number.
		hi.onContextItemSelected(menuItem(R.id.add_to_contacts, 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Contacts", h.getTabHost().getCurrentTabTag());
		contacts_dlg dlg = (contacts_dlg) ShadowDialog.getLatestDialog();
		assertEquals("dave", ((EditText) dlg.findViewById(R.id.tfId)).getText().toString());

		h.getTabHost().setCurrentTabByTag("History");
		// Clear must empty both the shown list and the CallHistory table.
		hi.findViewById(R.id.btnClear).performClick();
		assertEquals(0, list.getAdapter().getCount());
		Cursor cur = new DatabaseHelper(app).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM CallHistory", null);
		cur.moveToFirst();
		assertEquals(0, cur.getInt(0));
		cur.close();
	}

	@Test
	public void profileCountsIncomingAndOutgoingAndShowsVersion() {
		signIn("alice", "pw");
		// With two code 0 rows and one row each of codes 1 and 4, the profile is expected to show
		// 2 incoming and 1 outgoing.
		addCall("bob", NOON, 0);
		addCall("bob", NOON + 1, 0);
		addCall("carol", NOON + 2, 1);
		addCall("dave", NOON + 3, 4);
		home h = startHome();
		profile p = tab(h, "My Profile");
		assertEquals("alice", ((TextView) p.findViewById(R.id.lblNo)).getText().toString());
		assertEquals("2", ((TextView) p.findViewById(R.id.lblIncoming2)).getText().toString());
		assertEquals("1", ((TextView) p.findViewById(R.id.lblOutgoing2)).getText().toString());
		assertEquals("1.0", ((TextView) p.findViewById(R.id.lblVersion)).getText().toString());
	}

	@Test
	public void crashReportShowsToast() throws Exception {
		// The toast may appear later, so the test waits for one before comparing its text with
		// crash_toast_text.
		ACRA.getErrorReporter().handleException(new RuntimeException("test crash"));
		waitUntil("the crash toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
	}
}
