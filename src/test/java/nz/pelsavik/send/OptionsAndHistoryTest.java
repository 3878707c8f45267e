/*
 * Drives the options screen and the received-files history through Robolectric. The first test
 * taps preference rows and checks the toast, the summary and Send's static settings. The second
 * seeds history rows through the content provider with addHistory, opens the history page of
 * LaunchPad, and checks opening, forgetting and deleting entries, counting rows with rows() after
 * each step.
 */
package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import nz.pelsavik.send.activities.LaunchPad;
import nz.pelsavik.send.activities.OptionsActivity;
import nz.pelsavik.send.databases.HistoryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OptionsAndHistoryTest {

    @Test
    public void optionsChangeNicknameAndSwitches() {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        ListView list = options.getListView();
        // Row 0 opens the nickname preference's edit dialog; its EditText is filled and confirmed
        // with IME_ACTION_DONE, and idling the main looper lets the resulting toast and summary
        // update run before the asserts.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        EditTextPreference nickname = (EditTextPreference) options.findPreference("nickname");
        nickname.getEditText().setText("Zed");
        nickname.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your display name has been changed to Zed", ShadowToast.getTextOfLatestToast());
        assertEquals("Zed", nickname.getSummary());
        assertEquals("Zed", Send.NICKNAME);

        // Wi-Fi Direct starts enabled, so the tap on row 1 must turn it off; after the tap on row
        // 2 the hotspot flag must be false.
        assertTrue(Send.WIFI_DIRECT_ENABLE);
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Send.WIFI_DIRECT_ENABLE);
        list.performItemClick(list.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Send.WIFI_AP_ENABLE);
    }

    /**
     * Inserts one history row through the app's content resolver, storing the file path, the
     * sender and job 1.
     */
    static void addHistory(File file, String sender) {
        ContentValues cv = new ContentValues();
        cv.put("path", file.getPath());
        cv.put("Sender", sender);
        cv.put("job", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(HistoryProvider.CONTENT_URI, cv);
    }

    /**
     * Counts every history row with an unfiltered query.
     */
    private static int rows() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(HistoryProvider.CONTENT_URI, null, null, null, null);
        return c.getCount();
    }

    @Test
    public void receivedPageOpensDeletesAndForgetsMissingFiles() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), Send.SAVE_LOCATION);
        File note = PickersTest.file(folder, "note.txt", 10);
        File photo = PickersTest.file(folder, "photo.jpg", 10);
        addHistory(photo, "Anna");
        // gone.txt is recorded but never written, so its row points at a file that does not exist.
        addHistory(new File(folder, "gone.txt"), "Ben");
        // Inserted as photo, gone, note; shown newest first, the list reads note.txt, gone.txt,
        // photo.jpg.
        addHistory(note, "Carl");

        // Page 1 of the pager holds the history fragment, which the test reaches through
        // Send.mHistoryFragment.
        LaunchPad pad = Robolectric.buildActivity(LaunchPad.class, new Intent().putExtra("filesTransferred", true)).setup().get();
        ((ViewPager) pad.findViewById(R.id.pager)).setCurrentItem(1);
        ListView list = (ListView) Send.mHistoryFragment.getListView();
        Host.waitFor(() -> list.getChildCount() == 3);
        // newest first
        assertEquals("note.txt", ((TextView) list.getChildAt(0).findViewById(R.id.file_name)).getText().toString());
        assertEquals("From Carl", ((TextView) list.getChildAt(0).findViewById(R.id.sender)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent view = shadowOf(pad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(note.getPath(), view.getData().getPath());

        // Row 1 is the missing gone.txt: the neutral button of its File Not Found dialog drops its
        // row, leaving 2 rows and 2 list items.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("File Not Found", shadowOf(missing).getTitle().toString());
        missing.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.waitFor(() -> rows() == 2 && list.getChildCount() == 2);

        // With note.txt and photo.jpg left, row 1 is photo.jpg; Delete from the fragment's action
        // mode removes its row and the file on disk but leaves note.txt.
        pad.onOptionsItemSelected(LaunchPadTest.item(3));
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(1), 1, 1);
        PairPickerTest.tapActionModeItem(Send.mHistoryFragment, "Delete");
        Host.waitFor(() -> rows() == 1);
        assertFalse(photo.exists());
        assertTrue(note.exists());
        assertEquals("File deleted", ShadowToast.getTextOfLatestToast());
    }
}
