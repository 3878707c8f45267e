/*
 * Tests the pair picker against pairs stored through PairProvider. start() seeds Anna and Ben and
 * waits until both rows are shown, so every test begins with two list items in insertion order.
 * The static helpers addPair, tapMenuItem and tapActionModeItem drive the provider and the
 * ActionBarSherlock menus without a real action bar, and titled resolves a menu title to its item
 * id.
 */
package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.ActionMode;
import com.android.internal.view.menu.MenuBuilder;

import java.lang.reflect.Field;

import nz.pelsavik.send.activities.PairPickerActivity;
import nz.pelsavik.send.activities.QRActivity;
import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.databases.PairProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PairPickerTest {

    private PairPickerActivity picker;
    private ListView list;

    /**
     * Only the Bluetooth address, name and device name vary; Wifi_Direct is always 1, and the
     * first test expects a picked pair to report Wi-Fi Direct as available.
     */
    static void addPair(String bt, String name, String device) {
        ContentValues cv = new ContentValues();
        cv.put("Bluetooth_MAC", bt);
        cv.put("Name", name);
        cv.put("Device_Name", device);
        cv.put("Device_Type", "android");
        cv.put("Wifi_MAC", "02:00:00:00:00:01");
        cv.put("Wifi_Direct", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(PairProvider.CONTENT_URI, cv);
    }

    @Before
    public void start() throws Exception {
        addPair("00:11:22:33:44:55", "Anna", "Pixel");
        addPair("00:11:22:33:44:66", "Ben", "Nexus");
        picker = Robolectric.buildActivity(PairPickerActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        list = (ListView) picker.findViewById(android.R.id.list);
        // Waits for both the adapter's two rows and their two laid-out child views before any test
        // reads them.
        Host.waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
    }

    @Test
    public void listsPairsAndTapStartsSend() {
        assertEquals("Anna", ((TextView) list.getChildAt(0).findViewById(R.id.Name)).getText().toString());
        assertEquals("Nexus", ((TextView) list.getChildAt(1).findViewById(R.id.Device)).getText().toString());

        // Picking Ben (row 1) copies his name and Bluetooth address into Send's statics, creates a
        // send file manager, opens SendActivity and finishes the picker.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent send = shadowOf(picker).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), send.getComponent().getClassName());
        assertEquals("Ben", Send.RECEIVE_NAME);
        assertEquals("00:11:22:33:44:66", Send.BT_REMOTE_ADDRESS);
        assertTrue(Send.remote_wifi_direct_available);
        assertNotNull(Send.mSendFileManager);
        assertTrue(PairPickerActivity.toSendActivity);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void pairsStayReadableWhileATransferSavesItsReceiver() {
        // The cursor is opened before the inserts. Re-adding Anna's Bluetooth address under a new
        // name must not add a row: 2 rows plus Cleo gives 3, and the first row reads the new name.
        Cursor rows = picker.getContentResolver().query(PairProvider.CONTENT_URI, null, null, null, null);
        // a known receiver under a new name, then a new one
        addPair("00:11:22:33:44:55", "Anna B", "Pixel");
        addPair("00:11:22:33:44:77", "Cleo", "Moto");
        assertEquals(3, rows.getCount());
        assertTrue(rows.moveToFirst());
        assertEquals("Anna B", rows.getString(rows.getColumnIndex("Name")));
    }

    /** Runs a fragment's action-bar item the way a tap on it does. */
    static void tapMenuItem(Fragment fragment, String title) {
        // A fresh MenuBuilder is filled by the fragment's own onCreateOptionsMenu through
        // ActionBarSherlock's MenuWrapper, then the item with the matching title is performed.
        MenuBuilder menu = new MenuBuilder(fragment.getActivity());
        ((SherlockListFragment) fragment).onCreateOptionsMenu(new MenuWrapper(menu), null);
        menu.performItemAction(menu.findItem(titled(menu, title)), 0);
    }

    /** Taps an item of the action mode that a fragment keeps in its mMode field. */
    static void tapActionModeItem(Fragment fragment, String title) throws Exception {
        // getDeclaredField looks only at the fragment's own class, so mMode must be declared
        // there; setAccessible lets it be read even if it is not public.
        Field field = fragment.getClass().getDeclaredField("mMode");
        field.setAccessible(true);
        // The action mode's menu is unwrapped back to its MenuBuilder so performItemAction can run
        // the item; idling afterwards lets posted work finish.
        MenuBuilder menu = (MenuBuilder) ((MenuWrapper) ((ActionMode) field.get(fragment)).getMenu()).unwrap();
        menu.performItemAction(menu.findItem(titled(menu, title)), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the id of the first item whose title equals the given text exactly, and fails the
     * test naming the title otherwise.
     */
    private static int titled(MenuBuilder menu, String title) {
        for (int i = 0; i < menu.size(); i++)
            if (title.equals(menu.getItem(i).getTitle().toString())) return menu.getItem(i).getItemId();
        throw new AssertionError("no item " + title);
    }

    @Test
    public void deleteModeDeletesTickedPairs() throws Exception {
        Fragment fragment = picker.getSupportFragmentManager().findFragmentById(R.id.pair_fragment);
        // Delete in the options menu enters delete mode, which gives every row a checkbox.
        tapMenuItem(fragment, "Delete");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(list.getChildAt(0).findViewById(R.id.pair_checkbox));

        // Ticking row 0 (Anna) and confirming Delete leaves one row, Ben.
        list.performItemClick(list.getChildAt(0), 0, 0);
        tapActionModeItem(fragment, "Delete");
        Host.waitFor(() -> list.getAdapter().getCount() == 1);
        Cursor rows = picker.getContentResolver().query(PairProvider.CONTENT_URI, null, null, null, null);
        assertTrue(rows.moveToFirst());
        assertEquals("Ben", rows.getString(rows.getColumnIndex("Name")));
    }

    @Test
    public void addOpensScannerAndBeamHintExplains() {
        picker.onClickAdd(null);
        assertEquals(QRActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        // The beam hint opens an alert whose message is the beam_hint_info string.
        picker.onBeamHintClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(picker.getString(R.string.beam_hint_info),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
