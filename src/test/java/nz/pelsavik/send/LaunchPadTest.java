/*
 * Drives the LaunchPad activity through Robolectric. The tests check its two pages, its first-run
 * welcome, what each options item opens, the Pro item in the lite build, and what each home-screen
 * widget button leads to. Menu items are handed to the activity as ActionBarSherlock wrappers
 * around plain items that carry only an id. After each action the main looper is idled, and then
 * the next started activity or the latest dialog is checked. Static flags in Send that a test
 * changes are restored afterwards.
 */
package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.android.internal.view.menu.MenuBuilder;

import nz.pelsavik.send.activities.LaunchPad;
import nz.pelsavik.send.activities.OptionsActivity;
import nz.pelsavik.send.activities.ReceiveActivity;
import nz.pelsavik.send.ui.Widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchPadTest {

    private LaunchPad start() {
        // setup() takes the activity through create, start and resume. Idling the looper then runs
        // the work that was posted during startup.
        LaunchPad pad = Robolectric.buildActivity(LaunchPad.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return pad;
    }

    // A menu item as the action bar hands it to the activity
    static MenuItemWrapper item(int id) {
        // The wrapped item carries only an id, which is all onOptionsItemSelected needs here.
        return new MenuItemWrapper(new RoboMenuItem(id));
    }

    private static MenuWrapper menu(LaunchPad pad) {
        // A real menu is built by running the activity's own onCreateOptionsMenu, so findItem sees
        // exactly the items it adds.
        MenuWrapper menu = new MenuWrapper(new MenuBuilder(pad));
        pad.onCreateOptionsMenu(menu);
        return menu;
    }

    private static CharSequence message(AlertDialog dialog) {
        // The dialog's text is read from the platform's standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void firstStartShowsPagesAndWelcomes() {
        LaunchPad pad = start();
        ViewPager pager = (ViewPager) pad.findViewById(R.id.pager);
        assertEquals("HOME", pager.getAdapter().getPageTitle(0));
        assertEquals("RECEIVED", pager.getAdapter().getPageTitle(1));
        assertEquals(0, pager.getCurrentItem());
        String name = BluetoothAdapter.getDefaultAdapter().getName();
        // On first start the nickname is taken from the Bluetooth adapter's name, and the welcome
        // toast repeats it.
        assertEquals("Welcome " + name + ". You may change your display name in Options", ShadowToast.getTextOfLatestToast());
        assertEquals(name, Send.NICKNAME);
    }

    @Test
    public void menuOpensOptionsAboutAndFeedback() {
        LaunchPad pad = start();
        // Item 1 opens Options, item 2 shows the About dialog and item 6 starts a mail chooser for
        // feedback.
        pad.onOptionsItemSelected(item(1));
        assertEquals(OptionsActivity.class.getName(), shadowOf(pad).getNextStartedActivity().getComponent().getClassName());

        pad.onOptionsItemSelected(item(2));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(pad.getString(R.string.About), message(about).toString());

        pad.onOptionsItemSelected(item(6));
        Intent chooser = shadowOf(pad).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent, a SENDTO mail with a fixed subject.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Send! Feedback: General", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void wifiDirectDialogFollowsItsState() {
        LaunchPad pad = start();
        // Item 5 shows the Wi-Fi Direct dialog, and its text reflects the current state.
        pad.onOptionsItemSelected(item(5));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pad.getString(R.string.wifi_direct_launchpad_disabled), message(dialog).toString());
        // Wi-Fi Direct is on in Options, so the button sends the user to the system's Wi-Fi screen
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(pad).getNextStartedActivity().getAction());
    }

    @Test
    public void proItemOnlyInLite() {
        LaunchPad pad = start();
        // In the full build, item 7 is not added at all.
        assertNull(menu(pad).findItem(7));
        // IS_LITE is a static flag shared by all tests, so the finally block sets it back.
        Send.IS_LITE = true;
        try {
            // A fresh activity is started so that its menu is built after the flag has changed.
            pad = start();
            assertEquals("What's in Pro?", menu(pad).findItem(7).getTitle());
            pad.onOptionsItemSelected(item(7));
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
            // The positive button leads to the Pro package's market: Uri.
            assertEquals("market://details?id=nz.pelsavik.send.pro", shadowOf(pad).getNextStartedActivity().getDataString());
        } finally {
            Send.IS_LITE = false;
        }
    }

    @Test
    public void widgetButtonsOpenTheirScreens() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget is inflated from its real layout, so clicks go through the button intents the
        // widget sets.
        int id = widgets.createWidget(Widget.class, R.layout.widget_layout);
        View view = widgets.getViewFor(id);

        view.findViewById(R.id.widget_button_receive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchPad.class.getName(), launch.getComponent().getClassName());
        // Opened from the receive button, LaunchPad passes straight on to ReceiveActivity and
        // finishes itself.
        LaunchPad pad = Robolectric.buildActivity(LaunchPad.class, launch).setup().get();
        assertEquals(ReceiveActivity.class.getName(), shadowOf(pad).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pad.isFinishing());
        // Send.toReceive is cleared before the next launch, so the following LaunchPad starts from
        // its default.
        Send.toReceive = false;

        view.findViewById(R.id.widget_button_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pad = Robolectric.buildActivity(LaunchPad.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The send button leads to whatever pair picker class Send.PairPickerClass names.
        assertEquals(Send.PairPickerClass.getName(), shadowOf(pad).getNextStartedActivity().getComponent().getClassName());

        view.findViewById(R.id.widget_button_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pad = Robolectric.buildActivity(LaunchPad.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The history button opens LaunchPad on page 1, the RECEIVED page.
        assertEquals(1, ((ViewPager) pad.findViewById(R.id.pager)).getCurrentItem());
    }
}
