/*
 * Shows the preference screen from R.xml.preferences, and sets the nickname field to a single-line
 * person-name input where the keyboard's Done key saves and closes the dialog. While the screen is
 * resumed it listens for shared-preference changes. A new nickname is copied into the summary and
 * into Send.NICKNAME, and Send.updatePreferences runs for every changed key. The listener is
 * registered in onResume and removed in onPause, so no callbacks arrive while the screen is
 * paused.
 */
package nz.pelsavik.send.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.helpers.ScreenOrientationHelper;

public class OptionsActivity extends SherlockPreferenceActivity implements OnSharedPreferenceChangeListener{

	EditTextPreference nicknamePref;
	CheckBoxPreference wifiDirectPref;

	

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		ScreenOrientationHelper.setScreenOrientation(this);
		addPreferencesFromResource(R.xml.preferences);

		nicknamePref = (EditTextPreference) findPreference("nickname");
		
		// Shows the stored nickname when the screen opens; onSharedPreferenceChanged keeps the
		// summary current afterwards.
		nicknamePref.setSummary(nicknamePref.getText());
		nicknamePref.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
		nicknamePref.getEditText().setSingleLine();
		nicknamePref.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		nicknamePref.getEditText().setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							// Simulates a tap on the positive button, so the typed text is saved
							// through the normal preference path and fires the change listener
							// below before the dialog is dismissed.
							nicknamePref.onClick(nicknamePref.getDialog(),
									DialogInterface.BUTTON_POSITIVE);
							nicknamePref.getDialog().dismiss();
							handled = true;
						}
						return handled;
					}
				});
		nicknamePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String message = "Your display name has been changed to "+newValue;
				Toast.makeText(OptionsActivity.this, message, Toast.LENGTH_SHORT).show();
				// Returning true lets the new value be stored; false would reject it.
				return true;
			}});
		
	}
	

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Every key reaches Send.updatePreferences; only the nickname key also refreshes the
		// summary and Send.NICKNAME.
		if (key.equals("nickname")) {
			nicknamePref.setSummary(nicknamePref.getText());
			Send.NICKNAME = nicknamePref.getText();
		}
		Send.updatePreferences();
	}

}
