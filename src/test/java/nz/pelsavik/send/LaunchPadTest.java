package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;

import nz.pelsavik.send.activities.LaunchPad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchPadTest {

    @Test
    public void firstStartShowsPagesAndWelcomes() {
        LaunchPad pad = Robolectric.buildActivity(LaunchPad.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) pad.findViewById(R.id.pager);
        assertEquals("HOME", pager.getAdapter().getPageTitle(0));
        assertEquals("RECEIVED", pager.getAdapter().getPageTitle(1));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Welcome "));
    }
}
