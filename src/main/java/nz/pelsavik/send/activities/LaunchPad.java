/*
 * Hosts the two-page home screen (HOME and RECEIVED) in a ViewPager with a title indicator, and
 * rebuilds the action-bar menu whenever the page changes. onResume reads static flags on Send to
 * redirect: toSend opens Send.PairPickerClass, toReceive opens ReceiveActivity, and fileReceived
 * or toHistory switch to the RECEIVED page. On first launch a default nickname is stored, taken
 * from the Bluetooth adapter name. From ICS on, the HOME menu shows Beam and Wifi Direct
 * indicators. Their state, kept in nfcState and wifiDirect, picks which dialog a tap opens, and
 * onCreateDialog builds every dialog by id.
 */
package nz.pelsavik.send.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitlePageIndicator.IndicatorStyle;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.fragments.HistoryFragment;
import nz.pelsavik.send.fragments.TitleFragment;
import nz.pelsavik.send.helpers.EmailHelper;
import nz.pelsavik.send.helpers.Enums.NfcState;
import nz.pelsavik.send.helpers.ScreenOrientationHelper;
import nz.pelsavik.send.helpers.WifiDirectHelper;
import nz.pelsavik.send.helpers.WifiDirectHelper.IsEnabledListener;

/**
 * LaunchPad - Starting point to using Send!
 */
public class LaunchPad extends SherlockFragmentActivity {

	/**
	 * Set by updateActionMenu to track which page is showing: history is true on page 1, title is
	 * true on page 0.
	 */
	public boolean history = false;
	public boolean title = false;
	/**
	 * Written by setWifiDirectIndicator each time the menu is built, and read when the Wifi Direct
	 * item is tapped to choose between the enabled and disabled dialogs.
	 */
	public boolean wifiDirect;

	/**
	 * Set only by setBeamIndicator on a device with NFC; until then it stays null, and a null
	 * value opens no dialog in onOptionsItemSelected.
	 */
	private NfcState nfcState;
	private PageIndicator mIndicator;
	private ViewPager mPager;
	private TitleFragmentAdapter mAdapter;

	private SharedPreferences pref;
	/**
	 * Editor kept from onCreate so enterNickname can write the nickname and the first-time flag.
	 */
	private Editor prefEdit;

	/*
	 * Defining constants for menus and dialogs.
	 */
	private final int OPTIONS = 1;
	/**
	 * Menu item ids; onOptionsItemSelected switches on them, so they must stay distinct from each
	 * other.
	 */
	private final int ABOUT = 2;
	private final int DELETE = 3;
	private final int BEAM = 4;
	private final int WIFI_DIRECT = 5;
	private final int FEEDBACK = 6;
	private final int PRO = 7;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; this numbering is separate
	 * from the menu ids above.
	 */
	private final int DIALOG_ABOUT = 0;
	private final int DIALOG_BEAM_ENABLED = 1;
	private final int DIALOG_BEAM_DISABLED = 2;
	private final int DIALOG_WIFI_DIRECT_ENABLED = 3;
	private final int DIALOG_WIFI_DIRECT_DISABLED = 4;
	private final int DIALOG_GET_PRO = 5;

	@Override
	public void onResume() {
		// The redirect checks run in order, so only the first flag that is set acts. finish is
		// called so LaunchPad is not left behind the new screen.
		if (Send.toSend) {
			// toSend is cleared before leaving, so the redirect happens once and not on every
			// later resume.
			Send.toSend = false;
			Intent mIntent = new Intent(this, Send.PairPickerClass);
			finish();
			startActivity(mIntent);
		} else if (Send.toReceive) {
			Intent mIntent = new Intent(this, ReceiveActivity.class);
			// CLEAR_TOP reuses an existing ReceiveActivity instead of stacking another one;
			// EXCLUDE_FROM_RECENTS keeps the receive screen out of the recent-apps list.
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			finish();
			startActivity(mIntent);

		} else if (Send.fileReceived || Send.toHistory) {
			Send.fileReceived = false;
			Send.toHistory = false;
			// Page 1 is RECEIVED in TitleFragmentAdapter; both flags are cleared first, so later
			// resumes stay on whatever page the user chose.
			mPager.setCurrentItem(1, true);
		}
		// The check answers through a callback that invalidates the menu again, so the Wifi Direct
		// indicator can change after this resume has finished.
		if(Send.API >= Send.ICS) checkWifiDirect();
		// Reloaded on every resume, so a nickname changed in OptionsActivity is picked up.
		Send.NICKNAME = pref.getString("nickname", "");
		getSupportActionBar().setTitle(getResources().getString(R.string.app));
		// Runs after any page switch above, so history and title match the current page before the
		// menu is rebuilt.
		updateActionMenu();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void updateActionMenu() {
		// The adapter returns only pages 0 and 1. supportInvalidateOptionsMenu makes
		// onCreateOptionsMenu run again for the page now showing.
		if (mPager.getCurrentItem() == 1) {
			history = true;
			title = false;
		} else if (mPager.getCurrentItem() == 0) {
			history = false;
			title = true;
		}
		supportInvalidateOptionsMenu();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ScreenOrientationHelper.setScreenOrientation(this);
		// Stores this instance in a static field on Send, where other code can reach it.
		Send.mLaunchPad = this;
		setContentView(R.layout.main);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		prefEdit = pref.edit();
		// "first time" defaults to true, so checkInit runs on a fresh install; enterNickname then
		// writes it as false, so this happens only once.
		if (pref.getBoolean("first time", true)) {
			checkInit();
		}

		mAdapter = new TitleFragmentAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		mIndicator = indicator;
		mIndicator.setViewPager(mPager);
		// The indicator takes over as the pager's page listener, so this listener is set on the
		// indicator, which passes page events on; each page selection rebuilds the menu.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int position) {
				updateActionMenu();
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}

		});

		// density converts dp to pixels: on a screen with density 2.0, the 2dp line is 4px, the
		// 3dp underline is 6px and the 20dp minimum height is 40px.
		final float density = getResources().getDisplayMetrics().density;
		indicator.setFooterColor(getResources().getColor(
				R.color.abs__holo_blue_light));
		indicator.setFooterLineHeight(2 * density); // 2dp
		indicator.setFooterIndicatorHeight(3 * density); // 3dp
		indicator.setFooterIndicatorStyle(IndicatorStyle.Underline);
		// ARGB colours: unselected titles are black with alpha 0xAA, and the selected title is
		// opaque black.
		indicator.setTextColor(0xAA000000);
		indicator.setSelectedColor(0xFF000000);
		indicator.setMinimumHeight((int) (20 * density));
		indicator.setSelectedBold(true);
	}

	private void checkInit() {
		// getDefaultAdapter returns null on a device without Bluetooth; that case and an empty
		// adapter name both fall back to "User".
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		String defName = mBluetoothAdapter != null ? mBluetoothAdapter
				.getName() : null;
		if (defName == null || defName.equals(""))
			defName = "User";
		enterNickname(defName);
	}

	/**
	 * Enter the user's given nickname into the Preferences.
	 * 
	 * @param nickname
	 */
	public void enterNickname(String nickname) {
		// commit writes synchronously, so "first time" is already false in storage before the
		// welcome toast shows.
		prefEdit.putString("nickname", nickname);
		prefEdit.putBoolean("first time", false);
		prefEdit.commit();
		Send.NICKNAME = nickname;

		String message = "Welcome " + nickname
				+ ". You may change your display name in Options";
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();

	}

	@SuppressWarnings("deprecation")
	/**
	 * Sets up the NFC indicator in the ActionBar
	 * @param menu
	 */
	private void setBeamIndicator(Menu menu) {
		Send.checkNfc();
		if (Send.hasNfc) {
			// The item starts with its disabled title and icon and is switched to enabled only in
			// the matching branches below. Without NFC no item is added and nfcState is left
			// unchanged.
			MenuItem beamMenu = menu.add(0, BEAM, 0, "BEAM Disabled");
			beamMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			beamMenu.setIcon(R.drawable.beam_indicator_off);
			// From JELLYBEAN on, both NFC and Beam must be on for ENABLED. With NFC on but Beam
			// off the state is BEAM_DISABLED, and the dialog button then opens the Beam settings
			// instead of the wireless settings.
			if (Send.API >= Send.JELLYBEAN) {
				if (Send.nfcEnabled) {
					if (Send.beamEnabled) {
						nfcState = NfcState.ENABLED;
						beamMenu.setTitle("BEAM Enabled").setIcon(
								R.drawable.beam_indicator_on);
					} else
						nfcState = NfcState.BEAM_DISABLED;
				} else {
					nfcState = NfcState.NFC_DISABLED;
				}

			} else {// Below API 16 only the NFC state is checked.
				if (Send.nfcEnabled) {
					beamMenu.setTitle("Beam Enabled").setIcon(
							R.drawable.beam_indicator_on);
					nfcState = NfcState.ENABLED;

				} else {
					nfcState = NfcState.NFC_DISABLED;
				}
			}

		}
	}

	/**
	 * Sets up the Wifi Direct indicator in the ActionBar
	 * @param menu
	 */
	private void setWifiDirectIndicator(Menu menu) {
		// The item is added as enabled, then retitled unless both WifiDirectHelper.isEnabled and
		// Send.WIFI_DIRECT_ENABLE are true. For example, supported hardware with the option off
		// still shows the off icon and sets wifiDirect to false.
		MenuItem wifiDirectMenu = menu.add(0, WIFI_DIRECT, 0,
				"Wifi Direct Enabled");
		wifiDirectMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (WifiDirectHelper.isEnabled) {
			if (Send.WIFI_DIRECT_ENABLE) {
				wifiDirect = true;
				wifiDirectMenu.setIcon(R.drawable.wifi_direct_indicator_on);
			} else {
				wifiDirect = false;
				wifiDirectMenu.setTitle("Wifi Direct Disabled");
				wifiDirectMenu.setIcon(R.drawable.wifi_direct_indicator_off);
			}

		} else {
			wifiDirect = false;
			wifiDirectMenu.setTitle("Wifi Direct Disabled");
			wifiDirectMenu.setIcon(R.drawable.wifi_direct_indicator_off);
		}
	}

	/**
	 * Checks whether Wifi Direct is enabled and refreshes the options menu
	 * with the result.
	 */
	private void checkWifiDirect() {
		// The boolean result is ignored; the callback only invalidates the menu, so that
		// setWifiDirectIndicator reads WifiDirectHelper.isEnabled again.
		WifiDirectHelper.checkWifiDirect(new IsEnabledListener() {
			@Override
			public void result(boolean supported) {
				supportInvalidateOptionsMenu();
			}
		});
	}

	@Override
	/**
	 * Builds the options menu for the current page
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// On page 0 (HOME), any action mode left open on the history fragment is closed, then the
		// info items are added, plus the two indicators on ICS or later.
		if (mPager.getCurrentItem() == 0) {
			if (Send.mHistoryFragment != null)
				Send.mHistoryFragment.exitActionMode();
			menu.addSubMenu(0, OPTIONS, 0, "Options");
			// The order values 0 to 3 fix the order of the submenus; the PRO entry appears only
			// when Send.IS_LITE is set.
			if (Send.IS_LITE)menu.addSubMenu(0, PRO,1, "What's in Pro?");
			menu.addSubMenu(0, FEEDBACK, 2, "Feedback");
			menu.addSubMenu(0, ABOUT, 3, "About");
			if (Send.API >= Send.ICS) {
				setBeamIndicator(menu);
				setWifiDirectIndicator(menu);
			}
		}
		// Page 1 (RECEIVED) gets only the Delete action, which is handed to Send.mHistoryFragment.
		if (mPager.getCurrentItem() == 1) {
			menu.add(0, DELETE, 0, "Delete").setIcon(R.drawable.discard)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM
									| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return true;
	}

	@Override
	/*
	 * Allows access to the options menu items.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each case only starts an activity, shows a dialog or forwards to another object; after
		// the switch, every item also reaches the super call, including those handled here.
		switch (item.getItemId()) {
		case OPTIONS:
			Intent intent = new Intent(this, OptionsActivity.class);
			startActivity(intent);
			break;

		case ABOUT:
			showDialog(DIALOG_ABOUT);
			break;

		case DELETE:
			Send.mHistoryFragment.onDeleteAction();
			break;

		case BEAM:
			// Both disabled states share one dialog, whose button reads nfcState again to decide
			// which settings screen to open.
			if (nfcState == NfcState.ENABLED) {
				showDialog(DIALOG_BEAM_ENABLED);
			} else if (nfcState == NfcState.NFC_DISABLED
					|| nfcState == NfcState.BEAM_DISABLED) {
				showDialog(DIALOG_BEAM_DISABLED);
			}
			break;
		case WIFI_DIRECT:
			if(wifiDirect){
				showDialog(DIALOG_WIFI_DIRECT_ENABLED);
			}else{
				showDialog(DIALOG_WIFI_DIRECT_DISABLED);
			}
			
			break;
		case FEEDBACK:
			EmailHelper.sendEmail(this, "Send! Feedback: General",
					"Please put your comments below, thank you for the feedback!");

			break;
		case PRO:
			showDialog(DIALOG_GET_PRO);

			break;

		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	@Override
	/**
	 * Main method that handles creating Dialogs
	 */
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog = null;
		// Managed dialogs are built once per id and reused on later showDialog calls, so anything
		// that must reflect current state is read inside the click listeners, as nfcState is.
		switch (id) {
		case DIALOG_ABOUT:
			AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this);
			aboutBuilder.setTitle("About Send!")
					.setMessage(R.string.About)
					.setIcon(R.drawable.ic_launcher);
			dialog = aboutBuilder.create();
			dialog.setCanceledOnTouchOutside(true);
			break;

		case DIALOG_BEAM_ENABLED:

			AlertDialog.Builder beamEnabledBuilder = new AlertDialog.Builder(
					this);
			beamEnabledBuilder.setTitle("BEAM to Send Enabled!")
					.setIcon(R.drawable.beam_icon)
					.setMessage(R.string.beam_launchpad_info);
			dialog = beamEnabledBuilder.create();

			dialog.setCanceledOnTouchOutside(true);
			break;

		case DIALOG_BEAM_DISABLED:
			AlertDialog.Builder beamDisabledBuilder = new AlertDialog.Builder(
					this);
			beamDisabledBuilder
					.setTitle("Enable BEAM to Send!")
					.setIcon(R.drawable.beam_icon)
					.setMessage(R.string.beam_launchpad_disabled)
					.setPositiveButton("Enable BEAM",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									if (nfcState == NfcState.NFC_DISABLED) {
										Toast.makeText(getApplicationContext(),
												"Please activate NFC and press Back to return to Send!",
												Toast.LENGTH_LONG).show();
										// The plain action string opens the system wireless
										// settings. CLEAR_WHEN_TASK_RESET removes that screen from
										// this task if the task is reset from the launcher.
										Intent intent = new Intent(
												"android.settings.WIRELESS_SETTINGS");
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
										startActivity(intent);
									} else if (nfcState == NfcState.BEAM_DISABLED) {
										Toast.makeText(getApplicationContext(),
												"Please activate BEAM and press Back to return to Send!",
												Toast.LENGTH_LONG).show();
										Intent intent = new Intent(
												"android.settings.NFCSHARING_SETTINGS");
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
										startActivity(intent);
									}
								}
							})
					.setNegativeButton("Not Now",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = beamDisabledBuilder.create();

			dialog.setCanceledOnTouchOutside(true);
			break;

		case DIALOG_WIFI_DIRECT_ENABLED:
			AlertDialog.Builder wifiDirectEnabledBuilder = new AlertDialog.Builder(
					this);
			wifiDirectEnabledBuilder
					.setTitle("Wifi Direct Enabled!")
					.setIcon(R.drawable.wifi_direct_icon)
					.setNeutralButton("Disable Wifi Direct",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The Wifi Direct switch lives in OptionsActivity, so this
									// button opens that screen instead of the system settings.
									String message = "Disable Wifi Direct in the options menu.";
									Intent intent = new Intent(LaunchPad.this,
											OptionsActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
									startActivity(intent);
									Toast.makeText(Send.getAppContext(),
											message, Toast.LENGTH_LONG).show();
								}
							})
					.setMessage(R.string.wifi_direct_launchpad_info);
			dialog = wifiDirectEnabledBuilder.create();

			dialog.setCanceledOnTouchOutside(true);
			break;
		case DIALOG_WIFI_DIRECT_DISABLED:
			AlertDialog.Builder wifiDirectDisabledBuilder = new AlertDialog.Builder(
					this);
			wifiDirectDisabledBuilder
					.setTitle("Enable Wifi Direct")
					.setIcon(R.drawable.wifi_direct_icon)
					.setMessage(R.string.wifi_direct_launchpad_disabled)
					.setPositiveButton("Enable Wifi Direct",
							new DialogInterface.OnClickListener() {
								Intent intent;

								public void onClick(DialogInterface dialog,
										int id) {
									String message = null;
									// The app's own option is checked first. Only when it is on
									// does the API level decide: exactly ICS opens the wireless
									// settings, and above ICS opens the Wi-Fi settings.
									if (!Send.WIFI_DIRECT_ENABLE) {
										message = "Enable Wifi Direct in the options menu.";
										intent = new Intent(LaunchPad.this,
												OptionsActivity.class);
									} else if (Send.API == Send.ICS) {
										message = "Please enable Wifi Direct and press Back to return to Send!";
										intent = new Intent(
												"android.settings.WIRELESS_SETTINGS");
									} else if (Send.API > Send.ICS) {
										message = "Please enable Wifi and press Back to return to Send!";
										intent = new Intent(
												"android.settings.WIFI_SETTINGS");
									}
									Toast.makeText(getApplicationContext(),
											message, Toast.LENGTH_LONG).show();
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
									startActivity(intent);
								}
							})
					.setNegativeButton("Not Now",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = wifiDirectDisabledBuilder.create();
			dialog.setCanceledOnTouchOutside(true);
			break;
			
		case DIALOG_GET_PRO:
			AlertDialog.Builder proBuilder = new AlertDialog.Builder(this);

			proBuilder
					.setTitle("What's in Pro?")
					.setIcon(R.drawable.icon_play_store)
					.setMessage(R.string.pro_info)
					.setNegativeButton("Later",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							})
					.setPositiveButton("Go Pro!",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// ACTION_VIEW with a market URI hands the store page to
									// whatever app handles that scheme.
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setData(Uri
											.parse("market://details?id=nz.pelsavik.send.pro"));
									startActivity(intent);
									dialog.dismiss();
								}
							});

			dialog = proBuilder.create();
			break;
		}

		return dialog;
	}

	/*
	 * Class that shows views depending on position.
	 */
	class TitleFragmentAdapter extends FragmentPagerAdapter {

		public TitleFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Position 0 maps to TitleFragment (HOME) and position 1 to HistoryFragment
			// (RECEIVED); any other position gives null, which a getCount of 2 keeps the pager
			// from requesting.
			Fragment f = null;
			switch (position) {
			case 0:
				f = TitleFragment.newInstance();
				break;
			case 1:
				f = HistoryFragment.newInstance();
			}
			return f;
		}

		/*
		 * Gives each page a title.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			// These titles are drawn by the TitlePageIndicator and must stay in step with the
			// positions in getItem.
			String title = null;
			switch (position) {
			case 0:
				title = "HOME";
				break;
			case 1:
				title = "RECEIVED";
				break;
			}
			return title;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
}
