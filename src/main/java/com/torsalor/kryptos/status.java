/*
 * Shows live registration and call state in a tab hosted by a parent tab activity, driven by
 * broadcasts from KryptosService, and sends the user's commands back to that service. onStart
 * reads the speaker state from the audio manager, registers the receiver for "KRYPT_SERV_NOT" and
 * asks the service for a "Status" reply. onStop unregisters, so the screen only updates between
 * onStart and onStop. The receiver switches on the "Type" extra to set labels, two indicator
 * images, button visibility and one tracked call dialog. A handler-posted runnable refreshes the
 * elapsed-call label every second while that label is visible.
 */
package com.torsalor.kryptos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * Every command to the service is a startService intent carrying one boolean extra ("Status",
 * "MuteOn", "MuteOff", "Hangup", "Accept", "Reject" or "Cancel"), so the service tells requests
 * apart by which extra is present.
 */
public class status extends Activity implements View.OnClickListener {
	private TextView lblTimer;
	private TextView lblStatus;
	private TextView lblInfo;
	/**
	 * Registration indicator: it turns green on "Registered" and is set to the off image on
	 * failure or disconnect.
	 */
	private ImageView ivIndicator1;
	/**
	 * Call indicator: green while a call runs, and yellow or red from "ConnQuality" reports.
	 */
	private ImageView ivIndicator2;
	private ImageButton btnHangup;
	private ImageButton btnSpeaker;
	private ImageButton btnMute;
	private BroadcastReceiver receiver;
	/**
	 * Main-thread handler that drives the once-a-second timer loop through updateTime.
	 */
	private Handler handler;
	private Runnable updateTime;
	private TabHost tabHost;
	private AudioManager am;
	/**
	 * Speaker mirrors the audio manager and is resynced in onStart, while mute is set by clicks
	 * and by the service's "Status" reply.
	 */
	private boolean speaker;
	private boolean mute;
	/**
	 * Wall-clock start of the current call in milliseconds, either taken locally on "CallStarted"
	 * or supplied by the service in a "Status" reply.
	 */
	private long callStartTime;
	/**
	 * The one open incoming or outgoing call dialog, kept so later broadcasts can dismiss it or
	 * avoid showing a second one. Its buttons reset it to null.
	 */
	private AlertDialog dlg;
	/**
	 * Alert sound played before each error dialog.
	 */
	private Ringtone error;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.status);

		// Setup Elements
		handler = new Handler();
		// The cast requires the parent activity to be of type home. The tab host is kept so
		// broadcasts can bring the "Status" tab to the front.
		tabHost = ((home) this.getParent()).getTabHost();
		btnHangup = (ImageButton) findViewById(R.id.btnHangup);
		btnHangup.setOnClickListener(this);
		btnSpeaker = (ImageButton) findViewById(R.id.btnSpeaker);
		btnSpeaker.setOnClickListener(this);
		btnMute = (ImageButton) findViewById(R.id.btnMute);
		btnMute.setOnClickListener(this);
		ivIndicator1 = (ImageView) findViewById(R.id.ivIndicator1);
		ivIndicator2 = (ImageView) findViewById(R.id.ivIndicator2);
		lblTimer = (TextView) findViewById(R.id.lblTimer);
		lblStatus = (TextView) findViewById(R.id.lblStatus);
		lblInfo = (TextView) findViewById(R.id.lblInfo);
		
		// Audio Manager
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		// Alert Tone
		Uri notification = Uri.parse("android.resource://com.torsalor.kryptos/raw/" + R.raw.error);
		error = RingtoneManager.getRingtone(this, notification);
		
		// Setup Update Time Runnable
		updateTime = new Runnable() {
			// The loop reschedules itself only while lblTimer is visible, so hiding the label ends
			// it at the next tick. Worked example: 3725 elapsed seconds gives seconds%60 = 5,
			// minutes = (3720/60)%60 = 2, hours = (3725-5-120)/3600 = 1, shown as "01:02:05".
			public void run() {
				if (lblTimer.getVisibility() == View.VISIBLE) {
					long seconds = (System.currentTimeMillis() - callStartTime) / 1000;
					long minutes = ((seconds - (seconds%60))/60)%60;
					long hours = (seconds - (seconds%60) - (minutes*60))/3600;
					seconds = seconds%60;
					lblTimer.setText(String.format("%02d:%02d:%02d", hours,
							minutes, seconds));
					handler.postDelayed(updateTime, 1000);
				}
			}
		};

		// Setup Broadcast Receiver
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// "Type" selects one branch of the chain below, and each branch reads only the
				// extras it needs.
				final String type = intent.getStringExtra("Type");

				if (type.equals("Connecting")) {
					// Connecting to the Client
					lblStatus.setText("Status: Connecting...");
				} else if (type.equals("Registering")) {
					// Trying to Register
					lblStatus.setText("Status: Registering...");
				} else if (type.equals("Registered")) {
					// Registered
					lblStatus.setText("Status: Ready for Call");
					// Only the registration indicator changes here. The call indicator is left as
					// it was.
					ivIndicator1.setImageDrawable(getResources().getDrawable(
							R.drawable.green));
				} else if (type.equals("FailedRegistration")) {
					// Failed Registration
					if (!tabHost.getCurrentTabTag().equals("Status"))
						tabHost.setCurrentTabByTag("Status");
					lblStatus.setText("Status: Registration Failed");
					ivIndicator1.setImageDrawable(getResources().getDrawable(
							R.drawable.off));
					// Only the reasons "InvalidCredentials", "Expired" and "OldVersion" produce a
					// dialog. Any other reason updates just the label and indicator.
					final String reason = intent.getStringExtra("Reason");
					if(reason.equals("InvalidCredentials")) {
						error.play();
						// On close, the handler switches to the "My Profile" tab and calls signOut
						// on that tab's activity, which is fetched by tag through the parent's
						// local activity manager. The "Expired" dialog does the same but calls
						// manage.
						new AlertDialog.Builder(status.this)
							.setMessage("Your username/password is incorrect!")
							.setNeutralButton("Close",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										((home) status.this.getParent()).getTabHost().setCurrentTabByTag("My Profile");
										((profile) ((home) status.this.getParent()).getLocalActivityManager().getActivity("My Profile")).signOut();
									}
								}).show();
					} else if(reason.equals("Expired")) {
						error.play();
						new AlertDialog.Builder(status.this)
							.setMessage("Your subscription is expired, please extend your subscription.")
							.setNeutralButton("Close",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										((home) status.this.getParent()).getTabHost().setCurrentTabByTag("My Profile");
										((profile) ((home) status.this.getParent()).getLocalActivityManager().getActivity("My Profile")).manage();
									}
								}).show();
					} else if(reason.equals("OldVersion")) {
						error.play();
						new AlertDialog.Builder(status.this)
							.setMessage("Please update your application to continue using it.")
							.setNeutralButton("Close", null).show();
					}
				} else if (type.equals("Disconnected")) {
					// Disconnected from Client
					lblStatus.setText("Status: Disconnected");
					ivIndicator1.setImageDrawable(getResources().getDrawable(
							R.drawable.off));
				} else if (type.equals("Killed")) {
					// Killed
					if (!tabHost.getCurrentTabTag().equals("Status"))
						tabHost.setCurrentTabByTag("Status");
					// A "Killed" broadcast shows a dialog only when it carries "Msg". The call
					// indicator is turned off in both cases.
					if(intent.hasExtra("Msg")) {
						error.play();
						new AlertDialog.Builder(status.this)
							.setMessage(intent.getStringExtra("Msg"))
							.setNeutralButton("Close", null).show();	
					}
					ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));
				} else if (type.equals("FailedConnChecks")) {
					// Failed Connection Strength Checks
					if (!tabHost.getCurrentTabTag().equals("Status"))
						tabHost.setCurrentTabByTag("Status");
					error.play();
					new AlertDialog.Builder(status.this)
						.setMessage("Call unable to be connected. Poor internet connection detected, please retry when in better wireless (3G/WiFi) service area.")
						.setNeutralButton("Close", null).show();
				} else if (type.equals("CallEnded")) {
					// Call Ended
					btnSpeaker.setVisibility(View.INVISIBLE);
					// The timer loop stops by itself once lblTimer is hidden. The speaker and mute
					// icons are reset and both flags cleared for the next call.
					btnSpeaker.setImageDrawable(getResources().getDrawable(
							R.drawable.speaker_off));
					btnMute.setVisibility(View.INVISIBLE);
					btnMute.setImageDrawable(getResources().getDrawable(
							R.drawable.mute_off));
					btnHangup.setVisibility(View.INVISIBLE);
					lblTimer.setVisibility(View.INVISIBLE);
					lblStatus.setText("Status: Ready for Call");
					ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));
					// Only the local flags are cleared, and the audio manager's speakerphone
					// setting is not changed here. onStart reads it again.
					speaker = mute = false;
					btnSpeaker.setImageDrawable(getResources().getDrawable(
							R.drawable.speaker_off));
					btnMute.setImageDrawable(getResources().getDrawable(
							R.drawable.mute_off));
					lblInfo.setVisibility(View.VISIBLE);
				} else if (type.equals("CallStarted")) {
					// Call Started
					callStartTime = System.currentTimeMillis();
					// Clearing the text removes the previous call's time. handler.post runs the
					// first update right away, so the label shows "00:00:00" before the one-second
					// ticks begin.
					lblTimer.setText(null);
					lblTimer.setVisibility(View.VISIBLE);
					handler.post(updateTime);
					btnMute.setVisibility(View.VISIBLE);
					btnSpeaker.setVisibility(View.VISIBLE);
					btnHangup.setVisibility(View.VISIBLE);
					lblStatus.setText("Status: Call Encrypted");
					ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.green));
					lblInfo.setVisibility(View.INVISIBLE);
				} else if (type.equals("HoldStarted")) {
					// Call On Hold
					lblStatus.setText("Status: You're on hold");
				} else if (type.equals("HoldEnded")) {
					// Call Off Hold
					lblStatus.setText("Status: Call Encrypted");
				} else if (type.equals("ConnQuality")) {
					// Connection Quality Notification
					int quality = intent.getIntExtra("LostPackets", 0);
					// LostPackets maps to colour: 0 gives green, 1–4 gives yellow, 5 or more gives
					// red. A missing extra defaults to 0 and so shows green.
					if(quality == 0)
						ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.green));
					else if(quality < 5)
						ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.yellow));
					else 
						ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.red));
				} else if (type.equals("IncomingCallCancelled")) {
					// Incoming Call Cancelled
					if(dlg != null) {
						dlg.dismiss();
						dlg = null;
					}
				} else if (type.equals("IncomingCall")) {
					// Incoming Call
					if (!tabHost.getCurrentTabTag().equals("Status"))
						tabHost.setCurrentTabByTag("Status");
					// The dialog is stored in dlg so "IncomingCallCancelled", "OutgoingCallStatus"
					// or "Status" can find it. Accept and Reject each send one extra to the
					// service and clear dlg.
					dlg = new AlertDialog.Builder(status.this)
						.setTitle("Incoming Call")
						.setMessage(intent.getStringExtra("Callee") + " is calling...")
						.setNegativeButton("Reject",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent i = new Intent(getApplicationContext(), KryptosService.class);
										i.putExtra("Reject", true);
										startService(i);
										dlg = null;
									}
						}).setPositiveButton("Accept", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent i = new Intent(getApplicationContext(), KryptosService.class);
										i.putExtra("Accept", true);
										startService(i);
										dlg = null;
									}
						}).show();
				} else if (type.equals("OutgoingCallStatus")) {
					// Outgoing Call Status
					if (!tabHost.getCurrentTabTag().equals("Status"))
						tabHost.setCurrentTabByTag("Status");
					// An outgoing call result closes the "Calling" dialog first, then shows the
					// service's message if it sent one.
					if(dlg != null) {
						dlg.dismiss();
						dlg = null;
					}
					if(intent.hasExtra("Msg")) {
						error.play();
						new AlertDialog.Builder(status.this)
							.setMessage(intent.getStringExtra("Msg"))
							.setNeutralButton("Close", null).show();	
					}
				} else if (type.equals("Calling")) {
					// Outgoing Call
					if (!tabHost.getCurrentTabTag().equals("Status"))
						tabHost.setCurrentTabByTag("Status");
					// The outgoing dialog offers only Cancel. It stays open until the user cancels
					// or an "OutgoingCallStatus" broadcast dismisses it.
					dlg = new AlertDialog.Builder(status.this)
						.setMessage("Calling " + intent.getStringExtra("Callee") + "...")
						.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent i = new Intent(getApplicationContext(), KryptosService.class);
									i.putExtra("Cancel", true);
									startService(i);
									dlg = null;
								}
							}).show();
				} else if (type.equals("ProximityNear")) {
					// Phone Near Face/Ear
					getParent().setVisible(false);
				} else if (type.equals("ProximityFar")) {
					// Phone Far Face/Ear
					getParent().setVisible(true);
				} else if (type.equals("Status")) {
					// Status Update
					lblTimer.setVisibility(View.INVISIBLE);
					// Removing pending callbacks before any re-post keeps a single timer loop
					// running when a reply arrives mid-call.
					handler.removeCallbacks(updateTime);
					btnMute.setVisibility(View.INVISIBLE);
					btnSpeaker.setVisibility(View.INVISIBLE);
					btnHangup.setVisibility(View.INVISIBLE);
					ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));
					lblInfo.setVisibility(View.VISIBLE);
					// Mute state comes from the service, so the button matches the call even after
					// this activity was stopped.
					if(intent.getBooleanExtra("Muted", false)) {
						mute = true;
						btnMute.setImageDrawable(getResources().getDrawable(R.drawable.mute_on));
					} else {
						mute = false;
						btnMute.setImageDrawable(getResources().getDrawable(R.drawable.mute_off));
					}
					if(intent.getBooleanExtra("Connected", false)) {
						String registered = intent.getStringExtra("Registered");
						// "Registered" is read as "yes", "trying", or anything else as failed. It
						// is only read when "Connected" is true.
						if(registered.equals("yes")) {
							// Connected & Registered
							if(intent.hasExtra("InCall")) {
								// The service's start time is used so the timer continues from the
								// real start of the call. A missing value defaults to 0.
								callStartTime = intent.getLongExtra("CallStartTime", 0);
								lblTimer.setText(null);
								lblTimer.setVisibility(View.VISIBLE);
								handler.post(updateTime);
								btnMute.setVisibility(View.VISIBLE);
								btnSpeaker.setVisibility(View.VISIBLE);
								btnHangup.setVisibility(View.VISIBLE);
								if(intent.hasExtra("Hold"))
									lblStatus.setText("Status: You're on hold");
								else
									lblStatus.setText("Status: Call Encrypted");
								ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.green));
								lblInfo.setVisibility(View.INVISIBLE);
							} else if(intent.hasExtra("Incoming")) {
								lblStatus.setText("Status: Ready for Call");
								ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));
								// The dlg null check stops a repeated "Status" reply from stacking
								// a second incoming-call dialog over one already open.
								if(dlg == null) {
									dlg = new AlertDialog.Builder(status.this)
										.setTitle("Incoming Call")
										.setMessage(intent.getStringExtra("Callee") + " is calling...")
										.setNegativeButton("Reject",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														Intent i = new Intent(getApplicationContext(), KryptosService.class);
														i.putExtra("Reject", true);
														startService(i);
														dlg = null;
													}
										}).setPositiveButton("Accept", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														Intent i = new Intent(getApplicationContext(), KryptosService.class);
														i.putExtra("Accept", true);
														startService(i);
														dlg = null;
													}
										}).show();
								}
							} else if(intent.hasExtra("Calling")) {
								lblStatus.setText("Status: Ready for Call");
								ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));
								// Same guard for the outgoing dialog, since onStart asks for
								// status every time the activity becomes visible.
								if(dlg == null) {
									dlg = new AlertDialog.Builder(status.this)
										.setMessage("Calling " + intent.getStringExtra("Callee") + "...")
										.setNegativeButton("Cancel",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													Intent i = new Intent(getApplicationContext(), KryptosService.class);
													i.putExtra("Cancel", true);
													startService(i);
													dlg = null;
												}
											}).show();
								}
							} else {
								lblStatus.setText("Status: Ready for Call");
							}
							ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.green));
						} else if(registered.equals("trying")) {
							// Connected but not yet Registered
							ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.off));
							ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));
							lblStatus.setText("Status: Registering...");
						} else {
							// Registration failed
							final String reason = intent.getStringExtra("Reason");
							// Unlike the "FailedRegistration" branch, an "OldVersion" reason
							// produces no dialog here. The indicators and label are still set
							// below.
							if(reason.equals("InvalidCredentials")) {
								error.play();
								new AlertDialog.Builder(status.this)
									.setMessage("Your username/password is incorrect!")
									.setNeutralButton("Close",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												((home) status.this.getParent()).getTabHost().setCurrentTabByTag("My Profile");
												((profile) ((home) status.this.getParent()).getLocalActivityManager().getActivity("My Profile")).signOut();
											}
										}).show();
							} else if(reason.equals("Expired")) {
								error.play();
								new AlertDialog.Builder(status.this)
									.setMessage("Your subscription is expired, please extend your subscription.")
									.setNeutralButton("Close",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												((home) status.this.getParent()).getTabHost().setCurrentTabByTag("My Profile");
												((profile) ((home) status.this.getParent()).getLocalActivityManager().getActivity("My Profile")).manage();
											}
										}).show();
							}
							ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.off));
							ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));
							lblStatus.setText("Status: Registration Failed");
						}
					} else {
						// Not Connected
						ivIndicator1.setImageDrawable(getResources().getDrawable(R.drawable.off));
						ivIndicator2.setImageDrawable(getResources().getDrawable(R.drawable.off));
						lblStatus.setText("Status: Connecting...");
					}
				}
			}
		};
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get Speaker Status
		if (am.isSpeakerphoneOn()) {
			speaker = true;
			btnSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.speaker_on));
		} else {
			speaker = false;
			btnSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.speaker_off));
		}

		// Start Listening
		registerReceiver(receiver, new IntentFilter("KRYPT_SERV_NOT"), KryptosService.NOTIFY_PERMISSION, null);
		
		// Get status
		Intent i = new Intent(getApplicationContext(), KryptosService.class);
		i.putExtra("Status", true);
		startService(i);
	}

	@Override
	protected void onStop() {
		// Stop Listening
		unregisterReceiver(receiver);
		// The Status reply in onStart restarts the timer during a call.
		handler.removeCallbacks(updateTime);
		// The superclass call comes last, after the receiver is unregistered and the timer
		// callbacks are removed.
		super.onStop();
	}

	public void onClick(View v) {
		// Any view other than the hang-up and speaker buttons goes to the mute handler, because
		// these are the only three views given this listener.
		if (v == btnHangup)
			hangupClick();
		else if (v == btnSpeaker)
			speakerClick();
		else
			muteClick();
	}

	private void muteClick() {
		// The icon and flag change at once, without waiting for the service. A later "Status"
		// reply overwrites them with the service's value.
		if (!mute) {
			mute = true;
			Intent i = new Intent(getApplicationContext(), KryptosService.class);
			i.putExtra("MuteOn", true);
			startService(i);
			btnMute.setImageDrawable(getResources().getDrawable(R.drawable.mute_on));
		} else {
			mute = false;
			Intent i = new Intent(getApplicationContext(), KryptosService.class);
			i.putExtra("MuteOff", true);
			startService(i);
			btnMute.setImageDrawable(getResources().getDrawable(R.drawable.mute_off));
		}
	}

	private void speakerClick() {
		// Speakerphone is switched directly on the audio manager, and no intent is sent to the
		// service.
		if (!speaker) {
			speaker = true;
			am.setSpeakerphoneOn(true);
			btnSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.speaker_on));
		} else {
			speaker = false;
			am.setSpeakerphoneOn(false);
			btnSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.speaker_off));
		}
	}

	private void hangupClick() {
		// Hang Up call
		Intent i = new Intent(getApplicationContext(), KryptosService.class);
		// Hang-up only sends the request. The screen resets when the service answers with
		// "CallEnded".
		i.putExtra("Hangup", true);
		startService(i);
	}

	// Silence the back button
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so this activity is not finished by it. Other keys
		// get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
