/*
 * Runs the app's main screen. It loads stored settings into the destination, password and
 * device-name fields, saves them back as the user types, and wires buttons to option dialogs, a
 * support email, quick help and a settings wizard. A start/stop toggle checks the input and then
 * switches between an active state, which locks the fields, and a paused state, which unlocks
 * them. Both states write a shared paused flag in the application settings. onCreate starts a
 * background service and calls initialize(true), onResume calls initialize(false), and the paused
 * flag read there decides which state the screen comes back in.
 */
package com.ralverio.phoneleashfree.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralverio.phoneleashfree.PLApplication;
import com.ralverio.phoneleashfree.PhoneLeashService;
import com.ralverio.phoneleashfree.R;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;
import com.ralverio.phoneleashfree.ui.setup_wizard.WizardActivity;

import java.util.HashSet;

public class PhoneLeashMain extends AbstractActivity {
	/**
	 * Request code sent with the wizard launch and matched again in onActivityResult, so only the
	 * wizard's result can finish this screen.
	 */
	private static final int REQ_SETTINGS_WIZARD = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phoneleashmain);
		// Each creation of this screen puts a new empty HashSet into the shared settings, so any
		// filtered-number set held there before is dropped.
		PLApplication.getSettings().setFilteredNumbersHashSet(
				new HashSet<String>());

		// start the background service; a SecurityException is ignored
		try {
			// Called on every creation of this screen; calling startService for a service that is
			// already running does not create a second instance.
			startService(new Intent(this, PhoneLeashService.class));
		} catch (SecurityException ex) {
		}
		// initialize runs before the TextWatchers below are attached, so the setText calls in
		// updateMainScreen fill the fields without writing anything back into settings. Passing
		// true lets the address chooser open when no destination is stored yet.
		initialize(true);

		final ToggleButton tButton = (ToggleButton) findViewById(R.id.startstop);
		tButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// isChecked already holds the state after this click, so true means the user is
				// switching forwarding on and false means off.
				if (tButton.isChecked()) {
					// first get the password right
					PLApplication.getSettings().setRemoteControlPassword(
							((EditText) findViewById(R.id.remote_control_password))
									.getText().toString());
					// Needs at least four characters: "abc" (length 3) opens the dialog, while
					// "abcd" (length 4) does not. The length is taken from the raw field text just
					// copied into settings.
					if (PLApplication.getSettings()
							.getRemoteControlPassword().length() <= 3) {
						AlertDialog.Builder builder = new android.app.AlertDialog.Builder(v.getContext());
						builder.setTitle("No password!");
						builder.setMessage("You MUST set a PhoneLeash password, at least 4 characters long."
								+ " More secure would be better!");
						builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The OK handler puts the screen back into the paused state and
								// focuses the password field so the user can type one.
								pauseApp();
								((EditText) findViewById(R.id.remote_control_password)).requestFocus();
								dialog.dismiss();
							}
						});
						// Not cancelable, so the only way to close it is OK, which pauses the app.
						builder.setCancelable(false);
						AlertDialog ad = builder.create();
						ad.show();						
					}
					PLApplication.getSettings().setDeviceName(
							((EditText) findViewById(R.id.device_name))
									.getText().toString());
					// settingsOK sees the device name and password just copied from the fields,
					// plus the destination the watcher on the address field has kept up to date.
					if (PLApplication.getSettings().settingsOK(v.getContext())){

						// makeAppActive clears the paused flag and locks the fields before the
						// registration helper, the toast and the start notification run.
						makeAppActive();
						PhoneLeashHelpers
								.registerWithGCM(v.getContext());
						Toast.makeText(
								v.getContext(),
								"PhoneLeash will send notifications to "
										+ PLApplication.getSettings()
												.getForwardingDestination()
										+ ". You can press the Home button to exit now.",
								Toast.LENGTH_LONG).show();
						// and show the notification
						PhoneLeashHelpers.createStartStopNotification(
								getApplicationContext(), true);

					} else {
						Toast.makeText(
								v.getContext(),
								"Some inputs need to be corrected. Can you please recheck?",
								Toast.LENGTH_LONG).show();
						// in this case make button untoggle!
						tButton.setChecked(false);
						// Unchecks the toggle again (pauseApp does the same) and re-enables the
						// fields so the user can correct them.
						pauseApp();
					}
				} else {
					// toast message
					Toast.makeText(
							v.getContext(),
							"PhoneLeash will not send any more notifications. You can press the Home button to exit now.",
							Toast.LENGTH_LONG).show();
					// and show the notification
					PhoneLeashHelpers.createStartStopNotification(
							getApplicationContext(), false);
					// pauseApp sets the paused flag and unlocks the fields, after the stop
					// notification has been posted.
					PhoneLeashMain.this.pauseApp();
				}
			}
		});

		Button donateB = (Button) findViewById(R.id.donate_button);
		donateB.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Hands the donation URL to whatever app handles ACTION_VIEW for it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://app-vendor.example/donate.html"));
				startActivity(intent);
			}
		});
		Button filtersB = (Button) findViewById(R.id.filters);
		filtersB.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Opens the filters screen as a plain activity; no result is expected back.
				Intent myIntent = new Intent(v.getContext(),
						PhoneLeashFilters.class);
				PhoneLeashMain.this.startActivity(myIntent);
			}
		});

		Button supportB = (Button) findViewById(R.id.support);
		supportB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Builds a support email: a blank area for the user first, then diagnostic lines
				// with the destination, registration id, phone id, version code and name, device
				// name, SIM operator and device info.
				Intent email = new Intent(android.content.Intent.ACTION_SEND);
				email.setType("application/octet-stream");

				String msg = "";
				msg += "\nENTER YOUR PROBLEM DETAILS HERE:\n\n\n";
				msg += "\n\n---\nPlease do not delete the information below, but for "
						+ "privacy reasons you may change email user names before the '@' and mask any digits in phone numbers\n---\n\n";
				msg += "Forwarding to ";
				msg += PLApplication.getSettings()
						.getForwardingDestination() + "\n";
				msg += "Registered as "
						+ PLApplication.getSettings()
								.getTrialRegistrationId() + "\n";
				msg += "Phone ID: "
						+ PhoneLeashHelpers
								.getDeviceID(getApplicationContext())
						+ "\n";
				msg += "App version: "
						+ PhoneLeashHelpers
								.getAppVersionCode(getApplicationContext())
						+ " | "
						+ PhoneLeashHelpers
								.getAppVersionName(getApplicationContext())
						+ "\n";
				msg += "Device name: "
						+ PLApplication.getSettings().getDeviceName()
						+ "\n";
				msg += "MCCMNC: "
						+ PhoneLeashHelpers
								.getSimOperator(getApplicationContext())
						+ "\n\n";

				msg += PhoneLeashHelpers.getDeviceInfo() + "\n";

				msg += "---";
				email.putExtra(android.content.Intent.EXTRA_TEXT, msg);
				email.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { "support@app-vendor.example" });
				email.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"I need help with PhoneLeash");
				// A null chooser title leaves the platform's default title in place.
				startActivity(Intent.createChooser(email, null));
			}
		});

		findViewById(R.id.settings_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The wizard is started for a result; onActivityResult finishes this
						// screen unless the wizard returns RESULT_OK.
						startSettingsWizard();

					}
				});
		
		Button myaccountB = (Button) findViewById(R.id.chooser_button);
		myaccountB.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The same chooser that initialize can open on its own. It is only reachable while
				// paused, because makeAppActive disables this button.
				showEmailChooser();
			}
		});
		
		Button smsoptionsB = (Button) findViewById(R.id.sms_options);
		smsoptionsB.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				boolean[] checkedOptions;
				CharSequence[] checkBoxTexts;
				// The index order of checkedOptions, checkBoxTexts and the switch in onClick must
				// match. On SDK 19 and later, "Delete after forwarding" and "Store remote replies"
				// are left out. For example, which == 2 means "Send confirms" on SDK 19+ but
				// "Delete after forwarding" below it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					checkedOptions = new boolean[] {
							PLApplication.getSettings().isSms_forwarding(),
							PLApplication.getSettings().isOutgoingSms(),
							PLApplication.getSettings().isSendConfirmation()
					};
					checkBoxTexts = new CharSequence[] {
							"Incoming SMS", "Outgoing SMS",
							"Send confirms"
					};
				}
				else {
					checkedOptions = new boolean[] {
							PLApplication.getSettings().isSms_forwarding(),
							PLApplication.getSettings().isOutgoingSms(),
							PLApplication.getSettings().isDeleteOnForward(),
							PLApplication.getSettings().isStoreReplies(),
							PLApplication.getSettings().isSendConfirmation()
					};
					checkBoxTexts = new CharSequence[] {
							"Incoming SMS", "Outgoing SMS",
							"Delete after forwarding",
							"Store remote replies",
							"Send confirms"
					};
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
				dialog.setTitle("SMS forwarding options");
				// Each tap writes its setting at once and the dialog keeps no pending state, so
				// Done and a cancel both keep the changes already made.
				dialog.setMultiChoiceItems(checkBoxTexts, checkedOptions,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which, boolean isChecked) {
								// The same SDK test as above picks the switch, so which maps onto
								// the list that was actually shown. A which with no case changes
								// nothing.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
									switch (which) {
										case 0:
											PLApplication.getSettings().setSms_forwarding(
													isChecked);
											break;
										case 1:
											PLApplication.getSettings().setOutgoingSms(
													isChecked);
											break;
										case 2:
											PLApplication.getSettings().setSendConfirmation(
													isChecked);
											break;
									}
								}
								else {
									switch (which) {
										case 0:
											PLApplication.getSettings().setSms_forwarding(
													isChecked);
											break;
										case 1:
											PLApplication.getSettings().setOutgoingSms(
													isChecked);
											break;
										case 2:
											PLApplication.getSettings().setDeleteOnForward(
													isChecked);
											break;
										case 3:
											PLApplication.getSettings().setStoreReplies(
													isChecked);
											break;
										case 4:
											PLApplication.getSettings().setSendConfirmation(
													isChecked);
											break;
									}
								}
							}
						});
				// Done only dismisses the dialog; the options were already saved tap by tap.
				dialog.setNeutralButton("Done",
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
							}
						});
				dialog.setCancelable(true);
				AlertDialog alert = dialog.create();
				alert.show();
			}
		});
		
		Button mmsoptionsB = (Button) findViewById(R.id.mms_options);
		mmsoptionsB.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Indices 0 and 1 here match cases 0 and 1 in the listener below; the two arrays
				// and the switch must be reordered together.
				boolean[] checkedOptions = new boolean[] {
						PLApplication.getSettings().isMms_forwarding(),
						PLApplication.getSettings().isOutgoingMms()
				};
				CharSequence[] checkBoxTexts = new CharSequence[] {
						"Incoming MMS", "Outgoing MMS"
				};
				AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
				dialog.setTitle("MMS forwarding options");
				dialog.setMultiChoiceItems(checkBoxTexts, checkedOptions, new DialogInterface.OnMultiChoiceClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						switch (which) {
							case 0:
								PLApplication.getSettings().setMms_forwarding(isChecked);
								break;
							case 1:
								PLApplication.getSettings().setOutgoingMms(isChecked);
								break;
						}
					}
				});
				dialog.setNeutralButton("Done", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
				dialog.setCancelable(true);
				AlertDialog alert = dialog.create();
				alert.show();
			}
		});
		
		Button callsoptionsB = (Button) findViewById(R.id.calls_options);
		callsoptionsB.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Indices 0 to 3 (missed, incoming, outgoing, message waiting) match the switch
				// cases below, so any reordering must touch both arrays and the switch.
				boolean[] checkedOptions = new boolean[] {
						PLApplication.getSettings().isMissedCallNotification(),
						PLApplication.getSettings().isIncomingCallNotification(),
						PLApplication.getSettings().isOutgoingCallNotification(),
						PLApplication.getSettings().isMessageWaitingNotification()
				};
				CharSequence[] checkBoxTexts = new CharSequence[] {
						"Missed calls", "Incoming calls", "Outgoing calls",
						"Message waiting"
				};
				AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
				dialog.setTitle("Call notification options");
				dialog.setMultiChoiceItems(checkBoxTexts, checkedOptions, new DialogInterface.OnMultiChoiceClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						switch (which) {
							case 0:
								PLApplication.getSettings().setMissedCallNotification(isChecked);
								break;
							case 1:
								PLApplication.getSettings().setIncomingCallNotification(isChecked);
								break;
							case 2:
								PLApplication.getSettings().setOutgoingCallNotification(isChecked);
								break;
							case 3:
								// The last case has no break, but nothing follows it, so the
								// switch simply ends.
								PLApplication.getSettings().setMessageWaitingNotification(isChecked);
						}
					}
				});
				dialog.setNeutralButton("Done", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
				dialog.setCancelable(true);
				AlertDialog alert = dialog.create();
				alert.show();
			}
		});
		
		Button statusoptionsB = (Button) findViewById(R.id.status_options);
		statusoptionsB.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Same pattern: index 0 is boot, 1 is shutdown and 2 is low battery, matched by
				// the switch below.
				boolean[] checkedOptions = new boolean[] { 
						PLApplication.getSettings().isStartingUp(),
						PLApplication.getSettings().isShuttingDown(),
						PLApplication.getSettings().isBatteryAlerts()
				};
				CharSequence[] checkBoxTexts = new CharSequence[] {
						"Boot up notification", "Shutdown notification",
						"Low battery alert"
				};
				AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
				dialog.setTitle("Phone status options");
				dialog.setMultiChoiceItems(checkBoxTexts, checkedOptions, new DialogInterface.OnMultiChoiceClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						switch (which) {
							case 0:
								PLApplication.getSettings().setStartingUp(isChecked);
								break;
							case 1:
								PLApplication.getSettings().setShuttingDown(isChecked);
								break;
							case 2:
								PLApplication.getSettings().setBatteryAlerts(isChecked);
						}
					}
				});
				dialog.setNeutralButton("Done", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
				dialog.setCancelable(true);
				AlertDialog alert = dialog.create();
				alert.show();					
				
			}
		});
		
		Button moreoptionsB = (Button) findViewById(R.id.more_options);
		moreoptionsB.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// A one-item list, so which can only be 0 in the listener below.
				boolean[] checkedOptions = new boolean[] {
						PLApplication.getSettings().isQuietMode()
				};
				CharSequence[] checkBoxTexts = new CharSequence[] {
						"Quiet mode"
				};
				AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
				dialog.setTitle("More settings");
				dialog.setMultiChoiceItems(checkBoxTexts, checkedOptions,
						new DialogInterface.OnMultiChoiceClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						if (which == 0)
							PLApplication.getSettings().setQuietMode(isChecked);
					}
				});
				dialog.setNeutralButton("Done", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
				dialog.setCancelable(true);
				AlertDialog alert = dialog.create();
				alert.show();
			}
		});
		
		((EditText) findViewById(R.id.remote_control_password))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						// Stores the trimmed text on every edit, so " pass1 " is saved as "pass1".
						// This watcher also fires for the setText calls in updateMainScreen on
						// each resume, so the displayed password is written back trimmed.
						String s2 = s.toString().trim();
						PLApplication.getSettings()
								.setRemoteControlPassword(s2);

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

				});

		((EditText) findViewById(R.id.to_email_address))
				.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
						// Same for the destination; this stored value is what settingsOK, the
						// start toast, the support mail and the quick-help button read.
						String s2 = s.toString().trim();
						PLApplication.getSettings()
								.setForwardingDestination(s2);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

				});

		// Rejects the whole inserted chunk if any character in it is not a letter or digit. Typing
		// "a" returns null, which keeps the input as typed, while pasting "my phone" returns ""
		// and drops all of it, leaving the field unchanged.
		InputFilter filterAlNum = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Only the new text, source from start up to end, is checked; characters already
				// in dest passed this filter when they were entered.
				for (int i = start; i < end; i++) {
					if (!Character.isLetterOrDigit(source.charAt(i))
							|| Character.isWhitespace(source.charAt(i))) {
						return "";
					}
				}
				return null;
			}
		};
		((EditText) findViewById(R.id.device_name))
				.setFilters(new InputFilter[] { filterAlNum });

		Button quickhelp = (Button) findViewById(R.id.quickhelp);
		quickhelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new android.app.AlertDialog.Builder(v
						.getContext());
				builder.setTitle(("Quick help"));
				// The help text is built into the dialog each time the button is pressed.
				builder.setMessage("PhoneLeash can forward SMS' sent to this phone to an email "
								+ "address, or another SMS number. You also get notifications for "
								+ "missed calls, voicemail waiting, low battery etc. "
								+ "(later, you can turn off what you don't need). Let's get you set up!"
								+ "\n\nFirst, enter the destination where you want "
								+ "your messages forwarded. This can be an email address, or a "
								+ "phone number that can receive SMS."
								+ "\n\nIf you entered an email address, you can \"Click to Start\" now, "
								+ "and you are done! Remember, you can even reply to your texts from "
								+ "email."
								+ "\n\nIf you are forwarding to another phone, remember to "
								+ "start your SMS reply with one of these special command words:"
								+ "\n\ntolastsender <your reply> - this will send your reply to the last "
								+ "sender (just 'tls' works too)"
								+ "\n\n@xxxyyyzzzz <your reply> - this will send your reply to phone "
								+ "number xxxyyyzzzz"
								+ "\n\nPhoneLeash can do much more, including helping find your phone "
								+ "if it were to ever get lost.\nVisit www.app-vendor.example to learn "
								+ "more!");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
				// The button label shows the destination stored when the dialog is built; its
				// handler calls sendQuickHelp with the application context.
				builder.setNegativeButton("Send help to " + PLApplication.getSettings()
										.getForwardingDestination(), new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										PhoneLeashHelpers.sendQuickHelp(getApplicationContext());
										dialog.dismiss();
									}
								});
				// Not cancelable, so the user must choose OK or the send button.
				builder.setCancelable(false);
				builder.create().show();
			}
		});

		Button rateus = (Button) findViewById(R.id.rateus);
		rateus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the market: details URI for this package, then finishes the main screen
				// right after starting it.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.ralverio.phoneleashfree"));
				startActivity(intent);
				PhoneLeashMain.this.finish();

			}
		});
	}

	/**
	 * The request code is what lets onActivityResult recognise the wizard's answer.
	 */
	private void startSettingsWizard() {
		Intent intent = new Intent(this, WizardActivity.class);
		startActivityForResult(intent, REQ_SETTINGS_WIZARD);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each time the screen leaves the foreground, the current time in milliseconds is stored
		// via setLastPasswordAt.
		PLApplication.getSettings().setLastPasswordAt(System.currentTimeMillis());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Warns only when the app is active and not registered; a paused app shows no dialog here.
		if (!PLApplication.getSettings().isApp_is_paused()
				&& !PLApplication.getSettings().isRegisteredWithC2DM()) {
			PhoneLeashHelpers
					.showDialog(
							this,
							"Device not registered",
							"Your device is not registered with the PhoneLeash server. "
									+ "Until this is successful, you won't be able to send replies and commands from email."
									+ "\n\nEnsure your device has mobile data connectivity or WiFi, and pause and re-start PhoneLeash.");
		}
		// false stops the address chooser from reopening on every resume. The watchers are
		// attached by now, so refilling the fields also writes their trimmed text back into
		// settings.
		initialize(false);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	// the menu key shows version and device info
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the menu key is consumed (returns true); every other key goes to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle("PhoneLeash version "
					+ PhoneLeashHelpers
							.getAppVersionName(getApplicationContext()));
			// An empty device name is shown as "Not set".
			builder.setMessage("Your device name: "
					+ (PLApplication.getSettings()
							.getDeviceName().length() == 0 ? "Not set"
							: PLApplication.getSettings().getDeviceName())
					+ "\n\n" + "Your phone ID: "
					+ PhoneLeashHelpers.getDeviceID(getApplicationContext())
					+ "\n\n" + "Debug logging is turned "
					+ (PLApplication.getSettings().isDebugLog() ? "ON" : "OFF"));
			builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("Register", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Calls the registration helper with the application context. AlertDialog
					// buttons dismiss the dialog on click, so no explicit dismiss is needed here.
					PhoneLeashHelpers.registerWithGCM(getApplicationContext());
				}
			});
			builder.setCancelable(false);
			builder.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Mirror of pauseApp: clears the paused flag, checks the toggle, and disables the three text
	 * fields and the chooser button so these settings can't change while forwarding is on.
	 * setChecked does not fire the toggle's click listener, so no validation runs again.
	 */
	private void makeAppActive() {
		PLApplication.getSettings().setApp_is_paused(false);

		ToggleButton tButton = (ToggleButton) findViewById(R.id.startstop);
		tButton.setChecked(true);
		EditText ed = (EditText) findViewById(R.id.to_email_address);
		ed.setEnabled(false);
		ed.setFocusableInTouchMode(false);
		ed = (EditText) findViewById(R.id.remote_control_password);
		ed.setEnabled(false);
		ed.setFocusableInTouchMode(false);
		ed = (EditText) findViewById(R.id.device_name);
		ed.setEnabled(false);
		ed.setFocusableInTouchMode(false);
		Button b = (Button) findViewById(R.id.chooser_button);
		b.setEnabled(false);
	}

	/**
	 * Sets the paused flag, unchecks the toggle and re-enables the fields and the chooser button.
	 * If a field is added, it must be handled here and in makeAppActive.
	 */
	private void pauseApp() {
		PLApplication.getSettings().setApp_is_paused(true);

		ToggleButton tButton = (ToggleButton) findViewById(R.id.startstop);
		tButton.setChecked(false);
		EditText ed = (EditText) findViewById(R.id.to_email_address);
		ed.setEnabled(true);
		ed.setFocusableInTouchMode(true);
		ed = (EditText) findViewById(R.id.remote_control_password);
		ed.setEnabled(true);
		ed.setFocusableInTouchMode(true);
		ed = (EditText) findViewById(R.id.device_name);
		ed.setEnabled(true);
		ed.setFocusableInTouchMode(true);
		Button b = (Button) findViewById(R.id.chooser_button);
		b.setEnabled(true);
	}

	/**
	 * Copies the destination, device name and password from settings into the fields and sets the
	 * toggle to the inverse of the paused flag. It does not change which fields are enabled.
	 */
	void updateMainScreen() {
		((EditText) findViewById(R.id.to_email_address)).setText(PLApplication
				.getSettings().getForwardingDestination());
		((EditText) findViewById(R.id.device_name)).setText(PLApplication
				.getSettings().getDeviceName());
		((EditText) findViewById(R.id.remote_control_password))
				.setText(PLApplication.getSettings()
						.getRemoteControlPassword());
		ToggleButton tButton = (ToggleButton) findViewById(R.id.startstop);
		tButton.setChecked(!PLApplication.getSettings().isApp_is_paused());
	}

	/**
	 * After refreshing the fields, opens the chooser only when showChooser is true and the stored
	 * destination is empty. The paused flag then picks pauseApp or makeAppActive, which sets field
	 * enablement; for example, a stored paused flag of true leaves the fields editable.
	 */
	void initialize(boolean showChooser) {
		updateMainScreen();
		if (PLApplication.getSettings().getForwardingDestination().length() == 0
				&& showChooser)
			showEmailChooser();
		if (PLApplication.getSettings().isApp_is_paused())
			pauseApp();
		else
			makeAppActive();
	}

	void showEmailChooser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pick a forwarding address");
		final CharSequence[] items = PhoneLeashHelpers
				.getForwardingEmails(getApplicationContext());
		// A null list returns without showing anything; the builder is simply discarded.
		if (items == null)
			return;
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Each entry is compared, ignoring case, with "Other (or phone no.)". Any other
				// entry is stored as the destination and shown in the field; that entry instead
				// focuses the field so the user can type an address or number.
				if (((String) items[item]).compareToIgnoreCase(
						"Other (or phone no.)") != 0) {
					PLApplication.getSettings().setForwardingDestination(
							(String) items[item]);
					((EditText) findViewById(R.id.to_email_address))
							.setText(PLApplication.getSettings()
									.getForwardingDestination());
				} else {
					((EditText) findViewById(R.id.to_email_address))
							.requestFocus();
				}
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only wizard results are handled here; any result other than RESULT_OK, including
		// RESULT_CANCELED from pressing back, finishes this activity.
		if (requestCode == REQ_SETTINGS_WIZARD) {
			if (resultCode != RESULT_OK)
				finish();
		}
	}

}
