/*
 * Checks that home opens on My Profile with five tabs and, with no stored login, starts the login
 * screen.
 */
package com.torsalor.kryptos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;

public class AppStartTest extends AppTestBase {
	@Test
	public void homeShowsFiveTabsOnMyProfileAndSignedOutProfileOpensLogin() {
		// No signIn comes first, so no credentials are stored and home starts login.
		home h = startHome();
		TabHost tabs = h.getTabHost();
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertEquals("My Profile", tabs.getCurrentTabTag());
		Intent next = shadowOf((Activity) h).getNextStartedActivity();
		assertEquals(login.class.getName(), next.getComponent().getClassName());
	}
}
