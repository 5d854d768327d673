/*
 * Starts ACRA crash reporting when the app process launches, so crashes are reported with a toast.
 */
package com.torsalor.kryptos;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY",
mode = ReportingInteractionMode.TOAST,
resToastText = R.string.crash_toast_text)
public class KryptosApplication extends Application {
	@Override
	public void onCreate() {
		// Initialized before super.onCreate so the reporter is already active.
		ACRA.init(this);
		super.onCreate();
	}
}
