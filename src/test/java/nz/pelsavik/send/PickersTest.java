/*
 * Exercises the three pickers reached from the send screen's flow wheel: photos, music and the
 * file browser. openSendScreen turns off hotspot and Wi-Fi Direct, installs FakeMediaStore, opens
 * SendActivity and runs the connection service it starts. Each test then seeds files and media
 * rows, taps the wheel through wheel(), selects items with tap() and the dialog's positive button,
 * and checks Send.mSendFileManager and the action-bar summary built by actionBar(). Send.IS_LITE
 * is static, so lite() resets it after every test.
 */
package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;

import group.pals.android.lib.ui.filechooser.services.LocalFileProvider;

import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.connections.SendConnectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();
    private FakeMediaStore media;
    private SendActivity send;

    /**
     * Creates dir if needed and writes size zero bytes to name inside it, replacing any existing
     * file.
     */
    static File file(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    @Before
    public void openSendScreen() {
        // Hotspot and Wi-Fi Direct off: picking needs no connection
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(Send.PREF_WIFI_AP_ENABLE, false).putBoolean(Send.PREF_WIFI_DIRECT_ENABLE, false).commit();
        Send.updatePreferences();
        media = FakeMediaStore.install();
        // The new instance is not kept here; the tests reach the manager through
        // Send.mSendFileManager.
        new nz.pelsavik.send.connections.SendFileManager();
        send = Robolectric.buildActivity(SendActivity.class, new Intent()).setup().get();
        // Robolectric records started services but does not run them, so the intent SendActivity
        // started is used to create and start SendConnectionManager by hand.
        Robolectric.buildService(SendConnectionManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void lite() {
        Send.IS_LITE = false;
    }

    /** A tap on the flow wheel, in the section at the given angle from its centre, on its word. */
    private DialogFragment wheel(double degrees, String tag) throws Exception {
        View wheel = send.findViewById(R.id.flow_frame);
        int[] at = new int[2];
        wheel.getLocationInWindow(at);
        // The tap lands 35% of the wheel's width from its centre, at the given angle
        // counter-clockwise from the right; y is subtracted because screen y grows downward. For a
        // 400x400 wheel at (0,0), 180 degrees gives (60, 200) on the left and 90 gives (200, 60)
        // at the top.
        float r = wheel.getWidth() * 0.35f;
        float x = at[0] + wheel.getWidth() / 2f + r * (float) Math.cos(Math.toRadians(degrees));
        float y = at[1] + wheel.getHeight() / 2f - r * (float) Math.sin(Math.toRadians(degrees));
        View window = send.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point and time go to the decor view, so the touch passes through
        // normal view dispatch; the opened picker is then found by its fragment tag.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) send.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static Button select(DialogFragment picker) {
        return ((AlertDialog) picker.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
    }

    private static void tap(AbsListView list, int position) {
        // getChildAt indexes visible children only, so the adapter position is offset by the first
        // visible one: position 5 with row 3 at the top is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MenuBuilder actionBar() {
        // A fresh menu on each call, created and then prepared, so its titles reflect the current
        // selection.
        MenuBuilder menu = new MenuBuilder(send);
        send.onCreateOptionsMenu(new MenuWrapper(menu));
        send.onPrepareOptionsMenu(new MenuWrapper(menu));
        return menu;
    }

    @Test
    public void photosFromTheWheelReachTheFileManager() throws Exception {
        // Two images go into the fake media store, yet the grid must settle on one item, the
        // 2048-byte DCIM photo.
        File photo = file(new File(storage, "DCIM"), "a.jpg", 2048);
        file(new File(storage, "Other"), "b.jpg", 10);
        ContentValues cv = new ContentValues();
        cv.put("_data", photo.getPath());
        media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        cv.put("_data", new File(storage, "Other/b.jpg").getPath());
        media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);

        DialogFragment picker = wheel(180, "Pick_Photo");
        assertSame(send, picker.getDialog().getOwnerActivity());
        GridView grid = (GridView) picker.getDialog().findViewById(R.id.gridView);
        Host.waitFor(() -> grid.getCount() == 1 && grid.getChildCount() == 1);

        select(picker).performClick();
        assertEquals("Nothing was picked", ShadowToast.getTextOfLatestToast());
        tap(grid, 0);
        select(picker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Send.mSendFileManager.getSize());
        MenuBuilder menu = actionBar();
        // 2048 bytes show as 2 KB; item 1 clears the selection, and the title falls back to the
        // empty-selection text.
        assertEquals("1 file selected (2 KB)", menu.getItem(0).getTitle().toString());
        assertEquals("Clear files", menu.getItem(1).getTitle().toString());
        menu.performItemAction(menu.getItem(1), 0);
        assertEquals(0, Send.mSendFileManager.getSize());
        assertEquals("Pick files to send", actionBar().getItem(0).getTitle().toString());
    }

    @Test
    public void liteCapsMusicOver500MB() throws Exception {
        File song = new File(storage, "Music/big.mp3");
        song.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(song, "rw")) {
            // setLength makes a 501 MB file, 525,336,576 bytes, without writing any data, just
            // over the 500 MB the test name gives.
            raf.setLength(501L * 1024 * 1024);
        }
        ContentValues cv = new ContentValues();
        cv.put("_data", song.getPath());
        cv.put("_display_name", "big.mp3");
        cv.put("artist", "Band");
        cv.put("is_music", 1);
        media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);

        Send.IS_LITE = true;
        DialogFragment picker = wheel(90, "Pick_Music");
        ListView list = (ListView) picker.getDialog().findViewById(R.id.music_list);
        Host.waitFor(() -> list.getChildCount() == 1);
        assertEquals("Band", ((TextView) list.getChildAt(0).findViewById(R.id.artist)).getText().toString());
        tap(list, 0);
        select(picker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In lite mode the song is refused: a Get_Pro dialog appears and nothing is added. Turning
        // lite off and selecting again in the still-open dialog adds it.
        assertNotNull(send.getSupportFragmentManager().findFragmentByTag("Get_Pro"));
        assertEquals(0, Send.mSendFileManager.getSize());

        Send.IS_LITE = false;
        select(picker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Send.mSendFileManager.getSize());
    }

    @Test
    public void fileBrowserWalksFoldersAndPicks() throws Exception {
        File docs = new File(storage, "Docs");
        file(docs, "a.txt", 100);
        file(docs, "z.txt", 50);
        file(new File(docs, "sub"), "b.txt", 200);
        file(storage, "c.txt", 300);
        // Any bindService call for LocalFileProvider now receives the binder of a service created
        // here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalFileProvider.class),
                Robolectric.buildService(LocalFileProvider.class).create().get().onBind(null));

        DialogFragment picker = wheel(270, "Pick_Files");
        View dialog = picker.getDialog().getWindow().getDecorView();
        ListView[] files = new ListView[1];
        // A one-element array is used because the lambda cannot assign a captured local.
        // android.R.id.list is tried first, otherwise the first ListView with rows anywhere in the
        // dialog.
        Host.waitFor(() -> (files[0] = (ListView) picker.getDialog().findViewById(android.R.id.list)) != null
                || (files[0] = firstList(dialog)) != null && files[0].getChildCount() > 0);
        ListView list = files[0];
        // Loaded once every visible row has a name and Docs/ is among them; Docs/ must also lead
        // the listing.
        Host.waitFor(() -> list.getChildCount() == names(list).split(",").length && names(list).contains("Docs/"));
        assertTrue(names(list).startsWith("Docs/,"));

        // Opening Docs lists sub/ before a.txt and z.txt; opening sub shows b.txt. Back and
        // forward then move through that history.
        tap(list, 0);
        Host.waitFor(() -> names(list).equals("sub/,a.txt,z.txt"));
        tap(list, 0);
        Host.waitFor(() -> names(list).equals("b.txt"));
        View back = dialog.findViewById(R.id.afc_filechooser_activity_button_go_back);
        View forward = dialog.findViewById(R.id.afc_filechooser_activity_button_go_forward);
        back.performClick();
        Host.waitFor(() -> names(list).equals("sub/,a.txt,z.txt"));
        assertTrue(forward.isEnabled());
        forward.performClick();
        Host.waitFor(() -> names(list).equals("b.txt"));

        // Nothing is ticked yet, so selecting only warns.
        select(picker).performClick();
        assertEquals("Nothing was picked", ShadowToast.getTextOfLatestToast());
        tap(list, 0);
        back.performClick();
        Host.waitFor(() -> names(list).equals("sub/,a.txt,z.txt"));
        tap(list, 1);
        tap(list, 2);
        // The title counts the two files ticked in Docs: a.txt and z.txt, 100 B + 50 B = 150 B.
        assertEquals("2 Selected | 150 B", picker.getDialog().getWindow().getAttributes().getTitle().toString());
        select(picker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Send.mSendFileManager.getSize());
    }

    /**
     * Depth-first search that returns the view itself if it is a ListView, else the first match
     * among its children in order, or null.
     */
    private static ListView firstList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView l = firstList(((android.view.ViewGroup) view).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /**
     * Comma-joined file names of the visible rows as the chooser shows them, with folders carrying
     * a trailing slash.
     */
    private static String names(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (i > 0) b.append(',');
            b.append(((TextView) list.getChildAt(i).findViewById(group.pals.android.lib.ui.filechooser.R.id.afc_file_name)).getText());
        }
        return b.toString();
    }
}
