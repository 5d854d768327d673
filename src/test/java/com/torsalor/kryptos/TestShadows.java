/*
 * Replaces Robolectric's shadows for the tab classes and the SDK sandbox check, so the real
 * TabHost and TabActivity code runs and child activities see their real parent.
 */
package com.torsalor.kryptos;

import android.app.Activity;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows that let the real tab code run: Robolectric's own TabHost, TabSpec and TabActivity
 * shadows never start tab activities, and its Activity shadow ignores the real parent.
 */
public class TestShadows {
	/**
	 * Adds nothing to ShadowViewGroup, so TabHost's own methods run.
	 */
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(Activity.class)
	public static class ParentShadow extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		protected Activity getParent() {
			// Reads the real mParent field, which a tab's child activity gets from its embedding
			// activity.
			return ReflectionHelpers.getField(real, "mParent");
		}
	}

	/**
	 * Gives TabActivity the same getParent behaviour.
	 */
	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ParentShadow {
	}

	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class SandboxAuthorityShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// No intent is ever treated as a sandbox activity intent.
			return false;
		}
	}
}
